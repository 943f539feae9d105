package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/** Texts and languages: the language menu, switching from Options, the saved choice. */
public class LanguageTest
{
	@Before
	public void atMainMenu()
	{
		toMainMenu();
	}

	/**
	 * Phone.toMainMenu, and back from a screen that an earlier test left open (back key), so a
	 * failed test does not hold up the next.
	 */
	static void toMainMenu()
	{
		Phone.start();
		MenuController m = MenuController.instance;
		// Up to 10 back presses leave screens and dialogs an earlier test left open. State 0 is
		// backed out of only when languageCode is set.
		for (int i = 0; i < 10 && (m.state == 10 || m.state == 11 || m.state == 14 || m.state == 30 || m.dialog != null
				|| m.state == 0 && m.languageCode != null); i++)
			Phone.press(Phone.RIGHT_SOFT);
		Phone.toMainMenu();
		assertEquals(4, m.state);
		assertNull(m.dialog);
	}

	@Test
	public void languageMenuListsBothAndTheChoiceSetsEveryText() throws Exception
	{
		MenuController m = MenuController.instance;
		openLanguageMenu();
		MenuScreen langs = (MenuScreen) m.currentMenu;
		assertEquals(2, langs.itemCount());
		assertEquals("en", langs.keyAt(0));
		assertEquals("de", langs.keyAt(1));

		choose("de");
		waitForState(14);
		assertEquals("de", m.languageCode);
		assertArrayEquals(file("de"), Initializer.texts);
		assertEquals(file("de")[7 + 81], m.currentMenu.title);
		assertMenusHaveWords();
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(4);
		assertEquals(file("de")[3 + 81], m.currentMenu.title);

		// Options > language switches them again.
		openLanguageMenu();
		choose("en");
		waitForState(14);
		assertArrayEquals(file("en"), Initializer.texts);
		assertEquals(0, GameCanvas.languageIndex);
		assertNotEquals(file("de")[7 + 81], m.currentMenu.title);
		assertMenusHaveWords();
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(4);
	}

	@Test
	public void backFromTheLanguageMenuReturnsToOptionsKeepingTheLanguage()
	{
		MenuController m = MenuController.instance;
		String code = m.languageCode;
		String[] texts = Initializer.texts;
		openLanguageMenu();
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(14);
		assertEquals(code, m.languageCode);
		// The same array, not texts loaded again, shows that back kept the language.
		assertSame(texts, Initializer.texts);
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(4);
	}

	@Test
	public void choiceIsSavedInTheMenuRecordAndRestoredAtStart() throws Exception
	{
		MenuController m = MenuController.instance;
		openLanguageMenu();
		choose("de");
		waitForState(14);
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(4);

		GameCanvas.saveRecords();
		byte[] record = GameCanvas.loadRecord("Menu");
		assertNotNull(record);
		assertEquals("de", new DataInputStream(new ByteArrayInputStream(record)).readUTF());

		m.languageCode = "en";
		// The language is set away from the saved one so loadSettings must bring it back.
		GameCanvas.languageIndex = 0;
		m.loadSettings();
		m.selectLanguageIndex();
		assertEquals("de", m.languageCode);
		assertEquals(1, GameCanvas.languageIndex);
	}

	/** Initializer.loadTexts logs a file it cannot read and keeps the texts it had. */
	@Test
	public void missingTextFileKeepsTheTextsLoaded()
	{
		String path = TextLoader.path;
		String[] texts = Initializer.texts;
		String[] menuItems = Initializer.menuItems;
		try
		{
			// A path with no resource behind it makes loadTexts fail to read.
			TextLoader.path = "/text__xx.txt";
			Initializer.loadTexts();
			assertSame(texts, Initializer.texts);
			assertSame(menuItems, Initializer.menuItems);
			// a language picture that is missing, as for a language slot left null, loads as none
			assertNull(GameCanvas.loadImage("/lp__null"));
		}
		finally
		{
			TextLoader.path = path;
		}
	}

	private static void openLanguageMenu()
	{
		choose("cmd_option");
		waitForState(14);
		choose("cmd_lang");
		waitForState(0);
	}

	/** Moves the focus down to the row of cmd and fires it. */
	static void choose(String cmd)
	{
		MenuScreen menu = (MenuScreen) MenuController.instance.currentMenu;
		for (int i = 0; i < menu.itemCount() && !cmd.equals(menu.keyAt(menu.getFocus())); i++)
			Phone.press(Phone.DOWN);
		assertEquals(cmd, menu.keyAt(menu.getFocus()));
		Phone.press(Phone.FIRE);
	}

	static void waitForState(final int state)
	{
		Phone.waitFor("state " + state, new Phone.Check() { public boolean ok() { return MenuController.instance.state == state; } });
	}

	/** The lines of /text__code.txt, read apart from the game. */
	private static String[] file(String code) throws Exception
	{
		List<String> lines = new ArrayList<String>();
		// The file is read as UTF-8, line by line, to compare with what the game loaded.
		BufferedReader in = new BufferedReader(new InputStreamReader(LanguageTest.class.getResourceAsStream("/text__" + code + ".txt"), "UTF-8"));
		for (String line; (line = in.readLine()) != null;)
			lines.add(line);
		in.close();
		return lines.toArray(new String[0]);
	}

	/** Every TITLE, TEXT and ITEMS number of the menu table names a line with words in it. */
	private static void assertMenusHaveWords()
	{
		// ITEMS holds entries that end in ,number"; each number is captured.
		Pattern item = Pattern.compile(",(\\d+)\"");
		for (int i = 0; i < MenuDef.entries.size(); i++)
		{
			MenuDef def = (MenuDef) MenuDef.entries.elementAt(i);
			List<String> numbers = new ArrayList<String>();
			numbers.add(def.getAttribute("TITLE"));
			numbers.add(def.getAttribute("TEXT"));
			for (Matcher n = item.matcher(def.getAttribute("ITEMS")); n.find();)
				numbers.add(n.group(1));
			for (String n : numbers)
			{
				// An empty attribute means the menu has no such text.
				if (n.length() == 0)
					continue;
				String text = Initializer.texts[Integer.parseInt(n) + 81];
				assertTrue(def.id + " " + n, text.trim().length() > 1);
				// A line starting with @ counts as having no words.
				assertFalse(def.id + " " + n, text.startsWith("@"));
			}
		}
	}
}
