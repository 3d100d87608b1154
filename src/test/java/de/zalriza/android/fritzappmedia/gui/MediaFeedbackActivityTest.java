/*
 * Fills in MediaFeedbackActivity's form by walking its view tree, fires a menu selection and
 * inspects the intent that Robolectric recorded as started. The real ACTION_SEND intent sits
 * inside that one under EXTRA_INTENT, the way a chooser intent carries it. It must hold the typed
 * text and, because the log switch was turned on, a stream extra.
 */
package de.zalriza.android.fritzappmedia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import de.zalriza.fundamentals.logger.Logger;

/** Feedback: the text and, when chosen, the log go to the app the user picks. */
@RunWith(RobolectricTestRunner.class)
public class MediaFeedbackActivityTest {

	@Test
	public void sendsTheTextWithTheLog() throws Exception {
		// Logged before the activity starts, so the logger already holds an entry by the time the
		// form is sent.
		Logger.info("MediaFeedbackActivityTest", "something to report");
		MediaFeedbackActivity activity = Robolectric.buildActivity(MediaFeedbackActivity.class).setup().get();
		// the screen, the form's scroll view, the form: title, send-log switch, text
		ViewGroup scroll = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Children are taken by position, so reordering the title, switch and text in the layout
		// breaks these casts.
		ViewGroup form = (ViewGroup) scroll.getChildAt(0);
		((CompoundButton) form.getChildAt(1)).setChecked(true);
		((EditText) form.getChildAt(2)).setText("It plays");
		// Runs queued main-thread work, so the switch and text changes have been handled before
		// sending.
		ShadowLooper.idleMainLooper();

		// The menu item carries no id set here, so the send is triggered by whatever handling the
		// activity gives this plain item.
		activity.onOptionsItemSelected(new RoboMenuItem());
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("It plays", send.getStringExtra(Intent.EXTRA_TEXT));
		// Only that a log stream is attached is checked, not what it contains.
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(activity.isFinishing());
	}
}
