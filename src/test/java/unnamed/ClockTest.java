/*
 * Checks Clock against real sleeps. A new clock stands still until resume, and pause freezes the
 * elapsed time. Repeating pause or resume changes nothing. A clock built with a number of seconds
 * counts down: its text rounds up, and it expires on wall time at zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The round clock's rules: it runs only between resume and pause; a countdown expires at 0. */
public class ClockTest
{
	@Test
	public void clockRunsOnlyBetweenResumeAndPause() throws Exception
	{
		Clock c = new Clock();
		Thread.sleep(200);
		assertEquals("a new clock stands still", 0, c.getElapsedMillis());
		c.resume();
		Thread.sleep(1100);
		// With no limit, getRemaining gives the whole seconds run, so 1100 ms gives 1.
		assertEquals("whole seconds run", 1, c.getRemaining());
		c.pause();
		long held = c.getElapsedMillis();
		Thread.sleep(300);
		c.pause();
		assertEquals("a paused clock does not advance", held, c.getElapsedMillis());
		c.resume();
		Thread.sleep(300);
		c.resume();
		long run = c.getElapsedMillis() - held;
		// If the second resume had restarted the start, less than 300 ms would show; the bound of
		// 900 leaves room for sleep slack.
		assertTrue("runs again, a second resume keeps its start: " + run, run >= 300 && run < 900);
	}

	@Test
	public void countdownRoundsUpAndExpiresAtZero() throws Exception
	{
		Clock c = new Clock(2);
		c.resume();
		Thread.sleep(50);
		assertEquals("1.95 s left shows 2", "00:02", c.getText());
		// addTime adds used time. 2 s less 50 ms, less one more second, leaves 0.95 s, which
		// counts as 1 whole second.
		c.addTime(1);
		assertEquals(1, c.getRemaining());
		assertFalse(c.isExpired());
		Thread.sleep(1000);
		assertTrue("expires on wall time", c.isExpired());
		assertEquals(0, c.getRemaining());
		c.addTime(5);
		// Time added past the end keeps the display at zero.
		assertEquals("never below zero", "00:00", c.getText());
		assertFalse("a clock counting up never expires", new Clock().isExpired());
	}

	@Test
	public void formatTimeGivesMinutesAndSecondsThenHours()
	{
		assertEquals("00:00", Clock.formatTime(0));
		assertEquals("00:59", Clock.formatTime(59));
		assertEquals("01:15", Clock.formatTime(75));
		assertEquals("59:59", Clock.formatTime(3599));
		assertEquals("1:00:00", Clock.formatTime(3600));
		assertEquals("1:01:01", Clock.formatTime(3661));
		// A negative count formats like zero.
		assertEquals("00:00", Clock.formatTime(-5));
	}
}
