/*
 * Plays the game flow on shared static state: the MahjongSlots records, the quick-play layout
 * gates and the active GameScreen. Rounds are kept short by opening only the first two layouts and
 * by leaving a single pair with Play.leavePair, so taking it ends the round. Tests that change
 * records put them back by hand or with MahjongSlots.reset, because the next test sees the same
 * statics.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The game flow: quick play, pause, profile, backgrounds and records. */
public class FlowTest
{
	/** Set-up: only the two 16-tile layouts are open to quick play, which keeps the rounds short. */
	private static void openSmallLayoutsOnly()
	{
		// Index 0 and 1 are set true and every later entry false.
		for (int i = 0; i < MahjongSlots.qpEntries.length; i++)
			MahjongSlots.qpEntries[i] = i < 2;
	}

	private static void waitGs(final int state)
	{
		// Polls Play.gs until it equals the wanted board state.
		Phone.waitFor("board state " + state, new Phone.Check() { public boolean ok() { return Play.gs() == state; } });
	}

	/** Whether tile id lies on, or beside, a tile of this kind on the board. */
	private static boolean nextTo(Piece[] pieces, int kind, int id)
	{
		// Looks only at pieces on the board of the given kind, and is true when id appears in any
		// of their front, side or back links.
		for (int i = 0; i < pieces.length; i++)
			if (pieces[i].isOnBoard() && pieces[i].kind == kind)
			{
				short[][] links = {pieces[i].frontLinks, pieces[i].sideLinks, pieces[i].backLinks};
				for (int l = 0; l < links.length; l++)
					for (int j = 0; j < links[l].length; j++)
						if (links[l][j] == id)
							return true;
			}
		return false;
	}

	@Test
	public void quickPlayWonRoundShowsResultsAndRewardsThenNextBoard()
	{
		Play.home();
		MahjongSlots.reset();
		openSmallLayoutsOnly();
		// Taken before the round so that the win can be checked as exactly one more.
		int wins = MahjongSlots.instances[MahjongSlots.SLOT_MODE0].wins;
		GameScreen g = Play.start("cmd_quickplay", null);
		int layout = g.currentLayout;
		Play.leavePair(g);
		assertTrue(Play.takePair(g));
		// After the last pair the board reaches state 15, and fire moves on to the results.
		waitGs(15);
		Phone.press(Phone.FIRE);
		String shown = Play.screen();
		assertTrue(g.roundScore > 0);
		assertTrue(shown, shown.contains(Initializer.statLabels[3]) && shown.contains("" + g.roundScore));
		assertEquals(wins + 1, MahjongSlots.instances[MahjongSlots.SLOT_MODE0].wins);
		// A won quick-play round marks change flag 3 among the record changes.
		assertTrue(MahjongSlots.getChanges()[3]);
		// Fire is pressed on each check until board state 16, the rewards page, comes up.
		Phone.waitFor("the rewards", new Phone.Check() { public boolean ok() { Phone.press(Phone.FIRE); return Play.gs() == 16; } });
		assertTrue(Play.screen().contains(Initializer.achievementNames[0]));
		Play.throughResults();
		GameScreen next = Play.toPlay();
		// Only the two 16-tile layouts are open, so the next board has 16 tiles and a different
		// layout from this one.
		assertEquals(16, next.boardModel.tileCount);
		assertNotEquals(layout, next.currentLayout);
		Play.home();
	}

