package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import main.GameMIDlet;

/**
 * The demo gate. With GameCanvas.demoMode on, the game may be played for DEMO_LIMIT of board
 * time; the time is counted per game tick (update), never read from the clock or the date, and is
 * kept in its own record store, which neither the options' reset nor any key touches. Once it is
 * used up, isCompleted is false: the main menu's Play and a running game lead to the demo exit
 * screen (MenuController state 101), which only offers the full version and closes the game.
 * Without demo mode nothing is counted or drawn.
 */
public final class HudRenderer
{
	/** Board time a demo allows: five minutes, in milliseconds. */
	private static final int DEMO_LIMIT = 5 * 60 * 1000;

	/** The used time is written to the record again after each further 5 seconds of play. */
	private static final int SAVE_STEP = 5000;

	/**
	 * Record store name of the demo time, kept apart from the game's other records.
	 */
	private static final String RECORD_NAME = "Demo";

	/** Board time used by the demo so far, in milliseconds, and the part already written. */
	private int usedTime;
	/**
	 * usedTime as last written; the difference decides when to write again.
	 */
	private int savedTime;

	/** A game is held by a pause (onPause) until it resumes (clearSavedGame or the next tick). */
	private boolean held;

	/**
	 * Reads the demo time used in earlier runs.
	 */
	public HudRenderer(GameMIDlet midlet)
	{
		byte[] data = GameCanvas.loadRecord(RECORD_NAME);
		// With no record yet the demo starts at 0. A record that cannot be read leaves the count
		// at 0.
		if (data != null)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				usedTime = in.readInt();
				in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Counts as already written, so the first tick does not write it again.
		savedTime = usedTime;
	}

	/**
	 * The demo gate applies: demo mode is on, so the demo screens are shown and the time counts.
	 */
	public final boolean hasSavedGame()
	{
		return GameCanvas.demoMode;
	}

	/**
	 * The gate's check passes: no demo, or demo time is left. False once the demo is used up.
	 */
	public final boolean isCompleted()
	{
		return !GameCanvas.demoMode || usedTime < DEMO_LIMIT;
	}

	/**
	 * One game tick: in demo mode the tick's length (the frame length of GameCanvas) is counted.
	 */
	public final void update()
	{
		// Cleared by every tick, so the larger paused label shows only while ticks are not
		// running.
		held = false;
		if (!GameCanvas.demoMode)
		{
			return;
		}
		// Counting stops at the limit; usedTime can end up to one tick's length past it.
		if (usedTime < DEMO_LIMIT)
		{
			// One tick lasts 1000 / fps ms in whole milliseconds: 30 fps counts 33 ms. An fps of 0
			// is treated as 1 (1000 ms).
			usedTime += 1000 / Math.max(1, GameCanvas.framesPerSecond);
		}
		// Writes every 5 s of play, and once more when the limit is first reached, so a used-up
		// demo stays used up after a restart.
		if (usedTime - savedTime >= SAVE_STEP || usedTime >= DEMO_LIMIT && savedTime < DEMO_LIMIT)
		{
			saveState();
		}
	}

	/**
	 * The game is paused or the canvas hidden: the time used so far is written at once, so closing
	 * the application now loses none of it.
	 */
	public final void onPause()
	{
		// Written at once because the application may be closed while paused.
		held = true;
		saveState();
	}

	/**
	 * The paused game was resumed.
	 */
	public final void clearSavedGame()
	{
		held = false;
	}

	/**
	 * Writes the demo time used (with the other records).
	 */
	public final void saveState()
	{
		// Without demo mode nothing is written.
		if (!GameCanvas.demoMode)
		{
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(usedTime);
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		GameCanvas.saveRecord(RECORD_NAME, bytes.toByteArray());
		// Only after the record is handed to saveRecord does this count as written.
		savedTime = usedTime;
	}

	/**
	 * In demo mode, the demo time left at the bottom centre of every screen; larger while a game
	 * is held by a pause.
	 */
	public final void paint(Graphics g)
	{
		if (!GameCanvas.demoMode)
		{
			return;
		}
		GameCanvas.clipToScreen(g);
		// Whole seconds left; min keeps the label at 0 when usedTime ran past the limit.
		String label = "DEMO " + Clock.formatTime((DEMO_LIMIT - Math.min(usedTime, DEMO_LIMIT)) / 1000);
		TextLayout font = Hud.getFont(held ? 1 : 2);
		int y = GameCanvas.screenHeight - font.lineHeight() - 2;
		if (held)
		{
			// While paused the label is raised above the soft key bar.
			y -= StateHolder.buttonHeight;
		}
		font.drawCentered(g, label, y);
	}
}
