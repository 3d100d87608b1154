/*
 * Stand-in for the crash-reporting kit (Crashlytics) that Fabric.with starts.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
