/*
 * Runs SystemOutRunnable on a thread named "worker". It then checks through ShadowLog that the
 * message is logged at debug level under Log.TAG, followed by the running thread's name.
 */
package com.elredor.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SystemOutRunnableTest {
	@Test
	public void logsTheMessageWithItsThreadName() throws Exception
	{
		Thread thread = new Thread(new SystemOutRunnable("hello"), "worker");
		thread.start();
		// Joining makes sure the log entry exists before it is read.
		thread.join();

		ShadowLog.LogItem item = ShadowLog.getLogsForTag(Log.TAG).get(0);
		assertEquals(android.util.Log.DEBUG, item.type);
		assertEquals("hello Thread = worker", item.msg);
	}
}
