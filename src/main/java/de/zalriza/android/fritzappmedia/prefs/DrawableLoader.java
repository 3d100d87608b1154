/*
 * Loads drawables by resource id, choosing the Resources.getDrawable overload by API level.
 * getDrawableOrThrow turns a null result into Resources.NotFoundException.
 */
package de.zalriza.android.fritzappmedia.prefs;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Collection of static helpers to load android drawables
 */
public class DrawableLoader {

    public static Drawable getDrawableOrThrow(Resources resources, int res) {
        Drawable result = loadDrawable(resources, res);
        if (result == null) {
            throw new Resources.NotFoundException("Drawable " + Integer.toString(res) + " not found");
        }
        return result;
    }

    public static Drawable loadDrawable(Resources resources, int res) {
        // Fails early with a clear message instead of a NullPointerException inside getDrawable.
        if (resources == null) {
            throw new IllegalArgumentException("Argument resources must not be null");
        }

        Drawable result;
        // Before Lollipop (API 21) only the one-argument overload exists; from 21 on the theme is
        // passed as null, so no theme is applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            result = resources.getDrawable(res);
        } else {
            result = resources.getDrawable(res, null);
        }
        return result;
    }

}
