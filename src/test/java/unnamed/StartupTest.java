/*
 * Starts the phone, then presses keys and waits after each step until the shared menu controller's
 * state reaches the next screen: language menu, sound prompt, logo, then main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: loading bar, language menu, sound prompt, logo, main menu. */
public class StartupTest
{
	@Test
	public void playerReachesMainMenuFromFirstStart()
	{
		Phone.start();
		final MenuController m = MenuController.instance;
		Phone.waitFor("the language menu", new Phone.Check() { public boolean ok() { return m.state == 0; } });
		assertEquals(2, GameCanvas.languages.length);
		// Down moves from the first to the second of the two languages, so Fire is expected to
		// choose "de".
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("de", m.languageCode);
		Phone.waitFor("the sound prompt", new Phone.Check() { public boolean ok() { return m.state == 1; } });
		Phone.press(Phone.FIRE);
		Phone.waitFor("the logo", new Phone.Check() { public boolean ok() { return m.state == 22; } });
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", new Phone.Check() { public boolean ok() { return m.state == 4; } });
		assertTrue(m.currentMenu.getScreenName().startsWith("mainMenu"));
	}
}
