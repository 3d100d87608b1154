package de.zalriza.android.fritzappmedia.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;
import de.zalriza.android.fritzappmedia.playlist.PlaylistInfo;
import de.zalriza.android.fritzappmedia.service.ContainerItem;
import de.zalriza.android.fritzappmedia.service.MediaItem;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.Renderer;

/**
 * The host's part for the start and the screen tests: what Android does around the app (the
 * service that bindService reaches, the launcher's intent, time passing).
 */
public final class Screens {

	/** The binder of the service that startMain created. */
	public static MediaService.MediaBinder binder;

	private Screens() {
	}

	/**
	 * Makes a media folder with the given files (paths relative to it) and names it as the UPnP
	 * stand-in's server; call before the service starts.
	 */
	public static File mediaFolder(File dir, String... files) throws IOException {
		for (String name : files) {
			File file = new File(dir, name);
			// Paths may name subfolders, which are created first.
			file.getParentFile().mkdirs();
			// Fails on a file that already exists, so a name listed twice fails here.
			assertTrue(file.createNewFile());
		}
		// Read when the service starts, so it has to be set before startMain.
		System.setProperty("media", dir.getPath());
		return dir;
	}

	/**
	 * Intro and changelog already seen, as AppUtil reads them; creates the service that the app's
	 * bindService reaches, as Android would; starts MainActivity as the launcher does.
	 */
	public static MainActivity startMain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Intro and changelog marked as seen, so MainActivity opens on its main screen.
		PrefsHelper.setBooleanPref(R.string.pref_intro_shown, true);
		PrefsHelper.setIntPref(R.string.pref_last_changelog,
				app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
		// The service exists before the activity starts, so the activity's bindService connects to
		// it.
		binder = Services.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/** Runs the main looper (its clock goes on) and lets the other threads work until done. */
	public static void settle(BooleanSupplier done) {
		// 30 s of real time.
		assertTrue("timed out", waitFor(done, 30000));
	}

	/** Like settle, but gives up after the given real time and tells whether done. */
	public static boolean waitFor(BooleanSupplier done, long realMillis) {
		// The timeout is wall-clock time, while the looper's clock advances 50 ms per step; 5 ms
		// of real sleep lets the service threads run.
		long end = System.currentTimeMillis() + realMillis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			SystemClock.sleep(5);
		}
		// Runs what became due by the time done turned true.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** Waits until the service's renderer is in the given state. */
	public static void waitForState(Renderer.PlaybackState state) {
		settle(() -> binder.getRenderer().getState() == state);
	}

	/** Waits until the service plays the item of the given title. */
	public static void waitForTitle(String title) {
		settle(() -> binder.getCurrentMedia() != null && title.equals(binder.getCurrentMedia().getTitle()));
	}

	/** A media folder of the files, MainActivity started, the folder's root listed. */
	public static MainActivity start(File dir, String... files) throws Exception {
		mediaFolder(dir, files);
		// Every data source reports 60000 ms and no preparation delay; set before the service
		// creates players.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainActivity activity = startMain();
		settleBrowsing();
		return activity;
	}

	/** Plays the audio files of the listed root through the service, as a tap in browse does. */
	public static void playRoot() {
		ContainerItem root = binder.getCurrentContainer();
		ArrayList<String> ids = new ArrayList<>();
		// Only audio items; folders and other types are skipped.
		for (MediaItem item : root.getChildren())
			if (item.getType() == MediaItem.MediaType.AUDIO) ids.add(item.getId());
		binder.addToPlaylist(MediaService.QueueAction.PLAY, "", ids, root.getId(), root.getTitle());
		// Waits both for a current item and for the renderer to be playing.
		settle(() -> binder.getCurrentMedia() != null && binder.getRenderer().getState().isPlaying());
	}

	/** Waits until the service lists the root of the stand-in's server and the screens show it. */
	public static void settleBrowsing() {
		// Equal counts mean the container is fully loaded, not just its first children.
		settle(() -> binder.getCurrentContainer() != null
				&& binder.getCurrentContainer().getChildCount() == binder.getCurrentContainer().getExpectedChildCount());
		idle(500);
	}

	/** Runs the main looper for the given time. */
	public static void idle(long millis) {
		// Steps of 50 ms round up: 120 ms runs three steps, 150 ms; zero runs none.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			SystemClock.sleep(5);
		}
	}

	/** The texts of a row (its shown TextViews, joined by " | "). */
	public static String rowText(View row) {
		List<String> texts = new ArrayList<>();
		collect(row, texts);
		return String.join(" | ", texts);
	}

