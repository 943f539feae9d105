package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The board of one level: one Piece per tile of the layout (id = its index), the cell grid, the
 * selection, the counts and the special-tile events. A tile can be taken when no tile lies on it and
 * its left or its right side is open (Piece.recomputeBlocked); two tiles of one kind make a pair.
 * Kinds 0..41 are the faces, 42 the collect-challenge tile, 100..114 the special tiles.
 */
public final class Board
{

	/** The one generator of every random choice of the game. */
	public static final Random random = new Random();

	/**
	 * First kind and size of the face groups 1..6 (index 0 unused): 1, 2, 3 the suits of nine, 4 the
	 * four flowers, 5 the seven honours, 6 the four seasons. The faces lie in the order 1, 2, 3, 5, 4,
	 * 6 in the tile picture.
	 */
	private static final int[] GROUP_START = {0, 0, 9, 18, 34, 27, 38};
	private static final int[] GROUP_SIZE = {0, 9, 9, 9, 4, 7, 4};

	/** Special kinds (index kind - 100) whose scene has been shown once in this run. */
	private static final boolean[] shown = new boolean[15];

	/** Piece id at the top-left cell of each tile, [layer][x][y]; -1 elsewhere. */
	short[][][] cardGrid;

	/**
	 * Indexed by id. Ids follow the grid scan (layer, then x, then y), both in setLayout and in
	 * regenerate.
	 */
	private Piece[] pieces;

	/** Tiles on the board, and moves left (pairs of free tiles of one kind), as of the last settle. */
	int tileCount;
	int remaining;

	/** Pairs dealt; the campaign score target is 100 points per pair. */
	int pairCount;

	/** The matched pair while it leaves the board; each piece clears its slot when it is gone. */
	final Piece[] leavingPair = new Piece[2];

	/** Ids of the selected tile (entry 0; -1 = none) and of the hint pair shown (null = none). */
	final short[] selectedIds = {-1, -1};
	short[] hintPair;

	/** A pair to offer (free if any, else any two tiles of one kind), or null; never changed in place. */
	short[] pairIds;

	/** Set while a special event hands out its points; settle clears it. */
	boolean busy;

	/** Asks for the links to be rebuilt at the next play tick (rebuildIfRequested). */
	boolean rebuildRequested;

	/** The special event being run (state 4), and the board animation (states 6, 7, 17 and events). */
	Step overlay;
	GameStage animation;

	/** Special kind whose first-appearance scene LevelScene shows (state 8). */
	int sceneKind;

	/** Matched pairs, newest last. */
	private Vector history = new Vector();

	/** A removed special tile whose event waits for the next play tick, and a pending tile drop. */
	private Piece pending;
	private boolean dropPending;

	/**
	 * Per-kind scratch for recount, covering kinds 0..114. Recount leaves every entry at 0.
	 */
	private final int[] kindCount = new int[115];

	private GameScreen view = GameScreen.current;

	// ------------------------------------------------------------------ pieces

	/** The board piece with this id, or null when there is none. */
	static final Piece getPiece(int id)
	{
		// Static: it reads the board of GameScreen.current, not necessarily this instance.
		Piece[] all = GameScreen.current.boardModel.pieces;
		return id >= 0 && id < all.length ? all[id] : null;
	}

	final Piece[] getPieces()
	{
		return pieces;
	}

	/** A piece outside the board (scenes, icons) with a random face. */
	static final Piece newPiece()
	{
		return new Piece(randomInt(42));
	}

	/** A piece outside the board showing this kind. */
	static final Piece newPieceOf(int kind)
	{
		return new Piece(kind);
	}

	/** Id of the tile on the board that covers cell (x, y) of this layer, or -1. */
	final short pieceAt(int x, int y, int layer)
	{
		// A tile fills 2 x 2 cells but is stored only at its top-left one. So the cell itself and
		// its left, upper and upper-left neighbours are tried; a tile off the board does not
		// count.
		for(int i = 0; i < 4; ++i)
		{
			int cx = x - (i & 1);
			int cy = y - (i >> 1);
			short id;
			if(cx >= 0 && cy >= 0 && layer < cardGrid.length && cx < cardGrid[layer].length
			&& cy < cardGrid[layer][cx].length && (id = cardGrid[layer][cx][cy]) >= 0
			&& pieces[id].isOnBoard())
			{
				return id;
			}
		}
		return -1;
	}

