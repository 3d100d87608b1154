package android.support.v7.media;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Cast devices on the network (no network here). Each name in the system
 * property {@code cast.devices} (comma-separated, e.g. {@code -Dcast.devices="Living Room"};
 * empty or absent: no Cast device) is one device, published by the router as a remote playback
 * route. A device keeps its session, the item it was asked to play with its state and position
 * (advancing with the clock while playing) and its volume (0..20), answers the router's control
 * requests and sends each change of the item's state to the item's status receiver. An item's
 * length comes from its file, read as 128 kbit/s (16 bytes a millisecond); an image, or an item
 * that is no file, never ends.
 */
final class CastDevice {
	static final int VOLUME_MAX = 20;
	private static final long BYTES_PER_MS = 16;

	final String id;
	final String name;
	final String description = "Cast device";
	final List<IntentFilter> controlFilters;

	private final Context context;
	private final Handler handler;
	private int volume = VOLUME_MAX / 2;
	private int sessionCount = 0;
	private int itemCount = 0;
	private String sessionId = null;

	private String itemId = null;
	private int state;
	private long duration;
	private long position;
	private long since;
	private PendingIntent statusReceiver;
	private Intent pendingUpdate;

	private final Runnable endOfItem = new Runnable() {
		@Override
		public void run() {
			Intent update = null;
			PendingIntent receiver;
			synchronized (CastDevice.this) {
				if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING && position() >= duration) {
					position = duration;
					state = MediaItemStatus.PLAYBACK_STATE_FINISHED;
					update = itemUpdate();
				}
				receiver = statusReceiver;
			}
			send(receiver, update);
		}
	};

	CastDevice(Context context, Handler handler, String name) {
		this.context = context;
		this.handler = handler;
		this.name = name;
		this.id = "cast:" + name;

		IntentFilter filter = new IntentFilter();
		filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
		for (String action : new String[] {MediaControlIntent.ACTION_PLAY, MediaControlIntent.ACTION_SEEK,
				MediaControlIntent.ACTION_GET_STATUS, MediaControlIntent.ACTION_PAUSE, MediaControlIntent.ACTION_RESUME,
				MediaControlIntent.ACTION_STOP, MediaControlIntent.ACTION_START_SESSION, MediaControlIntent.ACTION_END_SESSION}) {
			filter.addAction(action);
		}
		this.controlFilters = Collections.singletonList(filter);
	}

	/** The device names in the system property, each once. */
	static List<String> findNames() {
		List<String> names = new ArrayList<>();
		for (String name : System.getProperty("cast.devices", "").split(",")) {
			name = name.trim();
			if (!name.isEmpty() && !names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	synchronized int getVolume() {
		return volume;
	}

	/** Keeps the volume within 0..max; true if it changed. */
	synchronized boolean setVolume(int volume) {
		volume = Math.max(0, Math.min(VOLUME_MAX, volume));
		boolean changed = volume != this.volume;
		this.volume = volume;
		return changed;
	}

	/** Carries out one control request and answers it on the main thread; a state change follows. */
	void control(Intent request, final MediaRouter.ControlRequestCallback callback) {
		final Bundle answer = new Bundle();
		final String error;
		final Intent update;
		final PendingIntent receiver;
		synchronized (this) {
			error = handle(request, answer);
			update = pendingUpdate;
			pendingUpdate = null;
			receiver = statusReceiver;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback == null) {
					/* nobody asked for the answer */
				} else if (error == null) {
					callback.onResult(answer);
				} else {
					callback.onError(error, answer);
				}
				send(receiver, update);
			}
		});
	}

	/** Returns null on success or the error, with its code in the answer. */
	private String handle(Intent request, Bundle answer) {
		String action = request.getAction();
		if (!request.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) || !controlFilters.get(0).hasAction(action)) {
			answer.putInt(MediaControlIntent.EXTRA_ERROR_CODE, MediaControlIntent.ERROR_UNKNOWN);
			return "Unsupported request " + action;
		}

		String sid = request.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
		if (MediaControlIntent.ACTION_START_SESSION.equals(action)
				|| (MediaControlIntent.ACTION_PLAY.equals(action) && sid == null && sessionId == null)) {
			// a new session drops what the last one played; a play request without one opens one
			dropItem();
			sessionId = String.valueOf(++sessionCount);
		} else if (sessionId == null || (sid != null && !sid.equals(sessionId))) {
			answer.putInt(MediaControlIntent.EXTRA_ERROR_CODE, MediaControlIntent.ERROR_INVALID_SESSION_ID);
			return "Invalid session id " + sid;
		}
		answer.putString(MediaControlIntent.EXTRA_SESSION_ID, sessionId);

		boolean withItem = false;
		if (MediaControlIntent.ACTION_END_SESSION.equals(action)) {
			dropItem();
			sessionId = null;
			answer.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS,
					new MediaSessionStatus(MediaSessionStatus.SESSION_STATE_ENDED).asBundle());
			return null;

		} else if (MediaControlIntent.ACTION_PLAY.equals(action)) {
			dropItem();
			itemId = String.valueOf(++itemCount);
			duration = lengthOf(request.getData(), request.getType());
			position = clamp(request.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0));
			statusReceiver = request.getParcelableExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER);
			play(MediaItemStatus.PLAYBACK_STATE_PLAYING);
			withItem = true;

		} else if (MediaControlIntent.ACTION_SEEK.equals(action) || MediaControlIntent.ACTION_GET_STATUS.equals(action)) {
			String iid = request.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID);
			if (itemId == null || !itemId.equals(iid)) {
				answer.putInt(MediaControlIntent.EXTRA_ERROR_CODE, MediaControlIntent.ERROR_INVALID_ITEM_ID);
				return "Invalid item id " + iid;
			}
			if (MediaControlIntent.ACTION_SEEK.equals(action)) {
				position = clamp(request.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0));
				since = SystemClock.elapsedRealtime();
				scheduleEnd();
			}
			withItem = true;

		} else if (MediaControlIntent.ACTION_PAUSE.equals(action)) {
			if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
				play(MediaItemStatus.PLAYBACK_STATE_PAUSED);
			}

		} else if (MediaControlIntent.ACTION_RESUME.equals(action)) {
			if (state == MediaItemStatus.PLAYBACK_STATE_PAUSED) {
				play(MediaItemStatus.PLAYBACK_STATE_PLAYING);
			}

		} else if (MediaControlIntent.ACTION_STOP.equals(action)) {
			if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING || state == MediaItemStatus.PLAYBACK_STATE_PAUSED) {
				play(MediaItemStatus.PLAYBACK_STATE_CANCELED);
			}
		}

		answer.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS,
				new MediaSessionStatus(MediaSessionStatus.SESSION_STATE_ACTIVE).asBundle());
		if (withItem) {
			answer.putString(MediaControlIntent.EXTRA_ITEM_ID, itemId);
			answer.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, itemStatus().asBundle());
		}
		return null;
	}

	/** Moves the current item to the state and queues the update for its status receiver. */
	private void play(int newState) {
		position = position();
		since = SystemClock.elapsedRealtime();
		state = newState;
		scheduleEnd();
		pendingUpdate = itemUpdate();
	}

	/** Forgets the current item without a word to its receiver. */
	private void dropItem() {
		handler.removeCallbacks(endOfItem);
		itemId = null;
		state = MediaItemStatus.PLAYBACK_STATE_INVALIDATED;
		statusReceiver = null;
	}

	private void scheduleEnd() {
		handler.removeCallbacks(endOfItem);
		if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING && duration > 0) {
			handler.postDelayed(endOfItem, Math.max(0, duration - position));
		}
	}

	private long position() {
		long current = position;
		if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
			current += SystemClock.elapsedRealtime() - since;
		}
		return clamp(current);
	}

	private long clamp(long ms) {
		return Math.max(0, duration > 0 ? Math.min(duration, ms) : ms);
	}

	private MediaItemStatus itemStatus() {
		return new MediaItemStatus(state, position(), duration);
	}

	private Intent itemUpdate() {
		Intent update = new Intent();
		update.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
		update.putExtra(MediaControlIntent.EXTRA_SESSION_STATUS,
				new MediaSessionStatus(MediaSessionStatus.SESSION_STATE_ACTIVE).asBundle());
		update.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
		update.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS, itemStatus().asBundle());
		return update;
	}

	private void send(PendingIntent receiver, Intent update) {
		if (receiver != null && update != null) {
			try {
				receiver.send(context, 0, update);
			} catch (PendingIntent.CanceledException e) {
				// the client that asked is gone
			}
		}
	}

	private static long lengthOf(Uri uri, String type) {
		if (uri == null || (type != null && type.startsWith("image/")) || !"file".equals(uri.getScheme())) {
			return 0;
		}
		return new File(uri.getPath()).length() / BYTES_PER_MS;
	}
}
