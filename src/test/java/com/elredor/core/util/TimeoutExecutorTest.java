/*
 * Tests TimeoutExecutor's synchronous execution. A task's timeout callback that declines is asked
 * again until it accepts, and timeouts below 1000 are refused both per call and as the default.
 */
package com.elredor.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class TimeoutExecutorTest {
	@Test(timeout = 5000)
	public void timeoutIsAskedAgainAfterItDeclines() throws Exception
	{
		AtomicInteger asked = new AtomicInteger();
		CountDownLatch acceptedTimeout = new CountDownLatch(1);
		AtomicReference<Thread> timer = new AtomicReference<Thread>();
		// run blocks until timeout accepts, so executeSync cannot return before the second timeout
		// call; the 5000 test timeout guards against a hang.
		new TimeoutExecutor().executeSync(new TimeoutExecutableTask()
		{
			@Override
			public void run()
			{
				try
				{
					acceptedTimeout.await();
				}
				catch (InterruptedException e)
				{
				}
			}

			@Override
			public boolean timeout()
			{
				// Records the calling thread so the test can later check that it ends.
				timer.set(Thread.currentThread());
				// Declines the first period, accepts the second.
				if (asked.incrementAndGet() < 2)
				{
					return false;
				}
				acceptedTimeout.countDown();
				return true;
			}
		}, 1000);
		// Exactly two calls: one decline, then one acceptance.
		assertEquals(2, asked.get());
		// With nothing more to wait for, the timer's thread ends.
		timer.get().join(2000);
		assertFalse(timer.get().isAlive());
	}

	@Test
	public void aTimeoutUnderTheMinimumIsRefused()
	{
		TimeoutExecutor executor = new TimeoutExecutor();
		AtomicInteger runs = new AtomicInteger();
		TimeoutExecutableTask task = new TimeoutExecutableTask()
		{
			@Override
			public void run()
			{
				runs.incrementAndGet();
			}

			@Override
			public boolean timeout()
			{
				return true;
			}
		};
		assertThrows(IllegalArgumentException.class, () -> executor.executeSync(task, 999));
		assertThrows(IllegalArgumentException.class, () -> executor.setDefaultTimeoutInMillis(999));
		executor.setDefaultTimeoutInMillis(1000);
		// Without an explicit timeout, the default of 1000 set just above applies, and the task
		// runs exactly once.
		executor.executeSync(task);
		assertEquals(1, runs.get());
	}
}
