/*
 * Base for list screens: keeps the title, the soft key labels, a layout area and a scroll window
 * of visibleCount rows starting at scrollOffset. createScreen picks the subclass by def.type and
 * sets the static row spacing, which every screen shares. Subclasses supply itemCount, itemHeight,
 * itemWidth and paintItem. paintItems centres the visible rows between arrow bands, draws up and
 * down arrows when there is more to scroll and records their touch rectangles, and itemAt maps a
 * touch back to a row. recalcVisible must run before painting or hit testing, because visibleCount
 * starts at 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Base screen. In here lies code shared between all screens
 */

public class Screen {
	//fields
	private String screenName;
	String title;
	String leftKey;
	private String rightKey;
	private int top = 30;
	/**
	 * The shift binds looser than the addition, so the arrow margin (arrow height + 4) is taken
	 * from both sides. A 240-pixel screen with an 8-pixel arrow gives 216, and left below becomes
	 * 12.
	 */
	int listWidth = GameCanvas.screenWidth - ((Hud.getVerArrowHeight() + 4 << 1));
	private int left = (GameCanvas.screenWidth - listWidth) >> 1;
	/**
	 * Leaves 30 pixels above the list area and 30 plus 1 below it.
	 */
	private int height = GameCanvas.screenHeight - top - 30 - 1;
	boolean wrapItems = false;
	/**
	 * Pixel gap between rows. It is static, so the last screen created sets it for all.
	 */
	private static int spacing = 4;
	/**
	 * Holds the spacing to restore when a screen is left; 0 means nothing has been saved yet.
	 */
	private static int savedSpacing = 0;
	int visibleCount = 0;
	int scrollOffset = 0;
	boolean repeatKeys;
	private static boolean hasUpArrow = false;
	private static boolean hasDownArrow = false;
	private int highlightRow = 0;
	private int spare = 0;
	/**
	 * Touch rectangles as x, y, width, height, filled in while painting; all four are -1 while the
	 * arrow is not shown.
	 */
	int[] upArrowBounds = new int[]{-1, -1, -1, -1};
	int[] downArrowBounds = new int[]{-1, -1, -1, -1};
	/**
	 * Items are centred in the list width unless setCentered(false) aligns them to its left edge.
	 */
	private boolean centered = true;


	//screen creation based on what type it is
	public static Screen createScreen(MenuDef def) {
		Screen screen = null;
		// Any other type returns null.
		if (def.type.equals("MENU")) {
			screen = new MenuScreen(def);
			spacing = 4;
		} else if (def.type.equals("TEXTFIELD")) {
			screen = new TextItem(def);
			screen.setOrigin(0, 0);
			screen.setSize(0, 0);
			spacing = 4;
		} else if (def.type.equals("CONFIRMBOX")) {
			screen = new Dialog(def);

			screen.setOrigin(0, 0);
			screen.setSize(0, 0);
			// The current spacing is saved before it is replaced, so handleKeys can restore it on
			// OK or CANCEL.
			savedSpacing = spacing;
			spacing = 4;
		} else if (def.type.equals("IMAGEMENU")) {
			final Screen imageMenu = new MenuScreen(def);
			spacing = 10;
			imageMenu.setOrigin(0, 0);
			imageMenu.setSize(0, 0);
			screen = imageMenu;
		} else if (def.type.equals("LANGMENU")) {
			final MenuScreen langMenu = new MenuScreen(def, 0);
			spacing = 15;
			// The shared focus starts on the first language.
			MenuScreen.focusIndex = 0;
			screen = langMenu;
		}
		return screen;
	}

	public Screen(MenuDef def)
	{
		screenName = def.id;
		typeIndex(def.type);
		if (def.getAttribute("TITLE").equals(""))
		{
			title = "";
		}
		else
		{
			// Uses the same offset as menu texts: a TITLE of "12" gives Initializer.texts[93].
			title = Initializer.texts[Integer.parseInt(def.getAttribute("TITLE")) + 81];
		}
		leftKey = def.getAttribute("LSK");
		rightKey = def.getAttribute("RSK");
	}

	public Screen()
	{
	}

	public final String getScreenName()
	{
		return screenName;
	}

	/**
	 * Returns 0 to 2 for the three listed types and -1 for any other.
	 */
	public static int typeIndex(String screenType)
	{
		int typeIndex = -1;
		if (screenType.equals("MENU"))
		{
			typeIndex = 0;
		}
		else if (screenType.equals("TEXTFIELD"))
		{
			typeIndex = 1;
		}
		else if (screenType.equals("CONFIRMBOX"))
		{
			typeIndex = 2;
		}
		return typeIndex;
	}

	private void setOrigin(int x, int y)
	{
		left = left;
		top = top;
	}

	private void setSize(int width, int height)
	{
		listWidth = listWidth;
		height = height;
	}

	protected int itemWidth(int itemIndex)
	{
		return 80;
	}

	protected int itemHeight()
	{
		return 30;
	}

