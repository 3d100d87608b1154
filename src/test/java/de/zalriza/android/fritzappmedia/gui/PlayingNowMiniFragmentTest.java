/*
 * Starts the main screen on a temporary folder of three tracks, plays the listed root and shows
 * page 1, where the mini player fragment sits. Its pause, play and next buttons are checked
 * against the renderer state and current title held by the shared Screens.binder. A tap on the
 * mini player's root view must then move the pager to the playing-now page.
 */
package de.zalriza.android.fritzappmedia.gui;

import static de.zalriza.android.fritzappmedia.gui.Screens.binder;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.service.Renderer.PlaybackState;

/**
 * The mini player: it shows the track, its buttons control playback, a tap opens the playing-now page.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayingNowMiniFragmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainActivity activity;

	private void startPlaying() throws Exception {
		activity = Screens.start(tmp.newFolder("Music"), "a.mp3", "b.mp3", "c.mp3");
		Screens.playRoot();
		// Checking that "a" is playing first is what makes "b" the expected title after next.
		assertEquals("a", binder.getCurrentMedia().getTitle());
	}

	@After
	public void tearDown() {
		System.clearProperty("media");
		System.clearProperty("renderers");
	}

	@Test
	public void miniPlayerShowsTheTrackAndControlsIt() throws Exception {
		startPlaying();
		Screens.showPage(activity, 1);
		View mini = Screens.fragment(activity, PlayingNowMiniFragment.class).getView();
		// The title is read only once the mini player's content has become visible.
		Screens.settle(() -> mini.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertEquals("a", Screens.rowText(mini.findViewById(R.id.track_title)));

		mini.findViewById(R.id.pause).performClick();
		Screens.waitForState(PlaybackState.PAUSED);
		mini.findViewById(R.id.play).performClick();
		Screens.waitForState(PlaybackState.PLAYING);
		mini.findViewById(R.id.next).performClick();
		Screens.waitForTitle("b");

		mini.performClick();
		// Lets the page change that the tap causes run before the index is read.
		Screens.idle(500);
		// Index 3 is the playing-now page, the same index PlayingNowFragmentTest shows.
		assertEquals(3, activity.getCurrentPageIndex());
	}

}
