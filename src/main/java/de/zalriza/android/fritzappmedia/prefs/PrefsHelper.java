/*
 * Reads and writes the default SharedPreferences, using string resource ids as keys and boolean or
 * integer resources as defaults. init stores an application context in a static field. Every
 * accessor first calls checkInitialized, so any call before init throws IllegalStateException.
 * Writes use apply, which saves in the background without reporting failure.
 */
package de.zalriza.android.fritzappmedia.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * Collection of static helpers for easier access to Prefs
 */
public class PrefsHelper {
    
    /**
     * Holds the application context, not the caller's context, so no Activity is kept alive by
     * this static field.
     */
    private static Context context = null;

    /**
     * Intended for Application onCreate method
     * @param context any context; its application context is stored
     */
    public static void init(Context context) {
    	PrefsHelper.context = context.getApplicationContext();
    }

    /**
     * @return the application context stored by init
     */
    public static Context getContext() {
        return context;
    }

    public static boolean hasPref(int stringId) {
        checkInitialized();
        // The key is resolved through the string resource, so callers pass R.string ids rather
        // than literal key names.
        return getPrefs().contains(context.getString(stringId));
    }

    public static boolean getBooleanPref(int keyId, int defaultId) {
    	checkInitialized();
        return getPrefs().getBoolean(context.getString(keyId), context.getResources().getBoolean(defaultId));
    }

    public static void setBooleanPref(int keyId, boolean value) {
    	checkInitialized();
        getPrefs().edit().putBoolean(context.getString(keyId), value).apply();
    }

    public static int getIntPref(int keyId, int defaultId) {
    	checkInitialized();
        return getPrefs().getInt(context.getString(keyId), context.getResources().getInteger(defaultId));
    }

    public static void setIntPref(int keyId, int value) {
    	checkInitialized();
        getPrefs().edit().putInt(context.getString(keyId), value).apply();
    }

    public static long getLongPref(int keyId, int defaultId) {
    	checkInitialized();
        // The default is read with getInteger, so a long default can only hold an int-range value.
        return getPrefs().getLong(context.getString(keyId), context.getResources().getInteger(defaultId));
    }

    public static void setLongPref(int keyId, long value) {
    	checkInitialized();
        getPrefs().edit().putLong(context.getString(keyId), value).apply();
    }

    public static String getStringPref(int keyId) {
    	checkInitialized();
        // There is no default resource here; an absent key returns null.
        return getPrefs().getString(context.getString(keyId), null);
    }

    public static void setStringPref(int keyId, String value) {
    	checkInitialized();
        getPrefs().edit().putString(context.getString(keyId), value).apply();
    }

    public static void removePref(int keyId) {
    	checkInitialized();
        getPrefs().edit().remove(context.getString(keyId)).apply();
    }

    private static void checkInitialized() {
        if (context == null) {
            throw new IllegalStateException("PrefsHelper not initialized.");
        }
    }

    private static SharedPreferences getPrefs() {
    	// Looked up again on each call instead of being cached in a field.
    	return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
