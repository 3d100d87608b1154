/*
 * Tracks media routes that support remote playback through the support MediaRouter and drives
 * playback on the selected route through a single PlaybackClient. Router callbacks keep routesById
 * and selectedRouteId current and report changes to a RendererListener. Selecting a route makes
 * the router call back onRouteSelected, which creates the client and, when the client supports
 * sessions, starts a session. play, pause, resume, stop and seek all go through that client, and a
 * failed play or a full stop leads to releasing and recreating it. Mutable state is guarded by the
 * instance lock, RendererListener methods are called after that lock is released, and deferred
 * work is posted to a main-looper Handler.
 */
package de.zalriza.android.fritzappmedia.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaSessionStatus;
import android.text.TextUtils;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered with the router as its own callback, so route events arrive in the overridden on*
 * methods below.
 */
public class CastRenderer extends MediaRouter.Callback {
    /**
     * Application context taken in the constructor; it is read for resource strings and to build
     * clients, and recycle sets it to null.
     */
    private Context context;
    /**
     * Posts to the main looper; it runs route selection, retries and status queries after the
     * current call has returned.
     */
    private Handler handler;

    /**
     * Cleared by recycle; each reader copies it under the lock and calls it outside.
     */
    private RendererListener listener;

    private MediaRouter router;
    /**
     * Known routes keyed by route id. refreshRoutes keeps only routes that support remote
     * playback, while onRouteAdded stores whatever route the router reports.
     */
    private HashMap<String, MediaRouter.RouteInfo> routesById = new HashMap<>();
    /**
     * Id of the route the router last reported as selected, or null when there is none; a client
     * is only created while it names a known route.
     */
    private String selectedRouteId = null;
    /**
     * At most one client exists at a time, and the field is null when none does. A released client
     * is detached from this field before its session end completes asynchronously.
     */
    private PlaybackClient playbackClient = null;
    /**
     * Set by statusListener when an item starts playing and cleared when it finishes, is canceled
     * or fails; seek and position reports depend on it.
     */
    private String currentItemId = null;

    /**
     * Receives route changes, position reports and item status; every call into it is made without
     * the renderer lock held.
     */
    public interface RendererListener {
        public void onRouteAdded(MediaRouter.RouteInfo renderer);

        public void onRouteSelected(MediaRouter.RouteInfo renderer);

        public void onRouteUnselected(MediaRouter.RouteInfo renderer);

        public void onRouteRemoved(MediaRouter.RouteInfo renderer);

        public void onRouteVolumeChanged(MediaRouter.RouteInfo renderer);

        /**
         * seconds and length are whole seconds, truncated from the milliseconds the receiver
         * reports.
         */
        public void onPositionChanged(String itemId, int seconds, int length);

        public void onPlaybackStatus(@NonNull Bundle data, @Nullable String itemId, @Nullable MediaItemStatus status);

    }

