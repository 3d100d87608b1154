package de.zalriza.android.fritzappmedia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.gui.Screens;
import de.zalriza.android.fritzappmedia.gui.Services;
import de.zalriza.android.fritzappmedia.service.Renderer.PlaybackState;
import de.zalriza.android.fritzappmedia.service.Renderer.RendererType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The UPnP jobs through MediaService's binder, as the screens call it. The media server is the
 * UPnP stand-in serving a folder made here, the renderers are the stand-in's devices "Kitchen"
 * and "Garden", the local player is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpJobsTest {

	/**
	 * Titles are the file names without their extensions. "Empty" is made in setUp with mkdir, not
	 * by mediaFolder.
	 */
	private static final List<String> ROOT = Arrays.asList("Album", "Empty", "clip", "photo");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File media;
	private MediaService.MediaBinder binder;

	@Before
	public void setUp() throws Exception {
		// Three audio tracks in one folder give next, previous and end of list something to walk
		// through. The video and the image sit at the root beside the folders.
		media = Screens.mediaFolder(tmp.newFolder("Music"), "Album/a.mp3", "Album/b.wav", "Album/c.mp3", "clip.mp4", "photo.jpg");
		assertTrue(new File(media, "Empty").mkdir());
		// These are the renderer devices the search finds. With the local player they make the
		// three renderers that setUp waits for. tearDown clears the property.
		System.setProperty("renderers", "Kitchen,Garden");
		// Every source the local player opens reports a length of 60000 ms and no preparation
		// delay, so it can prepare and reach PLAYING.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		app = RuntimeEnvironment.getApplication();
		binder = start();
		// Each test starts with the root listed and all three renderers known: local, Kitchen and
		// Garden.
		settle(() -> binder.getCurrentContainer() != null && titles().equals(ROOT) && binder.getRenderers().size() == 3);
	}

	@After
	public void tearDown() {
		// System properties outlive a test unless they are cleared. "media" is set only in
		// serverIsFoundSelectedAndLost.
		System.clearProperty("media");
		System.clearProperty("renderers");
	}

	/** Starts the service and searches, as the devices page does. */
	private MediaService.MediaBinder start() {
		// resetServices searches again, so the devices found follow the current properties.
		MediaService.MediaBinder result = Services.start();
		result.resetServices();
		return result;
	}

	/** Runs the main looper and waits for the service's and the stand-in's threads. */
	private void settle(BooleanSupplier done) {
		// After ten seconds of real time the condition counts as hung.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idleFor runs the main looper's due callbacks and advances Robolectric's clock by 20
			// ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The real sleep lets the service's background threads make progress between idles.
			SystemClock.sleep(5);
		}
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (MediaItem item : binder.getCurrentContainer().getChildren())
			titles.add(item.getTitle());
		return titles;
	}

	private MediaItem child(String title) {
		for (MediaItem item : binder.getCurrentContainer().getChildren())
			if (item.getTitle().equals(title))
				return item;
		fail(title);
		// fail always throws, so this return is never reached.
		return null;
	}

	/** Taps a folder of the browse page and waits for its listing. */
	private void open(String title, String... children) {
		assertTrue(binder.browseTo(child(title).getObjectId()));
		// The check waits for the new title and the listing together, so a half-updated container
		// does not pass.
		settle(() -> title.equals(binder.getCurrentContainer().getTitle()) && titles().equals(Arrays.asList(children)));
	}

	/** Taps a media item of the browse page, as its list click does. */
	private boolean play(String title) {
		ContainerItem folder = binder.getCurrentContainer();
		// The folder's id and title say which listing the tap came from. playFromBrowse shows that
		// a listing no longer current is refused.
		return binder.addToPlaylist(MediaService.QueueAction.PLAY, "", Collections.singletonList(child(title).getId()),
				folder.getId(), folder.getTitle());
	}

	private void playing(String title) {
		// The "title" extra tells which track is playing, because the state stays PLAYING across a
		// skip.
		settle(() -> binder.getRenderer().getState() == PlaybackState.PLAYING
				&& title.equals(binder.getRenderer().getExtra("title")));
	}

	private Renderer renderer(String name) {
		for (Renderer renderer : binder.getRenderers())
			if (name.equals(renderer.getName()))
				return renderer;
		// A missing name gives null, so callers fail on their next call.
		return null;
	}

	private void toast(int text) {
		settle(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The server found is chosen and its root listed; it can be chosen anew, a second server
	 * found is browsed and played from once chosen, the first again once chosen, and once lost
	 * nothing is browsed.
	 */
	@Test
	public void serverIsFoundSelectedAndLost() throws Exception {
		Server server = binder.getSelectedServer();
		assertEquals("Music", server.getName());
		assertEquals(1, binder.getServers().size());

		// Choosing null deselects the server and clears the listing.
		assertTrue(binder.selectServer(null));
		assertNull(binder.getCurrentContainer());
		assertTrue(binder.selectServer(server.getId()));
		settle(() -> binder.getCurrentContainer() != null && titles().equals(ROOT));

		File films = Screens.mediaFolder(tmp.newFolder("Films"), "x.mp3", "y.mp3");
		// The value is a comma-separated list of folders, each served as its own server named
		// after its folder.
		System.setProperty("media", media + "," + films);
		binder.resetServices();
		settle(() -> binder.getServers().size() == 2);
		Server second = binder.getServers().get(1);
		assertEquals("Films", second.getName());
		assertTrue(binder.selectServer(second.getId()));
		settle(() -> titles().equals(Arrays.asList("x", "y")));
		assertTrue(play("x"));
		playing("x");
		// The URL points into the Films folder, which proves playback came from the second server.
		assertEquals(new File(films, "x.mp3").toURI().toString(), binder.getRenderer().getExtra("url"));
		assertTrue(binder.selectServer(server.getId()));
		settle(() -> titles().equals(ROOT));

		System.clearProperty("media");
		binder.resetServices();
		settle(() -> binder.getServers().isEmpty());
		assertNull(binder.getSelectedServer());
		assertNull(binder.getCurrentContainer());
	}

	/** Renderers are listed after the local device; the chosen one is left when lost and chosen again at the next start. */
	@Test
	public void rendererIsFoundSelectedAndRestored() {
		assertEquals(RendererType.LOCAL, binder.getRenderers().get(0).getType());
		// Index 2: Kitchen and Garden follow the local device in the order of the property.
		assertEquals("Garden", binder.getRenderers().get(2).getName());
		assertTrue(binder.selectRenderer(renderer("Kitchen").getId()));
		assertEquals("Kitchen", binder.getRenderer().getName());

		System.setProperty("renderers", "Garden");
		binder.resetServices();
		// Kitchen is no longer found, so the list shrinks to two and the chosen renderer falls
		// back to the local one.
		settle(() -> binder.getRenderers().size() == 2);
		assertEquals(RendererType.LOCAL, binder.getRenderer().getType());

		System.setProperty("renderers", "Kitchen,Garden");
		// A new binder brings Kitchen back once it is found again.
		MediaService.MediaBinder next = start();
		settle(() -> "Kitchen".equals(next.getRenderer().getName()));
	}

	/** The chosen renderer's volume changes by steps, up to 100 at most, and is shown with its name. */
	@Test
	public void rendererVolumeStaysInRange() {
		Renderer kitchen = renderer("Kitchen");
		// Wait for the starting volume of 50 before stepping.
		settle(() -> kitchen.getVolume() == 50);
		binder.selectRenderer(kitchen.getId());

		binder.changeRendererVolume(10);
		settle(() -> kitchen.getVolume() == 60);
		// 60 + 100 would be 160, but the volume stops at 100.
		binder.changeRendererVolume(100);
		settle(() -> kitchen.getVolume() == 100);
		// The volume change shows a toast whose info view carries the renderer's name.
		TextView info = ShadowToast.getLatestToast().getView().findViewById(R.id.info);
		assertEquals("Kitchen", info.getText().toString());
	}

	/** A folder is entered and left, refresh reads it again, an empty folder is refused with a toast. */
	@Test
	public void browseFolders() throws Exception {
		open("Album", "a", "b", "c");
		// The level counts the steps below the root: 1 inside Album.
		assertEquals(1, binder.getCurrentLevel());
		assertTrue(binder.browseUp(false));
		assertEquals(0, binder.getCurrentLevel());

		assertTrue(new File(media, "new.mp3").createNewFile());
		// refresh is retried until it returns true.
		settle(binder::refresh);
		settle(() -> titles().equals(Arrays.asList("Album", "Empty", "clip", "new", "photo")));

		// browseTo returns true, yet the empty folder is not entered. A toast appears and the root
		// stays listed.
		assertTrue(binder.browseTo(child("Empty").getObjectId()));
		toast(R.string.no_content);
		assertEquals("Music", binder.getCurrentContainer().getTitle());
	}

	/** A tapped audio item plays; a tap in a folder no longer shown is refused. */
	@Test
	public void playFromBrowse() {
		open("Album", "a", "b", "c");
		ContainerItem album = binder.getCurrentContainer();
		// The id is kept before leaving the folder, so the tap can be replayed from the root.
		String idOfB = child("b").getId();
		assertTrue(play("b"));
		playing("b");

		assertTrue(binder.browseUp(false));
		// Album is no longer the current listing, so the tap is refused.
		assertFalse(binder.addToPlaylist(MediaService.QueueAction.PLAY, "", Collections.singletonList(idOfB),
				album.getId(), album.getTitle()));
	}

	/** A track plays on the local player; choosing a renderer stops it there and play starts it on the renderer. */
	@Test
	public void playbackOnLocalPlayerAndRenderer() {
		open("Album", "a", "b", "c");
		assertTrue(play("a"));
		playing("a");
		Renderer local = binder.getRenderer();
		assertEquals(RendererType.LOCAL, local.getType());

		assertTrue(binder.selectRenderer(renderer("Kitchen").getId()));
		// Choosing another renderer stops the local player.
		assertFalse(local.getState().isPlayingOrPaused());
		// play starts the current track again on the new renderer.
		assertTrue(binder.play());
		playing("a");
		assertEquals("Kitchen", binder.getRenderer().getName());
	}

	/** Next and previous move through the folder; after its last track playback ends with a toast. */
	@Test
	public void nextPreviousAndEndOfList() {
		open("Album", "a", "b", "c");
		assertTrue(play("b"));
		playing("b");
		// true goes back and false goes forward.
		binder.skipTrack(true);
		playing("a");
		binder.skipTrack(false);
		playing("b");
		binder.skipTrack(false);
		playing("c");

		// Past the last track playback stops with a toast and does not wrap to the first.
		binder.skipTrack(false);
		toast(R.string.toplay_end);
		assertFalse(binder.getRenderer().getState().isPlayingOrPaused());
	}

	/** The debug options are the native labels, on as saved; a change is passed on and saved, an unknown label refused. */
	@Test
	public void debugOptions() {
		settle(() -> binder.getDebugOptions() != null);
		Bundle options = binder.getDebugOptions();
		assertTrue(options.getBoolean("upnpavctrl") && options.getBoolean("rendercli"));
		// With a default of true, a false result proves "mediacli" is stored as off.
		assertFalse(options.getBoolean("mediacli", true));

		assertTrue(binder.setDebugOption("mediacli", true));
		assertTrue(binder.getDebugOptions().getBoolean("mediacli"));
		// The saved value lists the labels that are on, separated by commas, with the newly
		// enabled one last.
		assertEquals("upnpavctrl,rendercli,mediacli",
				PreferenceManager.getDefaultSharedPreferences(app).getString("native-debug", null));
		assertFalse(binder.setDebugOption("verbose", true));
	}
}