	// ------------------------------------------------------------------ face groups

	static final int getSpriteStart(int group)
	{
		return GROUP_START[group];
	}

	private static int groupOf(int kind)
	{
		// The ranges do not overlap. Kinds 42 and above are in no group and give 0.
		for(int g = 1; g < GROUP_START.length; ++g)
		{
			if(kind >= GROUP_START[g] && kind < GROUP_START[g] + GROUP_SIZE[g])
				return g;
		}
		return 0;
	}

	static final boolean isCircle(int kind)
	{
		return groupOf(kind) == 1;
	}

	static final boolean isBamboo(int kind)
	{
		return groupOf(kind) == 2;
	}

	static final boolean isCharacter(int kind)
	{
		return groupOf(kind) == 3;
	}

	static final boolean isFlower(int kind)
	{
		return groupOf(kind) == 4;
	}

	static final boolean isHonour(int kind)
	{
		return groupOf(kind) == 5;
	}

	static final boolean isSeason(int kind)
	{
		return groupOf(kind) == 6;
	}

	/** Place of the face in its group (0 = first), or -1 for other kinds. */
	static final int lookupSubtype(int kind)
	{
		int g = groupOf(kind);
		return g == 0 ? -1 : kind - GROUP_START[g];
	}

	/** A number from 0 to n - 1. */
	static final int randomInt(int n)
	{
		// The remainder keeps the sign of nextInt, so abs brings it into 0..n - 1. n must be above
		// 0.
		return Math.abs(random.nextInt() % n);
	}

	// ------------------------------------------------------------------ building and dealing

	/**
	 * Builds the board of a layout (a byte above 0 marks a tile's top-left cell) and deals the faces
	 * so that the board can be cleared.
	 */
	final void setLayout(byte[][][] layout)
	{
		int n = 0;
		// Every layer takes the column and row counts of layer 0.
		cardGrid = new short[layout.length][layout[0].length][layout[0][0].length];
		for(int l = 0; l < layout.length; ++l)
			for(int x = 0; x < layout[l].length; ++x)
				for(int y = 0; y < layout[l][x].length; ++y)
					cardGrid[l][x][y] = (short)(layout[l][x][y] > 0 ? n++ : -1);
		createPieces(n);
		// With an odd tile count, one tile is left out of the pairs.
		pairCount = n >> 1;
		history.removeAllElements();
		pending = null;
		dropPending = false;
		overlay = null;
		busy = false;
		resetSelection();
		animation = new GameStage();
		link();
		// Small boards (the tutorial) get one face per pair, so any free pair may be taken; the
		// others get every face for two pairs, as in a mahjong set.
		int pairs = n >> 1;
		// For example, 8 pairs give 8 faces and 30 pairs give 15 faces of four tiles each. 31
		// pairs give 16, and the last face then sits on one pair only. The floor of 1 keeps the
		// modulo below off zero.
		int faces = Math.max(1, pairs < 10 ? pairs : (pairs + 1) >> 1);
		int[] face = new int[42];
		for(int i = 0; i < 42; ++i)
			face[i] = i;
		// Shuffles the 42 faces, so each face count takes a random choice of them.
		for(int i = 41; i > 0; --i)
			swap(face, null, i, randomInt(i + 1));
		int[] kinds = new int[n];
		// Entries 2k and 2k + 1 share a face, which is the pair layout deal expects. The % 42
		// keeps the index inside the table.
		for(int i = 0; i < n; ++i)
			kinds[i] = face[(i >> 1) % faces % 42];
		// The tutorial's demonstrations write one face on tiles 0 and 1 and another on 2 and 3, so
		// its tiles 2k and 2k + 1 are twins.
		if(layout == GameScene.tutorialLayout)
			for(int i = 0; i < n; ++i)
				pieces[i].kind = kinds[i];
		else
			deal(pieces, kinds, null);
		settle();
	}

