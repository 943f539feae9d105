package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Test helper for the board tests: a quick-play board reached as a player does, positions set up
 * with the game's own methods while the game loop stands still, and pairs to take.
 */
final class QuickPlay
{
	/** Frames from the start of the last board's intro animation (state 6) to play. */
	static int introFrames;

	/** A new quick-play board reached from the main menu as a player does (Play, Quick Play). */
	static GameScreen quickPlay(boolean skipIntro)
	{
		Phone.start();
		MenuController m = MenuController.instance;
		// In another mode, the game is first brought to a board and then quit to the main menu.
		if (m.state == 30 && m.game.mode != 100)
		{
			Phone.waitFor("a board", () -> m.game.mode == 102);
			StateHolder.quitRequested = true;
			Phone.waitFor("the main menu", () -> m.state == 4);
		}
		if (m.state != 30)
			Phone.toMainMenu();
		// Play, then Quick Play (a menu may take a few frames before it takes keys)
		for (long end = System.currentTimeMillis() + 20000; m.state == 4 || m.game.mode == 100; )
		{
			assertTrue("the menus answer", System.currentTimeMillis() < end);
			Phone.press(((MenuScreen) m.currentMenu).getFocus() == 0 ? Phone.FIRE : Phone.UP);
		}
		Phone.waitFor("the intro", () -> m.game.mode == 102 && GameScreen.current.state == 6);
		// The frame count runs from state 6 until play, with or without the skip.
		int start = GameCanvas.frameCounter;
		if (skipIntro)
			Phone.press(Phone.FIRE);
		waitPlay();
		introFrames = GameCanvas.frameCounter - start;
		// no special kind unlocked, so quick combos drop no special tiles (SpecialTilesTest unlocks one)
		Arrays.fill(MahjongSlots.tileLocked, true);
		return GameScreen.current;
	}

	/** A board in play, for tests that put a hand-made position on it. */
	static void ensureBoard()
	{
		MenuController m = MenuController.instance;
		// A new board is started only when none is in free play.
		if (m == null || m.state != 30 || m.game.mode != 102 || GameScreen.current.state != -1)
			quickPlay(true);
	}

	static Board board()
	{
		return GameScreen.current.boardModel;
	}

	/** Free play, no pair leaving, no tile animating. */
	static void waitPlay()
	{
		Phone.waitFor("play", () -> GameScreen.current.state == -1 && board().isIdle() && !board().isAnimating());
	}

	/** Runs r while the game loop stands still (it only waits while a message box is up). */
	static void still(Runnable r)
	{
		// The game loop waits while a message box is up. Setting the flag and then waiting until
		// the frame counter stops moving means r runs with no frame in between.
		MessageBox.visible = true;
		// Stops once two reads 200 ms apart see the same frame.
		for (int f = -1; f != GameCanvas.frameCounter; Phone.sleep(200))
			f = GameCanvas.frameCounter;
		try
		{
			r.run();
		}
		finally
		{
			MessageBox.visible = false;
		}
	}

	static boolean free(Piece p)
	{
		return p.isOnBoard() && p.state == 0 && !p.locked && p.kind >= 0 && p.kind < 42 && p.checkReady();
	}

	/**
	 * Two free tiles of one face that can be touched (not in the soft-key corners); where the deal
	 * has none, two free tiles are given one face. Two more moves are kept on the board, so taking
	 * them (or what a special tile takes after) does not end the round.
	 */
	static Piece[] pairToTake()
	{
		Piece[][] pair = new Piece[1][];
		still(() -> {
			List<Piece> free = new ArrayList<>();
			for (Piece p : board().getPieces())
				if (free(p) && (p.screenY < 190 || p.screenX > 70 && p.screenX < 170))
					free.add(p);
			for (Piece a : free)
				for (Piece b : free)
					if (pair[0] == null && a != b && a.kind == b.kind)
						pair[0] = new Piece[] {a, b};
			if (pair[0] == null)
			{
				// With no same-face pair, two free tiles get one face. Fewer than two free tiles
				// make get throw.
				pair[0] = new Piece[] {free.get(0), free.get(1)};
				pair[0][1].kind = pair[0][0].kind;
			}
			// The free tiles left over are paired up below.
			free.removeAll(Arrays.asList(pair[0]));
			board().settle();
			// Pairs free tiles i and i+1 by face until at least 3 moves remain (the pair taken
			// plus two). settle recounts remaining each time.
			for (int i = 0; board().remaining < 3; i += 2)
			{
				free.get(i + 1).kind = free.get(i).kind;
				board().settle();
			}
		});
		return pair[0];
	}

