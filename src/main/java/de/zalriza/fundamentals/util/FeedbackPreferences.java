package de.zalriza.fundamentals.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Returns the shared preferences which are used for feedback.
 */
public class FeedbackPreferences
{
	/**
	 * @return App context-based shared preferences
	 */
	public static SharedPreferences getPreferences(Context context)
	{
		// The file name is derived from the application package. For example, a package "x.y" uses
		// "x.y_FEEDBACKPREFS".
		String preferenceNamespace = context.getApplicationContext().getPackageName();
		return context.getSharedPreferences(preferenceNamespace + "_FEEDBACKPREFS", Context.MODE_PRIVATE);
	}
}
