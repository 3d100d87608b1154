package de.zalriza.fundamentals.util;

import android.support.annotation.Nullable;

/**
 * Some useful functions for string handling
 */
public class StringUtils
{
	/**
	 * Checks whether <code>text</code> is null or empty.
	 *
	 * @param text may be null
	 * @return true if <code>text</code> is null or empty, false otherwise
	 */
	public static boolean isNullOrEmpty(@Nullable CharSequence text)
	{
		// Returns false for whitespace-only text, since only the length is checked.
		return text == null || text.length() == 0;
	}
}
