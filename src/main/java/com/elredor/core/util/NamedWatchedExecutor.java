/*
 * Starts a CurrentThreadWatchDog whose only listener logs a warning, then builds a fixed pool
 * whose threads come from a NamedThreadFactory. Every submitted Runnable is wrapped in a
 * CurrentThreadWatchDogRunnable, so the watchdog times it on its pool thread under that thread's
 * name.
 */
package com.elredor.core.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The {@link NamedWatchedExecutor} class is an executor that runs {@link Runnable} objects on named threads
 * watched by a {@link CurrentThreadWatchDog}.
 */
public class NamedWatchedExecutor {
	// ----------------------------------------------------------------------------------------------------
	// Attributes.
	private Executor executor = null;
	private CurrentThreadWatchDog currentThreadWatchDog = null;

	// ----------------------------------------------------------------------------------------------------
	// Constructors.
	public NamedWatchedExecutor( String threadNameSuffix, long maxWatchTimeInNanos, long checkIntervalTimeInMillis )
	{
		// Observe that the handler is added before starting the thread.
		this.currentThreadWatchDog = new CurrentThreadWatchDog( maxWatchTimeInNanos, checkIntervalTimeInMillis );
		this.currentThreadWatchDog.addCurrentThreadWatchDogListener( new WarningCurrentThreadWatchDogListener() );
		this.currentThreadWatchDog.start();

		// One thread per available processor, such as four on a four-core device; further
		// runnables wait in the pool's unbounded queue.
		this.executor = Executors.newFixedThreadPool( Runtime.getRuntime().availableProcessors(),
			new NamedThreadFactory(threadNameSuffix) );
	}

	public NamedWatchedExecutor()
	{
		// Defaults: a 15 second limit, 100 ms checks and the default thread names.
		this( NamedThreadFactory.DEFAULT_THREAD_NAME_SUFFIX, CurrentThreadWatchDog.DEFAULT_MAX_WATCH_TIME_IN_NANOS, CurrentThreadWatchDog.DEFAULT_CHECK_INTERVAL_TIME_IN_MILLIS );
	}
	
	public NamedWatchedExecutor( String threadNameSuffix )
	{
		this( threadNameSuffix, CurrentThreadWatchDog.DEFAULT_MAX_WATCH_TIME_IN_NANOS, CurrentThreadWatchDog.DEFAULT_CHECK_INTERVAL_TIME_IN_MILLIS );
	}
	
	public NamedWatchedExecutor( long maxWatchTimeInNanos )
	{
		this( NamedThreadFactory.DEFAULT_THREAD_NAME_SUFFIX, maxWatchTimeInNanos, CurrentThreadWatchDog.DEFAULT_CHECK_INTERVAL_TIME_IN_MILLIS );
	}
	
	public NamedWatchedExecutor( long maxWatchTimeInNanos, long checkIntervalTimeInMillis )
	{
		this( NamedThreadFactory.DEFAULT_THREAD_NAME_SUFFIX, maxWatchTimeInNanos, checkIntervalTimeInMillis );
	}
	
	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public void execute( Runnable runnable )
	{
		// A new wrapper for each call, since each wrapper can run only once.
		this.executor.execute(new CurrentThreadWatchDogRunnable(runnable, this.currentThreadWatchDog));
	}

	// ----------------------------------------------------------------------------------------------------
	// Internals.
	private class WarningCurrentThreadWatchDogListener implements CurrentThreadWatchDogListener
	{
		/**
		 * Called on the watchdog thread; it only logs, and the slow runnable keeps running.
		 */
		public void threadWatchTimeHasExpired( CurrentThreadWatchDog currentThreadWatchDog, String threadName )
		{
			Log.log(Log.LogLevel.IDTK_LOG_WARNING, "WARNING: The thread '" + threadName + "' has expired it's time for execution. This message is just a reminder because maybe this is the behavior you are expecting." );
		}
	}
}
