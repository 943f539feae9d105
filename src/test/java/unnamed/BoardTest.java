package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static unnamed.QuickPlay.board;
import static unnamed.QuickPlay.ensureBoard;
import static unnamed.QuickPlay.layout;
import static unnamed.QuickPlay.pairToTake;
import static unnamed.QuickPlay.position;
import static unnamed.QuickPlay.quickPlay;
import static unnamed.QuickPlay.readLayouts;
import static unnamed.QuickPlay.still;
import static unnamed.QuickPlay.touch;
import static unnamed.QuickPlay.waitPlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Quick play on the board: dealing, taking tiles, the * and # items, the in-game menu, dead ends, winning. */
public class BoardTest
{
	/** Fourteen free tiles apart from each other. */
	private static final byte[][][] PAIRS = layout(1, 26, 4, 0, 0, 0, 0, 0, 3, 0, 4, 0, 0, 4, 3, 0, 8, 0, 0, 8, 3, 0, 12, 0,
			0, 12, 3, 0, 16, 0, 0, 16, 3, 0, 20, 0, 0, 20, 3, 0, 24, 0, 0, 24, 3);

	/** Two free tiles (ids 0 and 1). */
	private static final byte[][][] ONE_PAIR = layout(1, 8, 2, 0, 0, 0, 0, 4, 0);

	// ------------------------------------------------------------------ play

	@Test
	public void quickPlayBoardIsDealtAndDrawn()
	{
		GameScreen s = quickPlay(true);
		Board b = s.boardModel;
		Piece[] ps = b.getPieces();
		// The first column of the name table holds the layout's tile count as text.
		assertEquals(Integer.parseInt(MahjongSlots.nameTable[s.currentLayout][0]), ps.length);
		assertEquals(ps.length, b.tileCount);
		assertTrue(b.remaining > 0);
		int cells = 0;
		for (short[][] layer : b.cardGrid)
			for (short[] col : layer)
				for (short id : col)
					cells += id >= 0 ? 1 : 0;
		assertEquals(ps.length, cells);
		int[] kinds = new int[42];
		for (Piece p : ps)
		{
			assertEquals(p.id, b.cardGrid[p.elevation][p.col][p.row]);
			kinds[p.kind]++;
		}
		// Every face count must be even, so each tile has a match.
		for (int k : kinds)
			assertEquals(0, k % 2);
		// every tile with nothing on it shows its face at its place (one may be glinting)
		Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		still(() -> s.paint(img.getGraphics()));
		int shown = 0, top = 0;
		int[] px = new int[1], face = new int[1];
		for (Piece p : ps)
			if (covered(p) == 0)
			{
				top++;
				// One pixel per uncovered tile is compared with the matching pixel of its face in
				// the tile strip, 17 pixels per kind, with alpha masked off.
				img.getRGB(px, 0, 1, p.screenX + 10, p.screenY + 5, 1, 1);
				GameScreen.tilesImage.getRGB(face, 0, 1, p.kind * 17 + 9, 7, 1, 1);
				shown += (px[0] & 0xffffff) == (face[0] & 0xffffff) ? 1 : 0;
			}
		// One tile may be glinting and not show its plain face, hence top - 1.
		assertTrue(shown + " of " + top, shown >= top - 1);
	}

	private static int covered(Piece p)
	{
		int n = 0;
		// Only tiles still on the board count as covering p.
		for (short id : p.frontLinks)
			n += Board.getPiece(id).isOnBoard() ? 1 : 0;
		return n;
	}

	@Test
	public void takingTwoFreeMatchingTilesRemovesThemAndScores()
	{
		GameScreen s = quickPlay(true);
		Piece[] pair = pairToTake();
		int tiles = board().tileCount;
		touch(pair[0]);
		assertEquals(pair[0].id, board().selectedIds[0]);
		touch(pair[1]);
		waitPlay();
		assertFalse(pair[0].isOnBoard() || pair[1].isOnBoard());
		assertEquals(tiles - 2, board().tileCount);
		assertTrue(s.getStatValue(2) > 0);
	}

