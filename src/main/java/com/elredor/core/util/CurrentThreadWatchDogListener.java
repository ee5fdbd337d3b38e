/*
 * Callback run on the watchdog thread, under its lock, when a watched thread name exceeds its
 * time.
 */
package com.elredor.core.util;

public interface CurrentThreadWatchDogListener {
	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public void threadWatchTimeHasExpired( CurrentThreadWatchDog currentThreadWatchDog, String threadName );
}
