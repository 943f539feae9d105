package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * TextLayout
 * facilitates easy text layout. Text can be word wrapped,
 * text size calculated, etc.
 */
public final class TextLayout
{
	/**
	 * Static, so each new TextLayout overwrites lastHandle for all instances.
	 */
	private static int lastHandle;
	private int handle;
	private int tracking;
	private boolean useSystemFont = true;
	private boolean wrapped = false;
	private Font font = Font.getDefaultFont();
	private int extraSpacing = 0;

	public TextLayout(int fontHandle)
	{
		lastHandle = fontHandle;
		handle = lastHandle;
	}

	/**
	 * Until reset is called, text is measured and drawn with the system font. Afterwards the
	 * handle font is used.
	 */
	public final void reset()
	{
		tracking = 0;
		useSystemFont = false;
	}

	public final int lineHeight()
	{
		if (useSystemFont)
		{
			return font.getHeight();
		}
		return GraphicsContext.fontHeight(handle);
	}

	public final int textWidth(String str)
	{
		if (useSystemFont)
		{
			return font.stringWidth(str);
		}
		return GraphicsContext.stringWidth(handle, str);
	}

	public final void setTracking(int value)
	{
		tracking = value;
	}

	/**
	 * Wraps text to fit a given width.
	 * @param text    the text
	 * @param width   the width in pixels to wrap at
	 * A '%' in the text forces a line break.
	 */
	public final String[] wrapText(final String text, final int width)
	{
		final Vector results = new Vector();
		int start = 0;
		int end = 0;
		while (end < text.length())
		{
			start = end;
			// A '%' directly after leading spaces is skipped too, so it does not yield an empty
			// line. Spaces that end the text yield no line.
			while (start < text.length() && text.charAt(start) == ' ')
			{
				start++;
				if (start < text.length() && text.charAt(start) == '%')
				{
					start++;
				}
			}
			if (start >= text.length())
			{
				break;
			}
			// A '%' found before the next space breaks the line at once, whatever its width.
			end = findBreak(text, start, width);
			results.addElement(text.substring(start, end));
			if (end < text.length() && text.charAt(end) == '%')
			{
				end++;
			}
		}
		
		final String[] textResult = new String[results.size()];
		for (int i = 0; i < textResult.length; i++)
		{
			textResult[i] = (String)results.elementAt(i);
		}
		return textResult;
	}

	private int findBreak(final String text, int start, final int maxWidth)
	{
		int breakPos = start;
		int percentPos = text.indexOf('%', start);
		int spacePos = text.indexOf(' ', start);
		// The line grows a word at a time while it measures under maxWidth; a first word that is
		// wider stands alone on its line. With no space left, the rest of the text becomes one
		// line.
		if (percentPos != -1 && (percentPos < spacePos || spacePos == -1))
		{
			breakPos = percentPos;
		}
		else if (spacePos != -1)
		{
			while (measure(text.substring(start, spacePos)) < maxWidth)  // While width of the line < maxWidth
			{
				breakPos = spacePos;
				
				if (spacePos == percentPos || spacePos == text.length())
				{
					break;
				}
				
				spacePos = text.indexOf(' ', spacePos + 1);
				if (percentPos != -1 && (percentPos < spacePos || spacePos == -1))
				{
					spacePos = percentPos;
				}
				else if (spacePos == -1)
				{
					spacePos = text.length();
				}
				
			}
			if (breakPos == start)
			{
				breakPos = spacePos;
			}
		}
		else
		{
			breakPos = text.length();
		}
		return breakPos;
	}

	private int measure(final String s)
	{
		if (useSystemFont)
		{
			return font.stringWidth(s);
		}
		// The tracking is subtracted from the handle font's width; reset sets it to 0.
		return GraphicsContext.stringWidth(handle, s) - tracking;
	}

	public final void drawText(final Graphics g, final String str, final int x, final int y)
	{
		if (useSystemFont)
		{
			g.setFont(font);
			g.setColor(0);
			GameCanvas.clipToScreen(g);
			g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		GraphicsContext.drawText(handle, str, x, y, Graphics.LEFT);
	}

	public final void drawCentered(final Graphics g, final String s, final int y)
	{
		// Centred on the full screen width, not on any layout width.
		drawText(g, s, (GameCanvas.screenWidth - this.textWidth(s)) >> 1, y);
	}

	/**
	 * Wraps s to the screen width less 10 pixels each side and draws the lines centred, the first
	 * with its top at y.
	 */
	public final void drawTextBlock(final Graphics g, final String s, final int y)
	{
		final String[] lines = wrapText(s, GameCanvas.screenWidth - 20);
		for (int i = 0; i < lines.length; i++)
		{
			drawCentered(g, lines[i], y + i * lineHeight());
		}
	}

	public final void drawCenteredVertically(final Graphics g, final String s, final int y)
	{
		drawText(g, s, (GameCanvas.screenWidth - this.textWidth(s)) >> 1, y - (this.lineHeight() >> 1));
	}

	public final void drawCenteredAt(final Graphics g, final String s, final int x, final int y)
	{
		drawText(g, s, x - (this.textWidth(s) >> 1), y - (this.lineHeight() >> 1));
	}
}
