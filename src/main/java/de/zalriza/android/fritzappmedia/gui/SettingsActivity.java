package de.zalriza.android.fritzappmedia.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Hosts the settings. A nested screen (about, legal) opens as a new SettingsFragment rooted at
 * its key, so its entries get their listeners too; Back returns to the enclosing screen.
 */
public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity keeps its fragment and back stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen screen) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        // The new fragment shows only the preference screen with this key.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, screen.getKey());
        fragment.setArguments(args);
        // The back stack entry is named by the key. Back pops this transaction and shows the
        // enclosing screen again.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(screen.getKey()).commit();
        // True tells the caller the screen was handled, so the library does not open it itself.
        return true;
    }
}
