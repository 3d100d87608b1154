/*
 * Drives the now-playing screen: transport buttons, seek bar, time labels, track metadata and
 * album art for whatever the media service is rendering. onResume creates a RendererListener bound
 * to the service, and its callbacks schedule updateView on the UI thread. updateView reads the
 * renderer and refreshes every control, and it caches position and duration in fields. The seek
 * bar and the hold-to-seek listeners read those cached fields. Playback commands go through the
 * listener's MediaBinder and do nothing while no service is available. Each listener callback
 * first checks that it is still the fragment's current listener, so callbacks from a connection
 * replaced on a later resume are ignored.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask.Priority;
import de.zalriza.android.fritzappmedia.service.ContainerItem;
import de.zalriza.android.fritzappmedia.service.MediaItem.MediaType;
import de.zalriza.android.fritzappmedia.service.MediaItem2;
import de.zalriza.android.fritzappmedia.service.MediaService.MediaBinder;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.android.fritzappmedia.service.Renderer;
import de.zalriza.android.fritzappmedia.service.TimeFormatter;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.tracking.TrackingHelper;

import java.lang.ref.WeakReference;

public class PlayingNowFragment extends Fragment {

	private static final String TAG = "PlayingNowFragment";
	
	/**
	 * auto updater
	 */
	private RendererListener rendererListener = null;

	/**
	 * playing media container 
	 */
	private ContainerItem mediaContainer = null;

	/**
	 * the media currently being played
	 */
	private MediaItem2 currentMedia = null;

	/**
	 * handler for updates 
	 */
	private Handler handler = new Handler();
	
	/**
	 * This is a container with a media controller button panel in it.
	 */
	private ViewGroup controllerButtons;
	
	/**
	 * the playPause button
	 */
	private ImageButton playButton;
	
	/**
	 * the playPause button (pause mode, which defaults to "invisible")
	 */
	private ImageButton pauseButton;

	/**
	 * the play previous track button
	 */
	private ImageButton prevButton;

	/**
	 * the play next track button
	 */
	private ImageButton nextButton;

	/**
	 * the shuffle button
	 */
	private ToggleButton shuffleToggle;

	/**
	 * the loop button
	 */
	private ToggleButton loopToggle;

	/**
	 * shows the currentTime
	 */
	private TextView currentTimeView;
	
	/**
	 * shows the totalLength
	 */
	private TextView totalTimeView;

	/**
	 * time progress
	 */
	private SeekBar progressBar;
	
	/**
	 * The container for displays of metadata
	 */
	private View metadataView;
	
	/**
	 * the album name display
	 */
	private TextView albumView;

	/**
	 * the artist display
	 */
	private TextView artistView;

	/**
	 * the track title display
	 */
	private TextView titleView;
	
	/**
	 * whether controls are currently visible.
	 */
	private boolean controlsVisible = true;
	
	/**
	 * cached duration of the file
	 */
	private long duration = -1;

	/**
	 * cached position within playback
	 */
	private int position = -1;
	
	/**
	 * seek bar event handler.
	 */
	private OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {

		/**
		 * the duration snapshot taken when the drag started.
		 */
		private long dragDuration = 0;
		
		// Reacts only to user drags. Each drag step seeks right away instead of waiting for
		// release, and the time label is set locally before the service reports the new position.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// A duration of zero or less (unknown or no track) leaves dragDuration at 0, so
			// dragging then never seeks.
			if (fromUser && dragDuration > 0) {
				// Progress runs from 0 to 1000 (the max set in onCreateView), so it is a per-mille
				// of dragDuration. For example, progress 250 with dragDuration 240 gives target
				// 60. The long cast keeps progress times duration from overflowing int.
				final int target = (int) (((long) progress * dragDuration) / 1000L);
				
				seekTo(target);
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						currentTimeView.setText(TimeFormatter.formatShortTime(target));
					}
				});
				// This only sets the flag; views follow it on the next updateView.
				setControlsVisible(true);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// The duration is snapshotted at drag start so that updateView rewriting the field
			// mid-drag cannot change the progress-to-position mapping. The cached duration is -1
			// after updateView finds no active renderer.
			dragDuration = duration;
			if (dragDuration < 0) {
				dragDuration = 0;
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			setControlsVisible(true);
		}
		
	};
	
	/**
	 * Start with pause, total time and progress bar hidden; updateView shows them once a renderer
	 * reports state. The shuffle and loop toggles may be missing from the layout, and then
	 * onPrepareOptionsMenu offers menu items instead.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_playingnow, container, false);

		// register our own options
		setHasOptionsMenu(true);

		// Cleared so adjustLayout measures this new view hierarchy; adjustLayout does its work
		// only while this field is null.
		controllerButtons = null;

		// initialize playPause button
		this.playButton = (ImageButton) result.findViewById(R.id.play);
		this.playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
				setControlsVisible(true);
			}
		});

		// initialize pause button
		this.pauseButton = (ImageButton) result.findViewById(R.id.pause);
		// Play and pause occupy the same spot; updateView shows exactly one of them depending on
		// playback state.
		this.pauseButton.setVisibility(View.GONE);
		this.pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pause();
				setControlsVisible(true);
			}
		});

		// initialize stop button
		final View stopButton = result.findViewById(R.id.stop);
		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
				setControlsVisible(true);
			}
		});

		// initialize prev button
		this.prevButton = (ImageButton) result.findViewById(R.id.prev);
		// Prev and next use hold-repeat touch listeners instead of click listeners: a tap skips a
		// track, and holding seeks in steps.
		this.prevButton.setOnTouchListener(new PrevButtonListener(this));

		// initialize next button
		this.nextButton = (ImageButton) result.findViewById(R.id.next);
		this.nextButton.setOnTouchListener(new NextButtonListener(this));

		// initialize shuffle toggle button
		this.shuffleToggle = (ToggleButton) result.findViewById(R.id.shuffle);
		if (this.shuffleToggle != null) {
			this.shuffleToggle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleShuffle();
					setControlsVisible(true);
				}
			});
		}
		
		// initialize loop toggle button
		this.loopToggle = (ToggleButton) result.findViewById(R.id.loop);
		if (this.loopToggle != null) {
			this.loopToggle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleRepeat();
					setControlsVisible(true);
				}
			});
		}

		// initialize lower status lines
		this.currentTimeView = (TextView) result.findViewById(R.id.currenttime);
		this.currentTimeView.setText(R.string.default_currenttime_display);
		this.totalTimeView = (TextView) result.findViewById(R.id.totaltime);
		this.totalTimeView.setVisibility(View.GONE);
		this.progressBar = (SeekBar) result.findViewById(R.id.progress);
		// 1000 steps, so every progress value is a per-mille of the cached duration (see
		// onProgressChanged and setPosition).
		this.progressBar.setMax(1000);
		this.progressBar.setOnSeekBarChangeListener(this.seekListener);
		this.progressBar.setVisibility(View.GONE);
		
		// initalize metadata
		this.metadataView = result.findViewById(R.id.metadata);
		this.albumView = (TextView) result.findViewById(R.id.album);
		this.artistView = (TextView) result.findViewById(R.id.artist);
		this.titleView = (TextView) result.findViewById(R.id.track_title);

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();

		// disconnect from the service
		if (this.rendererListener != null) {
			// The field is not cleared here. onResume replaces it with a new listener, and the
			// identity checks in RendererListener ignore callbacks from the old one.
			this.rendererListener.unbind();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// auto-adjust the spacing to accommodate the media controller
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				adjustLayout();
				setControlsVisible(true);
				scheduleUpdateUi();
			}
		});

		// reconnect to the service
		this.rendererListener = new RendererListener();
		this.rendererListener.bind(getActivity().getApplicationContext());
	}

	/**
	 * Hides the browsing actions. Loop and shuffle menu items appear only when the layout lacks
	 * the matching toggle and a service is bound; their checked state is read from the service.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		boolean visible;
		
		MenuItem newItem = menu.findItem(R.id.action_new);
		if (newItem != null) {
			newItem.setVisible(false);
		}
		MenuItem enqueueItem = menu.findItem(R.id.action_enqueue_all);
		if (enqueueItem != null) {
			enqueueItem.setVisible(false);
		}
		MenuItem searchItem = menu.findItem(R.id.action_search);
		if (searchItem != null) {
			searchItem.setVisible(false);
		}

		MenuItem loopItem = menu.findItem(R.id.action_loop);
		if (loopItem != null) {
			if (this.loopToggle == null) {
				final MediaBinder service = (this.rendererListener == null) ? null : this.rendererListener.getService();
				if (service != null) {
					loopItem.setChecked(service.isRepeatEnabled());
					visible = true;
				}
				else {
					visible = false;
				}
			}
			else {
				visible = false;
			}
			loopItem.setVisible(visible);
		}
		
		MenuItem shuffleItem = menu.findItem(R.id.action_shuffle);
		if (shuffleItem != null) {
			if (this.shuffleToggle == null) {
				final MediaBinder service = (this.rendererListener == null) ? null : this.rendererListener.getService();
				if (service != null) {
					shuffleItem.setChecked(service.isShuffleEnabled());
					visible = true;
				}
				else {
					visible = false;
				}
			}
			else {
				visible = false;
			}
			shuffleItem.setVisible(visible);
		}

		MenuItem gridModeAllowedItem  = menu.findItem(R.id.action_gridmode_allowed);
		if (gridModeAllowedItem != null) {
			gridModeAllowedItem.setVisible(false);
		}
		
		MenuItem sortOptionItem = menu.findItem(R.id.action_sort_option);
		if (sortOptionItem != null) {
			sortOptionItem.setVisible(false);
		}
}

    /**
     * Handles only shuffle and loop; every other item goes to the superclass, whose return value
     * is passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;

    	switch (item.getItemId()) {
    	case R.id.action_shuffle:{
    		toggleShuffle();
    		break;
    	}

    	case R.id.action_loop: {
    		toggleRepeat();
			break;
		}
		
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
    }

    /**
     * Does nothing when delayed is false. Otherwise, after 200 ms it refreshes only if the
     * controls were hidden, because setControlsVisible returns true only when the flag actually
     * changes.
     */
    public void refreshDelayed(boolean delayed) {
    	if (delayed) {
    		this.handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (setControlsVisible(true)) {
						scheduleUpdateUi();
					}
				}
			}, 200);
    	}
    }

    /**
     * Flips the visibility flag and refreshes, so updateView shows or hides the metadata and the
     * button panel.
     */
    private void toggleControls() {
		setControlsVisible(!this.isControlsVisible());
		scheduleUpdateUi();
    }
    
    /**
     * Reads the service's current shuffle state, logs a tracking event for the new value and
     * applies the inverse; with no service nothing is tracked or changed.
     */
    protected void toggleShuffle() {
		final MediaBinder service = (this.rendererListener == null) ? null : this.rendererListener.getService();
		if (service != null) {
			boolean shuffle = !service.isShuffleEnabled();
			TrackingHelper.trackEvent(getString(R.string.ga_cat_shuffle_repeat), getString(shuffle ? R.string.ga_ev_shuffle_on : R.string.ga_ev_shuffle_off));
			
			service.setShuffle(shuffle);
		}
	}

	protected void toggleRepeat() {
		final MediaBinder service = (this.rendererListener == null) ? null : this.rendererListener.getService();
		if (service != null) {
			boolean repeat = !service.isRepeatEnabled();
			TrackingHelper.trackEvent(getString(R.string.ga_cat_shuffle_repeat), getString(repeat ? R.string.ga_ev_repeat_on : R.string.ga_ev_repeat_off));
			
			service.setRepeat(repeat);
		}
	}

	protected void stop() {
		final MediaBinder service = (this.rendererListener == null) ? null : this.rendererListener.getService();
		if (service != null) {
			service.stop();
		}
	}

	protected void pause() {
		final MediaBinder service = (this.rendererListener == null) ? null : this.rendererListener.getService();
		if (service != null) {
			service.pause();
		}
	}

	protected void play() {
		final MediaBinder service = (this.rendererListener == null) ? null : this.rendererListener.getService();
		if (service != null) {
			service.play();
		}
	}

	/**
	 * skip back to start of track if the current media is no video and playback is more than 5 seconds
	 * into the track, otherwise navigate to the previous track in the playlist. 
	 */
	protected void previous() {
		// Skips to the previous track when there is no media, for video, or when the cached
		// position is 5 or less (including -1 when unknown). For example, audio at position 12
		// seeks to 0, while position 3 skips back.
		if (this.currentMedia == null || this.currentMedia.getType() == MediaType.VIDEO || this.position <= 5) {
			final MediaBinder service = (this.rendererListener == null) ? null : this.rendererListener.getService();
			if (service != null) {
				service.skipTrack(true);
			}
		}
		else {
			seekTo(0);
		}
	}

	protected void next() {
		final MediaBinder service = (this.rendererListener == null) ? null : this.rendererListener.getService();
		if (service != null) {
			service.skipTrack(false);
		}
	}

	/**
	 * Returns false when the position is 0 or unknown (-1), which makes the hold listener cancel
	 * repeating. The target is clamped at 0: position 7 minus 10 seeks to 0.
	 */
	private boolean seekBack(int seconds) {
		boolean result = false;
		
		if (this.position > 0) {
			seekTo(Math.max(0, this.position - seconds));
			result = true;
		}
		
		return result;
	}

	private boolean seekForward(int seconds) {
		boolean result = false;
		
		// Position 0 still counts as known here. The target is not clamped against the duration.
		if (this.position >= 0) {
			seekTo(this.position + seconds);
			result = true;
		}
		
		return result;
	}

	/**
	 * Seek to a position in the current media.
	 */
	private void seekTo(int value) {
		// Shared by the seek bar, previous and the hold-to-seek listeners; it is a no-op when no
		// service is bound.
		final MediaBinder binder = (this.rendererListener == null) ? null : this.rendererListener.getService();
		if (binder != null) {
			binder.seekTo(value);
		}		
	}

	/**
	 * set the top margin of the spacer so that it leaves
	 * enough space for the media controller to live in.
	 */
	public void adjustLayout() {
		// Runs once per view hierarchy. The field is cached only after the margin is set, so any
		// early return leaves it null and the next call tries again. Example: controller height
		// 300 and buttons height 120 give a spacer top margin of 180. The method returns without
		// change when the controller is not taller than the buttons.
		if (this.controllerButtons == null) {
			final View view = getView();
			if (view == null) return;
		
			final ViewGroup controllerButtons = (ViewGroup) view.findViewById(R.id.controller_buttons);
			if (controllerButtons == null) return;
			
			final View controller = view.findViewById(R.id.controller);
			final ViewGroup spacer = (ViewGroup) view.findViewById(R.id.spacer);
			if (controller == null || spacer == null) return;
			
			final int controllerHeight = controller.getHeight();
			final int buttonsHeight = controllerButtons.getHeight();
			if (controllerHeight <= buttonsHeight) return;
			
			final LayoutParams spacerParams = spacer.getLayoutParams();
			// Only margin-style layout params carry a topMargin to adjust.
			if (spacerParams == null || !MarginLayoutParams.class.isAssignableFrom(spacerParams.getClass())) return;
			
			((MarginLayoutParams) spacerParams).topMargin = controllerHeight - buttonsHeight;
			spacer.setLayoutParams(spacerParams);
			
			this.controllerButtons = controllerButtons;
		}
		
	}

	private boolean isControlsVisible() {
		return this.controlsVisible;
	}
	
	/**
	 * Returns true only when the flag changes. It touches no views; updateView applies the flag.
	 */
	private boolean setControlsVisible(boolean controlsVisible) {
		boolean result = false;
		if (this.controlsVisible != controlsVisible) {
			result = true;
			this.controlsVisible = controlsVisible;
		}
		return result;
	}
	
	/**
	 * Skips the refresh while the fragment has no activity. runOnUiThread runs the update inline
	 * when already on the UI thread and posts it otherwise.
	 */
	private void scheduleUpdateUi() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateView();
				}
			});
		}
	}
	
	private void updateView() {
		final MediaBinder service = (this.rendererListener == null) ? null : this.rendererListener.getService();
		final Renderer renderer  = (service == null) ? null : service.getRenderer();
		
		Logger.debug(TAG, "update: renderer's state is " + ((renderer == null) ? "null" : renderer.getState()));
		
		// Set when the shown media changes, so that updateAlbumArt replaces the image even if the
		// art URI matches.
		boolean albumArtChanged = false;
		
		// if the renderer is null or idle without extras, the buttons are inactive
		if ((renderer == null) || (renderer.getState().isIdle() && !renderer.hasExtras())) {
			// nothing to control
			this.playButton.setVisibility(View.VISIBLE);
			// An idle renderer without extras is treated like no renderer: the play button stays
			// visible but disabled.
			this.playButton.setEnabled(false);
			
			this.prevButton.setEnabled(false);
			this.nextButton.setEnabled(false);
			
			this.pauseButton.setVisibility(View.GONE);
			this.currentTimeView.setText("0:00");
			this.totalTimeView.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.GONE);
			this.metadataView.setVisibility(View.GONE);
			if (this.controllerButtons != null) {
				this.controllerButtons.setVisibility(this.isControlsVisible() ? View.VISIBLE : View.GONE);
			}

			// Clearing the caches makes seek-bar drags inert (duration -1) and makes hold-to-seek
			// cancel (position -1). Album art is forced back to the default only if media was
			// shown before.
			this.mediaContainer = null;
			albumArtChanged = this.currentMedia != null;
			this.currentMedia = null;
			this.duration = -1;
			this.position = -1;
		}
		else {
			// display the media controller
			if (this.isControlsVisible()) {
				this.metadataView.setVisibility(View.VISIBLE);
				if (this.controllerButtons != null) {
					this.controllerButtons.setVisibility(View.VISIBLE);
				}
			}
			else {
				this.metadataView.setVisibility(View.GONE);
				if (this.controllerButtons != null) {
					this.controllerButtons.setVisibility(View.GONE);
				}
			}
			
			// display the metadata
			String value;
			
			value = renderer.getExtra("title");
			if (!TextUtils.isEmpty(value)) {
				this.titleView.setText(value);
				this.titleView.setVisibility(View.VISIBLE);
			}
			else {
				this.titleView.setVisibility(View.GONE);
			}

			value = renderer.getExtra("album");
			if (!TextUtils.isEmpty(value)) {
				this.albumView.setText(value);
				this.albumView.setVisibility(View.VISIBLE);
			}
			else {
				this.albumView.setVisibility(View.GONE);
			}

			value = renderer.getExtra("artist");
			if (!TextUtils.isEmpty(value)) {
				this.artistView.setText(value);
				this.artistView.setVisibility(View.VISIBLE);
			}
			else {
				this.artistView.setVisibility(View.GONE);
			}
			
			// reset current media
			MediaItem2 media = service.getCurrentMedia(); 
			Logger.debug(TAG, "update.run: media == " + media);
			// The container is looked up only when the media changes, so it stays paired with the
			// media that was current when it was fetched.
			if (media != null && !media.equals(currentMedia)) {
				albumArtChanged = true;
				this.currentMedia = media;
				ContainerItem container = service.getCurrentContainer();
				Logger.debug(TAG, "update.run: container == " + container);
				if (this.mediaContainer != container) {
					this.mediaContainer = container;
				}
			}


			// set the transport control buttons
			final int duration = renderer.getDuration();
			// A negative renderer position is shown as 0 and counts as known for hold-to-seek.
			this.position = renderer.getPosition();
			if (this.position < 0) {
				this.position = 0;
			}

			// Playing shows pause; paused shows an enabled play button; any other state shows play
			// and disables the seek bar.
			if (renderer.getState().isPlaying()) {
				this.playButton.setVisibility(View.GONE);
				this.pauseButton.setVisibility(View.VISIBLE);
				this.progressBar.setEnabled(true);
			}
			else if (renderer.getState().isPaused()) {
				this.playButton.setVisibility(View.VISIBLE);
				this.playButton.setEnabled(true);
				this.pauseButton.setVisibility(View.GONE);
				this.progressBar.setEnabled(true);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
				this.playButton.setEnabled(true);
				this.pauseButton.setVisibility(View.GONE);
				this.progressBar.setEnabled(false);
			}
			// (finish) set the transport control buttons

			// can skip back/forward?
			this.prevButton.setEnabled(service.canSkip());
			this.nextButton.setEnabled(service.canSkip());
			// (finish) can skip back/forward?

			// set total time display
			int actualDuration = duration;
			// If the position reaches the reported duration, the duration is stretched to position
			// + 4 so the bar stays below its max. For example, duration 180 and position 185 give
			// 189 and progress 1000*185/189 = 978.
			if (duration > 0 ) {
				
				if (actualDuration > 1) {
					if (this.position > actualDuration - 1) {
						// position is beyond the reported duration, extend it
						actualDuration = this.position + 4;
					}
				}
				
				this.duration = actualDuration;
				this.progressBar.setProgress((int)((1000L * this.position) / actualDuration));					
				this.progressBar.setVisibility(View.VISIBLE);
				this.totalTimeView.setVisibility(View.VISIBLE);
			}
			else {
				this.progressBar.setVisibility(View.GONE);
				this.totalTimeView.setVisibility(View.GONE);
				// Zero makes seek-bar drags inert, and setPosition skips the progress update.
				this.duration = 0L;
			}
			// (finish) set total time display
			
			// set total time info
			if (this.totalTimeView.getVisibility() == View.VISIBLE) {
				// Shows the possibly stretched duration, not the renderer's raw value.
				this.totalTimeView.setText(TimeFormatter.formatShortTime(actualDuration));
			}
			// (finish) set total time info
			
			// set current time
			this.currentTimeView.setText(TimeFormatter.formatShortTime(this.position));
			// (finish) set current time

		}

		// set loop and shuffle toggle buttons.
		if (this.loopToggle != null) {
			// Both toggles read unchecked when no service is bound.
			this.loopToggle.setChecked(service != null && service.isRepeatEnabled());
		}
		
		if (this.shuffleToggle != null) {
			this.shuffleToggle.setChecked(service != null && service.isShuffleEnabled());
		}

		this.updateAlbumArt(albumArtChanged);
	}
	
	/**
	 * Replaces the child image fragment when forced, when none exists, or when the current media's
	 * art URI differs from the one shown. The default image depends on whether the media is video.
	 */
	private void updateAlbumArt(boolean force) {
		// display the associated image.
		Fragment fragment = this.getChildFragmentManager().findFragmentById(R.id.albumart);		
		if (force || fragment == null || (this.currentMedia != null && !TextUtils.isEmpty(this.currentMedia.getAlbumArtUri()) 
				&& !this.currentMedia.getAlbumArtUri().equals(((ImageFragment) fragment).getImageUri()))) {
			Logger.debug(TAG, "set new album art: " + this.currentMedia);
			int defaultRes = (this.currentMedia != null && this.currentMedia.getType() == MediaType.VIDEO) 
					? R.drawable.default_video_large : R.drawable.default_albumart_large;
			
			if (this.currentMedia != null && !TextUtils.isEmpty(this.currentMedia.getAlbumArtUri())) {
				fragment = ImageFragment.newInstanceWithUri(true, defaultRes, this.currentMedia.getAlbumArtUri(), Priority.LOW);
			}
			else {
				fragment = ImageFragment.newInstance(true, defaultRes);
			}

			try {
				// commit throws IllegalStateException once the activity has saved its state; the
				// exception is only logged. The click listener is still attached to the new
				// fragment.
				this.getChildFragmentManager().beginTransaction().replace(R.id.albumart, fragment).commit();
			}
			catch(IllegalStateException ex) {
				Logger.debug(TAG, "", ex);
			}
			
			((ImageFragment) fragment).setImageClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the artwork shows or hides the controls.
					PlayingNowFragment.this.toggleControls();
				}
			});
		}
	}

	/**
	 * Holds the fragment through a WeakReference so a pending repeat does not keep it reachable;
	 * each callback does nothing once it is gone. The value 800 is passed to HoldRepeatHandler.
	 */
	private static abstract class RepeatingTouchListener extends HoldRepeatHandler {
		protected WeakReference<PlayingNowFragment> fragmentRef;
		
		public RepeatingTouchListener(PlayingNowFragment nowFragment) {
			super(800);
			this.fragmentRef = new WeakReference<PlayingNowFragment>(nowFragment);
		}
	}
	
	/**
	 * previous touch listener
	 */
	private static class PrevButtonListener extends RepeatingTouchListener {
		
		public PrevButtonListener(PlayingNowFragment nowFragment) {
			super(nowFragment);
		}
		
		@Override
		public void onClick(View v) {
			final PlayingNowFragment fragment = this.fragmentRef.get();
			if (fragment != null) {
				fragment.previous();
				fragment.setControlsVisible(true);
			}
		}
		
		@Override
		public void onRepeat(int repeatCount) {
			final PlayingNowFragment fragment = this.fragmentRef.get();
			if (fragment != null) {
				// After more than 6 repeats the step grows from 10 to 30.
				boolean result = fragment.seekBack(repeatCount > 6 ? 30 : 10);
		
				if (!result) {
					// Cancel repeating immediately; we're at the beginning of the track.
					cancelPress();
				}
				fragment.setControlsVisible(true);
			}
		}		
	}

	/**
	 * next touch listener
	 */
	private static class NextButtonListener extends RepeatingTouchListener {
		
		public NextButtonListener(PlayingNowFragment nowFragment) {
			super(nowFragment);
		}
		
		@Override
		public void onClick(View v) {
			final PlayingNowFragment fragment = this.fragmentRef.get();
			if (fragment != null) {
				fragment.next();
				fragment.setControlsVisible(true);
			}
		}
		
		@Override
		public void onRepeat(int repeatCount) {
			final PlayingNowFragment fragment = this.fragmentRef.get();
			if (fragment != null) {
				// Same stepping as the previous button: 10, or 30 after more than 6 repeats.
				boolean result = fragment.seekForward(repeatCount > 6 ? 30 : 10);
		
				if (!result) {
					// Cancel repeating immediately; there is no position to seek from.
					cancelPress();
				}
				fragment.setControlsVisible(true);
			}
		}		
	}

	/**
	 * Every callback except setPosition acts only while this instance is still the fragment's
	 * current listener.
	 */
	private class RendererListener extends MediaServiceConnection {
		
		@Override
		public void onBound() {
			if (PlayingNowFragment.this.rendererListener == this) {
				scheduleUpdateUi();
			}
		}

		@Override
		public void onUnbound() {
			if (PlayingNowFragment.this.rendererListener == this) {
				// Clearing the field makes the commands no-ops, and the refresh then shows the
				// idle state.
				rendererListener = null;
				scheduleUpdateUi();
			}
		}

		@Override
		public void onStateChanged(Renderer.PlaybackState playbackState, boolean stopped) {
			if (PlayingNowFragment.this.rendererListener == this) {
				PlayingNowFragment.this.setControlsVisible(true);
				PlayingNowFragment.this.scheduleUpdateUi();
			}
		}

		@Override
		public void onRendererChanged(Renderer renderer) {
			if (PlayingNowFragment.this.rendererListener == this) {
				PlayingNowFragment.this.setControlsVisible(true);
				PlayingNowFragment.this.scheduleUpdateUi();
			}
		}

		@Override
		public void setPosition(final int pos) {
			// Updates the cached position, bar and label directly, without a full updateView and
			// without the identity check. The position is clamped to the cached duration: pos 200
			// with duration 189 gives progress 1000.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					PlayingNowFragment.this.position = pos;
					if (PlayingNowFragment.this.progressBar.getVisibility() == View.VISIBLE && PlayingNowFragment.this.duration > 0) {
						long currentPos = Math.min(pos, PlayingNowFragment.this.duration);
						PlayingNowFragment.this.progressBar.setProgress((int)((currentPos * 1000) / PlayingNowFragment.this.duration));
					}
					PlayingNowFragment.this.currentTimeView.setText(TimeFormatter.formatShortTime(pos));
				}
			});
		}

		@Override
		public void onRendererSelected(Renderer renderer) {
			if (PlayingNowFragment.this.rendererListener == this) {
				PlayingNowFragment.this.scheduleUpdateUi();
			}
		}

	}

}
