/*
 * Creates threads named by the given string followed by a counter that starts at 1, such as
 * NAMED_THREAD_1, then NAMED_THREAD_2.
 */
package com.elredor.core.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class NamedThreadFactory implements ThreadFactory {
	// ----------------------------------------------------------------------------------------------------
	// Constants.
	public final static String DEFAULT_THREAD_NAME_SUFFIX = "NAMED_THREAD_" ;    
	
	// ----------------------------------------------------------------------------------------------------
	// Attributes.
	private String threadNameSuffix = null;
	/**
	 * AtomicLong keeps the numbers distinct when several threads call newThread at once.
	 */
	private AtomicLong threadIndex = new AtomicLong(1);

	// ----------------------------------------------------------------------------------------------------
	// Constructors.
	public NamedThreadFactory()
	{
		this.threadNameSuffix = DEFAULT_THREAD_NAME_SUFFIX;
	}
	
	public NamedThreadFactory( String threadNameSuffix )
	{
		// Null falls back to the default string.
		this.threadNameSuffix = (threadNameSuffix == null) ? DEFAULT_THREAD_NAME_SUFFIX : threadNameSuffix;
	}
	
	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public Thread newThread(Runnable runnable)
	{
		String threadName = this.threadNameSuffix + this.threadIndex.getAndIncrement();
		return new Thread( runnable, threadName );
	}
}
