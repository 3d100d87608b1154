/*
 * Stand-in for the native crash-reporting kit (Crashlytics NDK) that Fabric.with starts.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
