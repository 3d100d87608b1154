/*
 * Displays the children of the media service's current container as a list or grid, with search
 * filtering, optional A–Z fast-scroll sections, an album header, and multi-select or popup actions
 * that play items or open an add-to-playlist dialog. onResume binds a fresh ServiceCallbacks and
 * onPause unbinds it; the bound, changed and updated callbacks post to updateContainer on the UI
 * thread. updateContainer either builds a new MediaListAdapter, when the container object or the
 * sort setting differs, or refreshes the current one, then recomputes grid mode, the section title
 * and the album header. The adapter reloads items from the container through the
 * SearchQueryListener's query. Album art comes from the shared AlbumArtCache, keyed by the
 * adapter's creation timestamp, so requests from a replaced adapter can be ignored or cancelled.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.playlist.AddToPlaylistDialogFragment;
import de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask;
import de.zalriza.android.fritzappmedia.prefs.DrawableLoader;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;
import de.zalriza.android.fritzappmedia.service.ContainerItem;
import de.zalriza.android.fritzappmedia.service.ItemList;
import de.zalriza.android.fritzappmedia.service.MediaItem;
import de.zalriza.android.fritzappmedia.service.MediaItem2;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.tracking.TrackingHelper;
import de.zalriza.fundamentals.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class BrowseSectionFragment extends ListGridFragment implements PlayingNowMiniFragment.InsetListener {

    /**
     * Persisted through PrefsHelper; the preference only changes the display while gridModeAllowed
     * is true, because each caller ANDs the two together before calling setGridMode.
     */
    private boolean isGridModePreferred() {
        return PrefsHelper.getBooleanPref(R.string.pref_grid_option, R.bool.pref_grid_option_default);
    }

    private void setGridModePreferred(boolean gridMode) {
        PrefsHelper.setBooleanPref(R.string.pref_grid_option, gridMode);
    }

    /**
     * A - Z
     */
    private boolean isSortEnabled() {
        // updateContainer compares this setting, limited by canShowSections, against the adapter's
        // isSorted() and builds a new adapter when they differ.
        return PrefsHelper.getBooleanPref(R.string.pref_sort_option, R.bool.pref_sort_option_default);
    }

    /**
     * A - Z
     */
    private void setSortEnabled(boolean sortEnabled) {
        PrefsHelper.setBooleanPref(R.string.pref_sort_option, sortEnabled);
    }

    private static final String TAG = "BrowseSectionFragment";

    /**
     * Non-null from onResume until this connection reports unbound; a null value makes
     * getMediaServiceBinder return null, and every service action then does nothing.
     */
    private ServiceCallbacks serviceCallbacks = null;
    /**
     * Non-null while the multi-select action mode is open; the popup menu, album-header play,
     * enqueue-all and single-item play all return early while it is set, and container changes
     * finish it.
     */
    private ActionMode actionMode = null;
    /**
     * Wraps the current SearchView; its query text is the filter that loadItems applies on every
     * reload.
     */
    private SearchQueryListener searchListener = null;
    /**
     * Recomputed by each non-null updateContainer and reset by the grid path only through
     * setGridMode; it gates both the grid menu entry and the actual grid display.
     */
    private boolean gridModeAllowed = false;

    private View albumHeader;
    private ImageView albumArtView;
    private TextView artistText, albumText, tracksText;

    private Drawable defaultAlbumArt;
    private int albumArtSize;

    private ProgressBar progressBar;
    private ImageView pagerStripShadow;

    private ViewGroup spacer;

    /**
     * Set in onActivityCreated; while it is null, every art lookup is skipped and rows show
     * placeholders.
     */
    private AlbumArtCache albumArtCache = null;
    /**
     * Callback for the album header image. The timestamp test drops bitmaps requested by an
     * adapter that has since been replaced, because each adapter stamps its requests with its own
     * creation time.
     */
    private AlbumArtCache.ArtCallback albumArtCacheListener = new AlbumArtCache.ArtCallback() {
        @Override
        public void onArtLoaded(final long timestamp, String url, final Bitmap bitmap) {
            if ((getActivity() == null) || (bitmap == null)) return;

            // Views may only be touched on the UI thread, so the image update is posted there.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MediaListAdapter adapter = (MediaListAdapter) getAdapter();
                    if ((adapter != null) && (timestamp == adapter.getTimestamp())) {
                        // An OutOfMemoryError while wrapping the bitmap is logged and the previous
                        // header image stays in place.
                        try {
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                            drawable.setBounds(0, 0, albumArtSize, albumArtSize);
                            albumArtView.setImageDrawable(drawable);
                        } catch (OutOfMemoryError e) {
                            Logger.error(TAG, "", e);
                        }
                    }
                }
            });
        }
    };

    /**
     * Returns null when there is no connection or the connection has no service; callers treat
     * null as "do nothing".
     */
    private MediaService.MediaBinder getMediaServiceBinder() {
        return (serviceCallbacks == null) ? null : serviceCallbacks.getService();
    }

    //
    // implements ViewPairListener
    //

    private ViewPairListener contextButtonListener = new ViewPairListener() {
        @Override
        public void onViewPair(View target, View data) {
            // The tapped button anchors the popup, and the row view supplies the list position of
            // the item it belongs to.
            showContextMenu(target, getListView().getPositionForView(data), data);
        }
    };

    //
    // MultiChoiceModeListener
    //

    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Items that are not selectable are unchecked again at once, so they never count
            // toward the selection shown in the title.
            if (checked && !((MediaItem) getAdapter().getItem(position)).isSelectable()) {
                getListView().setItemChecked(position, false);
            }

            mode.setTitle(String.format(getString(R.string.selection_count), getListView().getCheckedItemCount()));

            // Rows take their highlighted state from isItemChecked in bindListItem, so all visible
            // rows are rebound.
            getListView().invalidateViews();          // to update item states
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Without a bound service the click is not consumed and the action mode stays open.
            if (getMediaServiceBinder() == null) return false;

            final MediaListAdapter adapter = (MediaListAdapter) getAdapter();

            // Checked ids are mapped back to items through the adapter, and only containers and
            // MediaItem2 entries are collected; other kinds are silently dropped.
            long[] checkedItemIds = getListView().getCheckedItemIds();
            ArrayList<String> mediaIdList = new ArrayList<>();
            for (long id : checkedItemIds) {
                final MediaItem mediaItem = adapter.getItemById(id);
                if ((mediaItem instanceof ContainerItem) || (mediaItem instanceof MediaItem2)) {
                    mediaIdList.add(mediaItem.getId());
                }
            }

            // With an empty id list no action runs, but the mode is still finished and true is
            // returned; an unknown menu id with a non-empty list returns false and leaves the mode
            // open.
            if (!mediaIdList.isEmpty()) {
                switch (item.getItemId()) {
                    case R.id.play:
                        enqueueOrPlay(false, mediaIdList, adapter.getContainer());
                        break;
                    case R.id.enqueue:
                        enqueueOrPlay(true, mediaIdList, adapter.getContainer());
                        break;
                    default:
                        return false;
                }
            }

            mode.finish();

            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.browse_actionmode, menu);

            // Stored so that other actions can detect an active selection and updateContainer can
            // finish it when the list changes.
            actionMode = mode;

            getListView().invalidateViews();          // to update item states

            // webtracking
            TrackingHelper.trackEvent(getString(R.string.ga_cat_longclick), getString(R.string.ga_ev_longclick));

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;

            getListView().invalidateViews();          // to update item states
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is inflated once in onCreateActionMode; returning false tells the framework
            // nothing was changed here.
            return false;
        }
    };

    //
    // Fragment
    //

    public BrowseSectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        // resources
        Resources res = getActivity().getResources();
        int size = res.getDimensionPixelOffset(R.dimen.album_header_height);
        // The default art is sized to the header height, whereas downloaded bitmaps are sized to
        // albumArtSize.
        defaultAlbumArt = DrawableLoader.getDrawableOrThrow(res, R.drawable.default_albumart);
        defaultAlbumArt.setBounds(0, 0, size, size);
        albumArtSize = res.getDimensionPixelOffset(R.dimen.browse_albumart);

        View v = inflater.inflate(R.layout.fragment_main_browse, container, false);

        albumHeader = v.findViewById(R.id.album_header);
        albumHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on a hidden header are ignored; updateAlbumHeader controls the
                // visibility.
                if (albumHeader.getVisibility() == View.VISIBLE) playAlbumHeader();
            }
        });

        albumArtView = (ImageView) v.findViewById(R.id.album_art);
        artistText = (TextView) v.findViewById(R.id.artist);
        albumText = (TextView) v.findViewById(R.id.album);
        tracksText = (TextView) v.findViewById(R.id.tracks);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        pagerStripShadow = (ImageView) v.findViewById(R.id.pager_strip_shadow);

        spacer = (ViewGroup) v.findViewById(R.id.spacer);

        return v;
    }

    @Override
    public void onDestroyView() {
        MediaListAdapter adapter = (MediaListAdapter) getAdapter();
        // Pending art requests are cancelled only when the activity is finishing; if the view is
        // merely recreated, they keep running.
        if ((adapter != null) && getActivity().isFinishing()) adapter.releaseAlbumArt();

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No selection is active yet; the modal choice mode set below creates the action mode when
        // the user long-presses.
        actionMode = null;

        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(multiChoiceListener);

        albumArtCache = AlbumArtCache.getInstance(getActivity());

        ((MainActivity) getActivity()).setRefreshVisible(MainActivity.SECTION_BROWSING, true, MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the bind in onResume, so service callbacks only reach this fragment while it
        // is resumed.
        if (serviceCallbacks != null) serviceCallbacks.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new connection object is created on each resume; onUnbound from an older one only
        // clears the field if it still holds that older instance.
        serviceCallbacks = new ServiceCallbacks();
        serviceCallbacks.bind(getActivity().getApplicationContext());
    }

    //
    // MainActivity Menu
    //

    public boolean browseUp() {
        // Before moving up, the first visible item is stored as the selection of the container
        // being left, where restoreScrollPosition and refreshFromPosition look for it later.
        MediaService.MediaBinder service = getMediaServiceBinder();
        if (service != null) {
            MediaListAdapter adapter = (MediaListAdapter) getAdapter();
            if ((adapter != null) && !adapter.isEmpty()) {
                ContainerItem container = adapter.getContainer();
                if (container != null) {
                    try {
                        MediaItem item = adapter.getItem(getListView().getFirstVisiblePosition());
                        container.setSelectedItem(item);
                    } catch (IndexOutOfBoundsException e) {
                        // best effort
                    }
                }
            }

            // updateProgress(true, 0, 0) fails the 100 <= max test, so the bar stays hidden and
            // the activity-level progress indicator is shown until updateContainer reports the
            // real state.
            if (service.browseUp(false)) {
                updateProgress(true, 0, 0);
                return true;
            }
        }
        // False when no service is bound or the service did not move up.
        return false;
    }

    public void navigateUp() {
        browseUp();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // for someone else
        MenuItem menuItem = menu.findItem(R.id.action_new);
        if (menuItem != null) menuItem.setVisible(false);

        //
        // enqueueAll
        //

        menuItem = menu.findItem(R.id.action_enqueue_all);
        if (menuItem != null) menuItem.setVisible(true);

        //
        // search
        //

        menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) {
            menuItem.setVisible(true);

            // bind and save search view
            SearchView searchView = (SearchView) menuItem.getActionView();
            CharSequence query = null;
            // A recreated menu brings a new SearchView; the old listener's query is read, cleared
            // and then replayed into a new listener bound to the new view.
            if ((searchListener != null) && (searchListener.getSearchView() != searchView)) {
                // reactivated
                query = searchListener.getQuery();
                searchListener.clearQuery();
                searchListener = null;
            }
            if ((searchView != null) && (searchListener == null)) {
                searchListener = new SearchQueryListener(menuItem, searchView);
                // setQuery expands the search action view and submits the carried-over text.
                if (!StringUtils.isNullOrEmpty(query)) searchListener.setQuery(query);
            }
        }

        // hide for someone else
        menuItem = menu.findItem(R.id.action_loop);
        if (menuItem != null) menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_shuffle);
        if (menuItem != null) menuItem.setVisible(false);

        //
        // gridmode allowed
        //

        menuItem = menu.findItem(R.id.action_gridmode_allowed);
        if (menuItem != null) {
            if (gridModeAllowed) {
                menuItem.setVisible(true);
                // The entry is checked when grid mode is not preferred, so the checked state means
                // list mode.
                menuItem.setChecked(!isGridModePreferred());
            } else {
                menuItem.setVisible(false);
            }
        }

        // sort (A - Z)
        menuItem = menu.findItem(R.id.action_sort_option);
        if (menuItem != null) {
            MediaListAdapter adapter = (MediaListAdapter) getAdapter();
            if ((adapter != null) && canShowSections(adapter.getContainer(), adapter.getLevel())) {
                menuItem.setVisible(true);
                menuItem.setChecked(isSortEnabled());
                MenuItem enabledIf = menu.findItem(R.id.action_refresh);
                // The sort toggle runs the refresh path below, and it is enabled only while the
                // refresh entry is visible.
                menuItem.setEnabled((enabledIf != null) && enabledIf.isVisible());
            } else {
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_gridmode_allowed: {
                setGridModePreferred(!isGridModePreferred());
                // The new preference only shows a grid if the current container allows one.
                setGridMode(gridModeAllowed && isGridModePreferred());
                break;
            }
            case R.id.action_sort_option: {
                // webtracking
                boolean sortEnabled = !isSortEnabled();
                TrackingHelper.trackEvent(getString(R.string.ga_cat_sort), getString(sortEnabled ? R.string.ga_ev_sort_az_on : R.string.ga_ev_sort_az_off));

                // There is no break here, so after storing the new sort setting, control falls
                // into the refresh case below.
                setSortEnabled(sortEnabled);
            }
            case R.id.action_refresh: {
                // This guard keeps the refresh tracking event from firing when control arrives
                // from the sort case.
                if (item.getItemId() == R.id.action_refresh) {
                    TrackingHelper.trackEvent(getString(R.string.ga_cat_refresh), getString(R.string.ga_ev_refresh));
                }

                MediaService.MediaBinder service = getMediaServiceBinder();
                // If there is no service, or the service declines the refresh, the item goes to
                // the superclass; otherwise the progress indicator is shown.
                if ((service == null) || !service.refresh()) {
                    handled = super.onOptionsItemSelected(item);
                } else {
                    updateProgress(true, 0, 0);
                }
                break;
            }
            case R.id.action_enqueue_all: {
                enqueueAll();
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    //
    // ContextMenu
    //

    private void showContextMenu(View anchor, final int position, View data) {
        // No popup is shown while multi-select is active.
        if (actionMode != null) return;

        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.browse_context, menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onContextItemAction(position, data, item);
            }
        });
        popupMenu.show();
    }

    public boolean onContextItemAction(int pos, View data, MenuItem item) {
        MediaListAdapter adapter = (MediaListAdapter) getAdapter();
        if (adapter == null) return false;

        MediaItem mediaItem = adapter.getItem(pos);
        if (mediaItem == null) return false;

        MediaService.MediaBinder service = getMediaServiceBinder();
        if (service == null) return false;

        boolean handled = false;

        // Play on an IMAGE opens the viewer with an animated preview starting from the row's
        // bounds, and play on any other MediaItem2 starts playback; enqueue on a non-MediaItem2
        // item does nothing but is still reported as handled.
        switch (item.getItemId()) {
            case R.id.action_play:
                handled = true;
                if (mediaItem.getType() == MediaItem.MediaType.IMAGE) {
                    startActivity(ImageViewerActivity.createAnimatedPreviewIntent(getActivity(),
                            (MediaItem2) mediaItem,
                            ViewBoundsHolder.boundsOf(data),
                            getResources().getConfiguration().orientation));
                    // Turns off the default window transition for the viewer launch.
                    getActivity().overridePendingTransition(0, 0);
                } else if (mediaItem instanceof MediaItem2) {
                    enqueueItem(false, mediaItem, adapter.getContainer());
                }

                break;
            case R.id.enqueue:
                if (mediaItem instanceof MediaItem2) {
                    enqueueItem(true, mediaItem, adapter.getContainer());
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * May be called from any thread, because the work is posted to the UI thread. Suspending saves
     * and clears the query; restoring resubmits the saved text.
     */
    public void setSearchSuspended(final boolean suspended) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (searchListener == null) return;

                if (suspended) {
                    searchListener.suspendQuery();
                } else {
                    searchListener.restoreQuery();
                }
            }
        });
    }

    //
    // search
    //

    private class SearchQueryListener implements SearchView.OnQueryTextListener {

        /**
         * The owning menu item is kept so that setQuery can expand the action view before writing
         * into it.
         */
        private MenuItem menuItem;
        private SearchView searchView;

        SearchQueryListener(MenuItem searchMenuItem, SearchView searchView) {
            this.menuItem = searchMenuItem;
            this.searchView = searchView;

            // Filtering happens on every text change, so there is no submit button, and
            // onQueryTextSubmit does nothing beyond consuming the event.
            this.searchView.setSubmitButtonEnabled(false);
            this.searchView.setOnQueryTextListener(this);
            this.searchView.setQueryHint(getString(R.string.action_search_hint));
        }

        CharSequence getQuery() {
            return searchView.getQuery();
        }

        void setQuery(CharSequence query) {
            if (StringUtils.isNullOrEmpty(query)) {
                clearQuery();
            } else {
                // The query text is only visible in an expanded action view, so the view is
                // expanded first.
                if (!menuItem.isActionViewExpanded()) {
                    menuItem.expandActionView();
                }

                searchView.setQuery(query, true);
                        /* calls onQueryTextSubmit() */
            }
        }

        void clearQuery() {
            if (!StringUtils.isNullOrEmpty(searchView.getQuery())) {
                searchView.setQuery("", false);

                        /* calls onQueryTextChange() */
            }
        }


        /**
         * Text saved by suspendQuery until restoreQuery puts it back; null or empty means there is
         * nothing to restore.
         */
        private CharSequence currentQuery = null;
        /**
         * Makes the search tracking event fire once per search: typing "a", "ab", "abc" tracks one
         * event, and only clearing the field to empty re-arms it.
         */
        private boolean querySubmitted = false;

        void suspendQuery() {
            currentQuery = searchView.getQuery();
            clearQuery();
        }

        void restoreQuery() {
            // After a restore the saved text is dropped, so a second restoreQuery without a new
            // suspendQuery does nothing.
            if (!StringUtils.isNullOrEmpty(currentQuery)) {
                searchView.setQuery(currentQuery, true);

                currentQuery = null;
            }
        }

        SearchView getSearchView() {
            return searchView;
        }

        /**
         * A listener replaced in onPrepareOptionsMenu can still be attached to its old SearchView;
         * its events are ignored and a warning is logged.
         */
        private boolean isActive() {
            if (this != searchListener) Logger.warn(TAG, "!SearchManager.isValid");
            return (this == searchListener);
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            boolean handled = false;

            if (isActive()) {

                if (StringUtils.isNullOrEmpty(newText)) {
                    querySubmitted = false;
                } else if (!querySubmitted) {
                    querySubmitted = true;

                    // webtracking
                    TrackingHelper.trackEvent(getString(R.string.ga_cat_search), getString(R.string.ga_ev_search));
                }
                // The adapter's overridden notifyDataSetChanged reloads all items through
                // loadItems, which reads the new query, so this call applies the filter.
                MediaListAdapter adapter = (MediaListAdapter) getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                handled = true;
            }
            return handled;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }
    }

    //
    // adapter
    //

    private class MediaListAdapter extends ItemAdapter<MediaItem> implements SectionIndexer {

        /**
         * Never reassigned after construction; showing a different container object means
         * updateContainer builds a new adapter.
         */
        private ContainerItem container;
        /**
         * The first MediaItem2 child in container order, whether or not it passes the search
         * filter; it is used by the grid-mode check and the album header.
         */
        private MediaItem2 firstAudio = null;
        /**
         * Counts every MediaItem2 child loaded so far, whether or not it passes the search filter.
         */
        private int audioCount = 0;
        /**
         * System.nanoTime() at construction; it keys this adapter's album-art requests so that
         * cancelRequests and the header's stale-callback test affect only them.
         */
        private long timestamp = 0;
        private AlphabetSectionIndex sectionIndex = null;
        /**
         * createSectionIndex only fills this pending slot; getSections moves it into sectionIndex,
         * so the fast scroller switches indexes only when it next asks for sections.
         */
        private AlphabetSectionIndex pendingSectionIndex = null;
        /**
         * Browse depth reported by the service, where 0 is the root; canShowSections needs at
         * least 1.
         */
        private int level = 0;

        MediaListAdapter(boolean sortByTitle, ContainerItem container, int level) {
            super(sortByTitle);

            this.level = level;

            // Letter-based fast scrolling is turned on only for sorted adapters, matching
            // createSectionIndex, which builds an index only when sorted.
            setFastScrollEnabled(isSorted());
            this.container = container;
            // Items must be loaded before createSectionIndex, because the index reads them through
            // getCount and getItem.
            setItems(loadItems(0));
            createSectionIndex();

            timestamp = System.nanoTime();
        }

        long getTimestamp() {
            return timestamp;
        }

        public ContainerItem getContainer() {
            return container;
        }

        int getAudioCount() {
            return audioCount;
        }

        MediaItem2 getFirstAudio() {
            return firstAudio;
        }

        int getLevel() {
            return level;
        }

        void restoreScrollPosition() {
            // The Handler is bound to the thread that constructs the adapter, and the scroll runs
            // 200 ms later; the container's selection is cleared only after a scroll actually
            // happens, and any exception is logged instead of thrown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        MediaItem item = null;
                        if (container != null) item = container.getSelectedItem();
                        if (item != null) {
                            int position = getPositionOf(item);
                            if (position != -1) {
                                int firstVisiblePosition = getListView().getFirstVisiblePosition();
                                if (position != firstVisiblePosition) {
                                    getListView().smoothScrollToPositionFromTop(position, 0, 0);
                                    container.setSelectedItem(null);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "Failed to restore scroll position.", e);
                    }
                }
            }, 200);
        }

        /**
         * Returns 0 for containers and unknown types, meaning no placeholder image.
         */
        private int placeholderFor(MediaItem.MediaType type) {
            int resId;
            switch (type) {
                case AUDIO:
                    resId = R.drawable.default_albumart;
                    break;

                case VIDEO:
                    resId = R.drawable.default_video;
                    break;

                case IMAGE:
                    resId = R.drawable.default_image;
                    break;

                default:
                    resId = 0;
                    break;
            }
            return resId;
        }

        /**
         * Row art callback. When a bitmap arrives, the list is rebound only if the container has
         * all its expected children and no selection is open; MediaListAdapter.super skips the
         * reloading override. If the activity is gone, all requests with that timestamp are
         * cancelled instead.
         */
        private AlbumArtCache.ArtCallback albumArtListener = new AlbumArtCache.ArtCallback() {
            @Override
            public void onArtLoaded(final long timestamp, final String url, final Bitmap bitmap) {
                if (getActivity() != null) {
                    if (bitmap != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.debug(TAG, "mAlbumArtCacheListener.onLoaded(" + url + ", " + bitmap + ")");
                                if ((container.getExpectedChildCount() == container.getChildCount()) && (actionMode == null)) {
                                    MediaListAdapter.super.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } else {
                    if (albumArtCache != null) albumArtCache.cancelRequests(timestamp);
                }
            }
        };

        /**
         * pos is the container index of the first new child; 0 means a full reload, and any other
         * value loads only children from pos on.
         */
        void refreshFromPosition(int pos) {
            if (pos == 0) {
                notifyDataSetChanged();
            } else {
                AbsListView listView = getListView();

                // save first visible item for later use after refresh
                long savedItemId = getItemId(listView.getFirstVisiblePosition());

                ItemList items = loadItems(pos);

                if (!items.isEmpty()) {
                    // Only the newly loaded children are handed to setItems; unlike the full
                    // reload in notifyDataSetChanged, this path does not call clearItems first.
                    setItems(items);
                    createSectionIndex();
                }

                // scroll
                int offset = -1;
                // The container's remembered selection wins and is cleared once found; otherwise
                // the list scrolls back to the saved top item if it still has a position.
                MediaItem item = items.findByKey(container.getSelectedId());
                if (item != null) {
                    offset = getPositionOf(item);
                    if (offset != -1) container.setSelectedItem(null);
                }
                if (offset == -1) offset = (savedItemId == -1) ? -1 : getPositionOfId(savedItemId);
                if ((offset != -1) && (offset != listView.getFirstVisiblePosition())) {
                    listView.smoothScrollToPositionFromTop(offset, 0, 0);
                }

                // The superclass call rebinds without triggering the full reload in the override.
                super.notifyDataSetChanged();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Every call drops all items and reloads them, which is how query changes and full
            // container updates take effect.
            clearItems();

            setItems(loadItems(0));
            createSectionIndex();

            super.notifyDataSetChanged();
        }

        private ItemList loadItems(int position) {
            ItemList items = new ItemList();

            // The query is lowercased in the default locale, the same way matchesFilter lowercases
            // titles, artists and albums; with no listener the query is null, and every item
            // matches.
            final String query = (searchListener == null) ? null : searchListener.getQuery().toString().toLowerCase(Locale.getDefault());

            // Counters are reset only on a full load; a partial load adds to them, so 50 audio
            // children followed by an update from position 50 with 20 more gives an audioCount of
            // 70.
            if (position <= 0) {
                audioCount = 0;
                firstAudio = null;
            }
            // Counting happens before the filter, so audioCount and firstAudio describe the whole
            // container even when the search hides every row.
            for (int i = Math.max(0, position); i < container.getChildCount(); i++) {
                MediaItem mediaItem = container.getChild(i);
                if (mediaItem instanceof MediaItem2) {
                    audioCount++;
                    if (firstAudio == null) firstAudio = (MediaItem2) mediaItem;
                }

                if (matchesFilter(query, mediaItem)) {
                    items.add(mediaItem);
                }
            }
            return items;
        }

        /**
         * An empty or absent query matches everything. Otherwise the match is a case-insensitive
         * substring test on the title; audio items are also tested on their artist and album.
         */
        private boolean matchesFilter(String query, @NonNull MediaItem mediaItem) {

            if (StringUtils.isNullOrEmpty(query)) return true;

            String title = mediaItem.getTitle();
            Locale locale = Locale.getDefault();

            if (!StringUtils.isNullOrEmpty(title) && title.toLowerCase(locale).contains(query)) return true;
            if (mediaItem.getType() == MediaItem.MediaType.AUDIO) {
                // AUDIO-typed items are cast to MediaItem2 here to reach their artist and album.
                String artist = ((MediaItem2) mediaItem).getArtist();
                if (!StringUtils.isNullOrEmpty(artist) && artist.toLowerCase(locale).contains(query)) return true;
                String album = ((MediaItem2) mediaItem).getAlbum();
                if (!StringUtils.isNullOrEmpty(album) && album.toLowerCase(locale).contains(query)) return true;
            }
            return false;
        }

        /**
         * Cancels every art request this adapter made, identified by its timestamp.
         */
        void releaseAlbumArt() {
            if (albumArtCache != null) albumArtCache.cancelRequests(timestamp);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaItem mediaItem = getItem(position);

            // The recycled view's tag holds its ViewBoundsHolder; the bind methods reuse it only
            // when it has the matching holder type.
            ViewBoundsHolder viewHolder = (convertView == null) ? null : (ViewBoundsHolder) convertView.getTag();
            return isGridMode() ? bindGridItem(mediaItem, viewHolder) : bindListItem(position, mediaItem, viewHolder);
        }

        private View bindGridItem(@NonNull MediaItem mediaItem, @Nullable ViewBoundsHolder viewHolder) {
            GridItemViewHolder itemView = null;

            // GridContainerViewHolder must be a subtype of GridItemViewHolder, because it is
            // assigned to that variable, so it is tested first; otherwise a container holder would
            // be reused for a plain item.
            if (viewHolder instanceof GridContainerViewHolder) {
                if (mediaItem.getType() == MediaItem.MediaType.CONTAINER) {
                    itemView = (GridContainerViewHolder) viewHolder;
                }
            } else if (viewHolder instanceof GridItemViewHolder) {
                if (mediaItem.getType() != MediaItem.MediaType.CONTAINER) {
                    itemView = (GridItemViewHolder) viewHolder;
                }
            }

            if (itemView == null) {
                if (mediaItem.getType() == MediaItem.MediaType.CONTAINER) {
                    itemView = new GridContainerViewHolder(getActivity());
                } else {
                    itemView = new GridItemViewHolder(getActivity());
                }
            }

            itemView.setDescription(mediaItem.getTitle());

            // Grid containers show only a title. For other items a cached bitmap is used if there
            // is one; otherwise the type placeholder is shown until albumArtListener rebinds the
            // list.
            if (mediaItem.getType() != MediaItem.MediaType.CONTAINER) {
                final String albumArtUrl = mediaItem.getAlbumArtUri();
                Bitmap albumArt = null;
                if ((albumArtCache != null) && !StringUtils.isNullOrEmpty(albumArtUrl)) {
                    albumArt = albumArtCache.getAlbumArt(timestamp, albumArtUrl, DownloadImagesTask.Priority.LOW, albumArtListener);
                }
                try {
                    if (albumArt != null) {
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), albumArt);
                        drawable.setBounds(0, 0, albumArtSize, albumArtSize);
                        itemView.setImage(drawable);
                    } else {
                        itemView.setImageResource(placeholderFor(mediaItem.getType()));
                    }
                } catch (OutOfMemoryError e) {
                    Logger.error(TAG, "", e);
                }
            }

            return itemView.getView();
        }

        private View bindListItem(int position, @NonNull MediaItem mediaItem, @Nullable ViewBoundsHolder viewHolder) {
            ItemViewHolder itemViewHolder;
            // The context button listener is attached only when a holder is created, because
            // recycled holders keep it.
            if (viewHolder instanceof ItemViewHolder) {
                itemViewHolder = (ItemViewHolder) viewHolder;
            } else {
                itemViewHolder = new ItemViewHolder(getActivity());
                itemViewHolder.setActionListener(contextButtonListener);
            }

            // Inside a flag-one container, non-container rows show only their title with no
            // thumbnail; containers anywhere show the small container icon.
            if ((mediaItem.getType() != MediaItem.MediaType.CONTAINER) && container.hasFlagOne()) {
                itemViewHolder.showCollapsedTitle(mediaItem.getTitle());
                itemViewHolder.setThumbnail(null);
            } else if (mediaItem.getType() == MediaItem.MediaType.CONTAINER) {
                itemViewHolder.showCollapsedTitle(mediaItem.getTitle());
                itemViewHolder.setThumbnailResource(R.drawable.container_small, false);
            } else {
                // Audio rows show title, artist and album; video and image rows show only the
                // title.
                if (mediaItem.getType() == MediaItem.MediaType.AUDIO) {
                    itemViewHolder.setTexts(mediaItem.getTitle(), ((MediaItem2) mediaItem).getArtist(), ((MediaItem2) mediaItem).getAlbum());
                } else {
                    itemViewHolder.showCollapsedTitle(mediaItem.getTitle());
                }

                final String albumArtUrl = mediaItem.getAlbumArtUri();
                Bitmap albumArt = null;
                if ((albumArtCache != null) && !StringUtils.isNullOrEmpty(albumArtUrl)) {
                    albumArt = albumArtCache.getAlbumArt(timestamp, albumArtUrl, DownloadImagesTask.Priority.LOW, albumArtListener);
                }
                try {
                    if (albumArt != null) {
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), albumArt);
                        drawable.setBounds(0, 0, albumArtSize, albumArtSize);
                        itemViewHolder.setThumbnail(drawable);
                    } else {
                        itemViewHolder.setThumbnailResource(placeholderFor(mediaItem.getType()), true);
                    }
                } catch (OutOfMemoryError e) {
                    Logger.error(TAG, "", e);
                }
            }

            // UNKNOWN-typed items are hidden, and the selected state mirrors the list's checked
            // state, which the action mode callbacks refresh with invalidateViews.
            itemViewHolder.setHidden(mediaItem.getType() == MediaItem.MediaType.UNKNOWN);
            itemViewHolder.setSelected(getListView().isItemChecked(position));

            return itemViewHolder.getView();
        }

        @Override
        protected int compareItems(MediaItem a, MediaItem b) {
            // Case-insensitive title order; compareNames also orders the section names, so the
            // letters follow the same order as the rows.
            return compareNames(a.getTitle(), b.getTitle());
        }

        private int compareNames(String a, String b) {
            return a.compareToIgnoreCase(b);
        }

        //
        // implement SectionIndexer
        //

        private void createSectionIndex() {

            // Unsorted adapters never build an index, so for a new unsorted adapter getSections
            // returns null.
            if (isSorted()) pendingSectionIndex = new AlphabetSectionIndex();
        }

        @Override
        public int getPositionForSection(int section) {
            // A section is mapped to the id of its first item and then to that item's current row;
            // an unknown section or an id that is no longer present gives row 0.
            int pos = 0;
            if (sectionIndex != null) {
                long value = sectionIndex.getSectionStart(section);
                int position = getPositionOfId(value);
                if (position != -1) pos = position;
            }
            return pos;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            // Swaps in the pending index on the framework's request, so the section array and the
            // positions always come from the same index.
            if (pendingSectionIndex != null) {
                sectionIndex = pendingSectionIndex;
                pendingSectionIndex = null;
            }
            return (sectionIndex == null) ? null : sectionIndex.getSectionNames();
        }

        //
        // helper
        //

        private class AlphabetSectionIndex {

            private String[] sectionNames = null;          // bucket names (first letters of the titles)
            private HashMap<String, Long> sectionIds = null;          // first item id for each bucket (name : id)

            AlphabetSectionIndex() {
                sectionIds = new HashMap<>();

                final int count = getCount();
                // Items are read in adapter order, so with sorting on, the first item seen for a
                // letter is the top row of that section.
                for (int i = 0; i < count; i++) {
                    MediaItem item = getItem(i);
                    // The bucket is the title's first character, upper-cased in the default
                    // locale. For example "beatles" and "Blur" both go into "B"; an empty title
                    // goes into "".
                    String name = StringUtils.isNullOrEmpty(item.getTitle()) ? "" : item.getTitle().substring(0, 1).toUpperCase(Locale.getDefault());
                    // Only the first item of each bucket is recorded; for example, the titles
                    // "Abba", "ACDC", "Blur" give A to Abba's id and B to Blur's id.
                    if (!sectionIds.containsKey(name)) sectionIds.put(name, getItemId(i));
                }
                // The bucket names are sorted with the same case-insensitive comparison as the
                // rows; the empty bucket sorts first.
                ArrayList<String> list = new ArrayList<>(sectionIds.keySet());
                Collections.sort(list, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareSections((String) lhs, (String) rhs);
                    }

                    int compareSections(String a, String b) {
                        return compareNames(a, b);
                    }
                });
                sectionNames = list.toArray(new String[list.size()]);
            }

            String[] getSectionNames() {
                return sectionNames;
            }

            long getSectionStart(int section) {
                // Returns -1 when the section index is outside the array or the bucket has no id.
                Long value = null;
                try {
                    value = sectionIds.get(sectionNames[section]);
                } catch (IndexOutOfBoundsException e) {
                    Logger.warn(TAG, "", e);
                }
                return (value == null) ? -1 : value;
            }
        }
    }

    //
    // helper
    //

    private void updateProgress(boolean determinate, int max, int value) {
        // The determinate bar shows only when max is at least 100 and 0 < value < max. For
        // example, 80 of 250 shows 80/250, but 10 of 40 hides the bar. The last line shows the
        // activity indicator when progress was requested but the bar stayed hidden.
        if (determinate && (100 <= max) && (max > value) && (value > 0)) {
            progressBar.setMax(max);
            progressBar.setProgress(value);
            progressBar.setVisibility(View.VISIBLE);
            pagerStripShadow.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            pagerStripShadow.setVisibility(View.VISIBLE);
        }
        ((MainActivity) getActivity()).setProgressVisible(MainActivity.SECTION_BROWSING, determinate && (progressBar.getVisibility() != View.VISIBLE));
    }

    @Override
    public void setBottomInset(int inset) {
        // The inset is stored as the spacer's top margin, and only when the spacer uses margin
        // layout params.
        if (spacer != null) {
            ViewGroup.LayoutParams layoutParams = spacer.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = inset;

                spacer.setLayoutParams(layoutParams);
            }
        }
    }

    private void updateContainerOnUi(final ContainerItem container, final int position, final int level) {
        // Service callbacks are handed to the UI thread, since updateContainer changes views and
        // the adapter.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateContainer(container, position, level);
            }
        });
    }

    private void updateContainer(ContainerItem container, int position, int level) {
        String containerName = (container != null) ? ("\"" + container.getTitle() + "\"") : "null";
        Logger.debug(TAG, "update: container " + containerName + ((level == 0) ? " (root)" : ""));

        // No container resets everything: it ends the selection, hides progress, drops the
        // adapter, leaves grid mode, clears the title, hides the header and empties the search.
        if (container == null) {
            if (actionMode != null) actionMode.finish();

            updateProgress(false, 0, 0);

            setListAdapter(null);

            setGridMode(false);

            ((MainActivity) getActivity()).setSectionTitle(null, true);

            updateAlbumHeader(null);

            if (searchListener != null) searchListener.clearQuery();
        } else {
            // Progress is determinate while fewer children than expected have arrived; for
            // example, 120 of 300 shows 120/300, and once all 300 have arrived the bar is hidden.
            updateProgress((container.getChildCount() < container.getExpectedChildCount()), container.getExpectedChildCount(), container.getChildCount());

            boolean sortEnabled = canShowSections(container, level) && isSortEnabled();

            MediaListAdapter adapter = (MediaListAdapter) getAdapter();
            if (null != adapter) {
                // A new adapter is needed when the container object changes or the effective sort
                // setting changes; the old adapter's art requests, the selection and the search
                // query are dropped first.
                if (container != adapter.getContainer() || sortEnabled != adapter.isSorted()) {
                    if (actionMode != null) actionMode.finish();

                    adapter.releaseAlbumArt();

                    if (searchListener != null) searchListener.clearQuery();

                    adapter = null;
                }
            }
            if (adapter == null) {
                adapter = new MediaListAdapter(sortEnabled, container, level);
                setListAdapter(adapter);
                // The scroll position is restored only for new adapters; refreshed adapters keep
                // or adjust their current viewport.
                adapter.restoreScrollPosition();
            } else if (position > 0) {
                // A positive position means children were appended from that index, so only those
                // are loaded; otherwise everything is reloaded.
                adapter.refreshFromPosition(position);
            } else {
                adapter.notifyDataSetChanged();
            }

            // Grid mode is allowed only outside flag-one containers and only when the first
            // MediaItem2 child is an image.
            gridModeAllowed = !container.hasFlagOne() && (adapter.getFirstAudio() != null) && (adapter.getFirstAudio().getType() == MediaItem.MediaType.IMAGE);
            setGridMode(gridModeAllowed && isGridModePreferred());

            ((MainActivity) getActivity()).setSectionTitle(container.getTitle(), (level == 0));

            updateAlbumHeader(container);
        }
    }

    private void updateAlbumHeader(ContainerItem container) {
        // The header appears only for flag-one containers; it reads values that the adapter just
        // computed, so it must run after the adapter has been set up.
        if ((container == null) || !container.hasFlagOne()) {
            albumHeader.setVisibility(View.GONE);
            return;
        }

        albumHeader.setVisibility(View.VISIBLE);

        // note, we need album/artist from first audio child
        MediaListAdapter adapter = (MediaListAdapter) getAdapter();

        // The artist line shows the first audio child's artist; an empty value hides that line.
        String artist = (adapter.getFirstAudio() == null) ? "" : adapter.getFirstAudio().getArtist();
        if (!StringUtils.isNullOrEmpty(artist)) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
        } else {
            artistText.setVisibility(View.GONE);
        }
        albumText.setText(container.getTitle());

        String url = container.getAlbumArtUri();
        // Without container art, the first audio child's art is used instead.
        if (StringUtils.isNullOrEmpty(url) && adapter.getFirstAudio() != null) {
            url = adapter.getFirstAudio().getAlbumArtUri();
        }
        Bitmap albumArt = null;

        if ((albumArtCache != null) && !StringUtils.isNullOrEmpty(url)) {
            // The adapter's timestamp keys the request, so albumArtCacheListener can discard
            // bitmaps meant for an earlier adapter.
            albumArt = albumArtCache.getAlbumArt(adapter.getTimestamp(), url, DownloadImagesTask.Priority.LOW, albumArtCacheListener);
        }
        if (albumArt != null) {
            try {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), albumArt);
                drawable.setBounds(0, 0, albumArtSize, albumArtSize);
                albumArtView.setImageDrawable(drawable);
            } catch (OutOfMemoryError e) {
                Logger.error(TAG, "", e);
            }
        } else {
            albumArtView.setImageDrawable(defaultAlbumArt);
        }

        int count = adapter.getAudioCount();
        if (count > 0) {
            tracksText.setVisibility(View.VISIBLE);
            // The count is passed both to select the plural form and as the format argument, so it
            // appears in the text.
            tracksText.setText(getResources().getQuantityString(R.plurals.album_header_track_count, count, count));
        } else {
            tracksText.setVisibility(View.GONE);
        }
    }

    private void playAlbumHeader() {
        MediaService.MediaBinder service = getMediaServiceBinder();
        final MediaListAdapter adapter = (MediaListAdapter) getAdapter();
        if ((service == null) || (adapter == null) || (actionMode != null)) return;

        ContainerItem container = adapter.getContainer();

        ArrayList<String> mediaIdList = new ArrayList<>();

        // Collects AUDIO and VIDEO children of the whole container in container order, ignoring
        // the search filter; after playback starts, the playing page is requested if the host is a
        // MainActivity.
        for (MediaItem mediaItem : container.getChildren()) {
            if (mediaItem.getType() == MediaItem.MediaType.AUDIO || mediaItem.getType() == MediaItem.MediaType.VIDEO) {
                mediaIdList.add(mediaItem.getId());
            }
        }
        if (!mediaIdList.isEmpty()) {
            Logger.debug(TAG, "onAlbumHeaderClick: " + mediaIdList.size() + " item(s)");
            enqueueOrPlay(false, mediaIdList, container);
            FragmentActivity activity = getActivity();
            if (activity != null && MainActivity.class.isAssignableFrom(activity.getClass())) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.showPageLater(MainActivity.SECTION_PLAYING);
            }
        }
    }

    private void enqueueAll() {
        MediaService.MediaBinder service = getMediaServiceBinder();
        final MediaListAdapter adapter = (MediaListAdapter) getAdapter();
        if ((service == null) || (adapter == null) || (actionMode != null)) return;

        ContainerItem container = adapter.getContainer();

        ArrayList<String> mediaIdList = new ArrayList<>();

        // Takes every container and MediaItem2 child, whether or not it is currently filtered out,
        // and opens the add-to-playlist dialog for them.
        for (MediaItem mediaItem : container.getChildren()) {
            if ((mediaItem instanceof ContainerItem) || (mediaItem instanceof MediaItem2)) {
                mediaIdList.add(mediaItem.getId());
            }
        }
        if (!mediaIdList.isEmpty()) {
            Logger.debug(TAG, "onEnqueueAll: " + mediaIdList.size() + " item(s)");
            enqueueOrPlay(true, mediaIdList, container);
        }
    }

    private boolean canShowSections(ContainerItem container, int level) {
        // Sections are offered only below the root and never in flag-one or flag-four containers.
        return (container != null) && !container.hasFlagOne() && !container.hasFlagFour() && (level >= 1);
    }

    //
    // implement Service Callbacks
    //

    private class ServiceCallbacks extends MediaServiceConnection {

        @Override
        public void onBound() {
            // The first display after binding is a full load of the service's current container at
            // its current level.
            updateContainerOnUi(getService().getCurrentContainer(), 0, getService().getCurrentLevel());
        }

        @Override
        public void onUnbound() {
            // Clears the field only if it still refers to this connection, so a newer connection
            // from a later onResume is kept.
            if (serviceCallbacks == this) serviceCallbacks = null;
        }

        @Override
        public void onContainerChanged(ContainerItem container, int level) {
            Logger.debug(TAG, "onContainerChanged()");

            updateContainerOnUi(container, 0, level);
        }

        @Override
        public void onContainerUpdated(ContainerItem container, int position) {
            Logger.debug(TAG, "onContainerUpdated()");

            // Updates carry no level, so the service's current level is read to keep the sort and
            // section decision consistent.
            updateContainerOnUi(container, position, getService().getCurrentLevel());
        }

    }

    @Override
    public void onListItemClick(AbsListView listView, View data, int position, long id) {
        MediaService.MediaBinder service = getMediaServiceBinder();
        if (service == null) return;

        final MediaListAdapter adapter = (MediaListAdapter) getAdapter();
        if (adapter == null) return;

        MediaItem mediaItem = adapter.getItem(position);
        if (mediaItem.getType() == MediaItem.MediaType.CONTAINER) {                          // branch container
            // The clicked container is stored as the selection of the current one before browsing
            // into it, so returning here can scroll back to it.
            adapter.getContainer().setSelectedItem(mediaItem);
            if (service.browseTo(mediaItem.getObjectId())) updateProgress(true, 0, 0);
        } else if (mediaItem.getType() == MediaItem.MediaType.IMAGE) {                   // branch image
            startActivity(ImageViewerActivity.createAnimatedPreviewIntent(getActivity(),
                    (MediaItem2) mediaItem,
                    ViewBoundsHolder.boundsOf(data),
                    getResources().getConfiguration().orientation));
            getActivity().overridePendingTransition(0, 0);
        } else if ((actionMode == null) && (mediaItem instanceof MediaItem2)) {
            enqueueItem(false, mediaItem, adapter.getContainer());
        }
    }

    private void enqueueItem(boolean add, MediaItem mediaItem, ContainerItem container) {
        ArrayList<String> mediaIdList = new ArrayList<>();
        mediaIdList.add(mediaItem.getId());
        enqueueOrPlay(add, mediaIdList, container);
    }

    private void enqueueOrPlay(boolean enqueue, ArrayList<String> mediaIdList, ContainerItem container) {
        // Enqueue opens the playlist dialog with the ids and the container's id and title, while
        // play sends them to the service as a PLAY action and is skipped if no service is bound.
        if (enqueue) {
            DialogFragment dialog = AddToPlaylistDialogFragment.newInstance(mediaIdList, container.getId(), container.getTitle());
            dialog.show(getChildFragmentManager(), dialog.getClass().getName());
        } else {
            MediaService.MediaBinder service = getMediaServiceBinder();
            if (service != null) {
                service.addToPlaylist(MediaService.QueueAction.PLAY,
                        "",
                        mediaIdList,
                        container.getId(),
                        container.getTitle());
            }
        }
    }
}
