/*
 * Builds MessageDialogActivity from its createIntent factory with a title, message and preference
 * key. It then recreates the activity as a configuration change would and presses the dialog's
 * negative button. It checks that one fragment survives the recreation, that the dialog shows the
 * message, and that the button sets the given boolean preference and finishes the activity.
 */
package de.zalriza.android.fritzappmedia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;

/** The Cast format warning shown as a dialog activity, answered with "don't show again". */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogActivityTest {

	@Test
	public void dontShowAgainStoresTheKeyAndCloses() {
		// The key is the real preference name, so the check below can read it back through
		// PrefsHelper with that preference's default resource.
		String key = RuntimeEnvironment.getApplication().getString(R.string.pref_no_cast_warning);
		Intent intent = MessageDialogActivity.createIntent(RuntimeEnvironment.getApplication(), "Format", "Not supported", key);
		ActivityController<MessageDialogActivity> controller = Robolectric.buildActivity(MessageDialogActivity.class, intent).setup();
		// a recreated activity (rotation) shows the restored dialog only
		MessageDialogActivity activity = controller.recreate().get();
		// Exactly one fragment after recreate means the restored dialog was not joined by a
		// second, freshly added one.
		assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Not supported", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs queued main-thread work, so anything the click posted has happened before the
		// preference is read.
		ShadowLooper.idleMainLooper();
		assertTrue(PrefsHelper.getBooleanPref(R.string.pref_no_cast_warning, R.bool.pref_no_cast_warning_default));
		assertTrue(activity.isFinishing());
	}
}
