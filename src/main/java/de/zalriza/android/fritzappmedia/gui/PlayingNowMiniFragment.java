/*
 * Shows a compact now-playing bar with title, artist, album art, play/pause, optional skip buttons
 * and a progress bar, fed by a media service connection. onResume binds a fresh PlaybackListener,
 * and each of its callbacks calls refreshMiniPlayer while that listener is still the current one.
 * refreshMiniPlayer reads the renderer on the UI thread, fills the views and passes a wanted
 * visibility to RefreshHandler. The handler shows the bar at once, hides it after a delay, and
 * reports the bar's height to the host activity as a bottom inset. Album art arrives through
 * AlbumArtCache and is applied only if its URL is still current.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.android.fritzappmedia.service.MediaUrl;
import de.zalriza.android.fritzappmedia.service.Renderer;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.tracking.TrackingHelper;

import java.lang.ref.WeakReference;

public class PlayingNowMiniFragment extends Fragment {

    private PlaybackListener playbackListener = null;
    private AlbumArtCache albumArtLoader = null;
    private ImageView albumArt;
    private TextView titleView;
    private TextView artistView;
    private View contentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar progressBar;
    /**
     * URL of the art last requested; the art callback compares against it so a late result for an
     * earlier track is dropped.
     */
    private String albumArtUrl = null;
    /**
     * The handler reaches the fragment only through a weak reference, so queued delayed messages
     * do not keep the fragment reachable.
     */
    private RefreshHandler refreshHandler = new RefreshHandler(this);
    private ImageButton prevButton;
    private ImageButton nextButton;


    /**
     * Receives the pixel height the bar covers at the bottom of the screen, or 0 while the bar is
     * hidden.
     */
    public interface InsetListener  {
        public void setBottomInset(int bottomInset);
    }
    public interface PlayingNowHost extends InsetListener  {
        public boolean isMiniPlayerSuppressed();
        public void     onPlayingNowMiniClick(View caller);
    }

    public PlayingNowMiniFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checks getActivity() rather than the context argument; failing here matters because
        // refreshMiniPlayer casts the activity to PlayingNowHost without checking.
        if(!(getActivity() instanceof PlayingNowHost))
            throw new IllegalArgumentException("Parent activity must implement interface PlayingNowMiniHost");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_playingnow_mini, parent, false);

        albumArtLoader = AlbumArtCache.getInstance(getActivity());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View caller) {
                FragmentActivity activity = getActivity();
                if(activity instanceof PlayingNowHost) {
                    TrackingHelper.trackEvent(getString(R.string.ga_cat_mini_player), getString(R.string.ga_ev_mini_player));
                    ((PlayingNowHost)activity).onPlayingNowMiniClick(caller);
                }
            }
        });
        contentView = view.findViewById(R.id.content);
        albumArt    = (ImageView)view.findViewById(R.id.album_art);
        artistView  = (TextView)view.findViewById(R.id.artist);
        titleView   = (TextView)view.findViewById(R.id.track_title);

        TooltipLongClickListener tooltips = new TooltipLongClickListener();

        playButton = (ImageButton)view.findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View caller) {
                TrackingHelper.trackEvent(getString(R.string.ga_cat_mini_player), getString(R.string.ga_ev_mini_player_button));
                playMedia();
            }
        });
        pauseButton  = (ImageButton)view.findViewById(R.id.pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View caller) {
                TrackingHelper.trackEvent(getString(R.string.ga_cat_mini_player), getString(R.string.ga_ev_mini_player_button));
                pauseMedia();
            }
        });
        playButton.setOnLongClickListener(tooltips);
        pauseButton.setOnLongClickListener(tooltips);

        prevButton = (ImageButton)view.findViewById(R.id.prev);
        // The skip buttons may be absent from the inflated layout, so they are null-checked here
        // and again in refreshMiniPlayer.
        if(prevButton!=null) {
            prevButton.setOnLongClickListener(tooltips);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View caller) {
                    TrackingHelper.trackEvent(getString(R.string.ga_cat_mini_player), getString(R.string.ga_ev_mini_player_button));
                    skipPrevious();
                }
            });
        }
        nextButton = (ImageButton)view.findViewById(R.id.next);
        if(nextButton!=null) {
            nextButton.setOnLongClickListener(tooltips);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View caller) {
                    TrackingHelper.trackEvent(getString(R.string.ga_cat_mini_player), getString(R.string.ga_ev_mini_player_button));
                    skipNext();
                }
            });
        }

        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        // Progress is kept in thousandths of the track duration, the scale refreshMiniPlayer
        // computes.
        progressBar.setMax(1000);


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The unbound listener is not reused; onResume makes a new one, and callbacks from the old
        // one fail the playbackListener==this checks.
        if(playbackListener!=null)
            playbackListener.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        playbackListener = new PlaybackListener();
        playbackListener.bind(getActivity().getApplicationContext());
    }

    protected void pauseMedia() {
        // Play, pause and both skip methods do nothing while no service is bound.
        MediaService.MediaBinder service = playbackListener==null ? null : playbackListener.getService();
        if(service!=null)
            service.pause();
    }

    protected void playMedia() {
        MediaService.MediaBinder service = playbackListener==null ? null : playbackListener.getService();
        if(service!=null)
            service.play();
    }

    protected void skipPrevious() {
        MediaService.MediaBinder service = playbackListener==null ? null : playbackListener.getService();
        if(service!=null)
            service.skipTrack(true);
    }

    protected void skipNext() {
        MediaService.MediaBinder service = playbackListener==null ? null : playbackListener.getService();
        if(service!=null)
            service.skipTrack(false);
    }
    /**
     * Reports 0 while the content is GONE, otherwise its laid-out height; the make-visible path
     * sends this 600 ms after showing, when the view has had time to get a height.
     */
    private void notifyInsetChanged() {
        FragmentActivity activity = getActivity();
        if(activity instanceof InsetListener) {
            int bottomInset = contentView.getVisibility()== View.GONE
                    ? 0
                    : contentView.getHeight();
            ((InsetListener) activity).setBottomInset(bottomInset);
        }
    }
    public void refreshMiniPlayer() {
        // All view work runs on the UI thread; getActivity() must be non-null when this is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts at a delayed HIDE; it becomes SHOW only for a non-idle renderer with
                // suitable media, and host suppression turns it into HIDE_URGENT.
                RefreshHandler.VisibilityState newState = RefreshHandler.VisibilityState.HIDE;
                if(((PlayingNowHost)getActivity()).isMiniPlayerSuppressed()) {
                    newState = RefreshHandler.VisibilityState.HIDE_URGENT;
                } else {
                    MediaService.MediaBinder service = playbackListener==null ? null : playbackListener.getService();
                    if(service!=null) {
                        Renderer renderer = service.getRenderer();
                        boolean canSkip = false;
                        boolean isVideo = false;
                        // An idle renderer leaves the state at HIDE and canSkip false.
                        if(!renderer.getState().isIdle()) {
                            MediaUrl mediaUrl = MediaUrl.fromBundle(renderer.getExtras());
                            if(TextUtils.isEmpty(renderer.getId())) {
                                // renderer without id: show only media that is neither image nor video
                                if(mediaUrl != null && !mediaUrl.isImage() && !mediaUrl.isVideo()) {
                                    newState = RefreshHandler.VisibilityState.SHOW;
                                }
                            } else {
                                // renderer with id: show unless it is an image
                                if(mediaUrl != null && !mediaUrl.isImage()) {
                                    newState = RefreshHandler.VisibilityState.SHOW;
                                }
                                // isVideo is set only for renderers with an id and only picks the
                                // default video artwork below.
                                if(mediaUrl!=null && mediaUrl.isVideo())
                                    isVideo = true;
                            }
                            canSkip = service.canSkip();
                        }
                        if(newState==RefreshHandler.VisibilityState.SHOW) {
                            titleView .setText(renderer.getExtra("title"));
                            String artistName = renderer.getExtra("artist");
                            if(!TextUtils.isEmpty(artistName)) {
                                artistView.setText(artistName);
                                artistView.setVisibility(View.VISIBLE);
                            } else {
                                artistView.setVisibility(View.GONE);
                            }
                            Bitmap albumArtBitmap = null;
                            albumArtUrl = renderer.getExtra("albumart");
                            if(!TextUtils.isEmpty(albumArtUrl)) {
                                // A non-null result is shown at once; otherwise the default image
                                // is set and albumArtListener may replace it later.
                                // System.nanoTime() is the request id the callback hands back for
                                // cancelling.
                                albumArtBitmap = albumArtLoader.getAlbumArt(System.nanoTime(), albumArtUrl, DownloadImagesTask.Priority.LOW, albumArtListener);
                            }
                            // If building the drawable runs out of memory the error is logged and
                            // the previous image stays.
                            try {
                                if(albumArtBitmap==null) {
                                    albumArt.setImageResource(isVideo
                                            ? R.drawable.default_video
                                            : R.drawable.default_albumart);
                                } else {
                                    albumArt.setImageDrawable(new BitmapDrawable(getResources(), albumArtBitmap));
                                }
                            } catch (OutOfMemoryError e) {
                                Logger.error("PlayingNowMiniFragment", "", e);
                            }

                            boolean playing = renderer.getState().isPlaying();
                            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
                            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
                            if(prevButton!=null)
                                prevButton.setVisibility(canSkip ? View.VISIBLE : View.GONE);
                            if(nextButton!=null)
                                nextButton.setVisibility(canSkip ? View.VISIBLE : View.GONE);

                            int duration = renderer.getDuration();
                            // A duration of 0 or less hides the progress bar.
                            if(duration > 0) {
                                int currentPosition = renderer.getPosition();
                                if(currentPosition<0)
                                    currentPosition = 0;
                                // Stretches the duration so the bar stays short of full: duration
                                // 200, position 205 gives duration 209 and progress 205*1000/209 =
                                // 980.
                                if(duration>1 && currentPosition > duration-1)
                                    duration = currentPosition + 4;
                                // The long multiply avoids int overflow, since a position of
                                // 3,000,000 times 1000 exceeds the int range. Example: position
                                // 30, duration 120 gives 250.
                                progressBar.setProgress((int)(currentPosition * 1000L / duration));
                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                // The progress bar goes at once even though hiding the whole bar may be delayed by
                // the handler.
                if(newState != RefreshHandler.VisibilityState.SHOW && progressBar.getVisibility()==View.VISIBLE) {
                    // Immediate hide progressbar
                    progressBar.setVisibility(View.GONE);
                }
                refreshHandler.requestVisibility(newState);
            }
        });
    }

    /**
     * Serialises show and hide of the content view with message codes 0 (report inset), 1 (show)
     * and 2 (hide).
     */
    private static class RefreshHandler extends Handler {
        protected enum VisibilityState {
            SHOW,
            HIDE,
            HIDE_URGENT
        };
        private WeakReference<PlayingNowMiniFragment> fragmentRef;

        public RefreshHandler(PlayingNowMiniFragment fragment) {
            fragmentRef = new WeakReference<PlayingNowMiniFragment>(fragment);
        }

        public void requestVisibility(VisibilityState newState) {
            PlayingNowMiniFragment fragment = fragmentRef.get();
            if(fragment != null) {
                boolean needShow = newState == VisibilityState.SHOW;
                boolean isShown  = fragment.contentView.getVisibility() == View.VISIBLE;
                // When the wanted state already matches, the opposite pending message is
                // cancelled: if an idle gap queued a hide and playback resumes within 2000 ms, the
                // SHOW removes message 2 and the bar never disappears.
                if(needShow!=isShown) {
                    if(needShow) {
                        // hasMessages prevents duplicates; a hide already queued keeps its first
                        // delay even if a later request is urgent.
                        if(!hasMessages(1))
                            sendMessage(obtainMessage(1));
                    } else {
                        if(!hasMessages(2)) {
                            // HIDE_URGENT hides after 100 ms, an ordinary HIDE after 2000 ms.
                            long delay = newState==VisibilityState.HIDE_URGENT ? 100L : 2000L;
                            sendMessageDelayed(obtainMessage(2), delay);
                        }
                    }
                } else {
                    removeMessages(newState == VisibilityState.SHOW ? 2 : 1);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            PlayingNowMiniFragment fragment = fragmentRef.get();
            if(fragment != null) {
                switch (msg.what) {
                    case 0: // notify inset changed
                        fragment.notifyInsetChanged();
                        return;
                    case 1: // make visible
                        if(fragment.contentView.getVisibility()!=View.VISIBLE) {
                            fragment.contentView.setVisibility(View.VISIBLE);
                            // Any earlier inset report is dropped and a new one is queued 600 ms
                            // after the view becomes visible.
                            removeMessages(0);
                            sendMessageDelayed(obtainMessage(0), 600L);
                        }
                        return;
                    case 2: // make in-visible
                        if(fragment.contentView.getVisibility() == View.VISIBLE) {
                            fragment.contentView.setVisibility(View.GONE);
                            // On hide the pending inset report is dropped and a 0 inset is
                            // reported at once.
                            removeMessages(0);
                            fragment.notifyInsetChanged();
                        }
                        return;
                    default:
                        break;
                }
            }
            // Unknown codes, and any message arriving after the fragment is gone, fall through to
            // the default Handler.
            super.handleMessage(msg);
        }
    }

    protected AlbumArtCache.ArtCallback albumArtListener = new AlbumArtCache.ArtCallback() {
        @Override
        public void onArtLoaded(long artId, final String url, final Bitmap albumArtBitmap) {
            // With the fragment detached, outstanding requests with this id are cancelled; a null
            // bitmap is ignored.
            if(getActivity()==null) {
                if(albumArtLoader != null)
                    albumArtLoader.cancelRequests(artId);
            } else if(albumArtBitmap!=null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ignores art for a URL that is no longer the one shown, for example after
                        // a track change.
                        if (url.equals(albumArtUrl)) {
                            try {
                                albumArt.setImageDrawable(new BitmapDrawable(getResources(), albumArtBitmap));
                            } catch (OutOfMemoryError e) {
                                Logger.error("PlayingNowMiniFragment", "", e);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Each callback refreshes only while this instance is the fragment's current listener.
     */
    private class PlaybackListener extends MediaServiceConnection {

        @Override
        public void onBound() {
            if(playbackListener==this) {
                refreshMiniPlayer();
            }
        }

        @Override
        public void onUnbound() {
            if(playbackListener == this) {
                // Clearing the field first makes the refresh find no service, so the bar moves
                // towards hidden.
                playbackListener = null;
                refreshMiniPlayer();
            }
        }

        @Override
        public void onStateChanged(Renderer.PlaybackState state, boolean hasNext) {
            if(playbackListener==this) {
                refreshMiniPlayer();
            }
        }

        @Override
        public void onRendererChanged(Renderer renderer) {
            if(playbackListener==this) {
                refreshMiniPlayer();
            }
        }

        @Override
        public void setPosition(int seconds) {
            if(playbackListener==this) {
                refreshMiniPlayer();
            }
        }
    }
}
