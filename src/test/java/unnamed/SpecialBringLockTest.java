package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.QuickPlay.board;
import static unnamed.QuickPlay.count;
import static unnamed.QuickPlay.quickPlay;
import static unnamed.QuickPlay.still;
import static unnamed.QuickPlay.take;

import org.junit.Test;

/** Special tiles that make specials, bring tiles back, lock and unlock (see SpecialTilesTest). */
public class SpecialBringLockTest
{
	@Test
	public void magicMakesSpecialTilesAndBringerBringsBackThreePairs()
	{
		quickPlay(true);
		take(111, null);
		// Magic leaves two special pairs, that is four tiles of kinds 100 to 108.
		assertEquals(4, count(p -> p.kind >= 100 && p.kind <= 108));
		// two more pairs taken: the bringer's own pair, these two and the magic pair are off the board
		for (int i = 0; i < 2; i++)
		{
			Piece[] pair = QuickPlay.pairToTake();
			still(() -> {
				board().selectPiece(pair[0].id);
				board().selectPiece(pair[1].id);
			});
			QuickPlay.waitPlay();
		}
		int[] tiles = new int[1];
		// tileCount is read while the bringer's scene shows, before the tiles come back. Three
		// pairs are 6 tiles.
		take(112, () -> tiles[0] = board().tileCount);
		assertEquals(tiles[0] + 6, board().tileCount);
		// No tile may come back with a negative face.
		assertEquals(0, count(p -> p.kind < 0));
	}

	@Test
	public void lockLocksAPairThatItsKeysOpen()
	{
		quickPlay(true);
		take(113, null);
		assertEquals(2, count(p -> p.kind == 114));
		assertEquals(2, count(p -> p.locked));
		for (Piece p : board().getPieces())
			assertFalse(p.locked && p.checkReady());
		Piece[] keys = new Piece[2];
		for (Piece p : board().getPieces())
			if (p.isOnBoard() && p.kind == 114)
				keys[keys[0] == null ? 0 : 1] = p;
		// the keys go as a pair wherever they lie (the game's own take, as the pair finder's)
		still(() -> board().tryMatch(keys[0], keys[1]));
		QuickPlay.watch(null);
		assertEquals(0, count(p -> p.locked));
	}
}
