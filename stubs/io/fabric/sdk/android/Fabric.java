/*
 * Stand-in for the crash-reporting service (Fabric): with() starts the given kits once and
 * isInitialized() tells whether that has happened. No report is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private static Fabric instance;

	private final Kit[] kits;

	private Fabric(Kit[] kits) {
		this.kits = kits;
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (instance == null) {
			for (Kit kit : kits) {
				// Runs synchronously, unlike Fabric's background kit startup.
				kit.start(context.getApplicationContext());
			}
			instance = new Fabric(kits);
		}
		return instance;
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}
}