	private void createPieces(int n)
	{
		pieces = new Piece[n];
		for(int l = 0; l < cardGrid.length; ++l)
			for(int x = 0; x < cardGrid[l].length; ++x)
				for(int y = 0; y < cardGrid[l][x].length; ++y)
				{
					short id = cardGrid[l][x][y];
					if(id >= 0)
						pieces[id] = new Piece(l, x, y, id);
				}
	}

	/** Relinks every tile from the grid and settles. */
	final void rebuild()
	{
		rebuildRequested = false;
		link();
		settle();
	}

	/** Front links: tiles on higher layers over this tile; side / back: left / right neighbours. */
	private void link()
	{
		// Front links see at most a 3 x 3 patch on each higher layer, and side and back links
		// three cells. So nine entries per layer always fit.
		short[] buf = new short[9 * cardGrid.length];
		for(int i = pieces.length - 1; i >= 0; --i)
		{
			Piece p = pieces[i];
			p.frontLinks = near(p, 0, buf);
			p.sideLinks = near(p, -2, buf);
			p.backLinks = near(p, 2, buf);
		}
	}

	/**
	 * For dx 0: the cells of the 3 x 3 patch around the tile, on every higher layer. For dx -2 or
	 * 2: the three cells one tile width to the left or right, on the tile's own layer.
	 */
	private short[] near(Piece p, int dx, short[] buf)
	{
		int n = 0;
		int spread = dx == 0 ? 1 : 0;
		int top = dx == 0 ? cardGrid.length : p.elevation + 1;
		for(int l = dx == 0 ? p.elevation + 1 : p.elevation; l < top; ++l)
			for(int x = p.col + dx - spread; x <= p.col + dx + spread; ++x)
				for(int y = p.row - 1; y <= p.row + 1; ++y)
					if(x >= 0 && y >= 0 && x < cardGrid[l].length && y < cardGrid[l][x].length
					&& cardGrid[l][x][y] >= 0)
						buf[n++] = cardGrid[l][x][y];
		short[] links = new short[n];
		System.arraycopy(buf, 0, links, 0, n);
		return links;
	}

	/**
	 * Deals kinds (and lock targets) to the set: entries 2i and 2i + 1 form pair i. Pairs go, in
	 * order, to two tiles that are both free once the tiles of the earlier pairs are gone, so taking
	 * the pairs in that order clears the set. A dead end is dealt again (at most 20 times); the tiles
	 * still left then take the remaining entries as they come.
	 */
	private void deal(Piece[] set, int[] kinds, short[] targets)
	{
		int n = set.length;
		// Tiles outside the set stay unmarked, so they count as gone when freeness is tested.
		boolean[] in = new boolean[pieces.length];
		Piece[] free = new Piece[n];
		for(int attempt = 0; ; ++attempt)
		{
			// Each attempt marks the whole set again. Kinds put by a failed attempt are
			// overwritten.
			for(int i = 0; i < n; ++i)
				in[set[i].id] = true;
			int t = 0;
			while(n - t >= 2)
			{
				int f = 0;
				for(int i = 0; i < n; ++i)
					if(in[set[i].id] && isOpen(set[i], in))
						free[f++] = set[i];
				if(f < 2)
					break;
				int a = randomInt(f);
				// b is drawn from the f - 1 others and moved past a, so the two differ. For
				// example, f = 3, a = 1 and b = 1 gives b = 2.
				int b = randomInt(f - 1);
				if(b >= a)
					++b;
				// put unmarks the tile, so the next search sees the board as if this pair were
				// already taken.
				put(free[a], kinds, targets, t++, in);
				put(free[b], kinds, targets, t++, in);
			}
			// Also reached when one tile is left over from an odd set; that tile gets the last
			// entry.
			if(n - t < 2 || attempt >= 20)
			{
				for(int i = 0; i < n; ++i)
					if(in[set[i].id])
						put(set[i], kinds, targets, t++, in);
				return;
			}
		}
	}

	private static void put(Piece p, int[] kinds, short[] targets, int t, boolean[] in)
	{
		p.kind = kinds[t];
		p.targetId = targets == null ? -1 : targets[t];
		in[p.id] = false;
	}

