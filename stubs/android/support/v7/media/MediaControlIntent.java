/*
 * Unlike the support library's class, this stub defines only the remote playback category, lacks
 * actions such as enqueue and remove, and has no error code 1 for unsupported operations.
 */
package android.support.v7.media;

/**
 * Stand-in for the support library's MediaControlIntent (mediarouter-v7, not served): the control
 * category, actions and extras of the remote playback requests that the router sends to a route.
 */
public final class MediaControlIntent {
	public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

	public static final String ACTION_PLAY = "android.media.intent.action.PLAY";
	public static final String ACTION_SEEK = "android.media.intent.action.SEEK";
	public static final String ACTION_GET_STATUS = "android.media.intent.action.GET_STATUS";
	public static final String ACTION_PAUSE = "android.media.intent.action.PAUSE";
	public static final String ACTION_RESUME = "android.media.intent.action.RESUME";
	public static final String ACTION_STOP = "android.media.intent.action.STOP";
	public static final String ACTION_START_SESSION = "android.media.intent.action.START_SESSION";
	public static final String ACTION_END_SESSION = "android.media.intent.action.END_SESSION";

	public static final String EXTRA_SESSION_ID = "android.media.intent.extra.SESSION_ID";
	public static final String EXTRA_SESSION_STATUS = "android.media.intent.extra.SESSION_STATUS";
	public static final String EXTRA_ITEM_ID = "android.media.intent.extra.ITEM_ID";
	public static final String EXTRA_ITEM_STATUS = "android.media.intent.extra.ITEM_STATUS";
	public static final String EXTRA_ITEM_CONTENT_POSITION = "android.media.intent.extra.ITEM_POSITION";
	public static final String EXTRA_ITEM_METADATA = "android.media.intent.extra.ITEM_METADATA";
	public static final String EXTRA_ITEM_STATUS_UPDATE_RECEIVER = "android.media.intent.extra.ITEM_STATUS_UPDATE_RECEIVER";
	public static final String EXTRA_ERROR_CODE = "android.media.intent.extra.ERROR_CODE";

	public static final int ERROR_UNKNOWN = 0;
	public static final int ERROR_INVALID_SESSION_ID = 2;
	public static final int ERROR_INVALID_ITEM_ID = 3;

	private MediaControlIntent() {
	}
}
