/*
 * Drives the intro activity's pager by hand under Robolectric and checks that the intro-shown
 * preference stays false on a middle page, then turns true as the activity finishes once the last
 * page is reached.
 */
package de.zalriza.android.fritzappmedia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;

/** The intro tour, paged through to its end. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Test
	public void pagingToTheEndMarksTheIntroShownAndCloses() {
		IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ViewPager pager = activity.findViewById(R.id.intro_pager);
		View cancel = activity.findViewById(R.id.intro_cancel);
		// With four pages the last index is 3, so the jump below from 1 to 3 never shows page 2
		// and still counts as reaching the end.
		assertEquals(4, pager.getAdapter().getCount());

		pager.setCurrentItem(1);
		// On a middle page the cancel view is gone, the activity stays open and nothing has been
		// stored yet.
		assertEquals(View.GONE, cancel.getVisibility());
		assertFalse(activity.isFinishing());
		assertFalse(PrefsHelper.getBooleanPref(R.string.pref_intro_shown, R.bool.pref_intro_shown_default));

		pager.setCurrentItem(3);
		assertTrue(activity.isFinishing());
		assertTrue(PrefsHelper.getBooleanPref(R.string.pref_intro_shown, R.bool.pref_intro_shown_default));
	}
}