	/** The free-tile rule of Piece.recomputeBlocked over the tiles marked in. */
	private static boolean isOpen(Piece p, boolean[] in)
	{
		// Any tile above blocks. Otherwise the tile is free when no tile lies on its left, or none
		// on its right.
		for(int i = p.frontLinks.length - 1; i >= 0; --i)
			if(in[p.frontLinks[i]])
				return false;
		for(int i = p.sideLinks.length - 1; i >= 0; --i)
			if(in[p.sideLinks[i]])
			{
				for(int j = p.backLinks.length - 1; j >= 0; --j)
					if(in[p.backLinks[j]])
						return false;
				return true;
			}
		return true;
	}

	private static void swap(int[] a, short[] b, int i, int j)
	{
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
		if(b != null)
		{
			short s = b[i];
			b[i] = b[j];
			b[j] = s;
		}
	}

	/** The tiles on the board. */
	private Piece[] present()
	{
		int n = 0;
		for(int i = pieces.length - 1; i >= 0; --i)
			if(pieces[i].isOnBoard())
				++n;
		Piece[] set = new Piece[n];
		// Filled from the end so the set keeps the id order.
		for(int i = pieces.length - 1; i >= 0; --i)
			if(pieces[i].isOnBoard())
				set[--n] = pieces[i];
		return set;
	}

	/**
	 * The kinds and lock targets of the tiles, sorted by kind so that equal kinds pair up, with the
	 * pairs in random order.
	 */
	private static int[] pairedKinds(Piece[] set, short[] targets)
	{
		int n = set.length;
		int[] kinds = new int[n];
		for(int i = 0; i < n; ++i)
		{
			kinds[i] = set[i].kind;
			targets[i] = set[i].targetId;
			// An insertion sort that moves each target along with its kind, so equal kinds end up
			// adjacent.
			for(int j = i; j > 0 && kinds[j - 1] > kinds[j]; --j)
				swap(kinds, targets, j, j - 1);
		}
		// Swaps whole pairs (entries 2i and 2i + 1), so partners stay together.
		for(int i = (n >> 1) - 1; i > 0; --i)
		{
			int j = randomInt(i + 1);
			swap(kinds, targets, i << 1, j << 1);
			swap(kinds, targets, (i << 1) + 1, (j << 1) + 1);
		}
		return kinds;
	}

	/** Earthquake (GameStage 3): the tiles on the board take new places for their faces. */
	final void reshuffle()
	{
		Piece[] set = present();
		// Filled by pairedKinds with the target of each entry.
		short[] targets = new short[set.length];
		deal(set, pairedKinds(set, targets), targets);
		resetSelection();
		settle();
	}

