package de.zalriza.fundamentals.util;

import de.zalriza.fundamentals.logger.Logger;

/**
 * This can be useful to use to wrap the default exception handler with a log call.
 * This exception handler will propagate the exception to the handler wrapped.
 * <p>
 * You can use the LoggingExceptionHandler like this:
 * LoggingExceptionHandler applicationExceptionHandler = new LoggingExceptionHandler();
 * Thread.setDefaultUncaughtExceptionHandler(applicationExceptionHandler);
 * <p>
 * In this snippet the exception will be logged and then the default exception handler
 * will react as well.
 * <p>
 * As exceptions are propagated, you can use this handler combined with saving exception
 * information to a file within your own exception handler.
 */
public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Captured once at construction, so this handler must be created before it is installed as the
	 * default; otherwise it would wrap itself.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler;
	private final static String tag = LoggingExceptionHandler.class.getSimpleName();

	public LoggingExceptionHandler()
	{
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		// Logs first and then forwards to the previous handler so its normal behaviour, such as
		// terminating the process, still happens.
		Logger.error(tag, "Uncaught Exception", e);
		Logger.error(tag, "\n\n");
		// Throws NullPointerException if no default handler was set when this instance was
		// constructed.
		this.defaultHandler.uncaughtException(t, e);
	}
}
