package de.zalriza.android.fritzappmedia;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as Android would do it: Robolectric creates the application named in the
 * manifest and runs its onCreate. Not a test (surefire's pattern does not match it); run it with
 * the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Started " + app.getClass().getName() + " (" + app.getPackageName() + ")");
	}
}
