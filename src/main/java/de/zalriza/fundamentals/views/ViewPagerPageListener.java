package de.zalriza.fundamentals.views;

import android.support.v4.view.ViewPager;

/**
 * This interface handles the ViewPager's events when the user swipes from showing one child view to
 * showing another.
 */
public interface ViewPagerPageListener extends ViewPager.OnPageChangeListener {
}
