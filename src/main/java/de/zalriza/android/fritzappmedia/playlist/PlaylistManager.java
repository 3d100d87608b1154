/*
 * Keeps the current playlist in memory and caches the infos of all stored playlists, loading and
 * saving lists through Playlist. init must run first; every other public method throws
 * IllegalStateException until it has. Storage loads run outside the monitor, and the state is
 * checked again afterwards. The current list's id is kept in the recently-loaded preference so
 * init can restore it, and one shuffle preference is carried from list to list.
 */
package de.zalriza.android.fritzappmedia.playlist;

import android.content.Context;
import android.text.TextUtils;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.prefs.PrefsHelper;

import java.util.List;

/**
 * Verwaltet den Zugriff auf gespeicherte Playlists. Die aktuelle Playlist wird im Speicher
 * vorgehalten.
 */
public class PlaylistManager
{
    /**
     * Set by init; null means not initialised.
     */
    private Context appContext = null;
    private Playlist currentPlaylist = null;
    /**
     * Null until getPlaylists loads it and again after reset; while null, create, copy, rename and
     * delete skip cache updates.
     */
    private List<PlaylistInfo> cachedPlaylists = null;

    public synchronized void init(Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Argument context must not be null");
        }

        appContext = context.getApplicationContext();

        // Die Standard-Playlist laden; fehlt sie, wird sie angelegt und gespeichert.
        Playlist defaultPlaylist = Playlist.load(context, "");
        if (defaultPlaylist == null)
        {
            defaultPlaylist = new Playlist();
            defaultPlaylist.save(context);
        }

        // Welche Liste zeigt der Anwender zuletzt an?
        String displayListName = PrefsHelper.getStringPref(R.string.pref_recently_loaded_playlist);
        // An empty preference selects the default list.
        if (TextUtils.isEmpty(displayListName))
        {
            currentPlaylist = defaultPlaylist;
        }
        else
        {
            currentPlaylist = Playlist.load(context, displayListName);
            if (currentPlaylist == null)
            {
                // A stored id that no longer loads is forgotten and the default list is used.
                PrefsHelper.removePref(R.string.pref_recently_loaded_playlist);
                currentPlaylist = defaultPlaylist;
            }
        }