	public final int itemX(int itemIndex)
	{
		// With left 12, listWidth 216 and an item 80 wide, the item starts at 12 + 68 = 80.
		return centered ? left + ((listWidth - itemWidth(itemIndex)) >> 1) : left;
	}

	public final void setCentered(boolean centered)
	{
		this.centered = centered;
	}

	protected int itemCount()
	{
		return 8;
	}

	public void recalcVisible()
	{
		// The space between the arrow bands fits one item plus as many whole (item + spacing)
		// steps as it can. With height 259, an 8-pixel arrow, items 30 high and spacing 4, that is
		// (235 - 30) / 34 + 1 = 7 rows, capped at itemCount.
		visibleCount = (((height - (Hud.getVerArrowHeight() + 4 << 1)) - itemHeight()) / (itemHeight() +
				spacing)) + 1;
		if (itemCount() < visibleCount)
		{
			visibleCount = itemCount();
		}
	}

	public final void setRepeat(boolean repeat)
	{
		repeatKeys = repeat;
	}

	protected String handleKeys()
	{
		String event = null;
		if (GameCanvas.isActionHeld())
		{
			event = "OK";
			GameCanvas.clearKeys();
			// On OK the saved spacing is restored, except in MenuController states 10 and 11. If
			// none was saved, the current spacing is saved first, so it stays unchanged. CANCEL
			// does the same in any state.
			if ((MenuController.instance.state != 10) &&
					(MenuController.instance.state != 11))
			{
				if (savedSpacing == 0)
				{
					savedSpacing = spacing;
				}
				spacing = savedSpacing;
			}
		}
		// key bit 2048: cancel
		else if (GameCanvas.isKeyHeld(2048))
		{
			event = "CANCEL";
			GameCanvas.clearKeys();
			if (savedSpacing == 0)
			{
				savedSpacing = spacing;
			}
			spacing = savedSpacing;
		}
		return event;
	}

	public void paint(Graphics g)
	{
		paintTitle(g);
		paintItems(g);

		Hud.drawDialogButtons(g, leftKey, rightKey);
	}

	/**
	 * Draws each visible row as loaded image number scrollOffset + row, centred on the screen, and
	 * puts the left and right arrows beside the focused image. highlightRow is the focus's
	 * distance from the first visible row, which puts the arrows on the focused row's line.
	 */
	public final void paintWithOffset(Graphics g, int offset)
	{
		paintTitle(g);
		final int itemSpace = visibleCount * (itemHeight() + spacing) - spacing;
		int y = top + ((height - (Hud.getVerArrowHeight() + 4 << 1)) - itemSpace >> 1);
		final int centerX = left + listWidth / 2;
		final int screenCenterX = GameCanvas.screenWidth / 2;
		if (((itemCount() > visibleCount) && wrapItems) || (scrollOffset > 0))
		{
			hasUpArrow = true;
		}
		else
		{
			hasUpArrow = false;
		}
		if (((itemCount() > visibleCount) && wrapItems) || ((scrollOffset + visibleCount) < itemCount()))
		{
			hasDownArrow = true;
		}
		else
		{
			hasDownArrow = false;
		}
		if (hasUpArrow)
		{
			upArrowBounds[2] = Hud.arrowVer.getWidth() << 1;
			upArrowBounds[3] = Hud.arrowVer.getHeight() + 25;
			upArrowBounds[0] = centerX - 12;
			upArrowBounds[1] = (y -20);
		}
		else
		{
			upArrowBounds[2] = -1;
			upArrowBounds[3] = -1;
			upArrowBounds[0] = -1;
			upArrowBounds[1] = -1;
		}
		y += 2;
		if (((itemCount() > visibleCount) && wrapItems) ||
				(scrollOffset > 0))
		{
			Hud.drawVerArrow(g, 2, centerX, y -10);
		}
		y += Hud.getVerArrowHeight();
		y += 2;
		for (int row = 0; row < visibleCount; row++)
		{
			final int pos = (scrollOffset + (row % visibleCount));
			highlightRow = MenuScreen.focusIndex - pos;
			GameCanvas.clipToScreen(g);
			g.setColor(255);
			g.drawImage(GameCanvas.loadedImages[pos], screenCenterX, y + (row * (itemHeight() + spacing)), Graphics.TOP | Graphics.HCENTER);
			if (row == 0)
			{
				//draw left arrow, then right arrow
				Hud.leftArrow.paint(g, GameCanvas.screenWidth / 2 - GameCanvas.loadedImages[MenuScreen.focusIndex].getWidth() / 2 -
						Hud.leftArrow.getWidth(), y + (highlightRow * (itemHeight() + spacing)));
				Hud.leftArrow.advance();
				Hud.rightArrow.paint(g, GameCanvas.screenWidth / 2 + GameCanvas.loadedImages[MenuScreen.focusIndex].getWidth() / 2, y +
						(
								highlightRow *
										(itemHeight() + spacing)));
				Hud.rightArrow.advance();
			}

		}
		y += itemSpace;
		y += 2;//2 pixel padding
		if (((itemCount() > visibleCount) && wrapItems) || ((scrollOffset + visibleCount) < itemCount()))
		{
			Hud.drawVerArrow(g, 3, centerX, y + 10);
		}
		if (hasDownArrow)
		{
			//fill with hit region
			downArrowBounds[2] = (Hud.arrowVer.getWidth() << 1);
			downArrowBounds[3] = Hud.arrowVer.getHeight() + 25;
			downArrowBounds[0] = centerX - (downArrowBounds[2]/2);
			downArrowBounds[1] = y + 10 - 25 ;
		}
		else
		{
			downArrowBounds[2] = -1;
			downArrowBounds[3] = -1;
			downArrowBounds[0] = -1;
			downArrowBounds[1] = -1;
		}
	}

