package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers.
 */
public final class Draw
{
	/**
	 * Fills the rectangle with a vertical gradient, colour c1 in the top row to c2 in the bottom
	 * row, one line at a time.
	 */
	public static void drawGradient(Graphics g, int x, int y, int w, int h, int c1, int c2)
	{
		int r1 = c1 >> 16 & 0xFF, g1 = c1 >> 8 & 0xFF, b1 = c1 & 0xFF;
		int r2 = c2 >> 16 & 0xFF, g2 = c2 >> 8 & 0xFF, b2 = c2 & 0xFF;
		// Index of the bottom row. The floor of 1 keeps a one-row fill from dividing by zero, and
		// that row shows c1.
		int last = Math.max(1, h - 1);
		for(int i = 0; i < h; i++)
		{
			g.setColor(r1 + (r2 - r1) * i / last, g1 + (g2 - g1) * i / last, b1 + (b2 - b1) * i / last);
			g.fillRect(x, y + i, w, 1);
		}
	}
}
