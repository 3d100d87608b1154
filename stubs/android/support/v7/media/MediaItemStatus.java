package android.support.v7.media;

import android.os.Bundle;

/**
 * Stand-in for the support library's MediaItemStatus (mediarouter-v7, not served): the playback
 * state of one remote item with its content position and duration in milliseconds, carried in a
 * Bundle between the route and the playback client.
 */
public final class MediaItemStatus {
	public static final int PLAYBACK_STATE_PENDING = 0;
	public static final int PLAYBACK_STATE_PLAYING = 1;
	public static final int PLAYBACK_STATE_PAUSED = 2;
	public static final int PLAYBACK_STATE_BUFFERING = 3;
	public static final int PLAYBACK_STATE_FINISHED = 4;
	public static final int PLAYBACK_STATE_CANCELED = 5;
	public static final int PLAYBACK_STATE_INVALIDATED = 6;
	public static final int PLAYBACK_STATE_ERROR = 7;

	private static final String KEY_STATE = "playbackState";
	private static final String KEY_POSITION = "contentPosition";
	private static final String KEY_DURATION = "contentDuration";

	private final Bundle bundle;

	private MediaItemStatus(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * The support library builds this with MediaItemStatus.Builder, which adds a timestamp; this
	 * stub has none.
	 */
	MediaItemStatus(int playbackState, long contentPosition, long contentDuration) {
		this(new Bundle());
		bundle.putInt(KEY_STATE, playbackState);
		bundle.putLong(KEY_POSITION, contentPosition);
		bundle.putLong(KEY_DURATION, contentDuration);
	}

	public static MediaItemStatus fromBundle(Bundle bundle) {
		return bundle != null ? new MediaItemStatus(bundle) : null;
	}

	public Bundle asBundle() {
		return bundle;
	}

	public int getPlaybackState() {
		return bundle.getInt(KEY_STATE, PLAYBACK_STATE_ERROR);
	}

	/** Position in milliseconds, -1 if unknown. */
	public long getContentPosition() {
		return bundle.getLong(KEY_POSITION, -1);
	}

	/** Duration in milliseconds, -1 if unknown. */
	public long getContentDuration() {
		return bundle.getLong(KEY_DURATION, -1);
	}

	@Override
	public String toString() {
		return "MediaItemStatus{state=" + getPlaybackState() + ", position=" + getContentPosition()
				+ ", duration=" + getContentDuration() + "}";
	}
}
