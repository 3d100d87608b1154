/*
 * Keeps an ordered list of media entries with a current position and stores it in the app's
 * private files as JSON through Gson. Callers add, remove and seek entries, and the position
 * follows each change. In shuffle mode, a history list records the order of visited entries, so
 * NEXT and PREV can replay that order before NEXT picks a new unplayed entry. save writes two
 * files: the playlist and a container registry. load reads the registry first and hands it to the
 * Gson that reads the playlist. All public instance methods share one lock on the playlist.
 */
package de.zalriza.android.fritzappmedia.playlist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import de.zalriza.android.fritzappmedia.prefs.StreamUtils;
import de.zalriza.android.fritzappmedia.playlist.json.ContainerRegistry;
import de.zalriza.android.fritzappmedia.playlist.json.GsonProvider;
import de.zalriza.android.fritzappmedia.service.ContainerItem;
import de.zalriza.android.fritzappmedia.service.MediaItem;
import de.zalriza.android.fritzappmedia.service.MediaItem2;
import de.zalriza.fundamentals.logger.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Random;

public class Playlist {
    private static final String LOGTAG = "Playlist";

    public static class ItemList extends ArrayList<PlaylistItem> {
        private static final long serialVersionUID = 1L;

        public ItemList() {
            super();
        }
        ItemList(Collection<PlaylistItem> c) {
            super(c);
        }
    }

    /**
     * Wraps one media entry with the id of its server and its container. The constructor accepts
     * only a ContainerItem or a MediaItem2 and throws IllegalArgumentException for anything else,
     * null included. No equals is overridden, so list lookups on these wrappers match by identity.
     */
    public static class PlaylistItem {
        @SerializedName("title")
        private String serverId;
        private MediaItem group;
        private MediaItem item;

        public PlaylistItem(String serverId, MediaItem item, ContainerItem group) {
            if (!(item instanceof ContainerItem) &&
                    !(item instanceof MediaItem2)) {
                throw new IllegalArgumentException("Playlist must not hold items of type" + (item == null ? "null" : item.getClass().getSimpleName()));
            }
            this.serverId = serverId;
            this.group = group;
            this.item = item;
        }
        public String getServerId() {
            return serverId;
        }
        /**
         * group is declared as MediaItem but is only set from a ContainerItem in the constructor,
         * which is why this cast holds for constructed entries.
         */
        public ContainerItem getContainer() {
            return (ContainerItem) group;
        }

        public MediaItem getItem() {
            return item;
        }
    }

    public enum SeekTarget {
        NONE,
        TOP,
        BOTTOM,
        NEXT,
        PREV,
    }

    /**
     * Starts with the default info and a zero count; addItem, removeItem, clear and load keep the
     * count equal to items.size().
     */
    private PlaylistInfo info = PlaylistInfo.createDefault().setItemCount(0);

    private ItemList items = new ItemList();
    private ItemList history = new ItemList();
    /**
     * Stays true until a second entry is added, and is set back only when the list becomes empty.
     */
    private boolean singleMode = true;
    /**
     * Gson skips transient fields, so a loaded playlist always starts unshuffled with no Random
     * until setShuffle(true).
     */
    private transient boolean shuffle = false;
    /**
     * -1 means no current entry; hasPosition also treats any index at or past the end as none.
     */
    private int position = -1;

    private transient Random random = null;

    public synchronized PlaylistInfo getInfo() {
        return info;
    }

    /**
     * Is false when entries exist but none is current. With entries present, it is true only for a
     * current entry that is neither a container nor a video.
     */
    public synchronized boolean isSingleMode() {
        return singleMode && (items.isEmpty() || hasPosition() && (
                getCurrentItem().getItem().getType() != MediaItem.MediaType.CONTAINER &&
                getCurrentItem().getItem().getType() != MediaItem.MediaType.VIDEO));
    }

    /**
     * Is false without a current entry, even if entries exist.
     */
    public synchronized boolean hasNext() {
        return hasPosition() && (items.size() > 1 ||
                getCurrentItem().getItem().getType() == MediaItem.MediaType.CONTAINER ||
                isSingleMode());
    }

