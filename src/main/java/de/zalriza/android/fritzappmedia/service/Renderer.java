package de.zalriza.android.fritzappmedia.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A "Renderer" is the base class for media renderers:
 * players that are capable of playing and pausing (at least).
 */
public class Renderer implements Parcelable {


	/**
	 * The supported types of renderers.
	 */
	public enum RendererType {
		LOCAL,
		UPNP,
		CAST
	}


	/**
	 * playback state enumeration
	 *
	 */
	public enum PlaybackState {
		// Startzustand
		NOTHING,

		SET_URL,

		URL_SET,

		PLAY,

		PLAY_CONFIRMED,

		PLAYING,

		STOP,

		PAUSE,

		PAUSED,

		STOP_TO_PLAY,

		STOPPED_TO_PLAY,

		STOPPED;


		/**
		 * Any text that is not an exact constant name, including null, maps to NOTHING instead of
		 * throwing.
		 */
		public static PlaybackState fromString(String text) {
			PlaybackState state;

			try {
				state = PlaybackState.valueOf(text);
			}
			catch (Exception e) {
				// unbekannter Text wird als "NOTHING" übersetzt
				state = NOTHING;
			}
			return state;
		}

		/**
		 * Only NOTHING is idle; STOPPED and URL_SET are not.
		 */
		public boolean isIdle() {
			return this == NOTHING;
		}

		/**
		 * Transitional states such as PLAY and STOP_TO_PLAY count as playing, so callers see a
		 * playing state before it is confirmed.
		 */
		public boolean isPlaying() {
			switch (this) {
				case PLAY:
				case PLAY_CONFIRMED:
				case PLAYING:
				case STOP_TO_PLAY:
				case STOPPED_TO_PLAY:
					return true;

				default:
					return false;
			}
		}

		public boolean isPaused() {
			switch (this) {
				case PAUSE:
				case PAUSED:
					return true;

				default:
					return false;
			}
		}

		public boolean isPlayingOrPaused() {
			return isPlaying() || isPaused();
		}
	}


	/**
	 * Implementation of android.os.Parcellable interface.
	 */
	public static final Parcelable.Creator<Renderer> CREATOR = new Parcelable.Creator<Renderer>() {
		public Renderer createFromParcel(Parcel in) {
			return new Renderer(in);
		}

		public Renderer[] newArray(int size) {
			return new Renderer[size];
		}
	};


	private RendererType	type		=	null;
	private String			id			=	null;
	private String			name		=	null;
	private String			description	=	null;

	private String			address		=	null;

	private PlaybackState	state		=	PlaybackState.NOTHING;
	private Bundle			extras		=	null;
	private int				position	=	0;
	private int				duration	=	0;

	private int				volume		=	-1;


	/**
	 * The field order must match writeToParcel exactly. The type and description are not parcelled
	 * and stay null.
	 */
	public Renderer(Parcel in) {
		id			=	in.readString();
		name		=	in.readString();
		state		=	PlaybackState.fromString(in.readString());
		extras		=	in.readBundle(Bundle.class.getClassLoader());
		position	=	in.readInt();
		duration	=	in.readInt();
		volume		=	in.readInt();
		address		=	in.readString();
	}

	public Renderer(RendererType type, String id, String name, String description, String address) {
		this.type			=	type;
		this.id				=	id;
		this.name			=	name;
		this.description	=	description;
		this.address		=	address;
	}

	/**
	 * Creates a copy of the renderer given as argument.
	 */
	public Renderer(Renderer renderer) {
		this.type			=	renderer.type;
		this.id				=	renderer.id;
		this.name			=	renderer.name;
		this.description	=	renderer.description;
		this.state			=	renderer.state;
		// The extras bundle is copied so changes to the copy do not reach the original's bundle;
		// other fields are shared references or values.
		this.extras			=	renderer.extras != null? new Bundle(renderer.extras) : null;
		this.position		=	renderer.position;
		this.duration		=	renderer.duration;
		this.volume			=	renderer.volume;
		this.address		=	renderer.address;
	}


	public synchronized RendererType getType() {
		return type;
	}


