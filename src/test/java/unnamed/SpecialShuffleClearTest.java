package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.QuickPlay.board;
import static unnamed.QuickPlay.quickPlay;
import static unnamed.QuickPlay.take;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Special tiles that deal the tiles anew or take tiles off the board (see SpecialTilesTest). */
public class SpecialShuffleClearTest
{
	@Test
	public void shuffleDealsOntoAnOpenLayoutAndEarthquakeRedealsInPlace() throws Exception
	{
		GameScreen s = quickPlay(true);
		int tiles = board().tileCount;
		Piece[] old = board().getPieces();
		take(101, null);
		// new pieces on the cells of the layout now chosen (another open one if one has room)
		assertNotSame(old, board().getPieces());
		// The shuffle pair's two tiles are gone. Every other tile is dealt again.
		assertEquals(tiles - 2, board().tileCount);
		// The layout now chosen must be one marked in qpEntries.
		assertTrue(MahjongSlots.qpEntries[s.selectedLayout]);
		byte[][][] layout = QuickPlay.readLayouts()[s.selectedLayout];
		// Every piece must sit on a filled cell of that layout.
		for (Piece p : board().getPieces())
			assertEquals(1, layout[p.elevation][p.col][p.row]);
		assertTrue(board().remaining > 0);
		List<String> places = new ArrayList<>(), faces = new ArrayList<>(), placed = new ArrayList<>();
		// Snapshots taken while the scene shows, before the earthquake redeals.
		take(108, () -> {
			places.addAll(places());
			faces.addAll(faces());
			placed.addAll(placed());
		});
		// the same tiles on the same places, but not each where it was
		assertEquals(places, places());
		assertEquals(faces, faces());
		assertNotEquals(placed, placed());
		assertTrue(board().remaining > 0);
	}

	private static List<String> places()
	{
		List<String> l = new ArrayList<>();
		for (Piece p : board().getPieces())
			if (p.isOnBoard())
				l.add(p.elevation + ":" + p.col + ":" + p.row);
		// A null comparator sorts the strings in natural order.
		l.sort(null);
		return l;
	}

	/** Each tile's place and face, in board order. */
	private static List<String> placed()
	{
		List<String> l = new ArrayList<>();
		for (Piece p : board().getPieces())
			if (p.isOnBoard())
				l.add(p.elevation + ":" + p.col + ":" + p.row + "=" + p.kind);
		return l;
	}

	private static List<String> faces()
	{
		List<String> l = new ArrayList<>();
		for (Piece p : board().getPieces())
			if (p.isOnBoard())
				l.add("" + p.kind);
		l.sort(null);
		return l;
	}

	@Test
	public void pairFinderTakesTheCurrentPairAndClearTakesEveryFreePair()
	{
		quickPlay(true);
		short[][] pair = new short[1][];
		int[] tiles = new int[1];
		take(100, () -> {
			// pairIds is read at the scene: the pair the finder then takes.
			pair[0] = board().pairIds;
			tiles[0] = board().tileCount;
		});
		assertFalse(Board.getPiece(pair[0][0]).isOnBoard() || Board.getPiece(pair[0][1]).isOnBoard());
		assertEquals(tiles[0] - 2, board().tileCount);
		int[] expect = new int[1];
		take(102, () -> {
			// every face's free tiles go in pairs
			int[] free = new int[42];
			for (Piece p : board().getPieces())
				if (QuickPlay.free(p))
					free[p.kind]++;
			expect[0] = board().tileCount;
			for (int f : free)
				expect[0] -= f & ~1;
		});
		assertEquals(expect[0], board().tileCount);
	}
}
