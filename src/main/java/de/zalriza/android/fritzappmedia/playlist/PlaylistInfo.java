/*
 * Identifies a playlist by an id, either a random UUID string or "" for the default list, with an
 * optional display name and an item count that Gson serialises as "index". Equality, hashing and
 * toString use only the id. The id also derives the preference names the list is stored under, and
 * parseId turns such a name back into an id.
 */
package de.zalriza.android.fritzappmedia.playlist;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;

import java.util.UUID;

public class PlaylistInfo
{
    private String id;
    private String name;
    /**
     * -1 means no count is known.
     */
    @SerializedName("index")
    private int itemCount = -1;

    private PlaylistInfo(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public PlaylistInfo()
    {
        this(UUID.randomUUID().toString(), "");
    }

    public static PlaylistInfo createDefault()
    {
        return new PlaylistInfo("", PrefsHelper.getContext().getString(R.string.default_playlist));
    }

    /**
     * E.g. "" gives "recent_playlist" and "abc" gives "playlist-abc".
     */
    public static String toPrefName(String uuid)
    {
        return TextUtils.isEmpty(uuid) ? "recent_playlist" : "playlist-" + uuid;
    }

    public static String toPrefMapName(String uuid)
    {
        return TextUtils.isEmpty(uuid) ? "recent_playlist-map" : "playlist-map-" + uuid;
    }

    public boolean hasUserName()
    {
        return !TextUtils.isEmpty(id);
    }

    /**
     * Falls back to the id, so a list made with the public constructor shows its UUID until it is
     * named.
     */
    public String getDisplayName()
    {
        return TextUtils.isEmpty(name) ? id : name;
    }

    public PlaylistInfo setDisplayName(String name)
    {
        // Only non-default lists, those with a non-empty id, may be renamed.
        if (hasUserName())
        {
            this.name = name;
        }
        else
        {
            throw new IllegalStateException("Don't change the user friendly name of an unnamed list.");
        }
        return this;
    }

    @Override
    public String toString()
    {
        return id;
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || o instanceof PlaylistInfo && id.equals(((PlaylistInfo) o).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    public String getPrefName()
    {
        return toPrefName(id);
    }

    public String getPrefMapName()
    {
        return toPrefMapName(id);
    }

    public int getItemCount()
    {
        return itemCount;
    }

    public PlaylistInfo setItemCount(int itemCount)
    {
        // Every negative count is normalised to -1, meaning no count.
        this.itemCount = itemCount < 0 ? -1 : itemCount;
        return this;
    }

    /**
     * Reverses toPrefName: "recent_playlist" gives "", and "playlist-" followed by a parseable
     * UUID gives that UUID's canonical string. Anything else, including a malformed UUID or null,
     * gives null.
     */
    public static String parseId(String prefName)
    {
        if (prefName != null)
        {
            if (prefName.equals("recent_playlist"))
            {
                return "";
            }
            if (prefName.startsWith("playlist-"))
            {
                String uuid = prefName.substring("playlist-".length());
                try
                {
                    return UUID.fromString(uuid).toString();
                }
                catch (Exception e)
                {
                }
            }
        }
        return null;
    }
}