	@Test
	public void coveredOrSideBlockedTileCannotBeTaken()
	{
		ensureBoard();
		// layer 0: A(0,0) D(0,4) B(2,0) C(4,0) U(8,4); layer 1: T(8,4) on U. D, B and U show face 9.
		position(layout(2, 10, 6, 0, 0, 0, 0, 0, 4, 0, 2, 0, 0, 4, 0, 0, 8, 4, 1, 8, 4), 1, 9, 9, 1, 9, 2);
		Piece[] p = board().getPieces();
		touch(p[1]);
		assertEquals(1, board().selectedIds[0]);
		touch(p[2]); // side-blocked
		still(() -> board().selectPiece(4)); // covered
		// Some frames pass so that a wrongly accepted touch would have had time to show.
		Phone.frames(5);
		assertEquals(1, board().selectedIds[0]);
		// All six tiles are still there: neither blocked tile was taken.
		assertEquals(6, board().tileCount);
		touch(p[1]); // the same tile again drops it
		assertEquals(-1, board().selectedIds[0]);
	}

	@Test
	public void arrowKeysMoveTheMarkAndFirePicksTheMarkedTile()
	{
		GameScreen s = quickPlay(true);
		Piece first = marked(s);
		Piece p = first;
		// Right, down and left are pressed in turn, up to 30 times, until the mark rests on a free
		// tile other than the first.
		for (int i = 0; i < 30 && (p == first || !QuickPlay.free(p)); i++)
		{
			Phone.press(new int[] {Phone.RIGHT, Phone.DOWN, Phone.LEFT}[i % 3]);
			p = marked(s);
		}
		assertTrue(p != first && QuickPlay.free(p));
		Phone.press(Phone.FIRE);
		assertEquals(p.id, board().selectedIds[0]);
	}

	/** The one engaged tile, once it is the one at the cursor. */
	private static Piece marked(GameScreen s)
	{
		Piece[] at = new Piece[1];
		Phone.waitFor("one mark, at the cursor", () -> {
			at[0] = Board.getPiece(s.selectedIndex);
			for (Piece p : board().getPieces())
				if (p.engaged != (p == at[0]))
					return false;
			return at[0] != null;
		});
		return at[0];
	}

	@Test
	public void starAndHashWorkWhileTheirCountsLast()
	{
		GameScreen s = quickPlay(true);
		position(PAIRS, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7);
		for (int i = 0; i <= 5; i++)
		{
			Phone.press('#');
			waitPlay();
			// Each # takes a pair while uses last: 12, 10, 8, 6, 4. The sixth press leaves 4.
			assertEquals(i < 5 ? 12 - 2 * i : 4, board().tileCount);
		}
		// * spends the three hints, then does nothing: on a board of one pair (not re-dealt, see
		// deadEndIsOfferedAShuffleOntoARealLayout) the clock shows each use
		position(ONE_PAIR, 5, 5);
		for (int i = 0; i < 4; i++)
		{
			int before = s.timer.getRemaining();
			Phone.press('*');
			waitPlay();
			assertEquals(i < 3, s.timer.getRemaining() >= before + 20);
		}
	}

	@Test
	public void inGameMenuResumesHintsAndClears()
	{
		GameScreen s = quickPlay(true);
		position(PAIRS, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7);
		Phone.press(Phone.LEFT_SOFT);
		// The left soft key opens the in-game menu (state 10). The right soft key closes it again.
		assertEquals(10, s.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(-1, s.state);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.FIRE);
		assertEquals(-1, s.state);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// The third item takes a pair, like #: 14 tiles become 12.
		Phone.press(Phone.FIRE);
		waitPlay();
		assertEquals(12, board().tileCount);
		position(ONE_PAIR, 5, 5);
		int time = s.timer.getRemaining();
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		// The second item is the hint, and the clock gains at least 20.
		Phone.press(Phone.FIRE);
		waitPlay();
		assertTrue(s.timer.getRemaining() >= time + 20);
	}