	/**
	 * Shuffle (GameStage 2): the tiles on the board move to another open layout with room for them,
	 * filling its lower layers first and each layer from the middle out, as new pieces with the same
	 * faces dealt anew. Locks do not move along. Matched pairs before this cannot come back.
	 */
	final void regenerate()
	{
		Piece[] set = present();
		int n = set.length;
		short[] targets = new short[n];
		int[] kinds = pairedKinds(set, targets);
		byte[][][] layout = view.pickLayout(n);
		int cols = layout[0].length;
		int rows = layout[0][0].length;
		int cells = 0;
		for(int l = 0; l < layout.length; ++l)
			for(int x = 0; x < cols; ++x)
				for(int y = 0; y < rows; ++y)
					if(layout[l][x][y] > 0)
						++cells;
		int[] order = new int[cells];
		cells = 0;
		for(int l = 0; l < layout.length; ++l)
			for(int x = 0; x < cols; ++x)
				for(int y = 0; y < rows; ++y)
					if(layout[l][x][y] > 0)
					{
						// Twice the offset of the tile's centre from the middle. With 10 columns,
						// x = 4 gives 0 and x = 0 gives -8.
						int dx = (x << 1) + 2 - cols;
						int dy = (y << 1) + 2 - rows;
						// The sort key orders by layer, then squared distance, then x, then y. x
						// and y must be below 64, and the squared distance below 4096, for the
						// fields not to overlap.
						order[cells++] = (l << 24) | ((dx * dx + dy * dy) << 12) | (x << 6) | y;
					}
		for(int i = 1; i < cells; ++i)
			for(int j = i; j > 0 && order[j - 1] > order[j]; --j)
				swap(order, null, j, j - 1);
		// Tiles beyond the layout's cells are dropped. deal then uses only the first n kinds,
		// which are whole pairs when n is even.
		n = Math.min(n, cells);
		// Keeps at least as many layers as before; every layer takes the layout's width and
		// height.
		cardGrid = new short[Math.max(cardGrid.length, layout.length)][cols][rows];
		for(int l = 0; l < cardGrid.length; ++l)
			for(int x = 0; x < cols; ++x)
				for(int y = 0; y < rows; ++y)
					cardGrid[l][x][y] = -1;
		// Here 0 only marks a chosen cell. The cells are numbered in scan order below, so the ids
		// match those of setLayout.
		for(int i = 0; i < n; ++i)
			cardGrid[order[i] >>> 24][(order[i] >> 6) & 63][order[i] & 63] = 0;
		int id = 0;
		for(int l = 0; l < cardGrid.length; ++l)
			for(int x = 0; x < cols; ++x)
				for(int y = 0; y < rows; ++y)
					if(cardGrid[l][x][y] == 0)
						cardGrid[l][x][y] = (short)id++;
		createPieces(n);
		history.removeAllElements();
		resetSelection();
		link();
		deal(pieces, kinds, null);
		settle();
	}

	/** Turns count tiles (count / 2 pairs) into the collect-challenge tile 42. */
	final void makeCollectTiles(int count)
	{
		// An odd count rounds down to whole pairs. The pairs need not be free.
		Piece[] pairs = findPieces(count >> 1, false);
		for(int i = pairs == null ? -1 : pairs.length - 1; i >= 0; --i)
			pairs[i].kind = 42;
		settle();
	}

	/** A copy of the look of p (kind, shown or not), for showLook to give back. */
	static final Piece copyLook(Piece p)
	{
		Piece look = new Piece(p.kind);
		if(!p.isOnBoard())
			look.takeOffBoard();
		return look;
	}

	/** p shows the look of tile: its kind, or nothing when tile is null or not on the board. */
	static final void showLook(Piece tile, Piece p)
	{
		if(tile != null && tile.isOnBoard())
		{
			p.kind = tile.kind;
			p.putOnBoard();
		}
		else
		{
			p.takeOffBoard();
		}
	}

	// ------------------------------------------------------------------ selection and matching

	/**
	 * Selects a free idle tile; a second tile makes the pair that tryMatch takes or drops. Selecting
	 * the selected tile again drops it. Nothing is taken while a matched pair is still leaving.
	 */
	final void selectPiece(int id)
	{
		Piece p = getPiece(id);
		if(p == null || !isIdle() || p.kind < 0 || !p.isSelectable())
			return;
		hintPair = null;
		int first = selectedIds[0];
		if(first < 0)
			selectedIds[0] = (short)id;
		else if(first == id)
			selectedIds[0] = -1;
		else
			tryMatch(getPiece(first), p);
	}

	/**
	 * Takes two tiles of one kind off the board (free or not: the callers choose them); any other
	 * pair is dropped. The last pair of a round in play flies out through GameStage 11 (state 17).
	 */
	final boolean tryMatch(Piece a, Piece b)
	{
		// The selection is dropped even when the pair is refused.
		selectedIds[0] = selectedIds[1] = -1;
		if(a == null || b == null || a == b || !a.isOnBoard() || !b.isOnBoard() || a.kind < 0
		|| a.kind != b.kind)
			return false;
		hintPair = null;
		leavingPair[0] = a;
		leavingPair[1] = b;
		history.addElement(new Piece[] {a, b});
		if(view.isPlaying())
			GameScreen.playSound(a.kind >= 100 ? 2 : 1);
		// Applies only in state -1, and only when these are the last two tiles as of the last
		// count.
		if(view.state == -1 && tileCount == 2)
		{
			animation.placePair(a, b);
			animation.enterState(11);
			view.setState(17);
		}
		else
		{
			a.decideNext();
			b.decideNext();
		}
		return true;
	}