	static void touch(Piece p)
	{
		// Touches 2 pixels inside the tile's left edge at its top.
		Phone.touch(p.screenX + 2, p.screenY);
	}

	/** Tiles on the board that are so. */
	static int count(Predicate<Piece> what)
	{
		return (int) Arrays.stream(board().getPieces()).filter(p -> p.isOnBoard() && what.test(p)).count();
	}

	/** A layout of the given size with a tile at each layer, x, y triple. */
	static byte[][][] layout(int layers, int w, int h, int... lxy)
	{
		// Indexed [layer][x][y]. Cells not listed stay 0.
		byte[][][] l = new byte[layers][w][h];
		for (int i = 0; i < lxy.length; i += 3)
			l[lxy[i]][lxy[i + 1]][lxy[i + 2]] = 1;
		return l;
	}

	/** Puts a hand-made layout on the board in play, with these faces by piece id (by layer, x, y). */
	static void position(byte[][][] layout, int... kinds)
	{
		still(() -> {
			board().setLayout(layout);
			// Faces go to pieces by id. Pieces beyond kinds keep their dealt faces.
			for (int i = 0; i < kinds.length; i++)
				board().getPieces()[i].kind = kinds[i];
			board().settle();
		});
	}

	/** The layouts of /layout.dat, in GameScreen.readLayout's format. */
	static byte[][][][] readLayouts() throws Exception
	{
		DataInputStream in = new DataInputStream(QuickPlay.class.getResourceAsStream("/layout.dat"));
		// Format: layout count, width, height, then for each layout its layer count and w × h
		// bytes column by column. Every count is one signed byte.
		byte[][][][] layouts = new byte[in.readByte()][][][];
		int w = in.readByte(), h = in.readByte();
		for (int n = 0; n < layouts.length; n++)
		{
			layouts[n] = new byte[in.readByte()][w][h];
			for (byte[][] layer : layouts[n])
				for (byte[] col : layer)
					in.readFully(col);
		}
		return layouts;
	}

	/**
	 * Turns a pair to take into kind and takes it; atScene runs while the kind's scene shows.
	 * Returns the states the screen went through until play went on.
	 */
	static Set<Integer> take(int kind, Runnable atScene)
	{
		if (GameScreen.current.state == 11)
			Phone.press(Phone.RIGHT_SOFT); // a dead end left by the last event: the shuffle is declined
		Piece[] pair = pairToTake();
		still(() -> {
			// Both tiles change and are selected in one still frame, so the game never sees half
			// of it.
			pair[0].kind = pair[1].kind = kind;
			board().selectPiece(pair[0].id);
			board().selectPiece(pair[1].id);
		});
		return watch(atScene);
	}

	/**
	 * Follows the screen until it has left free play and come back to it (or to the shuffle offer
	 * of a dead end) with the board at rest.
	 */
	static Set<Integer> watch(Runnable atScene)
	{
		Set<Integer> seen = new HashSet<>();
		GameScreen s = GameScreen.current;
		long end = System.currentTimeMillis() + 20000;
		// Ends only after at least two states have been seen, the state is back at -1 or 11, and
		// the board is idle and still.
		while (seen.size() < 2 || s.state != -1 && s.state != 11 || !board().isIdle() || board().isAnimating())
		{
			assertTrue("play goes on", System.currentTimeMillis() < end);
			// atScene runs once, the first time state 8 is seen.
			if (seen.add(s.state) && s.state == 8 && atScene != null)
				atScene.run();
			// Polls every 5 ms so that short states are not missed.
			Phone.sleep(5);
		}
		Phone.frames(2);
		return seen;
	}
}
