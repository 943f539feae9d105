package unnamed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper for the game flow: menus by command, the way back to the main menu, boards played
 * with the cursor and fire, and the texts a frame draws.
 */
final class Play
{
	static MenuController m()
	{
		return MenuController.instance;
	}

	/** The state of the board played, or -99 when there is none. */
	static int gs()
	{
		GameScreen g = GameScreen.current;
		return g == null ? -99 : g.state;
	}

	static int mode()
	{
		return m().game.mode;
	}

	/** Moves the focus of the menu shown onto the row of this command and presses fire. */
	static void choose(String cmd)
	{
		MenuScreen menu = (MenuScreen) m().currentMenu;
		// At most 12 DOWN presses, so with the focus wrapping this reaches any of the first 13
		// rows.
		for (int i = 0; i < 12 && !menu.keyAt(menu.getFocus()).equals(cmd); i++)
			Phone.press(Phone.DOWN);
		if (!menu.keyAt(menu.getFocus()).equals(cmd))
			throw new AssertionError("no " + cmd + " in " + menu.getScreenName());
		Phone.press(Phone.FIRE);
	}

	static void waitState(final int state)
	{
		// The state must also have run a tick, not only have been set.
		Phone.waitFor("state " + state, new Phone.Check() { public boolean ok() { return m().state == state && m().stateTicks > 0; } });
	}

	static void waitMode(final int mode)
	{
		// Modes are checked only while the state is 30.
		Phone.waitFor("mode " + mode, new Phone.Check() { public boolean ok() { return m().state == 30 && mode() == mode; } });
	}

	/** From wherever a test left the game, back to the main menu. */
	static void home()
	{
		Phone.start();
		MenuController m = m();
		// From these states the way back is toMainMenu's, not the presses below.
		if (m.state <= 2 || m.state == 12 || m.state == 22)
			Phone.toMainMenu();
		// At most 40 steps, then waitState fails after 20 s if the main menu is not reached.
		for (int i = 0; i < 40 && m.state != 4; i++)
		{
			if (m.dialog != null)
				Phone.press(m.dialog.getScreenName().equals("cfmQuitToMainMenu") ? Phone.FIRE : Phone.RIGHT_SOFT);
			else if (m.state == 8)
				choose("cmd_mainmenu");
			else if (m.state == 30 && mode() == 102)
				Phone.press(gs() == 15 || gs() == 16 ? Phone.FIRE : -8);
			else if (m.state == 30 && (mode() == 105 || mode() == 106))
				Phone.frames(2);
			else if (m.state == 30 && mode() >= 113)
				Phone.press(Phone.FIRE);
			else
				Phone.press(Phone.RIGHT_SOFT);
		}
		waitState(4);
	}

	/** Main menu > Play > the mode (and the challenge variant), up to the first move. */
	static GameScreen start(String modeCmd, String variantCmd)
	{
		home();
		choose("cmd_play");
		waitMode(100);
		choose(modeCmd);
		if (variantCmd != null)
		{
			waitMode(101);
			choose(variantCmd);
			// The variant may raise a box, which the right soft key closes.
			if (m().dialog != null)
				Phone.press(Phone.RIGHT_SOFT);
		}
		if (modeCmd.equals("cmd_campaign"))
			Phone.press(Phone.FIRE);
		return toPlay();
	}

	/** Waits for the board to take moves, skipping its banner, objective and intro with fire. */
	static GameScreen toPlay()
	{
		for (int i = 0; i < 200; i++)
		{
			if (m().state == 30 && mode() == 102)
			{
				int s = gs();
				if (s == -1)
					return GameScreen.current;
				// States 6, 8, 12 and 14 are passed with fire. Any other state gets one frame.
				if (s == 6 || s == 8 || s == 12 || s == 14)
				{
					Phone.press(Phone.FIRE);
					continue;
				}
			}
			Phone.frames(1);
		}
		throw new AssertionError("no board to play, mode " + mode() + " state " + gs());
	}

	static boolean takeable(Piece p)
	{
		return p.isOnBoard() && p.state == 0 && !p.locked && p.checkReady();
	}

	/** Two free tiles of one plain face (0..41), or null. */
	static Piece[] freePair(Board b)
	{
		Piece[] all = b.getPieces();
		for (int i = 0; i < all.length; i++)
			for (int j = i + 1; j < all.length && takeable(all[i]) && all[i].kind < 42; j++)
				if (all[j].kind == all[i].kind && takeable(all[j]))
					return new Piece[] {all[i], all[j]};
		return null;
	}

	/** Puts the cursor on the tile and presses fire, as a player picks it. */
	static void pick(GameScreen g, Piece p)
	{
		// Sets the cursor directly instead of moving it with the arrows.
		g.selectedIndex = p.id;
		GameCanvas.instance.keyPressed(Phone.FIRE);
		Phone.frames(2);
	}

	/** Waits until the board takes moves and no matched pair is still leaving it. */
	static void idle(final GameScreen g)
	{
		Phone.waitFor("the board in play", new Phone.Check() { public boolean ok() { return g.state == -1 && g.boardModel.isIdle(); } });
	}