    public synchronized de.zalriza.android.fritzappmedia.service.ItemList getMediaItems() {
        de.zalriza.android.fritzappmedia.service.ItemList mediaItems = new de.zalriza.android.fritzappmedia.service.ItemList();
        for (PlaylistItem item: items) {
            mediaItems.add(item.getItem());
        }
        return mediaItems;
    }

    /**
     * A MediaItem is matched with equals against each wrapped item. A PlaylistItem is matched as a
     * wrapper. Any other argument, null included, gives -1.
     */
    public synchronized int indexOfItem(Object o) {
        if (MediaItem.class.isInstance(o)) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getItem().equals(o)) {
                    return i;
                }
            }
        } else if (PlaylistItem.class.isInstance(o)) {
            return items.indexOf(o);
        }
        return -1;
    }

    public synchronized boolean addItem(PlaylistItem item) {
        // Rejects null, a wrapper with no item, and a MediaItem already present. This makes each
        // MediaItem appear at most once.
        if (item == null || item.getItem() == null || indexOfItem(item.getItem()) >= 0 || !items.add(item)) {
            return false;
        }

        info.setItemCount(items.size());
        if (singleMode && items.size() > 1) {
            singleMode = false;
        }
        // The first entry becomes current; with one entry, BOTTOM is index 0.
        if (items.size() == 1) {
            seek(SeekTarget.BOTTOM);
        }

        Logger.debug(LOGTAG, "added item, mIsSingleMode == " + singleMode);
        return true;
    }

    /**
     * An out-of-range index is swallowed by the catch below and gives null with nothing changed.
     */
    public synchronized PlaylistItem removeItem(int i) {
        PlaylistItem removed = null;

        try {
            removed = items.remove(i);
            if (removed != null) {
                info.setItemCount(items.size());
                history.remove(removed);
                if (items.isEmpty()) {
                    singleMode = true;
                } else {
                    // If the removed entry came before the current one, the position shifts down
                    // to stay on the same entry. If the current entry itself is removed, the
                    // position now points at its successor.
                    if (hasPosition()) {
                        if (position > i) {
                            position--;
                        }
                    } else {
                        // Reached when the removed entry was current and last. For example, with
                        // [a,b,c] at position 2, removing index 2 leaves position 2 out of range,
                        // so BOTTOM moves it to 1.
                        seek(SeekTarget.BOTTOM);
                    }
                }

                Logger.debug(LOGTAG, "removed item, mIsSingleMode == " + singleMode);
            }
        } catch (IndexOutOfBoundsException iobe) {
        }
        return removed;
    }

    public synchronized void clear() {
        items.clear();
        history.clear();
        singleMode = true;
        // NONE resets position to -1 and empties the history.
        seek(SeekTarget.NONE);
        info.setItemCount(items.size());

        Logger.debug(LOGTAG, "cleared, mIsSingleMode == false");
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized boolean hasPosition() {
        return position >= 0 && position < items.size();
    }

    public synchronized int getPosition() {
        return hasPosition() ? position : -1;
    }

    /**
     * Returns whether the position moved or was set; false leaves position and history unchanged.
     * TOP and BOTTOM restart the history, and in shuffle mode they seed it with the new current
     * entry.
     */
    public synchronized boolean seek(SeekTarget where) {
        switch (where) {
            case NONE:
                position = -1;
                history.clear();
                return true;

            case TOP:
                if (!items.isEmpty()) {
                    position = 0;
                    history.clear();
                    if (shuffle) {
                        history.add(items.get(position));
                    }
                    return true;
                }
                break;

            case BOTTOM:
                if (!items.isEmpty()) {
                    position = items.size() - 1;
                    history.clear();
                    if (shuffle) {
                        history.add(items.get(position));
                    }
                    return true;
                }
                break;

            case NEXT:
                if (shuffle) {
                    if (hasPosition()) {
                        // If the current entry sits before the end of the history, NEXT replays
                        // the entry recorded after it. Otherwise it draws a fresh unplayed entry.
                        // A recorded entry that is no longer in the list ends in false.
                        int histIndex = history.indexOf(getCurrentItem());
                        if (histIndex >= 0 && histIndex < history.size() - 1) {
                            int itemIndex = items.indexOf(history.get(histIndex + 1));
                            if (itemIndex >= 0) {
                                position = itemIndex;
                                return true;
                            }
                        } else {
                            return pickRandomItem();
                        }
                    }
                } else {
                    if (position >= 0 && position < items.size() - 1) {
                        position++;
                        return true;
                    }
                }
                break;

            case PREV:
                if (shuffle) {
                    if (hasPosition()) {
                        // PREV only walks back through the history and never draws a random entry,
                        // so it fails at the first recorded entry.
                        int histIndex = history.indexOf(getCurrentItem());
                        if (histIndex > 0) {
                            int itemIndex = items.indexOf(history.get(histIndex - 1));
                            if (itemIndex >= 0) {
                                position = itemIndex;
                                return true;
                            }
                        }
                    }
                } else {
                    if (position > 0 && position < items.size()) {
                        position--;
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * In shuffle mode, a directly chosen entry is appended to the history unless it is already
     * there, so NEXT from it draws a new entry.
     */
    public synchronized boolean setPosition(int pos) {
        if (pos >= 0 && pos < items.size()) {
            position = pos;
            if (shuffle) {
                PlaylistItem item = items.get(position);
                if (item != null && !history.contains(item)) {
                    history.add(item);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Draws uniformly from entries not yet in the history. With 4 entries and 2 in the history, it
     * calls nextInt(2) on the remaining two. It returns false once every entry is played. It is
     * called only from seek, so it runs under the playlist lock, and random exists because shuffle
     * is only turned on through setShuffle.
     */
    private boolean pickRandomItem() {
        ItemList unplayed = new ItemList(items);
        unplayed.removeAll(history);
        int pick = -1;

        if (unplayed.size() == 1) {
            pick = 0;
        } else if (unplayed.size() > 1) {
            pick = random.nextInt(unplayed.size());
        }

        if (pick >= 0) {
            PlaylistItem randomItem = unplayed.get(pick);
            int itemIndex = items.indexOf(randomItem);
            if (itemIndex >= 0) {
                position = itemIndex;
                history.add(randomItem);
                return true;
            }
        }
        return false;
    }

    public synchronized PlaylistItem getCurrentItem() {
        return hasPosition() ? items.get(position) : null;
    }

    public synchronized boolean isShuffle() {
        return shuffle;
    }

    synchronized Playlist setShuffle(boolean shuffle) {
        if (this.shuffle != shuffle) {
            this.shuffle = shuffle;
            // The Random is created lazily, once, and kept when shuffle is switched off again.
            if (shuffle && random == null) {
                random = new Random();
            }
        }
        return this;
    }

    /**
     * The registry file is optional; without it, the playlist is parsed with a null registry. A
     * missing playlist file gives null.
     */
    static Playlist load(Context context, String playlistId) {
        FileInputStream indexIn = null;
        try {
            indexIn = context.openFileInput(PlaylistInfo.toPrefMapName(playlistId));
        } catch (FileNotFoundException fnfe) {
        }

        Playlist playlist = null;
        InputStreamReader playlistReader = null;
        InputStreamReader indexReader = null;
        ContainerRegistry index = null;

        try {
            if (indexIn != null) {
                indexReader = new InputStreamReader(indexIn, "UTF-8");
                index = new GsonProvider(null).getGson().fromJson(indexReader, ContainerRegistry.class);
            }

            playlistReader = new InputStreamReader(context.openFileInput(PlaylistInfo.toPrefName(playlistId)), "UTF-8");
            playlist = new GsonProvider(index).getGson().fromJson(playlistReader, Playlist.class);
            if (playlist != null) {
                // An info without a user name is replaced by a fresh PlaylistInfo whenever a
                // non-empty id was given.
                if (!TextUtils.isEmpty(playlistId) && !playlist.info.hasUserName()) {
                    playlist.info = new PlaylistInfo();
                }
                // The stored count is not trusted and is recomputed from the parsed entries.
                playlist.info.setItemCount(playlist.items.size());
            }
        } catch (FileNotFoundException fnfe) {
            playlist = null;
        } catch (Exception e) {
            // a playlist that was already read is still returned
            Logger.warn(LOGTAG, "Failed to load playlist \"" + playlistId + "\"", e);
        } finally {
            StreamUtils.closeQuietly(indexReader);
            StreamUtils.closeQuietly(playlistReader);
        }

        if (playlist != null) {
            notifySaved(context, playlist.info);
        }

        return playlist;
    }

    /**
     * Deletes only the file named by toPrefName. It returns true just when the id is non-empty and
     * the platform reports the file deleted.
     */
    static boolean delete(Context context, String playlistId) {
        if (!TextUtils.isEmpty(playlistId)) {
            if (context.deleteFile(PlaylistInfo.toPrefName(playlistId))) {

                return true;
            }
        }

        return false;
    }

    /**
     * Up to three attempts, retrying only after ConcurrentModificationException. Any other
     * Exception or an OutOfMemoryError stops at once. Failures are logged, not thrown, so callers
     * cannot tell whether the save worked.
     */
    public synchronized void save(Context context) {
        Throwable lastError = null;
        for (int i = 3; i > 0; i--) {
            try {
                writeFiles(context);
                return;
            } catch (ConcurrentModificationException e) {
                lastError = e;
            } catch (Exception e) {
                lastError = e;
                break;
            } catch (OutOfMemoryError e) {
                lastError = e;
                break;
            }
        }

        if (lastError != null) {
            Logger.error(LOGTAG, "Failed to save playlist \"" + this.info + "\"", lastError);
        }
    }

    private void writeFiles(Context context) throws IOException {
        OutputStreamWriter out = null;
        OutputStreamWriter outMap = null;
        try {
            // The registry starts empty and goes to the playlist's Gson before being written. It
            // is written second, mirroring load, which reads it first and passes it to the
            // playlist's Gson.
            ContainerRegistry containers = new ContainerRegistry();
            out = new OutputStreamWriter(context.openFileOutput(info.getPrefName(), Context.MODE_PRIVATE), "UTF-8");
            outMap = new OutputStreamWriter(context.openFileOutput(info.getPrefMapName(), Context.MODE_PRIVATE), "UTF-8");
            new GsonProvider(containers).getGson().toJson(this, out);
            new GsonProvider(null).getGson().toJson(containers, outMap);
            // Flushed here, so a failed last write is reported and not lost in the quiet close.
            out.flush();
            outMap.flush();
        } finally {
            StreamUtils.closeQuietly(out);
            StreamUtils.closeQuietly(outMap);
        }

        notifySaved(context, info);
    }

    private static void notifySaved(@NonNull Context context, @NonNull PlaylistInfo info) {

    }

    /**
     * Replaces the info, and with it the file names used by save, then writes the current entries
     * under the new name.
     */
    synchronized PlaylistInfo create(Context context, String name) {
        info = new PlaylistInfo().setDisplayName(name).setItemCount(items.size());
        save(context);
        return info;
    }

    /**
     * Scans every file in the app's private directory. parseId returns null for names that are not
     * playlist files, and a null exclude array excludes nothing. Each match is fully loaded, and
     * an info equal to one already collected is added only once.
     */
    static List<PlaylistInfo> loadAll(Context context, String... exclude) {
        List<String> exList = exclude == null ? null : Arrays.asList(exclude);
        ArrayList<PlaylistInfo> playlists = new ArrayList<PlaylistInfo>();
        for (String fileName : context.fileList()) {
            String playlistName = PlaylistInfo.parseId(fileName);
            if (playlistName != null && (exList == null || !exList.contains(playlistName))) {
                Playlist playlist = Playlist.load(context, playlistName);
                if (playlist != null && !playlists.contains(playlist.getInfo())) {
                    playlists.add(playlist.getInfo());
                }
            }
        }
        return playlists;
    }
}
