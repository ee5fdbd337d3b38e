/*
 * Callbacks of an InputStreamLoader load: loadProgressed for each chunk read, then either loaded
 * with all bytes or error with its kind and cause.
 */
package com.elredor.core.util;

public interface InputStreamLoaderListener {
	// ----------------------------------------------------------------------------------------------------
	// Types.
	public enum InputStreamLoaderError
	{
		/**
		 * Reported when the loader's timeout check closed the stream before the failure.
		 */
		ERROR_TIME_OUT,
		ERROR_EXCEPTION
	}  
	
	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public void loaded(InputStreamLoader inputStreamLoader, byte[] data);
	public void error(InputStreamLoader inputStreamLoader, InputStreamLoaderError inputStreamLoaderError, Exception exception);
	public void loadProgressed(InputStreamLoader inputStreamLoader, byte[] chunk, int numberOfBytesRead);
}