	/**
	 * Called when a removed tile was the last of its pair: a special tile's event is kept for the
	 * next play tick (startPending). False when there is none to run, and on an empty board.
	 */
	final boolean queueEvent(Piece p)
	{
		// Only one event waits at a time. Another special tile removed in the meantime is not
		// queued.
		if(p.kind < 100 || pending != null || !view.isPlaying() || tileCount == 0)
			return false;
		pending = p;
		return true;
	}

	/**
	 * Up to count pairs of tiles of one face (0..41) that are on the board, idle and not locked, and
	 * free when freeOnly; null if none. Free pairs are found in board order, so the tutorial's
	 * scripted moves take the pairs it has set up first; other searches start at a random tile.
	 */
	final Piece[] findPieces(int count, boolean freeOnly)
	{
		int n = pieces.length;
		// A count of 0 leaves this empty, so the result is null.
		Piece[] found = new Piece[count << 1];
		boolean[] taken = new boolean[n];
		int f = 0;
		// The n > 0 test also keeps randomInt off a zero modulus.
		int start = n > 0 && !freeOnly ? randomInt(n) : 0;
		for(int i = 0; i < n && f < found.length; ++i)
		{
			Piece a = pieces[(start + i) % n];
			if(taken[a.id] || !pairable(a, freeOnly))
				continue;
			// Only later tiles in the rotated order are tried, so no pair is found twice.
			for(int j = i + 1; j < n; ++j)
			{
				Piece b = pieces[(start + j) % n];
				if(!taken[b.id] && b.kind == a.kind && pairable(b, freeOnly))
				{
					taken[a.id] = taken[b.id] = true;
					found[f++] = a;
					found[f++] = b;
					break;
				}
			}
		}
		if(f == 0)
			return null;
		Piece[] pairs = new Piece[f];
		System.arraycopy(found, 0, pairs, 0, f);
		return pairs;
	}

	private static boolean pairable(Piece p, boolean freeOnly)
	{
		// Collect tiles (42) and special tiles never pair here.
		return p.isOnBoard() && p.state == 0 && !p.locked && p.kind >= 0 && p.kind < 42
			&& (!freeOnly || p.checkReady());
	}

	/** The n-th most recently matched pair that is still off the board (0 = the last), or null. */
	final Piece[] matchedPair(int n)
	{
		for(int i = history.size() - 1; i >= 0; --i)
		{
			Piece[] pair = (Piece[])history.elementAt(i);
			// Only pairs with both tiles off the board are counted down; a pair put back is
			// skipped.
			if(!pair[0].isOnBoard() && !pair[1].isOnBoard() && n-- == 0)
				return pair;
		}
		return null;
	}

	/** Takes the current pair off the board (the # item). */
	final void clearOneTile()
	{
		if(pairIds != null && isIdle())
			tryMatch(getPiece(pairIds[0]), getPiece(pairIds[1]));
	}

	/** Shows the current pair as a hint when it is a free pair and hints are on. */
	final void hint()
	{
		recount();
		hintPair = remaining > 0 && MahjongSlots.hintsOn ? pairIds : null;
	}

	/** The current pair is taken by an event: it is unlocked and no longer shown as hint. */
	final void unlockPair()
	{
		// Needs pairIds to be set; it is null when no pair is left.
		getPiece(pairIds[0]).locked = false;
		getPiece(pairIds[1]).locked = false;
		hintPair = null;
	}

	final boolean hasMatch()
	{
		recount();
		return remaining > 0;
	}

	/** No tile is left on the board (a matched pair that is leaving counts as gone). */
	final boolean isLevelDone()
	{
		for(int i = pieces.length - 1; i >= 0; --i)
			if(pieces[i].isOnBoard() && pieces[i].state != 2)
				return false;
		return true;
	}

	/** The scene's event can run (LevelScene shows a message otherwise). */
	final boolean hasEvent()
	{
		return overlay != null;
	}

