/*
 * Exercises the playlists page (pager index 2) on a two-track folder through the paths a user
 * takes: the options menu, each row's "more" popup and the name dialog. Results are read back from
 * the service through Screens.playlistId and playlistTitles, not only from the rows on screen.
 * roadWithTracks builds a playlist by enqueueing browse's whole root into it through the playlist
 * chooser, and the play and export tests start from it. Export is finished by handing the fragment
 * a chosen file, as the document picker's result would.
 */
package de.zalriza.android.fritzappmedia.gui;

import static de.zalriza.android.fritzappmedia.gui.Screens.binder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.service.Renderer.PlaybackState;

/**
 * The playlists page: list, create, rename, copy, delete, play and export playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsFragmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainActivity activity;
	private ListView list;

	private void start() throws Exception {
		activity = Screens.start(tmp.newFolder("Music"), "a.mp3", "b.mp3");
		Screens.showPage(activity, 2);
		list = Screens.fragment(activity, PlaylistsFragment.class).getListView();
	}

	@After
	public void tearDown() {
		System.clearProperty("media");
	}

	/** Types the name into the name dialog shown last and confirms it. */
	static void enterName(String name) {
		// Takes the most recent dialog, so this must run right after the action that opens the
		// name dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText(name);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(200);
	}

	private void waitForRow(String name) {
		// A row matches by its exact text or by its first part before " | ", so "Trip" matches
		// "Trip | x" but not "Trip 2".
		Screens.settle(() -> Screens.rows(list).stream().anyMatch(row -> row.equals(name) || row.startsWith(name + " | ")));
	}

	/** Creates a playlist through the page's menu and its name dialog. */
	private void create(String name) {
		Screens.clickMenu(activity, R.id.action_new);
		Screens.idle(200);
		enterName(name);
		waitForRow(name);
	}

	@Test
	public void listsAndCreatesPlaylists() throws Exception {
		start();
		create("Road");
		// Two rows means one row was already listed besides the new "Road".
		assertEquals(2, Screens.rows(list).size());
		assertNotNull(Screens.playlistId("Road"));
	}

	@Test
	public void renamesCopiesAndDeletesAPlaylist() throws Exception {
		start();
		create("Road");
		Screens.clickMore(list, "Road");
		Screens.clickPopup(R.id.action_rename);
		enterName("Trip");
		waitForRow("Trip");

		Screens.clickMore(list, "Trip");
		Screens.clickPopup(R.id.action_save_as);
		enterName("Trip 2");
		waitForRow("Trip 2");

		Screens.clickMore(list, "Trip");
		Screens.clickPopup(R.id.action_remove);
		Screens.settle(() -> Screens.playlistId("Trip") == null);
		// Road is gone because it was renamed to Trip, which was then deleted, while Trip 2 is a
		// separate copy that survives.
		assertNull(Screens.playlistId("Road"));
		assertNotNull(Screens.playlistId("Trip 2"));
	}

	/** A playlist "Road" holding the root's two tracks, shown on the page. */
	private void roadWithTracks() {
		create("Road");
		// browse's "enqueue all", then the list in the playlist chooser
		Screens.showPage(activity, 1);
		Screens.clickMenu(activity, R.id.action_enqueue_all);
		Screens.idle(300);
		ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Waits for more than one entry before looking for "Road" among them.
		Screens.settle(() -> chooser.getAdapter() != null && chooser.getAdapter().getCount() > 1);
		Screens.clickRow(chooser, "Road");
		Screens.showPage(activity, 2);
		// Waits until the service's copy of Road holds both tracks, not only until the page is
		// shown again.
		Screens.settle(() -> Screens.playlistTitles(Screens.playlistId("Road")).size() == 2);
	}

	@Test
	public void playsAWholePlaylist() throws Exception {
		start();
		roadWithTracks();
		Screens.clickMore(list, "Road");
		Screens.clickPopup(R.id.action_play);
		// the list becomes the current one and its first item goes to the player
		String road = Screens.playlistId("Road");
		// A playlist's toString is the same id that playlistId returns, so this checks that Road
		// became the service's current list and that the renderer has something loaded.
		Screens.settle(() -> road.equals(binder.getPlaylistInfo().toString())
				&& binder.getRenderer().getState() != PlaybackState.NOTHING);
		assertEquals("a", binder.getRenderer().getExtra("title"));
	}

	@Test
	public void exportsAPlaylistToM3u() throws Exception {
		start();
		roadWithTracks();
		Screens.clickMore(list, "Road");
		Screens.clickPopup(R.id.action_export);
		Screens.settle(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.intent.action.CREATE_DOCUMENT", request.getAction());

		// the user picks a file
		File target = tmp.newFile("road.m3u");
		// The result goes straight to the fragment with request code 42, and the URI of a
		// temporary file serves as the chosen document.
		Screens.fragment(activity, PlaylistsFragment.class).onActivityResult(42, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(target)));
		// b.mp3 is the second and last track, so finding it means the whole list has been written.
		Screens.settle(() -> target.length() > 0 && new String(readAll(target)).contains("b.mp3"));
		String m3u = new String(readAll(target));
		assertTrue(m3u, m3u.startsWith("#EXTM3U"));
		// Each entry has a duration of -1 followed by the title, "a" for the first track.
		assertTrue(m3u, m3u.contains("#EXTINF:-1,a"));
	}

	private static byte[] readAll(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			// The checked IOException becomes an AssertionError, so readAll can be called inside
			// the BooleanSupplier that settle takes.
			throw new AssertionError(e);
		}
	}
}
