package de.zalriza.android.fritzappmedia;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import de.zalriza.android.fritzappmedia.gui.MainActivity;
import de.zalriza.android.fritzappmedia.gui.Screens;
import de.zalriza.fundamentals.logger.Logger;

/**
 * The app's start, as Android would do it: Robolectric creates the application named in the
 * manifest and runs its onCreate, then MainActivity starts as the launcher would start it, binds
 * the media service and shows the devices found (the media folders of -Dmedia=, the renderers of
 * -Drenderers=). Prints the shown page and saves a screenshot as target/start.png. Not a test
 * (surefire's pattern does not match it); run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Started " + app.getClass().getName() + " (" + app.getPackageName() + ")");
		for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
			System.out.println("Notification channel: " + channel.getId() + " - " + channel.getName());
		}
		System.out.println("Crash reporting started: " + MediaApplication.isCrashlyticsReady());

		Logger.info("StartApp", "application started");
		// The pause lets the log line reach its file before the files are read below.
		Thread.sleep(500);
		for (File log : app.getFilesDir().listFiles()) {
			// Only files whose names start with "protokoll" are printed as log files.
			if (!log.getName().startsWith("protokoll")) continue;
			System.out.println("Log file: " + log);
			for (String line : Logger.readLines(log)) {
				System.out.println("  " + line);
			}
		}

		MainActivity activity = Screens.startMain();
		// the service searches 10 s after its start; the server is found and its root listed (or,
		// with no media folder, nothing is found within 30 s)
		Screens.waitFor(() -> Screens.binder.getCurrentContainer() != null
				&& Screens.binder.getCurrentContainer().getChildCount() == Screens.binder.getCurrentContainer().getExpectedChildCount(), 30000);
		// The extra idle lets the list show the listed children before the page and its rows are
		// read.
		Screens.idle(1000);

		ViewPager pager = activity.findViewById(R.id.pager);
		System.out.println("Shown: " + activity.getTitle() + " - page "
				+ pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		ListView list = Screens.shownList(activity);
		if (list != null) {
			for (String row : Screens.rows(list)) {
				System.out.println("  " + row);
			}
		}

		View decor = activity.getWindow().getDecorView();
		// The decor view's laid-out size is used. A width or height of 0 would make createBitmap
		// throw.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The path is relative, so the file lands under the process's working directory.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
