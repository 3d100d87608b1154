package de.zalriza.fundamentals.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.util.StringUtils;

import java.util.Map;

/**
 * Assists with collecting information about screens and events on the App via Google Analytics.
 * It manages the tracker object and sends hits, mapping them to convenience methods and additionally
 * verifying that the user has not opted out of sending collecting data.
 * The user's preference is persistently stored in shared preferences.
 * Dispatching hits can be suppressed based on which values are passed to initialise().
 * <p>
 * EXAMPLE USAGE:
 * TrackingHelper.initialise(getApplicationContext(), "UA-00000000-0", false);
 * <p>
 * TrackingHelper.trackScreen("Main Screen");
 * TrackingHelper.trackEvent("SELECT_ITEM", "Select Email");
 */
public class TrackingHelper
{
	private static boolean optedOut = false;

	/**
	 * reports if the user has opted out from collecting analytics.
	 *
	 * @return {@code true} if the user has opted out (collecting analytics disabled),
	 * {@code false} if analytics are enabled.
	 */
	public static boolean isOptedOut()
	{
		return optedOut;
	}

	private static Context appContext;
	private static Tracker tracker;

	/**
	 * Initialises the helper and creates a tracker instance.
	 * This method should be called as early as possible in the App's life cycle.
	 *
	 * @param context the application context
	 * @param trackerId the Google Analytics ID of the tracker
	 * @param dryRun if {@code true} dry run mode is enabled.
	 *               An empty tracker ID enables dry run mode as well.
	 */
	public static void initialise(Context context, String trackerId, boolean dryRun)
	{
		appContext = context;

		// The tracker is created before dispatch is configured and before the opt-out is applied,
		// because every later step calls ensureInitialised(), which throws while the tracker is
		// still null.
		createTracker(trackerId);
		// A null or empty tracker ID forces dry run mode even when dryRun is false.
		configureDispatch(StringUtils.isNullOrEmpty(trackerId) || dryRun);
		// The stored preference is reapplied on each start; it defaults to false, so a fresh
		// install is not opted out.
		setOptOut(readOptOutPreference());
	}

	// If dry run mode should be enabled...
	private static void configureDispatch(boolean dryRun)
	{
		// Nothing is done when dryRun is false, so calling initialise() again with false does not
		// turn off a dry run set earlier.
		if(dryRun)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
			analytics.setLocalDispatchPeriod(0);
			analytics.setDryRun(true);
		}
	}

	// Create the Google Analytics tracker
	private static void createTracker(String trackerId)
	{
		// Only the first call creates a tracker; later calls to initialise() keep the first
		// tracker ID even if a different one is passed.
		if(tracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);

			tracker = analytics.newTracker(trackerId);
			tracker.enableExceptionReporting(true);
			tracker.enableAdvertisingIdCollection(true);
			tracker.setSessionTimeout(300L);
		}
	}

	/**
	 * Reloads and returns the user's opt out preference from the
	 * {@value de.zalriza.fundamentals.tracking.TrackingHelper#preferenceName} stored in shared preferences.
	 *
	 * @return optOut if {@code true} ALL hits will be suppressed,
	 * no information will be collected. If {@code false} data will be collected
	 * and hits sent as usual.
	 */
	public static boolean readOptOutPreference()
	{
		// Throws IllegalStateException if initialise() has not created the tracker and stored the
		// context.
		ensureInitialised();

		SharedPreferences sharedPreferences = appContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(preferenceKey, false);
	}

	/**
	 * Sets the desired preference of the user and notifies the tracker about it.
	 *
	 * @param optOut if {@code true} ALL hits will be suppressed,
	 *               no information will be collected. If {@code false} data will be collected
	 *               and hits sent as usual.
	 */
	public static void setOptOut(boolean optOut)
	{
		ensureInitialised();
		optedOut = optOut;

		if(isOptedOut())
		{
			Logger.debug("Google Analytics disabled.");
			GoogleAnalytics.getInstance(appContext).setAppOptOut(isOptedOut());
		}
		else
		{
			if(!GoogleAnalytics.getInstance(appContext).isDryRunEnabled())
				Logger.debug("Google Analytics enabled.");
			else
				Logger.debug("Google Analytics disabled (dry run).");
		}

		// The preference is written with commit(), which writes synchronously and blocks until
		// the value is stored.
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putBoolean(preferenceKey, optOut);
		prefsEditor.commit();

		GoogleAnalytics.getInstance(appContext).setAppOptOut(optOut);
	}

	private static final String preferenceName = "analytics_preferences";
	private static final String preferenceKey = "tracking_opt_out";

	private static Tracker getTracker()
	{
		ensureInitialised();

		return tracker;
	}

	/**
	 * Records a 'screen' hit for the tracker to collect and also sends it.
	 *
	 * @param name the name of the screen arriving e.g. 'Conversion Screen'.
	 */
	public static void trackScreen(String name)
	{
		// Redundant with getTracker(), which performs the same check.
		ensureInitialised();

		Tracker hitTracker = getTracker();
		hitTracker.setScreenName(name);
		sendHit(hitTracker, new HitBuilders.ScreenViewBuilder().build());

		Logger.debug("Screen: " + name);
	}

	/**
	 * Utility method to record an 'event' hit for the tracker to collect and also send it.
	 *
	 * @param category the category name of the event e.g. 'SELECT_ITEM'.
	 * @param action the short event descriptor e.g. 'Select Amount'.
	 * @param label the label of the selection taken e.g. '€50'.
	 */
	public static void trackEvent(String category, String action, String label)
	{
		ensureInitialised();

		Tracker hitTracker = getTracker();
		sendHit(hitTracker, new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());

		Logger.debug("Event: " + category + " | " + action + " | " + label);
	}

	/**
	 * Utility method to record an 'event' hit for the tracker to collect and also send it.
	 *
	 * @param category The category name of the event e.g. 'SELECT_ITEM'.
	 * @param action The short event descriptor e.g. 'Select Amount'.
	 * @param value The value of the selection taken e.g. '50' (without label or unit).
	 */
	public static void trackEventWithValue(String category, String action, long value)
	{
		ensureInitialised();

		Tracker hitTracker = getTracker();
		sendHit(hitTracker, new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(value).build());

		Logger.debug("Event: " + category + " | " + action + " | " + value);
	}

	/**
	 * Records an 'event' hit for the tracker.
	 *
	 * @param category the category name of the event e.g. 'SELECT_ITEM'.
	 * @param action the short event descriptor e.g. 'Select Amount'.
	 */
	public static void trackEvent(String category, String action)
	{
		ensureInitialised();

		Tracker hitTracker = getTracker();
		sendHit(hitTracker, new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());

		Logger.debug("Event: " + category + " | " + action);
	}

	/**
	 * Hits are dropped here while the static flag reports an opt-out; the tracker is still updated
	 * with the screen name beforehand.
	 */
	private static void sendHit(Tracker hitTracker, Map<String, String> params)
	{
		if(!isOptedOut())
		{
			hitTracker.send(params);
		}
	}

	private static void ensureInitialised()
	{
		// Both fields are needed: the tracker for hits and the context for preferences and the
		// analytics instance.
		if(tracker == null || appContext == null)
		{
			throw new IllegalStateException("Google Analytics was not initialised. Call TrackingHelper.initialise() on App start");
		}
	}
}
