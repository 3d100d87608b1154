/*
 * Builds the settings screen from R.xml.settings and wires click listeners that log tracking
 * screens, open a link, show the changelog and show a privacy dialog with an analytics opt-out
 * checkbox; it also tracks each change of the external player switch. While resumed, it binds a
 * MediaServiceConnection and asks the bound service for debug options. The answer drives
 * debugState, which decides whether an entry launching DebugOptionsActivity is appended to the
 * screen. onResume creates and binds a fresh connection and onPause unbinds it, and onUnbound
 * resets debugState and removes the entry, so every resume repeats the check.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.zalriza.android.fritzappmedia.MediaApplication;
import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.tracking.TrackingHelper;
import de.zalriza.fundamentals.views.ChangelogDialog;

public class SettingsFragment extends PreferenceFragmentCompat {
    public  static final String TAG               = SettingsFragment.class.getName();
    private              DebugServiceCallback   serviceListener = null;
    private              Preference             debugPreference = null;
    /**
     * -1 means not checked yet, 0 means the service reported an empty options bundle, 1 means
     * options exist, and 2 to 6 count attempts made while the service had no status yet.
     */
    private              int                    debugState      = -1;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it; both
     * the first check and the delayed retries run through it.
     */
    private              Handler                handler         = new Handler();

    /**
     * Looks up a preference by the string resource that holds its key and attaches the listener; a
     * key not present in the inflated screen yields null and is skipped, and that null is also
     * what gets returned.
     */
    private Preference setPreferenceClickListener(int preferenceKeyResId, Preference.OnPreferenceClickListener listener) {
        Preference preference = getPreferenceScreen().findPreference(getString(preferenceKeyResId));
        if (preference != null) {
            preference.setOnPreferenceClickListener(listener);
        }
        return preference;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Must run first, because every lookup below searches the screen this call inflates.
        setPreferencesFromResource(R.xml.settings, rootKey);

        // The about and legal entries only log a screen name; their listener returns false so the
        // entries' normal action still runs.
        setPreferenceClickListener(R.string.prefscreen_about, new AnalyticsScreenClickListener(R.string.ga_scr_info));
        setPreferenceClickListener(R.string.prefscreen_about_version, new AvmLinkClickListener());
        setPreferenceClickListener(R.string.prefscreen_about_changelog, new ChangelogClickListener());
        setPreferenceClickListener(R.string.prefscreen_about_privacy, new PrivacyPreferenceListener());
        setPreferenceClickListener(R.string.prefscreen_about_legal, new AnalyticsScreenClickListener(R.string.ga_scr_legal));

        // The external player switch is tracked each time it changes.
        Preference externalPlayerPreference = getPreferenceScreen().findPreference(getString(R.string.pref_external_videoplayer));
        if (externalPlayerPreference != null) {
            externalPlayerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The cast assumes the preference stores a boolean; true selects the "on"
                    // event name and false the "off" one.
                    TrackingHelper.trackEvent(
                        getString(R.string.ga_cat_external_player),
                        getString(
                            (boolean) newValue
                            ? R.string.ga_ev_external_player_on
                            : R.string.ga_ev_external_player_off
                        )
                    );

                    // Returning true accepts the change, so the preference stores the new value.
                    return true;
                }
            });
        }
    }
    @Override
    public Fragment getCallbackFragment() {
        // Returning itself makes this fragment the one the preference framework asks for its
        // callbacks.
        return this;
    }

    private class ChangelogClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Nothing is shown or tracked when the fragment has no activity, but the click is
            // still reported as handled.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                TrackingHelper.trackScreen(getString(R.string.ga_scr_changelog));
                ChangelogDialog changelogDialog = new ChangelogDialog(activity, R.xml.changelog);
                AlertDialog dialog = changelogDialog.create();
                dialog.show();
            }
            return true;
        }
    }

    private class AvmLinkClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Opens the address held in R.string.avm_link in whichever app handles ACTION_VIEW for
            // it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.avm_link)));
            startActivity(intent);
            return true;
        }
    }

    /**
     * Serves both as the click handler of the privacy entry and as the change handler of the
     * checkbox inside the dialog that the click builds.
     */
    private class PrivacyPreferenceListener implements Preference.OnPreferenceClickListener , CompoundButton.OnCheckedChangeListener {

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Activity activity = getActivity();
            if (activity != null) {
                TrackingHelper.trackScreen(getString(R.string.ga_scr_privacy));
                final LayoutInflater inflater = LayoutInflater.from(activity);
                final View dialogView = inflater.inflate(R.layout.analytics_dialog, null);
                final CheckBox analyticsCheckbox = dialogView.findViewById(R.id.analytics_checkbox);
                // The checkbox shows consent, the inverse of the stored opt-out flag; it is set
                // before the listener is attached, so the initial state does not fire
                // onCheckedChanged.
                analyticsCheckbox.setChecked(!TrackingHelper.readOptOutPreference());
                analyticsCheckbox.setOnCheckedChangeListener(this);
                WebView webView = dialogView.findViewById(R.id.privacy_webview);
                // Loads a local privacy page from the app's assets; the file name comes from a
                // string resource.
                webView.loadUrl("file:///android_asset/" + activity.getString(R.string.privacy_file));
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.privacy_statement_title)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return true;
            }

            // Without an activity no dialog can be built, so the click is left unhandled.
            return false;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked means tracking is allowed, so the opt-out flag is stored as its inverse.
            TrackingHelper.setOptOut(!isChecked);
            if (isChecked) {
                MediaApplication.initCrashlytics();
            } else {
                // Unchecking shows the hint dialog only when isCrashlyticsReady reports true.
                if (!MediaApplication.isCrashlyticsReady()) {
                    return;
                }
                final Activity activity = getActivity();

                if (activity != null) {
                    new AlertDialog.Builder(activity)
                        .setTitle(R.string.title_disable_analytics_hint)
                        .setMessage(R.string.disable_analytics_hint)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                }
            }
        }
    }
    private class AnalyticsScreenClickListener implements Preference.OnPreferenceClickListener {

        private int screenNameResId;

        private AnalyticsScreenClickListener(int screenNameResId) {
            this.screenNameResId = screenNameResId;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            TrackingHelper.trackScreen(getString(screenNameResId));
            // False leaves the click unhandled, so logging the screen does not stop the preference
            // from doing its usual action.
            return false;
        }
    }

    // ---------------------------- Debug Info ---------------------------

    @Override
    public void onResume() {
        super.onResume();
        // A fresh connection is made on each resume because the previous one was unbound in
        // onPause; a late onUnbound from that old one cannot clear this one, thanks to the
        // identity check there.
        serviceListener = new DebugServiceCallback();
        serviceListener.bind(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (serviceListener != null) {
            serviceListener.unbind();
        }
    }

    /**
     * Adds the debug entry once when debugState is 1 and removes it for every other state; the
     * null checks make repeated calls harmless, so two calls with state 1 still add a single
     * entry.
     */
    private void updateDebugPreference() {
        if (debugState == 1) {
            if (debugPreference == null) {
                PreferenceScreen screen = getPreferenceScreen();
                debugPreference = new Preference(screen.getContext());
                debugPreference.setTitle(R.string.menu_debug);
                debugPreference.setIntent(new Intent(screen.getContext(), DebugOptionsActivity.class));
                screen.addPreference(debugPreference);
            }
        } else {
            if (debugPreference != null) {
                getPreferenceScreen().removePreference(debugPreference);
                debugPreference = null;
            }
        }
    }

    private void checkDebugOptions() {
        try {
            MediaService.MediaBinder service = serviceListener == null ? null : serviceListener.getService();
            // Checks only when unchecked (-1) or still retrying (2 and up); states 0 and 1 stay
            // final until onUnbound resets the state to -1.
            if (service != null && (debugState == -1 || debugState >= 2)) {
                Bundle status = service.getDebugOptions();
                if (status == null) {
                    // retry up to a few times while the service has no status yet
                    debugState = debugState == -1 ? 2 : debugState + 1;
                    if (debugState <= 5) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkDebugOptions();
                            }
                        }, 1000);
                    }
                } else {
                    // An empty bundle means no debug options (0); any content means options exist
                    // (1).
                    debugState = status.isEmpty() ? 0 : 1;
                    updateDebugPreference();
                }
            }
        } catch (Exception e) {
            // Any failure while asking the service is logged and leaves debugState unchanged.
            Logger.error(TAG, "Failed to check for debug options.", e);
        }
    }

    private class DebugServiceCallback extends MediaServiceConnection {
        @Override
        public void onBound() {
            // The check is posted to the handler rather than run inline, so it executes on the
            // handler's thread after onBound returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkDebugOptions();
                }
            });
        }

        @Override
        public void onUnbound() {
            // Only the connection currently stored is cleared, so an old connection that unbinds
            // late does not drop a newer one.
            if (serviceListener == this) {
                serviceListener = null;
            }
            // Resetting to -1 removes the debug entry and lets the next binding check again.
            debugState = -1;
            updateDebugPreference();
        }
    }
}
