/*
 * Bridges Java to a native UPnP/AV control library: the static block loads the shared libraries,
 * the native methods send requests into them, and the public static callbacks are the entry points
 * the native side invokes with results. Each callback logs through the optional UpnpAvLogListener
 * and then forwards to the registered UpnpAvServiceHandler in one of two ways. Init, view, server
 * and renderer found or lost results are posted as Runnables that call the handler's abstract
 * methods. URL and renderer events are sent as Messages whose Bundle carries the UpnpAvEvent
 * ordinal under MESSAGE_TYPE. Both listeners live in static fields, so they must be set before
 * native activity starts, or early callbacks are silently lost.
 */
package de.zalriza.android.upnpav;

import android.os.Bundle;
import android.os.Message;

/**
 * UPnP/AV library interface for JNI.
 */
public class UpnpAvNative {

	/**
	 * Status integers from native code are mapped by position, so the order of these six constants
	 * is part of the contract with the native side.
	 */
	public enum UpnpAvStatus {
		OK, ERROR_UNSPECIFIED, EMPTY, RESOURCE_UNAVAILABLE,
		PARAMETER_INVALID, NO_MEDIASERVER;

		/**
		 * Overloads the generated valueOf(String) by indexing values(); any index outside 0..5,
		 * for example -1 or 6, throws inside the try and yields ERROR_UNSPECIFIED instead.
		 */
		public static UpnpAvStatus valueOf(int i) {
			try {
				return values()[i];
			} catch (Exception e) {
				return ERROR_UNSPECIFIED;
			}
		}
	}

	/**
	 * Only the ordinal of an event travels in the Message, so inserting or reordering constants
	 * changes the integer receivers see; for example REND_PLAYING is currently sent as 3.
	 */
	public enum UpnpAvEvent {
		URL, URL_INFO, URL_ERROR, 
		REND_PLAYING, REND_PAUSED, REND_STOPPED, NO_MEDIA,
		REND_DURATION, REND_POSITION, REND_METADATA, REND_VOLUME, REND_SINKPROTOCOL,
		REND_SETURL, REND_PLAY, REND_STOP, REND_PAUSE, REND_SEEK, REND_MEDIAINFO,
		REND_SETVOLUME, REND_GETVOLUME, REND_SETMUTE, REND_GETMUTE
	}

	public final static int MEDIATYPE_MUSIC = 0;
	public final static int MEDIATYPE_PICTURE = 1;
	public final static int MEDIATYPE_VIDEO = 2;
	
	public final static int LEAVE_CONTAINER_NORMALLY = 0;
	public final static int LEAVE_TO_HOME_WITHOUT_VIEW = 1;
	public final static int LEAVE_TO_HOME_WITH_VIEW = 2;
	
	/**
	 * Bundle keys: MESSAGE_TYPE holds the event ordinal set in informServiceHandler2,
	 * MESSAGE_RENDERER the device string set in informRendererServiceHandler, and MESSAGE_SUCCESS
	 * the sign test made in responseCallback.
	 */
	public final static String MESSAGE_TYPE = "message";
	public final static String MESSAGE_RENDERER = "renderer";
	public final static String MESSAGE_SUCCESS = "success";
	/**
	 * responseCallback writes its error code under the literal "error", which equals this value;
	 * changing this constant alone would not move that key.
	 */
	public final static String MESSAGE_RESPONSE_ERROR = "error";


	static {
		// Runs once when the class is initialised, before any native method or callback here can
		// execute; the libraries load in the order written, and one that cannot be found makes
		// System.loadLibrary throw UnsatisfiedLinkError, so class initialisation fails.
		System.loadLibrary("avmcsock");
		System.loadLibrary("avmhmac");
		System.loadLibrary("avmauth");
		System.loadLibrary("websrv");
		System.loadLibrary("mxml");
		System.loadLibrary("avmupnpbig");
		System.loadLibrary("mediacli");
		System.loadLibrary("rendercli");
		System.loadLibrary("upnpavctrl");
	}

