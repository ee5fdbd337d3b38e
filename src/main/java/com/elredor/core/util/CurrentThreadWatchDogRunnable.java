/*
 * Wraps a Runnable so the thread running it is watched by the given CurrentThreadWatchDog for
 * exactly the duration of its run.
 */
package com.elredor.core.util;

public class CurrentThreadWatchDogRunnable implements Runnable {
	// ----------------------------------------------------------------------------------------------------
	// Attributes.
	private Runnable runnable = null;
	private CurrentThreadWatchDog currentThreadWatchDog = null;
	
	// ----------------------------------------------------------------------------------------------------
	// Constructors.
	public CurrentThreadWatchDogRunnable( Runnable runnable, CurrentThreadWatchDog currentThreadWatchDog )
	{
		if (runnable == null)
		{
			throw new NullPointerException("The runnable cannot be null.");
		}
		if (currentThreadWatchDog == null)
		{
			throw new NullPointerException("The current thread watch dog cannot be null.");
		}
		
		this.runnable = runnable;
		this.currentThreadWatchDog = currentThreadWatchDog;
	} 
	
	@Override
	public void run()
	{
		this.currentThreadWatchDog.startWatchingCurrentThread();
		try
		{
			this.runnable.run();
		}
		finally
		{
			// Placed in finally so the thread stops being watched even when the wrapped runnable
			// throws.
			this.currentThreadWatchDog.stopWatchingCurrentThread();
		}
		// Dropping both references makes the wrapper single-use: a second run fails on the null
		// watchdog. These lines are skipped when the runnable throws.
		this.currentThreadWatchDog = null;
		this.runnable = null;
	}
	
}
