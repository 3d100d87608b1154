/*
 * Starts the main screen playing the first of three tracks and sends media key-down events to the
 * activity. Through the shared Screens.binder it checks that next moves to "b", previous goes back
 * to "a", and play/pause pauses. Only ACTION_DOWN events are sent; no key-up follows.
 */
package de.zalriza.android.fritzappmedia.gui;

import static de.zalriza.android.fritzappmedia.gui.Screens.binder;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import de.zalriza.android.fritzappmedia.service.Renderer.PlaybackState;

/**
 * Media keys on the main screen skip tracks and pause.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceConnectionBaseActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainActivity activity;

	private void startPlaying() throws Exception {
		activity = Screens.start(tmp.newFolder("Music"), "a.mp3", "b.mp3", "c.mp3");
		Screens.playRoot();
		// The skips below expect "a" as the starting title.
		assertEquals("a", binder.getCurrentMedia().getTitle());
	}

	@After
	public void tearDown() {
		System.clearProperty("media");
		System.clearProperty("renderers");
	}

	@Test
	public void mediaKeysSkipAndPause() throws Exception {
		startPlaying();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		Screens.waitForTitle("b");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		Screens.waitForTitle("a");
		// Waiting for PLAYING first means the play/pause key acts on a playing renderer, so PAUSED
		// is the expected result.
		Screens.waitForState(PlaybackState.PLAYING);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		Screens.waitForState(PlaybackState.PAUSED);
	}
}
