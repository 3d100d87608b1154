/*
 * Plays a video URI in a full-screen VideoView with a media controller, or hands it to an external
 * app when that preference is on and a MIME type is known. While resumed it binds a media service
 * session; if it finishes without a back press or an external handoff, it tells the service to
 * play before unbinding. A playback error falls back to an external viewer when a MIME type
 * exists, and completion closes the screen unless a seek ended within the last five seconds.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.android.fritzappmedia.service.MediaUrl;
import de.zalriza.fundamentals.logger.Logger;

public class VideoPlayerActivity extends ImmersiveActivity
		implements
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener,
			MediaPlayer.OnPreparedListener,
			MediaPlayer.OnSeekCompleteListener {

	private VideoView videoView = null;

	private PlayerController controller = null;

	/**
	 * Set when an error could not be handed off; after that, completion always finishes the
	 * activity.
	 */
	private boolean errorOccurred = false;

	/**
	 * True when leaving by back press or external handoff; it stops onPause from resuming service
	 * playback.
	 */
	private boolean exiting = false;

	/**
	 * Time in ms of the last finished seek or newly loaded video.
	 */
	private long lastSeekTime = 0;

	private PlaybackSession playbackSession = null;

	public static boolean isExternalPlayerEnabled() {
		return PrefsHelper
				.getBooleanPref(R.string.pref_external_videoplayer, R.bool.pref_external_videoplayer_default);
	}

	public static void startPlayback(Activity parent, MediaUrl mediaUrl)
			throws IllegalArgumentException, IllegalStateException {
		if (parent == null) {
			throw new IllegalArgumentException("Argument parent must not be null.");
		}

		if (mediaUrl == null) {
			throw new IllegalArgumentException("Argument mediaUrl must not be null.");
		}

		// An empty MIME type always goes to the built-in player.
		if (isExternalPlayerEnabled() && !TextUtils.isEmpty(mediaUrl.getMediaType())) {
			try {
				parent.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(mediaUrl.getUri()), mediaUrl.getMediaType()));

				return;
			}

			catch (Exception e) {
				Logger.warn("VideoPlayerActivity", "Failed to start external video player.", e);

				// After the toast, control falls through to the built-in player.
				Toast.makeText(parent, R.string.external_videoplayer_error, Toast.LENGTH_LONG).show();
			}
		}

		// CLEAR_TOP reuses an existing instance, which then receives the URI in onNewIntent.
		parent.startActivity(new Intent(parent, VideoPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("de.zalriza.android.fritzappmedia.gui.EXTRA_CONTENT_URI", mediaUrl.getUri())
				.putExtra("de.zalriza.android.fritzappmedia.gui.EXTRA_CONTENT_MIME", mediaUrl.getMediaType()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If a session is already available, the activity finishes at once instead of setting up
		// the player.
		if (PlaybackSession.isAvailable()) {
			finish();

			Logger.debug("VideoPlayerActivity", "Finish shortly after exit.");
		} else {
			setContentView(R.layout.video_player);

			videoView = (VideoView) findViewById(R.id.videoView);
			videoView.setOnErrorListener(this);
			videoView.setOnPreparedListener(this);
			videoView.setOnCompletionListener(this);

			controller = new PlayerController();
			videoView.setMediaController(controller);

			errorOccurred = false;
			exiting = false;

			videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("de.zalriza.android.fritzappmedia.gui.EXTRA_CONTENT_URI")));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (playbackSession != null) {
			// Service playback resumes only when the activity finishes without the exiting flag,
			// for example through the controller's back key.
			if (!exiting && isFinishing()) {
				MediaService.MediaBinder mediaBinder = playbackSession.getService();

				if (mediaBinder != null) {
					mediaBinder.play();
				}
			}

			// The session is unbound on every pause; onResume binds a new one.
			playbackSession.unbind();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.debug("VideoPlayerActivity", "onResume()");

		playbackSession = new PlaybackSession();
		playbackSession.bind(getApplicationContext());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String contentUriString = intent.getStringExtra("de.zalriza.android.fritzappmedia.gui.EXTRA_CONTENT_URI");

		// The same URI again is ignored, so the current playback keeps running.
		if (!TextUtils.isEmpty(contentUriString)
				&& !contentUriString.equals(getIntent().getStringExtra("de.zalriza.android.fritzappmedia.gui.EXTRA_CONTENT_URI"))) {
			setIntent(intent);

			errorOccurred = false;
			exiting = false;

			// Counts as a recent seek, so a completion within 5000 ms of loading does not close
			// the screen.
			lastSeekTime = System.currentTimeMillis();

			videoView.setVideoURI(Uri.parse(contentUriString));
		}
	}

	@Override
	public void onBackPressed() {
		exiting = true;

		super.onBackPressed();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The seek listener is set on the prepared player so that each finished seek updates
		// lastSeekTime.
		mediaPlayer.setOnSeekCompleteListener(this);

		videoView.bringToFront();
		videoView.start();

		View anchorView = findViewById(R.id.anchor);

		if (anchorView != null) {
			controller.setAnchorView(anchorView);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		lastSeekTime = System.currentTimeMillis();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.debug("VideoPlayerActivity", "Failed to play video (what == " + what + ", extra == " + extra + ")");

		try {
			String mediaType = getIntent().getStringExtra("de.zalriza.android.fritzappmedia.gui.EXTRA_CONTENT_MIME");

			if (!TextUtils.isEmpty(mediaType)) {
				startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(getIntent()
						.getStringExtra("de.zalriza.android.fritzappmedia.gui.EXTRA_CONTENT_URI")), mediaType));

				exiting = true;

				finish();

				// Returning true tells VideoView the error was handled, so it shows no error
				// dialog.
				return true;
			}
		} catch (Exception e) {
		}

		// Reached when there is no MIME type or the handoff threw.
		errorOccurred = true;

		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// A seek that ended at t followed by completion at t + 3000 keeps the player open; at
			// t + 6000 it finishes.
			if (errorOccurred || lastSeekTime + 5000 < System.currentTimeMillis()) {
				finish();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void scheduleHideSystemUi() {
		super.scheduleHideSystemUi();

		// The controls show when the system UI is about to hide, and hide again when the system UI
		// is shown.
		controller.showControls();
	}

	@Override
	protected void onSystemUiShown() {
		super.onSystemUiShown();

		controller.hideControls();
	}

	private class PlayerController extends MediaController {

		public PlayerController() {
			super(VideoPlayerActivity.this);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Finishing here leaves exiting false, so onPause resumes playback in the service.
				finish();

				return true;
			} else {
				return super.dispatchKeyEvent(event);
			}
		}

		protected void showControls() {
			if (!isShowing()) {
				show();
			}
		}

		protected void hideControls() {
			if (isShowing()) {
				hide();
			}
		}
	}

	private class PlaybackSession extends MediaServiceConnection {

		@Override
		public void onUnbound() {
			// Cleared only if still current, since onResume may already have put a newer session
			// in place.
			if (playbackSession == this) {
				playbackSession = null;
			}
		}

	}
}
