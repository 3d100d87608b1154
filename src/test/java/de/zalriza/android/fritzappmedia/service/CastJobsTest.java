package de.zalriza.android.fritzappmedia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouter;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.gui.MessageDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Cast jobs through MediaService's binder with the stand-in Cast device "Living Room" as the
 * router's route. The media server is the UPnP stand-in serving a folder with four audio files;
 * the device reads a file's length as 16 bytes a millisecond: a and c last two minutes, b one second.
 * d is a FLAC file, a format that a Cast device may not play.
 */
@RunWith(RobolectricTestRunner.class)
public class CastJobsTest {
	/**
	 * Route id is "cast:" followed by a device name from the cast.devices property.
	 */
	private static final String CAST_ID = "cast:Living Room";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private MediaService service;
	private MediaService.MediaBinder binder;

	@Before
	public void setUp() throws Exception {
		File media = tmp.newFolder("Music");
		File album = new File(media, "Album");
		assertTrue(album.mkdir());
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3", "d.flac" })
			try (RandomAccessFile file = new RandomAccessFile(new File(album, name), "rw")) {
				// At 16 bytes a millisecond, 16000 bytes last 1000 ms (1 s) and 1920000 bytes
				// 120000 ms (2 min).
				file.setLength(name.equals("b.mp3") ? 16000 : 1920000);
			}
		System.setProperty("media", media.getPath());
		System.setProperty("cast.devices", "Living Room");

		app = RuntimeEnvironment.getApplication();
		binder = start();
		// The Cast renderer appears only once the route is found.
		settle(() -> cast(binder) != null);
	}

	@After
	public void tearDown() {
		System.clearProperty("media");
		System.clearProperty("cast.devices");
	}

	/**
	 * Reassigns service, so later calls on service reach the newest instance; the binder field is
	 * kept.
	 */
	private MediaService.MediaBinder start() {
		service = Robolectric.buildService(MediaService.class).create().get();
		return (MediaService.MediaBinder) service.onBind(new Intent(app, MediaService.class));
	}

