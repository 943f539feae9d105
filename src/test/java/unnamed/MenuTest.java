/*
 * Drives the running game through its main menu, Help, About, Options, the background list, the
 * More Games box and the pause menu with the same key presses and touches a player uses. Each test
 * then checks MenuController's state, the menu object it holds and the static game fields the rows
 * change. MenuController.instance and the GameCanvas statics are shared across tests, so every
 * test starts at the main menu (state 4) and the screen tests press back to it. The last few tests
 * call the text wrapping, menu editing and table loading code directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LanguageTest.choose;
import static unnamed.LanguageTest.waitForState;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The main menu, Help, About, Options, More Games, their confirm boxes and the menu table. */
public class MenuTest
{
	private MenuController m;

	/**
	 * Runs before each test, so it never depends on where the previous test left the game.
	 */
	@Before
	public void atMainMenu()
	{
		LanguageTest.toMainMenu();
		m = MenuController.instance;
		GameCanvas.clearTouch();
	}

	@Test
	public void mainMenuMovesWithUpDownAndFireOpensTheRow()
	{
		MenuScreen menu = (MenuScreen) m.currentMenu;
		// Climbs to row 0 first, so the presses that follow start from a known row whatever was
		// focused.
		while (menu.getFocus() != 0)
			Phone.press(Phone.UP);
		Phone.press(Phone.DOWN);
		assertEquals("cmd_tutorial", menu.keyAt(menu.getFocus()));
		Phone.press(Phone.UP);
		// From row 1, two UPs pass row 0 and wrap to the last row, cmd_exit; the DOWN after wraps
		// back to row 0.
		Phone.press(Phone.UP);
		assertEquals("cmd_exit", menu.keyAt(menu.getFocus()));
		Phone.press(Phone.DOWN);
		assertEquals(0, menu.getFocus());
		choose("cmd_option");
		waitForState(14);
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(4);
	}

	@Test
	public void helpScrollsLineByLineWithTheArrowKeys()
	{
		choose("cmd_help");
		waitForState(11);
		TextItem help = (TextItem) m.currentMenu;
		assertLeftAligned(help);
		// Needs at least two lines hidden below the page, so the two DOWN presses can each scroll
		// by one line.
		assertTrue(help.itemCount() > help.visibleCount + 1);
		Phone.press(Phone.DOWN);
		assertEquals(1, help.scrollOffset);
		Phone.press(Phone.DOWN);
		assertEquals(2, help.scrollOffset);
		Phone.press(Phone.UP);
		assertEquals(1, help.scrollOffset);
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(4);
	}

