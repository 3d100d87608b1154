/*
 * Stand-in for the nine native libraries that de.zalriza.android.upnpav.UpnpAvNative loads (the
 * UPnP/AV control point and, through it, the media servers and renderers on the network). It is a
 * Robolectric shadow, registered in robolectric.properties: its static initializer skips the
 * library loads and each native method does the native side's work on a thread of its own,
 * answering through UpnpAvNative's own callbacks. No network traffic:
 * - the media servers are the folders named by the system property "media" (comma separated),
 *   each named after its folder, with a USN of its own; the home view lists them in the order
 *   found (a lost one leaves it), entering an entry enters that server, and object ids resolve
 *   within the server whose USN they are given with; folders are containers, files are items
 *   typed by their extension, URLs are file: URLs;
 * - renderers are plain stand-in devices named by the system property "renderers" (comma
 *   separated), each keeping its URL, metadata, transport state, position, volume and mute.
 * Both properties are read at each search, so a test may set them before the service starts.
 */
package de.zalriza.android.standin;

import android.text.TextUtils;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import de.zalriza.android.upnpav.ItemType;
import de.zalriza.android.upnpav.UpnpAvNative;
import de.zalriza.android.upnpav.UpnpAvNative.UpnpAvStatus;
import de.zalriza.android.upnpav.ViewItem;

@Implements(UpnpAvNative.class)
public class ShadowUpnpAvNative {

	/** Entries per view page when the caller names no count. */
	private static final int PAGE = 25;
	/** Object id of a server's root container; the others are "0/" plus their relative path. */
	private static final String ROOT_ID = "0";
	/** UPnP error codes: transition not available, illegal seek target, resource not found, action failed. */
	private static final int TRANSITION_ERROR = 701, SEEK_ERROR = 711, NOT_FOUND = 716, FAILED = 501;

	/** Extension and MIME type of the media a folder may hold. */
	private static final Map<String, String> MIME_TYPES = new HashMap<>();
	static {
		String[] table = { "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg",
				"flac", "audio/flac", "wav", "audio/wav", "wma", "audio/x-ms-wma", "opus", "audio/opus",
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "webp", "image/webp", "mp4", "video/mp4", "m4v", "video/mp4",
				"mkv", "video/x-matroska", "avi", "video/x-msvideo", "mov", "video/quicktime",
				"webm", "video/webm", "3gp", "video/3gpp", "mpg", "video/mpeg", "mpeg", "video/mpeg" };
		for (int i = 0; i < table.length; i += 2)
			MIME_TYPES.put(table[i], table[i + 1]);
	}

	private static final Map<String, Integer> debugLabels = new LinkedHashMap<>();
	private static ScheduledExecutorService thread;

	// media servers in the order found, touched only on the native thread
	private static final List<File> servers = new ArrayList<>();
	private static final List<File> path = new ArrayList<>();
	private static List<File> view = new ArrayList<>();
	private static int viewHandle, sent;
	private static boolean failNextBrowse;

	// what is being played: the list in its own order, the list in play order, the position
	private static List<File> playList = new ArrayList<>();
	private static List<File> queue = new ArrayList<>();
	private static int queuePos = -1;
	private static boolean shuffle;

	private static final Map<String, Device> renderers = new LinkedHashMap<>();

	static {
		reset();
	}

	@Resetter
	public static synchronized void reset() {
		if (thread != null)
			thread.shutdownNow();
		thread = null;
		servers.clear();
		path.clear();
		view = new ArrayList<>();
		failNextBrowse = false;
		playList = new ArrayList<>();
		queue = new ArrayList<>();
		queuePos = -1;
		shuffle = false;
		synchronized (renderers) {
			renderers.clear();
		}
		synchronized (debugLabels) {
			for (String label : new String[] { "upnpavctrl", "mediacli", "rendercli" })
				debugLabels.put(label, 0);
		}
	}

