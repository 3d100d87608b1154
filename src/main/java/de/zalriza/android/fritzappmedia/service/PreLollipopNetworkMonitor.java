/*
 * Detects network changes below API 21 from connectivity broadcasts, tracking only the active
 * network's type and, for Wi-Fi, its SSID. register takes a baseline with updateNetworkState and
 * then subscribes ConnectivityReceiver. Each broadcast reruns updateNetworkState and calls the
 * listener when it reports a change.
 */
package de.zalriza.android.fritzappmedia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class PreLollipopNetworkMonitor extends NetworkMonitor
{
    private NetworkChangeListener listener = null;
    private BroadcastReceiver receiver = new ConnectivityReceiver();
    private Integer lastNetworkType = null;
    private String lastWifiSsid = null;

    public PreLollipopNetworkMonitor(Context context)
    {
        super(context);
    }

    @Override
    public void register(NetworkChangeListener listener)
    {
        // The result is ignored here; the call only records lastNetworkType and lastWifiSsid, so
        // the first broadcast compares against the current network.
        updateNetworkState(); // force capture current state
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        getContext().registerReceiver(receiver, filter);
    }

    @Override
    public void unregister()
    {
        // Must follow register, because Android throws IllegalArgumentException for a receiver
        // that is not registered.
        getContext().unregisterReceiver(receiver);
        listener = null;
    }

    private boolean updateNetworkState()
    {
        // Returns true on a type change, a Wi-Fi SSID change or the loss of the last connection.
        // E.g. Wi-Fi to mobile fires and mobile to mobile does not; two disconnect broadcasts in a
        // row fire only once.
        boolean fireEvent = true;

        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting())
        {
            // The Integer is unboxed here, so this compares type values rather than objects.
            if (lastNetworkType == null || lastNetworkType != info.getType())
            {
                lastNetworkType = info.getType();
                WifiInfo wifiInfo = info.getType() != ConnectivityManager.TYPE_WIFI ? null
                        : ((WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                lastWifiSsid = wifiInfo == null ? null : wifiInfo.getSSID();
            }
            else if (info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                WifiManager wifiManager = (WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // An unknown SSID on either side counts as a change.
                fireEvent = lastWifiSsid == null || wifiInfo == null || !lastWifiSsid.equals(wifiInfo.getSSID());
                lastNetworkType = ConnectivityManager.TYPE_WIFI;
                lastWifiSsid = wifiInfo == null ? null : wifiInfo.getSSID();
            }
            else
            {
                fireEvent = false;
            }
        }
        else
        {
            fireEvent = lastNetworkType != null;
            lastNetworkType = null;
            lastWifiSsid = null;
        }

        return fireEvent;
    }

    private class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (listener != null)
            {
                String action = intent.getAction();
                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
                {
                    if (updateNetworkState())
                        listener.onNetworkChanged();
                }
            }
        }
    }
}