	@Test
	public void aboutOpensAndScrollsByTouchAndTheCornerGoesBack()
	{
		touchRow("cmd_about");
		waitForState(10);
		TextItem about = (TextItem) m.currentMenu;
		assertLeftAligned(about);
		touchCentre(about.downArrowBounds);
		assertEquals(1, about.scrollOffset);
		touchCentre(about.upArrowBounds);
		assertEquals(0, about.scrollOffset);
		// A touch 5 pixels inside the bottom-right corner acts as the right soft key and leaves
		// About.
		Phone.touch(GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
		waitForState(4);
	}

	@Test
	public void soundRowTurnsSoundOnAndOffAndItsLabelFlips()
	{
		choose("cmd_option");
		waitForState(14);
		MenuScreen options = (MenuScreen) m.currentMenu;
		boolean sound = GameCanvas.soundEnabled;
		// The sound row is row 0 of Options, and its label shows whether sound is on.
		String label = options.displayAt(0);
		choose("cmd_sound");
		assertEquals(!sound, GameCanvas.soundEnabled);
		assertNotEquals(label, options.displayAt(0));
		assertEquals(soundLabel(!sound), options.displayAt(0));
		// Focus stays on the sound row after the toggle, so FIRE flips it back.
		Phone.press(Phone.FIRE);
		assertEquals(sound, GameCanvas.soundEnabled);
		assertEquals(label, options.displayAt(0));
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(4);
	}

	@Test
	public void hintRowTogglesHints()
	{
		choose("cmd_option");
		waitForState(14);
		boolean hints = MahjongSlots.hintsOn;
		choose("cmd_hint");
		assertEquals(!hints, MahjongSlots.hintsOn);
		Phone.press(Phone.FIRE);
		assertEquals(hints, MahjongSlots.hintsOn);
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(4);
	}

	@Test
	public void resetRecordsAsksByTouchAndClearsOnlyOnYes()
	{
		// Sets non-zero records first, so the reset can be seen to clear them.
		MahjongSlots.bestStreak = 7;
		MahjongSlots.instances[MahjongSlots.SLOT_MODE0].wins = 5;
		choose("cmd_option");
		waitForState(14);
		choose("cmd_reset");
		assertEquals("cfmReset", m.dialog.getScreenName());
		// In the confirm box the bottom-right corner answers no and the bottom-left corner answers
		// yes; only yes clears the records.
		Phone.touch(GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
		assertNull(m.dialog);
		assertEquals(7, MahjongSlots.bestStreak);

		Phone.press(Phone.FIRE);
		assertEquals("cfmReset", m.dialog.getScreenName());
		Phone.touch(5, GameCanvas.screenHeight - 5);
		assertNull(m.dialog);
		assertEquals(14, m.state);
		assertEquals(0, MahjongSlots.bestStreak);
		assertEquals(0, MahjongSlots.instances[MahjongSlots.SLOT_MODE0].wins);
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(4);
	}

	@Test
	public void backgroundRowOpensTheBackgroundListAndBackReturnsToOptions()
	{
		choose("cmd_option");
		waitForState(14);
		choose("cmd_bg");
		waitForState(30);
		assertEquals("bgMenu", m.currentMenu.getScreenName());
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(14);
		Phone.press(Phone.RIGHT_SOFT);
		waitForState(4);
	}

	@Test
	public void moreGamesAsksThenOpensThePortalUrl()
	{
		final Set<String> requests = new HashSet<String>();
		// The listener writes the set and the waitFor check reads it, so both lock it.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t)
			{
				synchronized (requests) { requests.add(text); }
			}
		});
		assertEquals("mainMenu2", m.currentMenu.getScreenName());
		choose("cmd_more_disney");
		assertEquals("cfmMoreGames", m.dialog.getScreenName());
		assertTrue(m.dialog.itemCount() > 0);
		// Declining closes the box and sends no request.
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(m.dialog);

		// The row stays focused, so FIRE opens the box again, and the second FIRE accepts it.
		Phone.press(Phone.FIRE);
		assertEquals("cfmMoreGames", m.dialog.getScreenName());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the portal request", new Phone.Check() { public boolean ok() {
			synchronized (requests) { return requests.toString().contains("http://localhost/"); } } });
		assertNull(m.dialog);
		assertEquals(4, m.state);

		// with no portal link the box shows no text, and an answer still closes it
		String portal = GameCanvas.portalUrl;
		GameCanvas.portalUrl = "";
		// The finally block puts the link back even when an assertion fails, so later tests see
		// the portal.
		try
		{
			Phone.press(Phone.FIRE);
			assertEquals(0, m.dialog.itemCount());
			Phone.press(Phone.FIRE);
			assertNull(m.dialog);
		}
		finally
		{
			GameCanvas.portalUrl = portal;
		}
	}

	@Test
	public void removingARowKeepsTheLabelsOfTheRowsAfterItAndTheFocusOnARow()
	{
		// Loads the pause menu on its own, without showing it, to test row removal directly.
		MenuScreen pause = (MenuScreen) MenuController.loadMenu("pauseMenu");
		pause.setFlag("cmd_sound", 1);
		String soundOff = pause.displayAt(2);
		// The resume row comes before the sound row, so the sound label moves from index 2 to 1
		// and must keep the text from flag 1.
		pause.removeItem("cmd_resume");
		assertEquals(soundOff, pause.displayAt(1));
		// The focus sits on the last row, which is removed next, so it has to move to a row that
		// still exists.
		pause.setFocus(pause.itemCount() - 1);
		pause.removeItem("cmd_quit");
		assertEquals("cmd_mainmenu", pause.keyAt(pause.getFocus()));
	}

	/**
	 * The timeout ends the test if wrapping never gets past a word wider than the line.
	 */
	@Test(timeout = 20000)
	public void textsWrapAnOverlongWordTrailingSpacesAndTheirOwnBreaks()
	{
		TextLayout font = Hud.getFont(1);
		// The width of "Tiles" cannot hold "Tilesandtiles", so the word gets a line of its own,
		// unbroken.
		String[] lines = font.wrapText("Tilesandtiles ab", font.textWidth("Tiles"));
		assertArrayEquals(new String[] {"Tilesandtiles", "ab"}, lines);
		assertArrayEquals(new String[] {"ab"}, font.wrapText("ab  ", font.textWidth("ab") + 2));
		// the message box's wrap
		int width = GraphicsContext.stringWidth(1, "ab c") + 20;
		// The width is 20 pixels over "ab c", so "ab" fits but "ab Tilesandtiles" does not.
		assertArrayEquals(new String[] {"ab", "Tilesandtiles"}, WheelMenu.wrapText("ab Tilesandtiles", 1, width));
		// '%' forces a line break even though "a b c" would fit in 200 pixels.
		assertArrayEquals(new String[] {"a", "b c"}, WheelMenu.wrapText("a%b c", 1, 200));
		// a text set anew is paged by its own line count
		TextScroller scroller = new TextScroller("a", 0, 0, 200, 200, 0, 0, font, 0);
		// After setText the line count comes from the new text: the two '%' signs give 3 lines,
		// not the 1 of "a".
		scroller.setText("1%2%3");
		assertEquals(3, scroller.lineCount);
	}

	@Test
	public void reloadingTheMenuTableKeepsOneEntryPerMenu()
	{
		// Loading the table a second time must replace entries, not add them, so both the count
		// and the ids stay unique.
		MenuDef.loadTable("/ui_tables.cfg");
		int count = MenuDef.entries.size();
		MenuDef.loadTable("/ui_tables.cfg");
		assertEquals(count, MenuDef.entries.size());
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < count; i++)
			assertTrue(ids.add(((MenuDef) MenuDef.entries.elementAt(i)).id));
		assertTrue(ids.contains("cfmMoreGames"));
	}

	/** The text of the sound row as Options shows it with sound on or off. */
	private static String soundLabel(boolean on)
	{
		// The entry holds both labels split by '|': for "X|Y" the bar is at index 1, on gives "X"
		// and off gives "Y".
		String both = Initializer.texts[15 + 81];
		int bar = both.indexOf('|');
		return on ? both.substring(0, bar) : both.substring(bar + 1);
	}

	/** Lines of different widths start at one left edge. */
	private static void assertLeftAligned(TextItem text)
	{
		int widest = 0;
		for (int i = 1; i < text.itemCount(); i++)
			if (text.itemWidth(i) > text.itemWidth(widest))
				widest = i;
		assertNotEquals(text.itemWidth(0), text.itemWidth(widest));
		assertEquals(text.itemX(0), text.itemX(widest));
	}

	/** Touches the middle of the row of cmd where MenuScreen.paintItems draws it. */
	private void touchRow(String cmd)
	{
		MenuScreen menu = (MenuScreen) m.currentMenu;
		int row = 0;
		while (!cmd.equals(menu.keyAt(row)))
			row++;
		// The row's index on the page after scrolling, which must be one of the visible rows.
		int shown = row - menu.scrollOffset;
		assertTrue(shown >= 0 && shown < menu.visibleCount);
		int arrow = Hud.getVerArrowHeight();
		int step = menu.itemHeight() + 4;
		// Repeats the list geometry: with a screen height of 320, an arrow of 10, an item height
		// of 16 and 5 visible rows, listHeight is 231, step is 20 and first is 30 + 65 + 2 + 10 +
		// 2 = 109.
		int listHeight = GameCanvas.screenHeight - 61 - (arrow + 4) * 2;
		int first = 30 + ((listHeight - menu.visibleCount * step) >> 1) + 2 + arrow + 2;
		Phone.touch(GameCanvas.screenWidth / 2, first + shown * step + menu.itemHeight() / 2);
	}

	private static void touchCentre(int[] bounds)
	{
		// Bounds are x, y, width, height; a negative x fails the test before it touches anything.
		assertTrue(bounds[0] >= 0);
		Phone.touch(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2);
	}
}
