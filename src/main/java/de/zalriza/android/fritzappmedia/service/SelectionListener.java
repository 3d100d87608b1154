/*
 * Callback receiving a playlist together with the collection of selected entries.
 */
package de.zalriza.android.fritzappmedia.service;

import java.util.Collection;

import de.zalriza.android.fritzappmedia.playlist.PlaylistInfo;

public interface SelectionListener {
    void onEntriesSelected(PlaylistInfo playlist, Collection<PlaylistInfo> selection);
}
