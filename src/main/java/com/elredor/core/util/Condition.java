package com.elredor.core.util;

/**
 * A boolean that threads can wait on until another thread sets it to true.
 */
public class Condition {
	// ----------------------------------------------------------------------------------------------------
	// Types.
	public static class Timed_out extends Exception
	{
		private static final long serialVersionUID = 1L;

		public Timed_out(String message)
		{
			super(message);
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// Attributes.
	private boolean value;

	// ----------------------------------------------------------------------------------------------------
	// Constructors.
	public Condition(boolean value)
	{
		this.value = value;
	}

	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public synchronized void reset()
	{
		// No notify here: waiters keep waiting until set_true.
		this.value = false;
	}

	public synchronized void set_true()
	{
		this.value = true;
		this.notifyAll();
	}

	/**
	 * Returns once the condition is true; throws Timed_out when it is still false after the given
	 * time.
	 */
	public synchronized void wait_for_true(long timeoutInMillis) throws InterruptedException, Timed_out
	{
		// nanoTime is monotonic, so wall clock changes don't move the deadline; 5000 ms gives
		// 5,000,000,000 ns.
		long deadlineInNanos = System.nanoTime() + timeoutInMillis * 1000000L;
		// The loop rechecks after spurious wakeups and after a notify for a value already reset.
		while (!this.value)
		{
			long remainingInMillis = (deadlineInNanos - System.nanoTime()) / 1000000L;
			// Remaining time rounds down to whole milliseconds, so under 1 ms counts as timed out;
			// this also avoids wait(0), which waits with no limit. A zero or negative timeout
			// throws at once unless the value is already true.
			if (remainingInMillis <= 0)
			{
				throw new Timed_out("The condition was not set to true in " + timeoutInMillis + " ms.");
			}
			this.wait(remainingInMillis);
		}
	}
}
