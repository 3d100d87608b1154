package de.zalriza.android.fritzappmedia.service;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Value holder for one media entry; getters expose fields under different names, so getId returns
 * title and getTitle returns album.
 */
public class MediaItem2 implements MediaItem
{
    // The playlist JSON names each item's class in its member "type", so this field is stored
    // under another name.
    @SerializedName("mediaType")
    private MediaType type;
    private int position;
    private String title = "";
    private String album;
    private String coverUrl = null;
    private String resumePosition = null;
    private String url;
    private String thumbnailUrl;
    private String subtitle = "";


    public MediaItem2(MediaType type, int position, String title, String album, String url,
                      String thumbnailUrl, String subTitle)
    {
        this.type = type;
        this.position = position;
        this.title = title;
        this.album = album;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        // An empty or null subtitle keeps the default "", so getSubtitle never returns null from
        // this constructor.
        if (!TextUtils.isEmpty(subTitle))
            this.subtitle = subTitle;
    }

    /**
     * Copies every field including coverUrl and resumePosition, which the public constructor does
     * not take.
     */
    protected MediaItem2(MediaItem2 item)
    {
        this.type = item.type;
        this.position = item.position;
        this.title = item.title;
        this.album = item.album;
        this.coverUrl = item.coverUrl;
        this.resumePosition = item.resumePosition;
        this.url = item.url;
        this.thumbnailUrl = item.thumbnailUrl;
        this.subtitle = item.subtitle;
    }

    @Override
    public MediaType getType()
    {
        return this.type;
    }

    @Override
    public int getObjectId()
    {
        return this.position;
    }

    @Override
    public String getId()
    {
        return this.title;
    }

    @Override
    public String getTitle()
    {
        return this.album;
    }

    public String getCoverUrl()
    {
        return this.coverUrl;
    }

    public void setCoverUrl(String coverUrl)
    {
        this.coverUrl = coverUrl;
    }

    public String getResumePosition()
    {
        return this.resumePosition;
    }

    public void setResumePosition(String resumePosition)
    {
        this.resumePosition = resumePosition;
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

    public String getSubtitle()
    {
        return this.subtitle;
    }

    public MediaItem2 duplicate()
    {
        return new MediaItem2(this);
    }

    @Override
    public boolean equals(Object o)
    {
        // Two items match by url when both have one, otherwise by album; album must be non-null on
        // this side for the fallback.
        boolean is_equals = false;
        if (this == o)
            is_equals = true;
        else if (!(o instanceof MediaItem2))
            is_equals = false;
        else
        {
            MediaItem2 m = (MediaItem2) o;
            if (!TextUtils.isEmpty(this.url) && !TextUtils.isEmpty(m.url))
                is_equals = this.url.equals(m.url);
            else
                is_equals = this.album.equals(m.album);
        }
        return is_equals;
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
        return "MediaItem:" + this.type + " \"" + this.album + "\" \"" + this.url + "\"";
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