    /**
     * Registers for discovery of remote-playback routes as soon as the renderer is built; recycle
     * removes the registration.
     */
    public CastRenderer(Context context, RendererListener listener) {
        Logger.debug("CastRenderers", "ctor()");

        this.context = context.getApplicationContext();
        this.handler = new Handler(this.context.getMainLooper());
        this.listener = listener;

        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
        this.router = MediaRouter.getInstance(this.context);
        this.router.addCallback(selector, this, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /**
     * Reconciles routesById with the router's current route list. removed starts as every known
     * route and loses each one still present, while remote-playback routes not seen before go to
     * added. Example: with {A, B} known and the router listing {B, C}, added becomes [C] and
     * removed becomes [A]. Dropping the selected route also clears the selection and releases the
     * client. Listener calls happen after the lock is left, with removals reported before
     * additions.
     */
    public void refreshRoutes() {
        List<MediaRouter.RouteInfo> added = new ArrayList<>();
        List<MediaRouter.RouteInfo> removed = null;

        RendererListener listener;
        synchronized (this) {
            removed = new ArrayList<>(this.routesById.values());

            List<MediaRouter.RouteInfo> routes = this.router.getRoutes();
            Logger.debug("CastRenderers", "refreshRoutes: mRoutes: " + this.routesById.size() + ", routes: " + routes.size());

            for (MediaRouter.RouteInfo route : routes) {
                if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    if (this.routesById.containsKey(route.getId())) {
                        // The route is still present, so it is not reported as removed, and the
                        // stored RouteInfo is kept rather than replaced.
                        removed.remove(this.routesById.get(route.getId()));
                    } else {
                        this.routesById.put(route.getId(), route);
                        added.add(route);
                    }
                }
            }

            for (MediaRouter.RouteInfo removedItem : removed) {
                if (removedItem.getId().equals(this.selectedRouteId)) {
                    this.selectedRouteId = null;
                    this.releasePlaybackClient(null);
                }
                this.routesById.remove(removedItem.getId());
            }

            // Copied under the lock so that a concurrent recycle cannot null it between the check
            // and the calls below.
            listener = this.listener;
        }

        if (listener != null) {
            for (MediaRouter.RouteInfo item : removed) {
                listener.onRouteRemoved(item);
            }
            for (MediaRouter.RouteInfo item : added) {
                listener.onRouteAdded(item);
            }
        }
    }

    /**
     * Releases the client, whose session end completes asynchronously, then unregisters from the
     * router and forgets all routes, the selection and the listener.
     */
    public synchronized void recycle() {
        Logger.debug("CastRenderers", "recycle()");

        this.releasePlaybackClient(null);

        this.router.removeCallback(this);
        this.routesById.clear();
        this.selectedRouteId = null;
        this.listener = null;
        this.context = null;
    }

    public synchronized String getSelectedRouteId() {
        return this.selectedRouteId;
    }

    /**
     * Handles three cases. An unknown id releases any client. The already selected id only ensures
     * that a client exists. Any other known id releases the current client and, once that finishes
     * either way, asks the router on the main thread to select the route. The router then reports
     * onRouteSelected, which records the id and creates the new client.
     */
    public void selectRoute(final String routeId) {
        Logger.debug("CastRenderers", "selectRoute(" + routeId + ")");

        synchronized (this) {
            final MediaRouter.RouteInfo route = this.routesById.get(routeId);
            if (route == null) {
                this.releasePlaybackClient(null);

            } else if (route.getId().equals(this.selectedRouteId)) {
                this.createPlaybackClient(null);

            } else {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        router.selectRoute(route);
                    }
                };

                this.releasePlaybackClient(new SessionCallback() {
                    @Override
                    void complete() {
                        // complete runs on both success and failure, so selection still proceeds
                        // when there was no client to release.
                        handler.post(runnable);
                    }
                });
            }
        }
    }

    public synchronized boolean hasPlaybackClient() {
        return this.playbackClient != null;
    }

    /**
     * Ends the current session but keeps the client; the outcome of ending it is ignored.
     */
    public synchronized void releaseSession() {
        if (this.hasPlaybackClient() && this.playbackClient.supportsSessions() && this.playbackClient.hasSession()) {
            Logger.debug("CastRenderers", "releaseSession() -  selectedRoute: " + this.selectedRouteId);
            this.playbackClient.endSession(null, new PlaybackClient.SessionListener() {
                @Override
                public void onSessionResult(@NonNull Bundle data, @Nullable String sessionId, @Nullable MediaSessionStatus status) {
                }

                @Override
                public void onSessionError(@Nullable String error, int code, @Nullable Bundle data) {
                }
            });
        }
    }

    /**
     * Needs a client, and reports an error at once when there is none. The first attempt uses
     * callback2: if it fails, the client is released and recreated, and the request is sent once
     * more through runnable with the caller's own callback. There is therefore at most one retry.
     * Successful results are forwarded to the caller.
     */
    public synchronized void play(@NonNull final MediaUrl mediaUrl, @NonNull final Bundle metadata, @Nullable final PlaybackClient.ErrorCallback callback) {
        Logger.debug("CastRenderers", "play() -  selectedRoute: " + this.selectedRouteId);

        if (!this.hasPlaybackClient()) {
            Logger.debug("CastRenderers", "play: no playback client");
            if (callback != null) {
                callback.onItemError("No playback client", 0, null);
            }
            return;
        }

        // Audio without artwork gets the default album art URL from resources, while images and
        // videos are left alone; this writes into the caller's metadata bundle.
        if (!mediaUrl.isImage() && !mediaUrl.isVideo() && TextUtils.isEmpty(metadata.getString("albumart"))) {
            metadata.putString("albumart", this.context.getString(R.string.cast_default_albumart_url));
        }

        final Bundle extras = this.createSessionExtras();

        // Second attempt, run on the main thread after recreation. It re-checks the client under
        // the lock because the client may have been released in the meantime.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (CastRenderer.this) {
                    if (CastRenderer.this.hasPlaybackClient()) {
                        Logger.debug("CastRenderers", "play: 2nd request start playing");
                        CastRenderer.this.playbackClient.play(
                                Uri.parse(mediaUrl.getUri()),
                                mediaUrl.getMediaType(),
                                CastRenderer.convertMetadata(metadata),
                                0,
                                extras,
                                callback);
                    } else if (callback != null) {
                        callback.onItemError("No playback client", 0, null);
                    }
                }
            }
        };

        // on failure the playback client is recreated and the request is sent again
        PlaybackClient.ErrorCallback callback2 = new PlaybackClient.ErrorCallback() {
            @Override
            public void onItemError(String error, int code, Bundle data) {
                super.onItemError(error, code, data);

                Logger.debug("CastRenderers", "play: failed to play, try a new playback client");
                // onSuccess posts the retry. onFailure means no client could be created, and the
                // caller gets the same error as when play starts without a client.
                recreatePlaybackClient(new SessionCallback() {
                    @Override
                    public void onSuccess() {
                        handler.post(runnable);
                    }

                    @Override
                    void onFailure() {
                        if (callback != null) {
                            callback.onItemError("No playback client", 0, null);
                        }
                    }
                });
            }

            @Override
            public void onItemResult(@NonNull Bundle data, @Nullable String sessionId, @Nullable MediaSessionStatus sessionStatus, @Nullable String itemId, @Nullable MediaItemStatus itemStatus) {
                super.onItemResult(data, sessionId, sessionStatus, itemId, itemStatus);
                if (callback != null) {
                    callback.onItemResult(data, sessionId, sessionStatus, itemId, itemStatus);
                }
            }
        };

        this.playbackClient.play(
                Uri.parse(mediaUrl.getUri()),
                mediaUrl.getMediaType(),
                CastRenderer.convertMetadata(metadata),
                0,
                extras,
                callback2);
    }

    /**
     * Passes null as the client's first argument. It reports a session error with null, 0 and null
     * when there is no client or when the client throws IllegalStateException.
     */
    public synchronized void pause(final PlaybackClient.SessionListener callback) {
        Logger.debug("CastRenderers", "pause() - selectedRoute: " + this.selectedRouteId);

        if (this.hasPlaybackClient()) {
            try {
                this.playbackClient.pause(null, callback);
                return;
            } catch (IllegalStateException e) {
            }
        } else {
            Logger.debug("CastRenderers", "pause: no playback client");
        }

        if (callback != null) {
            callback.onSessionError(null, 0, null);
        }
    }

    /**
     * Mirrors pause, with the same error reporting when there is no client or the client throws
     * IllegalStateException.
     */
    public synchronized void resume(final  PlaybackClient.SessionListener callback) {
        Logger.debug("CastRenderers", "resume() - selectedRoute: " + this.selectedRouteId);

        if (this.hasPlaybackClient()) {
            try {
                this.playbackClient.resume(null, callback);
                return;
            } catch (IllegalStateException e) {
            }
        } else {
            Logger.debug("CastRenderers", "resume: no playback client");
        }

        if (callback != null) {
            callback.onSessionError(null, 0, null);
        }
    }

    /**
     * With fullStop on a session-capable client, the caller's result is forwarded and then the
     * client is released and recreated on the main thread, which leaves a fresh client and session
     * for the same route. Otherwise the caller's callback goes straight to the client. Failures
     * are reported as in pause.
     */
    public synchronized void stop(final PlaybackClient.SessionListener callback, final boolean fullStop) {
        Logger.debug("CastRenderers", "stop(" + fullStop + ") - selectedRoute == " + this.selectedRouteId);

        if (this.hasPlaybackClient()) {
            PlaybackClient.SessionListener callback2 = null;
            if (fullStop && this.playbackClient.supportsSessions()) {
                callback2 = new PlaybackClient.SessionListener() {
                    @Override
                    public void onSessionResult(@NonNull Bundle data, @Nullable String sessionId, @Nullable MediaSessionStatus status) {
                        super.onSessionResult(data, sessionId, status);

                        if (callback != null) {
                            callback.onSessionResult(data, sessionId, status);
                        }

                        // Posted rather than called inline, so recreation only happens after this
                        // result callback has returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                recreatePlaybackClient(null);
                            }
                        });
                    }

                    @Override
                    public void onSessionError(@Nullable String error, int code, @Nullable Bundle data) {
                        super.onSessionError(error, code, data);
                        if (callback != null) {
                            callback.onSessionError(error, code, data);
                        }
                    }
                };
            }

            try {
                this.playbackClient.stop(null, callback2 == null ? callback : callback2);
                return;
            } catch (IllegalStateException e) {
            }
        }

        if (callback != null) {
            callback.onSessionError(null, 0, null);
        }
    }

    /**
     * Seeks within the item last reported as playing. Seconds are converted to milliseconds as a
     * long, so 3,000,000 s becomes 3,000,000,000 ms without int overflow. Without a client or a
     * current item, the callback gets an item error with null, 0 and null.
     */
    public synchronized void seek(final int seconds, final  PlaybackClient.ErrorCallback callback) {
        Logger.debug("CastRenderers", "seek(" + seconds + ") - item id: " + this.currentItemId);

        if (this.hasPlaybackClient() && !TextUtils.isEmpty(this.currentItemId)) {
            try {
                this.playbackClient.seek(this.currentItemId, seconds * 1000L, null, callback);
                return;
            } catch (IllegalStateException e) {
            }
        }

        if (callback != null) {
            callback.onItemError(null, 0, null);
        }
    }

    /**
     * Maps a route's volume onto 0..100. Fixed-volume routes count as 100, values at or below 0
     * give 0 and values at or above the maximum give 100. Other values are scaled and truncated,
     * so 7 of a maximum of 20 gives 35. A null route gives 0.
     */
    public static int getVolume(MediaRouter.RouteInfo route) {
        int vol = 0;

        if (route != null) {
            if (route.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED) {
                Logger.debug("CastRenderers", "getVolume: PLAYBACK_VOLUME_FIXED");
                vol = 100;

            } else {
                int rVol = route.getVolume();
                int rMax = route.getVolumeMax();
                if (rVol <= 0) {
                    vol = 0;
                } else if (rVol >= rMax) {
                    vol += 100;
                } else {
                    vol += (int) ((float) rVol * 100.0f / (float) rMax);
                }
            }
        }

        return vol;
    }

    /**
     * volume is a signed percentage step handed to requestUpdateVolume, which changes the volume
     * relative to its current level. A step of 0, an unknown route and a route without variable
     * volume are all ignored. The step is scaled to the route's range and truncated, so 5 on a
     * maximum of 20 gives 1. A step that truncates to 0 becomes 1 or -1 to keep its direction: 3
     * on a maximum of 20 gives 0.6, which is sent as 1.
     */
    public void updateVolume(String routeId, int volume) {
        MediaRouter.RouteInfo route = null;

        synchronized (this) {
            // Only the lookup is locked; the volume request runs outside the lock.
            route = this.routesById.get(routeId);
        }

        if (route != null && volume != 0) {
            if (route.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
                Logger.debug("CastRenderers", "updateVolume: " + volume + " for  " + routeId);

                int vol = (int) ((float) volume * (float) route.getVolumeMax() / 100.0f);
                if (vol == 0) {
                    vol = volume > 0 ? 1 : -1;
                }

                route.requestUpdateVolume(vol);
            }
        }
    }

    /**
     * On the main thread, asks the client for the current item's status and reports position and
     * duration in whole seconds, so 125,400 ms becomes 125. Nothing is sent when there is no item
     * id, client or session.
     */
    public void reportPlaybackPosition() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                String iid;
                PlaybackClient client;
                // Read under the renderer's lock, which selectRoute and recycle hold when they
                // release the client.
                synchronized (CastRenderer.this) {
                    iid = CastRenderer.this.currentItemId;
                    client = CastRenderer.this.playbackClient;
                }

                if (!TextUtils.isEmpty(iid) && client != null && client.hasSession()) {
                    client.getStatus(iid, null, new PlaybackClient.ErrorCallback() {
                        @Override
                        public void onItemResult(@Nullable Bundle data, @Nullable String sessionId, @Nullable MediaSessionStatus sessionStatus, @Nullable String itemId, @Nullable MediaItemStatus itemStatus) {
                            super.onItemResult(data, sessionId, sessionStatus, itemId, itemStatus);

                            RendererListener listener = null;
                            synchronized (CastRenderer.this) {
                                // Drops the answer if another item started, or playback ended,
                                // while the query was in flight.
                                if (itemId.equals(CastRenderer.this.currentItemId)) {
                                    listener = CastRenderer.this.listener;
                                }
                            }

                            if (listener != null) {
                                listener.onPositionChanged(itemId, (int) (itemStatus.getContentPosition() / 1000), (int) (itemStatus.getContentDuration() / 1000));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the Cast extras: the receiver application id from resources and a flag asking the
     * receiver application to stop when the session ends. A new bundle is made per call.
     */
    private Bundle createSessionExtras() {
        Bundle extras = new Bundle();
        extras.putString("com.google.android.gms.cast.EXTRA_CAST_APPLICATION_ID", this.context.getString(R.string.cast_application_id));
        extras.putBoolean("com.google.android.gms.cast.EXTRA_CAST_STOP_APPLICATION_WHEN_SESSION_ENDS", true);
        return extras;
    }

    /**
     * Creates a client for the selected route only when none exists; an existing client, no
     * selection or a route that is no longer known all end in callback.onFailure. A route without
     * remote playback is released again and reported as a failure. With sessions, a session is
     * started with the Cast extras and, if that fails while this client is still current, started
     * once more without extras. Without sessions, the client counts as ready at once.
     */
    private synchronized void createPlaybackClient(final SessionCallback callback) {
        Logger.debug("CastRenderers", "createPlaybackClient()");

        if (this.playbackClient != null || TextUtils.isEmpty(this.selectedRouteId)) {
            /* nop */
        } else {
            MediaRouter.RouteInfo route = this.routesById.get(this.selectedRouteId);

            if (route != null) {
                Logger.debug("CastRenderers", "createPlaybackClient: create new client for " + this.selectedRouteId);
                this.playbackClient = new PlaybackClient(this.context, route);
                final PlaybackClient client = this.playbackClient;

                // statusListener keeps currentItemId in step with what the receiver is playing.
                client.setStatusListener(statusListener);

                if (!client.supportsRemotePlayback()) {
                    Logger.warn("CastRenderers", "Chosen CAST renderer does not support remote playback.");
                    this.releasePlaybackClient(new SessionCallback(){
                        @Override
                        void complete() {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
                    return;
                }

                if (client.supportsSessions()) {
                    this.startSession(this.createSessionExtras(), new SessionCallback() {
                        @Override
                        public void onSuccess() {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        @Override
                        void onFailure() {
                            synchronized (CastRenderer.this) {
                                // A client that was replaced meanwhile is not retried, and the
                                // failure goes straight to the caller.
                                if (client == CastRenderer.this.playbackClient) {
                                    Logger.debug("CastRenderers", "createPlaybackClient: failed starting session, retry for default receiver app");
                                    CastRenderer.this.startSession(null, callback);
                                } else if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        }
                    });
                    return;
                } else if (callback != null) {
                    callback.onSuccess();
                    return;
                }
            }
        }

        if (callback != null) {
            callback.onFailure();
        }
    }

    /**
     * Requires a non-null playbackClient, which both callers ensure under the lock beforehand. It
     * maps the session result onto onSuccess and the session error onto onFailure.
     */
    private synchronized void startSession(final Bundle extras, final SessionCallback callback) {
        Logger.debug("CastRenderers", "startSession()");

        playbackClient.startSession(extras, new PlaybackClient.SessionListener() {
            @Override
            public void onSessionResult(@NonNull Bundle data, @Nullable String sessionId, @Nullable MediaSessionStatus status) {
                Logger.debug("CastRenderers", "startSession: session started, id is " + sessionId);
                super.onSessionResult(data, sessionId, status);

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onSessionError(@Nullable String error, int code, @Nullable Bundle data) {
                Logger.debug("CastRenderers", "startSession: failed starting session");
                super.onSessionError(error, code, data);

                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Detaches the client at once so later calls see none, then ends its session if it has one and
     * releases the client when ending finishes. A session result and a session error both count as
     * success; only having no client to release reports failure.
     */
    private synchronized void releasePlaybackClient(final SessionCallback callback) {
        if (this.playbackClient == null) {
            if (callback != null) {
                callback.onFailure();
            }

        } else {
            Logger.debug("CastRenderers", "releasePlaybackClient()");
            final PlaybackClient client = this.playbackClient;
            this.playbackClient = null;

            if (client.supportsSessions() && client.hasSession()) {
                client.endSession(null, new PlaybackClient.SessionListener(){
                    @Override
                    public void onSessionResult(@NonNull Bundle data, @Nullable String sessionId, @Nullable MediaSessionStatus status) {
                        super.onSessionResult(data, sessionId, status);
                        client.release();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onSessionError(@Nullable String error, int code, @Nullable Bundle data) {
                        super.onSessionError(error, code, data);
                        client.release();
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });

            } else {
                client.release();

                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }
    }

    /**
     * Releases the client and then creates a new one through createPlaybackClient on the main
     * thread. Creation comes 800 ms after an actual release, or at once when there was no client.
     */
    private void recreatePlaybackClient(final SessionCallback callback) {
        Logger.debug("CastRenderers", "reCreatePlaybackClient()");

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                createPlaybackClient(callback);
            }
        };

        this.releasePlaybackClient(new SessionCallback() {
            @Override
            public void onSuccess() {
                handler.postDelayed(runnable, 800);
            }

            @Override
            void onFailure() {
                handler.post(runnable);
            }
        });
    }

    /**
     * Copies title, artist, album and album art under the android.media.metadata key names.
     * Missing or empty values are left out, so an input without them gives an empty bundle.
     */
    private static Bundle convertMetadata(@NonNull Bundle metadata) {
        Bundle bundle = new Bundle();

        if (metadata != null) {
            String value;

            value = metadata.getString("title");
            if (!TextUtils.isEmpty(value)) {
                bundle.putString("android.media.metadata.TITLE", value);
            }

            value = metadata.getString("artist");
            if (!TextUtils.isEmpty(value)) {
                bundle.putString("android.media.metadata.ARTIST", value);
            }

            value = metadata.getString("album");
            if (!TextUtils.isEmpty(value)) {
                bundle.putString("android.media.metadata.ALBUM_TITLE", value);
            }

            value = metadata.getString("albumart");
            if (!TextUtils.isEmpty(value)) {
                bundle.putString("android.media.metadata.ARTWORK_URI", value);
            }
        }

        return bundle;
    }

    /**
     * Stores or replaces the route under its id and notifies the listener, even when that id was
     * already known.
     */
    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteAdded(router, route);
        Logger.debug("CastRenderers", "onRouteAdded: " + route);

        RendererListener listener;
        synchronized (this) {
            this.routesById.put(route.getId(), route);
            listener = this.listener;
        }

        if (listener != null) {
            listener.onRouteAdded(route);
        }
    }

    /**
     * If the selected route vanished, clears the selection and releases the client, then forgets
     * the route.
     */
    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteRemoved(router, route);
        Logger.debug("CastRenderers", "onRouteRemoved: " + route.getId());

        RendererListener listener;
        synchronized (this) {
            if (route.getId().equals(this.selectedRouteId)) {
                this.selectedRouteId = null;
                this.releasePlaybackClient(null);
            }

            this.routesById.remove(route.getId());

            listener = this.listener;
        }

        if (listener != null) {
            listener.onRouteRemoved(route);
        }
    }

    /**
     * Records the selection and then creates the client. createPlaybackClient takes the lock
     * itself, and because its callback is null, a final session start failure goes unreported.
     */
    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteSelected(router, route);
        Logger.debug("CastRenderers", "onRouteSelected: " + route.getId());

        RendererListener listener;
        synchronized (this) {
            this.selectedRouteId = route.getId();
            listener = this.listener;
        }

        if (listener != null) {
            listener.onRouteSelected(route);
        }

        this.createPlaybackClient(null);
    }

    /**
     * Any unselection clears the selection and releases the client, whichever route it names.
     */
    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteUnselected(router, route);
        Logger.debug("CastRenderers", "onRouteUnselected: " + route.getId());

        RendererListener listener;
        synchronized (this) {
            this.selectedRouteId = null;

            this.releasePlaybackClient(null);

            listener = this.listener;
        }

        if (listener != null) {
            listener.onRouteUnselected(route);
        }
    }

    @Override
    public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteVolumeChanged(router, route);
        Logger.debug("CastRenderers", "onRouteVolumeChanged: " + route.getId());

        RendererListener listener;
        synchronized (this) {
            listener = this.listener;
        }

        if (listener != null) {
            listener.onRouteVolumeChanged(route);
        }
    }


    // tracks the id of the item currently playing, used for seeking and position reports
    private PlaybackClient.StatusListener statusListener = new PlaybackClient.StatusListener() {
        @Override
        public void onItemStatusChanged(@NonNull Bundle data, @Nullable String sessionId, @Nullable MediaSessionStatus sessionStatus, @Nullable String itemId, @Nullable MediaItemStatus itemStatus) {
            super.onItemStatusChanged(data, sessionId, sessionStatus, itemId, itemStatus);

            // Other states, such as paused or buffering, leave the id unchanged, so seek still
            // targets a paused item.
            synchronized (CastRenderer.this) {
                switch (itemStatus.getPlaybackState()) {
                    case MediaItemStatus.PLAYBACK_STATE_PLAYING:
                        currentItemId = itemId;
                        break;

                    case MediaItemStatus.PLAYBACK_STATE_FINISHED:
                    case MediaItemStatus.PLAYBACK_STATE_CANCELED:
                    case MediaItemStatus.PLAYBACK_STATE_ERROR:
                        currentItemId = null;
                        break;
                }
            }

            RendererListener listener;
            synchronized (CastRenderer.this) {
                listener = CastRenderer.this.listener;
            }

            if (listener != null) {
                listener.onPlaybackStatus(data, itemId, itemStatus);
            }
        }
    };

    /**
     * onSuccess and onFailure both fall through to complete by default. Overriding only complete
     * therefore reacts to either outcome, while overriding onSuccess or onFailure replaces that
     * behaviour for one outcome.
     */
    private static class SessionCallback {
        void onSuccess() {
            complete();
        }

        void onFailure() {
            complete();
        }

        void complete() {
        }
    }
}
