package de.zalriza.android.fritzappmedia.service;

import android.text.TextUtils;

/**
 * Repräsentiert ein beliebiges unbekanntes Item und ist aufgrund dessen nicht auswählbar.
 *
 */
public class UnknownItem implements MediaItem {

	private int id;
	private String	parentId	=	"";
	private String	title;
	private String	description	=	"";

	public UnknownItem(int id, String parentId, String title, String description) {
		// An empty title is rejected as well as null. A null parentId is kept as given.
		if (TextUtils.isEmpty(title)) {
			throw new IllegalArgumentException("Argument title must not be null.");
		}

		this.id = id;
		this.parentId = parentId;
		this.title = title;
		this.description = TextUtils.isEmpty(description)? "" : description;
	}


	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public int getObjectId() {
		return id;
	}

	/**
	 * Returns the parent id, not the object id.
	 */
	@Override
	public String getId() {
		return parentId;
	}

	@Override
	public MediaType getType() {
		return MediaType.UNKNOWN;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getAlbumArtUri() {
		return null;
	}

	@Override
	public MediaItem copy() {
		return new UnknownItem(id, parentId, title, description);
	}

	/**
	 * Clone builds a new item through the constructor instead of Object.clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public String toString() {
		return "UnknownItem: \"" + title + "\"";
	}

}
