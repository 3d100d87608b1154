/*
 * Stand-in for the analytics hit builders (Google Analytics, HitBuilders) with the members
 * TrackingHelper calls: a screen-view hit and an event hit, each giving the parameter map of its hit.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/** Builds a screen-view hit. */
	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<>();
			// The library's keys start with "&", as "&t"; these do not.
			hit.put("t", "screenview");
			return hit;
		}
	}

	/** Builds an event hit from category, action, label and value. */
	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<>();

		public EventBuilder() {
			hit.put("t", "event");
		}

		public EventBuilder setCategory(String category) {
			hit.put("ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			hit.put("ev", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(hit);
		}
	}
}
