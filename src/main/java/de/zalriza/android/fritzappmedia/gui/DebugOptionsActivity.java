/*
 * Shows DebugOptionsFragment as the whole content of the screen.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the debug options of the media service.
 */
public class DebugOptionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. After recreation the fragment manager restores the fragment, and
        // replacing it again would discard that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DebugOptionsFragment()).commit();
        }
    }
}
