/*
 * Runs as its own thread, checking at a fixed interval how long each watched thread has been
 * inside a watched section and telling listeners when one exceeds a limit. A thread enters by
 * calling startWatchingCurrentThread, which records its name with System.nanoTime and wakes the
 * checker, and leaves with stopWatchingCurrentThread. The watch map, the listener list and the
 * wait/notify handshake all use this object's monitor. The loop ends when the thread is
 * interrupted.
 */
package com.elredor.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CurrentThreadWatchDog extends Thread {
	// ----------------------------------------------------------------------------------------------------
	// Constants.
	public final static String NAME = "CurrentThreadWatchDog";
	
	/**
	 * 15,000,000,000 ns is 15 seconds; with the 100 ms interval, a thread that never stops is
	 * first reported between 15 and about 15.1 seconds after it starts.
	 */
	public static final long DEFAULT_MAX_WATCH_TIME_IN_NANOS = 15000000000L;
	public static final long DEFAULT_CHECK_INTERVAL_TIME_IN_MILLIS = 100;
	
	// ----------------------------------------------------------------------------------------------------
	// Attributes.
	private long checkIntervalTimeInMillis = DEFAULT_CHECK_INTERVAL_TIME_IN_MILLIS;
    private long maxWatchTimeInNanos = DEFAULT_MAX_WATCH_TIME_IN_NANOS;
    private ArrayList<CurrentThreadWatchDogListener> currentThreadWatchDogListeners = new ArrayList<CurrentThreadWatchDogListener>();
	/**
	 * Keyed by thread name, so two live threads with the same name share one entry: the later
	 * start resets its time, and either stop removes it.
	 */
	private HashMap<String,Long> watchedThreads = new HashMap<String,Long>();
	
	// ----------------------------------------------------------------------------------------------------
	// Constructors.
	public CurrentThreadWatchDog(long maxWatchTimeInNanos,long checkIntervalTimeInMillis)
	{
		super(NAME);
		
		// Zero is accepted: a zero max time reports a watched thread on every check, and a zero
		// interval checks again without pausing.
		if (maxWatchTimeInNanos < 0)
		{
			throw new IllegalArgumentException("The max watch time in nanos cannot be negative.");
		}
		if (checkIntervalTimeInMillis < 0)
		{
			throw new IllegalArgumentException("The check interval time in millis cannot be negative.");
		}
		
        this.maxWatchTimeInNanos = maxWatchTimeInNanos;
        this.checkIntervalTimeInMillis = checkIntervalTimeInMillis;
	}
	
	public CurrentThreadWatchDog()
	{
		this(DEFAULT_MAX_WATCH_TIME_IN_NANOS,DEFAULT_CHECK_INTERVAL_TIME_IN_MILLIS);
	}
	
	public CurrentThreadWatchDog(long maxWatchTimeInNanos)
	{
		this( maxWatchTimeInNanos, DEFAULT_CHECK_INTERVAL_TIME_IN_MILLIS );
	}

	// ----------------------------------------------------------------------------------------------------
	// Methods.
    public long getMaxWatchTimeInNanos()
    {
      return this.maxWatchTimeInNanos;
    }
	
    public synchronized void addCurrentThreadWatchDogListener( CurrentThreadWatchDogListener currentThreadWatchDogListener )
	{
		if (currentThreadWatchDogListener == null)
		{
			throw new NullPointerException("The given current thread watch dog listener cannot be null.");
		}
		if (!this.currentThreadWatchDogListeners.contains(currentThreadWatchDogListener))
		{
			this.currentThreadWatchDogListeners.add(currentThreadWatchDogListener);
		}
	}
    
    public synchronized void removeCurrentThreadWatchDogListener( CurrentThreadWatchDogListener currentThreadWatchDogListener ) 
	{
    	this.currentThreadWatchDogListeners.remove(currentThreadWatchDogListener);
	}

    public synchronized void removeAllCurrentThreadWatchDogListeners()
	{
    	this.currentThreadWatchDogListeners.clear();
	}
	
	@Override
	public void run()
	{
		while ( !this.isInterrupted() ) 
		{
			this.check();
			try 
			{
				Thread.sleep( this.checkIntervalTimeInMillis );
			}
			catch (InterruptedException e) 
			{
				// Keeps the interrupt, so the loop ends.
				this.interrupt();
			}
		}
	}

	private synchronized void check()
	{
		// Blocks on this monitor until startWatchingCurrentThread adds an entry and calls notify, or
		// until the thread is interrupted.
		// wait releases the lock, so start and stop calls can proceed meanwhile.
		while ( this.watchedThreads.isEmpty() )
		{
			try 
			{
				this.wait();
			}
			catch (InterruptedException e)
			{
				// Keeps the interrupt, so run ends.
				this.interrupt();
				return;
			}
		}
		
        long currentTimeInNanos = System.nanoTime();
        for(Map.Entry<String,Long> watchedThreadsEntry : this.watchedThreads.entrySet()) 
        {
        	long elapsedTimeInNanos = currentTimeInNanos - watchedThreadsEntry.getValue();

        	// The test is strictly greater, so an elapsed time exactly equal to the limit is not
        	// reported yet.
        	if (elapsedTimeInNanos > this.maxWatchTimeInNanos)
        	{
        		// Resetting the start time means a thread still running is reported again only
        		// after another full max time, not on every check.
        		watchedThreadsEntry.setValue(currentTimeInNanos);
        		// Listeners run on this watchdog thread while it holds the monitor, so start and
        		// stop calls from watched threads block until the listeners return.
        		for(CurrentThreadWatchDogListener currentThreadWatchDogListener : this.currentThreadWatchDogListeners)
        		{
        			currentThreadWatchDogListener.threadWatchTimeHasExpired(this,watchedThreadsEntry.getKey());
        		}  
        	}
        }
	} 
	
	public synchronized void startWatchingCurrentThread()
	{
		this.watchedThreads.put(Thread.currentThread().getName(), System.nanoTime());
		// check is the only waiter on this monitor, so one notify is enough to wake it once the
		// map is no longer empty.
		this.notify();
	} 
	
	public synchronized void stopWatchingCurrentThread()
	{
        // Stopping a thread that is not watched does nothing.
        this.watchedThreads.remove(Thread.currentThread().getName());
	} 
}
