/*
 * Picks the "Kitchen" renderer on the devices page (page 0), plays the root of a folder of two
 * 60-second silent wave files, and then drives the playing-now page (page 3). Each button press is
 * followed by a wait on the state, position or title that the shared Screens.binder reports, so
 * every step starts from a settled renderer. The wave files are written by hand so that the track
 * has a real length for the seek bar to work with.
 */
package de.zalriza.android.fritzappmedia.gui;

import static de.zalriza.android.fritzappmedia.gui.Screens.binder;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.service.Renderer.PlaybackState;

/**
 * The playing-now page's controls, on a UPnP renderer stand-in chosen on the devices page.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayingNowFragmentTest {

	/**
	 * The rule gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainActivity activity;

	@After
	public void tearDown() {
		// System properties are shared by the whole JVM, so both are cleared to keep the media
		// folder and renderer from leaking into later tests.
		System.clearProperty("media");
		System.clearProperty("renderers");
	}

	@Test
	public void controlsOfThePlayingNowPageOnARenderer() throws Exception {
		// a UPnP renderer stand-in, chosen on the devices page
		System.setProperty("renderers", "Kitchen");
		activity = Screens.start(tmp.newFolder("Music"), "a.wav", "b.wav");
		// Screens.start created these files empty; they are overwritten here with 60 s of silence
		// in the folder that start stored under the media property.
		for (String name : new String[] { "a.wav", "b.wav" })
			wave(new File(System.getProperty("media"), name), 60);
		Screens.showPage(activity, 0);
		android.widget.ListView devices = Screens.fragment(activity, DevicesFragment.class).getListView();
		Screens.settle(() -> Screens.rows(devices).contains("Kitchen"));
		Screens.clickRow(devices, "Kitchen");
		// Waits for the selection to reach the service, not just the click on the row.
		Screens.settle(() -> "Kitchen".equals(binder.getRenderer().getName()));
		Screens.playRoot();
		// A duration above zero means the renderer has the track loaded, which the seek step below
		// needs.
		Screens.settle(() -> binder.getRenderer().getDuration() > 0);
		Screens.showPage(activity, 3);
		View page = Screens.fragment(activity, PlayingNowFragment.class).getView();
		Screens.idle(500);

		page.findViewById(R.id.pause).performClick();
		Screens.waitForState(PlaybackState.PAUSED);
		page.findViewById(R.id.play).performClick();
		Screens.waitForState(PlaybackState.PLAYING);
		Screens.idle(500);

		// dragging the seek bar to the middle of the 60 s track
		SeekBar bar = seekBar(page);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// The drag runs as start, a user change and stop. 500 stands for the middle here, matching
		// the wait below for 30 of the 60 seconds.
		drag.onProgressChanged(bar, 500, true);
		drag.onStopTrackingTouch(bar);
		Screens.settle(() -> binder.getRenderer().getPosition() >= 30);

		// Next is pressed with a down and up touch sequence instead of performClick.
		Screens.touch(page.findViewById(R.id.next));
		Screens.waitForTitle("b");

		page.findViewById(R.id.loop).performClick();
		assertTrue(binder.isRepeatEnabled());

		page.findViewById(R.id.stop).performClick();
		// Stopping leaves the renderer in a state that is neither playing nor paused.
		Screens.settle(() -> !binder.getRenderer().getState().isPlayingOrPaused());
	}

	/** Writes a silent PCM wave file of the given length (1000 bytes a second). */
	private static void wave(File file, int seconds) throws Exception {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// For 60 s the data is 60 × 1000 = 60000 bytes and the RIFF size is 36 + 60000 = 60036.
		// The format is PCM with one channel at 1000 samples a second, 8 bits each, so the byte
		// rate is 1000 and the block align 1.
		header.put("RIFF".getBytes()).putInt(36 + seconds * 1000).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(seconds * 1000);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header.array());
			// A zeroed buffer of the data size follows the 44-byte header, so the file is 60044
			// bytes for 60 s.
			out.write(new byte[seconds * 1000]);
		}
	}

	/** The page's seek bar (the album art below it has a progress bar of the same id). */
	private static SeekBar seekBar(View view) {
		// The search is depth-first in child order and only SeekBar instances match, so a plain
		// progress bar sharing the id is passed over.
		if (view instanceof SeekBar) return (SeekBar) view;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				SeekBar found = seekBar(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		// Null lets the parent's loop go on to its next child.
		return null;
	}

}
