package de.zalriza.fundamentals.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import de.zalriza.fundamentals.AppResources;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Contains static methods for generating formatted date and time strings for
 * the users locale and current settings of 12/24 hour display.
 * Date formatting is based on DateFormat.getLongDateFormat(Context context).
 * Time formatting is based on the DateFormat.getBestDateTimePattern(...)
 * and appends a special suffix in 24h mode.
 */
public class TimeFormats
{
	/**
	 * Builds a time format from the base format matching the user's 12/24 hour setting.
	 * In 24 hour mode the 24h suffix is appended if requested.
	 */
	@NonNull
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static DateFormat createTimeFormat(
			@NonNull Context context,
			@NonNull String baseFormat24h,
			@NonNull String baseFormat12h,
			boolean useAppended24hSuffix)
	{
		// The default locale is read on each call, so a locale change takes effect the next time a
		// format is built.
		Locale locale = Locale.getDefault();

		String baseFormat;
		// Follows the user's 12/24 hour system setting instead of the locale default.
		boolean set24Hour = android.text.format.DateFormat.is24HourFormat(context); // of the user's settings
		if(set24Hour)
		{
			baseFormat = android.text.format.DateFormat.getBestDateTimePattern(locale, baseFormat24h);
		}
		else
		{
			baseFormat = android.text.format.DateFormat.getBestDateTimePattern(locale, baseFormat12h);
		}

		String resultFormat;
		if(set24Hour && useAppended24hSuffix) // add the special 24h suffix
		{
			// The suffix is appended to the localised pattern as given, so any letters in it are
			// read as pattern characters unless the resource quotes them.
			String timeSuffix24 = context.getString(AppResources.Strings.time_suffix_24h_short);
			resultFormat = baseFormat + timeSuffix24;
		}
		else
		{
			resultFormat = baseFormat;
		}

		return new SimpleDateFormat(resultFormat, locale);
	}

	/**
	 * @return A TimeFormat with short strings. If 24 hour format is set,
	 * then a special suffix replaces the default "am" or "pm" (missing in 24h locales).
	 */
	@NonNull
	public static DateFormat getShortTimeFormat(@NonNull Context context)
	{
		// getBestDateTimePattern needs API 18; older devices fall back to the locale's default
		// time format without the 24h suffix.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			String format24h = context.getString(AppResources.Strings.time_format_24h_short);
			String format12h = context.getString(AppResources.Strings.time_format_12h_short);
			return createTimeFormat(context, format24h, format12h, true);
		}
		else
			return DateFormat.getTimeInstance(DateFormat.SHORT);
	}

	/**
	 * @return A TimeFormat with medium strings. If 24 hour format is set,
	 * then a special suffix replaces the default "am" or "pm" (missing in 24h locales).
	 */
	@NonNull
	public static DateFormat getMediumTimeFormat(@NonNull Context context)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			String format24h = context.getString(AppResources.Strings.time_format_24h_medium);
			String format12h = context.getString(AppResources.Strings.time_format_12h_medium);
			return createTimeFormat(context, format24h, format12h, true);
		}
		else
			return DateFormat.getTimeInstance(DateFormat.MEDIUM);
	}

	public enum FormatType
	{
		DATE,
		TIME_SHORT,
		TIME_MEDIUM   // E.g. day, time and date can be all joined by passing FormatType.DATE and FormatType.TIME_MEDIUM.
	}

	/**
	 * Formats the given time with each of the given format types, joined by spaces.
	 *
	 * @param date   The time in Unix milliseconds
	 * @param format See the FormatType object.
	 * @return the formatted parts joined by spaces
	 */
	public static String formatDateTime(@NonNull Context context, long date, FormatType... format)
	{
		// At least one format type is required; calling with no arguments throws.
		if(format == null || format.length == 0)
			throw new IllegalArgumentException();

		StringBuilder resultSB = new StringBuilder();
		// Each part is built from a fresh format, so parts follow the current locale and 12/24
		// hour setting. For example, DATE then TIME_SHORT gives the date, one space, then the
		// time.
		for(int n = 0; n < format.length; n++)
		{
			FormatType formatType = format[n];
			switch(formatType)
			{
				case DATE:
					resultSB.append(android.text.format.DateFormat.getLongDateFormat(context).format(new Date(date)));
					break;
				case TIME_SHORT:
					resultSB.append(getShortTimeFormat(context).format(new Date(date)));
					break;
				case TIME_MEDIUM:
					resultSB.append(getMediumTimeFormat(context).format(new Date(date)));
					break;
			}

			// Adds a separator only between parts, so there is no trailing space.
			if(n < format.length - 1)
				resultSB.append(" ");
		}

		return resultSB.toString();
	}
}
