package android.support.v7.media;

import android.os.Bundle;

/**
 * Stand-in for the support library's MediaSessionStatus (mediarouter-v7, not served): the state of
 * a remote playback session, carried in a Bundle between the route and the playback client.
 */
public final class MediaSessionStatus {
	public static final int SESSION_STATE_ACTIVE = 0;
	public static final int SESSION_STATE_ENDED = 1;
	public static final int SESSION_STATE_INVALIDATED = 2;

	private static final String KEY_STATE = "sessionState";

	private final Bundle bundle;

	private MediaSessionStatus(Bundle bundle) {
		this.bundle = bundle;
	}

	MediaSessionStatus(int sessionState) {
		this(new Bundle());
		bundle.putInt(KEY_STATE, sessionState);
	}

	public static MediaSessionStatus fromBundle(Bundle bundle) {
		return bundle != null ? new MediaSessionStatus(bundle) : null;
	}

	public Bundle asBundle() {
		return bundle;
	}

	public int getSessionState() {
		return bundle.getInt(KEY_STATE, SESSION_STATE_INVALIDATED);
	}

	@Override
	public String toString() {
		return "MediaSessionStatus{state=" + getSessionState() + "}";
	}
}