	/**
	 * Calling any of these native methods first initialises the class, so the library loads above
	 * have already happened by the time the call is bound.
	 */
	public static native void upnpavctrl_init(int handle);

	public static native void upnpavctrl_triggerServerSearch();

	public static native void upnpavctrl_triggerRendererSearch();

	public static native void upnpavctrl_exit();

	public static native void upnpavctrl_playContainerId(String server,
			String containerId, int mediaTypes);

	public static native void upnpavctrl_playContainer(int handle0);

	public static native void upnpavctrl_random(boolean enable, boolean buildList);

	public static native void upnpavctrl_leave(int laziness);

	public static native void upnpavctrl_enter(int handle);

	public static native void upnpavctrl_getPartOfView(int start, int number, int emulRes);

	public static native void upnpavctrl_getView();

	public static native void upnpavctrl_getUrl(int index, boolean getInfo);
	
	public static native void upnpavctrl_getUrlById(String server, String uid);

	public static native void upnpavctrl_getNextUrl(boolean ignoreRandom, boolean ignoreRepeat);

	public static native void upnpavctrl_getNextView(boolean enter);

	public static native void upnpavctrl_updateView(int itemCount, int maxRes);

	public static native String upnpavctrl_getRenderers();

	// //////////////////////////////////////////////////////////////////////
	// Renderer Calls
	// //////////////////////////////////////////////////////////////////////

	public static native void upnpavctrl_renderer_getVolume(int handle,
			String strRendUsn);

	public static native void upnpavctrl_renderer_getMute(int handle,
			String strRendUsn);

	public static native void upnpavctrl_renderer_getMediaInfo(int handle,
			String strRendUsn);

	public static native void upnpavctrl_renderer_getTransportState(int handle,
			String strRendUsn);

	public static native void upnpavctrl_renderer_setMute(int handle,
			String strRendUsn, boolean bMute);

	public static native void upnpavctrl_renderer_setVolume(int handle,
			String strRendUsn, int newVolume);

	public static native void upnpavctrl_renderer_play(int handle,
			String strRendUsn);

	public static native void upnpavctrl_renderer_stop(int handle,
			String strRendUsn);

	public static native void upnpavctrl_renderer_pause(int handle,
			String strRendUsn);

	public static native void upnpavctrl_renderer_seek(int handle,
			String strRendUsn, String hms);

	public static native void upnpavctrl_renderer_setUrl(int handle,
			String strRendUsn, 
			String url, String title, String creator, String album,
			String albumart, String genre,
			String size, String duration, String protocolinfo, 
			String res, String date, int trackNo);

	public static native void upnpavctrl_setDebugLabel(String filter, int level);

	public static native String upnpavctrl_getAllDebugLabels();
	

	
	public static native void upnpavctrl_setAdditionalSearchURLs(boolean add,
			String list);
	
	public static native void upnpavctrl_forceBrowseError();
	
	/**
	 * Replaces the single handler in a plain static field; passing null stops delivery, and
	 * callbacks that arrive while it is null are dropped rather than queued for later.
	 */
	public static void setServiceHandler(UpnpAvServiceHandler theServiceHandler) {
		serviceHandler = theServiceHandler;
	}
	
	/**
	 * A null listener disables logging; each callback checks for null before every log call.
	 */
	public static void setLogListener(UpnpAvLogListener log) {
		logListener = log;
	}

