package unnamed;

import org.microemu.app.Headless;

/**
 * Test helper: starts main.GameMIDlet in MicroEmulator headless, in this JVM (system class
 * loader, memory record store), and presses keys the way a player does.
 */
final class Phone
{
	/**
	 * Key codes of the arrows, fire and soft keys. A character key is pressed by its own positive
	 * code.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started;

	static synchronized void start()
	{
		// The emulator starts once per JVM, and every later test reuses it.
		if (started)
			return;
		started = true;
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/tiles.jad", "main.GameMIDlet"});
		// Tests reach the game through these two instance fields, so both must exist before start
		// returns.
		waitFor("the canvas", new Check() { public boolean ok() { return GameCanvas.instance != null && MenuController.instance != null; } });
	}

	/** Starts the phone and goes from the loading bar to the main menu as a player would. */
	static void toMainMenu()
	{
		start();
		final MenuController m = MenuController.instance;
		// Fire passes states 0, 1 and 22, and the others move on by themselves. At most 40 steps
		// are taken, then waitFor fails after 20 s.
		for (int i = 0; i < 40 && m.state != 4; i++)
		{
			if (m.state == 0 || m.state == 1 || m.state == 22)
				press(FIRE);
			else
				sleep(250);
		}
		waitFor("the main menu", new Check() { public boolean ok() { return m.state == 4 && m.currentMenu != null; } });
	}

	/** keyCode: a game key constant above, or a character such as '*', '#', '5'. */
	static void press(int keyCode)
	{
		GameCanvas.instance.keyPressed(keyCode);
		// Four frames let the game act on the key before the test checks anything.
		frames(4);
	}

	static void touch(int x, int y)
	{
		GameCanvas.instance.pointerPressed(x, y);
		frames(4);
	}

	static void frames(int n)
	{
		int end = GameCanvas.frameCounter + n;
		// Waits at most 200 × 20 ms = 4 s, so a stalled game loop cannot hang the test.
		for (int i = 0; i < 200 && GameCanvas.frameCounter < end; i++)
			sleep(20);
	}

	static void sleep(long ms)
	{
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	interface Check { boolean ok(); }

	static void waitFor(String what, Check check)
	{
		// Every wait fails with its name after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}
}
