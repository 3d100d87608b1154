/*
 * Represents a media container node. It holds its children in an ItemList, an expected child count
 * that may exceed what has been loaded, and the id of one selected child. Identity rests on the
 * string id and falls back to the title when neither item has an id. Copies are deep, with every
 * child copied through copy().
 */
package de.zalriza.android.fritzappmedia.service;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public class ContainerItem implements MediaItem {
    /**
     * Integer object id, matched by findChildContainer; it is separate from the string id used for
     * equality and selection.
     */
    private int objectId;
    private String id = "";
    private String title;
    private int flags = 0;
    private String albumArtUri = null;
    private int expectedChildCount = 0;
    // Holds the parent container's id. Stored playlists are recognised as containers by matching
    // their members against these field names, so the field keeps its name.
    private String artist = "";
    private boolean selectable = true;

    private String selectedId = null;

    private ItemList children = new ItemList();

    public ContainerItem(int objectId, String title) {
        this.objectId = objectId;
        this.title = title;
    }

    /**
     * An empty title is rejected because equals compares titles when neither item has an id; a
     * null parentId becomes "".
     */
    public ContainerItem(int objectId, String id, String title, int flags, String albumArtUri, String parentId, boolean selectable) {
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("Argument title must not be null.");
        }

        this.objectId = objectId;
        this.id = id;
        this.title = title;
        this.flags = flags;
        this.albumArtUri = albumArtUri;
        this.artist = TextUtils.isEmpty(parentId) ? "" : parentId;
        this.selectable = selectable;
    }

    @Override
    public MediaType getType() {
        return MediaType.CONTAINER;
    }

    @Override
    public int getObjectId() {
        return this.objectId;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getAlbumArtUri() {
        return this.albumArtUri;
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * Tests the bit with value 1 in flags. Flags 5 sets both this and hasFlagFour, while flags 4
     * sets only hasFlagFour.
     */
    public boolean hasFlagOne() {
        return (this.flags & 1) == 1;
    }

    public boolean hasFlagFour() {
        return (this.flags & 4) == 4;
    }

    @Override
    public boolean isSelectable() {
        return this.isSelectableFlag();
    }

    public boolean isSelectableFlag() {
        return this.selectable;
    }

    public int getChildCount() {
        return this.children.size();
    }

    /**
     * Never below the loaded count: an expected count of 10 with 3 loaded gives 10, and an
     * expected count of 0 with 4 loaded gives 4.
     */
    public int getExpectedChildCount() {
        return Math.max(this.expectedChildCount, this.children.size());
    }

    public void setExpectedChildCount(int expectedChildCount) {
        this.expectedChildCount = expectedChildCount;
    }

    public MediaItem getChild(int index) {
        return this.children.get(index);
    }

    public ItemList getChildren() {
        return this.children;
    }

    /**
     * Returns the first child container with that object id, or null; non-container children are
     * skipped even when the number matches.
     */
    public ContainerItem findChildContainer(int objectId) {
        ContainerItem item = null;

        for (MediaItem child : this.children) {
            if (child instanceof ContainerItem && child.getObjectId() == objectId) {
                item = (ContainerItem) child;
                break;
            }
        }

        return item;
    }

    /**
     * Rebuilds through the full constructor, then carries over the selection and expected count
     * and copies each child, so changes to the copy's list leave this one alone.
     */
    public ContainerItem duplicate() {
        ContainerItem c = new ContainerItem(this.objectId, this.id, this.title, this.flags, this.albumArtUri, this.artist, this.selectable);

        c.selectedId = this.selectedId;
        c.expectedChildCount = this.expectedChildCount;

        for (MediaItem item : this.children) {
            c.children.add(item.copy());
        }

        return c;
    }

    @Override
    public MediaItem copy() {
        return this.duplicate();
    }

    /**
     * When both ids are empty, the titles decide; otherwise the ids must match, so an item with an
     * id never equals one without.
     */
    @Override
    public boolean equals(Object o) {
        boolean eq = false;

        if (this == o)
            eq = true;

        else if (!(o instanceof ContainerItem))
            eq = false;

        else {
            ContainerItem other = (ContainerItem) o;

            if (TextUtils.isEmpty(this.id) && TextUtils.isEmpty(other.id))
                eq = this.title.equals(other.title);

            else if (!TextUtils.isEmpty(this.id))
                eq = this.id.equals(other.id);
        }

        return eq;
    }

    @Override
    public int hashCode() {
        // Every item whose id is the empty string hashes alike, which keeps hashCode consistent
        // with the title comparison in equals.
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("ContainerItem:").append(this.objectId)
                .append(" \"").append(this.title).append("\"")
                .append(" \"").append(this.id).append("\"")
                .append(" ").append(this.getChildCount()).append(" items");
        return buf.toString();
    }

    //
    //  Selected
    //

    public void setSelectedItem(final MediaItem selectedItem) {
        // Keeps only the id; getSelectedItem looks it up among the children again on each call and
        // gives null when it is absent.
        this.selectedId = (selectedItem == null ? null : selectedItem.getId());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.duplicate();
    }

    public String getSelectedId() {
        return this.selectedId;
    }

    @Nullable
    public MediaItem getSelectedItem() {
        return this.children.findByKey(this.selectedId);
    }
}
