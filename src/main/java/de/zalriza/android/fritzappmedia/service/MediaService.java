/*
 * Runs as a long-lived service that browses UPnP media servers through the native UpnpAvNative
 * layer, tracks the servers and renderers it discovers (UPnP devices and Cast routes), and plays
 * media either on the device's local renderer or on a selected remote one. Bound clients call
 * MediaBinder to issue commands and register RendererListener callbacks, held as weak references;
 * every state change reaches them through notifyListeners, which posts to callbackHandler. Native
 * commands are queued in order on a single-thread executor, and native results come back through
 * UpnpCallback, which drives a per-renderer state machine: STOP_TO_PLAY, STOPPED_TO_PLAY, SET_URL,
 * URL_SET, PLAY, PLAY_CONFIRMED, PLAYING. Playback order comes from the PlaylistManager's current
 * playlist, while PlayContext holds the metadata bundle of the item being played. Notification,
 * audio focus, a seek throttle that mutes local audio during rapid seeking, position timers and a
 * sleep alarm all work on the same shared fields.
 */
package de.zalriza.android.fritzappmedia.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaSessionStatus;
import android.text.TextUtils;
import android.widget.Toast;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.gui.AlbumArtCache;
import de.zalriza.android.fritzappmedia.gui.MainActivity;
import de.zalriza.android.fritzappmedia.playlist.Playlist;
import de.zalriza.android.fritzappmedia.playlist.Playlist.PlaylistItem;
import de.zalriza.android.fritzappmedia.playlist.Playlist.SeekTarget;
import de.zalriza.android.fritzappmedia.playlist.PlaylistInfo;
import de.zalriza.android.fritzappmedia.playlist.PlaylistManager;
import de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;
import de.zalriza.android.fritzappmedia.service.PlaybackClient.ErrorCallback;
import de.zalriza.android.fritzappmedia.service.PlaybackClient.SessionListener;
import de.zalriza.android.fritzappmedia.service.MediaItem.MediaType;
import de.zalriza.android.fritzappmedia.service.NotificationBuilder.ButtonAction;
import de.zalriza.android.fritzappmedia.service.Renderer.PlaybackState;
import de.zalriza.android.fritzappmedia.service.Renderer.RendererType;
import de.zalriza.android.upnpav.UpnpAvLogListener;
import de.zalriza.android.upnpav.UpnpAvNative;
import de.zalriza.android.upnpav.UpnpAvServiceHandler;
import de.zalriza.android.upnpav.ViewItem;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.tracking.TrackingHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Cast route and playback events arrive through the CastRenderer.RendererListener methods further
 * down (onRouteAdded, onPlaybackStatus and so on), because the CastRenderer built in onCreate is
 * handed this service as its listener.
 */
public class MediaService extends AutostopService implements CastRenderer.RendererListener {
  private static final String TAG = "MediaService";

  /**
   * The five ACTION_* strings travel in the notification buttons' PendingIntents and come back
   * through onStartCommand. They are acted on only while the service has a notification showing.
   */
  private static final String ACTION_PLAY = "de.zalriza.android.fritzappmedia.service.MediaService.PLAY";
  private static final String ACTION_PAUSE = "de.zalriza.android.fritzappmedia.service.MediaService.PAUSE";
  private static final String ACTION_STOP = "de.zalriza.android.fritzappmedia.service.MediaService.STOP";
  private static final String ACTION_PREV = "de.zalriza.android.fritzappmedia.service.MediaService.PREV";
  private static final String ACTION_NEXT = "de.zalriza.android.fritzappmedia.service.MediaService.NEXT";

  /**
   * ADD only appends. ADD_WITH_TOAST appends and, 100 ms later, shows a toast with the number of
   * added items. PLAY first clears a non-empty target playlist, so the new items start at index 0,
   * and then starts playback at the first added item.
   */
  public enum QueueAction {ADD, ADD_WITH_TOAST, PLAY}

  /**
   * Registered UI listeners. Weak references let a listener be garbage-collected without calling
   * removeListener, and cleared entries are skipped during dispatch. Every access is guarded by
   * synchronized(listeners), and onUnbind empties the list.
   */
  private final ArrayList<WeakReference<RendererListener>> listeners = new ArrayList<WeakReference<RendererListener>>();

  /**
   * Receives the native UPnP callbacks. It is also the Handler that every listener notification
   * and every notification redraw is posted to, so that work runs in the order it was posted.
   */
  private UpnpCallback callbackHandler = new UpnpCallback(this);
  /**
   * Debounces network-change events into one resetServices call; registered with NetworkMonitor 10
   * s after native init succeeds.
   */
  private RefreshHandler refreshHandler = new RefreshHandler(this);
  private DebugSettings debugSettings = new DebugSettings();

  /**
   * Single thread, so native commands run in exactly the order they were submitted. Created in
   * onCreate and shut down in onDestroy; after shutdown submitBackground drops tasks and returns
   * null.
   */
  private ExecutorService backgroundExecutor = null;
  /**
   * Content of the playback notification currently shown, kept so it can be redrawn when album art
   * arrives or when hasNext changes. It is null when no playback notification is up, and it is
   * only read or written inside runnables posted to callbackHandler.
   */
  private NotificationState notificationState = null;
  private CastWarningNotifier castWarning = null;

  private final ServerList serverList = new ServerList();
  private LocalRenderer localRenderer = null;
  private final RendererList rendererList = new RendererList();
  private CastRenderer castController = null;
  /**
   * Persisted "id\nname" of the last selected renderer, loaded in onCreate. While it is non-empty,
   * a newly found renderer whose id matches the first line is selected again automatically. It is
   * cleared by any renderer change, by the idle timer, or by clearRecentRenderer.
   */
  private String recentRenderer = null;
  /**
   * Sequence number passed with each native renderer command and incremented once per command.
   */
  private int commandSequence = 0;

  private WakeLockManager wakeLockManager = null;
  private Timer idleTimer = null;
  /**
   * BrowseContext.instance serves as the "no server" value. onServerChanged tests for it by
   * identity, so it must never be replaced by an equal copy.
   */
  private BrowseContext browser = BrowseContext.instance;
  /**
   * A browse command held back while the previous view is still loading. It is run 200 ms after
   * the next onView2 or onViewError2 for the same container, and it is dropped when the server
   * changes.
   */
  private ContainerRunnable pendingRequest = null;
  /**
   * PlayContext.EMPTY means nothing is being played and is compared by identity throughout. URL
   * events that arrive while it is EMPTY are ignored.
   */
  private PlayContext playContext = PlayContext.EMPTY;
  private final PlaylistManager playlistManager = new PlaylistManager();
  private AlbumArtCache artworkLoader = null;
  private VolumeToast volumeToast;
  /**
   * Wall-clock time in ms at which the sleep alarm fires, or 0 when no sleep timer is set.
   */
  private long sleepTimerEnd;
  /**
   * Set only by ThrottleHandler.applyMute. In updateVolume it takes priority over ducking.
   */
  private boolean muted = false;
  private AudioFocusHelper audioFocusHelper = null;
  /**
   * The command the service is waiting on for the selected renderer: PLAYING while a start is
   * outstanding, PAUSED or STOPPED while a pause or stop is, and NOTHING otherwise. Renderer event
   * handlers compare against it to tell listeners whether a change was one the user asked for,
   * then set it back to NOTHING.
   */
  private PlaybackState playState = PlaybackState.NOTHING;
  /**
   * The URL last pushed to the selected remote renderer. When it is null, the renderer is not
   * playing an item this service started, and notifications then take their text from the
   * renderer's own metadata instead of the play context.
   */
  private MediaUrl currentMedia = null;
  private boolean loopEnabled = false;
  private ThrottleHandler seekThrottle = new ThrottleHandler(this);
  /**
   * Time of the last "cannot seek" toast; 0 means none has been shown yet. Together with the 5 s
   * check it allows at most one such toast every 5 s.
   */
  private long lastSeekToastTime = 0;
  private PendingIntent sleepIntent = null;
  /**
   * Time of the last volume change sent to a remote renderer. It limits changes to one per second,
   * and while it is non-zero onRendererVolume shows the next reported volume once and then resets
   * it to 0.
   */
  private long lastVolumeChangeTime = 0;

  /**
   * The position fields feed the position timer tasks. lastKnownPosition (in seconds) and
   * positionTimestamp (wall-clock ms) form the anchor that PlaybackPositionTask extrapolates from;
   * positionTimestamp 0 means no anchor. lastPollTime times the transport-state query for stalled
   * renderers. currentPosition is the last position sought to or estimated.
   */
  private Timer positionTimer = null;
  private PositionTimerTask positionTask = null;
  private int lastKnownPosition = 0;
  private long positionTimestamp = 0;
  private long lastPollTime = 0;
  private int currentPosition = 0;

