/*
 * Logs its message at debug level with the name of the thread running it, then flushes standard
 * output.
 */
package com.elredor.core.util;

public class SystemOutRunnable implements Runnable {
	private String message = null;
	public SystemOutRunnable( String message )
	{
		this.message = message ;
	}
	
	@Override
	public void run()
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, this.message + " Thread = " + Thread.currentThread().getName() );
		System.out.flush();
	}
}
