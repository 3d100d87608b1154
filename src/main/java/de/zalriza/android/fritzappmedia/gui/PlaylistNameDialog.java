/*
 * Asks the user for a playlist name and, on OK, sends it to the media service. Which argument keys
 * the factory methods put in the bundle chooses the action: create an empty playlist, create one
 * from given items, rename a playlist or copy one. The fragment binds a fresh service connection
 * in every onResume and unbinds it in onPause, and submitName reads the binder from that
 * connection when OK is clicked. A text watcher keeps the OK button enabled only while the name
 * field is non-empty.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.fundamentals.tracking.TrackingHelper;

import java.util.ArrayList;

public class PlaylistNameDialog extends DialogFragment {

    private DialogServiceCallback serviceCallback = null;
    private EditText nameInput = null;
    /**
     * Enables OK only for non-empty input; the dialog and button checks cover the times when the
     * dialog or its positive button is not there yet.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Dialog dialog = getDialog();
            if (dialog instanceof AlertDialog) {
                Button okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                if (okButton != null) {
                    okButton.setEnabled(s != null && !TextUtils.isEmpty(s.toString()));
                }
            }
        }
    };

    public static DialogFragment newInstance() {
        return new PlaylistNameDialog();
    }

    /**
     * Create mode with items: the IDs, parent ID and parent title reach createPlaylist unchanged,
     * except that a missing or null parent value becomes an empty string in submitName.
     */
    public static DialogFragment newInstanceForItems(ArrayList<String> itemIds, String parentId, String parentTitle) {
        DialogFragment dialog = new PlaylistNameDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("EXTRA_ITEMIDS", itemIds);
        args.putString("EXTRA_PARENTID", parentId);
        args.putString("EXTRA_PARENTTITLE", parentTitle);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The playlist ID under EXTRA_RENAME selects rename mode; submitName checks this key before
     * EXTRA_COPY, so it wins if both were present.
     */
    public static DialogFragment newRenameInstance(String playlistId) {
        DialogFragment dialog = new PlaylistNameDialog();
        Bundle args = new Bundle();
        args.putString("EXTRA_RENAME", playlistId);
        dialog.setArguments(args);
        return dialog;
    }

    public static DialogFragment newCopyInstance(String playlistId) {
        DialogFragment dialog = new PlaylistNameDialog();
        Bundle args = new Bundle();
        args.putString("EXTRA_COPY", playlistId);
        dialog.setArguments(args);
        return dialog;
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
        serviceCallback = new DialogServiceCallback();
        // A new connection on each resume; the old one is only unbound, so
        // DialogServiceCallback.onUnbound clears the field only when it still points at itself.
        serviceCallback.bind(getActivity().getApplicationContext());

        // Update the OK button for the current input.
        if (nameInput != null) {
            // By onResume the dialog has been shown, so its buttons exist and re-running the
            // watcher disables OK right away when the field is empty.
            nameWatcher.afterTextChanged(nameInput.getText());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename_or_create_playlist, null);
        nameInput = (EditText) layout.findViewById(R.id.input);
        nameInput.addTextChangedListener(nameWatcher);
        nameInput.setHint(PrefsHelper.getContext().getString(R.string.new_playlist_friendlyname));

        Bundle args = getArguments();
        // Only rename and copy modes ask for a cancelable dialog and get a Cancel button; both
        // create modes offer OK alone.
        boolean isDismissable = args != null && (args.containsKey("EXTRA_RENAME")
                                                 || args.containsKey("EXTRA_COPY"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setCancelable(isDismissable)
                .setInverseBackgroundForced(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        submitName();
                    }
                });
        if (isDismissable) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                // Does nothing beyond the dialog closing on the button click.
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
        }
        return builder.create();
    }

    private void submitName() {
        String name = nameInput.getText().toString();
        // The connection field may be null after an unbind and the binder null before binding
        // completes; either case, or an empty name, turns OK into a no-op apart from closing the
        // dialog.
        MediaService.MediaBinder mediaService = serviceCallback == null ? null : serviceCallback.getService();
        if (!TextUtils.isEmpty(name) && (mediaService != null)) {
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey("EXTRA_RENAME")) {
                    mediaService.renamePlaylist(args.getString("EXTRA_RENAME"), name);
                    // Rename returns here, so only copy and the two create modes reach the
                    // tracking event below.
                    return;
                } else if (args.containsKey("EXTRA_COPY")) {
                    mediaService.copyPlaylist(args.getString("EXTRA_COPY"), name);
                } else {
                    mediaService.createPlaylist(name,
                                   args.getStringArrayList("EXTRA_ITEMIDS"),
                                   args.getString("EXTRA_PARENTID", ""),
                                   args.getString("EXTRA_PARENTTITLE", ""));
                }
            } else {
                // Without any arguments (newInstance) the playlist is created with no items and no
                // parent.
                mediaService.createPlaylist(name, null, null, null);
            }
            TrackingHelper.trackEvent(getString(R.string.ga_cat_playlist), getString(R.string.ga_ev_new_playlist));
        }
    }

    private class DialogServiceCallback extends MediaServiceConnection {

        @Override
        public void onUnbound() {
            // Only the current connection clears the field, so a late unbind from a connection
            // replaced in onResume leaves the new one in place.
            if (serviceCallback == this) {
                serviceCallback = null;
            }
        }
    }
}
