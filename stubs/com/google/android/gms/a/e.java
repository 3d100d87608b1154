/*
 * Stand-in for the analytics service (Google Analytics) under the name TrackingHelper calls it.
 * It keeps the app-level opt-out and dry-run flags and hands out the trackers; nothing is sent.
 */
package com.google.android.gms.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class e {

	private static e instance;

	private final Map<String, i> trackers = new HashMap<>();
	private final g dispatcher = new g();
	boolean dryRun;
	boolean optOut;

	public static synchronized e a(Context context) {
		if (instance == null) {
			instance = new e();
		}
		return instance;
	}

	/** The dispatcher settings; {@code a(int)} is the dispatch period. */
	public g g() {
		return dispatcher;
	}

	/** Switches dry-run mode: hits are recorded but marked as not to be sent. */
	public void a(boolean dryRun) {
		this.dryRun = dryRun;
	}

	/** Sets the app-level opt-out: while it is set, trackers record no hits. */
	public void b(boolean optOut) {
		this.optOut = optOut;
	}

	public boolean e() {
		return dryRun;
	}

	/** The tracker for a tracker id, created on first use. */
	public synchronized i a(String trackerId) {
		i tracker = trackers.get(trackerId);
		if (tracker == null) {
			tracker = new i(this, trackerId);
			trackers.put(trackerId, tracker);
		}
		return tracker;
	}
}
