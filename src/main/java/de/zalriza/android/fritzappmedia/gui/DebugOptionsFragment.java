/*
 * Shows the media service's debug flags as check boxes and writes each toggle back to the service.
 * On resume it binds a fresh service connection. Once that connection is bound, it asks the
 * service for its option bundle, retrying once per second while the service answers null, and then
 * rebuilds the preference screen in case-insensitive key order. When the connection is unbound,
 * the load state is reset and the screen is emptied. Work started by the connection callbacks is
 * posted to the handler, so it runs on the thread that created the fragment.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.fundamentals.logger.Logger;

import java.util.TreeSet;

// Debug options of the media service, shown as check boxes (not localized).
public class DebugOptionsFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    /**
     * Load state: -1 not loaded yet, 0 loaded but empty, 1 loaded with options, 2 to 6 the count
     * of null answers, which drives the retries.
     */
    private int loadState = -1;
    private Handler handler = new Handler();
    private Bundle debugOptions = null;
    private DebugOptionsServiceConnection connection = null;
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.debug_options);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        connection = new DebugOptionsServiceConnection();
        connection.bind(getActivity().getApplicationContext());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (connection != null) {
            connection.unbind();
        }
    }
    
    private void populatePreferences() {
        PreferenceScreen root = getPreferenceScreen();
        if (root == null) return;
        root.removeAll();
        
        // Check boxes are built only for a non-empty loaded bundle, so states -1, 0 and the retry
        // states leave the screen empty.
        if (loadState==1 && debugOptions != null) {
            // With case-insensitive order, keys that differ only in case count as one entry, and
            // only the first added is kept.
            TreeSet<String> keys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            keys.addAll(debugOptions.keySet());
            for (String key : keys) {
                CheckBoxPreference preference = new CheckBoxPreference(getActivity());
                preference.setTitle(key);
                // A missing or non-boolean value reads as false here.
                preference.setChecked(debugOptions.getBoolean(key));
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        // The title doubles as the option name, and the service's answer decides
                        // whether the box keeps its new checked state.
                        return onOptionChange(preference.getTitle().toString(), (Boolean)newValue);
                    }
                });
                root.addPreference(preference);
            }
        }
    }
    
    private boolean onOptionChange(final String option, final boolean enable) {
        try {
            // If the connection is already gone, the resulting exception is caught below and false
            // keeps the box unchanged.
            return connection.getService().setDebugOption(option, enable);
        } catch (Exception e) {
            Logger.warn("DebugOptionsFragment", "onOptionChange(" + option + ") failed", e);
            return false;
        }
    }
    
    private void loadDebugOptions() {
        try {
            if (connection == null) return;
            // Trace: the first null answer sets state 2 and schedules a retry, and nulls at states
            // 2 to 5 count up. The null at 5 moves to 6 and stops, giving five attempts in all.
            if (loadState == -1 || loadState >= 2) {  // retry a few times, once per second
                debugOptions = connection.getService().getDebugOptions();
                if (debugOptions == null) {
                    if (loadState == -1) {
                        loadState = 2;
                    } else {
                        loadState++;
                    }
                    if (loadState <= 5) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadDebugOptions();
                            }
                        }, 1000);
                    }
                } else  {
                    // A loaded bundle ends the retries: 0 for empty, 1 when there is something to
                    // show.
                    loadState = debugOptions.isEmpty() ? 0 : 1;
                    populatePreferences();
                }
            }
        } catch (Exception e) {
            Logger.error("DebugOptionsFragment", "Failed to check for debug options.", e);
        }
    }
    
    @Override
    public Fragment getCallbackFragment() {
        return this;
    }
    
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Nested preference screens open inside this same fragment instead of starting a new one.
        caller.setPreferenceScreen(pref);
        return true;
    }
    
    private class DebugOptionsServiceConnection extends MediaServiceConnection {
        @Override
        public void onBound() {
            // Loading is posted to the handler so it runs on the handler's thread and not inside
            // the bind callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadDebugOptions();
                }
            });
        }
    
        @Override
        public void onUnbound() {
            Logger.debug(TAG,"ServiceConnection.onBoxServiceDisconnected()");
            // Clears the field only if it still holds this connection, so a late callback from an
            // older connection cannot drop a newer one.
            if (connection == this) connection = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // After the reset, the next binding loads the options again from the first
                    // attempt.
                    loadState = -1;
                    debugOptions = null;
                    populatePreferences();
                }
            });
        }
    }
}
