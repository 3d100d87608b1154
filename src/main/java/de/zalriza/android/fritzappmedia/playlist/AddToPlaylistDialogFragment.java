/*
 * Dialog that lists the media service's playlists and adds a set of item ids, together with their
 * parent id and title, to the playlist the user picks. It binds a PlaylistServiceListener on
 * resume and unbinds it on pause. Once bound, and again on every playlist change, it requests the
 * playlist list; the answer is moved to the UI thread and loaded into the list's adapter, with the
 * current selection shown in bold. Picking a row calls addToPlaylist and closes the dialog, while
 * the neutral button hands the same arguments to a PlaylistNameDialog for a new playlist.
 */
package de.zalriza.android.fritzappmedia.playlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.gui.ItemListAdapter;
import de.zalriza.android.fritzappmedia.gui.PlaylistNameDialog;
import de.zalriza.android.fritzappmedia.gui.ViewBoundsHolder;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.android.fritzappmedia.service.SelectionListener;

import java.util.ArrayList;
import java.util.Collection;

public class AddToPlaylistDialogFragment extends DialogFragment {

    private PlaylistServiceListener serviceListener = null;
    private ListView                listView        = null;

    /**
     * The three values travel in the fragment arguments, so enqueueTo and showCreatePlaylistDialog
     * can read them even after the fragment is recreated.
     */
    public static DialogFragment newInstance(ArrayList<String> objectIds, String parentObjectId, String parentObjectTitle) {
        final DialogFragment fragment = new AddToPlaylistDialogFragment();

        final Bundle args = new Bundle();
        args.putStringArrayList("EXTRA_ITEMIDS",    objectIds);
        args.putString         ("EXTRA_PARENTID",   parentObjectId);
        args.putString         ("EXTRA_PARENTTITLE",parentObjectTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (serviceListener != null)
            serviceListener.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();

        serviceListener = new PlaylistServiceListener();
        // Bound with the application context rather than the activity; a new connection is made on
        // each resume because the old one was unbound in onPause.
        serviceListener.bind(getActivity().getApplicationContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_to_playlist, null);
        listView = dialogView.findViewById(R.id.list);

        // The adapter starts empty and is filled only when the service answers the playlist
        // request.
        listView.setAdapter(new PlaylistChooserAdapter());

        listView.setOnItemClickListener(
                new ListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing a row enqueues into that playlist; nothing happens while the
                        // service is not bound.
                        enqueueTo(((PlaylistChooserAdapter) parent.getAdapter()).getItem(position));
                    }
                });

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.enqueue_action)
                .setCancelable(true)
                .setInverseBackgroundForced(true)
                .setNeutralButton(
                        R.string.menu_new_playlist,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showCreatePlaylistDialog();
                            }
                        }
                )
                .setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ignorieren.
                            }
                        }
                )
                .create();
    }

    private void enqueueTo(PlaylistInfo playlist) {
        MediaService.MediaBinder serviceBinder = getServiceBinder();
        Bundle                   arguments     = getArguments();

        // Without a bound service or arguments the click is ignored and the dialog stays open;
        // otherwise the playlist's toString() value identifies the target, and missing parent
        // fields default to empty strings.
        if ((serviceBinder != null) && (arguments != null)) {
            serviceBinder.addToPlaylist(
                    MediaService.QueueAction.ADD_WITH_TOAST,
                    playlist.toString(),
                    arguments.getStringArrayList("EXTRA_ITEMIDS"),
                    arguments.getString("EXTRA_PARENTID", ""),
                    arguments.getString("EXTRA_PARENTTITLE", "")
            );
            // Dismissed only after the request has been handed to the service.
            dismiss();
        }
    }

    private void showCreatePlaylistDialog() {
        MediaService.MediaBinder serviceBinder = getServiceBinder();
        // Requires a bound service even though only the arguments are passed on, so the button
        // does nothing before binding.
        if (serviceBinder == null)
            return;

        Bundle arguments = getArguments();
        if (arguments == null)
            return;

        DialogFragment dialogFragment = PlaylistNameDialog.newInstanceForItems(
                arguments.getStringArrayList("EXTRA_ITEMIDS"),
                arguments.getString("EXTRA_PARENTID", ""),
                arguments.getString("EXTRA_PARENTTITLE", "")
        );
        // Shown through the activity's fragment manager and tagged with the dialog's class name.
        dialogFragment.show(getActivity().getSupportFragmentManager(), dialogFragment.getClass().getName());
    }

    private MediaService.MediaBinder getServiceBinder() {
        // Null until bound, and null again after onUnbound clears serviceListener.
        return serviceListener == null ? null : serviceListener.getService();
    }

    /**
     * Called on bind and again on onPlaylistsChanged, so a listener may be registered more than once.
     */
    private void subscribeToUpdates() {
        MediaService.MediaBinder serviceBinder = getServiceBinder();
        if (serviceBinder != null) {
            serviceBinder.requestPlaylists(
                    new SelectionListener() {
                        @Override
                        public void onEntriesSelected(final PlaylistInfo selected, final Collection<PlaylistInfo> entries) {
                            // The adapter is updated through runOnUiThread because changes to a
                            // list adapter belong on the UI thread.
                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            final PlaylistChooserAdapter adapter = (PlaylistChooserAdapter) listView.getAdapter();
                                            // The adapter's contents are replaced wholesale, so a
                                            // repeated subscription only refills the same rows.
                                            if (adapter != null)
                                                adapter.setItems(selected, entries);
                                        }
                                    }
                            );
                        }
                    }
            );
        }
    }


    private class PlaylistChooserAdapter extends ItemListAdapter<PlaylistInfo> {

        private PlaylistInfo selectedItem = null;

        /**
         * Replaces all rows and the highlighted entry before a single notifyDataSetChanged, so the
         * list is redrawn once with the complete new set.
         */
        public void setItems(PlaylistInfo selectedItem, Collection<PlaylistInfo> items) {
            clear();
            addAll(items);
            this.selectedItem = selectedItem;

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlaylistItemView view;
            if (convertView == null) {
                view = new PlaylistItemView(getActivity());
            } else {
                // A recycled row is cast from its view tag, so each row view must carry its
                // PlaylistItemView as its tag.
                view = (PlaylistItemView) convertView.getTag();
            }

            PlaylistInfo item = getItem(position);
            view.bindTitle(item.getDisplayName());
            // Only the entry equal to the selected playlist is shown in bold.
            view.bindSelected(item.equals(selectedItem));

            return view.getView();
        }
    }

    private static class PlaylistItemView extends ViewBoundsHolder {

        public PlaylistItemView(final Context context) {
            super(View.inflate(context, R.layout.playlist_chooser_listitem, null));
        }

        /**
         * Casts the row's root view, so the inflated layout's root must be a TextView.
         */
        public void bindTitle(String title) {
            ((TextView) getView()).setText(title);
        }

        public void bindSelected(boolean selected) {
            applyBold(selected, (TextView) getView());
        }
    }


    private class PlaylistServiceListener extends MediaServiceConnection {
        @Override
        public void onBound() {
            super.onBound();
            subscribeToUpdates();
        }

        @Override
        public void onUnbound() {
            // Only the stored connection is cleared, so an older connection that unbinds late
            // leaves a newer one in place.
            if (serviceListener == this) {
                serviceListener = null;
            }
        }

        @Override
        public void onPlaylistsChanged() {
            // Every change triggers a fresh request, so the list follows the service's current
            // playlists.
            subscribeToUpdates();
        }
    }
}
