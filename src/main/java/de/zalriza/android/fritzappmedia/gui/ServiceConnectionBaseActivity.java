/*
 * Base class for activities that talk to the media service. It binds a new connection on each
 * onResume, unbinds it in onPause and exposes the binder through getMediaService, which returns
 * null while no binder is available. On top of that it maps hardware keys to playback control,
 * handles the sleep timer, settings and feedback menu items, and receives the sleep value picked
 * in ValuePickerDialogFragment. The connection's event callback starts the video player for video
 * URLs.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.android.fritzappmedia.service.MediaUrl;
import de.zalriza.android.fritzappmedia.service.Renderer;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.tracking.TrackingHelper;

public abstract class ServiceConnectionBaseActivity extends FragmentActivity implements ValuePickerDialogFragment.IResult {

    /**
     * Replaced on every resume; BoxServiceCallback clears it only if the unbinding connection is
     * still the current one.
     */
    private BoxServiceCallback serviceCallback = null;

    protected MediaService.MediaBinder getMediaService() {
        return serviceCallback == null ? null : serviceCallback.getService();
    }

    /**
     * Called on each onResume; subclasses can return their own BoxServiceCallback subclass to
     * receive more service events.
     */
    protected BoxServiceCallback createServiceCallback() {
        return new BoxServiceCallback();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes the activity at once whenever the static availability check on the connection
        // class reports true.
        if (BoxServiceCallback.isAvailable()) {
            finish();
            Logger.debug("ServiceConnectionBaseActivity", "Finish shortly after exit.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("ServiceConnectionBaseActivity", "onResume()");

        // Connect to Box service
        serviceCallback = createServiceCallback();
        serviceCallback.bind(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("ServiceConnectionBaseActivity", "onPause()");

        // Disconnect from Box service
        if (serviceCallback != null) {
            serviceCallback.unbind();
        }
    }

    /*
     * <OPTIONS MENU>
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean processed = super.onPrepareOptionsMenu(menu);
        // The sleep item is adjusted only when the superclass reports that the menu should be
        // shown.
        if (processed) {
            MediaService.MediaBinder mediaService = getMediaService();
            MenuItem item = menu.findItem(R.id.action_sleep);
            if (item != null) {
                if (mediaService != null) {
                    int remaining = mediaService.getSleepMinutesLeft();
                    // A negative value means no timer is running and gives the plain title;
                    // otherwise the remaining minutes go into the format, for example 15.
                    if (remaining < 0) {
                        item.setTitle(R.string.menu_sleep);
                    } else {
                        item.setTitle(String.format(getString(R.string.menu_sleep_left_fmt), remaining));
                    }
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            }
        }
        return processed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_sleep: {

                // Display dialog to modify the sleep timeout.
                ValuePickerDialogFragment.newInstance(getString(R.string.menu_sleep),
                                                      getResources().getStringArray(R.array.menu_sleep_values),
                                                      getString(R.string.menu_sleep_metric))
                        .show(getSupportFragmentManager(), "dialog");
                return true;
            }
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_feedback:
                // Track the feedback attempt
                TrackingHelper.trackEvent(getString(R.string.ga_cat_feedback), getString(R.string.ga_ev_feedback));
                // And show the feedback activity.
                startActivity(new Intent(this, MediaFeedbackActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /*
     * </OPTIONS MENU>
     */

    @Override
    public void onValueSelected(String value) {
        try {
            // Receive dialog input.
            MediaService.MediaBinder mediaService = getMediaService();
            if (mediaService != null) {
                // The picked string is parsed as an integer; a non-numeric value throws and is
                // only logged.
                mediaService.setSleepTimeout(Integer.parseInt(value));
            }
        } catch (Exception e) {
            Logger.error("ServiceConnectionBaseActivity", "", e);
        }
    }

    @Override
    public void onCancelled() {
        try {
            // Clear existing timeout since entering the timeout was cancelled.
            MediaService.MediaBinder mediaService = getMediaService();
            if (mediaService != null) {
                mediaService.setSleepTimeout(0);
            }
        } catch (Exception e) {
            Logger.error("ServiceConnectionBaseActivity", "", e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    // Repeats of a held key are consumed without skipping again, so one press
                    // moves exactly one track.
                    if (event.getRepeatCount() == 0) {
                        previousTrack();
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (event.getRepeatCount() == 0) {
                        nextTrack();
                    }
                    return true;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Volume keys seek instead of changing the volume while something is loaded: 2
                    // units on the first press and 5 per repeat, so from position 100 a held key
                    // gives 102, then 107 and 112. When seekBy returns false, the key falls
                    // through to super and changes the volume as usual.
                    if (seekBy(event.getRepeatCount() == 0 ? 2 : 5)) {
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (seekBy(event.getRepeatCount() == 0 ? -2 : -5)) {
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (event.getRepeatCount() == 0) {
                        togglePlayPause();
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    protected void togglePlayPause() {
        MediaService.MediaBinder mediaService = getMediaService();
        if (mediaService != null) {
            Renderer renderer = mediaService.getRenderer();
            if (renderer != null) {
                // Stopped, URL-set and paused states all start playback, playing pauses, and any
                // other state does nothing.
                switch (renderer.getState()) {
                    case STOPPED:
                    case URL_SET:
                    case PAUSED:
                        mediaService.play();
                        break;

                    case PLAYING:
                        mediaService.pause();
                        break;
                }
            }
        }
    }

    protected void previousTrack() {
        MediaService.MediaBinder mediaService = getMediaService();
        if (mediaService != null) {
            // true selects the previous track, false the next.
            mediaService.skipTrack(true);
        }
    }

    protected void nextTrack() {
        MediaService.MediaBinder mediaService = getMediaService();
        if (mediaService != null) {
            mediaService.skipTrack(false);
        }
    }

    protected boolean seekBy(int delta) {
        MediaService.MediaBinder mediaService = getMediaService();
        if (mediaService != null) {
            Renderer renderer = mediaService.getRenderer();
            // Seeking needs a renderer with a non-empty url extra that is playing or paused;
            // otherwise the false result lets the key handler pass the key on.
            if ((renderer != null)
                && !TextUtils.isEmpty(renderer.getExtra("url"))
                && renderer.getState().isPlayingOrPaused()) {
                mediaService.seekTo(renderer.getPosition() + delta);
                return true;
            }
        }

        return false;
    }

    protected class BoxServiceCallback extends MediaServiceConnection {

        @Override
        public void onUnbound() {
            super.onUnbound();
            Logger.debug(TAG, "onBoxServiceDisconnected()");

            // Clearing only the current connection keeps a late unbind of a replaced connection
            // from wiping the one bound in onResume.
            if (serviceCallback == this) {
                serviceCallback = null;
            }
        }

        @Override
        public void onEvent(MediaUrl mediaUrl) {
            Logger.debug(TAG,"onPlayLocal()");

            // Only video URLs are handled here; a failure to start the player is logged and
            // otherwise ignored.
            if (mediaUrl.isVideo()) {
                try {
                    // Try playing video!
                    VideoPlayerActivity.startPlayback(ServiceConnectionBaseActivity.this, mediaUrl);
                } catch (Exception e) {
                    Logger.error(TAG,"", e);
                }
            }
        }
    }
}