	/** Drops the selection, the hint and the leaving pair. */
	final void resetSelection()
	{
		selectedIds[0] = selectedIds[1] = -1;
		hintPair = null;
		leavingPair[0] = leavingPair[1] = null;
	}

	/** The first-appearance scene is over: the event runs (state 4), or play goes on. */
	final void endScene()
	{
		resetSelection();
		if(overlay != null)
		{
			startStep();
		}
		else
		{
			view.checkLevelEnd();
			view.setState(-1);
		}
	}

	private void startStep()
	{
		// overlay is only ever set to a PuzzleStep, in startPending.
		PuzzleStep event = (PuzzleStep)overlay;
		resetSelection();
		if(event.eventType == 111)
			GameScreen.playSound(3);
		else if(event.eventType == 114)
			GameScreen.playSound(4);
		event.applyStep();
		view.setState(4);
	}

	/** Every third combo move turns a pair into a special tile that is already unlocked. */
	final void dropTiles()
	{
		if(view.isPlaying())
			dropPending = true;
	}

	// ------------------------------------------------------------------ timing

	/**
	 * Starts what the board keeps for the screen in this state: the tile drop (state 9), then a
	 * special event, shown first by LevelScene (state 8) the first time its kind comes up, else run
	 * at once (state 4). True when the screen state changed.
	 */
	final boolean startPending(int state)
	{
		if(view.state != state)
			return false;
		if(dropPending)
		{
			// The drop request is spent even when no kind is open or no pair is found.
			dropPending = false;
			int[] open = new int[14];
			int n = 0;
			// Only the special kinds 100..113 can drop. With no lock table, none can.
			for(int k = 0; MahjongSlots.tileLocked != null && k < 14; ++k)
				if(!MahjongSlots.tileLocked[k])
					open[n++] = 100 + k;
			Piece[] pair;
			if(n > 0 && (pair = findPieces(1, false)) != null)
			{
				int kind = open[randomInt(n)];
				pair[0].transformTo(kind);
				pair[1].transformTo(kind);
				view.setState(9);
				return true;
			}
		}
		if(pending == null)
			return false;
		Piece p = pending;
		pending = null;
		PuzzleStep event = new PuzzleStep(p);
		// 100 takes the current pair, so it needs one.
		overlay = (p.kind != 100 || pairIds != null) && event.process() ? event : null;
		// The scene is shown on the first appearance even when the event cannot run; endScene then
		// resumes play.
		if(!shown[p.kind - 100])
		{
			shown[p.kind - 100] = true;
			sceneKind = p.kind;
			view.setState(8);
			return true;
		}
		if(overlay != null)
		{
			startStep();
			return true;
		}
		view.checkLevelEnd();
		return false;
	}

	/**
	 * Marks the tile at the cursor as engaged (only that one), advances the idle tiles (bobbing,
	 * glints), drops a selected tile that is no longer free and a hint once hints are off.
	 */
	final void step()
	{
		if(!MahjongSlots.hintsOn)
			hintPair = null;
		for(int i = pieces.length - 1; i >= 0; --i)
		{
			// Every tile's flag is rewritten on each tick, so only the one under the cursor stays
			// engaged.
			pieces[i].engaged = i == view.selectedIndex;
			if(pieces[i].isOnBoard() && pieces[i].state == 0)
				pieces[i].tick();
		}
		Piece s = getPiece(selectedIds[0]);
		if(s != null && !(s.isOnBoard() && s.checkReady()))
			selectedIds[0] = -1;
	}

	/**
	 * Advances the animations of the tiles one frame and tells whether the board is still busy.
	 * A tile in its hit animation (state 5) counts even while hidden by showLook.
	 */
	final boolean isBusy()
	{
		boolean running = false;
		for(int i = pieces.length - 1; i >= 0; --i)
		{
			Piece p = pieces[i];
			if(p.state != 0 && (p.isOnBoard() || p.state == 5))
			{
				p.tick();
				// A tile counts only while it still animates after this frame's tick.
				running |= p.state != 0 && (p.isOnBoard() || p.state == 5);
			}
		}
		return busy || running;
	}

