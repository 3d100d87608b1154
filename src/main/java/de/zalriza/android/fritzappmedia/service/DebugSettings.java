/*
 * Mirrors the native library's debug labels into a Bundle of on/off flags. The enabled labels are
 * kept in the default shared preferences under "native-debug" as a comma-separated list.
 * initialize must run before setDebugOption, which otherwise fails, and before getDebugOptions
 * returns anything but null. The options bundle serves as the lock for all three methods.
 */
package de.zalriza.android.fritzappmedia.service;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import de.zalriza.android.upnpav.UpnpAvNative;
import de.zalriza.fundamentals.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DebugSettings {
    private final Bundle debugOptions;
    private boolean initialized;

    public DebugSettings() {
        this.debugOptions = new Bundle();
        this.initialized = false;
    }

    public Bundle getDebugOptions() {
        synchronized (this.debugOptions) {
            // Returns a copy, so callers cannot change the stored flags.
            return this.initialized ? (Bundle)this.debugOptions.clone() : null;
        }
    }

    /**
     * Rebuilds the flags from the native label list. A label is on when it appears in the stored
     * list, and those labels are switched on natively; stored labels unknown to the native side
     * are ignored.
     */
    public void initialize(Context context) {
        synchronized (this.debugOptions) {
            this.initialized = true;
            this.debugOptions.clear();

            String labels = UpnpAvNative.upnpavctrl_getAllDebugLabels();
            if (!TextUtils.isEmpty(labels)) {
                List<String> enabledLabels = this.loadEnabledLabels(context);
                for (String label : labels.split(",")) {
                    boolean enabled = false;
                    for (String enabledLabel : enabledLabels) {
                        if (enabledLabel.equals(label)) {
                            enabled = true;
                            UpnpAvNative.upnpavctrl_setDebugLabel(label, enabled ? 1 : 0);
                            break;
                        }
                    }
                    Logger.debug("DebugSettings", "  " + label + ": " + enabled);
                    this.debugOptions.putBoolean(label, enabled);
                }
            }
        }
    }

    /**
     * Switches a known label natively and in the bundle, and rewrites the stored list only when
     * the label's membership in it changes. Any exception, including the not-initialized and
     * unknown-label ones thrown here, is logged and turns into false.
     */
    public boolean setDebugOption(Context context, String label, boolean enable) {
        boolean success = true;
        try {
            synchronized (this.debugOptions) {
                if (! this.initialized) throw new IllegalStateException("Not initialized.");
                if (! this.debugOptions.containsKey(label)) throw new IllegalArgumentException("\"" + label + "\"  doesn't exist as a debug lable.");

                UpnpAvNative.upnpavctrl_setDebugLabel(label, enable ? 1 : 0);

                this.debugOptions.putBoolean(label, enable);

                List<String> enabledLabels = this.loadEnabledLabels(context);
                if (enabledLabels.contains(label)) {
                    if (!enable) {
                        enabledLabels.remove(label);
                        this.saveEnabledLabels(context, enabledLabels);
                    }

                } else if (enable) {
                    enabledLabels.add(label);
                    this.saveEnabledLabels(context, enabledLabels);
                }
            }

        } catch (Exception e) {
            Logger.error("DebugSettings", "setOption(" + label + ") failed", e);
            success = false;
        }

        return success;
    }

    /**
     * When nothing is stored, upnpavctrl and rendercli start enabled. The labels are copied into
     * an ArrayList because Arrays.asList is fixed-size and callers add to and remove from the
     * list.
     */
    private List<String> loadEnabledLabels(Context context) {
        String[] labels = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("native-debug", "upnpavctrl,rendercli").split(",");
        return new ArrayList<String>(Arrays.asList(labels));
    }

    /**
     * Joins the labels with commas, the format loadEnabledLabels splits on; apply writes the
     * preference in the background.
     */
    private void saveEnabledLabels(Context context, List<String> labels) {
        StringBuilder str = new StringBuilder();
        for (String label : labels) {
            if (str.length() > 0) {
                str.append(",");
            }
            str.append(label);
        }
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("native-debug", str.toString())
                .apply();
    }
}
