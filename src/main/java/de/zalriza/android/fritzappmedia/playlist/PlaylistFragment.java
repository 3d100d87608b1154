/*
 * Shows one playlist in a swipe-to-remove list and drives the media service from it. Each onResume
 * binds a fresh PlaybackStateWatcher, and its bind, unbind, state and playlist callbacks all end
 * in refreshAdapter. refreshAdapter runs on the fragment's handler, creates the adapter if needed
 * and asks the service to load the playlist named by the "EXTRA_NAME" argument. The service
 * answers through a PlaylistUpdater, which, again on the handler, fills the adapter and marks the
 * row that is playing. Row taps play that item, and a row's action pair opens a popup whose
 * entries play or remove it; these requests, and clearing the list, use the service binder held by
 * the current watcher.
 */
package de.zalriza.android.fritzappmedia.playlist;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.gui.AlbumArtCache;
import de.zalriza.android.fritzappmedia.gui.ItemAdapter;
import de.zalriza.android.fritzappmedia.gui.ItemViewHolder;
import de.zalriza.android.fritzappmedia.gui.PlayingNowMiniFragment;
import de.zalriza.android.fritzappmedia.gui.SwipeRemoveListView;
import de.zalriza.android.fritzappmedia.gui.ViewPairListener;
import de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask;
import de.zalriza.android.fritzappmedia.service.MediaItem;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.android.fritzappmedia.service.PlaylistListener;
import de.zalriza.android.fritzappmedia.service.Renderer;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.tracking.TrackingHelper;

/**
 * Ansicht einer Wiedergabeliste.
 */
public class PlaylistFragment extends ListFragment implements PlayingNowMiniFragment.InsetListener
{
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it;
     * every adapter refresh and playlist update goes through it.
     */
    private Handler handler = new Handler();
    /**
     * The watcher bound in the latest onResume; callbacks from any other watcher instance are
     * ignored, and it becomes null when its own connection reports unbinding.
     */
    private PlaybackStateWatcher playbackListener = null;
    /**
     * Found in onCreateView and handed to the list in onActivityCreated, so the view must exist
     * before the list is configured.
     */
    private SwipeRemoveListView.SwipeRemoveBackground listBackground;
    /**
     * Null until onCreateView, so insets reported before that are dropped.
     */
    private ViewGroup spacer;
    /**
     * Obtained in onActivityCreated; while null, rows show only their type icon.
     */
    private AlbumArtCache albumArtLoader = null;
    private ViewClickListener clickListener = new ViewClickListener();
    private ViewPairListener removeListener = new ItemRemoveListener();
    /**
     * Edge length in pixels of album art drawables, read in onCreateView.
     */
    private int albumArtSize;

    /**
     * Returns the same object as getSwipeListView, so the layout's list must be a
     * SwipeRemoveListView or the cast throws ClassCastException.
     */
    @Override
    public ListView getListView()
    {
        return getSwipeListView();
    }

    public SwipeRemoveListView getSwipeListView()
    {
        return (SwipeRemoveListView) super.getListView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        // Read before any row is built, because bindAlbumArt sizes every cover with it.
        albumArtSize = getResources().getDimensionPixelOffset(R.dimen.browse_albumart);
        View view = inflater.inflate(R.layout.fragment_playingnow_toplay, container, false);
        listBackground = (SwipeRemoveListView.SwipeRemoveBackground) view.findViewById(R.id.background_container);
        spacer = (ViewGroup) view.findViewById(R.id.spacer);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        SwipeRemoveListView listView = getSwipeListView();
        // Links the list to the background container found in onCreateView together with three
        // colour resources; listBackground must already be set here.
        listView.configure(
            listBackground,
            R.color.list_swipe_background,
            R.color.listitem_swipe_background_default,
            R.color.listitem_swipe_background_inswipe);

        albumArtLoader = AlbumArtCache.getInstance(getActivity());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        TrackingHelper.trackScreen(getString(R.string.ga_scr_playlist));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (playbackListener != null)
        {
            // Unbinding does not clear playbackListener here; the watcher's onUnbound does that if
            // it is still the current one.
            playbackListener.unbind();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A new watcher for each resume; once it is assigned, callbacks still arriving from an
        // older watcher fail the identity check and do nothing.
        playbackListener = new PlaybackStateWatcher();
        playbackListener.bind(getActivity().getApplicationContext());
    }

    /**
     * Applies the inset as the spacer's top margin; when the spacer's params are not
     * MarginLayoutParams the inset is ignored.
     */
    @Override
    public void setBottomInset(int inset)
    {
        if (spacer != null)
        {
            ViewGroup.LayoutParams layoutParams = spacer.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams)
            {
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = inset;
                spacer.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_search);
        if(item != null)
        {
            // The search action is hidden on this screen.
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Clearing needs both an adapter and a bound service; without them the switch breaks
            // and the item is passed to super.
            case R.id.action_clear:
                // Die Playlist wird geleert.
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null)
                {
                    MediaService.MediaBinder service = getMediaService();
                    if (service != null)
                    {
                        // Clears the playlist the adapter currently shows (its id is "" before any
                        // playlist was set), then reloads through refreshAdapter.
                        service.clearPlaylist(listAdapter.getCurrentPlaylistId());
                        refreshAdapter();
                        return true;
                    }
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a popup from the playlist_context menu anchored at the given view; the chosen entry
     * acts on the position captured here, not one recomputed at click time.
     */
    private void showContextMenu(View view, final int position)
    {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.playlist_context, menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                return handleContextItem(position, menuItem);
            }
        });
        popup.show();
    }

