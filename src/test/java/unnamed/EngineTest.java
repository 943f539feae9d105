package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sprite engine: loading bar, loading animation, logo, soft keys, the game clock. */
public class EngineTest
{
	/** What the start showed: the states in order, the loading bar's fill per frame, frames spent in state 2. */
	private static final List<Integer> startStates = new ArrayList<Integer>();
	private static final List<Integer> barFill = new ArrayList<Integer>();
	private static int loadingFrames;

	/** The start can be seen only once per phone, so it is watched here, answering as a player would. */
	@BeforeClass
	public static void watchStart()
	{
		// Polls every 2 ms for up to 30 s; each state is recorded once, when it first differs from
		// the last.
		Phone.start();
		MenuController m = MenuController.instance;
		int enteredTwo = -1;
		long end = System.currentTimeMillis() + 30000;
		while (m.state != 4 && System.currentTimeMillis() < end)
		{
			int s = m.state;
			if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != s)
			{
				startStates.add(s);
				if (s == 2)
					enteredTwo = GameCanvas.frameCounter;
				else if (s == 22 && enteredTwo >= 0)
					loadingFrames = GameCanvas.frameCounter - enteredTwo;
				// a key at once on each prompt; in state 2 the animation must still run to its end
				if (s == 0 || s == 1 || s == 2 || s == 22)
					betweenFrames(() -> GameCanvas.instance.keyPressed(Phone.FIRE));
			}
			if (s == 12)
			{
				Image shot = paintScreen();
				// The state is checked again after painting, so a paint that lands after state 12
				// has ended adds no fill from another screen.
				if (m.state == 12)
					barFill.add(count(shot, 137, 0x40C040) + count(shot, 137, 0x80F080));
			}
			Phone.sleep(2);
		}
		startStates.add(m.state);
	}

	/** Each test starts on the main menu. */
	@Before
	public void mainMenu()
	{
		final MenuController m = MenuController.instance;
		if (m.state != 4)
			betweenFrames(() -> { StateHolder.reset(); m.dialog = null; m.setState(4); });
		Phone.waitFor("the main menu", () -> m.state == 4 && m.currentMenu != null);
	}

	@Test
	public void loadingBarFillsThenSoundPromptLoadingAnimationAndLogo()
	{
		assertEquals("[12, 0, 1, 2, 22, 4]", startStates.toString());
		assertTrue("bar fills: " + barFill, barFill.size() > 5);
		for (int i = 1; i < barFill.size(); i++)
			assertTrue("bar never shrinks: " + barFill, barFill.get(i) >= barFill.get(i - 1));
		assertTrue("bar starts low: " + barFill, barFill.get(0) < 30);
		assertTrue("bar ends full: " + barFill, barFill.get(barFill.size() - 1) >= 140);
		// sprite 10 plays once, 10 frames of 3 ticks; the key pressed at once ends it, not the wait
		assertTrue("loading animation ran " + loadingFrames + " frames", loadingFrames >= 29 && loadingFrames < 60);
	}

	@Test
	public void logoPromptBlinksAndAKeyOpensMainMenu()
	{
		final MenuController m = MenuController.instance;
		betweenFrames(() -> m.setState(22));
		// The prompt is painted in frames 0-9 and in frames 10-15 of each 16-frame cycle; only
		// rows from y 200 down may differ.
		Image shown = paintWithin(0, 9), hidden = paintWithin(10, 15);
		int promptRows = 0, otherRows = 0;
		for (int y = 0; y < GameCanvas.screenHeight; y++)
		{
			if (!sameRow(shown, hidden, y))
			{
				if (y >= 200)
					promptRows++;
				else
					otherRows++;
			}
		}
		assertTrue("the prompt shows then hides", promptRows > 5);
		assertEquals(0, otherRows);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> m.state == 4);
		assertTrue(m.currentMenu.getScreenName().startsWith("mainMenu"));
	}

	@Test
	public void softKeysShowOnMenusAndInGame() throws Exception
	{
		Image keys = Image.createImage("/spr_softkeys.png");
		// The vertical middle of the soft key row.
		int y = GameCanvas.screenHeight - StateHolder.buttonHeight / 2;
		Image menu = paintScreen();
		// The soft key sprites are 24 px wide cells: 0 is OK, 2 is EXIT, 4 and 5 are the in-game
		// keys. Cell x + 12 at y 7 is a pixel inside the cell.
		assertEquals("OK on the left", pixel(keys, 0 * 24 + 12, 7), pixel(menu, LEFT_KEY_X, y));
		assertEquals("EXIT on the right", pixel(keys, 2 * 24 + 12, 7), pixel(menu, RIGHT_KEY_X, y));
		startGame("cmd_quickplay");
		assertEquals("the board asks for menu on the left", 4, StateHolder.leftSoftKey);
		assertEquals("and pause on the right", 5, StateHolder.rightSoftKey);
		Image game = paintScreen();
		assertEquals(pixel(keys, 4 * 24 + 12, 7), pixel(game, LEFT_KEY_X, y));
		assertEquals(pixel(keys, 5 * 24 + 12, 7), pixel(game, RIGHT_KEY_X, y));
	}

	@Test
	public void gameClockCountsInPlayAndStandsWhilePaused()
	{
		GameScreen screen = startGame("cmd_quickplay");
		int start = screen.timer.getRemaining();
		Phone.sleep(1100);
		assertTrue("counts up", screen.timer.getRemaining() >= start + 1);
		Phone.press(Phone.RIGHT_SOFT);
		final MenuController m = MenuController.instance;
		Phone.waitFor("the pause menu", () -> m.state == 8);
		long paused = screen.timer.getElapsedMillis();
		Phone.sleep(600);
		assertEquals("stands while paused", paused, screen.timer.getElapsedMillis());
		choose("cmd_resume");
		Phone.waitFor("play again", () -> m.state == 30 && screen.state == -1);
		Phone.sleep(600);
		// 500 of the 600 ms leaves room for frame timing.
		assertTrue("counts again", screen.timer.getElapsedMillis() >= paused + 500);
	}

	@Test
	public void timedChallengeEndsWhenItsClockRunsOut()
	{
		final GameScreen screen = startGame("cmd_challenge", "cmd_challenge1");
		assertTrue("counts down from 300: " + screen.timer.getRemaining(),
				screen.timer.getRemaining() <= 300 && screen.timer.getRemaining() > 290);
		Phone.frames(10);
		assertEquals("still playing", -1, screen.state);
		// Adding 300 s of elapsed time runs the countdown out; it is done between frames so the
		// game thread sees it whole.
		betweenFrames(() -> screen.timer.addTime(300));
		Phone.waitFor("the round to end", () -> screen.state != -1);
		assertTrue(screen.timer.isExpired());
		final MenuController m = MenuController.instance;
		Phone.waitFor("the challenge-over screen", () -> {
			// Fire is pressed on each poll to get through the screens before mode 114.
			if (m.game.mode != 114)
				Phone.press(Phone.FIRE);
			return m.game.mode == 114;
		});
		assertEquals("tfChallengeOver", m.currentMenu.getScreenName());
	}

	// ---- helpers

	private static final int LEFT_KEY_X = 13, RIGHT_KEY_X = 227;

	/** From the main menu, Play and then the given menu commands, up to the board in play. */
	static GameScreen startGame(String... commands)
	{
		choose("cmd_play");
		for (String c : commands)
			choose(c);
		// a challenge shows its objective first; fire goes on
		Phone.waitFor("the board in play", () -> {
			GameScreen screen = StateHolder.activeScreen;
			if (MenuController.instance.game.mode == 102 && screen != null && screen.state == 12)
				Phone.press(Phone.FIRE);
			return MenuController.instance.game.mode == 102 && screen != null && screen.state == -1;
		});
		return StateHolder.activeScreen;
	}

	/** Moves down the current menu to the command and presses fire, as a player does. */
	static void choose(final String command)
	{
		Phone.waitFor("a menu with " + command, () -> MenuController.instance.currentMenu instanceof MenuScreen
				&& indexOf((MenuScreen) MenuController.instance.currentMenu, command) >= 0);
		MenuScreen menu = (MenuScreen) MenuController.instance.currentMenu;
		// The loop is bounded by itemCount, so a focus that never reaches the command stops, and
		// the assert below fails.
		for (int i = 0; i < menu.itemCount() && !menu.keyAt(menu.getFocus()).equals(command); i++)
			Phone.press(Phone.DOWN);
		assertEquals(command, menu.keyAt(menu.getFocus()));
		Phone.press(Phone.FIRE);
	}

	static int indexOf(MenuScreen menu, String command)
	{
		for (int i = 0; i < menu.itemCount(); i++)
			if (menu.keyAt(i).equals(command))
				return i;
		return -1;
	}

	/** Runs r just after a game frame ended, while the game thread sleeps out its frame. */
	static void betweenFrames(Runnable r)
	{
		int f = GameCanvas.frameCounter;
		// Spins until the counter moves, so r runs at the start of the gap between frames.
		while (GameCanvas.frameCounter == f)
			Phone.sleep(1);
		r.run();
	}

	/** Paints the screen into an image on the event thread, in turn with the phone's own paints. */
	static Image paintScreen()
	{
		final Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		final Object[] done = new Object[1];
		// An exception from paint is handed back through done[0] and rethrown on the test thread.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try { GameCanvas.instance.paint(img.getGraphics()); done[0] = img; }
			catch (RuntimeException e) { done[0] = e; }
		});
		Phone.waitFor("a paint", () -> done[0] != null);
		if (done[0] instanceof RuntimeException)
			throw (RuntimeException) done[0];
		return img;
	}

	/** Paints the screen while the frame number modulo 16 stays within first..last. */
	static Image paintWithin(int first, int last)
	{
		while (true)
		{
			while (GameCanvas.frameCounter % 16 != first)
				Phone.sleep(1);
			int f = GameCanvas.frameCounter;
			Image img = paintScreen();
			// If painting outlasted the window, say more than 9 frames for 0..9, the frame left
			// first..last and the paint is tried again.
			if (GameCanvas.frameCounter - f <= last - first)
				return img;
		}
	}

	static int pixel(Image img, int x, int y)
	{
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		// Alpha is masked off so pixels compare as 0xRRGGBB.
		return p[0] & 0xFFFFFF;
	}

	static int count(Image img, int y, int rgb)
	{
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			if (pixel(img, x, y) == rgb)
				n++;
		return n;
	}

	static boolean sameRow(Image a, Image b, int y)
	{
		for (int x = 0; x < a.getWidth(); x++)
			if (pixel(a, x, y) != pixel(b, x, y))
				return false;
		return true;
	}
}
