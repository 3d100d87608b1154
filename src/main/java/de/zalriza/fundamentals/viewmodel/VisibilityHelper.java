package de.zalriza.fundamentals.viewmodel;

import android.view.View;

/**
 * Turns the flags of the view models into view visibilities.
 */
public class VisibilityHelper {

	/**
	 * @return VISIBLE for true, GONE for false
	 */
	public static int toVisibility(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden view also takes no space in the layout.
		return visible ? View.VISIBLE : View.GONE;
	}
}