	@Test
	public void quickPlayRoundWithNoMoveAndNoShuffleLeftIsLost()
	{
		Play.home();
		openSmallLayoutsOnly();
		int wins = MahjongSlots.instances[MahjongSlots.SLOT_MODE0].wins;
		GameScreen g = Play.start("cmd_quickplay", null);
		for (int i = 0; i < 3; i++)
		{
			// Spends three '*' presses, each waited through board state 7 and back to play at -1.
			Phone.press('*');
			waitGs(7);
			waitGs(-1);
		}
		// Set-up: one free pair and two single tiles away from it are left, so after the pair no
		// move is left.
		Piece pair = Play.leavePair(g);
		Piece[] pieces = g.boardModel.getPieces();
		// i walks every piece, but k advances only when a tile is put back, so the loop ends after
		// two tiles.
		for (int i = 0, k = 1; k <= 2; i++)
			if (!pieces[i].isOnBoard() && !nextTo(pieces, pair.kind, pieces[i].id))
			{
				// k is 1 then 2, so the kinds are one and two past the pair's, wrapping at 42: a
				// pair of kind 41 gives 0 and 1. Tiles not beside that kind keep the two singles
				// unmatched.
				pieces[i].kind = (pair.kind + k++) % 42;
				pieces[i].putOnBoard();
			}
		// The pieces were changed by hand, so the board is asked to rebuild before the pair is
		// taken.
		g.boardModel.rebuildRequested = true;
		assertTrue(Play.takePair(g));
		waitGs(1);
		assertTrue(g.hasLost);
		Play.waitState(4);
		// a lost round keeps its points as they were
		assertTrue(g.roundScore > 0);
		// The round score equals stat 2 as it stood when the round was lost.
		assertEquals(g.getStatValue(2), g.roundScore);
		assertNull(StateHolder.activeScreen);
		assertEquals(wins, MahjongSlots.instances[MahjongSlots.SLOT_MODE0].wins);
	}

	@Test
	public void pauseByKeysAndHiddenCanvasResumeAndQuitToMainMenuAfterConfirm()
	{
		Play.home();
		openSmallLayoutsOnly();
		GameScreen g = Play.start("cmd_quickplay", null);
		// Pausing writes the records, so the wins changed after this read make the stored bytes
		// differ once the pause menu opens.
		byte[] saved = GameCanvas.loadRecord("mahjong_w810");
		MahjongSlots.instances[MahjongSlots.SLOT_MODE0].wins += 5;
		Phone.press(Phone.RIGHT_SOFT);
		Play.waitState(8);
		assertEquals("pauseMenu", Play.m().currentMenu.getScreenName());
		assertFalse(Arrays.equals(saved, GameCanvas.loadRecord("mahjong_w810")));
		long stopped = g.timer.getElapsedMillis();
		// Five frames in the pause menu leave the elapsed time unchanged.
		Phone.frames(5);
		assertEquals(stopped, g.timer.getElapsedMillis());
		Play.choose("cmd_resume");
		Play.waitMode(102);
		Phone.frames(5);
		assertTrue(g.timer.getElapsedMillis() > stopped);
		// Key code -8 is a second way into the pause menu.
		Phone.press(-8);
		Play.waitState(8);
		// Touching the first row resumes, and three frames later the menu state is still 30.
		Play.touchText(((MenuScreen) Play.m().currentMenu).displayAt(0));
		Phone.frames(3);
		assertEquals("resumed by touch, the game stays resumed", 30, Play.m().state);
		// Hiding the canvas also opens the pause menu.
		GameCanvas.instance.hideNotify();
		Play.waitState(8);
		GameCanvas.instance.showNotify();
		Play.choose("cmd_mainmenu");
		assertEquals("cfmQuitToMainMenu", Play.m().dialog.getScreenName());
		// Turning the confirm down keeps the pause menu open in state 8.
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(Play.m().dialog);
		assertEquals(8, Play.m().state);
		Play.choose("cmd_mainmenu");
		Phone.press(Phone.FIRE);
		Play.waitState(4);
		assertNull(StateHolder.activeScreen);
		// Undoes the +5 from the set-up so that later tests see the old count.
		MahjongSlots.instances[MahjongSlots.SLOT_MODE0].wins -= 5;
	}

	@Test
	public void profilePagesTurnAndWrapAndShowTheRecords()
	{
		Play.home();
		// A stored level of 2 shows as 3 on the last page.
		MahjongSlots.instances[MahjongSlots.SLOT_CHALLENGE4].highestLevel = 2;
		Play.choose("cmd_profile");
		Play.waitMode(104);
		MenuScreen menu = (MenuScreen) Play.m().currentMenu;
		assertTrue(Play.screen().contains(menu.displayAt(0) + " 1/7"));
		// Left from page 1 wraps to page 7.
		Phone.press(Phone.LEFT);
		String last = Play.screen();
		assertTrue(last, last.contains(menu.displayAt(6) + " 7/7"));
		assertTrue(last, last.contains(Initializer.texts[20] + " 3 " + Initializer.texts[19]));
		int[] r = StateHolder.rightArrowKey;
		// r holds x, y, width and height, so this touches the middle of the right arrow, which
		// wraps page 7 back to 1.
		Phone.touch(r[0] + r[2] / 2, r[1] + r[3] / 2);
		assertTrue(Play.screen().contains(menu.displayAt(0) + " 1/7"));
		Phone.press(Phone.RIGHT_SOFT);
		Play.waitState(4);
	}

