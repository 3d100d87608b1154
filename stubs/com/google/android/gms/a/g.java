/*
 * Stand-in for the analytics service's dispatcher settings (see e.java); nothing is dispatched.
 */
package com.google.android.gms.a;

public class g {

	private int period = 1800;

	/** Sets the dispatch period in seconds. */
	public void a(int period) {
		this.period = period;
	}
}