	private static void collect(View view, List<String> texts) {
		// Hidden views and buttons, with all their children, add no text.
		if (view.getVisibility() != View.VISIBLE || view instanceof Button) return;
		// An image with a content description counts as a text; an empty TextView adds nothing.
		if (view instanceof ImageView && view.getContentDescription() != null) {
			texts.add(view.getContentDescription().toString());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The rows of a list as its adapter draws them. */
	public static List<String> rows(AbsListView list) {
		List<String> rows = new ArrayList<>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add(rowText(adapter.getView(i, null, list)));
		return rows;
	}

	/** The shown row (a child of the laid out list) whose first text is the text. */
	public static View child(AbsListView list, String text) {
		// An array holder, as the lambda can only capture effectively final locals; if several
		// rows match, the last wins.
		View[] found = new View[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				String row = rowText(list.getChildAt(i));
				if (row.equals(text) || row.startsWith(text + " | ")) found[0] = list.getChildAt(i);
			}
			return found[0] != null;
		}, 5000);
		// After 5 s of real time, fails with the rows the adapter has.
		if (found[0] == null) throw new AssertionError(text + " not shown in " + rows(list));
		return found[0];
	}

	/** Taps the shown row whose first text is the text. */
	public static void clickRow(AbsListView list, String text) {
		View row = child(list, text);
		// Rows with their own click listener get clicked; others go through the list's item click,
		// as a tap on the list does.
		if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getAdapter().getItemId(position));
		}
		idle(200);
	}

	/** The options menu as the window builds and prepares it for the shown page. */
	public static Menu menu(Activity activity) {
		// The popup serves only to get an empty Menu; the activity then fills and prepares it, so
		// visibility follows its prepare step.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Selects an item of the options menu, as a tap on it does. */
	public static void clickMenu(Activity activity, int id) {
		MenuItem item = menu(activity).findItem(id);
		// A hidden item fails the test instead of being selected.
		assertTrue("menu item hidden", item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** The action bar's Up (home) button. */
	public static void clickHome(Activity activity) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
	}

	/** Presses and releases a button, as a finger does. */
	public static void touch(View button) {
		// Down at time 0, up 50 ms later, both at (1, 1) inside the button.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(200);
	}

	/** Picks an item of the popup menu shown last (a row's "more" button). */
	public static void clickPopup(int id) {
		// clickMore (or another popup) must have been shown first.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		idle(200);
	}

	/** Taps the "more" button of the shown row whose first text is the text. */
	public static void clickMore(AbsListView list, String text) {
		// R.id.context is the row's "more" button.
		child(list, text).findViewById(R.id.context).performClick();
	}

	/** Enqueues browse rows to a playlist: a row's "more" button, enqueue, the list in the dialog. */
	public static void enqueue(MainActivity main, String playlist, String... titles) {
		showPage(main, 1);
		AbsListView rows = fragment(main, BrowseSectionFragment.class).getListView();
		for (String title : titles) {
			clickMore(rows, title);
			clickPopup(R.id.enqueue);
			ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
			// The chooser is filled asynchronously; waits for its rows before clicking.
			settle(() -> chooser.getAdapter() != null && chooser.getAdapter().getCount() > 0);
			clickRow(chooser, playlist);
		}
	}

	/** The titles of a playlist's items, as the service keeps them. */
	public static List<String> playlistTitles(String id) {
		AtomicReference<List<String>> titles = new AtomicReference<>();
		// The callback may run on another thread; the AtomicReference makes its result visible
		// here and settle waits for it.
		binder.loadPlaylist(id, playlist -> {
			List<String> result = new ArrayList<>();
			for (MediaItem item : playlist.getMediaItems())
				result.add(item.getTitle());
			titles.set(result);
		});
		settle(() -> titles.get() != null);
		return titles.get();
	}

	/** The playlists, as the service keeps them. */
	public static List<PlaylistInfo> playlists() {
		AtomicReference<List<PlaylistInfo>> result = new AtomicReference<>();
		// The list is copied into one that stays unchanged after the callback.
		binder.requestPlaylists((current, all) -> result.set(new ArrayList<>(all)));
		settle(() -> result.get() != null);
		return result.get();
	}

	/** The id of the playlist shown under the name (null if none). */
	public static String playlistId(String name) {
		// First playlist with the name; its toString is the id.
		for (PlaylistInfo info : playlists())
			if (info.getDisplayName().equals(name)) return info.toString();
		return null;
	}

	/** The attached fragment of the type (searched through child fragments too). */
	public static <T> T fragment(FragmentActivity activity, Class<T> type) {
		T found = find(activity.getSupportFragmentManager().getFragments(), type);
		if (found == null) throw new AssertionError("no " + type.getSimpleName());
		return found;
	}

	private static <T> T find(List<Fragment> fragments, Class<T> type) {
		for (Fragment fragment : fragments) {
			// Depth first, a fragment before its children.
			if (type.isInstance(fragment)) return type.cast(fragment);
			T found = find(fragment.getChildFragmentManager().getFragments(), type);
			if (found != null) return found;
		}
		return null;
	}

	/** Shows a page of the main screen, as a swipe does. */
	public static void showPage(MainActivity activity, int page) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
		// Lets the new page's fragment attach and draw.
		idle(200);
	}

	/** The list of the page the pager shows. */
	public static ListView shownList(Activity activity) {
		return findShownList(activity.getWindow().getDecorView());
	}

	private static ListView findShownList(View view) {
		// isShown and an on-screen rect leave out the pager's neighbour pages kept off screen.
		if (view instanceof ListView && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect()))
			return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findShownList(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
