/*
 * Wraps one route behind typed remote-playback calls while tracking the current session id. The
 * constructor probes which control requests the route supports and registers a broadcast receiver
 * under an action unique to this client. Every request is built by request(), which attaches the
 * session id held at that moment. Answers pass through sessionRequest or itemRequest, which adopt
 * or drop the session id before calling the caller's callback. release must be called at the end
 * to unregister the receiver and cancel the pending intent.
 */
package de.zalriza.android.fritzappmedia.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaSessionStatus;

/**
 * Drives the remote playback of one media-router route: sends it the control requests for the
 * session, play, pause, resume, stop, seek and status, hands their answers to the caller's
 * callbacks and the route's item status updates to the status listener. pause, resume, stop, seek
 * and getStatus need a session and throw IllegalStateException without one.
 */
public class PlaybackClient {
	/**
	 * Base of the status-update action; each client appends its own number.
	 */
	private static final String ACTION_ITEM_STATUS_CHANGED = "de.zalriza.android.fritzappmedia.service.PlaybackClient.ITEM_STATUS_CHANGED";
	/**
	 * Counts clients over the process's life; it is never decreased, so each action suffix is used
	 * once.
	 */
	private static int clientCount = 0;

	private final Context context;
	private final MediaRouter.RouteInfo route;
	/**
	 * True only when all six basic playback requests are supported.
	 */
	private final boolean remotePlayback;
	/**
	 * Sessions also require remote playback, so this can't be true while remotePlayback is false.
	 */
	private final boolean sessions;
	private final PendingIntent itemStatusIntent;
	/**
	 * Set by a start-session answer, or by the first item answer while none is held; cleared only
	 * by an end-session answer for the same id.
	 */
	private String sessionId = null;
	private StatusListener statusListener = null;

	/** Answers of play, seek and getStatus. */
	public static class ErrorCallback {
		public void onItemResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
		}

