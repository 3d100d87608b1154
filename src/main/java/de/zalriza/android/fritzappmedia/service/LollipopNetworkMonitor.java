/*
 * Watches Ethernet, VPN and Wi-Fi connectivity on API 21 and later, and tells one listener when
 * the set of connected interfaces changes. register records a baseline NetworkState and subscribes
 * a ConnectivityManager callback. Each onAvailable or onLost posts checkNetworkChange to the main
 * looper. That method captures a fresh NetworkState, compares it with currentState by its sorted
 * key list, and calls the listener only if they differ. Because callbacks only trigger a full
 * rescan, an event that leaves the key list unchanged produces no notification. unregister drops
 * the callback and the listener.
 */
package de.zalriza.android.fritzappmedia.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import de.zalriza.fundamentals.logger.Logger;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopNetworkMonitor extends NetworkMonitor
{
    /**
     * Non-null exactly while a callback is registered; register uses it to subscribe only once,
     * and unregister uses it to know there is something to remove.
     */
    private NetworkChangeCallback networkCallback = null;
    private NetworkChangeListener listener = null;
    private WifiManager wifiManager;
    /**
     * Last state reported, set by register and replaced by checkNetworkChange whenever a
     * difference is found.
     */
    private NetworkState currentState = null;
    /**
     * Main-thread handler; the connectivity callbacks post to it so every state comparison and
     * listener call runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public LollipopNetworkMonitor(Context context)
    {
        super(context);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void register(NetworkChangeListener listener)
    {
        // The baseline is taken before the listener is set, so networks already present at
        // registration never count as a change. Calling register again replaces the listener and
        // the baseline but keeps the single existing callback.
        currentState = captureNetworkState();
        this.listener = listener;
        if (networkCallback == null)
        {
            networkCallback = new NetworkChangeCallback();
            // The request matches networks with any of these transports, so mobile-only networks
            // produce no callbacks.
            getConnectivityManager().registerNetworkCallback(new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build(),
                    networkCallback
            );
        }
    }

    @Override
    public void unregister()
    {
        if (networkCallback != null)
        {
            getConnectivityManager().unregisterNetworkCallback(networkCallback);
            networkCallback = null;
            listener = null;
        }
    }


    /**
     * Builds a snapshot from every network that is connected or connecting;
     * NetworkState.addNetwork turns each one into a key and drops those it cannot key.
     */
    private NetworkState captureNetworkState()
    {
        NetworkState ns = new NetworkState();
        for (Network network : getConnectivityManager().getAllNetworks())
        {
            NetworkInfo networkInfo = getConnectivityManager().getNetworkInfo(network);
            LinkProperties linkProperties = getConnectivityManager().getLinkProperties(network);
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                ns.addNetwork(networkInfo, linkProperties);
            }
        }
        return ns;
    }


    private void checkNetworkChange()
    {
        try
        {
            NetworkState newState = captureNetworkState();
            // currentState is non-null here, because the callback that posts this runnable exists
            // only after register has set it.
            if (!currentState.equals(newState))
            {
                currentState = newState;
                // A runnable posted just before unregister can still run; this check keeps it from
                // calling out after the listener was cleared.
                if (listener != null)
                {
                    listener.onNetworkChanged();
                }
            }
        }
        catch (Exception e)
        {
            // A failure while scanning is logged and dropped, leaving currentState unchanged, so
            // the next callback compares against the old baseline.
            Logger.warn("NetworkChangedLollipopH", "", e);
        }
    }

    private class NetworkChangeCallback extends ConnectivityManager.NetworkCallback
    {
        @Override
        public void onAvailable(Network network)
        {
            super.onAvailable(network);
            // onAvailable and onLost both only schedule a rescan; which network was gained or lost
            // is not used.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkNetworkChange();
                }
            });
        }

        @Override
        public void onLost(Network network)
        {
            super.onLost(network);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkNetworkChange();
                }
            });
        }
    }


    private class NetworkState
    {
        /**
         * Sorted, duplicate-free keys, so two snapshots compare equal regardless of the order in
         * which getAllNetworks returned the networks.
         */
        private List<String> connectedInterfaces = new ArrayList<>();

        public void addNetwork(NetworkInfo networkInfo, LinkProperties linkProperties)
        {
            if (networkInfo != null && linkProperties != null)
            {
                String key = null;
                // Networks of any other type leave key null and are not recorded.
                switch (networkInfo.getType())
                {
                    case ConnectivityManager.TYPE_WIFI:
                        // interface name plus Wi-Fi network id
                        key = linkProperties.getInterfaceName();
                        if (!TextUtils.isEmpty(key))
                        {
                            // The network id comes from the current Wi-Fi connection, not from
                            // this particular Network; e.g. interface wlan0 with id 3 gives the
                            // key "wlan0,3", so joining another saved network on the same
                            // interface changes the key.
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null)
                            {
                                int networkId = wifiInfo.getNetworkId();
                                // Without a network id the key is the interface name alone.
                                if (networkId != WifiConfiguration.INVALID_NETWORK_ID)
                                {
                                    key += "," + Integer.toString(networkId);
                                }
                            }
                        }
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        key = linkProperties.getInterfaceName();
                        break;
                    case ConnectivityManager.TYPE_VPN:
                        key = linkProperties.getInterfaceName();
                        if (!TextUtils.isEmpty(key))
                        {
                            // add IP address
                            for (LinkAddress linkAddress : linkProperties.getLinkAddresses())
                            {
                                if (linkAddress.getAddress() instanceof Inet4Address)
                                {
                                    // add no more than one LinkAddress
                                    key += "," + linkAddress.toString();
                                    break;
                                }
                            }

                        }
                        break;
                }

                // Empty keys and repeats are skipped, and sorting after each insert keeps the list
                // ordered for equals.
                if (!TextUtils.isEmpty(key) && !connectedInterfaces.contains(key))
                {
                    connectedInterfaces.add(key);
                    Collections.sort(connectedInterfaces);
                }
            }
        }

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof NetworkState)
            {
                NetworkState other = (NetworkState) o;
                // List equality compares the keys pairwise in order, which works because both
                // lists are kept sorted.
                return connectedInterfaces.equals(other.connectedInterfaces);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            // NetworkState is only compared with equals here; any attempt to hash one throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString()
        {
            // Produces text such as NetworkState: "eth0";"wlan0,3"; for logging.
            StringBuilder builder = new StringBuilder();
            builder.append("NetworkState: ");
            for (String iface : connectedInterfaces)
            {
                if (!TextUtils.isEmpty(iface))
                {
                    builder.append("\"").append(iface).append("\";");
                }
            }
            return builder.toString();
        }
    }
}
