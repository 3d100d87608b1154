/*
 * Sets up the app when its process starts. It stores the application context in a static field
 * and, on API 26 and later, registers two notification channels. It then sets up logging, device
 * info, a default uncaught-exception handler, preferences and tracking, and finally starts
 * Crashlytics. initCrashlytics is static and reads that stored context, so it only works once
 * onCreate has set it. Calling it again does nothing while Fabric is already initialized.
 */
package de.zalriza.android.fritzappmedia;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDexApplication;

import com.b.a.a;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.tracking.TrackingHelper;
import de.zalriza.fundamentals.util.LoggingExceptionHandler;
import de.zalriza.fundamentals.util.StringUtils;

import io.fabric.sdk.android.Fabric;

public class MediaApplication extends MultiDexApplication {

	@SuppressLint("StaticFieldLeak")
	private static Context appContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The context must be stored before the channels are created and before initCrashlytics
		// runs, because both read this static field.
		appContext = getApplicationContext();

		// NotificationChannel only exists from API 26 (O); older versions post notifications
		// without channels.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Playback channel: low importance so it makes no sound, no badge, and full content is
			// shown on the lock screen.
			createNotificationChannel(
					"media_playback",
					appContext.getString(R.string.notification_channel_name_playback),
					appContext.getString(R.string.notification_channel_description_playback),
					false,
					NotificationManager.IMPORTANCE_LOW,
					Notification.VISIBILITY_PUBLIC
			);
			// Cast warning channel: high importance with a badge and private lock-screen
			// visibility; the empty description makes createNotificationChannel skip
			// setDescription.
			createNotificationChannel(
					"cast_warning",
					appContext.getString(R.string.notification_channel_name_cast_warning),
					"",
					true,
					NotificationManager.IMPORTANCE_HIGH,
					Notification.VISIBILITY_PRIVATE
			);
		}

		a.a(this);

		// Initialize our logger
		Logger.getInstance(getApplicationContext());

		// initialize the global DeviceInfo
		de.zalriza.fundamentals.util.DeviceInfo.init(getApplicationContext());

		// initialize and define an exception handler
		Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler());
		
		// Must run before any PrefsHelper accessor, since those throw IllegalStateException until
		// init has stored a context.
		PrefsHelper.init(this);
		TrackingHelper.initialise(getApplicationContext(), "UA-XXXXXXXX-X", false);

		initCrashlytics();
	}

	public static boolean isCrashlyticsReady() {
		return Fabric.isInitialized();
	}

	public static void initCrashlytics() {
		// Starts Fabric only if it is not yet running and the opt-out preference is not set, so
		// repeated calls never start it twice.
		if (!Fabric.isInitialized() && !TrackingHelper.readOptOutPreference()) {
			Fabric.with(appContext, new Crashlytics(), new CrashlyticsNdk());
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createNotificationChannel(final String channelId, final String channelName, final String channelDescription,
										   final Boolean showBadge, final int importance, final int lockscreenVisibility) {

		// Takes the application context of the stored static context rather than using this
		// instance directly.
		final Context appContext = this.appContext.getApplicationContext();
		final NotificationChannel notificationChannel = new NotificationChannel(
				channelId,
				channelName,
				importance
		);
		notificationChannel.setLockscreenVisibility(lockscreenVisibility);
		notificationChannel.setShowBadge(showBadge);
		if (!StringUtils.isNullOrEmpty(channelDescription)) {
			notificationChannel.setDescription(channelDescription);
		}

		// If the manager is null the channel is silently not registered.
		final NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
}