	@Test
	public void deadEndIsOfferedAShuffleOntoARealLayout() throws Exception
	{
		GameScreen s = quickPlay(true);
		// eight stacks of two tiles of one face (ids 0..9 on layer 0 by x, y; 10..17 on layer 1) and
		// a free pair (ids 2 and 5)
		position(layout(2, 16, 9, 0, 0, 0, 0, 0, 3, 0, 0, 6, 0, 4, 0, 0, 4, 3, 0, 4, 6, 0, 8, 0, 0, 8, 3, 0, 12, 0, 0, 12, 3,
				1, 0, 0, 1, 0, 3, 1, 4, 0, 1, 4, 3, 1, 8, 0, 1, 8, 3, 1, 12, 0, 1, 12, 3),
				1, 2, 20, 3, 4, 20, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7, 8);
		// Exactly one pair can be taken before the dead end.
		assertEquals(1, board().remaining);
		still(() -> {
			board().selectPiece(2);
			board().selectPiece(5);
		});
		Phone.waitFor("the shuffle offer", () -> s.state == 11);
		assertEquals(0, board().remaining);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the shuffle", () -> s.state == 7);
		waitPlay();
		assertEquals(16, board().tileCount);
		byte[][][] layout = readLayouts()[s.selectedLayout];
		for (Piece p : board().getPieces())
			assertEquals(1, layout[p.elevation][p.col][p.row]);
		assertTrue(board().remaining > 0);
	}

	@Test
	public void deadEndLosesTheRoundOnceNoHintIsLeft()
	{
		GameScreen s = quickPlay(true);
		// a covered pair and a free pair; three pairs or fewer are not re-dealt, so the dead end stays
		position(layout(2, 8, 2, 0, 0, 0, 0, 4, 0, 0, 6, 0, 1, 0, 0), 7, 9, 9, 7);
		still(() -> {
			board().selectPiece(1);
			board().selectPiece(2);
		});
		for (int offer = 0; offer < 3; offer++)
		{
			Phone.waitFor("the shuffle offer", () -> s.state == 11);
			// The first two offers are taken and the third refused. The board is still stuck after
			// each shuffle.
			Phone.press(offer < 2 ? Phone.FIRE : Phone.RIGHT_SOFT);
		}
		assertEquals(-1, s.state);
		Phone.press('*'); // the last hint
		MenuController m = MenuController.instance;
		Phone.waitFor("the main menu", () -> m.state == 4);
		assertTrue(s.hasLost);
		// Once the round is lost, the main menu reacts to keys again: fire leads to state 30.
		Phone.press(Phone.FIRE); // the main menu answers keys again
		assertEquals(30, m.state);
	}

