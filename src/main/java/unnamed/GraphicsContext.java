package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's fonts, by handle 0..7 (the order of Hud.loadAssets: font_big, font_mid, font_sm,
 * number01..number05). There is no font art, so each handle is an lcdui system font with its own
 * colour, measured and drawn with that same font. Text is drawn with a dark outline so it reads on
 * the blue canvas, the black menu background and the coloured message boxes alike.
 */
public final class GraphicsContext
{
	/** The Graphics of the frame being painted; set by GameCanvas.paint. */
	public static Graphics graphics;

	/** face/style/size of each handle */
	private static final int[][] fontSpecs = new int[][]{
		{Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE},
		{Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM},
		{Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL},
		{Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL},
		{Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM},
		{Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE},
		{Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM},
		{Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL}
	};

	/** fill colour of each handle: white text, the number fonts in gold */
	private static final int[] colors = new int[]{
		0xffffff, 0xffffff, 0xffffff, 0xfff200, 0xffd200, 0xffb000, 0xffd200, 0xfff200
	};

	/**
	 * Dark outline colour drawn one pixel around every text, behind the handle's own colour.
	 */
	private static final int OUTLINE_COLOR = 0x1a1a40;

	/**
	 * Built by init, or on first use by font() if init has not run yet.
	 */
	private static Font[] fonts;

	private static final Random random = new Random();

	/**
	 * Builds the font of every handle. The class is the one resources are read with; system fonts
	 * need none, so only the font table is (re)built.
	 */
	public static void init(Class resourceClass)
	{
		// The table is filled in a local array and assigned only when complete, so font() never
		// sees a part-built table.
		Font[] table = new Font[fontSpecs.length];
		for (int i = 0; i < table.length; i++)
		{
			table[i] = Font.getFont(fontSpecs[i][0], fontSpecs[i][1], fontSpecs[i][2]);
		}
		fonts = table;
	}

	private static Font font(int handle)
	{
		// A font asked for before init builds the table itself.
		if (fonts == null)
		{
			init(GameCanvas.mainClass);
		}
		return fonts[handle];
	}

	public static int fontHeight(int handle)
	{
		return font(handle).getHeight();
	}

	public static int stringWidth(int handle, String s)
	{
		return font(handle).stringWidth(s);
	}

	public static int getCharWidth(int handle, char c)
	{
		return font(handle).charWidth(c);
	}

	/**
	 * Draws s with the handle's font into graphics. The anchor takes Graphics' horizontal
	 * (LEFT, HCENTER, RIGHT) and vertical (TOP, BASELINE, BOTTOM) flags; a missing part counts as
	 * LEFT or TOP. The colour and font of graphics are restored afterwards.
	 */
	public static void drawText(int handle, String s, int x, int y, int anchor)
	{
		Graphics g = graphics;
		// Graphics.drawString needs either 0 or one horizontal plus one vertical flag; the missing
		// half is filled in so that, for example, HCENTER alone stays legal.
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
		{
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0)
		{
			anchor |= Graphics.TOP;
		}
		int oldColor = g.getColor();
		Font oldFont = g.getFont();
		g.setFont(font(handle));
		// Four copies shifted one pixel left, right, up and down make the outline; they must come
		// before the fill so it lands on top.
		g.setColor(OUTLINE_COLOR);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(colors[handle]);
		g.drawString(s, x, y, anchor);
		// The caller's colour and font are put back, so drawText leaves no state behind.
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	/**
	 * A random offset from -range to range.
	 */
	public static int randomOffset(int range)
	{
		// range must be 0 or more; range -1 divides by zero. Java's % keeps the sign of nextInt(),
		// so range 3 gives -3..3.
		return random.nextInt() % (range + 1);
	}
}
