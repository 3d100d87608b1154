package de.zalriza.android.fritzappmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zalriza.fundamentals.tracking.TrackingHelper;

/** The application start that Robolectric runs from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class MediaApplicationTest {

	@Test
	public void startCreatesChannelsAndStartsTrackingAndCrashReporting() {
		// Robolectric has already run the application's onCreate here, so the channels and flags
		// below come from the real start.
		MediaApplication app = (MediaApplication) RuntimeEnvironment.getApplication();
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Each channel is looked up by its id. A changed id makes getNotificationChannel return
		// null, and the test fails with a NullPointerException.
		assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("media_playback").getImportance());
		assertNotNull(manager.getNotificationChannel("media_playback").getDescription());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("cast_warning").getImportance());

		// Tracking is initialised (it throws before), and the user has not opted out, so crash
		// reporting runs.
		assertFalse(TrackingHelper.readOptOutPreference());
		assertTrue(MediaApplication.isCrashlyticsReady());
	}
}