	public String getId() {
		return id;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized String getAddress() {
		return address;
	}


	public synchronized void setInfo(String name, String description, String address) {
		this.name			=	name;
		this.description	=	description;
		this.address		=	address;
	}

	public synchronized PlaybackState getState() {
		return state;
	}

	/**
	 * Setzt den Wiedergabestatus.
	 * Wenn sich der aktuelle Status ändert, wird "true" zurückgegeben.
	 */
	public synchronized boolean setState(PlaybackState state) {
		boolean changed = false;

		if (this.state != state) {
			changed = true;
			this.state = state;
		}

		return changed;
	}


	/**
	 * Adds the given extras to this extras.
	 * Values with the same key are replaced.
	 */
	public synchronized boolean addExtras(Bundle other) {

		// Null or empty input leaves the extras unchanged and returns false.
		if (other == null || other.isEmpty()) {
			return false;
		}

		// now add the other extras
		if (this.extras == null) {
			this.extras = new Bundle();
		}
		this.extras.putAll(other);

		return true;
	}

	public synchronized void clearExtras() {
		this.extras = null;
	}

	public synchronized boolean hasExtras() {
		return extras != null && !extras.isEmpty();
	}

	public synchronized Bundle getExtras() {
		// Callers get a clone or a new bundle, so changing it does not alter the renderer.
		return (extras == null? new Bundle() : (Bundle)extras.clone());
	}

	public synchronized String getExtra(String key) {
		String extra = null;

		if (!TextUtils.isEmpty(key) && hasExtras()) {
			extra = extras.getString(key);
		}

		// Never returns null; a missing key or empty key gives "".
		return extra != null? extra : "";
	}

	public synchronized int getPosition() {
		return position;
	}

	/**
	 * Sets the current position in seconds.
	 * Negative values are internally converted to zero.
	 * @return
	 *		true if actual value changed, or false if otherwise
	 */
	public synchronized boolean setPosition(int newPositionInSeconds) {
		boolean changed = false;

		if (newPositionInSeconds < 0) {
			newPositionInSeconds = 0;
		}

		if (newPositionInSeconds != position) {
			changed = true;
			position = newPositionInSeconds;
		}

		return changed;
	}

	public synchronized int getDuration() {
		return duration;
	}

	/**
	 * Sets the duration of the current track / item.
	 * Negative values are internally converted to zero.
	 * @return
	 *		true if actual value changed, or false if otherwise
	 */
	public synchronized boolean setDuration(int newDurationInSeconds) {
		boolean changed = false;
		
		if (newDurationInSeconds < 0) {
			newDurationInSeconds = 0;
		}

		if (newDurationInSeconds != duration) {
			changed = true;
			duration = newDurationInSeconds;
		}

		return changed;
	}

	public synchronized int getVolume() {
		return volume;
	}

	/**
	 * Sets the current volume level in percent.
	 * Values out of range [0, 100] are stored as -1 (unknown).
	 * @return
	 *		true if actual value changed, or false if otherwise
	 */
	public synchronized boolean setVolume(int volumePercent) {
		// Out-of-range values are stored as -1, e.g. 150 becomes -1; setting -1 twice reports no
		// change.
		if (volumePercent < 0 || volumePercent > 100) {
			// unbekannte Lautstärke
			volumePercent = -1;
		}

		boolean changed = false;

		if (volume != volumePercent) {
			changed = true;
			volume = volumePercent;
		}

		return changed;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		// The state is stored by name so fromString can restore it, with unknown names falling
		// back to NOTHING.
		out.writeString(state.toString());
		out.writeBundle(extras);
		out.writeInt(position);
		out.writeInt(duration);
		out.writeInt(volume);
		out.writeString(address);
	}


	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		else if ((obj == null) || !obj.getClass().equals(this.getClass())) {
			return false;
		}

		boolean idIsEmpty		=	TextUtils.isEmpty(this.id);
		boolean otherIdIsEmpty	=	TextUtils.isEmpty(((Renderer)obj).id);

		// Equal when both non-empty ids match or both ids are empty; an empty and a non-empty id
		// are never equal.
		return (!idIsEmpty && !otherIdIsEmpty)? this.id.equals(((Renderer)obj).id) : (idIsEmpty && otherIdIsEmpty);
	}


	@Override
	public int hashCode() {
		// Hashing is unsupported, so Renderers cannot be used as keys in hash-based collections.
		throw new UnsupportedOperationException();
	}
}
