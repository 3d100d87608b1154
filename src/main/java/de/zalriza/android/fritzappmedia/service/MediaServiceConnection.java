/*
 * Binds to MediaService through a small state machine, so bind and unbind can come in any order
 * and from more than one thread while Android delivers connection results later. bind moves IDLE
 * to BINDING. onServiceConnected then moves BINDING to BOUND, stores the binder, adds this object
 * as a listener and calls onBound. An unbind from BOUND removes the listener, unbinds and reports
 * the disconnection itself. An unbind during BINDING becomes EARLY_UNBINDING and is finished once
 * the connection arrives. Apart from a failed bindService, every return to IDLE goes through
 * onServiceDisconnected, which calls onUnbound.
 */
package de.zalriza.android.fritzappmedia.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.zalriza.android.fritzappmedia.prefs.AppUtil;
import de.zalriza.fundamentals.logger.Logger;

public class MediaServiceConnection implements ServiceConnection, RendererListener
{
    private static enum ServiceState
    {
        IDLE,
        BINDING,
        BOUND,
        UNBINDING,
        EARLY_UNBINDING
    }

    ;
    public static final String TAG = MediaServiceConnection.class.getName();
    /**
     * Guarded by this object's monitor, like context and service; the lock is released before any
     * call into Android, the binder or the subclass hooks.
     */
    private ServiceState state = ServiceState.IDLE;
    private Context context = null;
    private MediaService.MediaBinder service = null;

    public MediaServiceConnection()
    {
    }

    public static boolean isAvailable()
    {
        return MediaService.stopIfIdle();
    }

    public synchronized MediaService.MediaBinder getService()
    {
        return this.service;
    }

    public boolean bind(Context context)
    {

        synchronized (this)
        {
            //..bindService() muss im Foreground gemacht werden!
            if (!AppUtil.isAppForeground(context))
                return false;
            if (this.state != ServiceState.IDLE)
                return true; // wir sind schon dabei!

            this.state = ServiceState.BINDING;
            this.context = context;
        }

        // Calling startService before bindService keeps the service running after this connection
        // unbinds.
        context.startService(new Intent(context, MediaService.class));

        boolean bind = context.bindService(new Intent(context, MediaService.class), this,
                Context.BIND_AUTO_CREATE);

        if (!bind)
        {
            synchronized (this)
            {
                // Resets only the states this bind could have left behind: still BINDING, or
                // EARLY_UNBINDING after an unbind in the meantime, which a failed bind also ends
                // here.
                if (this.state == ServiceState.BINDING || this.state == ServiceState.EARLY_UNBINDING)
                {
                    this.context = null;
                    this.state = ServiceState.IDLE;
                }
            }
        }
        return bind;
    }

    public void unbind()
    {
        MediaService.MediaBinder b;
        Context c;
        boolean doUnbind = false;
        synchronized (this)
        {
            switch (this.state)
            {
                case BINDING:
                    // The binder has not arrived yet, so nothing can be unbound now;
                    // onServiceConnected sees EARLY_UNBINDING and calls unbind again.
                    this.state = ServiceState.EARLY_UNBINDING;
                    b = null;
                    c = null;
                    break;
                case BOUND:
                    // UNBINDING lets a concurrent unbind take the default branch.
                    this.state = ServiceState.UNBINDING;
                    b = this.service;
                    c = this.context;
                    doUnbind = true;
                    break;
                default:
                    b = null;
                    c = null;
                    break;
            }
        }
        if (doUnbind)
        {
            // b is null when this unbind was triggered from EARLY_UNBINDING, because the binder
            // was never stored and no listener was added.
            if (b != null)
                b.removeListener(this);
            // Android does not call onServiceDisconnected for an explicit unbindService, so the
            // call below resets the state to IDLE and fires onUnbound.
            c.unbindService(this);
            // report the disconnection right away
            this.onServiceDisconnected(null);
        }
    }


    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
        // IDLE means no follow-up; a connection arriving in any state other than BINDING,
        // EARLY_UNBINDING or UNBINDING is ignored.
        ServiceState action = ServiceState.IDLE;
        MediaService.MediaBinder b;
        synchronized (this)
        {
            switch (this.state)
            {
                case BINDING:
                    this.service = (MediaService.MediaBinder) binder;
                    action = ServiceState.BOUND;
                    this.state = action;
                    break;
                case EARLY_UNBINDING:
                case UNBINDING:
                    // Marking the state BOUND first lets the unbind below take its BOUND branch
                    // and actually release the connection.
                    this.state = ServiceState.BOUND;
                    action = ServiceState.UNBINDING;
                    break;
            }
            b = this.service;
        }
        switch (action)
        {
            case BOUND:
                // addListener and onBound run outside the lock, and an exception from onBound is
                // logged so it cannot escape into the Android callback.
                b.addListener(this);
                try
                {
                    this.onBound();
                }
                catch (Exception e)
                {
                    Logger.error(TAG, "", e);
                }
                break;
            case UNBINDING:
                this.unbind();
                break;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        boolean doOnUnbound = false;
        synchronized (this)
        {
            // Both the real disconnect and the one triggered from unbind land here; the IDLE check
            // makes a second arrival a no-op, so onUnbound fires once per binding.
            if (this.state != ServiceState.IDLE)
            {
                this.service = null;
                this.context = null;
                this.state = ServiceState.IDLE;
                doOnUnbound = true;
            }
        }
        if (doOnUnbound)
        {
            try
            {
                this.onUnbound();
            }
            catch (Exception e)
            {
                Logger.error(TAG, "", e);
            }
        }
    }

    /**
     * Wird aufgerufen, wenn das {@link MediaService} verbunden ist. Ueberschreiben, um eigene
     * Aktionen einzubauen.
     */
    public void onBound()
    {
    }

    /**
     * Wird aufgerufen, wenn das {@link MediaService} getrennt wurde. Ueberschreiben, um z.B.
     * Referenzen auf das Service zurückzusetzen.
     */
    public void onUnbound()
    {
    }

    /**
     * All listener callbacks are empty so subclasses can override just the ones they need; this
     * object receives them between addListener in onServiceConnected and removeListener in unbind.
     */
    @Override
    public void onStop()
    {
    }

    @Override
    public void onServerAdded(Server server)
    {
    }

    @Override
    public void onServerRemoved(Server server)
    {
    }

    @Override
    public void onServerChanged(Server server)
    {
    }

    @Override
    public void onContainerChanged(ContainerItem containerItem, int level)
    {
    }

    @Override
    public void onContainerUpdated(ContainerItem containerItem, int position)
    {
    }

    @Override
    public void onRendererAdded(Renderer renderer)
    {
    }

    @Override
    public void onRendererRemoved(Renderer renderer)
    {
    }

    @Override
    public void onRendererChanged(Renderer renderer)
    {
    }

    @Override
    public void onRendererSelected(Renderer renderer)
    {
    }

    @Override
    public void onStateChanged(Renderer.PlaybackState playbackState, boolean live)
    {
    }

    @Override
    public void setPosition(int seconds)
    {
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void onEvent(MediaUrl mediaUrl)
    {
    }

    @Override
    public void onPlaylistsChanged()
    {
    }


}
