package unnamed;

import java.util.Vector;

/**
 * String helpers for the menu table: comma lists and quoted values.
 */
public final class StringUtil
{
	/**
	 * Splits s at its commas and trims spaces off each part. With quoted true, a comma inside
	 * double quotes does not split, and the quotes stay in the part for unquote to remove.
	 * Example: "a, \"b,c\"" gives [a] ["b,c"].
	 */
	public static Vector split(String s, boolean quoted)
	{
		final Vector parts = new Vector();
		boolean inQuotes = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++)
		{
			final char c = s.charAt(i);
			if (quoted && c == '"')
			{
				// Only a quote toggles the state, so an unclosed quote stops every later comma
				// from splitting.
				inQuotes = !inQuotes;
			}
			else if (c == ',' && !inQuotes)
			{
				parts.addElement(s.substring(start, i).trim());
				start = i + 1;
			}
		}
		// The last part is always added, so an empty s gives one empty part and a trailing comma
		// gives an empty last part.
		parts.addElement(s.substring(start).trim());
		return parts;
	}

	/**
	 * Drops the double quotes around s. A string that is not quoted is returned as it is.
	 */
	public static String unquote(String s)
	{
		// At least two characters, so a lone quote is not taken as both ends.
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
		{
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	/**
	 * The character code of c.
	 */
	public static int codeOf(char c)
	{
		return c;
	}
}
