package de.zalriza.android.fritzappmedia.prefs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import de.zalriza.android.fritzappmedia.R;

import java.util.List;

/**
 * Collection of static helpers for Prefs
 */
public class AppUtil {

    /**
     * Checks whether the app version has increased since the last app start and saves the current version.
     *
     * @param ctx the context
     * @return false: App started the first time, this app version was seen before or the version could not be read.
     * true: App version has increased since the last app start
     */
    public static boolean hasVersionChanged(Context ctx) {
        // Stays false on the first start, on an unreadable version and on an unchanged or lower
        // version.
        boolean result = false;

        int currentVersion = -1;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            currentVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            de.zalriza.fundamentals.logger.Logger.error("AppUtil", "Cannot retrieve this app's version code.", nnfe);
            return result;
        }

        // On first start the current version is stored without reporting a change, so the change
        // log is not shown on a fresh install.
        if (!PrefsHelper.hasPref(R.string.pref_last_changelog)) {
            // do not show the change log on first start
            PrefsHelper.setIntPref(R.string.pref_last_changelog, currentVersion);
        } else {
            int lastChangelogVersion = PrefsHelper.getIntPref(R.string.pref_last_changelog, R.integer.pref_last_changelog_default);
            // The current version is stored before comparing, so a change is reported only once
            // per upgrade; a downgrade just records the lower version.
            PrefsHelper.setIntPref(R.string.pref_last_changelog, currentVersion);

            if (lastChangelogVersion < currentVersion) {
                // show the change log once for the current version
                result = true;
            }
        }
        return result;
    }

    public static boolean isIntroPending() {
        return !PrefsHelper.getBooleanPref(R.string.pref_intro_shown, R.bool.pref_intro_shown_default);
    }

    public static boolean isAppForeground(@NonNull Context ctx) {
        boolean res;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // the process state is only queried on P and later
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            // Only the first entry of the process list is checked; an empty list would throw.
            res = appProcesses != null && appProcesses.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } else {
            // assume that our app has the foreground
            res = true;
        }
        return res;
    }
}