	@Test
	public void lockedBackgroundCannotBeChosenAndTheChosenOneIsPlayed()
	{
		Play.home();
		MahjongSlots.reset();
		Play.choose("cmd_option");
		Play.waitState(14);
		Play.choose("cmd_bg");
		Play.waitMode(107);
		MenuScreen menu = (MenuScreen) Play.m().currentMenu;
		assertEquals(Initializer.backgroundNames[0], menu.displayAt(0));
		// A locked background's row is its name with more text added, not the bare name.
		assertTrue(menu.displayAt(3), menu.displayAt(3).startsWith(Initializer.backgroundNames[3]) && !menu.displayAt(3).equals(Initializer.backgroundNames[3]));
		Play.choose("cmd_bg3");
		assertEquals(107, Play.mode());
		// Firing a locked row keeps the background menu open and leaves the choice at random.
		assertEquals(MahjongSlots.RANDOM_BACKGROUND, MahjongSlots.chosenBackground);
		MahjongSlots.backgroundLocked[3] = false; // set-up: background 3 is unlocked
		Phone.press(Phone.RIGHT_SOFT);
		Play.waitState(14);
		Play.choose("cmd_bg");
		Play.waitMode(107);
		Play.choose("cmd_bg3");
		Play.waitState(14);
		assertEquals(3, MahjongSlots.chosenBackground);
		openSmallLayoutsOnly();
		Play.start("cmd_quickplay", null);
		assertEquals(3, GameScreen.backgroundIndex);
		Play.home();
		MahjongSlots.reset();
	}

	@Test
	public void recordsSurviveARestart()
	{
		Play.home();
		MahjongSlots.reset();
		MahjongSlots.instances[MahjongSlots.SLOT_MODE0].wins = 4;
		MahjongSlots.instances[MahjongSlots.SLOT_MODE1].highestLevel = 6;
		MahjongSlots.instances[MahjongSlots.SLOT_CHALLENGE4].highestLevel = 2;
		MahjongSlots.qpEntries[7] = true;
		MahjongSlots.backgroundLocked[2] = false;
		MahjongSlots.chosenBackground = 2;
		MahjongSlots.bestStreak = 3;
		MahjongSlots.hintsOn = false;
		// Snapshots are taken before saving so the values read back can be compared with them.
		boolean[] open = (boolean[]) MahjongSlots.qpEntries.clone();
		String[] profile = MahjongSlots.describeSlot(MahjongSlots.SLOT_CHALLENGE4);
		GameCanvas.saveRecords();
		// The reset empties memory, so every value checked next must come from the saved record.
		MahjongSlots.reset();
		assertEquals(0, MahjongSlots.instances[MahjongSlots.SLOT_MODE0].wins);
		assertFalse(MahjongSlots.qpEntries[7]);
		// Loading the settings also restores the language code, here en.
		Play.m().loadSettings();
		assertEquals("en", Play.m().languageCode);
		assertEquals(4, MahjongSlots.instances[MahjongSlots.SLOT_MODE0].wins);
		assertEquals(6, MahjongSlots.instances[MahjongSlots.SLOT_MODE1].highestLevel);
		assertArrayEquals(profile, MahjongSlots.describeSlot(MahjongSlots.SLOT_CHALLENGE4));
		assertTrue(Arrays.equals(open, MahjongSlots.qpEntries));
		assertFalse(MahjongSlots.backgroundLocked[2]);
		assertTrue(MahjongSlots.backgroundLocked[3]);
		assertEquals(2, MahjongSlots.chosenBackground);
		assertEquals(3, MahjongSlots.bestStreak);
		assertFalse(MahjongSlots.hintsOn);
		// Leaves the records reset for the next test.
		MahjongSlots.reset();
	}
}
