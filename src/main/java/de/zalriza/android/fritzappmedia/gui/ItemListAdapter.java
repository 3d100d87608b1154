/*
 * Base adapter that keeps its rows in an ArrayList; count, item lookup and ids all read that list,
 * subclasses supply getView, and callers refill it with clear followed by addAll.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ItemListAdapter <T> extends BaseAdapter {

    /**
     * The data items.
     */
    protected ArrayList<T> items = new ArrayList<T>();

    public void clear() {
        items.clear();
    }

    public boolean addAll(Collection<? extends T> items) {
        return this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so an item's id changes whenever rows before it are
        // added or removed.
        return position;
    }
}
