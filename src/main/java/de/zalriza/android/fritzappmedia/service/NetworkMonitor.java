/*
 * Gives the app one shared network watcher, choosing the broadcast-based implementation below API
 * 21 and the callback-based one from API 21 on, and supplies both with the application context and
 * the ConnectivityManager.
 */
package de.zalriza.android.fritzappmedia.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

public abstract class NetworkMonitor
{
    public static NetworkMonitor getInstance(final Context context)
    {
        // The context is checked and used only when the instance is first created; later calls
        // return the existing monitor whatever context they pass.
        if (instance == null)
        {
            if (context == null)
            {
                throw new IllegalArgumentException("Argument context must not be null");
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                instance = new PreLollipopNetworkMonitor(context);
            }
            else
            {
                instance = new LollipopNetworkMonitor(context);
            }
        }
        return instance;
    }

    public Context getContext()
    {
        return appContext;
    }

    public ConnectivityManager getConnectivityManager()
    {
        return connectivityManager;
    }

    /**
     * Register a network monitor callback.
     *
     * @param listener Callback to register
     */
    public abstract void register(NetworkChangeListener listener);

    /**
     * Unregisters a network monitor callback.
     */
    public abstract void unregister();

    public static interface NetworkChangeListener
    {
        public abstract void onNetworkChanged();
    }

    // --- private

    private static NetworkMonitor instance = null;
    private Context appContext;
    private ConnectivityManager connectivityManager;

    protected NetworkMonitor(Context context)
    {
        // Keeping the application context means the long-lived singleton does not hold on to the
        // caller's activity or service.
        appContext = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

}