        // Shuffle comes from the one global preference, not from the list.
        currentPlaylist.setShuffle(PrefsHelper.getBooleanPref(R.string.pref_shuffle, R.bool.pref_shuffle_default));
    }

    public synchronized Playlist getCurrentPlaylist()
    {
        ensureInitialized();
        return currentPlaylist;
    }

    /**
     * May return null when the id names no loadable list; a non-current list is loaded as a fresh
     * object on each call.
     */
    public Playlist getPlaylist(String playlistId)
    {
        ensureInitialized();
        Playlist playlist;

        synchronized(this)
        {
            // A null id means the current playlist; other ids are loaded from storage each
            // time.
            if (playlistId == null || currentPlaylist.getInfo().toString().equals(playlistId))
            {
                playlist = currentPlaylist;
            }
            else
            {
                playlist = null;
            }
        }

        return playlist != null ? playlist : Playlist.load(appContext, playlistId);
    }

    public synchronized void reset()
    {
        ensureInitialized();
        cachedPlaylists = null;
    }

    public boolean switchPlaylist(String playlistId)
    {
        ensureInitialized();

        synchronized(this)
        {
            // Already current: nothing is loaded or saved.
            if (currentPlaylist.getInfo().toString().equals(playlistId))
            {
                return false;
            }
        }

        // Das Laden erfolgt außerhalb des synchronized-Blocks.
        Playlist newPlaylist = Playlist.load(appContext, playlistId);
        if (newPlaylist != null)
        {
            synchronized (this)
            {
                // Another caller may have switched to the same id during the load; the loaded copy
                // is then dropped and false returned.
                if (!currentPlaylist.getInfo().toString().equals(playlistId))
                {
                    // Den Shuffle-Modus der bisherigen Playlist übernehmen
                    newPlaylist.setShuffle(currentPlaylist.isShuffle());

                    // Die alte Liste speichern
                    currentPlaylist.save(appContext);

                    currentPlaylist = newPlaylist;
                    PrefsHelper.setStringPref(R.string.pref_recently_loaded_playlist, playlistId);
                    return true;
                }
            }
        }

        // Also reached when the load fails.
        return false;
    }

    public boolean copyPlaylist(String playlistId, String copyName)
    {
        ensureInitialized();

        Playlist playlist = getPlaylist(playlistId);
        if (playlist == null)
        {
            return false;
        }

        // create stores a new list named copyName and returns its info.
        PlaylistInfo info = playlist.create(appContext, copyName);

        synchronized (this)
        {
            // When the current list was copied, the preference now names the copy, so the next
            // init opens it.
            if (playlist == currentPlaylist)
            {
                PrefsHelper.setStringPref(R.string.pref_recently_loaded_playlist, info.toString());
            }
            if (cachedPlaylists != null)
            {
                cachedPlaylists.add(info);
            }
            return true;
        }
    }

    /**
     * When a cache exists, returns that list object itself, so callers share it. Otherwise loads
     * every stored list except the current one and puts the current info first, e.g. current ""
     * plus stored a and b gives [current, a, b].
     */
    public List<PlaylistInfo> getPlaylists()
    {
        ensureInitialized();

        PlaylistInfo current;
        synchronized (this)
        {
            current = currentPlaylist.getInfo();
            if (cachedPlaylists != null)
            {
                PlaylistInfo info = findCachedPlaylist(current.toString());
                // The cached entry can be a separate object with the same id; it is given the
                // current list's item count.
                if (info != null && info != current)
                {
                    info.setItemCount(current.getItemCount());
                }
                return cachedPlaylists;
            }
        }

        // Das Laden erfolgt außerhalb des synchronized-Blocks.
        List<PlaylistInfo> infos = Playlist.loadAll(appContext, new String[]{current.toString()});
        infos.add(0, current);

        synchronized (this)
        {
            cachedPlaylists = infos;
        }
        return infos;
    }

    /**
     * Returns null for an empty name; the new list does not become current.
     */
    public PlaylistInfo createPlaylist(String name)
    {
        PlaylistInfo info = null;
        ensureInitialized();

        if (!TextUtils.isEmpty(name))
        {
            Playlist playlist = new Playlist();
            info = playlist.create(appContext, name);
            if (info != null)
            {
                synchronized (this)
                {
                    if (cachedPlaylists != null)
                    {
                        cachedPlaylists.add(info);
                    }
                }
            }
        }

        return info;
    }

    public boolean renamePlaylist(String playlistId, String newName)
    {
        ensureInitialized();
        Playlist playlist = getPlaylist(playlistId);
        // Renames only non-default lists, and only when the name actually changes; the playlist's
        // own monitor guards the rename and save.
        if (playlist != null && playlist.getInfo().hasUserName() && !playlist.getInfo().getDisplayName().equals(newName))
        {
            synchronized (playlist)
            {
                playlist.getInfo().setDisplayName(newName);
                playlist.save(appContext);
            }

            synchronized (this)
            {
                // The cached entry may be a separate object with the same id, so it is renamed
                // too; true is returned even when there is no cache.
                PlaylistInfo info = findCachedPlaylist(playlist.getInfo().toString());
                if (info != null)
                {
                    info.setDisplayName(newName);
                }
                return true;
            }
        }

        return false;
    }

    public synchronized void save()
    {
        ensureInitialized();
        currentPlaylist.save(appContext);
    }

    public boolean deletePlaylist(String playlistId)
    {
        ensureInitialized();
        if (!TextUtils.isEmpty(playlistId))
        {
            Playlist current = getCurrentPlaylist();
            // Deleting the current list first switches to the default one; if that switch fails,
            // nothing is deleted.
            if (!current.getInfo().toString().equals(playlistId) || switchPlaylist(""))
            {
                // Der Default-Playlist ("") kann nicht gelöscht werden
                if (Playlist.delete(appContext, playlistId))
                {
                    synchronized (this)
                    {
                        PlaylistInfo info = findCachedPlaylist(playlistId);
                        if (info != null)
                        {
                            cachedPlaylists.remove(info);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public synchronized boolean isShuffle()
    {
        ensureInitialized();
        return currentPlaylist.isShuffle();
    }

    /**
     * Returns whether the flag changed; a change is also written to the preference so init
     * restores it.
     */
    public synchronized boolean setShuffle(boolean shuffle)
    {
        ensureInitialized();
        if (currentPlaylist.isShuffle() != shuffle)
        {
            currentPlaylist.setShuffle(shuffle);
            PrefsHelper.setBooleanPref(R.string.pref_shuffle, shuffle);
            return true;
        }
        return false;
    }

    private void ensureInitialized()
    {
        if (appContext == null)
        {
            throw new IllegalStateException("Instance not initialized.");
        }
    }

    /**
     * Linear search by id; returns null when there is no cache or no entry matches. Because it is
     * synchronized, it re-enters the monitor when called from the blocks above.
     */
    private synchronized PlaylistInfo findCachedPlaylist(String playlistId)
    {
        if (cachedPlaylists != null)
        {
            for (PlaylistInfo info : cachedPlaylists)
            {
                if (info.toString().equals(playlistId))
                {
                    return info;
                }
            }
        }
        return null;
    }
}
