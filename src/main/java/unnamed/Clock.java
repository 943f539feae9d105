package unnamed;

/**
 * The round clock, on wall time in whole seconds. Clock() counts up from 0; Clock(limit) counts
 * down from limit seconds and expires at 0. A new clock stands still until resume(), so it runs
 * only between resume() and pause().
 */
public final class Clock
{
	/**
	 * Chosen by the constructor. A clock counting up never expires.
	 */
	private final boolean countDown;

	/** Seconds a countdown starts from. */
	private final int limit;

	/** Milliseconds counted up to the last pause. */
	private long banked;

	/** When the clock was last resumed, or -1 while it stands still. */
	private long resumedAt = -1;

	public Clock()
	{
		countDown = false;
		limit = 0;
	}

	public Clock(int limitSeconds)
	{
		countDown = true;
		limit = limitSeconds;
	}

	public final void pause()
	{
		if(resumedAt >= 0)
		{
			// Banks the run since the last resume and stops the clock. A second pause changes
			// nothing.
			banked += System.currentTimeMillis() - resumedAt;
			resumedAt = -1;
		}
	}

	public final void resume()
	{
		if(resumedAt < 0)
			resumedAt = System.currentTimeMillis();
	}

	/**
	 * Milliseconds the clock has run.
	 */
	public final long getElapsedMillis()
	{
		if(resumedAt < 0)
			return banked;
		return banked + System.currentTimeMillis() - resumedAt;
	}

	/**
	 * Sets the time run to the given seconds, keeping the clock running or standing.
	 */
	public final void setElapsed(int seconds)
	{
		// Restarting the resume point keeps the time run before this call from being added again.
		banked = seconds * 1000L;
		if(resumedAt >= 0)
			resumedAt = System.currentTimeMillis();
	}

	/**
	 * Adds seconds to the time run: a clock counting up shows more, a countdown has less left.
	 */
	public final void addTime(int seconds)
	{
		// Works whether the clock runs or stands.
		banked += seconds * 1000L;
	}

	/**
	 * The seconds the clock shows: left of the limit when counting down (rounded up, so it reads 0
	 * only once expired), else the whole seconds run.
	 */
	public final int getRemaining()
	{
		long ms = getElapsedMillis();
		if(countDown)
		{
			long left = limit * 1000L - ms;
			// Rounded up: 1500 ms left reads 2, and 1 ms left reads 1.
			return left <= 0 ? 0 : (int) ((left + 999) / 1000);
		}
		return (int) (ms / 1000);
	}

	public final boolean isExpired()
	{
		return countDown && getElapsedMillis() >= limit * 1000L;
	}

	public final String getText()
	{
		return formatTime(getRemaining());
	}

	/**
	 * Seconds as "mm:ss", or "h:mm:ss" from one hour on. For example 75 gives "01:15".
	 */
	public static String formatTime(int seconds)
	{
		if(seconds < 0)
			seconds = 0;
		int h = seconds / 3600;
		// For example, 3725 gives "1:02:05".
		int m = seconds / 60 % 60;
		int s = seconds % 60;
		StringBuffer sb = new StringBuffer();
		if(h > 0)
			sb.append(h).append(':');
		if(m < 10)
			sb.append('0');
		sb.append(m).append(':');
		if(s < 10)
			sb.append('0');
		sb.append(s);
		return sb.toString();
	}
}
