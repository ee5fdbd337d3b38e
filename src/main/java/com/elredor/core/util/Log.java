/*
 * Maps the engine's four log levels to android.util.Log priorities and writes every message under
 * one tag.
 */
package com.elredor.core.util;

/**
 * The engine's log levels, written to android.util.Log at the matching priority.
 */
public class Log {
	// ----------------------------------------------------------------------------------------------------
	// Constants.
	public final static String TAG = "IDTK";

	// ----------------------------------------------------------------------------------------------------
	// Types.
	public enum LogLevel
	{
		IDTK_LOG_DEBUG(android.util.Log.DEBUG),
		IDTK_LOG_INFO(android.util.Log.INFO),
		IDTK_LOG_WARNING(android.util.Log.WARN),
		IDTK_LOG_ERROR(android.util.Log.ERROR);

		private final int priority;

		private LogLevel(int priority)
		{
			this.priority = priority;
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public static void log(LogLevel logLevel, String message)
	{
		// println takes its priority from the level, so adding a level only needs a new constant.
		android.util.Log.println(logLevel.priority, TAG, message);
	}

	public static void log(LogLevel logLevel, String message, Exception exception)
	{
		// The stack trace is appended after a newline and written as a single entry at the same
		// level.
		log(logLevel, message + "\n" + android.util.Log.getStackTraceString(exception));
	}
}
