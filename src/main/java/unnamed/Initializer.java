package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The texts of the chosen language, read by loadTexts from TextLoader.path ("/text__<code>.txt").
 *
 * The file is UTF-8 with one entry per line: line k (counted from 0) is texts[k]. A '%' inside an
 * entry is a forced line break (TextLayout.wrapText). Layout:
 * <pre>
 *   0 .. 80     texts the code reads by number (numbers nobody reads are empty lines)
 *   81 ..       menu texts: TITLE/TEXT/ITEMS number n of /ui_tables.cfg is line n + 81
 *   then        the named lists: a line "@name" starts list name, which holds the lines after it
 *               up to the next line starting with '@' or the end of the file:
 *               @levelLabel, @statusLabel       one entry each
 *               @statLabels          10  by stat id 0..9 (drawStatLine); entry 1 is the widest
 *               @objectiveLabels      5  by challenge variant 0..4
 *               @bonusLabels          3  unlocked background, special tile, level/layout
 *               @menuItems            3  in-game menu: resume, hint, clear tiles
 *               @variantTexts        15  special tiles 100..114 on first appearance
 *               @bonusTexts          14  special tiles 100..113 as rewards
 *               @backgroundNames     10  by background index
 *               @conditions           9  reward conditions, "[mode][count][score][level][combo]
 *                                        [bestStreak][backgrounds][rewards]", "0" = any
 *               @achievementNames     9  the rewards of the conditions, by index
 *               @titles, @altTitles      tutorial pages, by GameConstants.pageTextIndex and
 *                                        pageKeyIndex
 * </pre>
 * The "@name" lines count as entries too, so they keep the numbering of the lines below them.
 */
public final class Initializer
{
	public static String[] texts;

	public static String levelLabel;
	public static String statusLabel;
	public static String[] statLabels;
	public static String[] objectiveLabels;
	public static String[] bonusLabels;
	public static String[] menuItems;
	public static String[] variantTexts;
	public static String[] bonusTexts;
	public static String[] backgroundNames;
	public static String[] conditions;
	public static String[] achievementNames;
	public static String[] titles;
	public static String[] altTitles;

	/** The tutorial text area (GameScene): width, height, left, top. */
	public static int tutorialWidth = 220;
	public static int tutorialHeight = 185;
	public static int tutorialLeft = 10;
	public static int tutorialTop = 40;

	/**
	 * Reads the text file of TextLoader.path into texts and the named lists.
	 */
	public static void loadTexts()
	{
		try
		{
			// A missing resource raises an exception here that the catch logs; texts and every
			// list then keep the values of any earlier load.
			InputStream in = Initializer.class.getResourceAsStream(TextLoader.path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// read returns -1 at the end.
			while ((n = in.read(buffer)) > 0)
			{
				bytes.write(buffer, 0, n);
			}
			in.close();
			// The file is decoded as a whole, so multi-byte UTF-8 characters split across buffer
			// reads stay intact.
			texts = splitLines(new String(bytes.toByteArray(), "UTF-8"));
		}
		catch (Exception e)
		{
			System.out.println("loadTexts " + TextLoader.path + ": " + e);
			return;
		}
		// These need the loaded texts. A missing "@levelLabel" or "@statusLabel" list gives an
		// empty array, so [0] would throw.
		levelLabel = list("levelLabel")[0];
		statusLabel = list("statusLabel")[0];
		statLabels = list("statLabels");
		objectiveLabels = list("objectiveLabels");
		bonusLabels = list("bonusLabels");
		menuItems = list("menuItems");
		variantTexts = list("variantTexts");
		bonusTexts = list("bonusTexts");
		backgroundNames = list("backgroundNames");
		conditions = list("conditions");
		achievementNames = list("achievementNames");
		titles = list("titles");
		altTitles = list("altTitles");
	}

	/**
	 * One entry per '\n'-ended line, a trailing '\r' dropped; text after the last '\n' counts only
	 * when it is not empty. A leading byte order mark is skipped.
	 */
	private static String[] splitLines(String s)
	{
		Vector lines = new Vector();
		// A byte order mark at the start is skipped so it does not become part of texts[0].
		int start = s.length() > 0 && s.charAt(0) == '\uFEFF' ? 1 : 0;
		while (start < s.length())
		{
			int end = s.indexOf('\n', start);
			if (end < 0)
			{
				end = s.length();
			}
			// Only a '\r' directly before the '\n' is dropped; "a\r\n" gives "a".
			int stop = end > start && s.charAt(end - 1) == '\r' ? end - 1 : end;
			lines.addElement(s.substring(start, stop));
			// "a\n\nb" gives "a", "", "b"; the loop ends when start reaches the length, so "a\n"
			// gives just "a".
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * The entries after the line "@name", up to the next '@' line or the end of texts.
	 */
	private static String[] list(String name)
	{
		String marker = "@" + name;
		int first = 0;
		// The marker must be the whole line; "@titlesX" does not match "@titles".
		while (first < texts.length && !texts[first].equals(marker))
		{
			first++;
		}
		// Skips the marker line itself. Without a marker, first ends at texts.length + 1 and the
		// list is empty.
		first++;
		int end = first;
		// The list ends at any line starting with '@', not only at a known marker.
		while (end < texts.length && !texts[end].startsWith("@"))
		{
			end++;
		}
		// Example: for "x", "@a", "p", "q", "@b", list("a") is "p", "q". max and min keep an
		// absent list at length 0 inside the array bounds.
		String[] result = new String[Math.max(0, end - first)];
		System.arraycopy(texts, Math.min(first, texts.length), result, 0, result.length);
		return result;
	}
}
