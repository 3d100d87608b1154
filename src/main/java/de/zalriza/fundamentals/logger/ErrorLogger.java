package de.zalriza.fundamentals.logger;

import android.util.Log;

/**
 * The logcat half of {@link Logger}: writes straight to logcat and never calls back into Logger,
 * so the log writer can use it to report its own failures. Null messages are written as "null".
 */
public class ErrorLogger
{
	private static final String TAG = "ErrorLogger";

	public static void debug(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg, Throwable tr)
	{
		Log.d(tag, String.valueOf(msg), tr);
	}

	public static void info(String tag, String msg)
	{
		Log.i(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg)
	{
		Log.w(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg, Throwable tr)
	{
		Log.w(tag, String.valueOf(msg), tr);
	}

	public static void error(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable tr)
	{
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void logException(String tag, Throwable e)
	{
		// getMessage may be null, and String.valueOf writes it as "null" next to the stack trace.
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}

	public static void log(Throwable e)
	{
		// This overload is for callers without a tag of their own; it uses this class's tag.
		logException(TAG, e);
	}
}