  /**
   * Returns true when the exit time that onDestroy recorded lies less than one second in the past,
   * or in the future. Example: exit recorded at T; a call at T+500 gives T-500 < T, so true; a
   * call at T+1500 gives T+500, which is not < T, so false.
   */
  public static boolean stopIfIdle() {
    final long lastExit = PrefsHelper.getLongPref(R.string.pref_exit_time, R.integer.pref_exit_time_default);
    return System.currentTimeMillis() - 1000 < lastExit;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.debug(TAG, "onCreate()");

    // Fields are built before native init starts below, because UpnpCallback.onInit and the later
    // searches use the executor, the lists and castController.
    localRenderer = new LocalRenderer(this);
    backgroundExecutor = Executors.newSingleThreadExecutor();
    audioFocusHelper = new AudioFocusHelper(this);
    serverList.init(this);
    rendererList.init(this);
    castController = new CastRenderer(this, this);
    recentRenderer = PrefsHelper.getStringPref(R.string.pref_recent_renderer);
    wakeLockManager = new WakeLockManager(this);
    artworkLoader = AlbumArtCache.getInstance(this);
    volumeToast = new VolumeToast(this, 0, 100);
    // Broadcast that SleepTimerBroadcast receives when the alarm set in setSleepTimer fires;
    // setSleepTimer skips arming when this is null.
    sleepIntent = PendingIntent.getBroadcast(this, 1, new Intent(this, SleepTimerBroadcast.class), 0);
    loopEnabled = PrefsHelper.getBooleanPref(R.string.pref_loop, R.bool.pref_loop_default);
    playlistManager.init(this);
    // Starts the first 10 s idle countdown. It is restarted again 10 s after native init succeeds,
    // and on every resetServices call.
    restartIdleTimer();

    // The log listener and the service handler are installed before the native layer is
    // initialised on its own thread, so the init result can reach UpnpCallback.onInit.
    UpnpAvNative.setLogListener(new LogListener());
    UpnpAvNative.setServiceHandler(callbackHandler);
    new Thread(new Runnable() {
      @Override
      public void run() {
        new UpnpInitTask(MediaService.this).run();
      }
    }).start();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Playlists are saved here only when getNotification() returns null. When a notification is
    // showing, they are still saved later in onDestroy.
    if (getNotification() == null) {
      playlistManager.save();
    }

    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    Logger.debug(TAG, "onDestroy()");

    if (castWarning != null) {
      castWarning.cancelNotification();
    }

    // Resets the seek throttle first, which unmutes local audio if a seek burst had muted it.
    seekThrottle.reset();

    synchronized (this) {
      if (idleTimer != null) {
        idleTimer.cancel();
        idleTimer = null;
      }
    }

    castController.recycle();
    // Native shutdown is queued behind any native commands still waiting, and shutdown() lets
    // those run while rejecting new submissions. After that, submitBackground returns null.
    submitBackground(new Runnable() {
      @Override
      public void run() {
        UpnpAvNative.upnpavctrl_exit();
        UpnpAvNative.setServiceHandler(null);
      }
    });
    backgroundExecutor.shutdown();

    // Clearing artworkLoader after the executor has been shut down; a notification runnable still
    // posted to callbackHandler would use it.
    artworkLoader = null;
    wakeLockManager.shutdown();
    localRenderer.release();
    playlistManager.save();
    NetworkMonitor.getInstance(this).unregister();

    // A separate thread waits up to 2 s for the executor to drain, records the exit time read by
    // stopIfIdle, and ends the process. System.exit(0) sits in finally, so the process also ends
    // when the wait is interrupted; in that case the exit time is not written.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Logger.debug(TAG, "waiting for shutting down background executor");
          backgroundExecutor.awaitTermination(2, TimeUnit.SECONDS);
          PrefsHelper.setLongPref(R.string.pref_exit_time, System.currentTimeMillis());
        } catch (InterruptedException e) {
          return;
        } finally {
          Logger.debug(TAG, "background executor is down, exit process now");
          System.exit(0);
        }
      }
    }).start();

    super.onDestroy();
  }

  @Override
  public IBinder createBinder() {
    return new MediaBinder();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Drops every listener, whichever client unbinds.
    listeners.clear();
    return super.onUnbind(intent);
  }

  @Override
  public void onAutostop() {
    // The Cast session is released before the base class performs its own auto-stop handling.
    castController.releaseSession();
    super.onAutostop();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The base class result is returned unchanged, so this service keeps whatever restart mode
    // AutostopService chooses.
    final int command = super.onStartCommand(intent, flags, startId);
    Logger.debug(TAG, "onStartCommand()");

    if (intent != null) {
      try {
        // The labeled block lets the cast warning notifier consume its own intents first, and
        // skips the playback actions when no notification is shown. Exceptions are only logged, so
        // a failing action never escapes onStartCommand.
        callController:
        {
          if (castWarning != null) {
            if (castWarning.handleIntent(intent)) {
              break callController;
            }
          }

          if (getNotification() == null) {
            break callController;
          }

          final String action = intent.getAction();
          if (ACTION_PLAY.equals(action)) {
            // With false, a paused renderer is resumed rather than restarted from the beginning of
            // the current item.
            resumeOrPlay(false);
          } else if (ACTION_PAUSE.equals(action)) {
            togglePause();
          } else if (ACTION_STOP.equals(action)) {
            stopPlayback(true);
          } else if (ACTION_PREV.equals(action)) {
            skipTrack(true);
          } else if (ACTION_NEXT.equals(action)) {
            skipTrack(false);
          }
        }
      } catch (Exception e) {
        Logger.error(TAG, e.getMessage(), e);
      }
    }
    return command;
  }

  /**
   * One callback call applied to each live listener by notifyListeners.
   */
  private interface StateListener {
    void update(RendererListener listener);
  }

  /**
   * Dispatch happens on callbackHandler, on a clone taken under the lock, so a listener may add or
   * remove listeners during dispatch without a ConcurrentModificationException. An exception from
   * one listener is logged and the loop moves on to the rest.
   */
  private void notifyListeners(final StateListener action) {
    callbackHandler.post(new Runnable() {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        final ArrayList<WeakReference<RendererListener>> copy;
        synchronized (listeners) {
          copy = (ArrayList<WeakReference<RendererListener>>) listeners.clone();
        }

        for (WeakReference<RendererListener> listener : copy) {
          final RendererListener target = listener.get();
          if (target != null) {
            try {
              action.update(target);
            } catch (Exception e) {
              Logger.error(TAG, "", e);
            }
          }
        }
      }
    });
  }

  /**
   * Returns the task's Future, or null when the executor is shut down or rejects the task.
   * UpnpCallback.onInit uses null to detect that the service is already terminating.
   */
  @Nullable
  private Future<?> submitBackground(@NonNull Runnable task) {
    if (!backgroundExecutor.isShutdown()) {
      try {
        return backgroundExecutor.submit(task);
      } catch (RejectedExecutionException e) {
        Logger.error(TAG, "", e);
      }
    }
    return null;
  }

  /**
   * recentOnly skips the search entirely when no extra search URLs are stored. Otherwise the
   * stored URLs, if any, are registered first with the server flag (false) and then a search is
   * triggered. The URL string is read on the calling thread, before the task is queued.
   */
  public void startServerSearch(boolean recentOnly) {
    final String searchUrls = serverList.getServerSearch();
    if (recentOnly && TextUtils.isEmpty(searchUrls)) {
      return;
    }

    submitBackground(new Runnable() {
      @Override
      public void run() {
        if (!TextUtils.isEmpty(searchUrls)) {
          UpnpAvNative.upnpavctrl_setAdditionalSearchURLs(false, searchUrls);
        }
        UpnpAvNative.upnpavctrl_triggerServerSearch();
      }
    });
  }

  /**
   * A change is detected in one of two ways. With no selected server, it is a change when the
   * browser is not the BrowseContext.instance value. With a selected server, it is a change when
   * the browser's root type differs from the server's root id. A deferred browse request is
   * dropped in every case, because it belongs to the previous server.
   */
  private void onServerChanged() {
    Logger.debug(TAG, "onServerChanged()");

    final Server chosenServer = serverList.getSelected();
    Logger.debug(TAG, "  chosenServer: " + (chosenServer == null ? "null" : chosenServer.getName()));

    final boolean serverChanged;
    if (chosenServer == null) {
      serverChanged = browser != BrowseContext.instance;
    } else {
      serverChanged = !browser.isRootType(chosenServer.getRootId());
    }

    Logger.debug(TAG, "  serverChanged == " + serverChanged);

    pendingRequest = null;
    if (!serverChanged) {
      return;
    }

    // Listeners hear about the new server before the browse context is replaced, so they still see
    // the old browsing state in this callback.
    this.notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onServerChanged(chosenServer);
      }
    });

    if (chosenServer != null) {
      // A new server gets a fresh browse context rooted at its root container. The native side is
      // sent home and then into that root; the 50 ms sleep separates the two commands on the
      // executor thread.
      browser = new BrowseContext(new ContainerItem(chosenServer.getRootId(), chosenServer.getName()));
      submitBackground(new Runnable() {
        @Override
        public void run() {
          Logger.debug(TAG, "onServerChanged: cd home, cd " + chosenServer.getRootId());
          UpnpAvNative.upnpavctrl_leave(UpnpAvNative.LEAVE_TO_HOME_WITHOUT_VIEW);
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            // ignore
          }

          UpnpAvNative.upnpavctrl_enter(chosenServer.getRootId());
        }
      });
    } else {
      // Without a server, the browser goes back to the shared empty context, and
      // onContainerChanged publishes that state at once because no native view will follow.
      browser = BrowseContext.instance;
      onContainerChanged();
    }
  }

  /**
   * Publishes the current container and depth. If browsing had finished while the container still
   * holds fewer children than expected, loading resumes with the next page of at most 25 items,
   * starting after the last loaded child. Example: expected 60 and 50 loaded gives a request for
   * 10 items starting at index 50; expected 60 and 25 loaded gives 25 starting at 25.
   */
  private void onContainerChanged() {
    Logger.debug(TAG, "onContainerChanged()");

    final ContainerItem container = browser.getCurrent();
    Logger.debug(TAG, "onContainerChanged: curent container is " + container);

    final int depth = browser.getDepth();
    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onContainerChanged(container, depth);
      }
    });

    if (browser.isDone()) {
      if (container != null && container.getChildCount() < container.getExpectedChildCount()) {
        browser.resumeLoading();
        // The counts are read again when the task runs on the executor, so the request reflects
        // any items added between queuing and running.
        submitBackground(new Runnable() {
          @Override
          public void run() {
            Logger.debug(TAG, "onContainerChanged: load " + Math.min(container.getExpectedChildCount() - container.getChildCount(), 25) + " items beginning with " + container.getChildCount());
            UpnpAvNative.upnpavctrl_getPartOfView(container.getChildCount(), Math.min(container.getExpectedChildCount() - container.getChildCount(), 25), 2);
          }
        });
      }
    }
  }

  /**
   * Called after a page of a view arrives, with the page's start index. Unlike onContainerChanged,
   * it keeps fetching the next page of up to 25 while the browser is still loading, which walks a
   * large container page by page until getChildCount reaches the expected count.
   */
  private void onContainerUpdated(final int index) {
    Logger.debug(TAG, "onContainerUpdated()");

    final ContainerItem container = browser.getCurrent();
    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onContainerUpdated(container, index);
      }
    });

    if (!browser.isDone() && container != null && container.getChildCount() < container.getExpectedChildCount()) {
      submitBackground(new Runnable() {
        @Override
        public void run() {
          Logger.debug(TAG, "onContainerUpdated: load " + Math.min(container.getExpectedChildCount() - container.getChildCount(), 25) + " items beginning with " + container.getChildCount());
          UpnpAvNative.upnpavctrl_getPartOfView(container.getChildCount(), Math.min(container.getExpectedChildCount() - container.getChildCount(), 25), 2);
        }
      });
    }
  }

  /**
   * Runs after the selection has already changed. A null oldRenderer means local playback was
   * selected before, and it is stopped if playing. For a remote oldRenderer that was playing,
   * starting or paused, shared playback state is reset; a UPnP stop is sent only when the renderer
   * is still in the list, so a lost device gets no command. A Cast route is always deselected.
   * Listeners then receive the new selection, or the local renderer when nothing remote is
   * selected.
   */
  private void onRendererChanged(@Nullable Renderer oldRenderer) {
    Logger.debug(TAG, "onRendererChanged()");
    Renderer notifiedSelection = null;

    synchronized (this) {
      // Any explicit or forced renderer change ends automatic restoring of the remembered
      // renderer.
      recentRenderer = null;
    }

    if (oldRenderer == null) {
      if (localRenderer.getState().isPlaying()) {
        dismissNotification();
        wakeLockManager.release();
        localRenderer.stop();
        playState = PlaybackState.NOTHING;
        playContext = PlayContext.EMPTY;
        notifiedSelection = getActiveRenderer();
      }
    } else {
      final PlaybackState oldState = oldRenderer.getState();
      if (oldState == PlaybackState.PLAYING || oldState == PlaybackState.PLAY
          || oldState == PlaybackState.PLAY_CONFIRMED || oldState.isPaused()) {
        dismissNotification();
        wakeLockManager.release();
        currentMedia = null;
        playContext = PlayContext.EMPTY;
        playState = PlaybackState.NOTHING;

        if (rendererList.contains(oldRenderer)) {
          if (oldRenderer.getType() == RendererType.UPNP) {
            UpnpAvNative.upnpavctrl_renderer_stop(commandSequence++, oldRenderer.getId());
          }
          oldRenderer.setState(PlaybackState.NOTHING);
          // The old renderer is also reported through onRendererSelected, so listeners see it as
          // stopped.
          notifiedSelection = oldRenderer;
        }
      }

      if (oldRenderer.getType() == RendererType.CAST) {
        castController.selectRoute(null);
      }
    }

    Renderer current = rendererList.getSelected();
    if (current == null) {
      current = getActiveRenderer();
    }

    final Renderer activeRenderer = current;
    final Renderer removed = notifiedSelection;
    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onRendererChanged(activeRenderer);
        if (removed != null) {
          listener.onRendererSelected(removed);
        }
      }
    });
  }

  /**
   * Same as startServerSearch, but for renderers: the stored extra URLs are registered with the
   * renderer flag (true).
   */
  public void startRendererSearch(boolean recentOnly) {
    final String searchUrls = rendererList.getSearchHistory();
    if (recentOnly && TextUtils.isEmpty(searchUrls)) {
      return;
    }

    submitBackground(new Runnable() {
      @Override
      public void run() {
        if (!TextUtils.isEmpty(searchUrls)) {
          UpnpAvNative.upnpavctrl_setAdditionalSearchURLs(true, searchUrls);
        }
        UpnpAvNative.upnpavctrl_triggerRendererSearch();
      }
    });
  }

  /**
   * Receives album art requested by showPlaybackNotification. It is applied only when the
   * notification still carries the same request id; any newer notification replaces
   * notificationState and its id, so late art for an older item is ignored. A null bitmap changes
   * nothing. The redraw uses the stored title, text and flags with the loaded url.
   */
  final private AlbumArtCache.ArtCallback artworkListener = new AlbumArtCache.ArtCallback() {
    @Override
    public void onArtLoaded(final long requestId, final String url, @Nullable Bitmap bitmap) {
      if (bitmap == null) {
        return;
      }

      callbackHandler.post(new Runnable() {
        @Override
        public void run() {
          if (notificationState != null && notificationState.artRequestId == requestId) {
            notificationState.artUrl = url;
            showPlaybackNotification(
                notificationState.title,
                notificationState.text,
                url,
                notificationState.playing,
                notificationState.hasNext);
          }
        }
      });
    }
  };

  private class NotificationState {
    /**
     * artRequestId holds the time of the pending art request. It is 0 when no request is
     * outstanding, either because no art URL was given or because the art came back at once;
     * dismissNotification cancels only a non-zero id.
     */
    private long artRequestId;
    private String title;
    private String text;
    private String artUrl;
    private boolean playing;
    private boolean hasNext;

    private NotificationState(long requestId, String title, String text, boolean playing, boolean hasNext) {
      this.artRequestId = requestId;
      this.title = title;
      this.text = text;
      this.playing = playing;
      this.hasNext = hasNext;
    }
  }

  /**
   * Everything runs on callbackHandler. notificationState is rebuilt on every call, so a redraw
   * also resets any pending art request. Callers pass true for the fourth argument when playback
   * is paused (REND_PAUSED, togglePause, CastResumeCallback), so a paused notification carries the
   * ACTION_PLAY button and a playing one carries ACTION_PAUSE. PREV and NEXT buttons appear only
   * when hasNext is true.
   */
  private void showPlaybackNotification(
      final String title,
      final String text,
      final String artUrl,
      final boolean playing,
      final boolean hasNext) {
    callbackHandler.post(new Runnable() {
      @Override
      public void run() {
        final Intent intent = new Intent(MediaService.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("de.zalriza.android.fritzappmedia.gui.MainActivity.EXTRA_SHOW_SECTION", 3);

        notificationState = null;
        final NotificationBuilder notification = NotificationBuilder.create(MediaService.this);
        notification
            .setTitle(TextUtils.isEmpty(title) ? getString(R.string.unknown) : title)
            .setSmallIcon(playing ? R.drawable.ic_action_pause : R.drawable.ic_action_play)
            .setContentIntent(PendingIntent.getActivity(MediaService.this, 1, intent, 0));

        if (!TextUtils.isEmpty(text)) {
          notification.setText(text);
        }

        if (!TextUtils.isEmpty(artUrl)) {
          // The current time serves as the art request id. Because it is recorded in
          // notificationState before getAlbumArt is called, an art callback arriving on this same
          // handler later can match it.
          notificationState = new NotificationState(System.currentTimeMillis(), title, text, playing, hasNext);

          final Bitmap icon = artworkLoader.getAlbumArt(notificationState.artRequestId, artUrl, DownloadImagesTask.Priority.LOW, artworkListener);
          if (icon != null) {
            // The bitmap came back synchronously, so no request is outstanding and
            // dismissNotification has nothing to cancel.
            notificationState.artRequestId = 0;
            Logger.debug(TAG, "notification icon: " + icon.getWidth() + "x" + icon.getHeight());
            notification.setAlbumArt(icon);
          } else {
            Logger.debug(TAG, "notification icon is requested");
          }
        } else {
          notificationState = new NotificationState(0, title, text, playing, hasNext);
        }

        // One Intent is reused with a different action for each button. The PendingIntents share
        // request code 1, but Android includes the action when matching PendingIntents, so each
        // button keeps its own action.
        Intent playBackAction = new Intent(MediaService.this, MediaService.class)
            .setAction(playing ? ACTION_PLAY : ACTION_PAUSE);
        notification.addAction(
            playing ? ButtonAction.PLAY : ButtonAction.PAUSE,
            PendingIntent.getService(MediaService.this, 1, playBackAction, 0));

        playBackAction.setAction(ACTION_STOP);
        notification.addAction(
            ButtonAction.STOP, PendingIntent.getService(MediaService.this, 1, playBackAction, 0));

        if (hasNext) {
          playBackAction.setAction(ACTION_PREV);
          notification.addAction(
              ButtonAction.PREV, PendingIntent.getService(MediaService.this, 1, playBackAction, 0));

          playBackAction.setAction(ACTION_NEXT);
          notification.addAction(
              ButtonAction.NEXT, PendingIntent.getService(MediaService.this, 1, playBackAction, 0));
        }

        // The notification is handed to the base class and also posted under id 1 by the builder;
        // id 1 is what dismissNotification cancels.
        MediaService.this.showNotification(notification.build());
        notification.showNotification(1);
      }
    });
  }

  /**
   * The notifier is created lazily on callbackHandler and kept. onStartCommand and onDestroy then
   * route its intents and its cancellation to it.
   */
  final void showCastWarning() {
    callbackHandler.post(new Runnable() {
      @Override
      public void run() {
        if (castWarning == null) {
          castWarning = new CastWarningNotifier(MediaService.this);
        }
        castWarning.showWarning(2);
      }
    });
  }

  /**
   * A pending art request is cancelled first, so a late bitmap cannot bring the notification back
   * after it has been dismissed.
   */
  private void dismissNotification() {
    callbackHandler.post(new Runnable() {
      @Override
      public void run() {
        if (notificationState != null) {
          if (notificationState.artRequestId != 0) {
            artworkLoader.cancelRequests(notificationState.artRequestId);
          }
          notificationState = null;
        }

        NotificationBuilder.create(MediaService.this).cancelNotification(1);
        hideNotification();
      }
    });
  }

  /**
   * Redraws the notification only when one is shown and the playlist's hasNext result differs from
   * what it shows, which keeps the PREV and NEXT buttons in step with playlist edits.
   */
  private void updateNotificationState() {
    callbackHandler.post(new Runnable() {
      @Override
      public void run() {
        if (notificationState != null) {
          final boolean hasNext = playlistManager.getCurrentPlaylist().hasNext();
          if (hasNext != notificationState.hasNext) {
            notificationState.hasNext = hasNext;
            showPlaybackNotification(
                notificationState.title,
                notificationState.text,
                notificationState.artUrl,
                notificationState.playing,
                hasNext);
          }
        }
      }
    });
  }

  /**
   * All three return paths return localRenderer; only its extras differ. With no remote renderer
   * selected and local playback active, the play context's extras are added. When the playlist has
   * a current item, the extras are rebuilt from that item: title and art, plus album and artist
   * for AUDIO items, which are cast to MediaItem2. In every other case, including when a remote
   * renderer is selected, the extras are cleared.
   */
  @NonNull
  private Renderer getActiveRenderer() {
    if (rendererList.getSelected() == null) {
      if (localRenderer.getState().isPlayingOrPaused()) {
        localRenderer.addExtras(playContext.getExtras());
        return localRenderer;
      }

      synchronized (playlistManager) {
        if (playlistManager.getCurrentPlaylist().hasPosition()) {
          localRenderer.clearExtras();

          final Bundle extras = new Bundle();
          final MediaItem item = playlistManager.getCurrentPlaylist().getCurrentItem().getItem();
          extras.putString("title", item.getTitle());
          extras.putString("albumart", item.getAlbumArtUri());
          if (item.getType() == MediaType.AUDIO) {
            extras.putString("album", ((MediaItem2) item).getAlbum());
            extras.putString("artist", ((MediaItem2) item).getArtist());
          }

          localRenderer.addExtras(extras);
          return localRenderer;
        }
      }
    }

    localRenderer.clearExtras();
    return localRenderer;
  }

  /**
   * Stores "id\nname", the format restoreRecentRenderer and getRecentRendererId split on the
   * newline; null removes the preference. The in-memory recentRenderer field is not changed here.
   */
  void saveRecentRenderer(Renderer renderer) {
    if (renderer == null) {
      PrefsHelper.removePref(R.string.pref_recent_renderer);
    } else {
      PrefsHelper.setStringPref(R.string.pref_recent_renderer, renderer.getId() + "\n" + renderer.getName());
    }
  }

  /**
   * Without a reset, a selected remote renderer in exactly PAUSED, or a paused local renderer, is
   * resumed through togglePause. Every other case, including resetPlayback true, starts the
   * playlist's current item from its beginning.
   */
  private boolean resumeOrPlay(boolean resetPlayback) {
    if (!resetPlayback) {
      final Renderer renderer = rendererList.getSelected();
      if (renderer != null) {
        if (renderer.getState() == PlaybackState.PAUSED) {
          return togglePause();
        }
      } else if (localRenderer.getState().isPaused()) {
        return togglePause();
      }
    }

    return startCurrentItem();
  }

  /**
   * For a remote renderer, PLAYING becomes PAUSE and PAUSED becomes PLAY; these are pending states
   * until the device or the Cast callback confirms. playState records the request, so the
   * confirming event reports it as live. Any other renderer state only clears playState and
   * returns false. For local playback, a resume first needs audio focus and restarts the local
   * position timer. If focus is refused, the method returns true with nothing resumed, after
   * requestFocus has shown its toast.
   */
  public boolean togglePause() {
    boolean changed = false;
    final Renderer renderer = rendererList.getSelected();
    if (renderer != null) {
      switch (renderer.getState()) {
        case PLAYING:
          changed = true;
          playState = PlaybackState.PAUSED;
          renderer.setState(PlaybackState.PAUSE);
          if (renderer.getType() == RendererType.UPNP) {
            UpnpAvNative.upnpavctrl_renderer_pause(commandSequence++, renderer.getId());
          }

          notifyListeners(new StateListener() {
            @Override
            public void update(RendererListener listener) {
              listener.onStateChanged(PlaybackState.PAUSE, true);
              listener.onRendererSelected(renderer);
            }
          });

          if (renderer.getType() == RendererType.CAST) {
            // The Cast pause completes in CastResumeCallback, whose success path marks the
            // renderer PAUSED.
            castController.pause(new CastResumeCallback());
          }
          break;

        case PAUSED:
          changed = true;
          playState = PlaybackState.PLAYING;
          renderer.setState(PlaybackState.PLAY);
          if (renderer.getType() == RendererType.UPNP) {
            UpnpAvNative.upnpavctrl_renderer_play(commandSequence++, renderer.getId());
          }

          notifyListeners(new StateListener() {
            @Override
            public void update(RendererListener listener) {
              listener.onStateChanged(PlaybackState.PLAY, true);
              listener.onRendererSelected(renderer);
            }
          });

          if (renderer.getType() == RendererType.CAST) {
            // The Cast resume completes in CastPauseCallback, whose success path marks the
            // renderer PLAYING and keeps the position.
            castController.resume(new CastPauseCallback());
          }
          break;

        default:
          playState = PlaybackState.NOTHING;
          break;
      }
    } else {
      if (localRenderer.getState().isPaused()) {
        if (!audioFocusHelper.requestFocus()) {
          return true;
        }

        localRenderer.play();
        startPositionTimer(false);
        changed = true;
      } else if (localRenderer.getState().isPlaying()) {
        if (localRenderer.pause()) {
          changed = true;
        }
      }

      if (changed) {
        final Bundle extras = playContext.getExtras();
        final MediaUrl url = MediaUrl.fromBundle(extras);
        // Images get no playback notification. The fourth argument is the paused flag, following
        // the convention described at showPlaybackNotification.
        if (url == null || !url.isImage()) {
          showPlaybackNotification(
              extras.getString("title"),
              extras.getString("artist"),
              extras.getString("albumart"),
              localRenderer.getState().isPaused(),
              playlistManager.getCurrentPlaylist().hasNext());
        }

        final Renderer activeRenderer = getActiveRenderer();
        final PlaybackState state = activeRenderer.getState();
        notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onStateChanged(state, true);
            listener.onRendererSelected(activeRenderer);
          }
        });
      }
    }

    return changed;
  }

  /**
   * Always dismisses the notification and releases the wake lock. It clears looping so that
   * further URL events stop chaining to the next item. A remote renderer that is neither PLAYING
   * nor paused (mid-transition or URL_SET) gets a stop command only when stopRenderer is set. A
   * playing or paused one is marked STOP with playState STOPPED, so the confirming event reports a
   * user stop. Any remote case returns true; for local playback, false means it was already idle.
   */
  public boolean stopPlayback(boolean stopRenderer) {
    boolean changed = true;

    dismissNotification();
    wakeLockManager.release();

    if (playContext != PlayContext.EMPTY) {
      playContext.setLooping(false);
    }

    final Renderer renderer = rendererList.getSelected();
    if (renderer != null) {
      boolean skipStop = false;
      // For Cast, an image on screen passes skipStop through to CastRenderer.stop.
      if (renderer.getType() == RendererType.CAST) {
        MediaUrl url = MediaUrl.fromBundle(playContext.getExtras());
        skipStop = url != null && url.isImage();
      }

      final PlaybackState rendererState = renderer.getState();
      if (rendererState != PlaybackState.PLAYING && !rendererState.isPaused()) {
        if (stopRenderer) {
          switch (renderer.getType()) {
            case UPNP:
              UpnpAvNative.upnpavctrl_renderer_stop(commandSequence++, renderer.getId());
              break;
            case CAST:
              playContext = PlayContext.EMPTY;
              castController.stop(new SessionListener() {
                @Override
                public void onSessionError(String error, int code, Bundle bundle) {
                  super.onSessionError(error, code, bundle);
                  Logger.debug(TAG, "stopCommand: error stopping cast renderer: " + error);
                }
              }, skipStop);
              break;
            default:
              break;
          }
        }
      } else {
        playState = PlaybackState.STOPPED;
        renderer.setState(PlaybackState.STOP);
        if (renderer.getType() == RendererType.UPNP) {
          UpnpAvNative.upnpavctrl_renderer_stop(commandSequence++, renderer.getId());
        }

        notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onStateChanged(PlaybackState.STOP, true);
            listener.onRendererSelected(renderer);
          }
        });

        if (renderer.getType() == RendererType.CAST) {
          playContext = PlayContext.EMPTY;
          castController.stop(new StopCastCallback(), skipStop);
        }
      }
    } else {
      final PlaybackState localState = localRenderer.getState();
      if (!localState.isIdle()) {
        if (localState.isPlayingOrPaused()) {
          localRenderer.stop();
        }

        // Local stop abandons audio focus and republishes the local renderer's state and position
        // to listeners.
        playState = PlaybackState.NOTHING;
        audioFocusHelper.abandonFocus();
        final Renderer activeRenderer = getActiveRenderer();
        final PlaybackState state = activeRenderer.getState();
        setPosition(activeRenderer.getPosition());

        notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onStateChanged(state, true);
            listener.setPosition(activeRenderer.getPosition());
            listener.onRendererSelected(activeRenderer);
          }
        });
      } else {
        changed = false;
      }
    }

    return changed;
  }

  /**
   * Steps through the playlist directly when there is no play context, a remote renderer is
   * selected, or local playback is idle; if that fails, everything is stopped and false is
   * returned. While local playback is active, it goes through the completion handlers, which first
   * reset local state and then move one item.
   */
  private boolean skipTrack(boolean previous) {
    boolean started = true;
    if (playContext == PlayContext.EMPTY || rendererList.getSelected() != null || !localRenderer.getState().isPlayingOrPaused()) {
      if (!playNextOrPrev(false, previous)) {
        stopPlayback(true);

        started = false;
      }
    } else if (previous) {
      onCompletionToPrev();
    } else {
      onPlayerCompletion();
    }

    return started;
  }

  /**
   * Same dispatch as skipTrack, but jumps to a playlist index instead of stepping once.
   */
  private boolean jumpToPosition(int position) {
    boolean started = true;
    if (playContext == PlayContext.EMPTY || rendererList.getSelected() != null || !localRenderer.getState().isPlayingOrPaused()) {
      if (!playPosition(position)) {
        stopPlayback(true);

        started = false;
      }
    } else {
      onCompletionToPosition(position);
    }

    return started;
  }

  /**
   * position is in seconds. A remote renderer is sought only while PLAYING or paused; UPnP
   * receives a formatted time string, and a Cast result is passed to onRendererSeekResult. In both
   * remote and local cases the new position is published before the result is known. Local seeking
   * first triggers the throttle, which mutes on a second seek within 250 ms, and converts to ms,
   * so 90 becomes 90000.
   */
  private void seekToPosition(final int position) {
    final Renderer seekRenderer = rendererList.getSelected();

    if (seekRenderer != null) {
      final PlaybackState state = seekRenderer.getState();
      if (state == PlaybackState.PLAYING || state.isPaused()) {
        Logger.debug(TAG, "seekTo(" + position + ") for renderer");

        switch (seekRenderer.getType()) {
          case UPNP:
            UpnpAvNative.upnpavctrl_renderer_seek(
                commandSequence++, seekRenderer.getId(), TimeFormatter.formatTime(position));
            break;
          case CAST:
            castController.seek(position, new ErrorCallback() {
              @Override
              public void onItemResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                super.onItemResult(data, sessionId, sessionStatus, itemId, itemStatus);
                onRendererSeekResult(seekRenderer, true, 0);
              }

              @Override
              public void onItemError(String error, int code, Bundle bundle) {
                super.onItemError(error, code, bundle);
                Logger.debug(TAG, "seekCommand: error seeking on cast renderer: " + error);
                onRendererSeekResult(seekRenderer, false, code);
              }
            });
            break;
          default:
            break;
        }

        currentPosition = position;
        setPosition(position);
        notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.setPosition(position);
          }
        });
      }
    } else if (localRenderer.getState().isPlayingOrPaused()) {
      seekThrottle.trigger();

      try {
        localRenderer.seekTo(position * 1000);

        currentPosition = position;
        setPosition(position);
        notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.setPosition(position);
          }
        });
      } catch (IllegalStateException e) {
        Logger.error(TAG, "Could not seek.", e);
        seekThrottle.reset();

        final long now = System.currentTimeMillis();
        if (lastSeekToastTime == 0 || now - lastSeekToastTime > 5000) {
          lastSeekToastTime = now;
          Toast.makeText(MediaService.this, R.string.noseek, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Works only with a remote renderer selected. A null item stops playback when an image is
   * showing; non-image items are refused. Showing the same item again returns false. A new image
   * gets a fresh play context tied to the browsed container, and its extras carry only url, title
   * and albumart. The method returns true once it has been sent.
   */
  private boolean showImage(final MediaItem2 item, final ContainerItem currentlyBrowsedContainer) {
    boolean result = false;

    if (rendererList.getSelected() != null) {
      final MediaUrl playUrl = MediaUrl.fromBundle(playContext.getExtras());
      if (item == null) {
        if (playUrl != null && playUrl.isImage()) {
          result = stopPlayback(true);
        }
      } else if (item.getType() != MediaType.IMAGE) {
        Logger.warn(TAG, "showCommand: images only!");
      } else if (playUrl == null || !item.equals(playContext.getItemByUrl())) {
        final Server server = serverList.getSelected();
        playContext = new PlayContext(
            (server == null ? null : server.getId()), currentlyBrowsedContainer);
        playState = PlaybackState.PLAYING;

        final Bundle bundle = new Bundle();
        bundle.putString("url", item.getUrl());
        bundle.putString("title", item.getTitle());
        bundle.putString("albumart", item.getAlbumArtUri());
        playContext.setExtras(bundle);

        // Holds whether the previous item was also an image. playVisualMedia passes this on as
        // ignoreCache, so an image following an image skips the UPnP stop step and sets the URL
        // directly.
        result = playUrl != null && playUrl.isImage();
        playVisualMedia(result);
        result = true;
      }
    }

    return result;
  }

  /**
   * Cancels any sleep timer first. When the named playlist is already current, the play action is
   * posted to callbackHandler straight away. Otherwise the switch happens on the executor, the
   * name is checked again there because the playlist may have become current while queued, and the
   * action is posted after listeners hear about the change. The action jumps when the index
   * differs from the current position, and otherwise restarts the current item instead of resuming
   * it.
   */
  private void playPlaylistItem(final String name, final int index) {
    final Runnable action = new Runnable() {
      @Override
      public void run() {
        if (playlistManager.getCurrentPlaylist().getPosition() != index) {
          jumpToPosition(index);
        } else {
          resumeOrPlay(true);
        }
      }
    };

    setSleepTimer(-1);
    if (playlistManager.getCurrentPlaylist().getInfo().toString().equals(name)) {
      callbackHandler.post(action);
    } else {
      submitBackground(new Runnable() {
        @Override
        public void run() {
          if (playlistManager.getCurrentPlaylist().getInfo().toString().equals(name)) {
            callbackHandler.post(action);
            return;
          }

          if (!playlistManager.switchPlaylist(name)) {
            return;
          }

          updateNotificationState();
          notifyListeners(new StateListener() {
            @Override
            public void update(RendererListener listener) {
              listener.onPlaylistsChanged();
            }
          });

          callbackHandler.post(action);
        }
      });
    }
  }

  /**
   * Restarts the idle timer and runs full searches, including stored extra URLs, plus a Cast route
   * refresh. It runs after network changes and on request from a client.
   */
  private void resetServices() {
    restartIdleTimer();
    startServerSearch(false);
    startRendererSearch(false);
    castController.refreshRoutes();
  }

  /**
   * A positive minute count arms an RTC alarm, which does not wake the device. Example: 30 gives
   * now + 1,800,000 ms. Long arithmetic keeps large minute counts from overflowing int. Zero or
   * negative values (callers use -1) cancel the alarm and reset sleepTimerEnd to 0.
   */
  public void setSleepTimer(int minutes) {
    final AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    if (minutes > 0 && sleepIntent != null) {
      sleepTimerEnd = System.currentTimeMillis() + minutes * 60L * 1000L;
      alarm.set(AlarmManager.RTC, sleepTimerEnd, sleepIntent);
    } else {
      sleepTimerEnd = 0;
      alarm.cancel(sleepIntent);
    }
  }

  /**
   * Works only when the given container is the one currently browsed, because the items are taken
   * from its loaded children. It matches by id, or by title when both ids are empty. The return
   * value means "queued", not that anything was added. Each id is compared with every loaded
   * entry, and an entry counts only when addItem returns true. position is the item count before
   * adding, so it is the index of the first new item.
   */
  public boolean addToPlaylist(final QueueAction action, final String playlistName, final List<String> mediaIds, final String containerId, final String containerName) {
    boolean startPlayback = false;
    final ContainerItem container = browser.getCurrent();
    if (TextUtils.isEmpty(container.getId()) && TextUtils.isEmpty(containerId)
        ? container.getTitle().equals(containerName)
        : container.getId().equals(containerId)) {
      submitBackground(new Runnable() {
        @Override
        public void run() {
          final Playlist playlist = playlistManager.getPlaylist(playlistName);
          if (playlist == null) {
            return;
          }

          // A PLAY into a non-empty list clears and saves it first. The sleep timer is cancelled
          // only when that list had a playing position.
          if (action == QueueAction.PLAY && !playlist.isEmpty()) {
            if (playlist.getPosition() >= 0) {
              setSleepTimer(-1);
            }

            playlist.clear();
            playlist.save(MediaService.this);
            playlistManager.reset();
            if (playlistManager.getCurrentPlaylist().getInfo().equals(playlist.getInfo())) {
              updateNotificationState();
            }
          }

          final int position = playlist.getInfo().getItemCount();
          final Server server = serverList.getSelected();
          final String serverId = (server == null ? null : server.getId());
          final ItemList entries = container.getChildren();
          int nAdded = 0;

          if (entries.size() > 0) {
            for (String id : mediaIds) {
              if (TextUtils.isEmpty(id)) {
                continue;
              }

              for (MediaItem item : entries) {
                if (item.getId().equals(id)
                    && playlist.addItem(new PlaylistItem(serverId, item, container))) {
                  nAdded++;
                }
              }
            }
          }

          if (nAdded > 0) {
            afterPlaylistChange(playlist, position, nAdded, action);
          }
        }
      });

      startPlayback = true;
    }

    return startPlayback;
  }

  /**
   * Saves the playlist and resets the manager. Playback starts for PLAY, or for the current
   * playlist when it was empty before (playlistPosition 0). Example: adding 3 items with ADD to an
   * empty current playlist starts item 0. Starting and the toast are delayed 100 ms on
   * callbackHandler; for a non-current playlist, playPlaylistItem switches to it first.
   */
  private void afterPlaylistChange(final Playlist playlist, final int playlistPosition, final int nItems, final QueueAction action) {
    boolean startPlayback = false;
    playlist.save(MediaService.this);
    playlistManager.reset();

    if (playlistManager.getCurrentPlaylist().getInfo().equals(playlist.getInfo())) {
      updateNotificationState();
      startPlayback = action == QueueAction.PLAY || playlistPosition == 0;
    } else {
      startPlayback = action == QueueAction.PLAY;
    }

    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onPlaylistsChanged();
      }
    });

    if (startPlayback || action == QueueAction.ADD_WITH_TOAST) {
      final PlaylistInfo info = playlist.getInfo();
      final boolean start = startPlayback;
      callbackHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (start) {
            playPlaylistItem(info.toString(), playlistPosition);
          }

          if (action == QueueAction.ADD_WITH_TOAST) {
            Toast.makeText(MediaService.this, getResources().getQuantityString(R.plurals.added_to_playlist, nItems, nItems), Toast.LENGTH_SHORT).show();
          }
        }
      }, 100);
    }
  }

  /**
   * A null item clears the whole list. playChanged becomes true when the playing item is removed,
   * or when a list with a position is cleared. For the current playlist, that stops playback
   * without sending a renderer stop and cancels the sleep timer. A non-current playlist is saved
   * and the manager reset. Listeners are notified after every successful removal.
   */
  private void removeFromPlaylist(final String playlistName, final MediaItem item) {
    submitBackground(new Runnable() {
      @Override
      public void run() {
        boolean playChanged = false;
        Playlist playlist = playlistManager.getPlaylist(playlistName);
        if (playlist == null) {
          return;
        }

        if (item == null) {
          if (playlist.getPosition() >= 0) {
            playChanged = true;
          }

          playlist.clear();
        } else {
          int position = playlist.indexOfItem(item);
          if (playlist.getPosition() == position) {
            playChanged = true;
          }

          if (position < 0 || playlist.removeItem(position) == null) {
            return;
          }
        }

        if (playlistManager.getCurrentPlaylist().getInfo().equals(playlist.getInfo())) {
          if (playChanged) {
            setSleepTimer(-1);
            stopPlayback(false);
          }

          updateNotificationState();
        } else {
          playlist.save(MediaService.this);
          playlistManager.reset();
        }

        notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onPlaylistsChanged();
          }
        });
      }
    });
  }

  /**
   * The shuffle flag is read on the caller's thread, then applied on the executor once with each
   * value of the second argument.
   */
  private void applyShuffle() {
    final boolean doShuffle = playlistManager.getCurrentPlaylist().isShuffle();
    submitBackground(new Runnable() {
      @Override
      public void run() {
        UpnpAvNative.upnpavctrl_random(doShuffle, true);
        UpnpAvNative.upnpavctrl_random(doShuffle, false);
      }
    });
  }

  /**
   * Replaces any earlier timer, so the 10 s countdown starts again. The task captures its own
   * Timer when it is built inside the lock, after the field has been assigned, and it does nothing
   * if a newer timer has replaced it. On firing it stops automatic renderer restoring, makes
   * hasIdleTimer return false, and sends onStop to listeners.
   */
  private void restartIdleTimer() {
    synchronized (this) {
      if (idleTimer != null) {
        idleTimer.cancel();
      }

      idleTimer = new Timer();
      idleTimer.schedule(new TimerTask() {
        final Timer timer = idleTimer;

        @Override
        public void run() {
          synchronized (MediaService.this) {
            if (timer != idleTimer) {
              return;
            }

            recentRenderer = null;
            idleTimer = null;
          }

          notifyListeners(new StateListener() {
            @Override
            public void update(RendererListener listener) {
              listener.onStop();
            }
          });
        }
      }, 10000);
    }
  }

  /**
   * Selects the renderer only when its id equals the first line of the remembered "id\nname".
   * Selection happens on the executor, outside this lock.
   */
  private void restoreRecentRenderer(final Renderer renderer) {
    synchronized (this) {
      if (!TextUtils.isEmpty(recentRenderer)) {
        final String[] params = recentRenderer.split("\n");
        if (params.length > 0 && renderer.getId().equals(params[0])) {
          submitBackground(new Runnable() {
            @Override
            public void run() {
              selectRenderer(renderer.getId());
            }
          });
        }
      }
    }
  }

  /**
   * Each network change removes the pending message and posts a new one, so a burst of changes
   * produces a single resetServices call 1 s after the last one. A weak reference keeps the
   * service collectable.
   */
  private static class RefreshHandler extends Handler implements NetworkMonitor.NetworkChangeListener {
    private WeakReference<MediaService> serviceRef;

    private RefreshHandler(MediaService service) {
      serviceRef = new WeakReference<>(service);
    }

    @Override
    public void onNetworkChanged() {
      removeMessages(1);
      sendMessageDelayed(obtainMessage(1), 1000);
    }

    @Override
    public void handleMessage(Message msg) {
      final MediaService service = serviceRef.get();
      if (service != null) {
        service.resetServices();
      }
    }
  }

  /**
   * Carries the container that was current when a browse request was made. UpnpCallback compares
   * it by identity with the browser's current container to decide whether a deferred request still
   * applies.
   */
  private abstract class ContainerRunnable implements Runnable {
    private ContainerItem container;

    private ContainerRunnable(ContainerItem container) {
      this.container = container;
    }

    private ContainerItem getContainer() {
      return container;
    }
  }

  /**
   * The swap happens under the rendererList lock, and reselecting the same renderer returns false
   * without side effects. On a change the choice is persisted, a Cast route is selected right
   * away, a tracking event names the renderer kind (local when nothing remote is selected), and
   * onRendererChanged cleans up after the old renderer.
   */
  public boolean selectRenderer(final String rendererId) {
    Renderer oldRenderer;
    Renderer newRenderer;
    synchronized (rendererList) {
      oldRenderer = rendererList.getSelected();
      rendererList.select(rendererId);

      newRenderer = rendererList.getSelected();
      if (oldRenderer == newRenderer) {
        return false;
      }
    }

    saveRecentRenderer(newRenderer);

    int eventId = R.string.ga_ev_renderer_local;
    if (newRenderer != null) {
      switch (newRenderer.getType()) {
        case UPNP:
          eventId = R.string.ga_ev_renderer_upnp;
          break;

        case CAST:
          castController.selectRoute(newRenderer.getId());
          eventId = R.string.ga_ev_renderer_cast;
          break;

        default:
          break;
      }
    }

    TrackingHelper.trackEvent(getString(R.string.ga_cat_select_renderer), getString(eventId));
    onRendererChanged(oldRenderer);
    return true;
  }

  /**
   * Requires a play context whose extras contain a URL; without one, playState is cleared. Local
   * playback is stopped first. A selected UPnP or Cast renderer is then driven through its own
   * path. Otherwise local playback starts: on the executor when the caller has a Looper, or inline
   * when it has none, which is the case on the executor's own thread.
   */
  private synchronized void playCurrentMedia() {
    final Bundle bundle = playContext.getExtras();
    final MediaUrl url = MediaUrl.fromBundle(bundle);
    if (bundle == null || url == null) {
      playState = PlaybackState.NOTHING;
      return;
    }

    if (localRenderer.getState().isPlayingOrPaused()) {
      localRenderer.stop();
      wakeLockManager.release();
    }

    Logger.debug(TAG, "playAudio: local renderer state == " + localRenderer.getState());

    if (!localRenderer.getState().isPlaying()) {
      Renderer renderer = rendererList.getSelected();
      if (renderer != null && renderer.getType() == RendererType.UPNP) {
        playOnUpnpRenderer(renderer, url, bundle);
      } else if (renderer != null && renderer.getType() == RendererType.CAST) {
        playOnCastRenderer(renderer, url, bundle);
      } else if (Looper.myLooper() != null) {
        submitBackground(new Runnable() {
          @Override
          public void run() {
            playLocalUrl(url);
          }
        });
      } else {
        playLocalUrl(url);
      }
    } else {
      // Reached only if the local renderer still reports playing after stop(); the request is then
      // abandoned.
      dismissNotification();
      playState = PlaybackState.NOTHING;
    }
  }

  /**
   * Audio focus is required, and a refusal takes the same path as any other failure. On failure
   * the notification is dismissed, position 0 and NOTHING are published, and listeners get
   * onRefresh.
   */
  private synchronized void playLocalUrl(final MediaUrl url) {
    try {
      Logger.debug(TAG, "trying to play url locally.");
      if (!audioFocusHelper.requestFocus()) {
        throw new IllegalStateException(getString(R.string.no_audio_focus));
      }

      localRenderer.loadUrl(url.getUri());
      final Renderer activeRenderer = getActiveRenderer();
      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(activeRenderer.getState(), playState.isPlaying());
          listener.onRendererSelected(activeRenderer);
        }
      });
    } catch (Exception e) {
      Logger.error(TAG, "mediaPlayer exception (url=" + url.getUri() + ")", e);
      dismissNotification();
      final Renderer activeRenderer = getActiveRenderer();
      setPosition(0);
      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onRefresh();
          listener.onStateChanged(PlaybackState.NOTHING, false);
          listener.setPosition(0);
          listener.onRendererSelected(activeRenderer);
        }
      });
      playState = PlaybackState.NOTHING;
    }
  }

  /**
   * Each call advances the renderer by one step, and the REND_* results call back into
   * playCurrentMedia. A fresh start sends a stop (STOP_TO_PLAY). REND_STOP turns that into
   * STOPPED_TO_PLAY, and this method then sends setUrl with the metadata (SET_URL). REND_SETURL
   * success gives URL_SET, and this method then sends play. While the renderer waits in
   * STOP_TO_PLAY or SET_URL, repeated calls send nothing new.
   */
  private synchronized void playOnUpnpRenderer(final Renderer renderer, final MediaUrl url, final Bundle extras) {
    Logger.debug(TAG, "trying to play url on chosen UPNP renderer. (" + renderer.getId() + ")");

    if (renderer.getState() == PlaybackState.URL_SET && url.equals(currentMedia)) {
      // renderer has already url set. Start playback
      renderer.setState(PlaybackState.PLAY);
      UpnpAvNative.upnpavctrl_renderer_play(commandSequence++, renderer.getId());

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(PlaybackState.PLAY, playState.isPlaying());
        }
      });
    } else if (renderer.getState() == PlaybackState.STOPPED_TO_PLAY) {
      // stop has been successful; now set url
      renderer.setState(PlaybackState.SET_URL);
      renderer.clearExtras();

      currentMedia = url;
      UpnpAvNative.upnpavctrl_renderer_setUrl(
          commandSequence++, renderer.getId(), url.getUri(),
          extras.getString("title"), extras.getString("artist"), extras.getString("album"),
          extras.getString("albumart"), extras.getString("genre"), extras.getString("size"),
          extras.getString("duration"), extras.getString("protoinfo"), extras.getString("resolution"),
          extras.getString("date"), 0);

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(PlaybackState.SET_URL, playState.isPlaying());
        }
      });
    } else if (renderer.getState() != PlaybackState.STOP_TO_PLAY && renderer.getState() != PlaybackState.SET_URL) {
      // fresh start: stop the renderer first
      renderer.setState(PlaybackState.STOP_TO_PLAY);
      UpnpAvNative.upnpavctrl_renderer_stop(commandSequence++, renderer.getId());

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(PlaybackState.STOP_TO_PLAY, playState.isPlaying());
        }
      });
    }

    // Listeners always receive the renderer, even when no command was sent.
    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onRendererSelected(renderer);
      }
    });
  }

  /**
   * Handles only images and videos. Active local playback is stopped first. A UPnP renderer goes
   * through playOnVisualRenderer and Cast through playOnCastRenderer. With no remote renderer, a
   * video is handed to listeners as an onEvent to display themselves, and an image is dropped.
   */
  private synchronized void playVisualMedia(final boolean playNext) {
    final Bundle bundle = playContext.getExtras();
    final MediaUrl url = MediaUrl.fromBundle(bundle);
    if (bundle == null || url == null || !url.isImage() && !url.isVideo()) {
      playState = PlaybackState.NOTHING;
      return;
    }

    if (localRenderer.getState().isPlaying()) {
      localRenderer.stop();
      dismissNotification();
      wakeLockManager.release();
    }

    Renderer renderer = rendererList.getSelected();
    if (renderer != null && renderer.getType() == RendererType.UPNP) {
      playOnVisualRenderer(renderer, url, bundle, playNext);
    } else if (renderer != null && renderer.getType() == RendererType.CAST) {
      playOnCastRenderer(renderer, url, bundle);
    } else if (url.isVideo()) {
      playState = PlaybackState.NOTHING;
      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onEvent(url);
        }
      });
    }
  }

  /**
   * Same three-step sequence as playOnUpnpRenderer, but only title, art, protocol info and date
   * are sent, with 1 as the last argument for images and 2 for videos. With ignoreCache set, an
   * image skips the stop step and goes straight to SET_URL.
   */
  private synchronized void playOnVisualRenderer(final Renderer renderer, final MediaUrl url, final Bundle extras, final boolean ignoreCache) {
    Logger.debug(TAG, "trying to play " + (url.isImage() ? "image" : "video") + " on chosen renderer. (" + renderer.getId() + ")");

    if (renderer.getState() == PlaybackState.URL_SET && url.equals(currentMedia)) {
      // renderer has already url set. Start playback
      renderer.setState(PlaybackState.PLAY);
      UpnpAvNative.upnpavctrl_renderer_play(commandSequence++, renderer.getId());

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(PlaybackState.PLAY, playState.isPlaying());
        }
      });
    } else if (renderer.getState() == PlaybackState.STOPPED_TO_PLAY) {
      // stop has been successful; now set url
      renderer.setState(PlaybackState.SET_URL);
      renderer.clearExtras();
      currentMedia = url;
      UpnpAvNative.upnpavctrl_renderer_setUrl(commandSequence++, renderer.getId(), url.getUri(),
          extras.getString("title"), null, null, extras.getString("albumart"),
          null, null, null, extras.getString("protoinfo"),
          null, extras.getString("date"), (url.isImage() ? 1 : 2));

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(PlaybackState.SET_URL, playState.isPlaying());
        }
      });
    } else if (renderer.getState() != PlaybackState.STOP_TO_PLAY && renderer.getState() != PlaybackState.SET_URL) {
      if (ignoreCache && url.isImage()) {
        renderer.setState(PlaybackState.SET_URL);
        renderer.clearExtras();

        currentMedia = url;
        UpnpAvNative.upnpavctrl_renderer_setUrl(
            commandSequence++, renderer.getId(), url.getUri(),
            extras.getString("title"), null, null, extras.getString("albumart"),
            null, null, null, extras.getString("protoinfo"),
            null, extras.getString("date"), (url.isImage() ? 1 : 2));

        notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onStateChanged(PlaybackState.SET_URL, playState.isPlaying());
          }
        });
      } else {
        renderer.setState(PlaybackState.STOP_TO_PLAY);
        UpnpAvNative.upnpavctrl_renderer_stop(commandSequence++, renderer.getId());

        notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onStateChanged(PlaybackState.STOP_TO_PLAY, playState.isPlaying());
          }
        });
      }
    }

    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onRendererSelected(renderer);
      }
    });
  }

  /**
   * Plays only when the renderer's Cast route is the selected route and a playback client exists;
   * otherwise the notification is dismissed, a toast is shown, and playState is left as it was.
   * The renderer is marked PLAY before the request. The result goes to CastPlayCallback for
   * Cast-supported URLs and to PlaybackStatusCallback for the others.
   */
  private synchronized void playOnCastRenderer(final Renderer renderer, final MediaUrl url, final Bundle extras) {
    Logger.debug(TAG, "trying to play url on chosen CAST renderer. (" + renderer.getId() + ")");

    final String selectedId = castController.getSelectedRouteId();
    if (selectedId == null || !renderer.getId().equals(selectedId) || !castController.hasPlaybackClient()) {
      Logger.debug(TAG, "no CAST route or playback client for renderer.");
      dismissNotification();
      Toast.makeText(this, R.string.renderer_no_playback, Toast.LENGTH_SHORT).show();
      return;
    }

    renderer.clearExtras();
    currentMedia = url;

    renderer.setState(PlaybackState.PLAY);
    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onStateChanged(PlaybackState.PLAY, playState.isPlaying());
      }
    });
    castController.play(url, extras,
        url.isChromecastSupported() ? new CastPlayCallback() : new PlaybackStatusCallback(this, url));
  }

  /**
   * Ends one seek gesture: an ACTIVE throttle moves to TRAILING, and audio is unmuted 600 ms after
   * the last release.
   */
  public void onSeekEnd() {
    seekThrottle.release();
  }

  /**
   * Releases the wake lock and publishes position 0. In single mode while looping, it advances
   * through playNextOrPrev and, if that started, gives up audio focus and returns with the
   * notification kept. Otherwise the notification is dismissed and listeners are asked to refresh.
   */
  public void onPlayRequested() {
    wakeLockManager.release();

    final Renderer activeRenderer = getActiveRenderer();
    final PlaybackState state = activeRenderer.getState();
    setPosition(0);
    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onStateChanged(state, false);
        listener.setPosition(0);
        listener.onRendererSelected(activeRenderer);
      }
    });

    if (playContext.isLooping() && playlistManager.getCurrentPlaylist().isSingleMode()) {
      if (playNextOrPrev(false, false)) {
        audioFocusHelper.abandonFocus();
        return;
      }
    }
    dismissNotification();
    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onRefresh();
      }
    });
  }

  /**
   * The three completion handlers reset local playback state and then move forward, back, or to a
   * position. The notification is dismissed only when nothing new started.
   */
  public void onPlayerCompletion() {
    Logger.debug(TAG, "onPlayerCompletion()");

    resetPlaybackState();
    if (!playNextOrPrev(false, false)) {
      dismissNotification();
    }
  }

  public void onCompletionToPrev() {
    Logger.debug(TAG, "onCompletionToPrev()");

    resetPlaybackState();
    if (!playNextOrPrev(false, true)) {
      dismissNotification();
    }
  }

  public void onCompletionToPosition(int position) {
    Logger.debug(TAG, "onCompletionToPosition()");

    resetPlaybackState();
    if (!playPosition(position)) {
      dismissNotification();
    }
  }

  /**
   * Clears playState and the wake lock. getActiveRenderer returns the local renderer, so the stop
   * below applies only to local playback.
   */
  public void resetPlaybackState() {
    playState = PlaybackState.NOTHING;

    wakeLockManager.release();
    final Renderer activeRenderer = getActiveRenderer();
    final PlaybackState state = activeRenderer.getState();
    if (state.isPlayingOrPaused()) {
      localRenderer.stop();
    }

    setPosition(0);
    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onStateChanged(state, false);
        listener.setPosition(0);
        listener.onRendererSelected(activeRenderer);
      }
    });
  }

  /**
   * Resumes local playback and its position timer under the service lock. It resets the seek toast
   * limit and unmutes through the throttle reset, copies the play context's metadata into the
   * local renderer, and shows a notification with the paused flag false.
   */
  public void restartLocalPlayback() {
    wakeLockManager.acquire();

    synchronized (this) {
      localRenderer.play();
      startPositionTimer(false);
    }

    playState = PlaybackState.NOTHING;
    lastSeekToastTime = 0;
    seekThrottle.reset();
    localRenderer.clearExtras();
    localRenderer.addExtras(playContext.getExtras());

    final Renderer activeRenderer = getActiveRenderer();
    setPosition(0);
    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onStateChanged(PlaybackState.PLAYING, playState.isPlaying());
        listener.setPosition(0);
        listener.onRendererSelected(activeRenderer);
      }
    });

    showPlaybackNotification(
        localRenderer.getExtra("title"),
        localRenderer.getExtra("artist"),
        localRenderer.getExtra("albumart"),
        false,
        playlistManager.getCurrentPlaylist().hasNext());
  }

  /**
   * With itemFinished false, a playlist entry that is a container, or any entry in single mode,
   * continues inside its container: looping is turned on and the native side is asked for the next
   * or previous URL, which arrives later as a URL event. Without a play context, the current item
   * is restarted instead. Otherwise the playlist itself steps PREV or NEXT, wrapping to BOTTOM or
   * TOP when repeat is enabled. Example: at the last of 3 items NEXT fails, and with repeat on TOP
   * makes item 0 current. If nothing starts, focus, play context and sleep timer are released.
   */
  private boolean playNextOrPrev(boolean itemFinished, final boolean togglePrev) {
    boolean started = false;
    Logger.debug(TAG, "onNextOrPrev(" + (itemFinished ? "" : "!") + "containerDone, " + (togglePrev ? "" : "!") + "previous)");

    synchronized (playlistManager) {
      final Playlist playlist = playlistManager.getCurrentPlaylist();

      if (!itemFinished) {
        Logger.debug(TAG, "onNextOrPrev: mPlayList(" + (playlist.hasPosition() ? "" : "!") + "hasCurrent, " + (playlist.isSingleMode() ? "" : "!") + "singleMode)");
        if (playlist.hasPosition()) {
          final boolean continueInContainer;
          if (!playlist.isSingleMode()) {
            final PlaylistItem entry = playlist.getCurrentItem();
            Logger.debug(TAG, "onNextOrPrev: item is " + (entry == null ? "null" : entry.getItem().getType().toString()));
            continueInContainer = entry != null && entry.getItem().getType() == MediaType.CONTAINER;
          } else {
            continueInContainer = true;
          }

          if (continueInContainer) {
            if (playContext == PlayContext.EMPTY) {
              Logger.debug(TAG, "onNextOrPrev: no play context, cannot do upnpavctrl_getNextUrl");
              if (!startCurrentItem()) {
                setSleepTimer(-1);
                // started is still false here, so this returns false after the sleep timer has
                // been cancelled.
                return started;
              }
            } else {
              playContext.setLooping(true);
              submitBackground(new Runnable() {
                @Override
                public void run() {
                  Logger.debug(TAG, "onNextOrPrev: upnpavctrl_getNextUrl");
                  UpnpAvNative.upnpavctrl_getNextUrl(!togglePrev, true);
                }
              });
            }
            return true;
          }
        }
      }

      // itemFinished true (from URL_INFO) skips the container branch above, so playback moves on
      // to the next playlist entry.
      boolean switched = playlist.seek(togglePrev ? SeekTarget.PREV : SeekTarget.NEXT);
      if (!switched && loopEnabled) {
        switched = playlist.seek(togglePrev ? SeekTarget.BOTTOM : SeekTarget.TOP);
      }

      if (switched && startCurrentItem()) {
        started = true;
      } else {
        audioFocusHelper.abandonFocus();
        playContext = PlayContext.EMPTY;
        setSleepTimer(-1);
      }
      return started;
    }
  }

  /**
   * Sets the playlist position and starts that item. An invalid position or a failed start
   * releases focus, play context and sleep timer.
   */
  private boolean playPosition(int position) {
    boolean startPlayback = false;
    Logger.debug(TAG, "onNextPosition(" + position + ")");

    if (playlistManager.getCurrentPlaylist().setPosition(position)) {
      startPlayback = startCurrentItem();
    }

    if (!startPlayback) {
      audioFocusHelper.abandonFocus();
      playContext = PlayContext.EMPTY;
      setSleepTimer(-1);
    }

    return startPlayback;
  }

  /**
   * Starting sets the play context and playState PLAYING at once; the URL itself arrives later as
   * a URL event. A single-mode entry whose container is still the browsed one is fetched by object
   * id from the current view. Any other media entry is fetched by server id and item id. A
   * container entry is played as a whole. No current position returns false and gives up audio
   * focus.
   */
  private boolean startCurrentItem() {
    synchronized (playlistManager) {
      final Playlist playlist = playlistManager.getCurrentPlaylist();
      boolean started;

      if (!playlist.hasPosition()) {
        started = false;
        audioFocusHelper.abandonFocus();
      } else {
        final PlaylistItem entry = playlist.getCurrentItem();
        if (entry.getItem().getType() != MediaType.CONTAINER) {
          if (playlist.isSingleMode()) {
            if (browser.getCurrent() != null && entry.getContainer().equals(browser.getCurrent())) {
              started = true;

              playContext = new PlayContext(entry.getServerId(), entry.getContainer());
              playState = PlaybackState.PLAYING;

              submitBackground(new Runnable() {
                @Override
                public void run() {
                  UpnpAvNative.upnpavctrl_getUrl(entry.getItem().getObjectId(), entry.getItem().getType() == MediaType.AUDIO);
                }
              });
              return started;
            }

            Logger.debug(TAG, "Single mode, but not in item's container anymore");
          }

          started = true;

          playContext = new PlayContext(entry.getServerId(), entry.getContainer());
          playState = PlaybackState.PLAYING;

          submitBackground(new Runnable() {
            @Override
            public void run() {
              UpnpAvNative.upnpavctrl_getUrlById(entry.getServerId(), entry.getItem().getId());
            }
          });
        } else {
          started = true;
          final ContainerItem container = (ContainerItem) entry.getItem();
          playContext = new PlayContext(entry.getServerId(), container);
          playState = PlaybackState.PLAYING;

          submitBackground(new Runnable() {
            @Override
            public void run() {
              UpnpAvNative.upnpavctrl_playContainerId(
                  entry.getServerId(), container.getId(), container.getFlags());
            }
          });
        }
      }

      return started;
    }
  }

  /**
   * A false result from setVolume ends the method without notifying. The volume toast is shown
   * only for the selected renderer and only once after each requested change.
   */
  private void onRendererVolume(@Nullable final Renderer renderer, int volume) {
    if (renderer == null || !renderer.setVolume(volume)) {
      return;
    }

    // show the new volume only after a volume change was requested
    if (rendererList.isSelected(renderer) && lastVolumeChangeTime != 0) {
      lastVolumeChangeTime = 0;
      volumeToast.showVolume(volume, renderer.getName());
    }

    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onRendererSelected(renderer);
      }
    });
  }

  /**
   * When a selected renderer reports duration 0 while playing or paused, the "duration" metadata,
   * from the renderer or else from the play context, is parsed and used when it is positive.
   */
  private void onRendererDuration(@Nullable final Renderer renderer, int value) {
    if (renderer == null || !renderer.setDuration(value)) {
      return;
    }

    if (rendererList.isSelected(renderer)) {
      final PlaybackState state = renderer.getState();
      if (renderer.getDuration() == 0 && state.isPlayingOrPaused()) {
        String duration = renderer.getExtra("duration");

        if (TextUtils.isEmpty(duration) && currentMedia != null) {
          duration = playContext.getExtras().getString("duration");
        }

        if (!TextUtils.isEmpty(duration)) {
          Logger.debug(TAG, "onRendererDurationChanged: using duration " + value + " from metadata");
          int seconds = TimeFormatter.parseTime(duration);
          if (seconds > 0) {
            renderer.setDuration(seconds);
          }
        }
      }
    }

    notifyListeners(new StateListener() {
      @Override
      public void update(RendererListener listener) {
        listener.onRendererSelected(renderer);
      }
    });
  }

  /**
   * A changed position re-anchors the extrapolation in PlaybackPositionTask and is published. The
   * first unchanged report only records the poll time. Once a playing UPnP renderer has reported
   * no change for more than 20 s, its transport state is queried, at most once every 20 s.
   * Example: position stuck at 42 with reports every 5 s; the report at about 25 s sends the query
   * and restarts the 20 s window.
   */
  private void onRendererPosition(final Renderer renderer, final int value) {
    if (renderer == null) {
      return;
    }

    final boolean changed = renderer.setPosition(value);
    if (rendererList.isSelected(renderer)) {
      final long now = System.currentTimeMillis();
      if (changed) {
        lastPollTime = now;

        positionTimestamp = now;
        lastKnownPosition = value;
        notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.setPosition(value);
          }
        });
      } else if (lastPollTime <= 0) {
        lastPollTime = now;
      } else if (renderer.getType() == RendererType.UPNP
          && now - lastPollTime > 20 * 1000
          && renderer.getState().isPlaying()) {
        lastPollTime = now;
        UpnpAvNative.upnpavctrl_renderer_getTransportState(commandSequence++, renderer.getId());
      }

      if (changed) {
        notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onRendererSelected(renderer);
          }
        });
      }
    }
  }

  /**
   * Only a failure on the selected renderer counts: a toast at most every 5 s, plus a
   * transport-state query when a UPnP renderer reports a transition error.
   */
  private void onRendererSeekResult(@Nullable Renderer renderer, boolean success, int errorCode) {
    if (!success && renderer != null && rendererList.isSelected(renderer)) {
      final long now = System.currentTimeMillis();
      if (lastSeekToastTime == 0 || now - lastSeekToastTime > 5000) {
        lastSeekToastTime = now;
        Toast.makeText(MediaService.this, R.string.noseek, Toast.LENGTH_SHORT).show();
      }

      if (renderer.getType() == RendererType.UPNP && UpnpAvNative.isRendererTransitionError(errorCode)) {
        UpnpAvNative.upnpavctrl_renderer_getTransportState(commandSequence++, renderer.getId());
      }
    }
  }

  /**
   * Cast position reports are moved onto callbackHandler and applied only while a Cast renderer is
   * selected; routeId is not compared.
   */
  @Override
  public void onPositionChanged(String routeId, final int position, final int duration) {
    callbackHandler.post(new Runnable() {
      @Override
      public void run() {
        final Renderer renderer = rendererList.getSelected();
        if (renderer != null && renderer.getType() == RendererType.CAST) {
          onRendererPosition(renderer, position);
          onRendererDuration(renderer, duration);
        }
      }
    });
  }

  /**
   * Only finished, canceled or error states are handled, and only while the renderer is
   * PLAY_CONFIRMED, PLAYING or PAUSED. If playState was STOPPED, the stop was requested by the
   * user and playback does not advance. Otherwise a non-image item moves on to the next one,
   * keeping the notification if that starts.
   */
  @Override
  public void onPlaybackStatus(Bundle data, String itemId, MediaItemStatus status) {
    boolean dismiss = true;
    final int playbackState = status.getPlaybackState();
    Logger.debug(TAG, "onCastRendererStatusChanged: playback state == " + playbackState);

    final Renderer renderer = rendererList.getSelected();
    if (renderer == null || renderer.getType() != RendererType.CAST) {
      return;
    }

    switch (playbackState) {
      case MediaItemStatus.PLAYBACK_STATE_FINISHED:
      case MediaItemStatus.PLAYBACK_STATE_CANCELED:
      case MediaItemStatus.PLAYBACK_STATE_ERROR: {
        if (renderer.getState() != PlaybackState.PLAY_CONFIRMED && renderer.getState() != PlaybackState.PLAYING
            && renderer.getState() != PlaybackState.PAUSED) {
          break;
        }

        final boolean wasStopping = playState == PlaybackState.STOPPED;
        playState = PlaybackState.NOTHING;
        // The non-short-circuit | makes all three setters run; the listeners are notified only
        // when at least one value changed.
        if (renderer.setState(PlaybackState.NOTHING) | renderer.setPosition(0) | renderer.setDuration(0)) {
          final PlaybackState state = renderer.getState();
          notifyListeners(new StateListener() {
            @Override
            public void update(RendererListener listener) {
              listener.onStateChanged(state, wasStopping);
              listener.setPosition(0);
            }
          });
          notifyListeners(new StateListener() {
            @Override
            public void update(RendererListener listener) {
              listener.onRendererSelected(renderer);
            }
          });
        } else {
          dismiss = false;
        }

        wakeLockManager.release();
        // currentMedia is dereferenced here without a null check; the branch is reached for any
        // non-user stop of a Cast renderer in one of the three states above.
        if (!wasStopping && !currentMedia.isImage()) {
          Logger.debug(TAG, "handling stop cast event cause we are in playing or paused state yet.");
          if (playNextOrPrev(false, false)) {
            dismiss = false;
          }
        }

        if (dismiss) {
          dismissNotification();
        }
        break;
      }

      default:
        break;
    }
  }

  @Override
  public void onRouteAdded(MediaRouter.RouteInfo info) {
    final String id = info.getId();
    Logger.info(TAG, "cast event: found \"" + id + "\"");
    // A found route becomes a CAST renderer with its route volume. The remembered renderer is
    // restored 100 ms later on callbackHandler.
    final Renderer renderer = rendererList.addOrUpdate(RendererType.CAST, id, info.getName(), info.getDescription(), null);
    if (renderer != null) {
      renderer.setVolume(CastRenderer.getVolume(info));
      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onRendererAdded(renderer);
        }
      });
      callbackHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          restoreRecentRenderer(renderer);
        }
      }, 100);
    }
  }

  /**
   * Losing the selected route goes through onRendererChanged, which cleans up its playback before
   * listeners hear of the removal.
   */
  @Override
  public void onRouteRemoved(MediaRouter.RouteInfo info) {
    final String id = info.getId();
    Logger.info(TAG, "lost cast route: \"" + id + "\"");
    final Renderer current = rendererList.getSelected();
    final Renderer renderer = rendererList.remove(id);
    if (renderer != null) {
      if (renderer.equals(current)) {
        onRendererChanged(renderer);
      }

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onRendererRemoved(renderer);
        }
      });
    }
  }

  @Override
  public void onRouteSelected(MediaRouter.RouteInfo info) {
  }

  /**
   * When the selected renderer's route is unselected elsewhere, the selection is cleared and the
   * renderer treated as the old one.
   */
  @Override
  public void onRouteUnselected(MediaRouter.RouteInfo info) {
    final String id = info.getId();
    final Renderer renderer = rendererList.getSelected();
    if (renderer != null && info.getId().equals(renderer.getId())) {
      Logger.info(TAG, "current renderer's cast route has been unselected: \"" + id + "\"");
      rendererList.select(null);
      onRendererChanged(renderer);
    }
  }

  @Override
  public void onRouteVolumeChanged(MediaRouter.RouteInfo info) {
    final int volume = CastRenderer.getVolume(info);
    Logger.debug(TAG, "cast event: volume is " + volume);
    onRendererVolume(rendererList.findById(info.getId()), volume);
  }

  /**
   * Mute wins over ducking: 0.0 while muted, 0.1 while ducking, 1.0 otherwise.
   */
  private void updateVolume() {
    if (muted) {
      localRenderer.setVolume(0.0f);
    } else if (audioFocusHelper.isDucking()) {
      localRenderer.setVolume(0.1f);
    } else {
      localRenderer.setVolume(1.0f);
    }
  }

  /**
   * A running task of the same kind is kept, so repeated calls do not restart it. Switching kinds
   * cancels the old Timer, clears the anchor and poll time, and runs the new task at once. Each
   * task schedules its successor on the same Timer.
   */
  private void startPositionTimer(boolean usePlaybackPosition) {
    if (positionTask != null) {
      final Class<?> taskType = usePlaybackPosition ? PlaybackPositionTask.class : LocalPositionTask.class;
      if (positionTask.getClass().equals(taskType)) {
        return;
      }
    }

    if (positionTimer != null) {
      positionTimer.cancel();
    }

    lastKnownPosition = 0;
    positionTimestamp = 0;
    lastPollTime = 0;

    positionTimer = new Timer();
    positionTask = usePlaybackPosition ? new PlaybackPositionTask() : new LocalPositionTask();
    positionTimer.schedule(positionTask, 0);
  }

  /**
   * Anchors extrapolation: the given seconds at the current wall-clock time.
   */
  private void setPosition(int position) {
    lastKnownPosition = position;
    positionTimestamp = System.currentTimeMillis();
  }

  /**
   * focusState mirrors the last focus value and starts as LOSS. requestFocus asks the system only
   * from LOSS, so during a transient loss it returns false without asking. A transient loss pauses
   * local playback and sets resumeOnFocusGain, and GAIN then resumes it. A full loss stops it.
   * Ducking only lowers the volume. Every handled change reapplies the volume.
   */
  private class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager audioManager = null;
    private int focusState = AudioManager.AUDIOFOCUS_LOSS;
    private boolean resumeOnFocusGain = false;

    private AudioFocusHelper(Context context) {
      audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private boolean isDucking() {
      return focusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
    }

    private boolean requestFocus() {
      if (focusState == AudioManager.AUDIOFOCUS_LOSS) {
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
            this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
          resumeOnFocusGain = false;
          focusState = AudioManager.AUDIOFOCUS_GAIN;
        } else {
          Toast.makeText(MediaService.this, R.string.no_audio_focus, Toast.LENGTH_SHORT).show();
        }
      }
      return focusState == AudioManager.AUDIOFOCUS_GAIN;
    }

    /**
     * Returns false when focus is already LOSS. Otherwise it releases focus, forgets any pending
     * resume, and restores the volume.
     */
    private boolean abandonFocus() {
      if (focusState != AudioManager.AUDIOFOCUS_LOSS) {
        resumeOnFocusGain = false;
        audioManager.abandonAudioFocus(this);
        focusState = AudioManager.AUDIOFOCUS_LOSS;

        updateVolume();
        return true;
      }
      return false;
    }

    @Override
    public void onAudioFocusChange(int newFocus) {
      boolean update = true;
      switch (newFocus) {
        case AudioManager.AUDIOFOCUS_GAIN:
          focusState = newFocus;
          if (resumeOnFocusGain && localRenderer.getState().isPaused()) {
            togglePause();
          }

          resumeOnFocusGain = false;
          break;

        case AudioManager.AUDIOFOCUS_LOSS:
          focusState = newFocus;
          if (localRenderer.getState().isPlayingOrPaused()) {
            stopPlayback(true);
          }

          resumeOnFocusGain = false;
          break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          focusState = newFocus;
          if (localRenderer.getState().isPlaying()) {
            if (togglePause()) {
              resumeOnFocusGain = true;
            }
          }
          break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          focusState = newFocus;
          break;

        default:
          update = false;
          break;
      }

      if (update) {
        updateVolume();
      }
    }
  }

  /**
   * Estimates a remote renderer's position between reports. It ends (returns -1) when nothing
   * remote is selected or playback is not playing. With an anchor, once 1 s or more has passed and
   * the anchor is less than 7 s ahead of the renderer's own position, it publishes the anchor plus
   * whole elapsed seconds. publishPosition re-anchors, so each publish counts from there. Example:
   * anchor 42 at T, run at T+1300 publishes 43 and waits 1200 - 300 = 900 ms.
   */
  private class PlaybackPositionTask extends PositionTimerTask {
    @Override
    public PositionTimerTask nextTask() {
      return new PlaybackPositionTask();
    }

    @Override
    public long computeDelay() {
      long delay = -1;

      final Renderer renderer = rendererList.getSelected();
      if (renderer == null || !renderer.getState().isPlaying()) {
        return delay;
      }

      if (positionTimestamp > 0) {
        long curTime = System.currentTimeMillis();
        int elapsed = (int) (curTime - positionTimestamp);
        if (elapsed >= 1000 && lastKnownPosition - renderer.getPosition() < 7) {
          // estimate playback position based on last known position and elapsed time
          currentPosition = lastKnownPosition + elapsed / 1000;
          publishPosition(currentPosition);
        }

        // Aims the next run about 200 ms past the next whole second since the anchor, so the
        // estimate advances one second per tick.
        delay = 1200 - elapsed % 1000;
      } else {
        // Without an anchor (just after startPositionTimer), it republishes the last value, or 0
        // when the renderer reports 0, and checks again in 1200 ms.
        if (renderer.getPosition() == 0) {
          currentPosition = 0;
        }

        publishPosition(currentPosition);
        delay = 1200;
      }

      // Each Cast tick asks the route for a fresh position report, which comes back through
      // onPositionChanged.
      if (delay > 0 && renderer.getType() == RendererType.CAST) {
        castController.reportPlaybackPosition();
      }
      return delay;
    }
  }

  /**
   * Runs only while nothing remote is selected and the local renderer is not idle. A position is
   * published only when updatePosition reports a change. A pause returns -1 and ends the chain;
   * resuming through togglePause starts it again.
   */
  private class LocalPositionTask extends PositionTimerTask {
    @Override
    public PositionTimerTask nextTask() {
      return new LocalPositionTask();
    }

    @Override
    public long computeDelay() {
      long delay = -1;

      if (rendererList.getSelected() == null) {
        final PlaybackState state = localRenderer.getState();
        if (!state.isIdle()) {
          if (localRenderer.updatePosition()) {
            publishPosition(localRenderer.getPosition());
          }

          if (state.isPlaying()) {
            delay = 1010 - localRenderer.getPosition() % 1000;
          }
        }
      }
      return delay;
    }
  }

  /**
   * A task runs only while it is the current positionTask, so tasks left on a replaced Timer do
   * nothing. A non-negative delay schedules the successor; a negative one clears both fields, so
   * the next startPositionTimer creates a new Timer.
   */
  private abstract class PositionTimerTask extends TimerTask {
    @Override
    public void run() {
      if (positionTask == null || positionTask != this) {
        return;
      }

      final long newDelay = computeDelay();
      if (newDelay >= 0) {
        positionTask = nextTask();
        positionTimer.schedule(positionTask, newDelay);
      } else {
        positionTimer = null;
        positionTask = null;
      }
    }

    /**
     * Re-anchors extrapolation at the published value and sends it to listeners.
     */
    protected void publishPosition(final int value) {
      setPosition(value);
      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.setPosition(value);
        }
      });
    }

    public abstract PositionTimerTask nextTask();

    public abstract long computeDelay();
  }

  /**
   * Mutes local audio during bursts of seeks. IDLE moves to PREPARE on the first trigger. A second
   * trigger within 250 ms mutes and enters ACTIVE, and further triggers restart the 2 s ACTIVE
   * window. A release moves ACTIVE to TRAILING, and another trigger there returns to ACTIVE. Audio
   * is unmuted when ACTIVE passes 2 s without a trigger, or 600 ms after the last release in
   * TRAILING.
   */
  private static class ThrottleHandler extends Handler {
    private enum ThrottleState {IDLE, PREPARE, ACTIVE, TRAILING}

    private static int MSG_THROTTLE = 1;
    private static long PREPARE_WINDOW = 250;
    private static long TRAILING_WINDOW = 600;
    private static long ACTIVE_WINDOW = 2000;

    private WeakReference<MediaService> serviceRef;
    private ThrottleState state = ThrottleState.IDLE;
    private long windowStart = 0;
    private long lastEventTime = 0;

    private ThrottleHandler(MediaService service) {
      serviceRef = new WeakReference<>(service);
    }

    /**
     * The delay runs until the current window ends, kept between 10 ms and the window length; IDLE
     * schedules nothing. Example: TRAILING with windowStart 100 at now 700 gives 0, raised to 10,
     * so the handler checks every 10 ms until the window has passed.
     */
    private synchronized void scheduleMessage(long now) {
      long delay = 0;

      switch (state) {
        case ACTIVE:
          delay = windowStart + ACTIVE_WINDOW - now;
          if (delay < 10) {
            delay = 10;
          }

          if (delay > ACTIVE_WINDOW) {
            delay = ACTIVE_WINDOW;
          }
          break;

        case TRAILING:
          delay = windowStart + TRAILING_WINDOW - now;
          if (delay < 10) {
            delay = 10;
          }

          if (delay > TRAILING_WINDOW) {
            delay = TRAILING_WINDOW;
          }
          break;

        case PREPARE:
          delay = windowStart + PREPARE_WINDOW - now;
          if (delay < 10) {
            delay = 10;
          }

          if (delay > PREPARE_WINDOW) {
            delay = PREPARE_WINDOW;
          }
          break;

        case IDLE:
          break;
      }

      if (delay > 0) {
        sendMessageDelayed(obtainMessage(MSG_THROTTLE), delay);
      }
    }

    @Override
    public synchronized void handleMessage(Message msg) {
      // Each message either closes the window that has expired or does nothing, and then
      // reschedules. Example: ACTIVE from a trigger at 100, release at 300: messages wait until
      // 300 + 600 = 900 has passed, then unmute and go IDLE.
      final long now = System.currentTimeMillis();
      switch (state) {
        case IDLE:
          break;

        case ACTIVE:
          if (windowStart + ACTIVE_WINDOW < now) {
            removeMessages(MSG_THROTTLE);
            // State moves to IDLE only when the unmute succeeded; with the service collected, the
            // state stays and keeps rescheduling.
            if (applyMute(false)) {
              state = ThrottleState.IDLE;
            }
          }
          break;

        case PREPARE:
          if (windowStart + PREPARE_WINDOW < now) {
            removeMessages(MSG_THROTTLE);
            state = ThrottleState.IDLE;
          }
          break;

        case TRAILING:
          if (windowStart <= lastEventTime) {
            if (lastEventTime + TRAILING_WINDOW < now) {
              // trailing phase completed
              removeMessages(MSG_THROTTLE);
              if (applyMute(false)) {
                state = ThrottleState.IDLE;
              }
            }
          }
          break;
      }

      scheduleMessage(now);
    }

    /**
     * Returns false once the service has been collected, leaving the throttle state unchanged.
     */
    private boolean applyMute(boolean muted) {
      final MediaService service = serviceRef.get();
      if (service != null) {
        service.muted = muted;
        service.updateVolume();
        return true;
      }
      return false;
    }

    /**
     * Unmutes only from ACTIVE or TRAILING, the only states in which trigger can have muted.
     */
    private synchronized void reset() {
      removeMessages(MSG_THROTTLE);

      if (state == ThrottleState.ACTIVE || state == ThrottleState.TRAILING) {
        applyMute(false);
      }

      state = ThrottleState.IDLE;
      windowStart = 0;
    }

    private synchronized void trigger() {
      removeMessages(MSG_THROTTLE);

      final long now = System.currentTimeMillis();
      switch (state) {
        case IDLE:
          state = ThrottleState.PREPARE;
          break;

        case PREPARE:
          // A second trigger after the 250 ms window closes has passed goes back to IDLE instead
          // of muting; windowStart is still updated below.
          if (windowStart + PREPARE_WINDOW > now && applyMute(true)) {
            // second trigger within the prepare window -> enter active phase
            state = ThrottleState.ACTIVE;
          } else {
            state = ThrottleState.IDLE;
          }
          break;

        case TRAILING:
          state = ThrottleState.ACTIVE;
          break;

        case ACTIVE:
          // still active -> extend window
          break;
      }

      windowStart = now;
      scheduleMessage(now);
    }

    private synchronized void release() {
      removeMessages(MSG_THROTTLE);
      final long now = System.currentTimeMillis();
      if (state == ThrottleState.ACTIVE) {
        // first release after active -> enter trailing phase
        state = ThrottleState.TRAILING;
      }
      lastEventTime = now;
      scheduleMessage(now);
    }
  }

  /**
   * Receives native UPnP callbacks and events. A weak reference lets the service be collected, and
   * every callback returns early once it is gone.
   */
  private static class UpnpCallback extends UpnpAvServiceHandler {
    private WeakReference<MediaService> serviceRef;

    private UpnpCallback(MediaService service) {
      serviceRef = new WeakReference<>(service);
    }

    /**
     * Initialises debug settings on the executor; a null Future means the service is already
     * shutting down, so nothing else starts. Shuffle is applied, and Cast routes are refreshed
     * when a renderer is remembered. Ten seconds later the idle timer restarts, searches run over
     * stored URLs only, and network monitoring begins.
     */
    @Override
    public void onInit(boolean success) {
      if (!success) {
        Logger.error(TAG, "error initializing native libs");
        return;
      }

      final MediaService service = serviceRef.get();
      if (service == null) {
        return;
      }

      final Future<?> future = service.submitBackground(new Runnable() {
        @Override
        public void run() {
          service.debugSettings.initialize(service);
        }
      });

      if (future == null) {
        Logger.debug(TAG, "initialized native libs: service already terminating");
        return;
      }

      service.applyShuffle();
      if (!TextUtils.isEmpty(service.recentRenderer)) {
        post(new Runnable() {
          @Override
          public void run() {
            service.castController.refreshRoutes();
          }
        });
      }

      postDelayed(new Runnable() {
        @Override
        public void run() {
          service.restartIdleTimer();
          service.startServerSearch(true);
          service.startRendererSearch(true);
          NetworkMonitor.getInstance(service).register(service.refreshHandler);
        }
      }, 10000);
    }

    @Override
    public void onView2(final int handle, final String title, final String containerId, final int totalCount, final int start, final ViewItem[] items, final UpnpAvNative.UpnpAvStatus status) {
      Logger.debug(TAG, "onView() - status == " + status + ", start == " + start + ", count == " + (items == null ? "null" : (Object) items.length) + ", total == " + totalCount);

      final MediaService service = serviceRef.get();
      if (service == null) {
        return;
      }

      // While a deferred browse request waits for the container that is on screen, this view
      // result is ignored; the request runs 200 ms later unless something cleared it in the
      // meantime.
      if (service.pendingRequest != null && service.browser.isContainerShown() && service.browser.getCurrent() == service.pendingRequest.getContainer()) {
        postDelayed(new Runnable() {
          @Override
          public void run() {
            if (service.pendingRequest != null) {
              Logger.debug(TAG, "onView: execute FutureRequest now");
              service.submitBackground(service.pendingRequest);
              service.pendingRequest = null;
            }
          }
        }, 200);
        return;
      }

      // Errors other than NO_MEDIASERVER go to onViewError2. Otherwise the page is passed to the
      // browser, and listeners are told its start index only when the browser accepts it.
      if (status != UpnpAvNative.UpnpAvStatus.OK && status != UpnpAvNative.UpnpAvStatus.NO_MEDIASERVER) {
        onViewError2(status);
      } else if (service.browser.onContainerLoading2(handle, title, containerId, totalCount, start, items)) {
        service.onContainerUpdated(start);
      }
    }

    /**
     * Same deferred-request handling as onView2. If the browser was loading and cancels, the
     * container is republished, with a toast when the status is EMPTY; otherwise listeners are
     * told to refresh from index 0.
     */
    @Override
    public void onViewError2(final UpnpAvNative.UpnpAvStatus status) {
      Logger.debug(TAG, "onViewError() - status: " + status);

      final MediaService service = serviceRef.get();
      if (service == null) {
        return;
      }

      if (service.pendingRequest != null && service.browser.isContainerShown() && service.browser.getCurrent() == service.pendingRequest.getContainer()) {
        postDelayed(new Runnable() {
          @Override
          public void run() {
            if (service.pendingRequest != null) {
              Logger.debug(TAG, "onViewError: execute FutureRequest now");
              service.submitBackground(service.pendingRequest);
              service.pendingRequest = null;
            }
          }
        }, 200);
        return;
      }

      if (service.browser.cancelLoading()) {
        service.onContainerChanged();

        if (status == UpnpAvNative.UpnpAvStatus.EMPTY) {
          Toast.makeText(service, R.string.no_content, Toast.LENGTH_SHORT).show();
        }
      } else {
        service.onContainerUpdated(0);
      }
    }

    /**
     * A null result from addOrUpdate ends the method without a listener update. While no server is
     * selected, the first server in the list is selected, and onServerChanged starts browsing it.
     */
    @Override
    public void onServerFound(final String id, final String name, final String description, final String address, final int isFritzBox) {
      final MediaService service = serviceRef.get();
      if (service == null) {
        return;
      }

      Logger.info(TAG, "server event: found ");
      final Server server = service.serverList.addOrUpdate(id, name, description, address, isFritzBox);
      if (server != null) {
        service.notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onServerAdded(server);
          }
        });

        if (service.serverList.getSelected() == null) {
          final ArrayList<Server> servers = service.serverList.getServers();
          if (!servers.isEmpty()) {
            service.serverList.select(servers.get(0).getId());
            service.onServerChanged();
          }
        }
      }
    }

    /**
     * Removing the selected server triggers onServerChanged before listeners hear of the removal;
     * with no server left selected, the browser goes back to the empty context.
     */
    @Override
    public void onServerLost(final String id) {
      final MediaService service = serviceRef.get();
      if (service == null) {
        return;
      }

      Logger.info(TAG, "server event: lost");

      final Server current = service.serverList.getSelected();
      final Server server = service.serverList.remove(id);
      if (server != null) {
        if (server.equals(current)) {
          service.onServerChanged();
        }

        service.notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onServerRemoved(server);
          }
        });
      }
    }

    /**
     * A new UPnP renderer may be auto-selected as the remembered one, and its volume is queried so
     * changeRendererVolume has a starting value.
     */
    @Override
    public void onRendererFound(final String id, final String name, final String description, final String address) {
      final MediaService service = serviceRef.get();
      if (service == null) {
        return;
      }

      Logger.info(TAG, "renderer event: found ");
      final Renderer renderer = service.rendererList.addOrUpdate(RendererType.UPNP, id, name, description, address);
      if (renderer != null) {
        service.notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onRendererAdded(renderer);
          }
        });
        service.restoreRecentRenderer(renderer);

        service.submitBackground(new Runnable() {
          @Override
          public void run() {
            UpnpAvNative.upnpavctrl_renderer_getVolume(service.commandSequence++, renderer.getId());
          }
        });
      }
    }

    /**
     * Losing the selected renderer goes through onRendererChanged before the removal is announced.
     */
    @Override
    public void onRendererLost(final String id) {
      final MediaService service = serviceRef.get();
      if (service == null) {
        return;
      }

      Logger.info(TAG, "renderer event: lost");

      Renderer current = service.rendererList.getSelected();
      final Renderer renderer = service.rendererList.remove(id);
      if (renderer != null) {
        if (renderer.equals(current)) {
          service.onRendererChanged(renderer);
        }

        service.notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onRendererRemoved(renderer);
          }
        });
      }
    }

    @Override
    public void handleMessage(Message msg) {
      final MediaService service = serviceRef.get();
      if (service == null) {
        return;
      }

      final Bundle data = msg.getData();
      // The event kind is the ordinal of UpnpAvEvent stored under "message"; the other keys depend
      // on the event.
      final UpnpAvNative.UpnpAvEvent event = UpnpAvNative.UpnpAvEvent.values()[data.getInt("message")];
      switch (event) {
        case URL: {
          final MediaUrl url = MediaUrl.fromBundle(data);
          Logger.debug(TAG, "handling URL: " + url);

          // A URL with no play context, for example after a stop, is ignored.
          if (service.playContext == PlayContext.EMPTY) {
            Logger.debug(TAG, "  no play context");
            break;
          }

          service.playContext.setExtras(data);

          MediaItem2 item = null;
          // The bundle becomes the play context's extras; a missing title is filled from the
          // matching browsed item.
          if (TextUtils.isEmpty(data.getString("title"))) {
            item = service.playContext.getItemByUrl();
            if (item != null) {
              data.putString("title", item.getTitle());
              service.playContext.setExtras(data);
            }
          }

          synchronized (service.playlistManager) {
            final Playlist playlist = service.playlistManager.getCurrentPlaylist();
            // In single mode while looping, the native side may move to a different item in the
            // same container. The playlist is then replaced by that item, so its single entry
            // follows what is actually playing.
            if (service.playContext.isLooping() && playlist.hasPosition() && playlist.isSingleMode()) {
              final PlaylistItem entry = playlist.getCurrentItem();
              if (entry.getItem().getType() != MediaType.CONTAINER) {
                if (item == null) {
                  item = service.playContext.getItemByUrl();
                }

                // follow the played item in single mode
                if (item != null && entry.getContainer() != null
                    && !entry.getItem().equals(item) && item.getParentId().equals(entry.getContainer().getId())) {
                  playlist.clear();
                  playlist.addItem(new PlaylistItem(service.playContext.getServerId(), item, entry.getContainer()));
                }
              }
            }
          }

          if (url != null && (url.isVideo() || url.isImage())) {
            service.playVisualMedia(false);
          } else {
            service.playCurrentMedia();
          }
        }
        break;

        case URL_INFO:
          Logger.debug(TAG, "handling URL_INFO: " + data.getInt("info"));
          // Info codes 1 and 3 step forward and 2 steps back, each with itemFinished true, and
          // each shows its own toast when nothing further can be started.
          switch (data.getInt("info")) {
            case 1:
              if (!service.playNextOrPrev(true, false)) {
                Toast.makeText(service, R.string.toplay_end, Toast.LENGTH_SHORT).show();
              }
              break;

            case 2:
              if (!service.playNextOrPrev(true, true)) {
                Toast.makeText(service, R.string.toplay_begin, Toast.LENGTH_SHORT).show();
              }
              break;

            case 3:
              if (!service.playNextOrPrev(true, false)) {
                Toast.makeText(service, R.string.no_media_content, Toast.LENGTH_SHORT).show();
              }
              break;

            default:
              break;
          }
          break;

        // Only an actual change to PLAYING is handled. For the selected renderer, the remote
        // position timer starts and the notification is shown unpaused. Notification text comes
        // from the renderer's own metadata when this service did not start the playback (not
        // resuming, not looping, no start pending) or currentMedia is null; currentMedia is then
        // cleared and the wake lock released. Otherwise it comes from the play context.
        case REND_PLAYING: {
          Logger.debug(TAG, "renderer event: playing");
          final Renderer renderer = service.rendererList.findById(data.getString("renderer"));
          if (renderer == null) {
            break;
          }

          final boolean onPause = renderer.getState() == PlaybackState.PAUSED;
          if (renderer.setState(PlaybackState.PLAYING)) {
            if (service.rendererList.isSelected(renderer)) {
              service.startPositionTimer(true);
              service.notifyListeners(new StateListener() {
                @Override
                public void update(RendererListener listener) {
                  listener.onStateChanged(PlaybackState.PLAYING, service.playState.isPlaying());
                }
              });

              String title = null, artist = null, artUrl = null;
              // Precedence reads as (!onPause && !looping && !playing) || currentMedia == null.
              if (!onPause && !service.playContext.isLooping() && !service.playState.isPlaying() || service.currentMedia == null) {
                Logger.debug(TAG, "not playing my title (anymore)");
                title = renderer.getExtra("title");
                artist = renderer.getExtra("artist");
                artUrl = renderer.getExtra("albumart");

                service.currentMedia = null;
                service.wakeLockManager.release();
              } else {
                final Bundle bundle = service.playContext.getExtras();
                if (bundle != null) {
                  title = bundle.getString("title");
                  artist = bundle.getString("artist");
                  artUrl = bundle.getString("albumart");
                }
              }

              final MediaUrl url = MediaUrl.fromBundle(service.playContext.getExtras());
              Logger.debug(TAG, "url: " + url);
              if (url == null || !url.isImage()) {
                service.showPlaybackNotification(
                    title, artist, artUrl, false, service.playlistManager.getCurrentPlaylist().hasNext());
              }

              if (service.playState.isPlaying()) {
                service.playState = PlaybackState.NOTHING;
              }

              // After a resume, the anchor time is reset so the extrapolation does not count the
              // paused interval.
              if (onPause && service.positionTimestamp > 0) {
                service.positionTimestamp = System.currentTimeMillis();
              }

              service.lastSeekToastTime = 0;
              // A volume of -1 means unknown; it is queried so volume changes become possible.
              if (renderer.getVolume() == -1) {
                service.submitBackground(new Runnable() {
                  @Override
                  public void run() {
                    UpnpAvNative.upnpavctrl_renderer_getVolume(service.commandSequence++, renderer.getId());
                  }
                });
              }
            }

            service.notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onRendererSelected(renderer);
              }
            });
          }
        }
        break;

        // Only an actual change to PAUSED is handled. The paused notification uses the same
        // metadata source rule as REND_PLAYING, and listeners learn whether this service requested
        // the pause.
        case REND_PAUSED: {
          Logger.debug(TAG, "renderer event: paused");
          final Renderer renderer = service.rendererList.findById(data.getString("renderer"));
          if (renderer == null || !renderer.setState(PlaybackState.PAUSED)) {
            break;
          }

          if (service.rendererList.isSelected(renderer)) {
            String title = null, artist = null, artUrl = null;
            if (service.currentMedia == null) {
              title = renderer.getExtra("title");
              artist = renderer.getExtra("artist");
              artUrl = renderer.getExtra("albumart");
            } else {
              final Bundle bundle = service.playContext.getExtras();
              if (bundle != null) {
                title = bundle.getString("title");
                artist = bundle.getString("artist");
                artUrl = bundle.getString("albumart");
              }
            }

            final MediaUrl url = MediaUrl.fromBundle(service.playContext.getExtras());
            Logger.debug(TAG, "url: " + url);
            if (url == null || !url.isImage()) {
              service.showPlaybackNotification(
                  title, artist, artUrl, true, service.playlistManager.getCurrentPlaylist().hasNext());
            }

            renderer.setState(PlaybackState.PAUSED);
            service.notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onStateChanged(PlaybackState.PAUSED, service.playState == PlaybackState.PAUSED);
              }
            });
            if (service.playState == PlaybackState.PAUSED) {
              service.playState = PlaybackState.NOTHING;
            }
          }

          service.notifyListeners(new StateListener() {
            @Override
            public void update(RendererListener listener) {
              listener.onRendererSelected(renderer);
            }
          });
        }
        break;

        // The selected renderer loses its media and wake lock. All three setters run because of
        // the non-short-circuit |, and listeners are notified when any of the values changed.
        case NO_MEDIA: {
          Logger.debug(TAG, "renderer event: no media present");
          final Renderer renderer = service.rendererList.findById(data.getString("renderer"));
          if (renderer == null) {
            break;
          }

          if (service.rendererList.isSelected(renderer)) {
            service.playState = PlaybackState.NOTHING;
            service.currentMedia = null;
            service.wakeLockManager.release();
          }

          if (renderer.setState(PlaybackState.NOTHING) | renderer.setPosition(0) | renderer.setDuration(0)) {
            if (service.rendererList.isSelected(renderer)) {
              service.dismissNotification();

              service.setPosition(0);
              final PlaybackState state = renderer.getState();
              service.notifyListeners(new StateListener() {
                @Override
                public void update(RendererListener listener) {
                  listener.onStateChanged(state, false);
                  listener.setPosition(0);
                }
              });
            }

            service.notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onRendererSelected(renderer);
              }
            });
          }
        }
        break;

        // Handled only when stopping from PLAY_CONFIRMED, PLAYING or PAUSED. With the service's
        // own media loaded, the renderer goes to URL_SET, so the same URL can be played again
        // without setting it a second time.
        case REND_STOPPED: {
          Logger.debug(TAG, "renderer event: stopped");
          final Renderer renderer = service.rendererList.findById(data.getString("renderer"));
          if (renderer == null || renderer.getState() != PlaybackState.PLAY_CONFIRMED
              && renderer.getState() != PlaybackState.PLAYING && renderer.getState() != PlaybackState.PAUSED) {
            break;
          }

          int dismiss = 0;
          boolean wasStopping = false;
          boolean hasMedia = false;

          if (service.rendererList.isSelected(renderer)) {
            hasMedia = service.currentMedia != null;
            wasStopping = service.playState == PlaybackState.STOPPED;
            service.playState = PlaybackState.NOTHING;
          }

          final boolean onPause = renderer.getState() == PlaybackState.PAUSED;
          if (renderer.setState(hasMedia ? PlaybackState.URL_SET : PlaybackState.NOTHING) | renderer.setPosition(0) | renderer.setDuration(0)) {
            if (service.rendererList.isSelected(renderer)) {
              dismiss = 1;

              final PlaybackState state = renderer.getState();
              final boolean stopping = wasStopping;
              service.notifyListeners(new StateListener() {
                @Override
                public void update(RendererListener listener) {
                  listener.onStateChanged(state, stopping);
                  listener.setPosition(0);
                }
              });
            }

            service.notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onRendererSelected(renderer);
              }
            });
          }

          if (service.rendererList.isSelected(renderer)) {
            service.wakeLockManager.release();
          }

          // Playback moves on only when the service's own non-image item ended by itself: no user
          // stop and not paused before. The notification is kept if the next item starts.
          if (hasMedia && !wasStopping && !onPause && !service.currentMedia.isImage()) {
            Logger.debug(TAG, "handling stop audio event cause we are in playing or paused state yet.");
            if (service.playNextOrPrev(false, false)) {
              dismiss = 0;
            }
          }

          if (dismiss != 0) {
            service.dismissNotification();
          }
        }
        break;

        case REND_VOLUME: {
          final int volume = data.getInt("volume");
          Logger.debug(TAG, "renderer event: volume is " + volume);
          service.onRendererVolume(service.rendererList.findById(data.getString("renderer")), volume);
        }
        break;

        // Metadata is merged into the renderer's extras; listeners are notified only when
        // addExtras reports a change.
        case REND_METADATA: {
          Logger.debug(TAG, "renderer event: metadata");
          final Renderer renderer = service.rendererList.findById(data.getString("renderer"));
          if (renderer != null && renderer.addExtras(data)) {
            service.notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onRendererSelected(renderer);
              }
            });
          }
        }
        break;

        // Duration and position strings that are empty or "NOT_IMPLEMENTED" are skipped; the
        // others are parsed into seconds.
        case REND_DURATION: {
          final String value = data.getString("duration");
          Logger.debug(TAG, "renderer event: duration is " + value);
          if (TextUtils.isEmpty(value) || value.equals("NOT_IMPLEMENTED")) {
            break;
          }

          service.onRendererDuration(service.rendererList.findById(data.getString("renderer")), TimeFormatter.parseTime(value));
        }
        break;

        case REND_POSITION: {
          final String value = data.getString("position");
          if (TextUtils.isEmpty(value) || value.equals("NOT_IMPLEMENTED")) {
            break;
          }

          service.onRendererPosition(service.rendererList.findById(data.getString("renderer")), TimeFormatter.parseTime(value));
        }
        break;

        // Applies only to the selected renderer, and only while it waits in SET_URL. When looping
        // has already brought a newer URL into the play context, that URL is sent instead and the
        // renderer stays in SET_URL. Success gives URL_SET, and playback continues through the
        // URL_SET branch of the play methods. Failure resets the renderer; for a media error it
        // skips to the next item and marks that start as pending.
        case REND_SETURL: {
          final boolean success = data.getBoolean("success", false);
          final Renderer renderer = service.rendererList.getSelected();
          if (renderer == null || !renderer.getId().equals(data.getString("renderer")) || renderer.getState() != PlaybackState.SET_URL) {
            break;
          }

          final Bundle bundle = service.playContext.getExtras();
          if (service.playContext.isLooping() && bundle != null) {
            final MediaUrl url = MediaUrl.fromBundle(bundle);
            if (url != null && !url.equals(service.currentMedia)) {
              service.currentMedia = url;

              renderer.clearExtras();
              UpnpAvNative.upnpavctrl_renderer_setUrl(
                  service.commandSequence++, renderer.getId(), service.currentMedia.getUri(),
                  bundle.getString("title"), bundle.getString("artist"), bundle.getString("album"),
                  bundle.getString("albumart"), bundle.getString("genre"), bundle.getString("size"),
                  bundle.getString("duration"), bundle.getString("protoinfo"), bundle.getString("resolution"),
                  bundle.getString("date"), 0
              );

              service.notifyListeners(new StateListener() {
                @Override
                public void update(RendererListener listener) {
                  listener.onRendererSelected(renderer);
                }
              });
              break;
            }
          }

          if (success) {
            renderer.setState(PlaybackState.URL_SET);
            service.notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onStateChanged(PlaybackState.URL_SET, service.playState.isPlaying());
                listener.onRendererSelected(renderer);
              }
            });

            final MediaUrl url = MediaUrl.fromBundle(service.playContext.getExtras());
            if (url != null && (url.isImage() || url.isVideo())) {
              service.playVisualMedia(false);
            } else {
              service.playCurrentMedia();
            }
          } else {
            final MediaUrl url = service.currentMedia;
            renderer.setState(PlaybackState.NOTHING);
            service.currentMedia = null;
            service.playState = PlaybackState.NOTHING;

            service.notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onStateChanged(PlaybackState.NOTHING, false);
                listener.onRendererSelected(renderer);
              }
            });

            if (url != null && UpnpAvNative.isRendererMediaError(data.getInt("error"))) {
              if (service.playNextOrPrev(false, false)) {
                service.playState = PlaybackState.PLAYING;
              }
            }
          }
        }
        break;

        // Success counts only while the renderer is in PLAY; it takes the wake lock and confirms.
        // A media error while the service's media is loaded skips to the next item. Any other
        // failure falls back to URL_SET and queries the transport state on a transition error.
        case REND_PLAY: {
          final boolean success = data.getBoolean("success", false);
          final Renderer renderer = service.rendererList.getSelected();
          if (renderer == null || !renderer.getId().equals(data.getString("renderer"))) {
            break;
          }

          if (success) {
            if (renderer.getState() != PlaybackState.PLAY) {
              break;
            }

            service.wakeLockManager.acquire();
            renderer.setState(PlaybackState.PLAY_CONFIRMED);
            service.notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onStateChanged(PlaybackState.PLAY_CONFIRMED, service.playState.isPlaying());
              }
            });
          } else if (service.currentMedia != null && UpnpAvNative.isRendererMediaError(data.getInt("error"))) {
            renderer.setState(PlaybackState.NOTHING);
            service.currentMedia = null;

            service.notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onStateChanged(PlaybackState.NOTHING, false);
                listener.onRendererSelected(renderer);
              }
            });

            if (service.playNextOrPrev(false, false)) {
              service.playState = PlaybackState.PLAYING;
            }
          } else {
            renderer.setState(PlaybackState.URL_SET);
            service.playState = PlaybackState.NOTHING;

            service.notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onStateChanged(PlaybackState.URL_SET, false);
                listener.onRendererSelected(renderer);
              }
            });

            if (UpnpAvNative.isRendererTransitionError(data.getInt("error"))) {
              UpnpAvNative.upnpavctrl_renderer_getTransportState(
                  service.commandSequence++, renderer.getId());
            }
          }
        }
        break;

        // A stop that was part of a play sequence (STOP_TO_PLAY) becomes STOPPED_TO_PLAY and
        // continues playback with the current extras. Any other stop leaves URL_SET, clears the
        // pending request, and dismisses the notification.
        case REND_STOP: {
          final Renderer renderer = service.rendererList.getSelected();
          if (renderer == null || !renderer.getId().equals(data.getString("renderer"))) {
            break;
          }

          final boolean playAfterStop = renderer.getState() == PlaybackState.STOP_TO_PLAY;
          final PlaybackState state = playAfterStop ? PlaybackState.STOPPED_TO_PLAY : PlaybackState.URL_SET;
          renderer.setState(state);
          renderer.setPosition(0);
          renderer.setDuration(0);

          boolean wasStopping = false;
          if (!playAfterStop) {
            wasStopping = service.playState == PlaybackState.STOPPED;
            service.playState = PlaybackState.NOTHING;
            service.wakeLockManager.release();
          }

          final boolean stopFinished = wasStopping;
          service.notifyListeners(new StateListener() {
            @Override
            public void update(RendererListener listener) {
              listener.onStateChanged(state, stopFinished);
              listener.setPosition(0);
              listener.onRendererSelected(renderer);
            }
          });

          if (playAfterStop) {
            final MediaUrl url = MediaUrl.fromBundle(service.playContext.getExtras());
            if (url != null && (url.isImage() || url.isVideo())) {
              service.playVisualMedia(false);
            } else {
              service.playCurrentMedia();
            }
          } else {
            service.dismissNotification();

            if (UpnpAvNative.isRendererTransitionError(data.getInt("error"))) {
              UpnpAvNative.upnpavctrl_renderer_getTransportState(
                  service.commandSequence++, renderer.getId());
            }
          }
        }
        break;

        // Success shows the paused notification and marks PAUSED. Failure puts the renderer back
        // to PLAYING, restarts the remote position timer, and may query the transport state.
        case REND_PAUSE: {
          final boolean success = data.getBoolean("success", false);
          final Renderer renderer = service.rendererList.getSelected();
          if (renderer == null || !renderer.getId().equals(data.getString("renderer"))) {
            break;
          }

          final boolean live;
          final PlaybackState state;
          if (success) {
            final Bundle bundle = service.playContext.getExtras();
            final MediaUrl url = MediaUrl.fromBundle(bundle);
            if (url == null || !url.isImage()) {
              service.showPlaybackNotification(
                  bundle.getString("title"), bundle.getString("artist"),
                  bundle.getString("albumart"), true, service.playlistManager.getCurrentPlaylist().hasNext());
            }

            renderer.setState(PlaybackState.PAUSED);
            state = PlaybackState.PAUSED;
            live = service.playState == PlaybackState.PAUSED;
          } else {
            renderer.setState(PlaybackState.PLAYING);
            state = PlaybackState.PLAYING;
            live = false;

            service.startPositionTimer(true);
            service.playState = PlaybackState.NOTHING;
            if (UpnpAvNative.isRendererTransitionError(data.getInt("error"))) {
              UpnpAvNative.upnpavctrl_renderer_getTransportState(
                  service.commandSequence++, renderer.getId());
            }
          }

          service.notifyListeners(new StateListener() {
            @Override
            public void update(RendererListener listener) {
              listener.onStateChanged(state, live);
              listener.onRendererSelected(renderer);
            }
          });
        }
        break;

        case REND_SEEK: {
          final boolean success = data.getBoolean("success", false);
          service.onRendererSeekResult(service.rendererList.findById(data.getString("renderer")), success, data.getInt("error"));
        }
        break;

        default:
          break;
      }
    }
  }

  /**
   * Forwards native log lines to Logger under the tag the native side supplies.
   */
  private static class LogListener implements UpnpAvLogListener {
    @Override
    public void info(String tag, String message) {
      Logger.info(tag, message);
    }

    @Override
    public void debug(String tag, String message) {
      Logger.debug(tag, message);
    }

    @Override
    public void error(String tag, String message) {
      Logger.error(tag, message);
    }
  }

  /**
   * Completes a Cast resume (see togglePause): success runs CastPlayCallback.updatePlayback(true),
   * which keeps the position. An error puts the renderer back to PAUSED and reports it as not
   * live.
   */
  private class CastPauseCallback extends SessionListener {
    @Override
    public void onSessionResult(Bundle data, String sessionId, MediaSessionStatus status) {
      super.onSessionResult(data, sessionId, status);
      Logger.debug(TAG, "CastPauseCallback.onResult()");
      new CastPlayCallback().updatePlayback(true);
    }

    @Override
    public void onSessionError(String error, int code, Bundle bundle) {
      super.onSessionError(error, code, bundle);
      Logger.debug(TAG, "CastPauseCallback.onError: " + error);

      final Renderer renderer = rendererList.getSelected();
      if (renderer == null || renderer.getType() != RendererType.CAST) {
        return;
      }

      renderer.setState(PlaybackState.PAUSED);
      playState = PlaybackState.NOTHING;

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(PlaybackState.PAUSED, false);
          listener.onRendererSelected(renderer);
        }
      });
    }
  }

  /**
   * Completes a Cast pause (see togglePause): success shows the paused notification and marks
   * PAUSED. An error restores PLAYING and restarts the position timer.
   */
  private class CastResumeCallback extends SessionListener {
    @Override
    public void onSessionResult(Bundle data, String sessionId, MediaSessionStatus status) {
      super.onSessionResult(data, sessionId, status);
      Logger.debug(TAG, "CastPauseCallback.onResult()");

      final Renderer renderer = rendererList.getSelected();
      if (renderer == null || renderer.getType() != RendererType.CAST) {
        return;
      }

      final Bundle bundle = playContext.getExtras();
      final MediaUrl url = MediaUrl.fromBundle(bundle);
      Logger.debug(TAG, "url: " + url);
      if (url == null || !url.isImage()) {
        showPlaybackNotification(
            bundle.getString("title"), bundle.getString("artist"), bundle.getString("albumart"),
            true, playlistManager.getCurrentPlaylist().hasNext());
      }

      renderer.setState(PlaybackState.PAUSED);
      final boolean live = playState == PlaybackState.PAUSED;

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(PlaybackState.PAUSED, live);
          listener.onRendererSelected(renderer);
        }
      });
    }

    @Override
    public void onSessionError(String error, int code, Bundle bundle) {
      super.onSessionError(error, code, bundle);
      Logger.debug(TAG, "CastPauseCallback.onError: " + error);

      final Renderer renderer = rendererList.getSelected();
      if (renderer == null || renderer.getType() != RendererType.CAST) {
        return;
      }

      renderer.setState(PlaybackState.PLAYING);
      startPositionTimer(true);
      playState = PlaybackState.NOTHING;

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(PlaybackState.PLAYING, false);
          listener.onRendererSelected(renderer);
        }
      });
    }
  }

  /**
   * Success and error both end the same way. The renderer moves to URL_SET while currentMedia is
   * set, or to NOTHING otherwise. Position and duration are cleared, the wake lock is released,
   * and the notification is dismissed.
   */
  class StopCastCallback extends SessionListener {
    @Override
    public void onSessionResult(Bundle data, String sessionId, MediaSessionStatus status) {
      super.onSessionResult(data, sessionId, status);
      Logger.debug(TAG, "CastStopCallback.onResult()");
      stopRoute();
    }

    @Override
    public void onSessionError(String error, int code, Bundle bundle) {
      super.onSessionError(error, code, bundle);
      Logger.debug(TAG, "CastStopCallback.onError: " + error);
      stopRoute();
    }

    private void stopRoute() {
      final Renderer renderer = rendererList.getSelected();
      if (renderer == null || renderer.getType() != RendererType.CAST) {
        return;
      }

      final PlaybackState state = currentMedia == null ? PlaybackState.NOTHING : PlaybackState.URL_SET;
      renderer.setState(state);
      renderer.setPosition(0);
      renderer.setDuration(0);
      final boolean stopping = playState == PlaybackState.STOPPED;
      playState = PlaybackState.NOTHING;
      wakeLockManager.release();

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(state, stopping);
          listener.setPosition(0);
          listener.onRendererSelected(renderer);
        }
      });
      dismissNotification();
    }
  }

  /**
   * Completes a Cast play request. On error, the bundle's keys are logged and the renderer is
   * reset; the next item is started when possible, and the notification is dismissed otherwise.
   */
  class CastPlayCallback extends ErrorCallback {
    @Override
    public void onItemResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
      super.onItemResult(data, sessionId, sessionStatus, itemId, itemStatus);
      Logger.debug(TAG, "CastPlayActionCallback.onResult: playback state == " + itemStatus.getPlaybackState());
      updatePlayback(false);
    }

    /**
     * Acts only when the Cast renderer actually changes to PLAYING. resumed false resets the
     * position to 0; true keeps it. The remote position timer starts, and the notification is
     * shown unless the item is an image.
     */
    private void updatePlayback(final boolean resumed) {
      final Renderer renderer = rendererList.getSelected();
      if (renderer == null || renderer.getType() != RendererType.CAST) {
        return;
      }

      final boolean onPause = renderer.getState() == PlaybackState.PAUSED;
      if (!renderer.setState(PlaybackState.PLAYING)) {
        return;
      }

      if (!resumed) {
        renderer.setPosition(0);
      }

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(PlaybackState.PLAYING, playState.isPlaying());
          if (!resumed) {
            listener.setPosition(0);
          }
        }
      });
      startPositionTimer(true);

      String title = null, artist = null, artUrl = null;
      MediaUrl url = null;
      final Bundle bundle = playContext.getExtras();
      if (bundle != null) {
        url = MediaUrl.fromBundle(bundle);
        title = bundle.getString("title");
        artist = bundle.getString("artist");
        artUrl = bundle.getString("albumart");
      }

      if (url == null || !url.isImage()) {
        showPlaybackNotification(
            title, artist, artUrl, false, playlistManager.getCurrentPlaylist().hasNext());
      }
      if (playState.isPlaying()) {
        playState = PlaybackState.NOTHING;
      }
      if (onPause && positionTimestamp > 0) {
        positionTimestamp = System.currentTimeMillis();
      }

      lastSeekToastTime = 0;
    }

    @Override
    public void onItemError(String error, int code, Bundle bundle) {
      super.onItemError(error, code, bundle);
      Logger.debug(TAG, "CastPlayActionCallback.onError: " + Integer.toString(code) + ", " + error);

      if (bundle != null && !bundle.isEmpty()) {
        for (String key : bundle.keySet()) {
          Logger.debug(TAG, "  [" + key + "]: " + bundle.get(key));
        }
      }

      final Renderer renderer = rendererList.getSelected();
      if (renderer == null || renderer.getType() != RendererType.CAST) {
        return;
      }

      renderer.setState(PlaybackState.NOTHING);
      currentMedia = null;

      notifyListeners(new StateListener() {
        @Override
        public void update(RendererListener listener) {
          listener.onStateChanged(PlaybackState.NOTHING, false);
          listener.onRendererSelected(renderer);
        }
      });
      if (playNextOrPrev(false, false)) {
        playState = PlaybackState.PLAYING;
      } else {
        dismissNotification();
      }
    }
  }

  /**
   * The API bound clients call. Most methods delegate to the service; playlist work runs on the
   * executor, and results come back through listener callbacks.
   */
  public class MediaBinder extends Binder {
    /**
     * A listener that is already registered (same instance) is not added a second time.
     */
    public void addListener(RendererListener listener) {
      synchronized (listeners) {
        for (WeakReference<RendererListener> ref : listeners) {
          if (ref.get() == listener) {
            return;
          }
        }

        listeners.add(new WeakReference<>(listener));
      }
    }

    public void removeListener(RendererListener listener) {
      synchronized (listeners) {
        for (WeakReference<RendererListener> ref : listeners) {
          if (ref.get() == listener) {
            listeners.remove(ref);
            break;
          }
        }
      }
    }

    /**
     * True from the last restart of the idle timer until it fires.
     */
    public boolean hasIdleTimer() {
      synchronized (this) {
        return idleTimer != null;
      }
    }

    public void resetServices() {
      MediaService.this.resetServices();
    }

    public void refreshCastRoutes() {
      callbackHandler.post(new Runnable() {
        @Override
        public void run() {
          castController.refreshRoutes();
        }
      });
    }

    public ArrayList<Server> getServers() {
      return MediaService.this.serverList.getServers();
    }

    public Server getSelectedServer() {
      return serverList.getSelected();
    }

    public boolean selectServer(final String serverId) {
      boolean isChanged = false;
      synchronized (serverList) {
        Server oldServer = serverList.getSelected();
        serverList.select(serverId);
        if (oldServer != serverList.getSelected()) {
          isChanged = true;
        }
      }

      if (isChanged) {
        onServerChanged();
      }
      return isChanged;
    }

    /**
     * The first entry is the local renderer with its current extras, followed by every listed
     * renderer. When the selected renderer is playing the service's media, its entry is a new
     * Renderer built from it with the play-context extras added, so addExtras is not called on the
     * list's instance.
     */
    public ArrayList<Renderer> getRenderers() {
      final ArrayList<Renderer> results = new ArrayList<>();
      results.add(getActiveRenderer());

      final Renderer selected = rendererList.getSelected();
      for (Renderer renderer : rendererList) {
        if (selected != null && renderer == selected && currentMedia != null) {
          Bundle extras = playContext.getExtras();
          if (!extras.isEmpty()) {
            renderer = new Renderer(renderer);
            renderer.addExtras(extras);
          }
        }

        results.add(renderer);
      }

      return results;
    }

    /**
     * Returns the name part of the remembered "id\nname", or the id when no name is stored.
     * Example: "r1\nKitchen" returns "Kitchen".
     */
    public String getRecentRendererId() {
      synchronized (MediaService.this) {
        if (!TextUtils.isEmpty(recentRenderer)) {
          final String[] params = recentRenderer.split("\n");
          if (params.length > 1) {
            return params[1];
          } else if (params.length > 0) {
            return params[0];
          }
        }
      }

      return null;
    }

    /**
     * Stops automatic restoring and tells listeners the current renderer, or the local one, so any
     * "waiting for renderer" state can end.
     */
    public void clearRecentRenderer() {
      synchronized (MediaService.this) {
        if (!TextUtils.isEmpty(recentRenderer)) {
          recentRenderer = null;
          Renderer current = rendererList.getSelected();
          if (current == null) {
            current = MediaService.this.getActiveRenderer();
          }

          final Renderer renderer = current;
          notifyListeners(new StateListener() {
            @Override
            public void update(RendererListener listener) {
              listener.onRendererChanged(renderer);
            }
          });
        }
      }
    }

    /**
     * Same extras rule as getRenderers for the selected renderer; with nothing remote selected, it
     * returns the local renderer.
     */
    @NonNull
    public Renderer getRenderer() {
      Renderer renderer = rendererList.getSelected();
      if (renderer == null) {
        renderer = MediaService.this.getActiveRenderer();
      } else if (currentMedia != null) {
        final Bundle extras = playContext.getExtras();
        if (!extras.isEmpty()) {
          renderer = new Renderer(renderer);
          renderer.addExtras(extras);
        }
      }

      return renderer;
    }

    public boolean selectRenderer(String rendererId) {
      return MediaService.this.selectRenderer(rendererId);
    }

    public MediaItem2 getCurrentMedia() {
      return playContext.getItemByUrl();
    }

    public ContainerItem getPlayContextContainer() {
      return playContext.getContainer();
    }

    /**
     * Needs a selected renderer with a known volume (not -1), and allows at most one change per
     * second. UPnP receives an absolute value clamped to 0..100, and only when it differs.
     * Example: 95 with +10 gives 100; 100 with +10 sends nothing. Cast receives the relative
     * change.
     */
    public void changeRendererVolume(int change) {
      final Renderer renderer = rendererList.getSelected();
      if (renderer == null) {
        return;
      }

      if (renderer.getVolume() == -1) {
        Logger.warn(TAG, "Cannot set renderer's volume (no current value available)! Might not be supported by renderer.");
        return;
      }

      int newVolume = 100;
      int oldVolume = renderer.getVolume();
      final long now = System.currentTimeMillis();
      if (now - lastVolumeChangeTime < 1000) {
        return;
      }

      switch (renderer.getType()) {
        case UPNP:
          newVolume = oldVolume + change;
          if (newVolume < 0) {
            newVolume = 0;
          }

          if (newVolume > 100) {
            newVolume = 100;
          }

          if (oldVolume != newVolume) {
            lastVolumeChangeTime = now;

            final String rendererId = renderer.getId();
            final int volume = newVolume;
            submitBackground(new Runnable() {
              @Override
              public void run() {
                UpnpAvNative.upnpavctrl_renderer_setVolume(commandSequence++, rendererId, volume);
              }
            });
          }
          break;

        case CAST:
          lastVolumeChangeTime = now;
          castController.updateVolume(renderer.getId(), change);
          break;

        default:
          break;
      }
    }

    /**
     * When the browser was still loading before openChild, the enter command is deferred,
     * replacing any older one, and runs after the next view callback; otherwise it is queued at
     * once.
     */
    public boolean browseTo(final int index) {
      boolean opened = false;
      final boolean wasDetached = browser.isLoading();

      if (browser.openChild(index)) {
        final ContainerRunnable request = new ContainerRunnable(browser.getCurrent()) {
          @Override
          public void run() {
            Logger.debug(TAG, "cd: cd to " + index);
            UpnpAvNative.upnpavctrl_enter(index);
          }
        };

        if (wasDetached) {
          pendingRequest = request;
        } else {
          submitBackground(request);
        }
        opened = true;
      }

      return opened;
    }

    /**
     * Going to the root sends the native side home and then into the root object. A plain step up
     * leaves the current container. Deferral follows the same rule as browseTo.
     */
    public boolean browseUp(final boolean toRoot) {
      boolean goUp = false;
      boolean wasDetached = browser.isLoading();

      if (toRoot) {
        goUp = browser.goToRoot();
      } else {
        goUp = browser.goBack();
      }

      if (goUp) {
        final ContainerItem home = browser.getRoot();
        final ContainerRunnable request = new ContainerRunnable(browser.getCurrent()) {
          @Override
          public void run() {
            if (toRoot && home != null) {
              Logger.debug(TAG, "cdUp: cd home, cd " + home.getObjectId());
              UpnpAvNative.upnpavctrl_leave(UpnpAvNative.LEAVE_TO_HOME_WITHOUT_VIEW);

              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                // ignore
              }

              UpnpAvNative.upnpavctrl_enter(home.getObjectId());
            } else {
              Logger.debug(TAG, "cdUp: cd up");
              UpnpAvNative.upnpavctrl_leave(UpnpAvNative.LEAVE_CONTAINER_NORMALLY);
            }
          }
        };

        if (wasDetached) {
          pendingRequest = request;
        } else {
          submitBackground(request);
        }
      }

      return goUp;
    }

    public ContainerItem getCurrentContainer() {
      return browser.getCurrent();
    }

    /**
     * Listeners are reset to index 0, and the first 25 items of the current container are
     * requested again.
     */
    public boolean refresh() {
      final ContainerItem container = browser.reloadCurrent();
      if (container != null) {
        notifyListeners(new StateListener() {
          @Override
          public void update(RendererListener listener) {
            listener.onContainerUpdated(container, 0);
          }
        });

        submitBackground(new Runnable() {
          @Override
          public void run() {
            Logger.debug(TAG, "ls");
            UpnpAvNative.upnpavctrl_updateView(0, 25);
          }
        });
        return true;
      }

      return false;
    }

    public int getCurrentLevel() {
      return browser.getDepth();
    }

    public boolean isRepeatEnabled() {
      return loopEnabled;
    }

    /**
     * Repeat only affects wrapping in playNextOrPrev, and the value is persisted across restarts.
     */
    public void setRepeat(boolean value) {
      if (loopEnabled != value) {
        loopEnabled = value;
        PrefsHelper.setBooleanPref(R.string.pref_loop, value);
      }
    }

    public boolean isShuffleEnabled() {
      return playlistManager.isShuffle();
    }

    /**
     * The native shuffle setting is updated only when the manager reports a change.
     */
    public void setShuffle(boolean value) {
      if (MediaService.this.playlistManager.setShuffle(value)) {
        MediaService.this.applyShuffle();
      }
    }

    public boolean play() {
      return resumeOrPlay(false);
    }

    /**
     * Cancels the sleep timer and stops the renderer as well.
     */
    public boolean stop() {
      setSleepTimer(-1);
      return MediaService.this.stopPlayback(true);
    }

    public boolean pause() {
      return MediaService.this.togglePause();
    }

    public void seekTo(int value) {
      MediaService.this.seekToPosition(value);
    }

    public boolean skipTrack(boolean prev) {
      return MediaService.this.skipTrack(prev);
    }

    public boolean canSkip() {
      synchronized (playlistManager) {
        return playlistManager.getCurrentPlaylist().hasNext();
      }
    }

    /**
     * Despite its name, this only shows images on a remote renderer; see showImage.
     */
    public boolean playItem(MediaItem2 item, ContainerItem currentlyBrowsedContainer) {
      return MediaService.this.showImage(item, currentlyBrowsedContainer);
    }

    /**
     * The listener is called on the executor thread, not on callbackHandler.
     */
    public boolean requestPlaylists(final SelectionListener listener) {
      if (listener != null) {
        submitBackground(new Runnable() {
          @Override
          public void run() {
            listener.onEntriesSelected(
                playlistManager.getCurrentPlaylist().getInfo(),
                playlistManager.getPlaylists());
          }
        });

        return true;
      }
      return false;
    }

    public PlaylistInfo getPlaylistInfo() {
      return playlistManager.getCurrentPlaylist().getInfo();
    }

    /**
     * Returns true at once. addToPlaylist queues a second executor task that runs after this one,
     * so items are added after listeners hear of the new playlist.
     */
    public boolean createPlaylist(final String playlistName, final List<String> mediaIds, final String containerId, final String containerName) {
      submitBackground(new Runnable() {
        @Override
        public void run() {
          final PlaylistInfo info = playlistManager.createPlaylist(playlistName);
          if (info == null) {
            return;
          }

          if (mediaIds != null && !mediaIds.isEmpty()) {
            addToPlaylist(QueueAction.ADD_WITH_TOAST, info.toString(), mediaIds, containerId, containerName);
          }

          notifyListeners(new StateListener() {
            @Override
            public void update(RendererListener listener) {
              listener.onPlaylistsChanged();
            }
          });
        }
      });
      return true;
    }

    public boolean renamePlaylist(final String oldName, final String newName) {
      submitBackground(new Runnable() {
        @Override
        public void run() {
          if (playlistManager.renamePlaylist(oldName, newName)) {
            notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onPlaylistsChanged();
              }
            });
          }
        }
      });
      return true;
    }

    public boolean copyPlaylist(final String name, final String entryName) {
      submitBackground(new Runnable() {
        @Override
        public void run() {
          if (playlistManager.copyPlaylist(name, entryName)) {
            notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onPlaylistsChanged();
              }
            });
          }
        }
      });
      return true;
    }

    public boolean removePlaylist(final String playlistName) {
      submitBackground(new Runnable() {
        @Override
        public void run() {
          if (playlistManager.deletePlaylist(playlistName)) {
            notifyListeners(new StateListener() {
              @Override
              public void update(RendererListener listener) {
                listener.onPlaylistsChanged();
              }
            });
          }
        }
      });
      return true;
    }

    /**
     * The listener is called on the executor and may receive null for an unknown name.
     */
    public boolean loadPlaylist(final String playlistName, final PlaylistListener listener) {
      if (listener != null) {
        submitBackground(new Runnable() {
          @Override
          public void run() {
            listener.onPlaylistChanged(playlistManager.getPlaylist(playlistName));
          }
        });

        return true;
      }

      return false;
    }

    public int getPlaylistPosition() {
      return playlistManager.getCurrentPlaylist().getPosition();
    }

    public void playPlaylistItem(String playlistName, int index) {
      MediaService.this.playPlaylistItem(playlistName, index);
    }

    /**
     * Refuses an empty id list, or a missing container id together with a missing container name,
     * before the container check in addToPlaylist.
     */
    public boolean addToPlaylist(
        QueueAction action, String name, List<String> mediaIds, String containerId, String containerName) {
      if (mediaIds.isEmpty()
          || TextUtils.isEmpty(containerId) && TextUtils.isEmpty(containerName)) {
        return false;
      }

      return MediaService.this.addToPlaylist(action, name, mediaIds, containerId, containerName);
    }

    public boolean removePlaylistItem(String playlistName, MediaItem item) {
      if (item == null) {
        return false;
      }

      MediaService.this.removeFromPlaylist(playlistName, item);
      return true;
    }

    public void clearPlaylist(String playlistName) {
      MediaService.this.removeFromPlaylist(playlistName, null);
    }

    /**
     * Rounds up to whole minutes. Example: 61 s left gives (61 + 59) / 60 = 2; 60 s gives 1; 999
     * ms gives 0. It returns -1 when no timer is set or the time has passed.
     */
    public int getSleepMinutesLeft() {
      final long remaining = sleepTimerEnd - System.currentTimeMillis();
      return remaining > 0 ? (int) ((remaining / 1000 + 59) / 60) : -1;
    }

    public void setSleepTimeout(int minutes) {
      MediaService.this.setSleepTimer(minutes);
    }

    public Bundle getDebugOptions() {
      return debugSettings.getDebugOptions();
    }

    /**
     * Returns the DebugSettings result for the option.
     */
    public boolean setDebugOption(String option, boolean enabled) {
      return debugSettings.setDebugOption(MediaService.this, option, enabled);
    }
  }
}