	/**
	 * Runs the main looper and waits for the service's and the stand-ins' threads; the position
	 * timer is a java.util.Timer, which only real time moves (SystemClock.sleep only moves the
	 * looper's clock).
	 */
	private void settle(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	/**
	 * Null until the route has been found.
	 */
	private static Renderer cast(MediaService.MediaBinder binder) {
		for (Renderer renderer : binder.getRenderers())
			if (renderer.getType() == Renderer.RendererType.CAST)
				return renderer;
		return null;
	}

	/** Selects the Cast renderer as the devices page does and lets its session start. */
	private void selectCast() {
		assertTrue(binder.selectRenderer(CAST_ID));
		// Runs what the selection posted to the main looper, so the session is up on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the album's items with the given names from the first, as tapping in browse does. */
	private void play(String... names) throws InterruptedException {
		binder.resetServices();
		// The root lists one child, the Album folder.
		settle(() -> binder.getCurrentContainer() != null && binder.getCurrentContainer().getChildCount() == 1);
		binder.browseTo(binder.getCurrentContainer().getChild(0).getObjectId());
		// Waits for the title and all four children, since the container can change before its
		// children arrive.
		settle(() -> "Album".equals(binder.getCurrentContainer().getTitle()) && binder.getCurrentContainer().getChildCount() == 4);
		ContainerItem album = binder.getCurrentContainer();
		List<String> wanted = Arrays.asList(names);
		ArrayList<String> ids = new ArrayList<>();
		// Ids follow the album's order, not the order of names.
		for (MediaItem item : album.getChildren())
			if (wanted.contains(item.getTitle()))
				ids.add(item.getId());
		assertTrue(binder.addToPlaylist(MediaService.QueueAction.PLAY, "", ids, album.getId(), album.getTitle()));
		settle(() -> state() == Renderer.PlaybackState.PLAYING);
	}

	private Renderer.PlaybackState state() {
		return binder.getRenderer().getState();
	}

	@Test
	public void castRouteIsSelectedAndRestoredOnTheNextStart() throws Exception {
		selectCast();
		assertEquals("Living Room", binder.getRenderer().getName());

		// the next start finds the route again and selects it by itself
		MediaService.MediaBinder next = start();
		// The new instance selects the route by itself from the earlier choice; the name match
		// shows it was found again.
		settle(() -> "Living Room".equals(next.getRenderer().getName()));
		assertEquals(Renderer.RendererType.CAST, next.getRenderer().getType());
	}

	@Test
	public void volumeChangeReachesTheDeviceAndIsShown() throws Exception {
		selectCast();
		// The device starts at 50.
		assertEquals(50, binder.getRenderer().getVolume());

		// The change is relative: 50 + 10 = 60.
		binder.changeRendererVolume(10);
		settle(() -> binder.getRenderer().getVolume() == 60);

		Toast toast = ShadowToast.getLatestToast();
		assertTrue(toast instanceof VolumeToast);
		assertEquals(60, ((ProgressBar) toast.getView().findViewById(R.id.progressbar)).getProgress());
	}

	@Test
	public void playMovesOnAtTheEndOfAnItemAndPausesResumesAndStops() throws Exception {
		selectCast();
		play("b", "c");
		// b lasts one second, so its end comes soon and the renderer moves on to c.
		settle(() -> "c".equals(binder.getRenderer().getExtra("title")) && state() == Renderer.PlaybackState.PLAYING);

		binder.pause();
		settle(() -> state() == Renderer.PlaybackState.PAUSED);
		binder.play();
		settle(() -> state() == Renderer.PlaybackState.PLAYING);
		binder.stop();
		// the device's answer leaves the renderer stopped with the item kept
		settle(() -> state() == Renderer.PlaybackState.URL_SET);
	}

	@Test
	public void seekMovesTheDevicesPosition() throws Exception {
		selectCast();
		play("a");
		// 90 s lies within a's two minutes.
		binder.seekTo(90);
		// the position comes from the device's status, asked for by the position timer
		settle(() -> binder.getRenderer().getPosition() >= 90);
	}

	@Test
	public void formatWarningIsShownForAnUnsupportedFormatAndTappingItOpensTheDialog() throws Exception {
		selectCast();
		play("b", "d");
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// While b plays, no warning with id 2 exists.
		assertNull(shadowOf(notifications).getNotification(2));

		// at the end of b the device is asked for d
		settle(() -> shadowOf(notifications).getNotification(2) != null);
		Notification warning = shadowOf(notifications).getNotification(2);

		// Hands the warning's intent to the service as the system would on a tap.
		service.onStartCommand(shadowOf(warning.contentIntent).getSavedIntent(), 0, 2);
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageDialogActivity.class.getName(), dialog.getComponent().getClassName());
		// Tapping clears the warning.
		assertNull(shadowOf(notifications).getNotification(2));
	}

	@Test
	public void lastUnbindWithoutNotificationEndsTheCastSessionAfterTwoSeconds() throws Exception {
		selectCast();
		play("a");
		binder.stop();
		// The two-second end is tested without a notification, so both are awaited first.
		settle(() -> state() == Renderer.PlaybackState.URL_SET && service.getNotification() == null);
		Intent intent = new Intent(app, MediaService.class);

		// a bind again within the 2 s keeps the session
		service.onUnbind(intent);
		// Rebinding after 1 s must stop the pending end: another 2 s (3 s in all) still leave the
		// session.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		service.onRebind(intent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(deviceHasSession());

		service.onUnbind(intent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(deviceHasSession());
	}

	/** Asks the device for a pause without a session id, which it answers only within a session. */
	private boolean deviceHasSession() {
		// An array so the callback can set it. The answer must arrive during the idle below, or
		// unboxing the null throws.
		final Boolean[] answer = new Boolean[1];
		Intent pause = new Intent(MediaControlIntent.ACTION_PAUSE).addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
		MediaRouter.getInstance(app).getRoutes().get(0).sendControlRequest(pause, new MediaRouter.ControlRequestCallback() {
			@Override
			public void onResult(Bundle data) {
				answer[0] = true;
			}

			@Override
			public void onError(String error, Bundle data) {
				answer[0] = false;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return answer[0];
	}
}