	private void paintTitle(Graphics g)
	{
		if (title != null && title.length() > 1)
		{
			StateHolder.drawTitle(g, title);
		}
	}

	public void paintItems(Graphics g)
	{
		final int itemSpace = visibleCount * (itemHeight() + spacing);
		// Subtraction binds before the shift, so the rows are centred in the space left by the
		// arrow bands. With 235 free pixels and 5 rows of 34, y starts at top + 32.
		int y = top + ((height - (Hud.getVerArrowHeight() + 4 << 1)) - itemSpace >> 1);
		final int centerX = left + listWidth / 2;
		if (((itemCount() > visibleCount) && wrapItems) || (scrollOffset > 0))
		{
			hasUpArrow = true;
		}
		else
		{
			hasUpArrow = false;
		}
		if (((itemCount() > visibleCount) && wrapItems) || ((scrollOffset + visibleCount) < itemCount()))
		{
			hasDownArrow = true;
		}
		else
		{
			hasDownArrow = false;
		}
		if (hasUpArrow)
		{
			// The touch rectangle is 40 pixels wider and taller than the arrow image and starts 35
			// pixels above y.
			upArrowBounds[2] = Hud.arrowVer.getWidth() + 40;
			upArrowBounds[3] = Hud.arrowVer.getHeight() + 40;
			upArrowBounds[0] = centerX - 20;
			upArrowBounds[1] = (y -40) + 5;
		}
		else
		{
			upArrowBounds[2] = -1;
			upArrowBounds[3] = -1;
			upArrowBounds[0] = -1;
			upArrowBounds[1] = -1;
		}
		y += 2;
		if (((itemCount() > visibleCount) && wrapItems) ||
				(scrollOffset > 0))
		{
			Hud.drawVerArrow(g, 2, centerX, y);
			hasUpArrow = true;
		}
		y += Hud.getVerArrowHeight();
		y += 2;
		for (int row = 0; row < visibleCount; row++)
		{
			// Rows sit itemHeight + spacing apart, starting 2 + arrow height + 2 pixels below the
			// band top.
			paintItem(g, (scrollOffset + (row % visibleCount)), y + (row * (itemHeight() + spacing)));
		}
		y += itemSpace;
		y += 2;//2 pixel padding
		if (((itemCount() > visibleCount) && wrapItems) ||
				((scrollOffset + visibleCount) < itemCount()))
		{
			Hud.drawVerArrow(g, 3, centerX, y);
			hasDownArrow = true;
		}
		if (hasDownArrow)
		{
			downArrowBounds[2] = (Hud.arrowVer.getWidth() + 30);
			downArrowBounds[3] = Hud.arrowVer.getHeight() + 30 - 5;
			downArrowBounds[0] = centerX - (downArrowBounds[2]/2);
			downArrowBounds[1] = y;
		}
		else
		{
			downArrowBounds[2] = -1;
			downArrowBounds[3] = -1;
			downArrowBounds[0] = -1;
			downArrowBounds[1] = -1;
		}
	}

	protected void paintItem(Graphics g, int itemIndex, int y)
	{
		// The default painting fills the item box with colour 255, which is pure blue in 0xRRGGBB.
		GameCanvas.clipToScreen(g);
		g.setColor(255);
		g.fillRect(itemX(itemIndex), y, itemWidth(itemIndex), itemHeight());
	}

	public final int itemAt()
	{
		final int itemSpace = visibleCount * (itemHeight() + spacing) - spacing;
		// Uses the centring of paintWithOffset, where itemSpace leaves out the trailing gap, and
		// moves the rows up 5 pixels.
		final int startY = top + ((height - (Hud.getVerArrowHeight() + 4 << 1)) - itemSpace >> 1) + 2 + Hud.getVerArrowHeight() + 2 - 5;
		for (int row = 0; row < visibleCount; row++)
		{
			final int y = startY + (row * (itemHeight() + spacing));
			final int itemIndex = scrollOffset + row;
			// Each hit box includes the gap below its row, so a touch between rows selects the row
			// above. The result is the absolute row index, or -1 when no visible row is hit.
			if (GameCanvas.isPointInRect(itemX(itemIndex), y, itemWidth(itemIndex), itemHeight() + spacing))
			{
				return scrollOffset + row;
			}
		}
		return -1;
	}
}
