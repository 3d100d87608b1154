/*
 * Checks the sleep-timer dialog that every screen inherits, using an empty subclass of
 * ServiceConnectionBaseActivity. The menu item opens a number picker, and its OK button hands the
 * chosen value to the service while Cancel clears the timer. The test waits until the screen has
 * its MediaService before opening the picker, so that the buttons have a service to act on.
 */
package de.zalriza.android.fritzappmedia.gui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.service.MediaService;

/** The sleep timer from the menu: the picker's OK sets it, its Cancel clears it. */
@RunWith(RobolectricTestRunner.class)
public class ValuePickerDialogFragmentTest {

	/** Any screen of the app: the sleep timer lives in their common base. */
	public static class Screen extends ServiceConnectionBaseActivity {
	}

	/**
	 * Builds the menu item by id alone, since the base activity dispatches on the item's id.
	 */
	private AlertDialog openPicker(Screen screen) {
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_sleep));
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void pickerSetsAndCancelClearsTheTimer() throws Exception {
		MediaService.MediaBinder binder = Services.start();
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		Services.settle(() -> screen.getMediaService() != null);

		AlertDialog picker = openPicker(screen);
		((NumberPicker) picker.findViewById(R.id.picker)).setValue(3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A picker value of 3 has to leave 30 minutes on the service's timer.
		assertEquals(30, binder.getSleepMinutesLeft());

		openPicker(screen).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// -1 is what getSleepMinutesLeft reports when no timer is set.
		assertEquals(-1, binder.getSleepMinutesLeft());
	}
}
