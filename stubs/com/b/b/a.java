/*
 * Stand-in for an unidentified outside tracker that PrivacyStatementPreference tells the user's
 * analytics choice; it records what it is given and sends nothing.
 */
package com.b.b;

import java.util.ArrayList;
import java.util.List;

public class a {

	private final e settings;
	private final List<Object> tracked = new ArrayList<>();

	public a(e settings) {
		this.settings = settings;
	}

	public synchronized void track(Object value) {
		tracked.add(value);
	}
}
