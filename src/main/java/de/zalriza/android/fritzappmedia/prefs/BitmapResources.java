/*
 * Decodes a raw resource stream into a BitmapDrawable and closes the stream in a finally block, so
 * it is closed whether decoding returns normally or throws.
 */
package de.zalriza.android.fritzappmedia.prefs;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;

import java.io.InputStream;

/**
 * Collection of static helpers to load android drawables
 */
public class BitmapResources {

	public static BitmapDrawable loadBitmapDrawable(@NonNull Resources resources, int resourceId) {
		InputStream inpStream = null;
		try {
			inpStream = resources.openRawResource(resourceId);
			return new BitmapDrawable(resources, inpStream);
		} finally {
			StreamUtils.closeQuietly(inpStream);
		}
	}
}
