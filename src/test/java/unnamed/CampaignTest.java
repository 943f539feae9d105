package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The campaign: a level is passed when its score target is met, and opens the next. */
public class CampaignTest
{
	private static void waitGs(final int state)
	{
		// The check is polled until the board reaches the given state.
		Phone.waitFor("board state " + state, new Phone.Check() { public boolean ok() { return Play.gs() == state; } });
	}

	@Test
	public void levelBelowItsTargetStaysAndAtItsTargetTheNextLevelOpens()
	{
		Play.home();
		MahjongSlots.reset();
		Play.choose("cmd_play");
		Play.choose("cmd_campaign");
		Play.waitMode(103);
		String chooser = Play.screen();
		// The chooser (mode 103) opens on level 1 of 50 after the reset.
		assertTrue(chooser, chooser.contains(Initializer.levelLabel + " 1/50") && chooser.contains("STEPS"));

		// Fire on the goal box lets the level's intro play; a second fire skips it.
		Phone.press(Phone.FIRE);
		// State 12 is the level's intro. Further fires step on to state 6 and then to play (-1).
		waitGs(12);
		Phone.press(Phone.FIRE);
		assertEquals(6, Play.gs());
		Phone.press(Phone.FIRE);
		assertEquals(-1, Play.gs());

		// Cleared with one pair's points: below the target, the level is not passed.
		GameScreen g = GameScreen.current;
		assertEquals(0, GameScreen.level);
		// All tiles but one pair are removed, so taking that pair clears the board.
		Play.leavePair(g);
		assertTrue(Play.takePair(g));
		waitGs(15);
		Play.throughResults();
		Play.waitState(4);
		assertFalse(g.isNextLevelAllowed);
		// No campaign level is recorded as passed, and quick play entry 1 stays shut.
		assertEquals(-1, MahjongSlots.instances[MahjongSlots.SLOT_MODE1].highestLevel);
		assertFalse(MahjongSlots.qpEntries[1]);

		// With a bonus tile's 1000 points the target is met: the next level is unlocked and played.
		g = Play.start("cmd_campaign", null);
		// The score is raised before the last pair is taken, so it counts toward the target.
		g.addScore(1000);
		Play.leavePair(g);
		assertTrue(Play.takePair(g));
		// Fire is pressed on every poll to step through the screens until state 16 shows.
		Phone.waitFor("the rewards", new Phone.Check() { public boolean ok() { Phone.press(Phone.FIRE); return Play.gs() == 16; } });
		assertTrue(Play.screen().contains("TOWERS"));
		Play.throughResults();
		assertTrue(g.isNextLevelAllowed);
		Play.toPlay();
		assertEquals(1, GameScreen.level);
		// The first level (index 0) is now recorded as passed, and play goes on at index 1.
		assertEquals(0, MahjongSlots.instances[MahjongSlots.SLOT_MODE1].highestLevel);
		assertTrue(MahjongSlots.qpEntries[1]);

		// The chooser now starts at level 2 and turns between levels 1 and 2 only.
		Play.home();
		Play.choose("cmd_play");
		Play.choose("cmd_campaign");
		Play.waitMode(103);
		assertTrue(Play.screen().contains(Initializer.levelLabel + " 2/50"));
		// Only levels 1 and 2 are open, so the arrows switch between just those two.
		Phone.press(Phone.RIGHT);
		assertTrue(Play.screen().contains(Initializer.levelLabel + " 1/50"));
		Phone.press(Phone.LEFT);
		assertTrue(Play.screen().contains(Initializer.levelLabel + " 2/50"));
		Phone.press(Phone.RIGHT_SOFT);
		Play.waitMode(100);
		Play.home();
		// The reset keeps saved progress from leaking into other tests.
		MahjongSlots.reset();
	}
}
