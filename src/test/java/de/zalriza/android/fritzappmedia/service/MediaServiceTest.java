/*
 * Tests MediaService's jobs by calling its binder directly, as the screens would: playlist
 * management, local playback, the sleep timer, shuffle and repeat, seeking and the notification's
 * buttons. setUp creates a fresh service over a temporary folder holding an album of three files,
 * and the MediaPlayer shadow reports every source as a 60-second track. The service works on its
 * own threads, so every state change is followed by settle, which polls a condition while
 * advancing the main looper. The helpers build on one another: browseAlbum finds the server and
 * opens the album, queueAll adds all its items, and playAll waits for PLAYING.
 */
package de.zalriza.android.fritzappmedia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import de.zalriza.android.fritzappmedia.gui.Screens;
import de.zalriza.android.fritzappmedia.playlist.Playlist;
import de.zalriza.android.fritzappmedia.playlist.PlaylistInfo;
import de.zalriza.android.fritzappmedia.playlist.export.ExportTask;
import de.zalriza.android.fritzappmedia.playlist.export.M3uExporter;
import de.zalriza.android.fritzappmedia.playlist.export.PlaylistExporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The service's jobs through MediaService's binder, as the screens call it. The media server is
 * the UPnP stand-in serving a folder with three audio files; the local player is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	/**
	 * The service is kept beside its binder because onStartCommand, onUnbind-style calls and
	 * getNotification are made on the service itself.
	 */
	private MediaService service;
	private MediaService.MediaBinder binder;

	@Before
	public void setUp() throws Exception {
		Screens.mediaFolder(tmp.newFolder("Music"), "Album/a.mp3", "Album/b.mp3", "Album/c.mp3");
		// Gives every data source 60000 ms of duration and no preparation delay, so local playback
		// starts at once and leaves room to seek to 30 s.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(MediaService.class).create().get();
		binder = (MediaService.MediaBinder) service.onBind(new Intent(app, MediaService.class));
	}

	@After
	public void tearDown() {
		System.clearProperty("media");
	}

	/** Runs the main looper and waits for the service's and the stand-in's threads. */
	private void settle(BooleanSupplier done) {
		// Ten seconds of wall time bound each wait, and running out fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round lets 20 ms of posted main-thread work run, which is how callbacks from
			// the service's threads reach listeners.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			SystemClock.sleep(5);
		}
	}

	/** Finds the stand-in server, as the devices page does, and opens its album. */
	private ContainerItem browseAlbum() {
		binder.resetServices();
		// A root listing with one child means the server has been found, and that child is the
		// Album folder.
		settle(() -> binder.getCurrentContainer() != null && binder.getCurrentContainer().getChildCount() == 1);
		binder.browseTo(binder.getCurrentContainer().getChild(0).getObjectId());
		// Waits until the current container is the album with all three files listed.
		settle(() -> "Album".equals(binder.getCurrentContainer().getTitle()) && binder.getCurrentContainer().getChildCount() == 3);
		return binder.getCurrentContainer();
	}

	/** Queues every item of the album to the given list, as browse and its dialog do. */
	private void queueAll(MediaService.QueueAction action, String list) {
		ContainerItem root = browseAlbum();
		ArrayList<String> ids = new ArrayList<>();
		for (MediaItem item : root.getChildren())
			ids.add(item.getId());
		assertTrue(binder.addToPlaylist(action, list, ids, root.getId(), root.getTitle()));
	}

	private Collection<PlaylistInfo> playlists() {
		AtomicReference<Collection<PlaylistInfo>> result = new AtomicReference<>();
		// The callback gets the current playlist and all playlists, and a copy of all of them is
		// stored so the helper returns a stable collection.
		binder.requestPlaylists((current, all) -> result.set(new ArrayList<>(all)));
		settle(() -> result.get() != null);
		return result.get();
	}

	private PlaylistInfo playlistNamed(String name) {
		// Returns the first playlist whose display name matches, or null; the tests rely on null
		// to wait for a rename or a delete.
		for (PlaylistInfo info : playlists())
			if (info.getDisplayName().equals(name))
				return info;
		return null;
	}

	private Playlist load(String id) {
		AtomicReference<Playlist> result = new AtomicReference<>();
		// Loading is asynchronous, so the reference stays null until the playlist is delivered,
		// and each call loads a fresh copy.
		binder.loadPlaylist(id, result::set);
		settle(() -> result.get() != null);
		return result.get();
	}

	private List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<>();
		for (MediaItem item : playlist.getMediaItems())
			titles.add(item.getTitle());
		return titles;
	}

	/** Plays the whole album from its first item, as tapping an item in browse does. */
	private void playAll() {
		queueAll(MediaService.QueueAction.PLAY, "");
		settle(() -> binder.getRenderer().getState() == Renderer.PlaybackState.PLAYING);
	}

	/** The intent a notification button sends (Robolectric keeps the one Intent object they share). */
	private Intent action(String name) {
		// Builds the action from the service's class name plus a suffix such as PAUSE or STOP.
		return new Intent(app, MediaService.class).setAction("de.zalriza.android.fritzappmedia.service.MediaService." + name);
	}

	@Test
	public void createdPlaylistIsKeptAsFileAndListed() throws Exception {
		binder.createPlaylist("Party", null, null, null);
		settle(() -> playlistNamed("Party") != null);

		PlaylistInfo party = playlistNamed("Party");
		// The pref name is the name of the file the playlist is saved to in the app's private
		// files.
		assertTrue(Arrays.asList(app.fileList()).contains(party.getPrefName()));
	}

	@Test
	public void renameCopyAndDeletePlaylist() throws Exception {
		binder.createPlaylist("Party", null, null, null);
		settle(() -> playlistNamed("Party") != null);
		// A PlaylistInfo's string form serves as the playlist id in every later binder call.
		String id = playlistNamed("Party").toString();

		binder.renamePlaylist(id, "Dinner");
		settle(() -> playlistNamed("Dinner") != null);
		// The copy is made from the renamed original, so Brunch and Dinner then exist side by
		// side.
		binder.copyPlaylist(id, "Brunch");
		settle(() -> playlistNamed("Brunch") != null);
		binder.removePlaylist(id);
		// Removing by id deletes Dinner, the renamed original, while Brunch, a separate copy, has
		// to survive.
		settle(() -> playlistNamed("Dinner") == null);

		assertNotNull(playlistNamed("Brunch"));
		// toPrefName maps the id to its file name, which has to be gone after removal.
		assertFalse(Arrays.asList(app.fileList()).contains(PlaylistInfo.toPrefName(id)));
	}

	@Test
	public void addRemoveAndClearPlaylistItems() throws Exception {
		binder.createPlaylist("Party", null, null, null);
		settle(() -> playlistNamed("Party") != null);
		String id = playlistNamed("Party").toString();

		queueAll(MediaService.QueueAction.ADD_WITH_TOAST, id);
		// load runs again in each round because a playlist loaded earlier would not show later
		// additions.
		settle(() -> titles(load(id)).size() == 3);
		Playlist party = load(id);
		assertEquals(Arrays.asList("a", "b", "c"), titles(party));

		// Removes b, the middle item, by passing the item object itself.
		binder.removePlaylistItem(id, party.getMediaItems().get(1));
		settle(() -> titles(load(id)).equals(Arrays.asList("a", "c")));
		binder.clearPlaylist(id);
		settle(() -> titles(load(id)).isEmpty());
	}

	/** An item queued from the server's root (container id "") survives the next add's save. */
	@Test
	public void separateAddsFromRootAndFolderAreSavedAndLoaded() throws Exception {
		binder.createPlaylist("Party", null, null, null);
		settle(() -> playlistNamed("Party") != null);
		String id = playlistNamed("Party").toString();

		binder.resetServices();
		settle(() -> binder.getCurrentContainer() != null && binder.getCurrentContainer().getChildCount() == 1);
		ContainerItem root = binder.getCurrentContainer();
		// Adds the root's only child, the Album folder itself, so the playlist's first entry is
		// titled Album.
		binder.addToPlaylist(MediaService.QueueAction.ADD, id, Arrays.asList(root.getChild(0).getId()), root.getId(), root.getTitle());
		settle(() -> titles(load(id)).size() == 1);
		ContainerItem album = browseAlbum();
		binder.addToPlaylist(MediaService.QueueAction.ADD, id, Arrays.asList(album.getChild(0).getId()), album.getId(), album.getTitle());
		settle(() -> titles(load(id)).size() == 2);

		// The first entry is the folder added from the root, and the second is file a added from
		// inside it.
		assertEquals(Arrays.asList("Album", "a"), titles(load(id)));
		assertNotNull(playlistNamed("Party"));
	}

	@Test
	public void playWholePlaylist() throws Exception {
		binder.createPlaylist("Party", null, null, null);
		settle(() -> playlistNamed("Party") != null);
		String id = playlistNamed("Party").toString();
		queueAll(MediaService.QueueAction.ADD, id);
		settle(() -> titles(load(id)).size() == 3);

		// Index 0 starts at a, and the service then reports this playlist as its current one.
		binder.playPlaylistItem(id, 0);
		settle(() -> binder.getRenderer().getState() == Renderer.PlaybackState.PLAYING);

		assertEquals(id, binder.getPlaylistInfo().toString());
		assertEquals("a", binder.getRenderer().getExtra("title"));
	}

	@Test
	public void exportPlaylistToM3u() throws Exception {
		binder.createPlaylist("Rock & Roll!", null, null, null);
		settle(() -> playlistNamed("Rock & Roll!") != null);
		String id = playlistNamed("Rock & Roll!").toString();
		queueAll(MediaService.QueueAction.ADD, id);
		settle(() -> titles(load(id)).size() == 3);

		PlaylistExporter exporter = M3uExporter.create().setPlaylist(load(id));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// get blocks for up to five seconds until the export has written to the stream, and fails
		// with a timeout otherwise.
		new ExportTask(app, exporter, null).execute(out).get(5, TimeUnit.SECONDS);

		// & and ! become underscores in the file name, while the spaces are kept.
		assertEquals("Rock _ Roll_", exporter.getFileName());
		String m3u = out.toString("UTF-8");
		assertTrue(m3u, m3u.startsWith("#EXTM3U\n#EXTINF:-1,a\nfile:"));
		// One header line, then an EXTINF line and a file: line for each item: 1 + 3 × 2 = 7
		// lines.
		assertEquals(7, m3u.split("\n").length);
	}

	/** Robolectric's peekService has no bound services to look in; this one knows the test's. */
	@Implements(BroadcastReceiver.class)
	public static class ShadowPeekService extends ShadowBroadcastReceiver {
		/**
		 * Static because Robolectric creates the shadow itself, so the test can only hand it the
		 * binder through a static field.
		 */
		static IBinder binder;

		@Implementation
		protected IBinder peekService(Context context, Intent service) {
			// Hands back the stored binder whatever intent is asked for.
			return binder;
		}
	}

	/**
	 * The shadow is installed by Config for this test only, so peekService answers with the test's
	 * binder here alone.
	 */
	@Test
	@Config(shadows = ShadowPeekService.class)
	public void sleepTimerStopsPlaybackWhenItExpires() throws Exception {
		// Has to be set before the alarm fires, since the firing reaches the service through
		// peekService.
		ShadowPeekService.binder = binder;
		playAll();
		binder.setSleepTimeout(15);
		assertEquals(15, binder.getSleepMinutesLeft());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// setSleepTimeout schedules an alarm, and the test sends its PendingIntent directly
		// instead of waiting 15 minutes.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();

		alarm.operation.send();
		settle(() -> !binder.getRenderer().getState().isPlayingOrPaused());

		// After expiry the timer reads -1 and no alarm remains scheduled.
		assertEquals(-1, binder.getSleepMinutesLeft());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void shuffleIsKeptAndRepeatWrapsAtTheEnd() throws Exception {
		// Only checks that the shuffle flag is stored; it is turned off again so the skips below
		// follow the album order a, b, c.
		binder.setShuffle(true);
		assertTrue(binder.isShuffleEnabled());
		binder.setShuffle(false);

		playAll();
		binder.setRepeat(true);
		binder.skipTrack(false);
		// Two skips forward from a reach c.
		binder.skipTrack(false);
		settle(() -> "c".equals(binder.getRenderer().getExtra("title")));
		// With repeat on, a skip past the last item wraps around to the first.
		binder.skipTrack(false);
		settle(() -> "a".equals(binder.getRenderer().getExtra("title")));
		assertTrue(binder.isRepeatEnabled());
	}

	@Test
	public void seekMovesThePlayback() throws Exception {
		playAll();
		AtomicInteger position = new AtomicInteger();
		// A listener that overrides only setPosition captures the positions the service reports.
		MediaServiceConnection screen = new MediaServiceConnection() {
			@Override
			public void setPosition(int seconds) {
				position.set(seconds);
			}
		};
		binder.addListener(screen);
		binder.seekTo(30);
		// Waits for a report of exactly 30 s, which lies within the 60 s the MediaPlayer shadow
		// was given.
		settle(() -> position.get() == 30);
	}

	@Test
	public void notificationShowsPlaybackAndItsButtonsControlIt() throws Exception {
		playAll();
		settle(() -> service.getNotification() != null);
		Notification notification = service.getNotification();
		// The playing item a appears as the notification's title.
		assertEquals("a", notification.extras.getString(Notification.EXTRA_TITLE));

		assertTrue(notification.actions.length >= 2);
		// Sends PAUSE the way a notification button does, as a start command to the service.
		service.onStartCommand(action("PAUSE"), 0, 2);
		settle(() -> binder.getRenderer().getState() == Renderer.PlaybackState.PAUSED);

		service.onStartCommand(action("STOP"), 0, 3);
		// STOP removes the notification and leaves the renderer neither playing nor paused.
		settle(() -> service.getNotification() == null);
		assertFalse(binder.getRenderer().getState().isPlayingOrPaused());
	}
}
