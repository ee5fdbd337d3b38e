/*
 * Checks the watchdog that reports threads staying too long in a watched section. It is tested
 * through NamedWatchedExecutor, which logs a warning, and directly through CurrentThreadWatchDog
 * listeners that receive thread names. Robolectric's ShadowLog captures entries under Log.TAG.
 * Latches and yield loops bounded by five-second deadlines let the test thread wait on background
 * threads without hanging.
 */
package com.elredor.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NamedWatchedExecutorTest {
	/**
	 * Fifty milliseconds, converted to nanoseconds because the constructors take the period in
	 * that unit.
	 */
	private static final long PERIOD_IN_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

	@Test
	public void anOverrunningTaskIsWarnedAboutWithItsThreadName() throws Exception
	{
		// Worker threads are named from the "DART_" prefix plus a counter, and the first thread is
		// "DART_1".
		NamedWatchedExecutor executor = new NamedWatchedExecutor("DART_", PERIOD_IN_NANOS, 10);
		CountDownLatch warned = new CountDownLatch(1);
		List<String> threadNames = Collections.synchronizedList(new ArrayList<String>());
		executor.execute(() ->
		{
			threadNames.add(Thread.currentThread().getName());
			// Overruns until the warning is logged.
			long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
			// The log starts empty, so the first entry for the tag must be the warning about this
			// overrunning task.
			while (ShadowLog.getLogsForTag(Log.TAG).isEmpty() && System.nanoTime() < deadline)
			{
				Thread.yield();
			}
			warned.countDown();
		});
		assertTrue(warned.await(5, TimeUnit.SECONDS));
		// Queued after the first task has finished overrunning.
		executor.execute(() -> threadNames.add(Thread.currentThread().getName()));

		ShadowLog.LogItem warning = ShadowLog.getLogsForTag(Log.TAG).get(0);
		assertEquals(android.util.Log.WARN, warning.type);
		assertTrue(warning.msg, warning.msg.contains("'DART_1'"));
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		while (threadNames.size() < 2 && System.nanoTime() < deadline)
		{
			Thread.yield();
		}
		assertEquals("DART_1", threadNames.get(0));
		// The second task may reuse "DART_1" or run on a new "DART_2"; both names are accepted.
		assertTrue(threadNames.get(1), threadNames.get(1).matches("DART_[12]"));
	}

	/** A thread that is watched until the latch is released. */
	private static Thread watchedUntil(CurrentThreadWatchDog watchDog, CountDownLatch released, String name)
	{
		// Watched from its start until the latch opens, so the watchdog reports it once per period
		// meanwhile.
		Thread thread = new Thread(() ->
		{
			watchDog.startWatchingCurrentThread();
			try
			{
				released.await();
			}
			catch (InterruptedException e)
			{
			}
			watchDog.stopWatchingCurrentThread();
		}, name);
		thread.start();
		return thread;
	}

	@Test
	public void aWatchedThreadIsReportedEachPeriodUntilItStops() throws Exception
	{
		CurrentThreadWatchDog watchDog = new CurrentThreadWatchDog(PERIOD_IN_NANOS, 10);
		List<String> reports = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch twice = new CountDownLatch(2);
		CountDownLatch otherTwice = new CountDownLatch(2);
		// The listener counts down the latch that belongs to the reported thread, so each thread
		// is released after its second report.
		watchDog.addCurrentThreadWatchDogListener((dog, threadName) ->
		{
			reports.add(threadName);
			(threadName.equals("watched") ? twice : otherTwice).countDown();
		});
		CurrentThreadWatchDogListener removed = (dog, threadName) -> reports.add("removed listener");
		watchDog.addCurrentThreadWatchDogListener(removed);
		// Removed before start, so "removed listener" must never appear in reports.
		watchDog.removeCurrentThreadWatchDogListener(removed);
		watchDog.start();

		// Joining ensures "watched" has stopped being watched before the next checks begin.
		watchedUntil(watchDog, twice, "watched").join(5000);
		// A task that throws is no longer watched either.
		assertThrows(IllegalStateException.class, () -> new CurrentThreadWatchDogRunnable(() -> { throw new IllegalStateException(); }, watchDog).run());
		// Two more periods on another thread: one that is no longer watched is not reported.
		watchedUntil(watchDog, otherTwice, "other");
		assertTrue(otherTwice.await(5, TimeUnit.SECONDS));
		// No third "watched" entry shows that a thread is not reported after it stops watching
		// itself.
		assertEquals(List.of("watched", "watched", "other", "other"), reports);

		// Negative values are rejected by both constructors.
		assertThrows(IllegalArgumentException.class, () -> new CurrentThreadWatchDog(-1, 10));
		assertThrows(IllegalArgumentException.class, () -> new NamedWatchedExecutor(PERIOD_IN_NANOS, -1));
	}

	/** Interrupts the watchdog once it is in the given state; it ends. */
	private static void interruptWhen(CurrentThreadWatchDog watchDog, Thread.State state) throws Exception
	{
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		// Polls until the watchdog thread reaches the wanted state, or until five seconds pass.
		while (watchDog.getState() != state && System.nanoTime() < deadline)
		{
			Thread.yield();
		}
		watchDog.interrupt();
		watchDog.join(5000);
		assertFalse(watchDog.isAlive());
	}

	@Test
	public void anInterruptedWatchDogEndsWhetherSleepingOrIdle() throws Exception
	{
		CurrentThreadWatchDog sleeping = new CurrentThreadWatchDog();
		// With the test thread being watched, the watchdog has a deadline to wait for and sleeps
		// timed.
		sleeping.startWatchingCurrentThread();
		sleeping.start();
		interruptWhen(sleeping, Thread.State.TIMED_WAITING);

		CurrentThreadWatchDog idle = new CurrentThreadWatchDog();
		idle.start();
		// With nothing watched, the watchdog waits without a timeout; an interrupt ends it in this
		// state too.
		interruptWhen(idle, Thread.State.WAITING);
	}
}
