package de.zalriza.fundamentals.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Date formats are not thread-safe, so each thread has to use its own format object.
 * This cache keeps the created format objects per thread and pattern:
 * <code>DateFormatCache.getInstance().getFormat(..pattern..)</code>
 * <p>
 * If a format with exactly the same pattern has already been created on the current thread,
 * the existing instance is reused.
 */
public class DateFormatCache
{
	/**
	 * One shared cache object; the formats it holds are still kept separately for each thread.
	 */
	private static final DateFormatCache instance = new DateFormatCache(); // singleton

	public static DateFormatCache getInstance()
	{
		return instance;
	}

	/**
	 * One HashMap per thread, so no synchronisation is needed.
	 */
	protected ThreadLocal<Map<String, DateFormat>> formatsByThread = new ThreadLocal<Map<String, DateFormat>>()
	{
		@Override
		protected Map<String, DateFormat> initialValue()
		{
			// Each thread gets its own map on first access, so a format created on one thread is
			// never returned on another.
			return createMap();
		}

		protected Map<String, DateFormat> createMap()
		{
			return new HashMap<String, DateFormat>();
		}
	};

	protected DateFormat createFormat(String pattern)
	{
		// The locale is fixed when a format is first created; a later change of the default locale
		// does not affect formats already cached under the same pattern.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		putFormat(pattern, format);
		return format;
	}

	public DateFormat putFormat(String pattern, DateFormat format)
	{
		// Stores into the calling thread's map only, replaces any format already cached for that
		// pattern, and returns the format it replaced, or null.
		return formatsByThread.get().put(pattern, format);
	}

	/**
	 * @param pattern The date format pattern
	 * @return Either the cached format or a new one
	 */
	public DateFormat getFormat(String pattern)
	{
		DateFormat format;
		Map<String, DateFormat> formats = formatsByThread.get();
		if((format = formats.get(pattern)) == null)
			format = createFormat(pattern);

		return format;
	}
}
