/*
 * Callback that receives a Playlist after it has changed.
 */
package de.zalriza.android.fritzappmedia.service;

import de.zalriza.android.fritzappmedia.playlist.Playlist;

public interface PlaylistListener {
    void onPlaylistChanged(Playlist playlist);
}
