package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The demo gate with demo mode on (switched on by the test): a board played counts its ticks, and
 * when the demo time runs out the game stops at the demo exit. Switches demo mode on: keep alone.
 */
public class DemoPlayTest
{
	@Test
	public void runningGameStopsAtTheDemoExitWhenItsTimeIsUsedUp()
	{
		Phone.toMainMenu();
		GameCanvas.demoMode = true;
		for (int i = 0; i < MahjongSlots.qpEntries.length; i++)
			MahjongSlots.qpEntries[i] = i < 2;
		// Set-up: all but 3 seconds of the demo are used, as if played before.
		HudRenderer demo = GameCanvas.hudRenderer;
		// Each update is one frame, so 297 seconds of frames leave 00:03 of the five-minute demo.
		for (int i = (5 * 60 - 3) * GameCanvas.framesPerSecond; i > 0; i--)
			demo.update();
		assertTrue(Play.screen().contains("DEMO 00:03"));

		Play.choose("cmd_play");
		Play.waitMode(100);
		Play.choose("cmd_quickplay");
		Play.waitMode(102);
		// The demo still has time as the board starts; the board's own ticks use up the rest, and
		// state 101 follows.
		assertTrue(demo.isCompleted());
		Play.waitState(101);
		assertFalse(demo.isCompleted());
		assertEquals("tfDemoExit", MenuController.instance.currentMenu.getScreenName());
		// No board is left active at the demo exit.
		assertNull(StateHolder.activeScreen);
		assertTrue(Play.screen().contains("DEMO 00:00"));
	}
}
