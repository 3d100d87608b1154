/*
 * Plays media on the device itself through one Android MediaPlayer and mirrors its state, duration
 * and position into the inherited Renderer fields. loadUrl creates or resets the player and
 * prepares it asynchronously. onPrepared then marks the URL as set and hands control back to
 * MediaService. play, pause, stop, seekTo and setVolume act only while a player exists and the
 * state is not NOTHING. Player callbacks report completion, errors and finished seeks to the
 * owning MediaService.
 */
package de.zalriza.android.fritzappmedia.service;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.util.StringUtils;

import java.io.IOException;

public class LocalRenderer extends Renderer
	implements	MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
				MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
				MediaPlayer.OnSeekCompleteListener {

	// this class' tag
	public static final String TAG = LocalRenderer.class.getName();

	// Produktname des Androidgeräts
	private static final String DEVICE_NAME;

	// static intializer to build the device name
	static {
		StringBuilder buffer = new StringBuilder();

		buffer.append(Build.MANUFACTURER);
		// The space is added only when a manufacturer is present, so an empty manufacturer yields
		// just the model, e.g. "Pixel" rather than " Pixel".
		if (buffer.length() > 0) {
			buffer.append(" ");
		}
		buffer.append(Build.MODEL);

		DEVICE_NAME = buffer.toString();
	}

	/**
	 * Rebuilds instances from the Renderer fields only; service and player are not parceled, so
	 * restored copies have both null.
	 */
	public static final Parcelable.Creator<LocalRenderer> CREATOR =
			new Parcelable.Creator<LocalRenderer>() {
				public LocalRenderer createFromParcel(Parcel in) {
					return new LocalRenderer(in);
				}

				public LocalRenderer[] newArray(int size) {
					return new LocalRenderer[size];
				}
			};

	private MediaService service = null;
	private MediaPlayer player = null;

	protected LocalRenderer(Parcel in) {
		super(in);
	}

	public LocalRenderer(MediaService service) {
		// The id is passed as null, so equals matches this instance with any LocalRenderer whose
		// id is empty.
		super(RendererType.LOCAL, null, service.getString(R.string.local_device_name), DEVICE_NAME, null);
		this.service = service;
	}

	/**
	 * Any running playing is stopped a any allocated resources are released.
	 */
	public void release() {
		if (player != null) {
			player.release();
			player = null;

			setState(PlaybackState.NOTHING);
			setDuration(0);
			setPosition(0);
		}
	}

	/**
	 * Uses the given url to set the data source for the media player.
	 */
	public void loadUrl(String url) throws IOException {
		// erst den status auf SET_URL setzen
		setState(PlaybackState.SET_URL);

		setDuration(0);
		setPosition(0);

		// MediaPlayer erzeugen (nur wenn wir kein gültige Instanz besitzen)
		if (player == null) {
			// Created once and reused; later calls reset it instead, keeping the wake mode, stream
			// type and listeners set here.
			player = new MediaPlayer();
			player.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);

			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
			player.setOnInfoListener(this);
			player.setOnCompletionListener(this);
			player.setOnBufferingUpdateListener(this);
			player.setOnSeekCompleteListener(this);
		}
		else {
			player.reset();
		}

		player.setDataSource(url);
		// Returns at once; onPrepared or onError continues the flow.
		player.prepareAsync();
	}

	private boolean isPlayerActive() {
		// SET_URL already counts as active, because only NOTHING is idle.
		return (player != null && !getState().isIdle());
	}

	public boolean play() {
		if (isPlayerActive()) {
			player.start();
			setState(PlaybackState.PLAYING);
			return true;
		}
		return false;
	}

	public boolean pause() {
		if (isPlayerActive()) {
			player.pause();
			setState(PlaybackState.PAUSED);
			return true;
		}
		return false;
	}

	public boolean stop() {
		if (isPlayerActive()) {
			Logger.debug(TAG, "playerStop: state == " + getState());
			player.stop();
			player.reset();

			// der status wird wieder auf NOTHING gesetzt: wenn die wiedergabe nach dem Stoppen
			// gestartet werden soll, muss sie "von vorne" gestartet werden: loadUrl() etc.
			setState(PlaybackState.NOTHING);
			setDuration(0);
			setPosition(0);

			Logger.debug(TAG, "stopLocalPlayer: done");

			return true;
		}
		return false;
	}

	public void seekTo(int positionMs) {
		if (isPlayerActive()) {
			player.seekTo(positionMs);
		}
	}

	public void setVolume(float volume) {
		if (isPlayerActive()) {
			player.setVolume(volume, volume);
		}
	}

	public synchronized boolean updatePosition() {
		// MediaPlayer reports milliseconds and the renderer stores seconds, e.g. 95400 ms becomes
		// 95; any state other than playing or paused gives 0.
		return setPosition(getState().isPlayingOrPaused()? player.getCurrentPosition()/1000 : 0);
	}

	private synchronized boolean refreshPlayback() {
		boolean	changed		=	false;

		// Uses |= rather than || so both duration and position are always updated; the result is
		// true if either one changed.
		changed |= setDuration(isPlayerActive()? player.getDuration()/1000 : 0);
		changed |= updatePosition();

		return changed;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		Logger.debug(TAG, "onBufferingUpdate(" + percent + "%)");
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Logger.debug(TAG, "onCompletion()");

		// Status lokalen Player umstellen
		setState(PlaybackState.URL_SET);
		// URL_SET keeps the state non-idle, so play and seekTo are still accepted after a track
		// ends.
		refreshPlayback();

		// Wiedergabeende dem MediaService mitteilen.
		service.onPlayerCompletion();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Logger.debug(TAG, "onError(MediaPlayer) - what: " + Integer.toString(what) + ", extra: " + Integer.toString(extra) + ")");

		// Player läuft trotz Fehler weiter: Status auf PLAYING korrigieren
		if (getState() == PlaybackState.PAUSED && mediaPlayer.isPlaying()) {
			setState(PlaybackState.PLAYING);
		}
		else {
			// Status lokalen Player umstellen
			setState(PlaybackState.NOTHING);
			// With the state now NOTHING, the player no longer counts as active, so this resets
			// duration and position to 0.
			refreshPlayback();

			// Fehler dem MediaService mitteilen.
			service.onPlayRequested();
		}

		// Fehler wurde behandelt, daher "true", damit kein "onCompletion" aufgerufen wird.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		Logger.debug(TAG, "MediaPlayer info: (what: " + what + ", extra: " + extra + ")");
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Logger.debug(TAG, "onPrepared()");

		setState(PlaybackState.URL_SET);
		refreshPlayback();

		// Control returns to MediaService only after the player is prepared.
		service.restartLocalPlayback();
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		service.onSeekEnd();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || !obj.getClass().equals(this.getClass())) {
			return false;
		}

		// Two LocalRenderers are equal when the other one's id is null or empty, whatever this
		// one's id is.
		return (StringUtils.isNullOrEmpty(((Renderer)obj).getId()));
	}

	@Override
	public int hashCode() {
		// Always throws, so instances cannot be used in hash-based collections.
		throw new UnsupportedOperationException();
	}

}
