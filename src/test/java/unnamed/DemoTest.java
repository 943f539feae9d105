package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The demo gate with demo mode on (switched on by the test): the demo screen at the start, and once
 * the demo time is used up Play leads only to the demo exit, which lets nothing pass. Switches demo
 * mode on and ends the MIDlet: keep alone in its class.
 */
public class DemoTest
{
	@Test
	public void usedUpDemoLetsPlayLeadOnlyToTheDemoExitAndKeepsItsLimit()
	{
		GameCanvas.demoMode = true;
		Phone.start();
		final MenuController m = MenuController.instance;
		boolean demoScreen = false;
		// Fire answers each start prompt, at most 40 times, until the main menu (state 4) shows.
		for (int i = 0; i < 40 && m.state != 4; i++)
		{
			demoScreen |= m.state == 100 && m.currentMenu.getScreenName().equals("tfDemo");
			if (m.state == 0 || m.state == 1 || m.state == 22 || m.state == 100)
				Phone.press(Phone.FIRE);
			else
				Phone.sleep(250);
		}
		Play.waitState(4);
		assertTrue("the demo screen at the start", demoScreen);
		assertTrue(Play.screen().contains("DEMO 05:00"));

		HudRenderer demo = GameCanvas.hudRenderer;
		// isCompleted is true while demo time is left; the bound stops the loop if it never turns
		// false.
		for (int i = 0; i < 100000 && demo.isCompleted(); i++)
			demo.update();
		assertFalse(demo.isCompleted());
		assertTrue(Play.screen().contains("DEMO 00:00"));
		// A new HudRenderer already reads the used-up limit, so the limit outlasts this run.
		assertFalse("the limit is kept for the next start", new HudRenderer(null).isCompleted());

		Play.choose("cmd_play");
		Play.waitState(101);
		assertEquals("tfDemoExit", m.currentMenu.getScreenName());
		int[] keys = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, '*', '#', '0', '5'};
		for (int i = 0; i < keys.length; i++)
			Phone.press(keys[i]);
		// None of these keys leaves the demo exit.
		assertEquals(101, m.state);
		GameCanvas.instance.keyPressed(Phone.RIGHT_SOFT);
		Phone.sleep(500);
		int frame = GameCanvas.frameCounter;
		Phone.sleep(500);
		// The frame counter no longer moves once the right soft key has closed the game.
		assertEquals("the game has closed", frame, GameCanvas.frameCounter);
		assertEquals(101, m.state);
	}
}
