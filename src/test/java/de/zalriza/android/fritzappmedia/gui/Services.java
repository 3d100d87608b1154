package de.zalriza.android.fritzappmedia.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.zalriza.android.fritzappmedia.service.MediaService;

/** The host's part for the screens' tests: creates MediaService and answers their binds with it. */
public final class Services {

	/**
	 * Builds the service without a real bind and registers its binder, so every bindService for
	 * MediaService from a screen reaches this same instance the test holds.
	 */
	public static MediaService.MediaBinder start() {
		Application app = RuntimeEnvironment.getApplication();
		MediaService service = Robolectric.buildService(MediaService.class).create().get();
		IBinder binder = service.onBind(new Intent(app, MediaService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), binder);
		return (MediaService.MediaBinder) binder;
	}

	/** Runs the main looper until done holds, while the service's threads work. */
	public static void settle(BooleanSupplier done) throws InterruptedException {
		// Fails after 10 s of real time, so a condition that never holds ends the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round moves the looper clock 20 ms and runs what became due, such as posted
			// results of the service's threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Real time for the service's threads, which the looper idling does not give them.
			Thread.sleep(5);
		}
	}
}
