package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The challenges: each ends as checkObjective and checkTimeUp say. */
public class ChallengeTest
{
	private static MahjongSlots slot(int variant)
	{
		// Challenge slots lie in a row from SLOT_CHALLENGE0, so variant 4 reads the fifth of them.
		return MahjongSlots.instances[MahjongSlots.SLOT_CHALLENGE0 + variant];
	}

	/** Plays on through the caption, results and rewards to the challenge-over screen. */
	private static String challengeOver()
	{
		Play.throughResults();
		Play.waitMode(114);
		assertEquals("tfChallengeOver", Play.m().currentMenu.getScreenName());
		return Play.screen();
	}

	@Test
	public void whenTheClockRunsOutTimeAttackKeepsItsLevelsAndScoreAttackIsLost()
	{
		Play.home();
		MahjongSlots.reset();
		GameScreen g = Play.start("cmd_challenge", "cmd_challenge1");
		g.addScore(1000); // as a bonus tile gives it
		// Setting the elapsed time to the limit ends the timed round at once instead of waiting it
		// out.
		g.timer.setElapsed(g.timeLimit);
		String shown = challengeOver();
		assertFalse(g.hasLost);
		assertTrue(g.accumulatedScore > 0);
		// The clock ran out on level 0, and the slot keeps 0 as its highest level.
		assertEquals(0, slot(1).highestLevel);
		assertTrue(shown, shown.contains(Initializer.texts[18] + " " + g.accumulatedScore));
		assertFalse(MahjongSlots.isActive());
		Phone.press(Phone.FIRE);
		Play.waitState(4);

		// Score attack: a score at the target (given as bonus tiles give theirs) wins the level; on
		// the next level the clock runs out, which loses it and ends the challenge.
		g = Play.start("cmd_challenge", "cmd_challenge4");
		g.addScore(GameConstants.scoreValues[1]);
		Play.throughResults();
		g = Play.toPlay();
		assertEquals(1, GameScreen.level);
		assertEquals(0, slot(4).highestLevel);
		g.timer.setElapsed(g.timeLimit);
		shown = challengeOver();
		assertTrue(g.hasLost);
		// Level 1 was reached but lost, so the slot still holds 0.
		assertEquals(0, slot(4).highestLevel);
		assertTrue(shown, shown.contains(Initializer.texts[20] + " 1 " + Initializer.texts[19]));
		assertFalse(MahjongSlots.isActive());
		Phone.press(Phone.FIRE);
		Play.waitState(4);
	}

	@Test
	public void aCollectBoardClearedBeforeItsTilesAreCollectedIsLost()
	{
		Play.home();
		MahjongSlots.reset();
		GameScreen g = Play.start("cmd_challenge", "cmd_challenge3");
		Play.leavePair(g);
		assertTrue(Play.takePair(g));
		challengeOver();
		assertTrue(g.hasLost);
		assertEquals(0, slot(3).wins);
		// -1 means no level of this challenge has been won since the reset.
		assertEquals(-1, slot(3).highestLevel);
		Phone.press(Phone.FIRE);
		Play.waitState(4);
	}
}