    /**
     * Returns true for play and remove even when nothing could be done (invalid position, no
     * adapter or no service), and false for any other item.
     */
    public boolean handleContextItem(final int position, MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.action_play:
                playPosition(position);
                handled = true;
                break;

            case R.id.action_remove:
                // INVALID_POSITION means the view was not found in the list; the item is still
                // reported as handled.
                if (position != ListView.INVALID_POSITION)
                {
                    PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.removeItem(position);
                    }
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Null while no watcher is current, otherwise whatever the current watcher reports; callers
     * must check for null.
     */
    private MediaService.MediaBinder getMediaService()
    {
        return playbackListener != null ? playbackListener.getService() : null;
    }

    private void playPosition(int position)
    {
        // INVALID_POSITION comes from getPositionForView when the view is no longer attached to a
        // list row.
        if (position != ListView.INVALID_POSITION)
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
            if (listAdapter != null)
            {
                MediaService.MediaBinder service = getMediaService();
                if (service != null)
                {
                    // Plays by index within the playlist id the adapter shows, e.g. tapping the
                    // third row sends position 2.
                    service.playPlaylistItem(listAdapter.getCurrentPlaylistId(), position);
                }
            }
        }
    }

    /**
     * Deferred to the handler, so refreshes requested from service callbacks run later on the
     * handler's thread; with no service the adapter is removed, which empties the list.
     */
    private void refreshAdapter()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                MediaService.MediaBinder service = getMediaService();
                if (service != null)
                {
                    PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                    if (listAdapter == null)
                    {
                        // The first refresh with a bound service creates the adapter; later
                        // refreshes reuse it, so its id and highlight stay until the next load
                        // result arrives.
                        listAdapter = new PlaylistAdapter();
                        setListAdapter(listAdapter);
                    }
                    Bundle args = getArguments();
                    // Missing arguments or a missing EXTRA_NAME select the playlist with id "", the
                    // default playlist.
                    String playlistId = args == null ? "" : args.getString("EXTRA_NAME", "") ;
                    // A new PlaylistUpdater per load, so each result is applied through its own
                    // object.
                    service.loadPlaylist(playlistId, new PlaylistUpdater());
                }
                else
                {
                    setListAdapter(null);
                }
            }
        });
    }

    /**
     * Receives a loaded playlist from the service and applies it to the adapter on the handler's
     * thread, posting itself as the Runnable.
     */
    private class PlaylistUpdater implements PlaylistListener, Runnable
    {
        private Playlist playlist;

        @Override
        public void onPlaylistChanged(Playlist newPlaylist)
        {
            // Null results are dropped, so run never sees a null playlist.
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
                handler.post(this);
            }
        }

        @Override
        public void run()
        {
            MediaService.MediaBinder service = getMediaService();
            if (service != null)
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null)
                {
                    // Highlights the service's position only when the loaded playlist is the one
                    // being played: if the service plays playlist X at index 4 and this list is X,
                    // row 4 is marked; any other list gives -1, which matches no row.
                    final int playingPosition = playlist.getInfo().equals(service.getPlaylistInfo()) ?
                        service.getPlaylistPosition() :
                        -1;
                    listAdapter.setPlaylist(playlist, playingPosition);
                    FragmentActivity activity = getActivity();
                    // The subtitle is set only when the host is PlaylistActivity or a subclass of
                    // it.
                    if (activity != null && PlaylistActivity.class.isAssignableFrom(activity.getClass()))
                    {
                        ((PlaylistActivity) activity).setSubtitle(playlist.getInfo().getDisplayName());
                    }
                }
            }
        }
    }

    /**
     * Service connection whose callbacks all refresh the list, but only while this instance is the
     * fragment's current watcher.
     */
    private class PlaybackStateWatcher extends MediaServiceConnection
    {
        @Override
        public void onBound()
        {
            if (playbackListener == this)
            {
                refreshAdapter();
            }
        }

        @Override
        public void onUnbound()
        {
            if (playbackListener == this)
            {
                // Cleared before refreshing so getMediaService returns null and refreshAdapter
                // removes the adapter.
                playbackListener = null;
                refreshAdapter();
            }
        }

        @Override
        public void onStateChanged(Renderer.PlaybackState state, boolean isLocalQueue)
        {
            Logger.debug(TAG, "ServiceConnection.onRendererStateChanged()");
            if (playbackListener == this)
            {
                refreshAdapter();
            }
        }

        @Override
        public void onPlaylistsChanged()
        {
            if (playbackListener == this)
            {
                refreshAdapter();
            }
        }
    }

    /**
     * Holds the rows of the shown playlist, remembers which playlist id they came from and which
     * row to expand, and fetches covers for rows through the shared cache.
     */
    private class PlaylistAdapter extends ItemAdapter<MediaItem> implements SwipeRemoveListView.SwipeRemoveAdapter, AlbumArtCache.ArtCallback
    {
        /**
         * Id of the last playlist given to setPlaylist, "" before that or after a null playlist;
         * clear and remove requests use it.
         */
        private String currentPlaylistId = "";
        /**
         * Creation time in nanoseconds, passed as the timestamp of every album art request from
         * this adapter.
         */
        private long startTime = 0L;
        /**
         * Row shown expanded; -1 means none.
         */
        private int highlightedPosition = -1;

        PlaylistAdapter()
        {
            startTime = System.nanoTime();
        }

        String getCurrentPlaylistId()
        {
            return currentPlaylistId;
        }

        /**
         * The service call runs on a new thread, away from the caller's thread, while the list is
         * notified at once; when getItemAt yields null nothing is sent and null is returned.
         */
        @Override
        public Object removeItem(int position)
        {
            final MediaItem item = getItemAt(position);
            if (item != null)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MediaService.MediaBinder service = getMediaService();
                        if (service != null)
                        {
                            // currentPlaylistId is read when the thread runs, not when the removal
                            // was requested.
                            service.removePlaylistItem(currentPlaylistId, item);
                        }
                    }
                }).start();
                notifyDataSetChanged();
            }
            return item;
        }

        void setPlaylist(Playlist playlist, int playPosition)
        {
            // Replaces all rows; a null playlist leaves the list empty and resets the id to "".
            clearItems();
            if (playlist != null)
            {
                // The id is the PlaylistInfo's toString value.
                currentPlaylistId = playlist.getInfo().toString();
                addItems(playlist.getMediaItems());
            }
            else
            {
                currentPlaylistId = "";
            }
            // Stored as given, so -1 or a position beyond the rows expands nothing.
            highlightedPosition = playPosition;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ItemViewHolder viewHolder;
            // New rows get the swipe touch listener, click listener and action listener once;
            // recycled rows keep them and their holder is taken from the view's tag.
            if (convertView == null)
            {
                viewHolder = new ItemViewHolder(getActivity());

                // Listener initialisieren
                viewHolder.getView().setOnTouchListener(getSwipeListView().getOnItemTouchListener());
                viewHolder.getView().setOnClickListener(clickListener);
                viewHolder.setActionListener(removeListener);
            }
            else
            {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            MediaItem item = getItem(position);
            viewHolder.showCollapsedTitle(item.getTitle());
            // The type icon is set first; bindAlbumArt may then replace it with the cover.
            viewHolder.setThumbnailResource(getIconForType(item.getType()), item.getType() != MediaItem.MediaType.CONTAINER);
            viewHolder.setExpanded(position == highlightedPosition);

            bindAlbumArt(viewHolder, item);

            return viewHolder.getView();
        }

        /**
         * Asks the cache for the item's cover at low priority; a returned bitmap becomes a square
         * drawable of albumArtSize pixels, otherwise the type icon stays and the cache may call
         * onArtLoaded later.
         */
        private void bindAlbumArt(@NonNull ItemViewHolder holder, @NonNull MediaItem item)
        {
            String albumArtUrl = item.getAlbumArtUri();
            Bitmap albumArt = null;
            if (albumArtLoader != null && !TextUtils.isEmpty(albumArtUrl))
            {
                albumArt = albumArtLoader.getAlbumArt(startTime, albumArtUrl, DownloadImagesTask.Priority.LOW, this);
            }
            if (albumArt != null)
            {
                try
                {
                    BitmapDrawable drawableArt = new BitmapDrawable(getResources(), albumArt);
                    drawableArt.setBounds(0, 0, albumArtSize, albumArtSize);
                    holder.setThumbnail(drawableArt);
                }
                catch (OutOfMemoryError e)
                {
                    // Running out of memory while wrapping the bitmap is logged and the row keeps
                    // its icon.
                    Logger.error("PlaylistFragment", "", e);
                }
            }
        }

        /**
         * Any loaded bitmap triggers a full redraw so getView queries the cache again; null
         * results are ignored.
         */
        @Override
        public void onArtLoaded(long timestamp, String uri, Bitmap art)
        {
            if (art != null)
            {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Containers and videos get their own icons; every other type uses the default album art.
     */
    private int getIconForType(MediaItem.MediaType type)
    {
        int icon;
        switch (type)
        {
            case CONTAINER:
                icon = R.drawable.container_small;
                break;

            case VIDEO:
                icon = R.drawable.default_video;
                break;

            default:
                icon = R.drawable.default_albumart;
        }
        return icon;
    }

    private class ViewClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // getPositionForView may return INVALID_POSITION, which playPosition ignores.
            playPosition(getSwipeListView().getPositionForView(v));
        }
    }

    private class ItemRemoveListener implements ViewPairListener
    {
        @Override
        public void onViewPair(View firstView, View secondView)
        {
            // The popup is anchored at the first view while the row position is taken from the
            // second.
            showContextMenu(firstView, getSwipeListView().getPositionForView(secondView));
        }
    }
}
