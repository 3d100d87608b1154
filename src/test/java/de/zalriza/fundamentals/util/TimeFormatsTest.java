/*
 * Formats one fixed time under the 24 hour and the 12 hour system setting and checks the shape of
 * each result.
 */
package de.zalriza.fundamentals.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Time formats: the user's 12/24 hour setting and the 24 hour suffix. */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatsTest {

	@Test
	public void timeFollowsThe12Or24HourSetting() {
		Context context = RuntimeEnvironment.getApplication();
		// Locale and zone are fixed so the result does not depend on the machine running the test.
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// (13 * 60 + 5) minutes is 785 minutes, or 47,100,000 ms after the epoch, which is 13:05
		// in UTC.
		long time = (13 * 60 + 5) * 60 * 1000L;

		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
		// With the 24 hour setting the short time gets the Uhr suffix appended.
		assertEquals("13:05 Uhr", TimeFormats.formatDateTime(context, time, TimeFormats.FormatType.TIME_SHORT));

		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
		String twelve = TimeFormats.formatDateTime(context, time, TimeFormats.FormatType.TIME_MEDIUM);
		// The medium 12 hour form adds seconds and the PM marker, so only its start and end are
		// checked.
		assertTrue(twelve, twelve.startsWith("1:05:00") && twelve.endsWith("PM"));
	}
}
