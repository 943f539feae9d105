package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial: How to play and About tiles, their pages, arrows and demonstrations. */
public class TutorialTest
{
	/**
	 * From the main menu into the tutorial menu and one of its parts, which opens after its loading
	 * bar.
	 */
	private static void open(String cmd, int state)
	{
		Play.home();
		Play.choose("cmd_tutorial");
		Play.waitState(48);
		assertEquals("tfTutorial", Play.m().currentMenu.getScreenName());
		Play.choose(cmd);
		// The part first shows its loading bar, state 49 with texts[23], before reaching the given
		// state.
		assertEquals(49, Play.m().state);
		assertTrue(Play.screen().contains(Initializer.texts[23]));
		Play.waitState(state);
	}

	/** Back returns to the tutorial menu. */
	private static void back()
	{
		Phone.press(Phone.RIGHT_SOFT);
		Play.waitState(48);
		assertEquals("tfTutorial", Play.m().currentMenu.getScreenName());
	}

	/** The page shown is this one: its title with its number of the count, and its text. */
	private static String assertPage(String title, int page, int count, String text)
	{
		String shown = Play.screen();
		assertTrue(shown, shown.contains(title + " " + page + "/" + count));
		// Checks only the words before the second space, e.g. "Move two tiles away" gives "Move
		// two"; text with fewer than two spaces throws.
		String start = text.substring(0, text.indexOf(' ', text.indexOf(' ') + 1));
		assertTrue(shown, shown.contains(start));
		return shown;
	}

	/**
	 * Follows the demonstration board frame by frame: true once tiles were picked, moved or taken
	 * and the board is back at its start (all tiles idle and none picked, or a taken tile back).
	 */
	private static boolean playsAndRestarts()
	{
		Board b = GameScene.game.boardModel;
		Piece[] pieces = b.getPieces();
		boolean[] gone = new boolean[pieces.length];
		boolean moved = false;
		// After 150 frames without a restart, this returns false.
		for (int f = 0; f < 150; f++)
		{
			Phone.frames(1);
			boolean rest = b.selectedIds[0] < 0;
			boolean back = false;
			for (int i = 0; i < pieces.length; i++)
			{
				rest &= pieces[i].isOnBoard() && pieces[i].state == 0;
				// Computed before gone is updated, so a tile leaving and returning within one
				// frame does not count.
				back |= gone[i] && pieces[i].isOnBoard();
				gone[i] |= !pieces[i].isOnBoard();
			}
			// Tested before moved is updated, so the resting first frame can never count as a
			// restart.
			if (moved && (rest || back))
				return true;
			moved |= !rest;
		}
		return false;
	}

	/** Turns the page with a key, as fast as the page takes it. */
	private static void turn(int key)
	{
		GameCanvas.instance.keyPressed(key);
		Phone.frames(2);
	}

	@Test
	public void leftRightKeysAndPageArrowsTurnPagesAndWrapAround()
	{
		open("cmd_tutorial", 51);
		String title = Initializer.texts[40];
		// Left from page 1 wraps around to page 8.
		turn(Phone.LEFT);
		assertPage(title, 8, 8, Initializer.altTitles[7]);
		turn(Phone.RIGHT);
		assertPage(title, 1, 8, Initializer.altTitles[0]);
		turn('6');
		assertPage(title, 2, 8, Initializer.altTitles[1]);
		turn('4');
		assertPage(title, 1, 8, Initializer.altTitles[0]);
		int[] r = StateHolder.rightArrowKey;
		// Touches the centre of the arrow rectangle: x plus half its width, y plus half its
		// height.
		Phone.touch(r[0] + r[2] / 2, r[1] + r[3] / 2);
		assertPage(title, 2, 8, Initializer.altTitles[1]);
		int[] l = StateHolder.leftArrowKey;
		Phone.touch(l[0] + l[2] / 2, l[1] + l[3] / 2);
		// The first touch goes back to page 1; the second wraps around to page 8.
		Phone.touch(l[0] + l[2] / 2, l[1] + l[3] / 2);
		assertPage(title, 8, 8, Initializer.altTitles[7]);
		back();
	}

	@Test
	public void howToPlayPagesShowTheirTextAndTheirDemonstrationsPlayAndRestart()
	{
		open("cmd_tutorial", 51);
		int textOnly = 0;
		for (int i = 0; i < 8; i++)
		{
			assertPage(Initializer.texts[40], i + 1, 8, Initializer.altTitles[i]);
			// Keys below 7 mark text-only pages; key 9 gives demonstration 2.
			int demo = GameConstants.pageKeys[i] - 7;
			if (demo < 0)
				textOnly = Play.images;
			else
				assertTrue("the board of page " + (i + 1), Play.images > textOnly + 10);
			// Demonstration 1 only flashes the free tiles as it paints them; the others play steps.
			if (demo >= 0 && demo != 1)
				assertTrue("demonstration " + demo + " plays and starts again", playsAndRestarts());
			turn(Phone.RIGHT);
		}
		assertPage(Initializer.texts[40], 1, 8, Initializer.altTitles[0]);
		// Pages 7/8 and 6/8 rewrite tiles 0 to 3 of the shared board; the combo of 5/8 still plays.
		turn(Phone.LEFT);
		turn(Phone.LEFT);
		for (int from = 7; from >= 6; from--)
		{
			assertPage(Initializer.texts[40], from, 8, Initializer.altTitles[from - 1]);
			// Page 7 plays demonstration 4, page 6 demonstration 3.
			assertTrue("demonstration " + (from - 3) + " plays again", playsAndRestarts());
			// Takes from minus 5 left turns to reach page 5.
			for (int page = from; page > 5; page--)
				turn(Phone.LEFT);
			assertPage(Initializer.texts[40], 5, 8, Initializer.altTitles[4]);
			assertTrue("the combo plays after page " + from, playsAndRestarts());
			turn(Phone.RIGHT);
		}
		back();
	}

	@Test
	public void aboutTilesPagesShowTheirTextAndTheirTiles()
	{
		open("cmd_aboutTiles", 50);
		int[] images = new int[17];
		for (int i = 0; i < 17; i++)
		{
			assertPage(Initializer.texts[39], i + 1, 17, Initializer.titles[i]);
			images[i] = Play.images;
			turn(Phone.RIGHT);
		}
		// Nine tiles of a suit, five suit killers in a row, one special tile.
		assertTrue(images[0] > images[9]);
		assertTrue(images[9] > images[6]);
		back();
	}
}
