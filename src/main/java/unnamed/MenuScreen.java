/*
 * Builds a scrolling menu whose rows are a key and a display text, taken from a MenuDef's ITEMS
 * attribute or from the language list. A display text may hold two variants split by '|', and a
 * per-row flag chooses between them. handleKeys turns touches and keys into focus moves and
 * returns the focused row's key, "CANCEL" or null. The focus index is static, so all menus share
 * it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends Screen
{

	/**
	 * Each row holds the key at [0] and the display text at [1].
	 */
	String[][] items;
	/**
	 * Parallel to items, with one entry per row; setItems resets them all to 0.
	 */
	private byte[] flags;

	static int focusIndex;

	public MenuScreen(MenuDef screenDef)
	{
		super(screenDef);
		wrapItems = true;
		final Vector rows = StringUtil.split(StringUtil.unquote(screenDef.getAttribute("ITEMS")), true);
		final String[][] items = new String[rows.size()][];
		for (int i = 0; i < rows.size(); i++)
		{
			final Vector fields = StringUtil.split(StringUtil.unquote((String) rows.elementAt(i)), true);
			items[i] = new String[fields.size()];
			for (int j = 0; j < fields.size(); j++)
			{
				items[i][j] = (String) fields.elementAt(j);
			}
			for (int z = 0; z < items[i].length; z++)
			{
				if (StringUtil.codeOf(items[i][z].charAt(0)) == '"')
				{
					items[i][z] = StringUtil.unquote(items[i][z]);
				}
			}
		}
		for (int i = 0; i < items.length; i++)
		{
			// Every row needs at least two fields. The second is either empty or a number that
			// indexes Initializer.texts at an offset.
			if (items[i][1].equals(""))
			{
				items[i][1] = "";
			}
			else
			{
				// A field of "3" gives Initializer.texts[84].
				items[i][1] = Initializer.texts[Integer.parseInt(items[i][1]) + 81];
			}
		}
		setItems(items);
	}

	public MenuScreen(MenuDef screenDef, int id)
	{
		super(screenDef);
		wrapItems = true;
		// The key and the display text are both the language name.
		final String[][] languageItems = new String[GameCanvas.languages.length][2];
		for (int i = 0; i < GameCanvas.languages.length; i++)
		{
			languageItems[i][0] = GameCanvas.languages[i];
			languageItems[i][1] = GameCanvas.languages[i];
		}
		setItems(languageItems);
	}

	public final void setItems(String[][] itemData)
	{
		items = itemData;
		flags = new byte[items.length];
	}

	public int removeItem(String key)
	{
		int removedIndex = -1;
		// The new arrays are one row shorter, so at least one row is needed. If no row matches,
		// the guard keeps the copy in bounds, the new arrays are dropped and -1 is returned. With
		// several matches, the last matching index is returned.
		final String[][] itemArray = new String[items.length - 1][2];
		final byte[] flagArray = new byte[itemArray.length];
		for (int i = 0, j = 0; i < items.length; i++)
		{
			if (!key.equals(keyAt(i)))
			{
				if (j < itemArray.length)
				{
					itemArray[j] = items[i];
					flagArray[j] = flags[i];
					j++;
				}
				continue;
			}
			removedIndex = i;
			System.out.println("remove:" + displayAt(i));
		}
		if (removedIndex != -1)
		{
			items = itemArray;
			flags = flagArray;
			// The visible count depends on the row count, so it is recomputed before the focus is
			// clamped.
			recalcVisible();
			// A focus on the last row moves up to the new last row.
			if (focusIndex >= items.length)
			{
				setFocus(items.length - 1);
			}
		}
		return removedIndex;
	}

	public final String keyAt(int row)
	{
		return items[row][0];
	}

	public final String displayAt(int row)
	{
		String str = items[row][1];
		final int index = str.indexOf("|");
		if (index != -1)
		{
			// For "On|Off", a flag of 0 shows "On" and any other flag shows "Off".
			str = flags[row] == 0 ? str.substring(0, index) : str.substring(index + 1, str.length());
		}
		return str;
	}

	public void setFocus(int index)
	{
		focusIndex = index;
		// The focused row goes to the top of the window unless that runs past the end. With 10
		// rows, 4 visible and focus 8, scrollOffset becomes 6.
		scrollOffset = focusIndex;
		if (scrollOffset > items.length - visibleCount)
		{
			scrollOffset = items.length - visibleCount;
		}
	}

	public int getFocus()
	{
		return focusIndex;
	}

	public final void setFlag(String key, int flag)
	{
		// Only the first row with the key gets the flag.
		int row = -1;
		for (int i = 0; i < items.length; i++)
		{
			if (keyAt(i).equals(key))
			{
				row = i;
				break;
			}
		}
		if (row == -1)
		{
			System.out.println("Error: " + key + "cound not be found.");
		}
		else
		{
			flags[row] = (byte) flag;
		}
	}

	protected final int itemCount()
	{
		return items.length;
	}

	protected final int itemWidth(int row)
	{
		return Hud.getWideTextWidth();
	}

	protected final int itemHeight()
	{
		return Hud.getFontHeight();
	}

	public String handleKeys()
	{
		String event = null;
		int i;
		// A touch on a row sets the event, but a key handled below in the same call can replace
		// it.
		if ((i = itemAt()) >= 0)
		{
			focusIndex = i;
			event = keyAt(focusIndex);
			GameCanvas.clearTouch();
		}
		//check arrow
		if (GameCanvas.isTouchInRect(upArrowBounds))
		{
			// Moving up from row 0 wraps to the last row. Otherwise the window scrolls only when
			// the focus leaves its top.
			if (--focusIndex < 0)
			{
				setFocus(items.length - 1);
			}
			else if (focusIndex < scrollOffset)
			{
				scrollOffset--;
			}
			GameCanvas.clearTouch();
		}
		else if (GameCanvas.isTouchInRect(downArrowBounds))
		{
			if (++focusIndex > items.length - 1)
			{
				setFocus(0);
			}
			else if (focusIndex > scrollOffset + visibleCount - 1)
			{
				scrollOffset++;
			}
			GameCanvas.clearTouch();
		}
		// key bit 1: up
		if (GameCanvas.isKeyHeld(1))
		{
			if (--focusIndex < 0)
			{
				setFocus(items.length - 1);
			}
			else if (focusIndex < scrollOffset)
			{
				scrollOffset--;
			}
			// With repeatKeys set the keys are not cleared, so each update steps again while the
			// key stays down.
			if (!repeatKeys)
			{
				GameCanvas.clearKeys();
			}
		}
		// key bit 2: down
		else if (GameCanvas.isKeyHeld(2))
		{
			if (++focusIndex > items.length - 1)
			{
				setFocus(0);
			}
			else if (focusIndex > scrollOffset + visibleCount - 1)
			{
				scrollOffset++;
			}
			if (!repeatKeys)
			{
				GameCanvas.clearKeys();
			}
		}
		else if (GameCanvas.isActionHeld())
		{
			GameCanvas.clearKeys();
			event = keyAt(focusIndex);
			System.out.println("Event: " + event);
		}
		// key bit 2048: cancel
		else if (GameCanvas.isKeyHeld(2048))
		{
			event = "CANCEL";
			GameCanvas.clearKeys();
		}
		return event;
	}

	protected final void paintItem(Graphics g, int row, int y)
	{
		Hud.drawLabelWithArrows(g, displayAt(row), focusIndex == row, itemX(row), y);
	}
}