	/** The libraries are this class, so nothing is loaded. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	// //////////////////////////////////////////////////////////////////////
	// Control point
	// //////////////////////////////////////////////////////////////////////

	@Implementation
	protected static void upnpavctrl_init(int handle) {
		run(() -> {
			debug("upnpavctrl", "init");
			UpnpAvNative.initCallback(true);
		});
	}

	/** Forgets every device and view and ends the native thread after what is queued. */
	@Implementation
	protected static synchronized void upnpavctrl_exit() {
		if (thread == null)
			return;
		thread.execute(() -> {
			synchronized (renderers) {
				for (Device device : renderers.values())
					device.stopTicker();
				renderers.clear();
			}
			servers.clear();
			path.clear();
			view = new ArrayList<>();
		});
		thread.shutdown();
		thread = null;
	}

	@Implementation
	protected static void upnpavctrl_triggerServerSearch() {
		run(() -> {
			String names = System.getProperty("media");
			List<File> folders = new ArrayList<>();
			if (!TextUtils.isEmpty(names))
				for (String name : names.split(","))
					if (!name.isEmpty())
						folders.add(new File(name).getAbsoluteFile());
			for (File server : new ArrayList<>(servers)) {
				if (folders.contains(server) && server.isDirectory())
					continue;
				servers.remove(server);
				if (path.isEmpty() || path.get(0).equals(server)) {
					path.clear();
					view = list();
				}
				debug("upnpavctrl", "server lost: " + usn(server));
				UpnpAvNative.serverLostCallback(usn(server));
			}
			for (File folder : folders) {
				if (!folder.isDirectory())
					continue;
				if (!servers.contains(folder))
					servers.add(folder);
				debug("upnpavctrl", "server found: " + folder);
				UpnpAvNative.serverFoundCallback(usn(folder), folder.getPath(), folder.getName(),
						folder.toURI().toString(), 0);
			}
		});
	}

	@Implementation
	protected static void upnpavctrl_triggerRendererSearch() {
		run(() -> {
			String names = System.getProperty("renderers");
			List<String> found = TextUtils.isEmpty(names) ? new ArrayList<>() : Arrays.asList(names.split(","));
			List<Device> lost = new ArrayList<>();
			synchronized (renderers) {
				for (Device device : renderers.values())
					if (!found.contains(device.name))
						lost.add(device);
				for (Device device : lost) {
					device.stopTicker();
					renderers.remove(device.usn);
				}
				for (String name : found)
					if (!name.isEmpty() && !renderers.containsKey(usn(name)))
						renderers.put(usn(name), new Device(name));
			}
			for (Device device : lost)
				UpnpAvNative.rendererLostCallback(device.usn);
			for (String name : found)
				if (!name.isEmpty())
					UpnpAvNative.rendererFoundCallback(usn(name), "renderer stand-in", name, "renderer:" + name);
		});
	}

	/** Every device of the stand-in is found by the search itself, so the addresses add none. */
	@Implementation
	protected static void upnpavctrl_setAdditionalSearchURLs(boolean add, String list) {
		debug("upnpavctrl", "additional search URLs (" + (add ? "renderers" : "servers") + "): " + list);
	}

	@Implementation
	protected static String upnpavctrl_getRenderers() {
		synchronized (renderers) {
			return TextUtils.join(",", renderers.keySet());
		}
	}

	@Implementation
	protected static String upnpavctrl_getAllDebugLabels() {
		synchronized (debugLabels) {
			return TextUtils.join(",", debugLabels.keySet());
		}
	}

