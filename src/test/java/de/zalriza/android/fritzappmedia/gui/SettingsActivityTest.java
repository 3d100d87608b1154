/*
 * Runs SettingsActivity through one test: the external-player preference, then the about screen's
 * version link, changelog dialog and privacy dialog, and back again. MediaService is started first
 * so that the screen's bind is answered. The helpers look up whichever preference fragment
 * currently fills the content area, and they idle the main looper after each click so that
 * fragment swaps and dialogs are in place before the next lookup.
 */
package de.zalriza.android.fritzappmedia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.tracking.TrackingHelper;

/** Settings with the external player, and about with version, changelog and privacy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private SettingsActivity activity;

	/**
	 * Idles first because opening a nested screen replaces the fragment in android.R.id.content,
	 * and without idling the previous fragment would still be found.
	 */
	private PreferenceFragmentCompat shown() {
		ShadowLooper.idleMainLooper();
		return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private void click(String key) {
		shown().findPreference(key).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsAndAbout() {
		Services.start();
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The preference starts off, so a single click has to turn it on.
		assertFalse(VideoPlayerActivity.isExternalPlayerEnabled());
		click(activity.getString(R.string.pref_external_videoplayer));
		assertTrue(VideoPlayerActivity.isExternalPlayerEnabled());

		click(activity.getString(R.string.prefscreen_about));
		assertEquals(activity.getString(R.string.prefscreen_about), shown().getPreferenceScreen().getKey());

		click(activity.getString(R.string.prefscreen_about_version));
		// The version entry fires an ACTION_VIEW intent whose data is the link string resource.
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(activity.getString(R.string.avm_link), link.getDataString());

		click(activity.getString(R.string.prefscreen_about_changelog));
		String changes = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(changes, changes.startsWith("Version 1.0\n• Browse media servers"));

		click(activity.getString(R.string.prefscreen_about_privacy));
		CheckBox optIn = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.analytics_checkbox);
		// The box starts checked, which means analytics are allowed, so clicking it stores an
		// opt-out.
		assertTrue(optIn.isChecked());
		optIn.performClick();
		assertTrue(TrackingHelper.readOptOutPreference());
		// Opened again, the box shows the stored choice.
		click(activity.getString(R.string.prefscreen_about_privacy));
		assertFalse(((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.analytics_checkbox)).isChecked());

		// Back pops the about fragment, and the main settings screen's root has no key, hence
		// null.
		activity.onBackPressed();
		assertEquals(null, shown().getPreferenceScreen().getKey());
	}
}
