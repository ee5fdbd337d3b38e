/*
 * Reads all bytes from a stream supplied by an InputStreamProvider into a byte array, run
 * synchronously or asynchronously through a TimeoutExecutor. Progress, the result or an error go
 * to an InputStreamLoaderListener. One inner task does the work, while the provider, listener,
 * stream and read flag live in fields of the loader, so an instance serves one load at a time. The
 * optional timeout works on inactivity: the task's timeout method closes the stream only when no
 * read has completed since its previous call, and an exception after that close is reported as
 * ERROR_TIME_OUT.
 */
package com.elredor.core.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class InputStreamLoader {
	// ----------------------------------------------------------------------------------------------------
	// Attributes.
	private InputStreamProvider inputStreamProvider = null;
	private InputStream inputStream = null;
	private TimeoutExecutor timeoutExecutor;
	private InputStreamLoaderTimeoutExecutableTask executableTask;
	private InputStreamLoaderListener listener;
	private int chunkSize = 1024;
	/**
	 * Set true after each completed read and cleared by the timeout check; false means no read has
	 * finished since the last check.
	 */
	private boolean readFromLastTimeout = false;

	// ----------------------------------------------------------------------------------------------------
	// Constructors.
	public InputStreamLoader() 
	{
		super();
		this.timeoutExecutor = new TimeoutExecutor();
		this.executableTask = new InputStreamLoaderTimeoutExecutableTask();
	}

	// ----------------------------------------------------------------------------------------------------
	// Methods.
	private byte[] load() throws Exception
	{
		// Kept in a field so the timeout task can close it.
		this.inputStream = this.inputStreamProvider.openInputStream();

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] chunk = new byte[this.chunkSize];
		try
		{
			// Cleared before the first read so a flag left true by an earlier load cannot hide a
			// stalled first read.
			this.readFromLastTimeout = false;
			int numberOfBytesRead = this.inputStream.read( chunk );
			this.readFromLastTimeout = true;
			
			while ( numberOfBytesRead != -1 ) 
			{			
				byteArrayOutputStream.write( chunk, 0, numberOfBytesRead );
				// The listener gets the shared chunk buffer, which the next read overwrites; only
				// its first numberOfBytesRead bytes are valid, so it must copy them to keep them.
				// Example with chunk size 1024 and a 2500-byte stream whose reads fill the buffer:
				// calls with 1024, 1024, then 452.
				this.listener.loadProgressed(this, chunk, numberOfBytesRead);
				
				numberOfBytesRead = this.inputStream.read(chunk);
				this.readFromLastTimeout = true;
			}
		}
		finally
		{
			// Closed even when a read or a listener callback throws.
			inputStream.close();
		}
		
		byteArrayOutputStream.flush();
		byte[] data = byteArrayOutputStream.toByteArray();
		
		if ( byteArrayOutputStream != null )
		{
			byteArrayOutputStream.close();
		}
		
		return data;
	}

	private void load( boolean sync, InputStreamProvider inputStreamProvider, InputStreamLoaderListener listener, long timeoutInMillis )
	{
		if ( inputStreamProvider == null )
		{
			throw new NullPointerException("The given input stream provider cannot be null.");
		}
		if ( listener == null )
		{
			throw new NullPointerException("The given input stream loader listener cannot be null.");
		}
		

		this.inputStreamProvider = inputStreamProvider;
		this.listener = listener;
		
		// A timeout of zero or less, such as the -1 passed by the overloads without a timeout,
		// runs the task with no timeout.
		if ( sync )
		{
			if ( timeoutInMillis > 0l )
			{
				this.timeoutExecutor.executeSync( this.executableTask, timeoutInMillis );
			}
			else
			{
				this.timeoutExecutor.executeSync( this.executableTask );				
			}
		}
		else
		{
			if ( timeoutInMillis > 0l )
			{
				this.timeoutExecutor.executeAsync( this.executableTask, timeoutInMillis );
			}
			else
			{
				this.timeoutExecutor.executeAsync( this.executableTask );				
			}
		}
	}

	public void loadSync(InputStreamProvider inputStreamProvider, InputStreamLoaderListener listener)
	{
		this.loadSync(inputStreamProvider, listener, -1);
	}

	public void loadSync(InputStreamProvider inputStreamProvider, InputStreamLoaderListener listener, long timeoutInMillis)
	{
		this.load(true, inputStreamProvider, listener, timeoutInMillis);
	}

	public void loadAsync(InputStreamProvider inputStreamProvider, InputStreamLoaderListener listener)
	{
		this.loadAsync(inputStreamProvider, listener, -1);
	}

	public void loadAsync(InputStreamProvider inputStreamProvider, InputStreamLoaderListener listener, long timeoutInMillis)
	{
		this.load(false, inputStreamProvider, listener, timeoutInMillis);
	}

	public void setChunkSize(int chunkSize)
	{
		// Takes effect on the next load, since load allocates its buffer from this value.
		if ( chunkSize < 1 )
		{
			throw new IllegalArgumentException( "The minimum chunk size must be 1." );
		}

		this.chunkSize = chunkSize;
	}

	// ----------------------------------------------------------------------------------------------------
	// Internals.
	private class InputStreamLoaderTimeoutExecutableTask implements TimeoutExecutableTask {
		private boolean timeout = false;

		@Override
		public boolean timeout()
		{
			boolean result = true;

			try
			{
				// No read completed since the previous call: record the timeout and close the
				// stream, returning true. Otherwise clear the flag so the next call can spot a
				// stall, and return false. If the stream field is still null, the close throws,
				// the catch swallows it, and the timeout stays recorded with true returned.
				if ( !InputStreamLoader.this.readFromLastTimeout )
				{
					this.timeout = true;
					InputStreamLoader.this.inputStream.close();
				}
				else
				{
					InputStreamLoader.this.readFromLastTimeout = false;
					result = false;
				}
			}
			catch ( Exception exception ) 
			{
				// Do nothing.
			}

			return result;
		}

		@Override
		public void run()
		{
			// Each load starts without a timeout.
			this.timeout = false;
			try
			{
				final byte[] data = InputStreamLoader.this.load();
				// An exception thrown by the listener's loaded is caught below and reported
				// through error as well.
				listener.loaded(InputStreamLoader.this, data);
			}
			catch ( Exception exception ) 
			{
				// The timeout flag decides the error kind, so any exception after a timeout close,
				// including one from the listener, counts as ERROR_TIME_OUT.
				if ( this.timeout )
				{
					listener.error(InputStreamLoader.this, InputStreamLoaderListener.InputStreamLoaderError.ERROR_TIME_OUT, exception);
				}
				else
				{
					listener.error(InputStreamLoader.this, InputStreamLoaderListener.InputStreamLoaderError.ERROR_EXCEPTION, exception);
				}
			}
		}  
	}  
}
