/*
 * Stand-in for a crash-reporting kit (Fabric); a kit is started once by Fabric.with.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * No abstract methods, unlike Fabric's Kit.
 */
public abstract class Kit {

	private Context context;

	void start(Context context) {
		this.context = context;
	}
}
