/*
 * Checks the two icon lookups: one by exact device name, and one that also finds model icons and
 * otherwise returns the caller's default.
 */
package de.zalriza.fundamentals.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.zalriza.fundamentals.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device icon map: names to drawables, and the box icon by the last word. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIconMapTest {

	@Test
	public void namesAndLastWordsMapToIcons() {
		assertEquals(Integer.valueOf(R.drawable.ic_wlanrepeater_1200), DeviceIconMap.getDeviceNameIcon("FRITZ!Repeater 1200"));
		// The exact-name lookup gives null for this model, but the lookup on the next line still
		// finds its icon.
		assertNull(DeviceIconMap.getDeviceNameIcon("FRITZ!Box 7590"));
		assertEquals(R.string.icon_fritz_box_7590, DeviceIconMap.getIconOrDefault("FRITZ!Box 7590", -1));
		// An unknown model number falls back to the default passed in.
		assertEquals(DeviceIconMap.defaultIcon, DeviceIconMap.getIconOrDefault("FRITZ!Box 9999", DeviceIconMap.defaultIcon));
	}
}