	@Implementation
	protected static void upnpavctrl_setDebugLabel(String filter, int level) {
		synchronized (debugLabels) {
			if (debugLabels.containsKey(filter))
				debugLabels.put(filter, level);
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// Browsing: the view is the listing of the current container; an entry's key is its index
	// //////////////////////////////////////////////////////////////////////

	@Implementation
	protected static void upnpavctrl_leave(int laziness) {
		run(() -> {
			if (laziness == UpnpAvNative.LEAVE_CONTAINER_NORMALLY) {
				if (!path.isEmpty())
					path.remove(path.size() - 1);
			} else {
				path.clear();
			}
			viewHandle++;
			view = list();
			if (laziness != UpnpAvNative.LEAVE_TO_HOME_WITHOUT_VIEW)
				sendView(0, PAGE);
		});
	}

	@Implementation
	protected static void upnpavctrl_enter(int handle) {
		run(() -> {
			if (handle < 0 || handle >= view.size() || view.get(handle).isFile()) {
				UpnpAvNative.viewErrorCallback(UpnpAvStatus.PARAMETER_INVALID.ordinal());
				return;
			}
			List<File> previous = view;
			path.add(view.get(handle));
			viewHandle++;
			view = list();
			if (!sendView(0, PAGE)) {
				path.remove(path.size() - 1);
				view = previous;
			}
		});
	}

	@Implementation
	protected static void upnpavctrl_getPartOfView(int start, int number, int emulRes) {
		run(() -> sendView(start, number));
	}

	@Implementation
	protected static void upnpavctrl_getView() {
		run(() -> sendView(0, PAGE));
	}

	/** Sends the page after the last one sent. */
	@Implementation
	protected static void upnpavctrl_getNextView(boolean enter) {
		run(() -> sendView(sent, PAGE));
	}

	/** Reads the current container again and sends it from itemCount on. */
	@Implementation
	protected static void upnpavctrl_updateView(int itemCount, int maxRes) {
		run(() -> {
			view = list();
			sendView(itemCount, maxRes);
		});
	}

	/** The next browse request fails. */
	@Implementation
	protected static void upnpavctrl_forceBrowseError() {
		run(() -> failNextBrowse = true);
	}

	// //////////////////////////////////////////////////////////////////////
	// URLs of what to play
	// //////////////////////////////////////////////////////////////////////

	/** Plays the entry of the current view; the following ones are its kind of media beside it. */
	@Implementation
	protected static void upnpavctrl_getUrl(int index, boolean getInfo) {
		run(() -> {
			File item = path.isEmpty() || index < 0 || index >= view.size() ? null : view.get(index);
			int mediaClass = mediaClass(item);
			List<File> list = new ArrayList<>();
			for (File file : view)
				if (mediaClass >= 0 && mediaClass(file) == mediaClass)
					list.add(file);
			play(list, item, getInfo);
		});
	}

	@Implementation
	protected static void upnpavctrl_getUrlById(String server, String uid) {
		run(() -> {
			File item = resolve(server, uid);
			play(mediaClass(item) < 0 ? new ArrayList<>() : Collections.singletonList(item), item, true);
		});
	}

	@Implementation
	protected static void upnpavctrl_playContainerId(String server, String containerId, int mediaTypes) {
		run(() -> playContainer(resolve(server, containerId), mediaTypes));
	}

	@Implementation
	protected static void upnpavctrl_playContainer(int handle0) {
		run(() -> playContainer(path.isEmpty() || handle0 < 0 || handle0 >= view.size() ? null : view.get(handle0),
				UpnpAvNative.MEDIATYPE_MUSIC));
	}

	/**
	 * The first flag gives the direction as the service asks for it: true for the next entry,
	 * false for the previous one. At either end the answer is info 1 (end) or 2 (beginning),
	 * unless repeat is asked for, which wraps around.
	 */
	@Implementation
	protected static void upnpavctrl_getNextUrl(boolean ignoreRandom, boolean ignoreRepeat) {
		run(() -> {
			if (queue.isEmpty()) {
				noMedia();
				return;
			}
			int next = queuePos + (ignoreRandom ? 1 : -1);
			if (!ignoreRepeat)
				next = (next + queue.size()) % queue.size();
			if (next < 0 || next >= queue.size()) {
				UpnpAvNative.urlCallback(null, null, ignoreRandom ? 1 : 2, null, null, null, null, null, null,
						null, null, null, 0);
				return;
			}
			queuePos = next;
			sendUrl(queue.get(next), true);
		});
	}

	/** Turns shuffle on or off; with buildList the current list is put in the new order. */
	@Implementation
	protected static void upnpavctrl_random(boolean enable, boolean buildList) {
		run(() -> {
			shuffle = enable;
			if (buildList && queuePos >= 0) {
				File current = queue.get(queuePos);
				queue = arrange(playList, current);
				queuePos = queue.indexOf(current);
			}
		});
	}

	// //////////////////////////////////////////////////////////////////////
	// Renderer Calls
	// //////////////////////////////////////////////////////////////////////

	@Implementation
	protected static void upnpavctrl_renderer_setUrl(int handle, String strRendUsn, String url, String title,
			String creator, String album, String albumart, String genre, String size, String duration,
			String protocolinfo, String res, String date, int trackNo) {
		renderer(strRendUsn, handle, 1, device -> {
			if (!exists(url))
				return NOT_FOUND;
			device.stopTicker();
			device.url = url;
			device.title = title;
			device.creator = creator;
			device.album = album;
			device.albumArt = albumart;
			device.genre = genre;
			device.mediaClass = trackNo;
			device.duration = TextUtils.isEmpty(duration) ? -1 : parseTime(duration);
			device.position = 0;
			device.since = System.currentTimeMillis();
			return 0;
		}, device -> {
			sendMediaInfo(device);
			device.setState("STOPPED");
		});
	}

	@Implementation
	protected static void upnpavctrl_renderer_play(int handle, String strRendUsn) {
		renderer(strRendUsn, handle, 2, device -> device.url == null ? TRANSITION_ERROR : 0, device -> {
			if (!"PLAYING".equals(device.state)) {
				device.since = System.currentTimeMillis();
				device.setState("PLAYING");
				device.ticker = thread().scheduleAtFixedRate(() -> device.tick(), 1, 1, TimeUnit.SECONDS);
			}
		});
	}

	@Implementation
	protected static void upnpavctrl_renderer_pause(int handle, String strRendUsn) {
		renderer(strRendUsn, handle, 4, device -> {
			if (!"PLAYING".equals(device.state))
				return TRANSITION_ERROR;
			device.stopTicker();
			device.position = device.position();
			device.since = System.currentTimeMillis();
			return 0;
		}, device -> device.setState("PAUSED_PLAYBACK"));
	}

	@Implementation
	protected static void upnpavctrl_renderer_stop(int handle, String strRendUsn) {
		renderer(strRendUsn, handle, 3, device -> {
			if (device.url == null)
				return TRANSITION_ERROR;
			device.stopTicker();
			device.position = 0;
			device.since = System.currentTimeMillis();
			return 0;
		}, device -> device.setState("STOPPED"));
	}

	@Implementation
	protected static void upnpavctrl_renderer_seek(int handle, String strRendUsn, String hms) {
		renderer(strRendUsn, handle, 7, device -> {
			long target = parseTime(hms);
			if (!"PLAYING".equals(device.state) && !"PAUSED_PLAYBACK".equals(device.state))
				return TRANSITION_ERROR;
			if (target < 0 || device.duration >= 0 && target > device.duration)
				return SEEK_ERROR;
			device.position = target;
			device.since = System.currentTimeMillis();
			return 0;
		}, device -> UpnpAvNative.rendererTransPositionEvent(device.usn, formatTime(device.position())));
	}

	@Implementation
	protected static void upnpavctrl_renderer_getVolume(int handle, String strRendUsn) {
		renderer(strRendUsn, handle, 6, device -> 0,
				device -> UpnpAvNative.rendererControlEvent(device.usn, "VOLUME", device.volume));
	}

	@Implementation
	protected static void upnpavctrl_renderer_setVolume(int handle, String strRendUsn, int newVolume) {
		renderer(strRendUsn, handle, 5, device -> {
			if (newVolume < 0 || newVolume > 100)
				return FAILED;
			device.volume = newVolume;
			return 0;
		}, device -> UpnpAvNative.rendererControlEvent(device.usn, "VOLUME", device.volume));
	}

	@Implementation
	protected static void upnpavctrl_renderer_getMute(int handle, String strRendUsn) {
		renderer(strRendUsn, handle, 10, device -> 0,
				device -> UpnpAvNative.rendererControlEvent(device.usn, "MUTE", device.mute ? 1 : 0));
	}

	@Implementation
	protected static void upnpavctrl_renderer_setMute(int handle, String strRendUsn, boolean bMute) {
		renderer(strRendUsn, handle, 9, device -> {
			device.mute = bMute;
			return 0;
		}, device -> UpnpAvNative.rendererControlEvent(device.usn, "MUTE", device.mute ? 1 : 0));
	}

	@Implementation
	protected static void upnpavctrl_renderer_getMediaInfo(int handle, String strRendUsn) {
		renderer(strRendUsn, handle, 8, device -> 0, ShadowUpnpAvNative::sendMediaInfo);
	}

	@Implementation
	protected static void upnpavctrl_renderer_getTransportState(int handle, String strRendUsn) {
		run(() -> {
			Device device = device(strRendUsn);
			if (device != null)
				UpnpAvNative.rendererTransStateEvent(device.usn, device.state);
		});
	}

	// //////////////////////////////////////////////////////////////////////
	// The native thread and the parts behind the calls
	// //////////////////////////////////////////////////////////////////////

	private static synchronized ScheduledExecutorService thread() {
		if (thread == null)
			thread = Executors.newSingleThreadScheduledExecutor(work -> {
				Thread result = new Thread(work, "upnpavctrl");
				result.setDaemon(true);
				return result;
			});
		return thread;
	}

	private static void run(Runnable work) {
		thread().execute(() -> {
			try {
				work.run();
			} catch (RuntimeException e) {
				Log.e("upnpavctrl", "native call failed", e);
			}
		});
	}

	private static void debug(String label, String message) {
		synchronized (debugLabels) {
			if (debugLabels.get(label) == null || debugLabels.get(label) == 0)
				return;
		}
		Log.d(label, message);
	}

	private static String usn(File folder) {
		return "uuid:" + UUID.nameUUIDFromBytes(folder.getPath().getBytes());
	}

	private static String usn(String rendererName) {
		return "uuid:renderer-" + rendererName;
	}

	private static File current() {
		return path.get(path.size() - 1);
	}

	/** The entries of the current container: folders first, then media files, each by name. */
	private static List<File> list() {
		List<File> result = new ArrayList<>();
		if (path.isEmpty()) {
			result.addAll(servers);
			return result;
		}
		File[] files = current().listFiles();
		if (files != null)
			for (File file : files)
				if (!file.isHidden() && (file.isDirectory() || mediaClass(file) >= 0))
					result.add(file);
		result.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
				: a.getName().compareToIgnoreCase(b.getName()));
		return result;
	}

	/** Sends a page of the current view; false when an error status was sent instead. */
	private static boolean sendView(int start, int count) {
		UpnpAvStatus error = null;
		if (failNextBrowse) {
			failNextBrowse = false;
			error = UpnpAvStatus.ERROR_UNSPECIFIED;
		} else if (!path.isEmpty() && !current().isDirectory()) {
			error = UpnpAvStatus.RESOURCE_UNAVAILABLE;
		} else if (!path.isEmpty() && view.isEmpty()) {
			error = UpnpAvStatus.EMPTY;
		} else if (start < 0 || start > view.size()) {
			error = UpnpAvStatus.PARAMETER_INVALID;
		}
		if (error != null) {
			debug("mediacli", "view error " + error);
			UpnpAvNative.viewErrorCallback(error.ordinal());
			return false;
		}

		int end = Math.min(view.size(), start + Math.max(count, 0));
		Object[] items = new Object[end - start];
		for (int key = start; key < end; key++) {
			File file = view.get(key);
			if (path.isEmpty())
				items[key - start] = new ViewItem(ItemType.MEDIASERVER.ordinal(), key, usn(file), file.getName(), 0,
						null, null, null, null);
			else if (file.isDirectory())
				items[key - start] = new ViewItem(ItemType.CONTAINER.ordinal(), key, id(file), file.getName(), 0,
						null, null, null, null);
			else
				items[key - start] = new ViewItem(itemType(file).ordinal(), key, id(file), title(file), 0,
						mediaClass(file) == UpnpAvNative.MEDIATYPE_PICTURE ? url(file) : null, url(file), null, null);
		}
		sent = end;
		String title = path.isEmpty() ? "" : current().getName();
		String id = path.isEmpty() ? "" : id(current());
		UpnpAvStatus status = path.isEmpty() && servers.isEmpty() ? UpnpAvStatus.NO_MEDIASERVER : UpnpAvStatus.OK;
		debug("mediacli", "view " + id + " " + start + ".." + end + " of " + view.size());
		UpnpAvNative.viewCallback(viewHandle, title, id, view.size(), start, items, status.ordinal());
		return true;
	}

	/** Object id of an entry of the server being browsed. */
	private static String id(File file) {
		File server = path.get(0);
		if (file.equals(server))
			return ROOT_ID;
		return ROOT_ID + "/" + server.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
	}

	/** The file of an object id on the found server of that USN, or null. */
	private static File resolve(String serverUsn, String id) {
		File server = null;
		for (File folder : servers)
			if (usn(folder).equals(serverUsn))
				server = folder;
		if (server == null || id == null)
			return null;
		if (id.equals(ROOT_ID))
			return server;
		return id.startsWith(ROOT_ID + "/") ? new File(server, id.substring(ROOT_ID.length() + 1)) : null;
	}

	private static String mime(File file) {
		String name = file.getName();
		return MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
	}

	/** MEDIATYPE_MUSIC, _PICTURE or _VIDEO of a media file; -1 for anything else. */
	private static int mediaClass(File file) {
		String mime = file == null || !file.isFile() ? null : mime(file);
		if (mime == null)
			return -1;
		return mime.startsWith("audio/") ? UpnpAvNative.MEDIATYPE_MUSIC
				: mime.startsWith("image/") ? UpnpAvNative.MEDIATYPE_PICTURE : UpnpAvNative.MEDIATYPE_VIDEO;
	}

	private static ItemType itemType(File file) {
		switch (mediaClass(file)) {
		case UpnpAvNative.MEDIATYPE_MUSIC:
			return ItemType.TITLE;
		case UpnpAvNative.MEDIATYPE_PICTURE:
			return ItemType.PICTURE;
		default:
			return ItemType.VIDEO;
		}
	}

	private static String title(File file) {
		String name = file.getName();
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	private static String url(File file) {
		return file.toURI().toString();
	}

	private static boolean exists(String url) {
		if (url == null)
			return false;
		try {
			return !url.startsWith("file:") || new File(URI.create(url)).isFile();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Playing time of a PCM wave file from its header, as h:mm:ss; null for other files. */
	private static String duration(File file) {
		if (!"audio/wav".equals(mime(file)))
			return null;
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(28);
			long byteRate = Integer.reverseBytes(in.readInt());
			return byteRate > 0 ? formatTime((file.length() - 44) * 1000 / byteRate) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static String formatTime(long millis) {
		long seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** Milliseconds of "h:mm:ss[.fff]"; -1 when it cannot be read. */
	private static long parseTime(String hms) {
		try {
			String[] fields = hms.split(":");
			return Math.round((Long.parseLong(fields[0]) * 3600 + Long.parseLong(fields[1]) * 60
					+ Double.parseDouble(fields[2])) * 1000);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static void playContainer(File folder, int mediaTypes) {
		List<File> list = new ArrayList<>();
		collect(folder, mediaTypes, list);
		play(list, list.isEmpty() ? null : list.get(shuffle ? (int) (Math.random() * list.size()) : 0), true);
	}

	private static void collect(File folder, int mediaClass, List<File> result) {
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null)
			return;
		Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		for (File file : files)
			if (file.isDirectory())
				collect(file, mediaClass, result);
			else if (mediaClass(file) == mediaClass)
				result.add(file);
	}

	/** Starts list at first: answers its URL, or info 3 when there is nothing to play. */
	private static void play(List<File> list, File first, boolean getInfo) {
		if (list.isEmpty() || first == null) {
			noMedia();
			return;
		}
		playList = list;
		queue = arrange(list, first);
		queuePos = queue.indexOf(first);
		sendUrl(first, getInfo);
	}

	/** The list in play order: as it is, or with shuffle first followed by the rest shuffled. */
	private static List<File> arrange(List<File> list, File first) {
		List<File> result = new ArrayList<>(list);
		if (shuffle) {
			result.remove(first);
			Collections.shuffle(result);
			result.add(0, first);
		}
		return result;
	}

	private static void sendUrl(File file, boolean getInfo) {
		String url = url(file);
		debug("mediacli", "url " + url);
		UpnpAvNative.urlCallback(url, title(file), 0, null, null,
				mediaClass(file) == UpnpAvNative.MEDIATYPE_PICTURE ? url : null, null,
				getInfo ? String.valueOf(file.length()) : null, getInfo ? duration(file) : null,
				"file:*:" + mime(file) + ":*", null,
				getInfo ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(file.lastModified())) : null, 0);
	}

	private static void noMedia() {
		UpnpAvNative.urlCallback(null, null, 3, null, null, null, null, null, null, null, null, null, 0);
	}

	private static void sendMediaInfo(Device device) {
		UpnpAvNative.rendererTransMetaDataEvent(device.usn, device.mediaClass, device.title, device.creator,
				device.album, device.albumArt, device.genre);
		if (device.duration >= 0)
			UpnpAvNative.rendererTransDurationEvent(device.usn, formatTime(device.duration));
	}

	private static Device device(String usn) {
		synchronized (renderers) {
			return usn == null ? null : renderers.get(usn);
		}
	}

	private interface Action {
		int run(Device device);
	}

	private interface Events {
		void send(Device device);
	}

	/**
	 * A renderer call on the native thread: action returns 0 or a UPnP error code; the response
	 * (cbType, negative on failure) is sent first and, on success, the events after it.
	 */
	private static void renderer(String usn, int handle, int cbType, Action action, Events events) {
		run(() -> {
			Device device = device(usn);
			int error = device == null ? FAILED : action.run(device);
			debug("rendercli", usn + " " + cbType + ": " + error);
			UpnpAvNative.responseCallback(usn, handle, error == 0 ? cbType : -cbType, error);
			if (error == 0)
				events.send(device);
		});
	}

	/** A renderer stand-in. Positions and durations are in milliseconds, -1 where unknown. */
	private static class Device {
		final String name, usn;
		String url, title, creator, album, albumArt, genre;
		int mediaClass;
		long duration = -1, position, since;
		String state = "NO_MEDIA_PRESENT";
		int volume = 50;
		boolean mute;
		ScheduledFuture<?> ticker;

		Device(String name) {
			this.name = name;
			this.usn = usn(name);
		}

		long position() {
			return "PLAYING".equals(state) ? position + System.currentTimeMillis() - since : position;
		}

		void setState(String newState) {
			if (newState.equals(state))
				return;
			state = newState;
			UpnpAvNative.rendererTransStateEvent(usn, state);
		}

		void stopTicker() {
			if (ticker != null)
				ticker.cancel(false);
			ticker = null;
		}

		/** Each second while playing: the position, and the stop at the end of the media. */
		void tick() {
			try {
				if (duration >= 0 && position() >= duration) {
					stopTicker();
					position = 0;
					setState("STOPPED");
				}
				UpnpAvNative.rendererTransPositionEvent(usn, formatTime(position()));
			} catch (RuntimeException e) {
				Log.e("rendercli", "position", e);
			}
		}
	}
}
