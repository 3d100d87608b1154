package de.zalriza.android.fritzappmedia.gui;

import android.view.View;

/**
 * Listener, der mit einem Paar von Views in Kenntnis gesetzt wird.
 */
public interface ViewPairListener
{
	/**
	 * Called with two related views at once.
	 */
	public void onViewPair(View firstView, View secondView);
}
