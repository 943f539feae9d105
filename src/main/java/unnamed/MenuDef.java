package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One menu of the menu table (/ui_tables.cfg), which Screen.createScreen builds a screen from.
 * The table holds one block per menu:
 * <pre>
 * [mainMenu]
 * TYPE=MENU
 * TITLE=3
 * LSK=OK
 * RSK=EXIT
 * ITEMS="cmd_play,4", "cmd_exit,11"
 * </pre>
 * "[id]" opens a menu, "KEY=value" lines give its type and attributes, lines starting with '#'
 * and blank lines are skipped.
 */
public final class MenuDef
{
	/**
	 * Every menu of the table loaded last, in file order.
	 */
	static Vector entries = new Vector();

	/**
	 * The menu id, e.g. "mainMenu".
	 */
	String id;

	/**
	 * MENU, TEXTFIELD, CONFIRMBOX, IMAGEMENU or LANGMENU.
	 */
	String type = "";

	/**
	 * Every key but TYPE, e.g. TITLE, LSK, RSK, ITEMS, TEXT, with its text after '='.
	 */
	private Hashtable attributes = new Hashtable();

	private MenuDef(String id)
	{
		this.id = id;
	}

	/**
	 * Returns the value of key (TITLE, LSK, RSK, ITEMS, TEXT), or "" when the menu has none.
	 */
	public String getAttribute(String key)
	{
		final String value = (String) attributes.get(key);
		return value == null ? "" : value;
	}

	/**
	 * Reads the menu table at path into entries. The entries of an earlier load are dropped
	 * first, so loading again does not repeat any menu. A read error is logged and leaves the
	 * menus read so far.
	 */
	public static void loadTable(String path)
	{
		// Cleared first so a second load does not repeat any menu.
		entries.removeAllElements();
		try
		{
			final InputStream in = GameCanvas.instance.getClass().getResourceAsStream(path);
			final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			MenuDef def = null;
			final StringBuffer line = new StringBuffer();
			int c;
			do
			{
				// Characters are read one by one; both '\n' and the end of the file close a line,
				// so a last line without '\n' still counts.
				c = reader.read();
				if (c != -1 && c != '\n')
				{
					line.append((char) c);
					continue;
				}
				// trim also drops the '\r' of CRLF line ends.
				final String s = line.toString().trim();
				line.setLength(0);
				if (s.length() == 0 || s.charAt(0) == '#')
				{
					continue;
				}
				// A header needs both brackets; the id inside is trimmed.
				if (s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']')
				{
					def = new MenuDef(s.substring(1, s.length() - 1).trim());
					entries.addElement(def);
				}
				else if (def != null && s.indexOf('=') > 0)
				{
					// Split at the first '=', so a value may itself contain '='.
					final String key = s.substring(0, s.indexOf('=')).trim();
					final String value = s.substring(s.indexOf('=') + 1).trim();
					if (key.equals("TYPE"))
					{
						def.type = value;
					}
					else
					{
						// A repeated key replaces the earlier value.
						def.attributes.put(key, value);
					}
				}
			}
			while (c != -1);
			reader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
