/*
 * Shows the playlists reported by the media service in a list and offers actions on them. Clicking
 * a row opens that playlist's detail screen, and a per-row popup menu offers play, rename, save-as
 * copy, remove and export. A service connection is bound in every onResume and unbound in onPause.
 * Binding, unbinding and playlist-change events all lead to reloadPlaylists, which posts to the UI
 * handler, requests the list from the service and feeds it to the PlaylistAdapter. Export runs in
 * stages: the playlist is loaded, an M3U exporter is kept in a field, a document picker is
 * started, and onActivityResult writes to the chosen URI through ExportTask. The entry's string
 * form serves as the playlist ID in every call to the service and the detail screen.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.playlist.Playlist;
import de.zalriza.android.fritzappmedia.playlist.PlaylistActivity;
import de.zalriza.android.fritzappmedia.playlist.PlaylistInfo;
import de.zalriza.android.fritzappmedia.playlist.export.ExportTask;
import de.zalriza.android.fritzappmedia.playlist.export.M3uExporter;
import de.zalriza.android.fritzappmedia.playlist.export.PlaylistExporter;
import de.zalriza.android.fritzappmedia.prefs.StreamUtils;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.android.fritzappmedia.service.PlaylistListener;
import de.zalriza.android.fritzappmedia.service.SelectionListener;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.tracking.TrackingHelper;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.Collection;

public class PlaylistsFragment extends ListFragment implements PlayingNowMiniFragment.InsetListener {

    private ViewGroup spacerView;
    /**
     * Created with the fragment, so its runnables run on the looper of the thread that built it;
     * service callbacks are posted through it before the adapter is touched or an export starts.
     */
    private Handler handler = new Handler();
    private PlaylistServiceCallback serviceCallback = null;
    /**
     * The pending export between picking a playlist and the document picker's result; while it is
     * non-null, startExport ignores further export requests.
     */
    private PlaylistExporter exporter = null;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View listItemView) {
            ListView listView = getListView();
            // The clicked row may no longer be in the list after a reload; that gives
            // INVALID_POSITION and no navigation.
            int position = listView.getPositionForView(listItemView);
            if (position != ListView.INVALID_POSITION) {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    PlaylistInfo entry = adapter.getItem(position);
                    if (entry != null) {
                        Intent detailsIntent = PlaylistActivity.createIntent(getActivity(), entry.toString());
                        startActivity(detailsIntent);
                    }
                }
            }
        }
    };
    private ViewPairListener itemActionListener = new ViewPairListener() {
        @Override
        public void onViewPair(View smallActionButton, View bigParentView) {
            // Show the context menu at the action button for the row containing it, while the row
            // is still in the list.
            int position = getListView().getPositionForView(bigParentView);
            if (position != ListView.INVALID_POSITION) {
                showPlaylistMenu(smallActionButton, position);
            }
        }
    };

    public PlaylistsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment take part in the options menu, so the visibility rules and the
        // action_new handling below apply.
        setHasOptionsMenu(true);

        View layout = inflater.inflate(R.layout.fragment_main_playlists, container, false);
        spacerView = (ViewGroup) layout.findViewById(R.id.spacer);
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disconnect from Box service
        if (serviceCallback != null) {
            serviceCallback.unbind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connect to Box service
        serviceCallback = new PlaylistServiceCallback();
        // A new connection each time; PlaylistServiceCallback compares itself with this field, so
        // callbacks from a replaced connection do not clear it or trigger reloads.
        serviceCallback.bind(getActivity().getApplicationContext());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_new);
        if (item != null) {
            // Of these action bar items, this screen shows only New.
            item.setVisible(true);
        }
        item = menu.findItem(R.id.action_enqueue_all);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_search);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_loop);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_shuffle);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_gridmode_allowed);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_sort_option);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_new:
                DialogFragment playlistDialog = PlaylistNameDialog.newInstance();
                // No arguments, so the dialog runs in plain create mode; the class name serves as
                // the fragment tag.
                playlistDialog.show(getChildFragmentManager(), playlistDialog.getClass().getName());
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void showPlaylistMenu(View anchor, final int position) {
        final PopupMenu menu = new PopupMenu(getActivity(), anchor);

        Menu menuItems = menu.getMenu();
        menu.getMenuInflater().inflate(R.menu.playlists_context, menuItems);

        // These defaults apply only when there is no adapter, in which case the inflated items
        // keep their own visibility.
        boolean isManuallyCreated = true;
        int itemCount = 0;

        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            // Visibility rules: Play needs at least one item; Rename and Remove appear only for
            // user-named playlists and Save as only for the others; Export needs both a user name
            // and items. For example, an unnamed playlist with 3 items shows Play and Save as.
            PlaylistInfo entry = adapter.getItem(position);

            isManuallyCreated = entry.hasUserName();
            itemCount = entry.getItemCount();

            MenuItem item = menuItems.findItem(R.id.action_play);
            if (item != null) {
                item.setVisible(itemCount > 0);
            }
            item = menuItems.findItem(R.id.action_rename);
            if (item != null) {
                item.setVisible(isManuallyCreated);
            }
            item = menuItems.findItem(R.id.action_save_as);
            if (item != null) {
                item.setVisible(!isManuallyCreated);
            }
            item = menuItems.findItem(R.id.action_remove);
            if (item != null) {
                item.setVisible(isManuallyCreated);
            }
            item = menuItems.findItem(R.id.action_export);
            if (item != null) {
                item.setVisible(isManuallyCreated && itemCount > 0);
            }
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The entry is looked up again at click time from the captured position, since the
                // list may have been reloaded while the menu was open.
                return onPlaylistMenuItemSelected(position, item);
            }
        });

        menu.show();
    }

    public boolean onPlaylistMenuItemSelected(int position, MenuItem item) {
        boolean handled = false;
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        // Returns false for an invalid position, a missing adapter, a position past the current
        // end of the list, or an unknown item ID.
        if ((position != ListView.INVALID_POSITION) && (adapter != null)) {
            PlaylistInfo entry = null;
            try {
                entry = adapter.getItem(position);
            } catch (IndexOutOfBoundsException e) {
                return handled;
            }

            handled = true;
            switch (item.getItemId()) {
                case R.id.action_play:
                    startPlayback(entry);
                    break;
                case R.id.action_rename:
                    showRenameDialog(entry);
                    break;
                case R.id.action_save_as:
                    showCopyDialog(entry);
                    break;
                case R.id.action_remove:
                    removePlaylist(entry);
                    break;
                case R.id.action_export:
                    exportPlaylist(entry);
                    break;

                default:
                    handled = false;
                    break;
            }

        }
        return handled;
    }

    @Override
    public void setBottomInset(int inset) {
        // Before onCreateView the spacer is null and the inset is dropped; it is applied as the
        // spacer's top margin only when its layout params carry margins.
        if (spacerView != null) {
            ViewGroup.LayoutParams params = spacerView.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).topMargin = inset;
                spacerView.setLayoutParams(params);
            }
        }
    }

    private MediaService.MediaBinder getMediaService() {
        // Null whenever no connection is bound or the connection has no binder yet; every caller
        // checks for that.
        return serviceCallback != null ? serviceCallback.getService() : null;
    }

    private void startPlayback(@NonNull PlaylistInfo entry) {
        // Empty playlists are not played, the same rule that hides the Play item; playback starts
        // at item index 0.
        if (entry.getItemCount() > 0) {
            MediaService.MediaBinder mediaService = getMediaService();
            if (mediaService != null) {
                // Hand over playback of the whole playlist to the service.
                mediaService.playPlaylistItem(entry.toString(), 0);
            }
        }
    }

    private void showRenameDialog(@NonNull PlaylistInfo entry) {
        // Repeats the menu's rule, so the rename dialog opens only for user-named playlists.
        if (entry.hasUserName()) {
            DialogFragment playlistDialog = PlaylistNameDialog.newRenameInstance(entry.toString());
            playlistDialog.show(getChildFragmentManager(), playlistDialog.getClass().getName());
        }
    }

    private void showCopyDialog(@NonNull PlaylistInfo entry) {
        // Copy mode: the name entered becomes the name of a copy of this playlist.
        DialogFragment playlistDialog = PlaylistNameDialog.newCopyInstance(entry.toString());
        playlistDialog.show(getChildFragmentManager(), playlistDialog.getClass().getName());
    }

    private void removePlaylist(@NonNull PlaylistInfo entry) {
        // Removal happens at once, with no confirmation, and only for user-named playlists.
        if (entry.hasUserName()) {
            MediaService.MediaBinder mediaService = getMediaService();
            if (mediaService != null) {
                mediaService.removePlaylist(entry.toString());
            }
        }
    }

    private void exportPlaylist(@NonNull PlaylistInfo entry) {
        if (entry.hasUserName()) {
            // Track the export attempt
            TrackingHelper.trackEvent(getString(R.string.ga_cat_playlist), getString(R.string.ga_ev_playlist_export));

            final MediaService.MediaBinder mediaService = getMediaService();
            if (mediaService != null) {
                // The playlist content needs to be loaded before exporting it.
                mediaService.loadPlaylist(entry.toString(), new PlaylistListener() {
                    @Override
                    public void onPlaylistChanged(final Playlist playlist) {
                        // Continue on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                startExport(playlist);
                            }
                        });
                    }
                });
            }
        }
    }

    private void startExport(@NonNull Playlist playlist) {
        // There can be only one exporter at a time!
        if (exporter == null) {
            // The exporter is stored before the picker starts, because the picker's result arrives
            // later in onActivityResult, which needs it.
            exporter = M3uExporter.create().setPlaylist(playlist);
            try {
                launchCreateDocument();
            } catch (Exception e) {
                Logger.error("PlaylistsFragment", "", e);
                // Tell the user:
                Toast.makeText(getContext(),
                               R.string.no_playlist_export,
                               Toast.LENGTH_SHORT).show();
                // Cleared on failure so that a later export can start.
                exporter = null;
            }
        }
    }

    private void launchCreateDocument() {
        // Launch CREATE_DOCUMENT to let the user choose the target location.
        if (exporter == null) {
            // Caught by startExport, which logs it, shows a toast and clears the exporter.
            throw new IllegalStateException("No exporter instance.");
        }

        // These literals are the platform's CREATE_DOCUMENT action, OPENABLE category and TITLE
        // extra; the exporter supplies the MIME type and the suggested file name.
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE")
                .setType(exporter.getMimeType())
                .putExtra("android.intent.extra.TITLE", exporter.getFileName());
        // Request code 42 is the value that onActivityResult matches.
        startActivityForResult(intent, 42);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                if (resultData != null) {
                    Uri target = resultData.getData();
                    if (target != null) {
                        BufferedOutputStream stream = null;
                        // NOTE: The ExportListener interface comes in handy here because we have
                        //       two cleanups to do: close the stream, and, later, close the output
                        //       descriptor.
                        ExportDescriptorHolder descriptorHolder = new ExportDescriptorHolder();
                        try {
                            // Opened for writing; the holder keeps the descriptor so it can be
                            // closed either in the catch below or later through onExportFinished.
                            descriptorHolder.setDescriptor(getActivity().getContentResolver().openFileDescriptor(target, "w"));
                            stream = new BufferedOutputStream(new FileOutputStream(descriptorHolder.getDescriptor().getFileDescriptor()));
                            // ExportTask takes the exporter reference now, so clearing the field
                            // afterwards does not affect this export.
                            new ExportTask(getContext(), exporter, descriptorHolder).execute(stream);
                        } catch (Exception e) {
                            Logger.error("PlaylistsFragment", "", e);
                            // Close what has been opened:
                            StreamUtils.close(stream);
                            descriptorHolder.closeDescriptor();
                            // Tell the user:
                            Toast.makeText(getContext(),
                                           R.string.no_playlist_export,
                                           Toast.LENGTH_SHORT).show();
                        } finally {
                            // Every outcome for request 42, cancel and errors included, clears the
                            // exporter so the next export can start.
                            exporter = null;
                        }
                    }
                }
            }
            // In case we failed before, clean up here.
            exporter = null;
        }
    }

    private void reloadPlaylists() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                MediaService.MediaBinder mediaService = getMediaService();
                if (mediaService != null) {
                    // The adapter is created on the first reload that finds a service and is
                    // reused after that; updateItems replaces its contents.
                    if (getListAdapter() == null) {
                        setListAdapter(new PlaylistAdapter());
                    }
                    mediaService.requestPlaylists(new SelectionListener() {
                        @Override
                        public void onEntriesSelected(final PlaylistInfo currentPlaylist, final Collection<PlaylistInfo> playlists) {
                            // The service may answer on another thread, so the update is posted
                            // back through the handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                                    if (adapter != null) {
                                        adapter.updateItems(currentPlaylist, playlists);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Without a service, the list is emptied by removing the adapter.
                    setListAdapter(null);
                }
            }
        });
    }

    /**
     * Rows are PlaylistItemView instances, and the row of the service's current playlist is drawn
     * as selected.
     */
    private class PlaylistAdapter extends ItemAdapter<PlaylistInfo> {

        private int selectedPosition = -1;

        PlaylistAdapter() {
            super(true);
        }

        void updateItems(final PlaylistInfo currentItem, Collection<PlaylistInfo> items) {
            clearItems();

            // -1 means no row is selected, which is the result when the items or the current
            // playlist are null.
            selectedPosition = -1;
            if (items != null) {
                addItems(items);

                if (currentItem != null) {
                    selectedPosition = indexOfItem(currentItem);
                }
            }

            notifyDataSetChanged();
        }

        @Override
        protected int compareItems(PlaylistInfo lhs, PlaylistInfo rhs) {
            // Unnamed playlists sort before named ones and compare equal among themselves; named
            // ones compare by display name, ignoring case. For example, an unnamed playlist
            // against "Rock" gives -1, and "jazz" against "Rock" gives a negative value.
            return !lhs.hasUserName() ? (rhs.hasUserName() ? -1 : 0) : !rhs.hasUserName() ? 1 : lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            PlaylistItemView itemView;
            if (view == null) {
                itemView = new PlaylistItemView(getActivity());
                view = itemView.getView();
                // Listeners are attached once, when the row is created; recycled rows keep them.
                view.setOnClickListener(itemClickListener);
                itemView.setActionListener(itemActionListener);
            } else {
                // Recycled rows carry their PlaylistItemView as the view tag.
                itemView = (PlaylistItemView) view.getTag();
            }

            itemView.bind(getItem(position), position == selectedPosition);

            return view;
        }
    }

    private class PlaylistServiceCallback extends MediaServiceConnection {

        @Override
        public void onBound() {
            if (serviceCallback == this) {
                // Only the current connection triggers a reload, so a bound event from a
                // connection replaced in onResume is ignored.
                reloadPlaylists();
            }
        }

        @Override
        public void onUnbound() {
            if (serviceCallback == this) {
                // After the field is cleared, reloadPlaylists finds no service and removes the
                // adapter.
                serviceCallback = null;

                // Not available; check again:
                reloadPlaylists();
            }
        }

        @Override
        public void onPlaylistsChanged() {
            // Reloads without checking whether this is still the current connection.
            reloadPlaylists();
        }
    }

    /**
     * Holds the output descriptor for one export. It is closed by onExportFinished when ExportTask
     * reports completion, or directly by onActivityResult when setup fails.
     */
    private static class ExportDescriptorHolder implements ExportTask.ExportListener {

        private ParcelFileDescriptor descriptor = null;

        private ParcelFileDescriptor getDescriptor() {
            return descriptor;
        }

        private void setDescriptor(ParcelFileDescriptor fileDescriptor) {
            descriptor = fileDescriptor;
        }

        @Override
        public void onExportFinished() {
            // Close the output, done with it.
            closeDescriptor();
        }

        private void closeDescriptor() {
            StreamUtils.close(descriptor);
        }
    }

}
