package de.zalriza.android.upnpav;

/**
 * One entry of a view, created by the native library and handed over in viewCallback's array.
 * The type arrives as the native integer and is mapped with ItemType.fromInt.
 */
public class ViewItem {

	/**
	 * All fields are final, so an entry never changes after the native library has created it.
	 */
	private final int type;
	private final int key;
	private final String id;
	private final String title;
	private final int flags;
	private final String albumartUrl;
	private final String url;
	private final String artist;
	private final String album;

	/**
	 * @param type ordinal of the ItemType
	 * @param key handle of the entry in its view, given back to enter and getUrl
	 * @param id persistent object id on the server
	 */
	public ViewItem(int type, int key, String id, String title, int flags,
			String albumartUrl, String url, String artist, String album) {
		this.type = type;
		this.key = key;
		this.id = id;
		this.title = title;
		this.flags = flags;
		this.albumartUrl = albumartUrl;
		this.url = url;
		this.artist = artist;
		this.album = album;
	}

	/**
	 * The raw native integer is stored, and getType maps it on every call, so the constructor
	 * accepts any value. What an unmapped number becomes is up to ItemType.fromInt.
	 */
	public ItemType getType() {
		return ItemType.fromInt(type);
	}

	public int getKey() {
		return key;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getFlags() {
		return flags;
	}

	public String getAlbumartUrl() {
		return albumartUrl;
	}

	public String getUrl() {
		return url;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}
}
