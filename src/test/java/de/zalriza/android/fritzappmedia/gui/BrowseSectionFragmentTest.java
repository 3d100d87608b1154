package de.zalriza.android.fritzappmedia.gui;

import static de.zalriza.android.fritzappmedia.gui.Screens.binder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.SearchView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import de.zalriza.android.fritzappmedia.R;

/**
 * The browse page on the UPnP stand-in's server: folders, filter, sort, grid, play and enqueue.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseSectionFragmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainActivity activity;
	private BrowseSectionFragment browse;

	private void start() throws Exception {
		activity = Screens.start(tmp.newFolder("Music"), "Jazz/x.mp3", "Jazz/y.mp3", "Pictures/p.jpg", "a.mp3", "b.mp3");
		Screens.showPage(activity, 1);
		browse = Screens.fragment(activity, BrowseSectionFragment.class);
	}

	@After
	public void tearDown() {
		System.clearProperty("media");
	}

	private void open(String folder) {
		Screens.clickRow(browse.getListView(), folder);
		Screens.settle(() -> folder.equals(binder.getCurrentContainer().getTitle()));
		Screens.settleBrowsing();
	}

	@Test
	public void browsesIntoFoldersUpBackAndRefreshes() throws Exception {
		start();
		assertEquals(Arrays.asList("Jazz", "Pictures", "a", "b"), Screens.rows(browse.getListView()));

		open("Jazz");
		assertEquals(Arrays.asList("x", "y"), Screens.rows(browse.getListView()));
		assertEquals("Jazz", activity.getTitle());

		// Up (home) and Back both leave the folder
		Screens.clickHome(activity);
		Screens.settle(() -> binder.getCurrentLevel() == 0);
		Screens.settleBrowsing();
		assertEquals(4, Screens.rows(browse.getListView()).size());
		open("Jazz");
		activity.onBackPressed();
		Screens.settle(() -> binder.getCurrentLevel() == 0);
		Screens.settleBrowsing();
		assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

		// refresh shows a file added meanwhile
		assertTrue(new File(System.getProperty("media"), "c.mp3").createNewFile());
		Screens.clickMenu(activity, R.id.action_refresh);
		Screens.settle(() -> binder.getCurrentContainer().getChildCount() == 5);
		Screens.settleBrowsing();
		assertEquals(Arrays.asList("Jazz", "Pictures", "a", "b", "c"), Screens.rows(browse.getListView()));
	}

	@Test
	public void filtersSortsAndShowsPicturesAsGrid() throws Exception {
		start();
		SearchView search = (SearchView) Screens.menu(activity).findItem(R.id.action_search).getActionView();
		search.setQuery("b", false);
		Screens.idle(200);
		assertEquals(Arrays.asList("b"), Screens.rows(browse.getListView()));
		search.setQuery("", false);

		open("Jazz");
		Screens.clickMenu(activity, R.id.action_sort_option);
		Screens.settleBrowsing();
		assertTrue(((ItemAdapter<?>) browse.getAdapter()).isSorted());

		activity.onBackPressed();
		Screens.settle(() -> binder.getCurrentLevel() == 0);
		Screens.settleBrowsing();
		open("Pictures");
		Screens.settle(() -> Screens.menu(activity).findItem(R.id.action_gridmode_allowed).isVisible());
		Screens.clickMenu(activity, R.id.action_gridmode_allowed);
		assertTrue(browse.getListView() instanceof GridView);
		assertEquals(Arrays.asList("p"), Screens.rows(browse.getListView()));
	}

	@Test
	public void playsATappedTrack() throws Exception {
		start();
		Screens.clickRow(browse.getListView(), "b");
		Screens.settle(() -> binder.getCurrentMedia() != null && binder.getRenderer().getState().isPlaying());
		assertEquals("b", binder.getCurrentMedia().getTitle());
	}
}
