/*
 * Hosts the app's four sections as pages of a ViewPager, whose adapter records the fragment live
 * at each position so the activity can reach the browse and playing-now fragments. A page change
 * is the hub: it updates the action bar title and up arrow, the menu items, the mini player, the
 * playing-now refresh, browse search suspension and screen tracking. Fragments report per-section
 * progress and refresh state into arrays, and only the current section's entries are pushed to the
 * menu. An intent extra can pick the page to show; without it, the first create may start the
 * intro or show a changelog. Bottom insets reported through the mini player are forwarded to every
 * live section fragment that accepts them.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.AppUtil;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.tracking.TrackingHelper;
import de.zalriza.fundamentals.views.ChangelogDialog;

/**
 * Main activity of the app with 4 (four) main sections presented in separate pages using a ViewPager.
 */
public class MainActivity extends ServiceConnectionBaseActivity implements PlayingNowMiniFragment.PlayingNowHost {

    /**
     * Read in onCreate and onNewIntent, then removed and the intent stored back with setIntent, so
     * later getIntent() calls in this instance no longer carry a pending page switch.
     */
    private static final String EXTRA_SHOW_SECTION = "de.zalriza.android.fritzappmedia.gui.MainActivity.EXTRA_SHOW_SECTION";

    /*
     * Constants of the app's four main sections
     */
    static final int SECTION_DEVICES = 0;
    /**
     * The section constants are also pager positions and indexes into SCREEN_NAMES and the
     * per-section menu arrays.
     */
    static final int SECTION_BROWSING = 1;
    static final int SECTION_PLAYLISTS = 2;
    static final int SECTION_PLAYING = 3;
    /**
     * Sizes the adapter and every per-section array; it must equal the number of section
     * constants.
     */
    private static final int SECTION_COUNT = 4;

    /**
     * Indexed by the SECTION_* constants, so order must match them.
     */
    private static final int[] SCREEN_NAMES = {
            R.string.ga_scr_devices,
            R.string.ga_scr_browser,
            R.string.ga_scr_playlists,
            R.string.ga_scr_now_playing
    };

