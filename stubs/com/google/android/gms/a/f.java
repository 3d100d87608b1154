/*
 * Stand-in for the analytics hit builders (Google Analytics): a screen hit (a) and an event hit
 * (b), each giving the parameter map of its hit.
 */
package com.google.android.gms.a;

import java.util.HashMap;
import java.util.Map;

public class f {

	/** Builds a screen-view hit. */
	public static class a {
		public Map<String, String> a() {
			Map<String, String> hit = new HashMap<>();
			hit.put("t", "screenview");
			return hit;
		}
	}

	/** Builds an event hit from category, action, label and value. */
	public static class b {
		private final Map<String, String> hit = new HashMap<>();

		public b() {
			hit.put("t", "event");
		}

		public b a(String category) {
			hit.put("ec", category);
			return this;
		}

		public b b(String action) {
			hit.put("ea", action);
			return this;
		}

		public b c(String label) {
			hit.put("el", label);
			return this;
		}

		public b a(long value) {
			hit.put("ev", Long.toString(value));
			return this;
		}

		public Map<String, String> a() {
			return new HashMap<>(hit);
		}
	}
}
