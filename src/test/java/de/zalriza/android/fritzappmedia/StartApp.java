package de.zalriza.android.fritzappmedia;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import de.zalriza.fundamentals.logger.Logger;

/**
 * The app's start, as Android would do it: Robolectric creates the application named in the
 * manifest and runs its onCreate. Not a test (surefire's pattern does not match it); run it with
 * the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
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
		Thread.sleep(500);
		for (File log : app.getFilesDir().listFiles()) {
			System.out.println("Log file: " + log);
			for (String line : Logger.readLines(log)) {
				System.out.println("  " + line);
			}
		}
	}
}
