/*
 * Shows one OK dialog with text taken from intent extras, each time in its own activity, and
 * finishes the activity when the dialog is dismissed. createIntent packs the title, the message
 * and an optional preference key, and the fragment reads them back from its arguments, which are
 * the activity's intent extras. With a key, an extra "don't show again" button stores true under
 * that key in the default shared preferences. This class only writes that flag, so callers must
 * check it before showing the dialog.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.zalriza.android.fritzappmedia.R;

/**
 * A standalone activity to display a message dialog.
 */
public class MessageDialogActivity extends FragmentActivity {

    /**
     * These keys are shared by createIntent and the fragment, because the extras bundle becomes
     * the fragment's arguments.
     */
    private static final String EXTRA_TITLE = "de.zalriza.android.fritzappmedia.gui.DialogActivity.EXTRA_TITLE";
    private static final String EXTRA_MESSAGE = "de.zalriza.android.fritzappmedia.gui.DialogActivity.EXTRA_MESSAGE";
    private static final String EXTRA_DONT_SHOW_AGAIN_KEY =
            "de.zalriza.android.fritzappmedia.gui.DialogActivity.EXTRA_DONT_SHOW_AGAIN_KEY";

    public static class MessageDialogFragment extends DialogFragment {

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // Missing title or message extras give null, and the dialog is built without that
            // part.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(EXTRA_TITLE))
                .setMessage(args.getString(EXTRA_MESSAGE))
                .setInverseBackgroundForced(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do.
                    }
                });
            final String saveKey = args.getString(EXTRA_DONT_SHOW_AGAIN_KEY);
            // The negative button exists only for a non-empty key, which matches createIntent
            // leaving the extra out for empty keys.
            if (!TextUtils.isEmpty(saveKey)) {
                builder.setNegativeButton(R.string.option_dont_show_again,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putBoolean(saveKey, true);
                            editor.apply();
                        }
                    }
                );
            }
            return builder.create();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // A non-cancelable dialog ignores back presses and outside touches, so only a button
            // closes it and triggers onDismiss.
            setCancelable(false);
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // getActivity() is null once the fragment is detached, and then there is no activity
            // to finish.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public static Intent createIntent(Context context, String title, String message, String dontShowAgainKey) {
        // FLAG_ACTIVITY_NEW_TASK lets callers start this from a non-activity context such as a
        // service.
        Intent result = new Intent(context, MessageDialogActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message);
        if (!TextUtils.isEmpty(dontShowAgainKey)) {
            result.putExtra(EXTRA_DONT_SHOW_AGAIN_KEY, dontShowAgainKey);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the fragment manager brings the dialog back itself.
        if (savedInstanceState == null) {
            showMessageDialog();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes showMessageDialog build the new dialog from the new
        // extras.
        setIntent(intent);
        showMessageDialog();
    }

    private void showMessageDialog() {
        MessageDialogFragment fragment = new MessageDialogFragment();
        // The whole extras bundle becomes the fragment's arguments, so both sides use the same
        // EXTRA_* keys.
        fragment.setArguments(getIntent().getExtras());
        fragment.show(getSupportFragmentManager(), "MessageDialogFragment");
    }

}