	/** Takes one free pair once the board is idle in play; false when there is none. */
	static boolean takePair(GameScreen g)
	{
		idle(g);
		Piece[] pair = freePair(g.boardModel);
		if (pair == null)
			return false;
		pick(g, pair[0]);
		pick(g, pair[1]);
		return true;
	}

	/**
	 * Set-up: leaves one pair of a plain face on the board (the other tiles go off it) and returns
	 * a tile of it: a free pair, or else two tiles of one layer, which are free once alone.
	 */
	static Piece leavePair(GameScreen g)
	{
		Board b = g.boardModel;
		Piece[] all = b.getPieces();
		Piece[] pair = freePair(b);
		// Fallback: two tiles of one face on one layer, which are free once nothing else is on the
		// board.
		for (int i = 0; i < all.length && pair == null; i++)
			for (int j = i + 1; j < all.length && pair == null; j++)
				if (all[i].kind < 42 && all[j].kind == all[i].kind && all[i].elevation == all[j].elevation
						&& all[i].isOnBoard() && all[j].isOnBoard() && all[i].state == 0 && all[j].state == 0)
					pair = new Piece[] {all[i], all[j]};
		if (pair == null)
			throw new AssertionError("no pair to leave");
		for (int i = 0; i < all.length; i++)
			if (all[i] != pair[0] && all[i] != pair[1])
				all[i].takeOffBoard();
		// Tiles were taken off outside a move. The flag asks the board to rebuild, and the two
		// frames let that happen.
		b.rebuildRequested = true;
		Phone.frames(2);
		return pair[0];
	}

	/** Presses fire through the caption, results and rewards until the board has moved on. */
	static void throughResults()
	{
		// At most 300 steps. The loop stops once the board is gone, wants to exit, or the mode
		// leaves 102.
		for (int i = 0; i < 300 && m().state == 30 && mode() == 102 && GameScreen.current != null
				&& !GameScreen.current.wantsExit; i++)
		{
			if (gs() == 15 || gs() == 16)
				Phone.press(Phone.FIRE);
			else
				Phone.frames(1);
		}
	}

	// ------------------------------------------------------------------ what a frame shows

	/** Draws of the last frame painted by screen(): its texts, where each was drawn, its images. */
	static Vector texts = new Vector();
	/**
	 * Parallel to texts: entry i holds {x, y, anchor} of text i's first draw.
	 */
	static Vector places = new Vector();
	static int images;

	/**
	 * Paints the screen as the phone does and returns every text drawn, joined by '\n'. Not while a
	 * caption (board state 1) shows: painting it moves the game on.
	 */
	static String screen()
	{
		// Paints up to five times: the attempts numbered 0 to 3 retry, and attempt 4 rethrows.
		for (int attempt = 0; ; attempt++)
		{
			try
			{
				texts = new Vector();
				places = new Vector();
				images = 0;
				GameCanvas.instance.paint(new Recorder());
				StringBuffer all = new StringBuffer();
				for (int i = 0; i < texts.size(); i++)
					all.append(texts.elementAt(i)).append('\n');
				return all.toString();
			}
			catch (RuntimeException e)
			{
				// The game thread may change the page while the test paints it.
				if (attempt > 3)
					throw e;
				Phone.frames(1);
			}
		}
	}

	/** Touches the screen on this text where the last frame shows it. */
	static void touchText(String s)
	{
		screen();
		int i = texts.indexOf(s);
		if (i < 0)
			throw new AssertionError(s + " not shown");
		int[] at = (int[]) places.elementAt(i);
		// With a centred anchor the point is already inside the text. Otherwise the touch lands 5
		// pixels past the anchor point.
		int x = (at[2] & Graphics.HCENTER) != 0 ? at[0] : at[0] + 5;
		int y = (at[2] & Graphics.VCENTER) != 0 ? at[1] : at[1] + 5;
		Phone.touch(x, y);
	}

	private static final class Recorder extends J2SEDisplayGraphics
	{
		Recorder()
		{
			this(new J2SEMutableImage(GameCanvas.screenWidth, GameCanvas.screenHeight));
		}

		private Recorder(J2SEMutableImage img)
		{
			super(clipped(img), img);
		}

		private static Graphics2D clipped(J2SEMutableImage img)
		{
			Graphics2D g = (Graphics2D) ((BufferedImage) img.getImage()).getGraphics();
			// Gives the game's paint an explicit clip covering the whole image.
			g.setClip(0, 0, img.getWidth(), img.getHeight());
			return g;
		}

		public void drawString(String s, int x, int y, int anchor)
		{
			// A text drawn twice keeps only its first place, so indexOf and places stay aligned.
			if (!texts.contains(s))
			{
				texts.addElement(s);
				places.addElement(new int[] {x, y, anchor});
			}
			super.drawString(s, x, y, anchor);
		}

		public void drawImage(Image img, int x, int y, int anchor)
		{
			images++;
			super.drawImage(img, x, y, anchor);
		}

		public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor)
		{
			images++;
			super.drawRegion(img, sx, sy, w, h, t, x, y, anchor);
		}
	}
}
