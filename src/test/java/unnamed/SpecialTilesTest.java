package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.QuickPlay.board;
import static unnamed.QuickPlay.count;
import static unnamed.QuickPlay.layout;
import static unnamed.QuickPlay.position;
import static unnamed.QuickPlay.quickPlay;
import static unnamed.QuickPlay.still;
import static unnamed.QuickPlay.take;

import java.util.Set;

import org.junit.Test;

/**
 * Special tiles matched on a quick-play board as GameScreen runs them: the pair leaves, the kind's
 * scene shows the first time (state 8), its PuzzleStep runs (state 4) and play goes on. Each kind
 * is used by one test only, so its first appearance falls in that test. A scene takes seconds, so
 * the families are spread over SpecialTilesTest (points, time, suit killers, intro, combo drops),
 * SpecialShuffleClearTest (101, 108, 100, 102) and SpecialBringLockTest (111 to 114).
 */
public class SpecialTilesTest
{
	/** Its event ends with a hint pair shown, unless Pause > Hints has turned hints off. */
	@Test
	public void scoreTileAddsAThousandPointsAndShowsTheHintWhileHintsAreOn()
	{
		GameScreen s = quickPlay(true);
		int[] score = new int[1];
		// The score is read at the scene, after the pair left, so the +1000 is the tile's own.
		take(109, () -> score[0] = s.getStatValue(2));
		assertEquals(score[0] + 1000, s.getStatValue(2));
		assertTrue(board().remaining > 0);
		assertNotNull(board().hintPair);
		// The right soft key opens the pause menu, which is state 8 of the menus, not the board's
		// state 8.
		Phone.press(Phone.RIGHT_SOFT);
		Play.waitState(8);
		Play.choose("cmd_hint");
		Play.choose("cmd_resume");
		// With hints off, the same event must leave no hint pair.
		take(109, null);
		assertNull(board().hintPair);
	}

	@Test
	public void timeTileFillsThePowerBar()
	{
		GameScreen s = quickPlay(true);
		assertEquals(0, s.progress);
		take(110, null);
		// One time tile fills the bar from 0 to 100.
		assertEquals(100, s.progress);
		assertTrue(board().remaining > 0);
	}

	/** 106 takes the honours (faces 27..33); its scene shows the first time only. */
	@Test
	public void suitKillerRemovesItsGroupAndItsSceneShowsOnce()
	{
		GameScreen s = quickPlay(true);
		for (int time = 0; time < 2; time++)
		{
			// Gives these tiles an honour face, so that honours are on the board to be taken.
			still(() -> {
				for (Piece p : board().findPieces(2, false))
					p.kind = 27;
			});
			int[] before = new int[3];
			Set<Integer> seen = take(106, () -> {
				before[0] = count(p -> p.kind >= 27 && p.kind < 34);
				before[1] = board().tileCount;
				before[2] = s.getStatValue(2);
			});
			// The scene (8) shows on the first take only. The PuzzleStep (4) runs on both.
			assertEquals(time == 0, seen.contains(8));
			assertTrue(seen.contains(4));
			assertEquals(0, count(p -> p.kind >= 27 && p.kind < 34));
			if (time == 0)
			{
				assertTrue(before[0] >= 2);
				// Exactly the honours counted at the scene leave the board.
				assertEquals(before[1] - before[0], board().tileCount);
				assertTrue(s.getStatValue(2) > before[2]);
			}
		}
	}

	@Test
	public void levelStartsWithItsIntroAnimation()
	{
		quickPlay(false);
		assertTrue("the intro ran " + QuickPlay.introFrames + " frames", QuickPlay.introFrames >= 5);
	}

	@Test
	public void everyThirdComboMoveDropsAnUnlockedSpecialPair()
	{
		quickPlay(true);
		// quickPlay locked every kind, so 110 is the only kind the drop can bring.
		assertTrue(MahjongSlots.claimOnce(110));
		// the first move opens the combo, the next three count 1, 2, 3
		for (int move = 0; move < 4; move++)
		{
			Piece[] pair = QuickPlay.pairToTake();
			// Moves by touch, as a player does, so the combo counts each one.
			QuickPlay.touch(pair[0]);
			QuickPlay.touch(pair[1]);
			Phone.waitFor("the pair gone", () -> !pair[0].isOnBoard() && !pair[1].isOnBoard());
		}
		Phone.waitFor("the drop", () -> GameScreen.current.state == 9);
		QuickPlay.waitPlay();
		assertEquals(2, count(p -> p.kind == 110));
	}

	/** Any pair the drop takes breaks the last free pair (0, 2), as 1 and 4 are covered. */
	@Test
	public void aDropThatLeavesNoFreePairEndsTheRound()
	{
		GameScreen s = quickPlay(true);
		MahjongSlots.claimOnce(110);
		// rows 0(0,0) 1(2,0) 3(4,0) and 2(2,4) 4(4,4) 5(6,4); four free pairs 6..13 to take
		position(layout(1, 24, 6, 0, 0, 0, 0, 2, 0, 0, 2, 4, 0, 4, 0, 0, 4, 4, 0, 6, 4, 0, 10, 0, 0, 10, 4, 0, 14, 0,
				0, 14, 4, 0, 18, 0, 0, 18, 4, 0, 22, 0, 0, 22, 4), 1, 1, 1, 20, 1, 21, 30, 30, 31, 31, 32, 32, 33, 33);
		// These four moves open the combo and count 1, 2 and 3, so the drop follows.
		for (int id = 6; id < 14; id += 2)
		{
			Piece[] pair = {board().getPieces()[id], board().getPieces()[id + 1]};
			still(() -> {
				board().selectPiece(pair[0].id);
				board().selectPiece(pair[1].id);
			});
			Phone.waitFor("the pair gone", () -> !pair[0].isOnBoard() && !pair[1].isOnBoard());
		}
		Phone.waitFor("the drop", () -> s.state == 9);
		Phone.waitFor("the shuffle offer", () -> s.state == 11);
		assertEquals(2, count(p -> p.kind == 110));
		// No move remains, so the round ends on the shuffle offer (state 11).
		assertEquals(0, board().remaining);
	}
}
