/*
 * Common view of browsable media entries, containers and playable items alike, with a copy
 * operation for duplicating them.
 */
package de.zalriza.android.fritzappmedia.service;

public interface MediaItem {
    MediaType getType();
    int getObjectId();
    String getId();
    String getTitle();
    String getAlbumArtUri();
    boolean isSelectable();
    MediaItem copy();

    public static enum MediaType {
        CONTAINER, AUDIO, IMAGE, VIDEO, UNKNOWN
    }
}