	@Test
	public void clearingTheBoardWinsAndShowsTheResults()
	{
		GameScreen s = quickPlay(true);
		position(ONE_PAIR, 5, 5);
		still(() -> {
			board().selectPiece(0);
			board().selectPiece(1);
		});
		Phone.waitFor("the results", () -> s.state == 15);
		assertFalse(s.hasLost);
		assertTrue(s.getStatValue(3) > 0);
		assertTrue(board().isLevelDone());
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void freeTileRuleCoverAndSides()
	{
		ensureBoard();
		// layer 0: A(0,0) B(2,0) C(4,0) G(6,3) H(8,3); layer 1: E(2,0) on B, F(7,3) across G and H
		position(layout(2, 10, 5, 0, 0, 0, 0, 2, 0, 0, 4, 0, 0, 6, 3, 0, 8, 3, 1, 2, 0, 1, 7, 3));
		still(() -> {
			Piece[] p = board().getPieces();
			// Per tile: A and C have an open outer side; B is boxed in and covered by E; G and H
			// are both covered by F; E and F have nothing on them.
			boolean[] expect = {true, false, true, false, false, true, true};
			for (int i = 0; i < p.length; i++)
				assertEquals("tile " + i, expect[i], p[i].checkReady());
			p[5].takeOffBoard(); // E gone: B still has both sides taken
			assertFalse(p[1].checkReady());
			p[0].takeOffBoard(); // A gone: B's left side is open
			assertTrue(p[1].checkReady());
			p[6].takeOffBoard(); // F gone: G and H free, each with one side open
			assertTrue(p[3].checkReady() && p[4].checkReady());
			p[1].locked = true; // a locked tile is never free
			assertFalse(p[1].checkReady());
		});
	}

	@Test
	public void noMoveDetection()
	{
		ensureBoard();
		position(layout(2, 4, 2, 0, 0, 0, 1, 0, 0), 3, 3); // one on the other
		still(() -> {
			assertEquals(0, board().remaining);
			assertFalse(board().hasMatch());
			// There is no free pair, yet the covered pair is still recorded.
			assertNull(board().findPieces(1, true));
			assertNotNull(board().pairIds); // the covered pair is what # and the pair finder take
		});
		byte[][][] row = layout(1, 12, 2, 0, 0, 0, 0, 4, 0, 0, 8, 0);
		// Three free tiles of different faces give no pair. With one face they give three pairs
		// (0-1, 0-2, 1-2).
		position(row, 3, 4, 5);
		assertEquals(0, board().remaining);
		position(row, 3, 3, 3);
		assertEquals(3, board().remaining);
		still(() -> {
			board().getPieces()[0].locked = true;
			// Locking tile 0 leaves only the pair 1-2 once the board is recounted.
			board().settle();
		});
		assertEquals(1, board().remaining);
	}

	@Test
	public void everyLayoutIsDealtSoThatItCanBeCleared() throws Exception
	{
		ensureBoard();
		byte[][][][] layouts = readLayouts();
		assertEquals(60, layouts.length);
		still(() -> {
			for (int n = 0; n < layouts.length; n++)
			{
				board().setLayout(layouts[n]);
				Piece[] ps = board().getPieces();
				String what = "layout " + n;
				assertEquals(what, Integer.parseInt(MahjongSlots.nameTable[n][0]), ps.length);
				// under 20 tiles one face per pair, else each face on two pairs (one face on one if odd)
				int[] kinds = new int[42];
				for (Piece p : ps)
					kinds[p.kind]++;
				int twos = 0;
				for (int k : kinds)
				{
					assertTrue(what, k == 0 || k == 2 || k == 4 && ps.length >= 20);
					twos += k == 2 ? 1 : 0;
				}
				assertTrue(what, ps.length < 20 || twos <= 1);
				assertTrue(what, clearable(ps));
			}
		});
	}

	/**
	 * Looks for an order of taking free pairs (by the rule, worked out from the places) that clears
	 * the tiles: depth-first with short random tries, as a face may lie on two pairs.
	 */
	private static boolean clearable(Piece[] ps)
	{
		int[][][] links = new int[3][ps.length][];
		for (Piece p : ps)
			for (int side = 0; side < 3; side++)
			{
				int dx = side == 0 ? 0 : side == 1 ? -2 : 2;
				// links[0] holds the tiles above that overlap by at most one column and one row.
				// links[1] and links[2] hold the same-layer neighbours two columns to the left and
				// to the right.
				links[side][p.id] = Arrays.stream(ps).filter(q -> (dx == 0 ? q.elevation > p.elevation
						: q.elevation == p.elevation) && Math.abs(q.col - p.col - dx) <= (dx == 0 ? 1 : 0)
						&& Math.abs(q.row - p.row) <= 1).mapToInt(q -> q.id).toArray();
			}
		// A fixed seed makes the search give the same answer on every run.
		Random rnd = new Random(1);
		for (int attempt = 0; attempt < 200; attempt++)
		{
			BitSet on = new BitSet();
			on.set(0, ps.length);
			// Each try gets 300 calls. A long dead branch then ends and another random order is
			// tried, up to 200 tries.
			if (search(ps, on, links, rnd, new int[] {300}))
				return true;
		}
		return false;
	}

	private static boolean search(Piece[] ps, BitSet on, int[][][] links, Random rnd, int[] budget)
	{
		if (on.isEmpty() || budget[0]-- <= 0)
			return on.isEmpty();
		int[] free = on.stream().filter(i -> !any(links[0][i], on) && !(any(links[1][i], on) && any(links[2][i], on))).toArray();
		List<int[]> moves = new ArrayList<>();
		for (int a = 0; a < free.length; a++)
			for (int b = a + 1; b < free.length; b++)
				if (ps[free[a]].kind == ps[free[b]].kind)
					moves.add(new int[] {free[a], free[b]});
		Collections.shuffle(moves, rnd);
		// a face whose tiles left are all free can go at once: no order of play needs them
		for (int[] m : moves)
			if (Arrays.stream(free).filter(i -> ps[i].kind == ps[m[0]].kind).count()
					== on.stream().filter(i -> ps[i].kind == ps[m[0]].kind).count())
			{
				moves = Collections.singletonList(m);
				break;
			}
		for (int[] m : moves)
		{
			on.clear(m[0]);
			on.clear(m[1]);
			boolean done = search(ps, on, links, rnd, budget);
			// The pair is put back so that the caller's next move starts from the same board.
			on.set(m[0]);
			on.set(m[1]);
			if (done)
				return true;
		}
		return false;
	}

	private static boolean any(int[] ids, BitSet on)
	{
		return Arrays.stream(ids).anyMatch(on::get);
	}
}
