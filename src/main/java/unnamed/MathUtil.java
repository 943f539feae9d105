package unnamed;

/**
 * Integer helpers.
 */
public final class MathUtil
{
	/**
	 * Wraps v into 0..n-1, also for negative v: wrap(-1, 5) is 4 and wrap(7, 5) is 2.
	 */
	public static int wrap(int v, int n)
	{
		// n must be positive. Java's % keeps the sign of v: -6 % 5 is -1, which becomes 4.
		final int r = v % n;
		return r < 0 ? r + n : r;
	}
}
