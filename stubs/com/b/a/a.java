/*
 * Stand-in for an unidentified outside library, called once by MediaApplication.onCreate before
 * any other helper is set up; its purpose is not visible in the code. It remembers the
 * application it was started with.
 */
package com.b.a;

import android.app.Application;

public class a {

	private static Application application;

	public static void a(Application app) {
		application = app;
	}
}