    /**
     * Adapter providing the four main sections of the app
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter implements PlayingNowMiniFragment.InsetListener {

        /**
         * Holds the fragment currently attached at each position, or null. It is typed Object
         * because instantiateItem returns Object. Slots are filled in instantiateItem and cleared
         * in destroyItem.
         */
        private Object[] fragments;

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new Object[SECTION_COUNT];
            // Every slot starts null until the pager instantiates that position.
            for (int i = 0; i < SECTION_COUNT; i++) {
                fragments[i] = null;
            }
        }

        /**
         * Returns null until the browse page has been instantiated, and the cast fails if that
         * slot holds another type; callers check for null.
         */
        private BrowseSectionFragment getBrowseFragment() {
            return (BrowseSectionFragment) fragments[SECTION_BROWSING];
        }

        private PlayingNowFragment getPlayingNowFragment() {
            return (PlayingNowFragment) fragments[SECTION_PLAYING];
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager has no fragment for the
         * position yet. This is why live references are taken in instantiateItem instead. Any
         * position outside 0..3 yields null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            switch (position) {
                case SECTION_DEVICES:
                    result = new DevicesFragment();
                    break;
                case SECTION_PLAYLISTS:
                    result = new PlaylistsFragment();
                    break;
                case SECTION_BROWSING:
                    result = new BrowseSectionFragment();
                    break;
                case SECTION_PLAYING:
                    result = new PlayingNowFragment();
                    break;
            }
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super either reattaches a fragment the FragmentManager already holds, for example
            // after state restore, or creates one through getItem. Storing its result keeps the
            // slot pointing at the live instance in both cases.
            Object result = super.instantiateItem(container, position);
            fragments[position] = result;
            return result;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The slot is cleared only if it still holds this exact object, so a newer instance
            // stored for the same position is not lost.
            if (fragments[position] == object) {
                fragments[position] = null;
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return SECTION_COUNT;
        }

        /**
         * Supplies the texts shown in the PagerTabStrip; unknown positions get null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String result = null;
            switch (position) {
                case SECTION_DEVICES:
                    result = getString(R.string.fragment_title_devices);
                    break;
                case SECTION_PLAYLISTS:
                    result = getString(R.string.fragment_title_playlists);
                    break;
                case SECTION_BROWSING:
                    result = getString(R.string.fragment_title_browse);
                    break;
                case SECTION_PLAYING:
                    result = getString(R.string.fragment_title_playingnow);
                    break;
            }
            return result;
        }

        /**
         * Forwards the inset to each instantiated fragment that implements InsetListener. Null
         * slots fail instanceof, so a fragment created later does not receive this value from
         * here.
         */
        @Override
        public void setBottomInset(int bottomInset) {
            for (int i = 0; i < SECTION_COUNT; i++) {
                Object fragment = fragments[i];
                if (fragment instanceof PlayingNowMiniFragment.InsetListener) {
                    ((PlayingNowMiniFragment.InsetListener) fragment).setBottomInset(bottomInset);
                }
            }
        }

    }

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; used by
     * showPageLater.
     */
    private Handler handler = new Handler();

    /**
     * Title and root flag set through setSectionTitle; they are used only while the browse page is
     * current. Starting at root keeps the up arrow hidden.
     */
    private String sectionTitle = null;
    private boolean atBrowseRoot = true;

    /**
     * Applies the new values to the action bar at once for whichever page is current. It reads
     * pager, so it must not run before onCreate has set it.
     */
    public void setSectionTitle(String sectionTitle, boolean atBrowseRoot) {
        this.sectionTitle = sectionTitle;
        this.atBrowseRoot = atBrowseRoot;
        updateActionBar(pager.getCurrentItem());
    }

    public int getCurrentPageIndex() {
        return pager.getCurrentItem();
    }

    /**
     * Returns null if the layout has no such fragment. If the fragment has another type, the
     * ClassCastException is logged and null is returned as well.
     */
    private PlayingNowMiniFragment getPlayingNowMiniFragment() {
        PlayingNowMiniFragment result;
        try {
            result = (PlayingNowMiniFragment) getSupportFragmentManager().findFragmentById(R.id.playingnow_mini);
        } catch (ClassCastException e) {
            Logger.error("MainActivity", "Invalid fragment type.", e);
            result = null;
        }
        return result;
    }

    /*
     * Global references for later access
     */
    private SectionsPagerAdapter pagerAdapter;
    private ViewPager pager;

    /**
     * ViewPager does not call onPageSelected for the initial page 0 after setAdapter, which is why
     * onCreate tracks the first screen itself.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateActionBar(position);

            updateMenuItems(position);

            // Refresh mini player
            PlayingNowMiniFragment playingNowMiniFragment = getPlayingNowMiniFragment();
            if (playingNowMiniFragment != null) {
                playingNowMiniFragment.refreshMiniPlayer();
            }

            // Passes whether the playing-now page has just become current.
            PlayingNowFragment playingNowFragment = pagerAdapter.getPlayingNowFragment();
            if (playingNowFragment != null) {
                playingNowFragment.refreshDelayed(position == SECTION_PLAYING);
            }

            BrowseSectionFragment browseFragment = pagerAdapter.getBrowseFragment();
            if (browseFragment != null) {
                // Suspends the search while another page is selected.
                browseFragment.setSearchSuspended(position != SECTION_BROWSING);
            }

            // Notify tracker
            TrackingHelper.trackScreen(getString(SCREEN_NAMES[position]));
        }
    };
    /**
     * Activity title captured right after setTitle(app_name). It is restored on non-browse pages
     * and used on the browse page when no section title is set.
     */
    private CharSequence baseTitle;

    /**
     * Activity start-up
     * @param savedInstanceState Bundle instance of a previous state, if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, setup stops here and pager
        // stays null; onDestroy checks for that.
        if (isFinishing()) {
            return;
        }

        // Set up content view
        setContentView(R.layout.main);
        setTitle(R.string.app_name);

        // Set-up the pager with the four sections
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        // With four pages the limit is 3, so every page is within range of any current page. Once
        // created, all four fragments stay instantiated and their slots stay filled.
        pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);
        baseTitle = getTitle();

        // The strip is optional in the layout. Marking it isDecor makes the ViewPager lay it out
        // as a fixed header instead of treating it as a page; the cast assumes its parent is the
        // ViewPager.
        PagerTabStrip titleStrip = (PagerTabStrip) findViewById(R.id.title_strip);
        if (titleStrip != null) {
            titleStrip.setTabIndicatorColorResource(R.color.pager_title_strip_indicator);
            ViewPager.LayoutParams titleParams =
                    (ViewPager.LayoutParams) titleStrip.getLayoutParams();
            titleParams.isDecor = true;
        }

        // Per-section menu state, indexed by section constant. It starts with no progress, no
        // refresh button and no show-as-action flags.
        progressVisible = new boolean[SECTION_COUNT];
        refreshVisible = new boolean[SECTION_COUNT];
        showAsActionFlags = new int[SECTION_COUNT];
        for (int i = 0; i < SECTION_COUNT; i++) {
            progressVisible[i] = false;
            refreshVisible[i] = false;
            showAsActionFlags[i] = 0;
        }

        Intent intent = getIntent();
        // getIntExtra defaults to 0, the devices page; an out-of-range index is ignored by
        // showPage.
        if (intent != null && intent.hasExtra(EXTRA_SHOW_SECTION)) {
            showPage(intent.getIntExtra(EXTRA_SHOW_SECTION, 0));
            intent.removeExtra(EXTRA_SHOW_SECTION);
            setIntent(intent);
        } else {
            // Notify tracker about first page being shown
            TrackingHelper.trackScreen(getString(SCREEN_NAMES[SECTION_DEVICES]));

            // Start IntroActivity if required
            if (AppUtil.isIntroPending()) {
                // The result of hasVersionChanged is ignored here. When the intro is pending, the
                // changelog dialog is not shown on this launch even if the version changed.
                startActivity(new Intent(this, IntroActivity.class));
                AppUtil.hasVersionChanged(this);
            } else if (AppUtil.hasVersionChanged(this)) {
                // Show "what's new in this version" dialog
                new ChangelogDialog(this, R.xml.changelog).create().show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // pager is null when onCreate returned early for a finishing activity.
        if (pager != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }
        super.onDestroy();
    }

    /**
     * Handles the same page extra for an already running instance, storing the stripped intent so
     * getIntent() reflects it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Show the expected page
        if (intent != null && intent.hasExtra(EXTRA_SHOW_SECTION)) {
            showPage(intent.getIntExtra(EXTRA_SHOW_SECTION, 0));
            intent.removeExtra(EXTRA_SHOW_SECTION);
            setIntent(intent);
        }
        super.onNewIntent(intent);
    }

    private MenuItem progressItem = null;
    private MenuItem refreshItem = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Cached for updateMenuItems, which skips them while they are still null before the menu
        // exists.
        progressItem = menu.findItem(R.id.action_progress);
        refreshItem = menu.findItem(R.id.action_refresh);

        return true;
    }

    /**
     * Filled in onCreate. Values for non-current sections are kept so they are applied when that
     * page is selected.
     */
    private boolean[] progressVisible;
    private boolean[] refreshVisible;
    private int[] showAsActionFlags;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result;
        // Menu items are synced to the current page only when super allows the menu to be shown.
        if (super.onPrepareOptionsMenu(menu)) {
            updateMenuItems(pager.getCurrentItem());
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow acts only on the browse page, where updateActionBar enables it away
            // from the browse root. The event counts as handled on every page.
            case android.R.id.home:
                int currentPage = pager.getCurrentItem();
                if (currentPage == SECTION_BROWSING) {
                    BrowseSectionFragment browseFragment = pagerAdapter.getBrowseFragment();
                    if (browseFragment != null) {
                        browseFragment.navigateUp();
                    }
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // On the browse page, browseUp() returning true means the fragment consumed the back
        // press. Otherwise back moves one page left, for example from PLAYLISTS (2) to BROWSING
        // (1). Only on DEVICES (0) is the default back behaviour used.
        int currentPage = pager.getCurrentItem();
        if (currentPage == SECTION_BROWSING) {
            BrowseSectionFragment browseFragment = pagerAdapter.getBrowseFragment();
            if (browseFragment != null) {
                if (browseFragment.browseUp()) {
                    return;
                }
            }
        }
        if (currentPage > 0) {
            pager.setCurrentItem(currentPage - 1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows / Hides a progress spinner in the menu bar
     * @param index Index of the section in question
     * @param visible True to show progress spinner in menu bar
     */
    public void setProgressVisible(final int index, final boolean visible) {
        // An out-of-range index is ignored. The state is stored even for a non-current section and
        // reaches the menu when that page is selected.
        if (pagerAdapter != null && index >= 0 && index < pagerAdapter.getCount()) {
            progressVisible[index] = visible;
            if (pager.getCurrentItem() == index) {
                updateMenuItems(index);
            }
        }
    }

    /**
     * Shows / Hides a refresh button in the menu bar
     * @param index Index of the section in question
     * @param visible True to show refresh button in menu bar
     * @param showAsAction Show-as-action flags for the refresh button (see MenuItem.SHOW_AS_ACTION_*)
     */
    public void setRefreshVisible(final int index, final boolean visible, final int showAsAction) {
        if (pagerAdapter != null && index >= 0 && index < pagerAdapter.getCount()) {
            refreshVisible[index] = visible;
            // The show-as-action flags are stored per section and applied each time that section's
            // refresh item is made visible.
            showAsActionFlags[index] = showAsAction;
            if (pager.getCurrentItem() == index) {
                updateMenuItems(index);
            }
        }
    }

    /**
     * Shows a section.
     * @param index Index of the section to show
     */
    private void showPage(int index) {
        // Indexes outside 0..count-1 are ignored without notice.
        if (pagerAdapter != null && index >= 0 && index < pagerAdapter.getCount()) {
            pager.setCurrentItem(index);
        }
    }

    /**
     * Opens a section soon after, technically as a message in a thread.
     * @param index Index of the section to open
     */
    public void showPageLater(final int index) {
        // Posting defers the switch to a later pass of the main looper instead of changing pages
        // inside the caller's current handling, such as a click on the mini player.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showPage(index);
            }
        });
    }

    private void updateActionBar(int pageIndex) {
        ActionBar bar = getActionBar();
        // On the browse page an empty or null section title falls back to baseTitle, and the up
        // arrow is shown only when not at the browse root. Every other page shows baseTitle with
        // no up arrow.
        if (pageIndex == SECTION_BROWSING) {
            setTitle(TextUtils.isEmpty(sectionTitle) ? baseTitle : sectionTitle);
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(!atBrowseRoot);
            }
        } else {
            setTitle(baseTitle);
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /** Updates the menu bar items
     * @param index Index of the section in question
     */
    @SuppressLint("NewApi")
    private void updateMenuItems(final int index) {
        // runOnUiThread runs immediately on the UI thread and posts otherwise, so the setters may
        // be called from any thread. The arrays are read when the Runnable runs, not when it is
        // created.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressItem != null) {
                    // Progress is shown as an expanded action view. Each call changes visibility
                    // or expansion only when it differs from the wanted state, and the view is
                    // collapsed before the item is hidden.
                    if (progressVisible[index]) {
                        if (!progressItem.isVisible()) {
                            progressItem.setVisible(true);
                        }
                        if (!progressItem.isActionViewExpanded()) {
                            progressItem.expandActionView();
                        }
                    } else {
                        if (progressItem.isActionViewExpanded()) {
                            progressItem.collapseActionView();
                        }
                        if (progressItem.isVisible()) {
                            progressItem.setVisible(false);
                        }
                    }
                }
                if (refreshItem != null) {
                    if (refreshVisible[index]) {
                        // Flags are reapplied on each update, because sections may request
                        // different show-as-action modes for the same item.
                        refreshItem.setShowAsAction(showAsActionFlags[index]);
                        if (!refreshItem.isVisible()) {
                            refreshItem.setVisible(true);
                        }
                    } else {
                        if (refreshItem.isVisible()) {
                            refreshItem.setVisible(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * The mini player is suppressed while the full playing-now page is current.
     */
    @Override
    public boolean isMiniPlayerSuppressed() {
        return getCurrentPageIndex() == SECTION_PLAYING;
    }

    @Override
    public void onPlayingNowMiniClick(View sender) {
        // Deferred through showPageLater so the page switch happens after the click handling
        // returns.
        showPageLater(SECTION_PLAYING);
    }

    @Override
    public void setBottomInset(int bottomInset) {
        // pagerAdapter is set in onCreate and is null if onCreate returned early for a finishing
        // activity.
        pagerAdapter.setBottomInset(bottomInset);
    }

}
