/*
 * Starts the media service, waits for its debug options, opens SettingsActivity and clicks the
 * last preference, whose intent opens DebugOptionsActivity. Toggling the first checkbox there must
 * flip the binder's option with the same title.
 */
package de.zalriza.android.fritzappmedia.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.zalriza.android.fritzappmedia.service.MediaService;

/** The settings offer the service's debug options; each switches a debug label. */
@RunWith(RobolectricTestRunner.class)
public class DebugOptionsActivityTest {

	private static PreferenceScreen screenOf(FragmentActivity activity) {
		// The cast assumes the activity hosts a PreferenceFragmentCompat in android.R.id.content.
		return ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
	}

	@Test
	public void debugEntryOpensTheOptionsWhichSwitchTheLabels() throws Exception {
		MediaService.MediaBinder binder = Services.start();
		Services.settle(() -> binder.getDebugOptions() != null && !binder.getDebugOptions().isEmpty());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceScreen screen = screenOf(settings);
		// Waits until the last preference has an intent; performClick then starts it, and
		// Robolectric records it as the next started activity.
		Services.settle(() -> screen.getPreference(screen.getPreferenceCount() - 1).getIntent() != null);
		screen.getPreference(screen.getPreferenceCount() - 1).performClick();

		Intent open = shadowOf(settings).getNextStartedActivity();
		DebugOptionsActivity debug = Robolectric.buildActivity(DebugOptionsActivity.class, open).setup().get();
		// One preference is expected for each debug option.
		Services.settle(() -> screenOf(debug).getPreferenceCount() == binder.getDebugOptions().size());
		CheckBoxPreference option = (CheckBoxPreference) screenOf(debug).getPreference(0);
		boolean before = option.isChecked();
		option.performClick();
		// The option is looked up by the checkbox's title, so titles and option keys must match.
		assertEquals(!before, binder.getDebugOptions().getBoolean(option.getTitle().toString()));
	}
}