	/** Whether a tile still animates (without advancing it). */
	final boolean isAnimating()
	{
		for(int i = pieces.length - 1; i >= 0; --i)
		{
			Piece p = pieces[i];
			if(p.state != 0 && (p.isOnBoard() || p.state == 5))
				return true;
		}
		return false;
	}

	/** No matched pair is leaving. */
	final boolean isIdle()
	{
		return leavingPair[0] == null && leavingPair[1] == null;
	}

	/** Rebuilds the links when asked to; true when it did. */
	final boolean rebuildIfRequested()
	{
		if(!rebuildRequested)
			return false;
		rebuild();
		return true;
	}

	/** The board's changes are applied: busy ends, and the free tiles and counts are recomputed. */
	final void settle()
	{
		busy = false;
		recount();
	}

	/**
	 * Counts the tiles and the moves, and picks the current pair. A matched pair that is still
	 * leaving (state 2) counts as gone, so the moves are those left once it has gone.
	 */
	private void recount()
	{
		for(int k = kindCount.length - 1; k >= 0; --k)
			kindCount[k] = 0;
		boolean[] in = new boolean[pieces.length];
		int tiles = 0;
		for(int i = pieces.length - 1; i >= 0; --i)
		{
			Piece p = pieces[i];
			if(p.isOnBoard())
			{
				++tiles;
				p.updateVisible();
				p.checkReady();
				// A leaving pair is still on the board but is left out of the moves and the pair.
				in[i] = p.state != 2;
			}
		}
		int moves = 0;
		int best = -1;
		// Pass 1 runs only when pass 0 found no kind twice.
		for(int pass = 0; pass < 2 && best < 0; ++pass)
		{
			// pass 0: free tiles; pass 1, with no free pair: any two tiles of one kind (an event
			// may take them)
			for(int i = pieces.length - 1; i >= 0; --i)
			{
				Piece p = pieces[i];
				if(in[i] && p.kind >= 0 && (pass == 1 || !p.locked && isOpen(p, in)))
					++kindCount[p.kind];
			}
			for(int k = kindCount.length - 1; k >= 0; --k)
			{
				if(pass == 0)
					moves += kindCount[k] * (kindCount[k] - 1) >> 1;
				// The loop runs downward, so best ends as the lowest kind with two tiles.
				if(kindCount[k] >= 2)
					best = k;
				// Cleared here for the next pass and the next call.
				kindCount[k] = 0;
			}
		}
		tileCount = tiles;
		remaining = moves;
		short first = -1;
		short second = -1;
		for(int i = 0; i < pieces.length && second < 0 && best >= 0; ++i)
		{
			Piece p = pieces[i];
			// With no move left, best comes from pass 1, and locked or covered tiles are taken
			// too.
			if(in[i] && p.kind == best && (moves == 0 || !p.locked && isOpen(p, in)))
			{
				if(first < 0)
					first = p.id;
				else
					second = p.id;
			}
		}
		if(second < 0)
			pairIds = null;
		else if(pairIds == null || pairIds[0] != first || pairIds[1] != second)
			pairIds = new short[] {first, second};
		if(hintPair != null && (remaining == 0 || !in[hintPair[0]] || !in[hintPair[1]]))
			hintPair = null;
	}

	// ------------------------------------------------------------------ drawing

	/**
	 * Draws the tiles on the board (and those in their hit animation), lower layers first, each
	 * layer row by row from the right. atPlace: at their board places; else where the board
	 * animation has put them (x in maxRange, y in minRange).
	 */
	final void draw(Graphics g, boolean atPlace)
	{
		for(int l = 0; l < cardGrid.length; ++l)
			for(int y = 0; y < cardGrid[l][0].length; ++y)
				for(int x = cardGrid[l].length - 1; x >= 0; --x)
				{
					short id = cardGrid[l][x][y];
					if(id < 0)
						continue;
					Piece p = pieces[id];
					if(!p.isOnBoard() && p.state != 5)
						continue;
					if(atPlace)
						p.paint(g);
					else
						p.paintAt(g, p.maxRange, p.minRange - 4);
				}
	}
}
