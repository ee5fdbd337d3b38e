/*
 * Drives InputStreamLoader with a recording listener. It covers synchronous and asynchronous loads
 * of a ten-byte array, a timeout on a stream that stops producing, and failing or invalid
 * arguments. Progress arrives once per chunk, and each load ends in loaded or error. Either ending
 * counts down the Result latch, so asynchronous checks can wait for the end.
 */
package com.elredor.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InputStreamLoaderTest {
	/**
	 * Ten bytes, so a chunk size of 4 splits them into reads of 4, 4 and 2.
	 */
	private static final byte[] DATA = "0123456789".getBytes();

	/** Records what a load reports; done counts down when it ends. */
	private static class Result implements InputStreamLoaderListener
	{
		List<Integer> progress = new ArrayList<Integer>();
		byte[] data;
		InputStreamLoaderError error;
		/**
		 * Set only in loaded, to show on which thread an asynchronous result is delivered.
		 */
		Thread thread;
		CountDownLatch done = new CountDownLatch(1);

		@Override
		public void loaded(InputStreamLoader inputStreamLoader, byte[] data)
		{
			this.data = data;
			this.thread = Thread.currentThread();
			this.done.countDown();
		}

		@Override
		public void error(InputStreamLoader inputStreamLoader, InputStreamLoaderError inputStreamLoaderError, Exception exception)
		{
			this.error = inputStreamLoaderError;
			this.done.countDown();
		}

		@Override
		public void loadProgressed(InputStreamLoader inputStreamLoader, byte[] chunk, int numberOfBytesRead)
		{
			this.progress.add(numberOfBytesRead);
		}
	}

	@Test
	public void loadsEveryByteChunkByChunk() throws Exception
	{
		InputStreamLoader loader = new InputStreamLoader();
		loader.setChunkSize(4);
		Result sync = new Result();
		loader.loadSync(() -> new ByteArrayInputStream(DATA), sync);
		assertArrayEquals(DATA, sync.data);
		// Ten bytes at chunk size 4 are reported as 4, 4, then the remaining 2.
		assertEquals(List.of(4, 4, 2), sync.progress);

		Result async = new Result();
		loader.loadAsync(() -> new ByteArrayInputStream(DATA), async, 1000);
		assertTrue(async.done.await(5, TimeUnit.SECONDS));
		assertArrayEquals(DATA, async.data);
		// The asynchronous result arrives on a thread other than the test thread.
		assertNotSame(Thread.currentThread(), async.thread);
	}

	@Test
	public void aStreamThatStallsAfterDeliveringTimesOut() throws Exception
	{
		// Delivers at once, then blocks until the loader closes it.
		CountDownLatch closed = new CountDownLatch(1);
		// If the loader did not close this stream, the second read would block forever and the
		// five-second wait would fail.
		InputStream stalling = new InputStream()
		{
			private boolean delivered = false;

			@Override
			public int read() throws IOException
			{
				if (!this.delivered)
				{
					this.delivered = true;
					return 1;
				}
				try
				{
					closed.await();
				}
				catch (InterruptedException e)
				{
				}
				throw new IOException("closed");
			}

			@Override
			public void close()
			{
				closed.countDown();
			}
		};
		InputStreamLoader loader = new InputStreamLoader();
		// A chunk size of 1 lets the first byte complete a chunk before the stream stalls.
		loader.setChunkSize(1);
		Result result = new Result();
		loader.loadAsync(() -> stalling, result, 1000);
		assertTrue(result.done.await(5, TimeUnit.SECONDS));
		// The IOException thrown after close is reported as a time-out, not as an exception.
		assertEquals(InputStreamLoaderListener.InputStreamLoaderError.ERROR_TIME_OUT, result.error);
	}

	@Test
	public void failuresAndBadArguments()
	{
		InputStreamLoader loader = new InputStreamLoader();
		Result result = new Result();
		// A supplier that throws is reported through the listener instead of propagating out of
		// loadSync.
		loader.loadSync(() -> { throw new IOException("no stream"); }, result);
		assertEquals(InputStreamLoaderListener.InputStreamLoaderError.ERROR_EXCEPTION, result.error);

		assertThrows(NullPointerException.class, () -> loader.loadSync(null, new Result()));
		assertThrows(NullPointerException.class, () -> loader.loadAsync(() -> new ByteArrayInputStream(DATA), null));
		// A chunk size of zero is rejected before any load starts.
		assertThrows(IllegalArgumentException.class, () -> loader.setChunkSize(0));
	}
}