	/**
	 * Logs the result, then posts onInit to the handler's looper thread; with no handler set, the
	 * init outcome is lost, so setServiceHandler has to come first.
	 */
	public static void initCallback(final boolean inited) {
		if (logListener != null)
			logListener.info("UpnpAvNative", "initCallback: inizialized: " + inited);
		final UpnpAvServiceHandler handler = serviceHandler;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					handler.onInit(inited);
				}
			});
		}
	}

	public static void viewCallback(final int handle, 
			final String titleWise, final String titleTechnical,
			final int itemCount, final int start,
			/* array of items */ Object[] items, 
			final int eStatus) {
		
		if (logListener != null)
			logListener.debug("UpnpAvNative", "viewCallback() - status: " + eStatus);
		// Copied into a local so that the null check and the later post use the same handler even
		// if the static field is replaced meanwhile.
		final UpnpAvServiceHandler handler = serviceHandler;
		if (handler != null) {
			if (logListener != null)
				logListener.debug("UpnpAvNative", "  container: " + titleWise + "(" + titleTechnical + ")");

			// A null array and an empty array both become null, so onView2 receives null rather
			// than a zero-length array; itemCount and start are passed through unchanged.
			final ViewItem[] viewItems;
			if (items != null && items.length > 0) {
				viewItems = new ViewItem[items.length];
				for (int i = 0; i < items.length; i++) {
					// Each element must be a ViewItem; any other type throws ClassCastException
					// here, on the calling thread, before anything is posted.
					viewItems[i] = (ViewItem) items[i];
					if (logListener != null) {
						// The logged index is start plus i, so with start 40 and i 2 the line
						// reads item[42], which is the item's position in the whole container.
						logListener.debug("UpnpAvNative", "    item[" + (start + i) + "]: " + viewItems[i].getTitle() + "("
								+ viewItems[i].getArtist() + ", " + viewItems[i].getAlbum() + ", "
								+ viewItems[i].getUrl() + ", " + viewItems[i].getAlbumartUrl() + ")");
					}
				}
			} else
				viewItems = null;

			// The status integer is converted inside run, on the handler's thread, where an
			// out-of-range value becomes ERROR_UNSPECIFIED.
			handler.post(new Runnable() {
				public void run() {
					handler.onView2(handle, titleWise, 
							titleTechnical, itemCount, start,
							viewItems, UpnpAvStatus.valueOf(eStatus));
				}
			});
		}
	}

	/**
	 * Forwards only a status, converted with the same valueOf(int) fallback, by posting
	 * onViewError2.
	 */
	public static void viewErrorCallback(final int eStatus) {
		if (logListener != null)
			logListener.debug("UpnpAvNative", "viewErrorCallback() - status: " + eStatus);
		final UpnpAvServiceHandler handler = serviceHandler;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					handler.onViewError2(UpnpAvStatus.valueOf(eStatus));
				}
			});
		}
	}

	/**
	 * Uses a Message rather than a posted Runnable, so these events arrive in the handler's
	 * handleMessage with the event ordinal under MESSAGE_TYPE; without a handler, the bundle built
	 * by the caller is discarded and nothing is sent.
	 */
	private static void informServiceHandler2(UpnpAvEvent event, Bundle data) {
		if (logListener != null)
			logListener.debug("UpnpAvNative", "informServiceHandler(" + event + ")");

		UpnpAvServiceHandler handler = serviceHandler;
		if (handler != null) {
			if (data == null)
				data = new Bundle();
			// Written last, so it overwrites any MESSAGE_TYPE key already in the caller's bundle.
			data.putInt(MESSAGE_TYPE, event.ordinal());

			// Message.obtain takes a message from the platform pool, and sendToTarget enqueues it
			// on the target handler's looper.
			Message msg = Message.obtain();
			msg.setData(data);
			msg.setTarget(handler);
			msg.sendToTarget();
		}
	}


	/**
	 * Adds the device string under MESSAGE_RENDERER and then delegates; a null bundle is replaced
	 * first, so state events that carry no other payload still tell the receiver which renderer
	 * they came from.
	 */
	private static void informRendererServiceHandler(UpnpAvEvent event,
			String renderer, Bundle data) {
		if (logListener != null)
			logListener.debug("UpnpAvNative", "informServiceHandler(" + event + ", " + renderer + ")");

		if (data == null)
			data = new Bundle();
		data.putString(MESSAGE_RENDERER, renderer);
		informServiceHandler2(event, data);
	}

	/**
	 * The url decides the branch: a non-null url sends URL with every non-null field, and info is
	 * ignored in that case.
	 */
	public static void urlCallback(final String url, final String title, final int info,
			final String artist, final String album, final String albumArt, 
			final String genre, final String size, final String duration,
			final String protoinfo, final String resolution,
			final String date, final int trackNo) {

		if (logListener != null) {
			logListener.debug("UpnpAvNative", "urlCallback()");
			logListener.debug("UpnpAvNative", "  album art: " + albumArt);
		}
		if (url != null) {
			if (logListener != null)
				logListener.info("url_cb (JAVA)", url);
			Bundle b = new Bundle();
			b.putString("url", url);
			if (title != null)
				b.putString("title", title);
			if (artist != null)
				b.putString("artist", artist);
			if (album != null)
				b.putString("album", album);
			if (albumArt != null)
				b.putString("albumart", albumArt);
			if (genre != null)
				b.putString("genre", genre);
			if (size != null)
				b.putString("size", size);
			if (duration != null)
				b.putString("duration", duration);
			if (protoinfo != null)
				b.putString("protoinfo", protoinfo);
			if (resolution != null)
				b.putString("resolution", resolution);
			if (date != null)
				b.putString("date", date);
			// Zero counts as no track number, so the "track_no" key is absent for track 0 just as
			// the string keys are absent for null fields.
			if (trackNo != 0)
				b.putInt("track_no", trackNo);
			informServiceHandler2(UpnpAvEvent.URL, b);
		} else if (info != 0) {
			Bundle b = new Bundle();
			b.putInt("info", info);
			informServiceHandler2(UpnpAvEvent.URL_INFO, b);
		} else {
			if (logListener != null)
				logListener.error("UpnpAvNative", "Url string is NULL and info is 0.");
		}
	}

	public static void urlErrorCallback(int error) {
		if (logListener != null)
			logListener.debug("UpnpAvNative", "urlErrorCallback()");
		String status = "";
		// Maps the code to a status string: 2 gives resource_unavailable, 1 nothing_available, 0
		// unspecified, and every other value, including negatives such as -1, gives
		// parameter_invalid.
		if (error == 2)
			status = "resource_unavailable";
		else if (error == 1)
			status = "nothing_available";
		else if (error == 0)
			status = "unspecified";
		else
			status = "parameter_invalid";
		if (logListener != null)
			logListener.error("UpnpAvNative", "urlError: " + status);
		Bundle b = new Bundle();
		b.putString("status", status);
		informServiceHandler2(UpnpAvEvent.URL_ERROR, b);
	}

	/**
	 * The handler receives name before description, the reverse of this callback's parameter
	 * order; the final integer is passed through untouched.
	 */
	public static void serverFoundCallback(final String device, final String description,
			final String name, final String url, final int isFritzBox) {
		if (logListener != null) {
			logListener.info("UpnpAvNative", "server found: dev: " + device + ", desc: " + description
					+ ", name: " + name + ", url: " + url);
		}

		final UpnpAvServiceHandler handler = serviceHandler;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					handler.onServerFound(device, name, description, url, isFritzBox);
				}
			});
		}
	}

	/**
	 * Posts onServerLost with the same device string that was logged.
	 */
	public static void serverLostCallback(final String device) {
		if (logListener != null)
			logListener.info("UpnpAvNative", "server lost: dev: " + device);
		final UpnpAvServiceHandler handler = serviceHandler;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					handler.onServerLost(device);
				}
			});
		}
	}

	/**
	 * As with servers, name and description swap places on the way to onRendererFound.
	 */
	public static void rendererFoundCallback(final String device, final String description,
			final String name, final String url) {
		if (logListener != null) {
			logListener.info("UpnpAvNative", "renderer found: dev: " + device + ", desc: "
					+ description + ", name: " + name + ", url: " + url);
		}
		final UpnpAvServiceHandler handler = serviceHandler;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					handler.onRendererFound(device, name, description, url);
				}
			});
		}
	}

	/**
	 * Posts onRendererLost with the device string.
	 */
	public static void rendererLostCallback(final String device) {
		if (logListener != null)
			logListener.info("UpnpAvNative", "renderer lost: dev: " + device);
		final UpnpAvServiceHandler handler = serviceHandler;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					handler.onRendererLost(device);
				}
			});
		}
	}

	/**
	 * Only logs; no message or post reaches the handler for these generic renderer events.
	 */
	public static void rendererEvent(String device, String name, String value) {
		if (logListener != null)
			logListener.info("UpnpAvNative", "renderer event: dev: " + device + ", " + name
					+ " == " + value);
	}

	/**
	 * 
	 * @param device
	 * @param state
	 *            "PLAYING", "PAUSED_PLAYBACK", "STOPPED", "NO_MEDIA_PRESENT"
	 */
	public static void rendererTransStateEvent(String device, String state) {
		if (logListener != null)
			logListener.info("UpnpAvNative", "renderer trans state event: dev: " + device
					+ ", state: " + state);
		// Exact, case-sensitive matches; a null state or any other string is only logged, and each
		// matched state is sent with just the renderer and the event type in its bundle.
		if (state != null) {
			if (state.equals("STOPPED"))
				informRendererServiceHandler(UpnpAvEvent.REND_STOPPED, device,
						null);
			else if (state.equals("PLAYING"))
				informRendererServiceHandler(UpnpAvEvent.REND_PLAYING, device,
						null);
			else if (state.equals("PAUSED_PLAYBACK"))
				informRendererServiceHandler(UpnpAvEvent.REND_PAUSED, device,
						null);
			else if (state.equals("NO_MEDIA_PRESENT"))
				informRendererServiceHandler(UpnpAvEvent.NO_MEDIA, device, null);
		}
	}

	/**
	 * The duration string is forwarded as is, null included, under the key "duration".
	 */
	public static void rendererTransDurationEvent(String device, String duration) {
		if (logListener != null)
			logListener.info("UpnpAvNative", "renderer trans duration event: dev: " + device
					+ ", duration: " + duration);
		Bundle b = new Bundle();
		b.putString("duration", duration);
		informRendererServiceHandler(UpnpAvEvent.REND_DURATION, device, b);
	}

	/**
	 * The position string is forwarded unchanged under "position", null included.
	 */
	public static void rendererTransPositionEvent(String device, String position) {
		if (logListener != null)
			logListener.info("UpnpAvNative", "renderer trans position event: dev: " + device
					+ ", position: " + position);
		Bundle b = new Bundle();
		b.putString("position", position);
		informRendererServiceHandler(UpnpAvEvent.REND_POSITION, device, b);
	}

	/**
	 * Unlike urlCallback these keys are put even when null; mediaclass is only logged.
	 */
	public static void rendererTransMetaDataEvent(String device, int mediaclass,
			String title, String artist, String album, String albumart,
			String genre) {
		if (logListener != null)
			logListener.info("UpnpAvNative", "renderer trans metadata event: dev: " + device
					+ ", class: " + mediaclass + ", title: " + title + ", artist: " + artist
					+ ", album: " + album + ", albumArt: " + albumart + ", genre: " + genre);
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("artist", artist);
		b.putString("album", album);
		b.putString("albumart", albumart);
		b.putString("genre", genre);
		informRendererServiceHandler(UpnpAvEvent.REND_METADATA, device, b);
	}

	public static void rendererControlEvent(String device, String var, int value) {
		if (logListener != null)
			logListener.info("UpnpAvNative", "renderer control event: dev: " + device
					+ ", control: " + var + ", val: " + value);
		// Only the exact name "VOLUME" is forwarded, with the value stored as an int under
		// "volume"; any other control name is only logged.
		if (var != null && var.equals("VOLUME")) {
			Bundle b = new Bundle();
			b.putInt("volume", value);
			informRendererServiceHandler(UpnpAvEvent.REND_VOLUME, device, b);
		}
	}

	public static void rendererConnectionEvent(String device, String var,
			String audio, String image, String video) {
		if (logListener != null)
			logListener.info("UpnpAvNative", "renderer connection event: dev: " + device
					+ ", var: " + var + ", vals: " + audio + ", " + image + ", " + video);
		// Only "SINK_PROTOCOL_INFO" is forwarded; the three strings go under the mime_ keys as
		// given, possibly null.
		if (var != null && var.equals("SINK_PROTOCOL_INFO")) {
			Bundle b = new Bundle();
			b.putString("mime_audio", audio);
			b.putString("mime_image", image);
			b.putString("mime_video", video);
			informRendererServiceHandler(UpnpAvEvent.REND_SINKPROTOCOL, device,
					b);
		}
	}

	/**
	 * Maps a renderer response type to its event; negative types
	 * report a failed request.
	 */
	public static void responseCallback(String device, int handle, int cbType, int err) {

		UpnpAvEvent event;

		// Each positive type and its negative share one event, so for example 7 and -7 both give
		// REND_SEEK; 0 and anything beyond plus or minus 10 are logged as errors and nothing is
		// sent.
		switch (cbType) {
		case 2:
			event = UpnpAvEvent.REND_PLAY;
			break;
		case -2:
			event = UpnpAvEvent.REND_PLAY;
			break;
		case 3:
			event = UpnpAvEvent.REND_STOP;
			break;
		case -3:
			event = UpnpAvEvent.REND_STOP;
			break;
		case 4:
			event = UpnpAvEvent.REND_PAUSE;
			break;
		case -4:
			event = UpnpAvEvent.REND_PAUSE;
			break;
		case 7:
			event = UpnpAvEvent.REND_SEEK;
			break;
		case -7:
			event = UpnpAvEvent.REND_SEEK;
			break;
		case 8:
			event = UpnpAvEvent.REND_MEDIAINFO;
			break;
		case -8:
			event = UpnpAvEvent.REND_MEDIAINFO;
			break;
		case 1:
			event = UpnpAvEvent.REND_SETURL;
			break;
		case -1:
			event = UpnpAvEvent.REND_SETURL;
			break;
		case 5:
			event = UpnpAvEvent.REND_SETVOLUME;
			break;
		case -5:
			event = UpnpAvEvent.REND_SETVOLUME;
			break;
		case 6:
			event = UpnpAvEvent.REND_GETVOLUME;
			break;
		case -6:
			event = UpnpAvEvent.REND_GETVOLUME;
			break;
		case 9:
			event = UpnpAvEvent.REND_SETMUTE;
			break;
		case -9:
			event = UpnpAvEvent.REND_SETMUTE;
			break;
		case 10:
			event = UpnpAvEvent.REND_GETMUTE;
			break;
		case -10:
			event = UpnpAvEvent.REND_GETMUTE;
			break;
		default:
			if (logListener != null)
				logListener.error("UpnpAvNative", "renderer cb: cbtype error.");
			return;

		}

		if (logListener != null)
			logListener.info("UpnpAvNative", event + " response (" + cbType + "): dev: "
					+ device + ", handle: " + handle + ", error: " + err);
		Bundle b = new Bundle();
		// Success is decided only by the sign of cbType, with err stored beside it; cbType -5 with
		// err 0 still reports REND_SETVOLUME as failed, so receivers need to read both keys.
		b.putBoolean(MESSAGE_SUCCESS, cbType >= 0);
		b.putInt("handle", handle);
		b.putInt("error", err);
		informRendererServiceHandler(event, device, b);
	}

	/**
	 * Scans a fixed list of codes and returns true only on an exact match; the array is rebuilt on
	 * every call.
	 */
	public static boolean isRendererMediaError(int err) {
		int[] table = { 702, 703, 704, 714, 715, 716, 719, 720, 721, 722, 723 };
		for (int i : table)
			if (i == err)
				return true;
		return false;
	}

	public static boolean isRendererTransitionError(int err) {
		// True only for 501 and 701; every other code, including 0, gives false.
		switch (err) {
		case 501:
		case 701:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Static state shared by every callback, with no locking; the callbacks that use a handler
	 * copy it into a local so that the null check and the delivery see the same instance.
	 */
	private static UpnpAvServiceHandler serviceHandler = null;
	private static UpnpAvLogListener logListener = null;
}
