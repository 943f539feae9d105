/*
 * Drives one challenge through the menus with the Play and Phone helpers. It clears the first
 * board by leaving one pair and taking it, saves and reloads the records, then answers the
 * continue dialog with Yes and later with No.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A challenge goes on level by level; quitting keeps it, and it can be continued after a restart. */
public class ChallengeResumeTest
{
	@Test
	public void aClearedMarathonBoardGoesOnAndTheSavedChallengeCanBeContinuedAfterARestart()
	{
		Play.home();
		MahjongSlots.reset();
		GameScreen g = Play.start("cmd_challenge", "cmd_challenge0");
		Play.leavePair(g);
		assertTrue(Play.takePair(g));
		Play.throughResults();
		g = Play.toPlay();
		assertEquals(1, GameScreen.level);
		int score = g.accumulatedScore;
		assertTrue(score > 0);
		Play.home();
		assertTrue(MahjongSlots.isActive());

		// Saving, then resetting the slots and reloading the settings, acts as a restart: the
		// challenge can come back only from what was saved.
		GameCanvas.saveRecords();
		MahjongSlots.reset();
		assertFalse(MahjongSlots.isActive());
		Play.m().loadSettings();
		assertTrue(MahjongSlots.isActive());

		Play.choose("cmd_play");
		Play.choose("cmd_challenge");
		Play.choose("cmd_challenge0");
		assertEquals("cfmContinue", Play.m().dialog.getScreenName());
		Phone.press(Phone.FIRE);
		// Yes keeps the level reached and the accumulated score.
		g = Play.toPlay();
		assertEquals(1, GameScreen.level);
		assertEquals(score, g.accumulatedScore);

		// Answering No starts the challenge anew at its first level.
		Play.home();
		Play.choose("cmd_play");
		Play.choose("cmd_challenge");
		Play.choose("cmd_challenge0");
		assertEquals("cfmContinue", Play.m().dialog.getScreenName());
		Phone.press(Phone.RIGHT_SOFT);
		Play.toPlay();
		assertEquals(0, GameScreen.level);
		// No also drops the saved challenge, not just the level.
		assertFalse(MahjongSlots.isActive());
		Play.home();
		MahjongSlots.reset();
	}
}
