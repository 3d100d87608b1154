/*
 * Holds what is being played: a server id, a container, optional extras and a looping flag, with
 * EMPTY as a shared value for no selection. The mutable parts are guarded by the instance lock,
 * and checkWritable rejects writes to EMPTY. getItemByUrl finds the container child whose URL
 * matches the "url" extra.
 */
package de.zalriza.android.fritzappmedia.service;

import android.os.Bundle;
import android.text.TextUtils;

public class PlayContext {
    public static final PlayContext EMPTY = new PlayContext();

    private String serverId = null;
    private ContainerItem container = null;
    private Bundle extras = null;
    private boolean looping = false;

    private PlayContext() {
        super();
    }

    public PlayContext(String serverId, ContainerItem container) {
        this.serverId = serverId;
        this.container = container;
    }

    /**
     * The check is by identity, so only the shared EMPTY instance is refused, with
     * IllegalStateException.
     */
    private void checkWritable() {
        if (this == EMPTY) {
            throw new IllegalStateException("Don't write to PlayContext.EMPTY!");
        }
    }

    public String getServerId() {
        return serverId;
    }

    public synchronized Bundle getExtras() {
        // Returns a copy or a new empty Bundle, so callers can change the result without touching
        // the stored extras; setExtras stores the given Bundle itself.
        return extras == null ? new Bundle() : (Bundle) extras.clone();
    }

    public synchronized void setExtras(Bundle extras) {
        checkWritable();
        this.extras = extras;
    }

    public synchronized ContainerItem getContainer() {
        return this.container;
    }

    /**
     * Returns the first MediaItem2 child whose URL equals the "url" extra; null without a
     * container, without a non-empty url, or when nothing matches.
     */
    public synchronized MediaItem2 getItemByUrl() {
        if (container != null) {
            String url = extras == null ? null : extras.getString("url");
            if (!TextUtils.isEmpty(url)) {
                for (MediaItem item : container.getChildren()) {
                    if (item instanceof MediaItem2) {
                        if (url.equals(((MediaItem2) item).getUrl())) {
                            return (MediaItem2) item;
                        }
                    }
                }
            }
        }
        return null;
    }

    public synchronized boolean isLooping() {
        return looping;
    }

    public synchronized void setLooping(boolean looping) {
        checkWritable();
        this.looping = looping;
    }
}
