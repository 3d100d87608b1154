/*
 * Plays one mp4 file through MediaService and checks where the video goes. With the
 * external-player preference off, the screen starts VideoPlayerActivity, whose VideoView gets the
 * item's URL. With it on, the screen instead starts an ACTION_VIEW intent typed video/mp4. The
 * service finds its media folder through the "media" system property, so the test sets it before
 * starting the service and tearDown clears it for the other tests.
 */
package de.zalriza.android.fritzappmedia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;
import de.zalriza.android.fritzappmedia.service.ContainerItem;
import de.zalriza.android.fritzappmedia.service.MediaItem2;
import de.zalriza.android.fritzappmedia.service.MediaService;

/** A video played on this device opens the app's player, or another app when chosen. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Any screen of the app: their common base opens the player. */
	public static class Screen extends ServiceConnectionBaseActivity {
	}

	@After
	public void tearDown() {
		System.clearProperty("media");
	}

	@Test
	public void videoOpensTheOwnPlayerOrTheExternalOne() throws Exception {
		File videos = tmp.newFolder("Videos");
		assertTrue(new File(videos, "clip.mp4").createNewFile());
		System.setProperty("media", videos.getPath());
		MediaService.MediaBinder binder = Services.start();
		binder.resetServices();
		// Waits until browsing lands on a container that lists the single clip, which the test
		// then takes as its first child.
		Services.settle(() -> binder.getCurrentContainer() != null && binder.getCurrentContainer().getChildCount() == 1);
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// The screen must be bound before the service asks it to start a player, otherwise no
		// start would be recorded.
		Services.settle(() -> screen.getMediaService() != null);
		ContainerItem root = binder.getCurrentContainer();
		MediaItem2 clip = (MediaItem2) root.getChildren().get(0);

		binder.addToPlaylist(MediaService.QueueAction.PLAY, "", Collections.singletonList(clip.getId()), root.getId(), root.getTitle());
		// The start request comes from the service's threads, so the test polls for it instead of
		// reading it at once.
		Services.settle(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// The player is built from the very intent the screen started, so that intent alone
		// decides which URL reaches the VideoView.
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		VideoView view = player.findViewById(R.id.videoView);
		assertEquals(clip.getUrl(), shadowOf(view).getVideoURIString());

		PrefsHelper.setBooleanPref(R.string.pref_external_videoplayer, true);
		// Stops the running item before playing it again with the preference now set, so the
		// second play leads to a new start request.
		binder.stop();
		binder.addToPlaylist(MediaService.QueueAction.PLAY, "", Collections.singletonList(clip.getId()), root.getId(), root.getTitle());
		Services.settle(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent external = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(Uri.parse(clip.getUrl()), external.getData());
		assertEquals("video/mp4", external.getType());
	}
}
