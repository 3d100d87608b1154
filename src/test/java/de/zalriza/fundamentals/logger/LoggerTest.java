/*
 * Exercises the file logger and its viewer. Lines logged through static calls are read back with
 * readAllLines and shown in the RecyclerView of the LogActivity started from the intent that
 * showLogs produces. Rotation is checked by writing files of set sizes into the app's files dir
 * and waiting for the background trim that pickWritableFile starts. Writing and trimming happen
 * off the test thread, so both tests poll with a timeout.
 */
package de.zalriza.fundamentals.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;

/** The file logger and the log viewer. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	private Application app;

	@Before
	public void freshLogger() throws Exception {
		// The logger is a process-wide singleton; each test has a new application and files dir.
		Field instance = Logger.class.getDeclaredField("instance");
		// The field is private, so it must be made accessible before it can be cleared.
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		// Calling getInstance after the clear builds a new logger bound to this test's
		// application.
		Logger.getInstance(app);
	}

	@Test
	public void linesAreWrittenToTheLogFileAndShownInTheViewer() throws Exception {
		Logger.info("Test", "first line");
		Logger.error("Test", "second line", new IllegalStateException("boom"));
		waitForLine("second line");

		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Under Robolectric, showLogs only records the intent; the test then starts LogActivity
		// with it.
		Logger.showLogs(caller, null);
		Intent intent = shadowOf(caller).getNextStartedActivity();
		LogActivity activity = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The list must be measured and laid out before it creates the child rows searched below.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 10000);
		ShadowLooper.idleMainLooper();
		assertEquals(Logger.readAllLines().size(), list.getAdapter().getItemCount());
		boolean shown = false;
		for (int i = 0; i < list.getChildCount(); i++) {
			shown |= ((TextView) list.getChildAt(i)).getText().toString().contains("first line");
		}
		assertTrue(shown);
	}

	@Test
	public void filesOf500KiBAreFullAndOnlyTheTwoNewestAreKept() throws Exception {
		File dir = app.getFilesDir();
		File full = new File(dir, "protokoll_20200101000000.txt");
		try (FileWriter writer = new FileWriter(full)) {
			// 500 × 1024 NUL chars, one byte each in UTF-8, give exactly 512000 bytes, which
			// counts as too large; newer is one byte short of that.
			writer.write(new char[500 * 1024]);
		}
		File older = new File(dir, "protokoll_20200102000000.txt");
		File newer = new File(dir, "protokoll_20200103000000.txt");
		older.createNewFile();
		try (FileWriter writer = new FileWriter(newer)) {
			writer.write(new char[500 * 1024 - 1]);
		}
		assertTrue(Logger.isFileTooLarge(full));
		assertFalse(Logger.isFileTooLarge(newer));

		// Picking a file to write trims the old ones in the background.
		Logger.pickWritableFile();
		long end = System.currentTimeMillis() + 5000;
		while (full.exists() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertFalse(full.exists());
		assertTrue(newer.exists());
	}

	private void waitForLine(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			List<String> lines = Logger.readAllLines();
			for (String line : lines) {
				if (line.contains(text)) {
					return;
				}
			}
			// Polls every 20 ms for up to 5 seconds, because lines reach the file asynchronously.
			Thread.sleep(20);
		}
		throw new AssertionError("not written: " + text);
	}
}
