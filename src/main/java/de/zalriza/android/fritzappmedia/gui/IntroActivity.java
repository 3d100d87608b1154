package de.zalriza.android.fritzappmedia.gui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;
import de.zalriza.fundamentals.tracking.TrackingHelper;

/**
 * This activity presents the user a overview over app's the features
 */
public class IntroActivity extends Activity {

    /**
     * The last entry is a placeholder page: selecting it closes the intro, so the real images are
     * all entries before it.
     */
    private static final int[] INTRO_IMAGES = {
            R.drawable.intro2,
            R.drawable.intro3,
            R.drawable.intro4,
            R.drawable.intro_dummy
    };

    private ImagePagerAdapter pagerAdapter = null;
    private ImageButton cancelButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro);

        // Set up cancel button
        cancelButton = (ImageButton) findViewById(R.id.intro_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingHelper.trackEvent(getString(R.string.ga_cat_intro), getString(R.string.ga_ev_intro));
                // Skipping with cancel also marks the intro as shown, so it is not offered again.
                PrefsHelper.setBooleanPref(R.string.pref_intro_shown, true);
                finish();
            }
        });

        // Set up pager
        ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
        pager.setOnPageChangeListener(createPageChangeListener());
        // Keeps every page alive, so swiping back never reloads an image.
        pager.setOffscreenPageLimit(INTRO_IMAGES.length);
        pagerAdapter = new ImagePagerAdapter(this, INTRO_IMAGES);
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Creates an OnPageChangeListener implementation, which will hide the cancel button
     * when not on the first page and show it when on the first page.
     * On the last page, it will automatically terminate this activity.
     * @return OnPageChangeListener implementation
     */
    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Ignore
            }

            @Override
            public void onPageSelected(int position) {
                // The cancel button shows only on the first page; on later pages it is gone.
                if (position == 0) {
                    cancelButton.setVisibility(View.VISIBLE);
                } else if (position > 0) {
                    cancelButton.setVisibility(View.GONE);
                }
                // Reaching the last (placeholder) page counts as finishing the intro: the
                // preference is set and the activity closes without further user action.
                if (position == pagerAdapter.getCount() - 1) {
                    PrefsHelper.setBooleanPref(R.string.pref_intro_shown, true);
                    finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Ignore
            }
        };
    }

    /**
     * Back closes the intro without setting the shown preference, so it can appear again later.
     */
    @Override
    public void onBackPressed() {
        // Skip intro if back is pressed
        finish();
    }

    @Override
    public void finish() {
        // Passing 0,0 after finish turns off the close animation, for every path that calls
        // finish.
        super.finish();
        // Override transitions (no animation)
        overridePendingTransition(0, 0);
    }

}
