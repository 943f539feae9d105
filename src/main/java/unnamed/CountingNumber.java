package unnamed;

/**
 * A number that counts from one value to another over about STEPS calls of step(), by at least 1
 * a step.
 */
public final class CountingNumber
{
	private static final int STEPS = 20;

	private int value;

	private final int target;

	private final int stepSize;

	public CountingNumber(int from, int to)
	{
		value = from;
		target = to;
		// For example, 0 to 100 steps by 5 over twenty calls, and 0 to 7 steps by 1 over seven
		// calls.
		stepSize = Math.max(1, Math.abs(to - from) / STEPS);
	}

	public final void step()
	{
		// Clamped so the value never passes the target.
		if(value < target)
			value = Math.min(target, value + stepSize);
		else if(value > target)
			value = Math.max(target, value - stepSize);
	}

	public final boolean isFinished()
	{
		return value == target;
	}

	public final void finish()
	{
		value = target;
	}

	public final int getValue()
	{
		return value;
	}
}
