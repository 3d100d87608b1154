/*
 * Exercises playlists from the UI side with the Screens helpers, which start MainActivity over a
 * temporary music folder and share a static binder to the service. One test enqueues browsed items
 * into the default playlist and checks their order. The other opens the playlist screen from the
 * playlists page and checks a row's touch handling after a cancelled swipe, then plays, removes
 * and clears items. Each change arrives from the service's threads, so every check is preceded by
 * a Screens.settle wait.
 */
package de.zalriza.android.fritzappmedia.playlist;

import static de.zalriza.android.fritzappmedia.gui.Screens.binder;
import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.gui.MainActivity;
import de.zalriza.android.fritzappmedia.gui.PlaylistsFragment;
import de.zalriza.android.fritzappmedia.gui.Screens;

/**
 * Adding to a playlist from browse, and the playlist screen: view, play an item, remove, clear.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainActivity main;

	@After
	public void tearDown() {
		// Clears the media folder property so that it does not carry over into other tests.
		System.clearProperty("media");
	}

	private String getDefaultName() {
		return main.getString(R.string.default_playlist);
	}

	@Test
	public void addsBrowsedItemsToAPlaylist() throws Exception {
		main = Screens.start(tmp.newFolder("Music"), "a.mp3", "b.mp3");
		// Enqueues in the order b then a; the assertion below shows that the playlist keeps that
		// order rather than the folder's order.
		Screens.enqueue(main, getDefaultName(), "b", "a");
		Screens.settle(() -> Screens.playlistTitles("").size() == 2);
		assertEquals(Arrays.asList("b", "a"), Screens.playlistTitles(""));
	}

	@Test
	public void viewsPlaysRemovesAndClearsItems() throws Exception {
		main = Screens.start(tmp.newFolder("Music"), "a.mp3", "b.mp3", "c.mp3");
		Screens.enqueue(main, getDefaultName(), "a", "b", "c");
		Screens.settle(() -> Screens.playlistTitles("").size() == 3);

		// a tap on the playlist's row opens it
		Screens.showPage(main, 2);
		Screens.clickRow(Screens.fragment(main, PlaylistsFragment.class).getListView(), getDefaultName());
		// The row tap only records an intent, so PlaylistActivity is built from it by hand.
		Intent open = shadowOf(main).getNextStartedActivity();
		PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class, open).setup().get();
		ListView items = Screens.fragment(activity, PlaylistFragment.class).getListView();
		Screens.settle(() -> Screens.rows(items).size() == 3);
		assertEquals(Arrays.asList("a", "b", "c"), Screens.rows(items));

		// after a swipe that is cancelled, a move within the touch slop leaves the row in place
		View row = items.getChildAt(0);
		// Each pair is an action and an x position: a drag to 100 that is cancelled, then a new
		// press and a move of only 2.
		int[][] touches = { { ACTION_DOWN, 0 }, { ACTION_MOVE, 100 }, { ACTION_CANCEL, 100 }, { ACTION_DOWN, 0 }, { ACTION_MOVE, 2 } };
		for (int[] touch : touches) row.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 1, 0));
		// Any translation left over from the cancelled drag would show here as a non-zero value.
		assertEquals(0, row.getTranslationX(), 0);
		// Ends the second gesture, which was left open after its small move.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_CANCEL, 2, 1, 0));

		Screens.clickRow(items, "b");
		// Requires both the title b and a playing renderer, so the wait does not end on a title
		// that is set before playback starts.
		Screens.settle(() -> binder.getCurrentMedia() != null && "b".equals(binder.getCurrentMedia().getTitle())
				&& binder.getRenderer().getState().isPlaying());

		// Opens the row's overflow popup, from which the remove entry is then picked.
		Screens.clickMore(items, "c");
		Screens.clickPopup(R.id.action_remove);
		Screens.settle(() -> Screens.rows(items).size() == 2);
		assertEquals(Arrays.asList("a", "b"), Screens.playlistTitles(""));

		Screens.clickMenu(activity, R.id.action_clear);
		// The list empties only after the service has cleared the playlist and the fragment has
		// reloaded it.
		Screens.settle(() -> Screens.rows(items).isEmpty());
		assertEquals(Collections.emptyList(), Screens.playlistTitles(""));
	}
}