		public void onItemError(String error, int code, Bundle data) {
		}
	}

	/** Answers of the session requests and of pause, resume and stop. */
	public static class SessionListener {
		public void onSessionResult(Bundle data, String sessionId, MediaSessionStatus status) {
		}

		public void onSessionError(String error, int code, Bundle data) {
		}
	}

	/** Changes of the playing item's state that the route reports by itself. */
	public static class StatusListener {
		public void onItemStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
		}
	}

	// each client listens on its own action, so a released client never takes another's updates
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An update without a session id is still passed on; one for another session is
			// dropped.
			String sid = intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
			// Read once into a local so that release, which clears the field, can't make it null
			// between the check and the call.
			StatusListener listener = statusListener;
			if (listener != null && (sid == null || sid.equals(sessionId))) {
				listener.onItemStatusChanged(intent.getExtras(), sid,
						MediaSessionStatus.fromBundle(intent.getBundleExtra(MediaControlIntent.EXTRA_SESSION_STATUS)),
						intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID),
						MediaItemStatus.fromBundle(intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_STATUS)));
			}
		}
	};

	public PlaybackClient(Context context, MediaRouter.RouteInfo route) {
		this.context = context;
		this.route = route;
		this.remotePlayback = supports(MediaControlIntent.ACTION_PLAY) && supports(MediaControlIntent.ACTION_SEEK)
				&& supports(MediaControlIntent.ACTION_GET_STATUS) && supports(MediaControlIntent.ACTION_PAUSE)
				&& supports(MediaControlIntent.ACTION_RESUME) && supports(MediaControlIntent.ACTION_STOP);
		this.sessions = this.remotePlayback && supports(MediaControlIntent.ACTION_START_SESSION)
				&& supports(MediaControlIntent.ACTION_END_SESSION);

		// For example, the third client created listens on the base action plus ".3".
		String action = ACTION_ITEM_STATUS_CHANGED + "." + (++clientCount);
		// Limited to this package, and mutable because the route fills in the status extras when
		// it sends it.
		this.itemStatusIntent = PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		// Must be paired with release, which unregisters it.
		context.registerReceiver(this.statusReceiver, new IntentFilter(action));
	}

	public boolean supportsRemotePlayback() {
		return this.remotePlayback;
	}

	public boolean supportsSessions() {
		return this.sessions;
	}

	public boolean hasSession() {
		return this.sessionId != null;
	}

	public void setStatusListener(StatusListener listener) {
		this.statusListener = listener;
	}

	public void startSession(Bundle extras, SessionListener listener) {
		sessionRequest(request(MediaControlIntent.ACTION_START_SESSION, extras), listener);
	}

	public void endSession(Bundle extras, SessionListener listener) {
		sessionRequest(request(MediaControlIntent.ACTION_END_SESSION, extras), listener);
	}

	/** Without a session the route opens one, which this client then keeps. */
	public void play(Uri uri, String mimeType, Bundle metadata, long positionMs, Bundle extras, ErrorCallback callback) {
		Intent intent = request(MediaControlIntent.ACTION_PLAY, extras);
		intent.setDataAndType(uri, mimeType);
		// Status updates for this item come back through this client's own pending intent.
		intent.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER, this.itemStatusIntent);
		if (metadata != null) {
			intent.putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata);
		}
		// A position of 0 leaves the extra out, so the route starts from its default position.
		if (positionMs != 0) {
			intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, positionMs);
		}
		itemRequest(intent, callback);
	}

	public void seek(String itemId, long positionMs, Bundle extras, ErrorCallback callback) {
		// Throws before anything is sent when no session is held.
		Intent intent = sessionOnly(MediaControlIntent.ACTION_SEEK, extras);
		intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
		intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, positionMs);
		itemRequest(intent, callback);
	}

	public void getStatus(String itemId, Bundle extras, ErrorCallback callback) {
		Intent intent = sessionOnly(MediaControlIntent.ACTION_GET_STATUS, extras);
		intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
		itemRequest(intent, callback);
	}

	public void pause(Bundle extras, SessionListener listener) {
		sessionRequest(sessionOnly(MediaControlIntent.ACTION_PAUSE, extras), listener);
	}

	public void resume(Bundle extras, SessionListener listener) {
		sessionRequest(sessionOnly(MediaControlIntent.ACTION_RESUME, extras), listener);
	}

	public void stop(Bundle extras, SessionListener listener) {
		sessionRequest(sessionOnly(MediaControlIntent.ACTION_STOP, extras), listener);
	}

	/** Stops listening to the route; the client is not used afterwards. */
	public void release() {
		// Cleared first so that a broadcast still in flight is no longer passed on.
		this.statusListener = null;
		this.context.unregisterReceiver(this.statusReceiver);
		this.itemStatusIntent.cancel();
	}

	private boolean supports(String action) {
		// Every capability check uses the remote-playback category, as the requests themselves do.
		return this.route.supportsControlRequest(new Intent(action).addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK));
	}

	private Intent request(String action, Bundle extras) {
		Intent intent = new Intent(action);
		intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
		// Whatever session is held is sent along, even with a start-session request.
		if (this.sessionId != null) {
			intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, this.sessionId);
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}

	private Intent sessionOnly(String action, Bundle extras) {
		if (this.sessionId == null) {
			throw new IllegalStateException("There is no current session.");
		}
		return request(action, extras);
	}

	private void sessionRequest(final Intent intent, final SessionListener listener) {
		this.route.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
			@Override
			public void onResult(Bundle data) {
				// For example, a start answer with id s1 sets sessionId to s1. An end answer with
				// s1 clears it, but one with another id or none leaves it unchanged.
				String sid = data.getString(MediaControlIntent.EXTRA_SESSION_ID);
				if (MediaControlIntent.ACTION_START_SESSION.equals(intent.getAction())) {
					sessionId = sid;
				} else if (MediaControlIntent.ACTION_END_SESSION.equals(intent.getAction()) && sid != null && sid.equals(sessionId)) {
					sessionId = null;
				}
				if (listener != null) {
					listener.onSessionResult(data, sid, MediaSessionStatus.fromBundle(data.getBundle(MediaControlIntent.EXTRA_SESSION_STATUS)));
				}
			}

			@Override
			public void onError(String error, Bundle data) {
				if (listener != null) {
					// Without an error bundle the code given is 0.
					listener.onSessionError(error, data != null ? data.getInt(MediaControlIntent.EXTRA_ERROR_CODE) : 0, data);
				}
			}
		});
	}

	private void itemRequest(Intent intent, final ErrorCallback callback) {
		this.route.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
			@Override
			public void onResult(Bundle data) {
				String sid = data.getString(MediaControlIntent.EXTRA_SESSION_ID);
				// A held session is never replaced here, even when the answer names another one.
				if (sessionId == null) {
					sessionId = sid;
				}
				if (callback != null) {
					callback.onItemResult(data, sid,
							MediaSessionStatus.fromBundle(data.getBundle(MediaControlIntent.EXTRA_SESSION_STATUS)),
							data.getString(MediaControlIntent.EXTRA_ITEM_ID),
							MediaItemStatus.fromBundle(data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS)));
				}
			}

			@Override
			public void onError(String error, Bundle data) {
				if (callback != null) {
					// As in sessionRequest, a missing error bundle gives code 0.
					callback.onItemError(error, data != null ? data.getInt(MediaControlIntent.EXTRA_ERROR_CODE) : 0, data);
				}
			}
		});
	}
}
