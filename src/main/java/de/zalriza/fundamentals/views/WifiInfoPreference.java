/*
 * Adds nothing to the base preference; it only passes the context and layout attributes to its
 * constructor.
 */
package de.zalriza.fundamentals.views;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

public class WifiInfoPreference extends Preference {
	public WifiInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
