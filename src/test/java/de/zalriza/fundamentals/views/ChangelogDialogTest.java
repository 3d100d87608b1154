/*
 * Starts the main screen with the stored changelog marker set back to zero and checks that a
 * dialog lists what is new.
 */
package de.zalriza.fundamentals.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.gui.MainActivity;
import de.zalriza.android.fritzappmedia.gui.Services;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;

/** After an update the main screen shows what is new, read from the changelog. */
@RunWith(RobolectricTestRunner.class)
public class ChangelogDialogTest {

	@Test
	public void mainScreenShowsWhatsNewAfterAnUpdate() {
		// The intro is marked as shown and the last changelog as 0, so the current version counts
		// as unseen.
		PrefsHelper.setBooleanPref(R.string.pref_intro_shown, true);
		PrefsHelper.setIntPref(R.string.pref_last_changelog, 0);
		Services.start();
		Robolectric.buildActivity(MainActivity.class).setup();

		// Robolectric returns the most recently created alert dialog, which here is the changelog
		// dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Neu in dieser Version", shadowOf(dialog).getTitle().toString());
		// The changes are read from the dialog's standard message view.
		String changes = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// Only the start is checked: the version header, then the first bullet line.
		assertTrue(changes, changes.startsWith("Version 1.0\n• Browse media servers"));
	}
}
