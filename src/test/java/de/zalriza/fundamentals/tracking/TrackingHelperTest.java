/*
 * Sends an event and screen views through the tracking helper and counts the hits on a tracker
 * from the analytics singleton. Hits arrive while tracking is allowed, are dropped once the stored
 * opt-out is set, and arrive again after it is cleared.
 */
package de.zalriza.fundamentals.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tracking, and the user's opt-out that stops it. */
@RunWith(RobolectricTestRunner.class)
public class TrackingHelperTest {

	@Test
	public void optOutIsStoredAndDropsHits() {
		Context context = RuntimeEnvironment.getApplication();
		Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
		// Hits sent before this test are counted first, so every check below compares against that
		// base.
		int before = tracker.hits().size();

		TrackingHelper.trackEvent("category", "action");
		assertEquals(before + 1, tracker.hits().size());
		// The hit at index before is the one just sent, and its ea field carries the event action.
		assertEquals("action", tracker.hits().get(before).get("ea"));

		TrackingHelper.setOptOut(true);
		assertTrue(TrackingHelper.readOptOutPreference());
		TrackingHelper.trackScreen("screen");
		// The count stays at before + 1, so the screen hit sent while opted out was dropped.
		assertEquals(before + 1, tracker.hits().size());

		TrackingHelper.setOptOut(false);
		assertFalse(TrackingHelper.readOptOutPreference());
		TrackingHelper.trackScreen("screen");
		assertEquals(before + 2, tracker.hits().size());
	}

	@Test
	public void optOutIsReported() {
		TrackingHelper.setOptOut(true);
		assertTrue(TrackingHelper.isOptedOut());
	}
}
