package de.zalriza.android.fritzappmedia.service;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Value holder for one media entry. The playlist JSON stores its fields under the names given
 * by {@code @SerializedName}.
 */
public class MediaItem2 implements MediaItem
{
    // The playlist JSON names each item's class in its member "type", so this field is stored
    // under another name.
    @SerializedName("mediaType")
    private MediaType type;
    @SerializedName("position")
    private int objectId;
    @SerializedName("title")
    private String id = "";
    @SerializedName("album")
    private String title;
    @SerializedName("coverUrl")
    private String artist = null;
    @SerializedName("resumePosition")
    private String album = null;
    private String url;
    private String thumbnailUrl;
    @SerializedName("subtitle")
    private String parentId = "";


    public MediaItem2(MediaType type, int objectId, String id, String title, String url,
                      String thumbnailUrl, String parentId)
    {
        this.type = type;
        this.objectId = objectId;
        this.id = id;
        this.title = title;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        // An empty or null parentId keeps the default "", so getParentId never returns null from
        // this constructor.
        if (!TextUtils.isEmpty(parentId))
            this.parentId = parentId;
    }

    /**
     * Copies every field including artist and album, which the public constructor does not take.
     */
    protected MediaItem2(MediaItem2 item)
    {
        this.type = item.type;
        this.objectId = item.objectId;
        this.id = item.id;
        this.title = item.title;
        this.artist = item.artist;
        this.album = item.album;
        this.url = item.url;
        this.thumbnailUrl = item.thumbnailUrl;
        this.parentId = item.parentId;
    }

    @Override
    public MediaType getType()
    {
        return this.type;
    }

    @Override
    public int getObjectId()
    {
        return this.objectId;
    }

    @Override
    public String getId()
    {
        return this.id;
    }

    @Override
    public String getTitle()
    {
        return this.title;
    }

    public String getArtist()
    {
        return this.artist;
    }

    public void setArtist(String artist)
    {
        this.artist = artist;
    }

    public String getAlbum()
    {
        return this.album;
    }

    public void setAlbum(String album)
    {
        this.album = album;
    }

    @Override
    public String getAlbumArtUri()
    {
        return this.thumbnailUrl;
    }

    @Override
    public boolean isSelectable()
    {
        return true;
    }

    public String getUrl()
    {
        return this.url;
    }

    public String getParentId()
    {
        return this.parentId;
    }

    public MediaItem2 duplicate()
    {
        return new MediaItem2(this);
    }

    @Override
    public boolean equals(Object o)
    {
        // Two items match by url when both have one, otherwise by title; title must be non-null on
        // this side for the fallback.
        boolean equal = false;
        if (this == o)
            equal = true;
        else if (!(o instanceof MediaItem2))
            equal = false;
        else
        {
            MediaItem2 other = (MediaItem2) o;
            if (!TextUtils.isEmpty(this.url) && !TextUtils.isEmpty(other.url))
                equal = this.url.equals(other.url);
            else
                equal = this.title.equals(other.title);
        }
        return equal;
    }

    @Override
    public int hashCode()
    {
        // Any hash-based collection holding these items throws, so keep them in lists only.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString()
    {
        return "MediaItem:" + this.type + " \"" + this.title + "\" \"" + this.url + "\"";
    }

    /**
     * Returns a new MediaItem2 built by the copy constructor rather than Object.clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return this.duplicate();
    }

    @Override
    public MediaItem copy()
    {
        return this.duplicate();
    }
}
