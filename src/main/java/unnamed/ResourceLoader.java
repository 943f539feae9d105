package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Reads text resources, works out the straight paths that tiles fly along, and runs the screen
 * transition of the level scenes: a framed band across the middle of the screen that opens to its
 * size and closes again.
 */
public final class ResourceLoader
{
	/** half height of the band when it is fully open */
	private static int size;

	/** current half height of the band */
	private static int extent;

	/** true while the band opens, false while it closes */
	private static boolean opening;

	/**
	 * Returns the non-empty lines of a UTF-8 text resource, without line ends; an empty array when
	 * the resource is missing.
	 */
	public static String[] readLines(String path)
	{
		Vector lines = new Vector();
		try
		{
			// A missing resource gives an empty array.
			InputStream in = GameCanvas.instance.getClass().getResourceAsStream(path);
			if (in != null)
			{
				byte[] buf = new byte[1024];
				byte[] data = new byte[0];
				int n;
				// Each read grows the array by the bytes read; the whole file is decoded once at
				// the end.
				while ((n = in.read(buf)) > 0)
				{
					byte[] grown = new byte[data.length + n];
					System.arraycopy(data, 0, grown, 0, data.length);
					System.arraycopy(buf, 0, grown, data.length, n);
					data = grown;
				}
				in.close();
				String text = new String(data, "UTF-8");
				// a byte order mark is not part of the first line
				if (text.length() > 0 && text.charAt(0) == '\uFEFF')
				{
					text = text.substring(1);
				}
				int start = 0;
				// <= lets a last line without '\n' count; after the final '\n', start passes the
				// length and the loop ends.
				while (start <= text.length())
				{
					int end = text.indexOf('\n', start);
					if (end < 0)
					{
						end = text.length();
					}
					String line = text.substring(start, end);
					if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')
					{
						line = line.substring(0, line.length() - 1);
					}
					// Empty lines, including lines holding only '\r', are dropped.
					if (line.length() > 0)
					{
						lines.addElement(line);
					}
					start = end + 1;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Returns the points {x, y} of the straight path from (x0, y0) to (x1, y1), both ends included,
	 * one point per pixel step along the longer axis.
	 */
	public static int[][] linePath(int x0, int y0, int x1, int y1)
	{
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		int sx = x0 < x1 ? 1 : -1;
		int sy = y0 < y1 ? 1 : -1;
		// One point per step along the longer axis, ends included: (0,0) to (3,1) gives (0,0),
		// (1,0), (2,1), (3,1). Equal ends give a single point.
		int[][] points = new int[Math.max(dx, dy) + 1][];
		int err = dx - dy;
		int x = x0;
		int y = y0;
		for (int i = 0; i < points.length; i++)
		{
			points[i] = new int[]{x, y};
			// err tracks the distance from the ideal line; each axis moves when twice err passes
			// its threshold.
			int e2 = err << 1;
			if (e2 > -dy)
			{
				err -= dy;
				x += sx;
			}
			if (e2 < dx)
			{
				err += dx;
				y += sy;
			}
		}
		return points;
	}

	/**
	 * Starts opening the band to half height bandSize (open true) or closing it (open false); it
	 * moves from where it is.
	 */
	public static void startBand(int bandSize, boolean open)
	{
		size = bandSize;
		opening = open;
		// A band that shrinks below its current height is cut to the new size at once.
		if (extent > size)
		{
			extent = size;
		}
	}

	/**
	 * Moves the band one step, a quarter of its size, and reports whether it has fully opened or
	 * closed.
	 */
	public static boolean stepBand()
	{
		// A quarter of the size, at least 1 pixel: size 40 opens from closed in 4 steps. With size
		// 0 opening finishes at once.
		int step = Math.max(1, size >> 2);
		if (opening)
		{
			extent = Math.min(size, extent + step);
			return extent >= size;
		}
		extent = Math.max(0, extent - step);
		return extent <= 0;
	}

	/**
	 * Draws the band at its current height, centred on the screen; nothing once it is closed.
	 */
	public static void drawBand(Graphics g)
	{
		if (extent <= 0)
		{
			return;
		}
		// The width of tile image 52 sets the left and right margins of the band.
		int side = GameScreen.tileImages[52].getWidth();
		GameScreen.drawFrame(g, side, (GameCanvas.screenHeight >> 1) - extent,
				GameCanvas.screenWidth - (side << 1), extent << 1);
		GameCanvas.clipToScreen(g);
	}
}
