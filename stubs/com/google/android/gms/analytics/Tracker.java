/*
 * Stand-in for an analytics tracker (Google Analytics, Tracker) with the members TrackingHelper
 * calls: records the hits it is given, unless the app has opted out; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final String trackerId;
	private final List<Map<String, String>> hits = new ArrayList<>();
	private boolean exceptionReporting;
	private boolean advertisingIdCollection;
	private long sessionTimeout;
	private String screenName;

	Tracker(GoogleAnalytics analytics, String trackerId) {
		this.analytics = analytics;
		this.trackerId = trackerId;
	}

	public void enableExceptionReporting(boolean exceptionReporting) {
		// This only stores the flag; the library's Tracker also installs an uncaught-exception
		// handler that reports crashes.
		this.exceptionReporting = exceptionReporting;
	}

	public void enableAdvertisingIdCollection(boolean advertisingIdCollection) {
		this.advertisingIdCollection = advertisingIdCollection;
	}

	/** Sets the session timeout in seconds. */
	public void setSessionTimeout(long sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	/** Sets the screen name sent with the following hits. */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/** Records one hit with the current screen name and tracker id. */
	public synchronized void send(Map<String, String> params) {
		if (analytics.optOut) {
			return;
		}
		Map<String, String> hit = new HashMap<>(params);
		hit.put("tid", trackerId);
		if (screenName != null) {
			hit.put("cd", screenName);
		}
		hits.add(hit);
	}

	/** The hits recorded so far. */
	public synchronized List<Map<String, String>> hits() {
		return Collections.unmodifiableList(new ArrayList<>(hits));
	}
}
