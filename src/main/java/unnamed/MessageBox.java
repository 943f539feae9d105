/*
 * Breaks a message into lines narrower than 240 pixels in a given font, then draws them white on a
 * black 260 by 240 screen as a block centred both ways. wrap stores the lines in static state that
 * draw reads, so wrap must run first; until then draw only clears the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox
{
  public static boolean     visible;

  public static boolean     dirty;

  private static String[] lines;

  public static void wrap(String message, Font font)
  {
    String[] tab;
    if (font.stringWidth(message) > 240) {
      Vector pieces = new Vector();
      
      int i = 0;
      int end = 1;
      int lastEnd = 1;

      // i starts the current line, end is the next word boundary and lastEnd is the one before it.
      // When the text from i to end is too wide, k walks back from lastEnd to the last cut that
      // fits. A cut on a space drops that space, and the next line starts just after it.
      while (i < end) {
        if (!(font.stringWidth(message.substring(i, end)) < 240)) {
          
          int k;
          for (k = lastEnd; font.stringWidth(message.substring(i, k)) >= 240;k--)
            ;
          pieces.addElement(message.charAt(k) == ' ' ? message.substring(i, k)
              : message.substring(i, k + 1));
          i = k + 1;
        } else if (end == message.length()) {
          pieces.addElement(message.substring(i, end));
          break;
        }
          
        lastEnd = end;
            
        if((end = (message.indexOf(' ', end + 1)))==-1)
          end = message.length();
          
      }
      tab = new String[pieces.size()];
      pieces.copyInto(tab);
    } else
      tab = new String[]{message};
    
    lines = tab;
  }

  public static void draw(Graphics g)
  {
    g.setClip(0, 0, 260, 240);
    g.setColor(0);
    g.fillRect(0, 0, 260, 240);
    g.setColor(16777215);
    int lineHeight = g.getFont().getHeight() + 4;

    if (lines == null)
      return;
    // The block is centred vertically. For example, 3 lines in a 16 pixel font take 60 pixels, so
    // the first line starts at y = 90.
    int y = (240 - lines.length * lineHeight) / 2;

    for (int index = 0; index < lines.length; index++) {
      // x = 130 centres on the 260 wide screen.
      g.drawString(lines[index], 130, y, Graphics.HCENTER | Graphics.TOP);
      y += lineHeight;
    }

  }
}
