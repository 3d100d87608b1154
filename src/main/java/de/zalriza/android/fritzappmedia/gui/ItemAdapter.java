package de.zalriza.android.fritzappmedia.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * List adapter with stable ids: an item keeps its id for the adapter's life, so an id saved
 * before a reload finds the same item after it. A sorted adapter keeps its items ordered by
 * compareItems. Callers must call notifyDataSetChanged after changing the items.
 */
public abstract class ItemAdapter<T> extends ItemListAdapter<T> {

	private final boolean sorted;
	/**
	 * Keyed by identity: equal but distinct objects get different ids, and an item changed in
	 * place keeps its id. Entries are never removed.
	 */
	private final Map<T, Long> ids = new IdentityHashMap<T, Long>();
	/**
	 * Ids start at 0 and are given out on the first getItemId call for an item.
	 */
	private long nextId = 0;

	public ItemAdapter() {
		this(false);
	}

	public ItemAdapter(boolean sortByTitle) {
		this.sorted = sortByTitle;
	}

	public boolean isSorted() {
		return sorted;
	}

	/**
	 * Order of a sorted adapter; by default all items are equal, so they keep the order they were
	 * added in.
	 */
	protected int compareItems(T a, T b) {
		return 0;
	}

	/**
	 * Adds the items that the adapter does not hold yet (the same objects); clearItems first
	 * replaces the content.
	 */
	public void setItems(Collection<? extends T> newItems) {
		// Identity set: an equal but different object is added as a new item.
		Set<T> present = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
		present.addAll(items);
		for (T item : newItems) {
			if (present.add(item)) items.add(item);
		}
		sort();
	}

	public void addItems(Collection<? extends T> newItems) {
		// No duplicate check here, unlike setItems.
		items.addAll(newItems);
		sort();
	}

	public void clearItems() {
		// Ids stay in the map, so the same object added again gets its old id back.
		items.clear();
	}

	private void sort() {
		if (sorted) {
			// Collections.sort is stable, so items that compare equal keep their insertion order.
			Collections.sort(items, new Comparator<T>() {
				@Override
				public int compare(T a, T b) {
					return compareItems(a, b);
				}
			});
		}
	}

	/**
	 * Null for a position outside the items.
	 */
	public T getItemAt(int position) {
		return (position >= 0 && position < items.size()) ? items.get(position) : null;
	}

	/**
	 * -1 for a position outside the items.
	 */
	@Override
	public long getItemId(int position) {
		T item = getItemAt(position);
		if (item == null) return -1;
		Long id = ids.get(item);
		if (id == null) {
			id = nextId++;
			ids.put(item, id);
		}
		return id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public T getItemById(long id) {
		int position = getPositionOfId(id);
		return position == -1 ? null : items.get(position);
	}

	/**
	 * -1 if no item has the id.
	 */
	public int getPositionOfId(long id) {
		for (int i = 0; i < items.size(); i++) {
			// An item that was never asked for its id has none and cannot match.
			Long itemId = ids.get(items.get(i));
			if (itemId != null && itemId == id) return i;
		}
		return -1;
	}

	/**
	 * -1 if the adapter holds no equal item.
	 */
	public int getPositionOf(T item) {
		// Matches by equals, whereas the id lookups match by identity.
		return items.indexOf(item);
	}

	public int indexOfItem(T item) {
		return items.indexOf(item);
	}
}
