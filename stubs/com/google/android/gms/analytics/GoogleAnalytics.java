/*
 * Stand-in for the analytics service (Google Analytics) with the members TrackingHelper calls.
 * It keeps the app-level opt-out and dry-run flags and hands out the trackers; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<>();
	private int localDispatchPeriod = 1800;
	boolean dryRun;
	boolean optOut;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** Sets the dispatch period in seconds; nothing is dispatched. */
	public void setLocalDispatchPeriod(int localDispatchPeriod) {
		// The library builds a new Tracker each call; this stub reuses one per id.
		this.localDispatchPeriod = localDispatchPeriod;
	}

	/** Switches dry-run mode: hits are recorded but marked as not to be sent. */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	/** Sets the app-level opt-out: while it is set, trackers record no hits. */
	public void setAppOptOut(boolean optOut) {
		this.optOut = optOut;
	}

	public boolean isDryRunEnabled() {
		return dryRun;
	}

	/** The tracker for a tracker id, created on first use. */
	public synchronized Tracker newTracker(String trackerId) {
		Tracker tracker = trackers.get(trackerId);
		if (tracker == null) {
			tracker = new Tracker(this, trackerId);
			trackers.put(trackerId, tracker);
		}
		return tracker;
	}
}
