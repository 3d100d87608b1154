/*
 * Holds a media item of unknown type that can never be selected. Its fields are set by the
 * constructor or by Gson through the serialized names. copy and clone both build a new instance
 * from the same four values.
 */
package de.zalriza.android.fritzappmedia.service;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Repräsentiert ein beliebiges unbekanntes Item und ist aufgrund dessen nicht auswählbar.
 *
 */
public class UnknownItem implements MediaItem {

	@SerializedName("id")
	private int objectId;
	@SerializedName("parentId")
	private String	id	=	"";
	private String	title;
	@SerializedName("description")
	private String	parentId	=	"";

	public UnknownItem(int objectId, String id, String title, String parentId) {
		// An empty title is rejected as well as null. A null id is kept as given.
		if (TextUtils.isEmpty(title)) {
			throw new IllegalArgumentException("Argument title must not be null.");
		}

		this.objectId = objectId;
		this.id = id;
		this.title = title;
		// A null or empty parent id is stored as "".
		this.parentId = TextUtils.isEmpty(parentId)? "" : parentId;
	}


	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public int getObjectId() {
		return objectId;
	}

	@Override
	public String getId() {
		return id;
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
		return new UnknownItem(objectId, id, title, parentId);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Returns a fresh copy instead of calling Object.clone, so the class does not need to
		// implement Cloneable.
		return copy();
	}

	@Override
	public String toString() {
		return "UnknownItem: \"" + title + "\"";
	}

}
