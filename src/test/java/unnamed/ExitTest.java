/*
 * Drives exit from the main menu. The right soft key opens the exit confirm, and pressing it again
 * closes that confirm and stays in state 4. Choosing cmd_exit opens the confirm again, and fire
 * accepts it. After that, the Menu record holds the language code as its first UTF string, the
 * frame counter stops, and the MIDlet ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LanguageTest.choose;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;

import main.GameMIDlet;

/** Exit asks to confirm, then ends the MIDlet with its records saved. Ends the MIDlet: keep alone. */
public class ExitTest
{
	@Test
	public void exitAsksThenEndsTheMidletWithTheMenuRecordSaved() throws Exception
	{
		Phone.toMainMenu();
		final MenuController m = MenuController.instance;
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("cfmExit", m.dialog.getScreenName());
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(m.dialog);
		assertEquals(4, m.state);

		choose("cmd_exit");
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
		assertEquals("cfmExit", m.dialog.getScreenName());
		try
		{
			// The record is deleted first so that finding it afterwards proves the exit wrote it;
			// a store that does not exist throws, which is ignored.
			RecordStore.deleteRecordStore("Menu");
		}
		catch (RecordStoreException none)
		{
		}
		// The key goes straight to the canvas because the MIDlet ends on it and a helper that
		// waits for more frames would stall.
		GameCanvas.instance.keyPressed(Phone.FIRE);
		Phone.waitFor("the Menu record", new Phone.Check() { public boolean ok() { return GameCanvas.loadRecord("Menu") != null; } });
		byte[] record = GameCanvas.loadRecord("Menu");
		assertEquals(m.languageCode, new DataInputStream(new ByteArrayInputStream(record)).readUTF());
		int frame = GameCanvas.frameCounter;
		Phone.sleep(500);
		assertEquals("the run loop has ended", frame, GameCanvas.frameCounter);
		Phone.waitFor("the MIDlet to end", new Phone.Check() { public boolean ok() { return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet); } });
	}
}
