/*
 * Keeps the device awake and Wi-Fi active while playback needs it by holding a partial wake lock
 * and a full-mode Wi-Fi lock. acquire and release only post messages, and handleMessage takes or
 * drops both locks on the thread whose looper this Handler was created with. Release is delayed by
 * thirty seconds, and an acquire within that window cancels it, so short pauses do not cycle the
 * locks. shutdown drops both locks at once and clears the Wi-Fi references.
 */
package de.zalriza.android.fritzappmedia.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import de.zalriza.fundamentals.logger.Logger;

public class WakeLockManager extends Handler {

    private static final int MSG_ACQUIRE = 1;
    private static final int MSG_RELEASE = 2;
    private static final long DELAY_RELEASE = 30000L;

    private WifiManager wifiManager = null;
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;

    public WakeLockManager(Context context) {
        Context appContext = context.getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName());
        // Without reference counting, one release frees the Wi-Fi lock however often it was
        // acquired; the isHeld checks stop the wake lock from being acquired twice.
        wifiLock.setReferenceCounted(false);
        PowerManager pm = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE));
        // The two flags are separate bits, so adding them gives the same value as OR-ing them.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK + PowerManager.ON_AFTER_RELEASE, getClass().getName());
    }

    /**
     * Cancels a pending delayed release: a release at 0 s followed by an acquire at 10 s keeps the
     * locks held throughout.
     */
    public synchronized void acquire() {
        removeMessages(MSG_RELEASE);
        sendEmptyMessage(MSG_ACQUIRE);
    }

    /**
     * Also drops a queued acquire, so the locks go after DELAY_RELEASE (30000 ms) unless acquire
     * is called first.
     */
    public synchronized void release() {
        removeMessages(MSG_ACQUIRE);
        removeMessages(MSG_RELEASE);
        sendEmptyMessageDelayed(MSG_RELEASE, DELAY_RELEASE);
    }

    /**
     * Releases at once on the caller's thread instead of through a message.
     */
    public synchronized void shutdown() {
        removeMessages(MSG_ACQUIRE);
        removeMessages(MSG_RELEASE);
        releaseLocks();
        wifiLock = null;
        wifiManager = null;
    }

    @Override
    public void handleMessage(Message msg) {
        synchronized (this) {
            switch (msg.what) {
                case MSG_ACQUIRE:
                    acquireLocks();
                    break;
                case MSG_RELEASE:
                    releaseLocks();
                    break;
            }
        }
    }

    private void acquireLocks() {
        boolean wifiChanged = false;
        boolean wakeChanged = false;
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
            wakeChanged = true;
        }
        // The Wi-Fi lock is taken only while connection info is available.
        if (wifiLock != null && !wifiLock.isHeld() && wifiManager.getConnectionInfo() != null) {
            wifiLock.acquire();
            wifiChanged = true;
        }

        if (wifiChanged || wakeChanged) {
            // In the log text, W marks the Wi-Fi lock and P the wake lock.
            Logger.debug("RendererActivityLock", "acquired wake lock " + (wifiChanged ? "W" : "") + (wakeChanged ? "P" : ""));
        }
    }

    private void releaseLocks() {
        boolean wifiChanged = false;
        boolean wakeChanged = false;
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiChanged = true;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeChanged = true;
        }

        if (wifiChanged || wakeChanged) {
            Logger.debug("RendererActivityLock", "released wake lock " + (wifiChanged ? "W" : "") + (wakeChanged ? "P" : ""));
        }
    }
}
