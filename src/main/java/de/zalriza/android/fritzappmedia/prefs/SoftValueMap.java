/*
 * A hash map whose values are held through soft references, so the garbage collector may reclaim
 * values under memory pressure and the map then drops their entries. Entries sit in separate
 * chains in an array indexed by the key hash modulo the table length, with null keys always in
 * bucket 0. Each soft reference is registered with one shared queue, and most public operations
 * first drain it through expungeStaleEntries, which unlinks the entries whose reference was
 * cleared, so the size follows reclaimed values. The key, value and entry views delegate to the
 * map and iterate through ProjectingIterator, which compares modCount against a snapshot to detect
 * changes made outside it.
 */
package de.zalriza.android.fritzappmedia.prefs;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class SoftValueMap<K, V> extends AbstractMap<K, V> implements Map<K, V> {
  // load factor in units of 1/10000
  private final int loadFactor;
  /**
   * Shared by every entry's SoftReference; the collector enqueues references whose referents it
   * cleared, and expungeStaleEntries polls them.
   */
  private final ReferenceQueue<V> queue;
  /**
   * Count of linked entries, changed by put, remove and removeEntry and reset by clear; read it
   * through size() so stale entries are dropped first.
   */
  int size;

  SoftEntry<K, V> table[];

  /**
   * Entry count above which put doubles the table: 75% of its length, e.g. 12 for 16 buckets.
   */
  private int threshold;
  /**
   * Created lazily and cached by keySet and values; clone resets both so a copy never reuses views
   * bound to the source map.
   */
  Set<K> keySetView = null;
  Collection<V> valuesView = null;
  /**
   * Bumped under the map's monitor on each structural change; iterators compare it against their
   * snapshot.
   */
  volatile int modCount;

  @SuppressWarnings("unchecked")
  public SoftValueMap(int initialCapacity) {
    if (initialCapacity < 0)
      throw new IllegalArgumentException();
    this.size = 0;
    // A requested capacity of 0 becomes one bucket, so the modulo in every lookup never divides by
    // zero.
    this.table = createTable(initialCapacity == 0 ? 1 : initialCapacity);
    // 7500 in units of 1/10000 means a load factor of 0.75.
    this.loadFactor = 7500;
    updateThreshold();
    this.queue = new ReferenceQueue<V>();
  }

  private static <K, V> SoftEntry<K, V>[] createTable(int size) {
    return (SoftEntry<K, V>[]) new SoftEntry[size];
  }

  public SoftValueMap() {
    this(16);
  }

  public void clear() {
    if (size > 0) {
      size = 0;
      Arrays.fill(table, null);
      synchronized (this) {
        ++modCount;
      }
      // Drains references queued before the clear, since their entries are no longer linked.
      while (queue.poll() != null)
        ;
    }
  }

  private void updateThreshold() {
    // Computed in long so length * 7500 cannot overflow int; 16 buckets give 16 * 7500 / 10000 =
    // 12.
    this.threshold = (int) ((long) table.length * loadFactor / 10000L);
  }

  public boolean containsKey(Object key) {
    return getEntry(key) != null;
  }

  /**
   * Unlike keySet and values, a new set object is built on every call.
   */
  public Set<Map.Entry<K, V>> entrySet() {
    expungeStaleEntries();
    return new AbstractSet<Map.Entry<K, V>>() {
      public int size() {
        return SoftValueMap.this.size();
      }

      public void clear() {
        SoftValueMap.this.clear();
      }

      public boolean remove(Object o) {
        boolean removed;
        // Removal goes by key only after contains has confirmed the value matches too.
        if (removed = contains(o))
          SoftValueMap.this.remove(((Entry<?, ?>) o).getKey());
        return removed;
      }

      public boolean contains(Object o) {
        if (o instanceof Map.Entry) {
          SoftEntry<K, V> entry = getEntry(((Map.Entry<?, ?>) o).getKey());
          if (entry != null) {
            // Equality is asked of the given entry, so its key and value must both match the live
            // entry's key and current value.
            return o.equals(entry);
          }
        }
        return false;
      }

      public Iterator<Map.Entry<K, V>> iterator() {
        return new ProjectingIterator<Map.Entry<K, V>>(new SoftEntry.Projector<Map.Entry<K, V>, K, V>() {
          public Map.Entry<K, V> project(Map.Entry<K, V> entry) {
            return toEntry(entry);
          }

          public Map.Entry<K, V> toEntry(Map.Entry<K, V> entry) {
            return entry;
          }
        });
      }

    };
  }

  public Set<K> keySet() {
    expungeStaleEntries();
    if (keySetView == null)
      keySetView = new AbstractSet<K>() {
        public boolean contains(Object o) {
          return SoftValueMap.this.containsKey(o);
        }

        public int size() {
          return SoftValueMap.this.size();
        }

        public void clear() {
          SoftValueMap.this.clear();
        }

        public boolean remove(Object o) {
          boolean removed;
          if (removed = SoftValueMap.this.containsKey(o))
            SoftValueMap.this.remove(o);
          return removed;
        }

        public Iterator<K> iterator() {
          return new ProjectingIterator<K>(new SoftEntry.Projector<K, K, V>() {
            public K project(Map.Entry<K, V> entry) {
              return entry.getKey();
            }
          });
        }

        // Both toArray forms copy through the iterator, so entries whose values were cleared are
        // skipped.
        public Object[] toArray() {
          Collection<K> c = new ArrayList<K>(size());
          for (K t : this) {
            c.add(t);
          }
          return c.toArray();
        }

        public <T> T[] toArray(T array[]) {
          Collection<K> c = new ArrayList<K>(size());
          for (K t : this) {
            c.add(t);
          }
          return c.toArray(array);
        }
      };
    return keySetView;
  }

  public Collection<V> values() {
    expungeStaleEntries();
    if (valuesView == null)
      valuesView = new AbstractCollection<V>() {
        public int size() {
          return SoftValueMap.this.size();
        }

        public void clear() {
          SoftValueMap.this.clear();
        }

        public boolean contains(Object o) {
          return SoftValueMap.this.containsValue(o);
        }

        public Iterator<V> iterator() {
          return new ProjectingIterator<V>(new SoftEntry.Projector<V, K, V>() {
            public V project(Map.Entry<K, V> entry) {
              return entry.getValue();
            }
          });
        }
      };
    return valuesView;
  }

  public V get(Object key) {
    V value = null;
    expungeStaleEntries();
    if (key != null) {
      int index;
      // Masking the sign bit keeps the index non-negative; a hash of -5 becomes 0x7ffffffb, giving
      // bucket 11 of 16.
      index = (key.hashCode() & 0x7fffffff) % table.length;
      for (SoftEntry<K, V> entry = table[index]; entry != null; entry = entry.next)
        if (key.equals(entry.getKey())) {
          // May yield null when the value was reclaimed but its reference is not yet queued.
          value = entry.getValue();
          break;
        }
    } else {
      for (SoftEntry<K, V> entry = table[0]; entry != null; entry = entry.next)
        if (entry.getKey() == null) {
          value = entry.getValue();
          break;
        }
    }
    return value;
  }

  /**
   * Lookup shared by containsKey and the entry set; returns the chain node rather than its value.
   */
  SoftEntry<K, V> getEntry(Object key) {
    expungeStaleEntries();
    if (key != null) {
      int index;
      index = (key.hashCode() & 0x7fffffff) % table.length;
      for (SoftEntry<K, V> entry = table[index]; entry != null; entry = entry.next)
        if (key.equals(entry.getKey()))
          return entry;
    } else {
      for (SoftEntry<K, V> entry = table[0]; entry != null; entry = entry.next)
        if (entry.getKey() == null)
          return entry;
    }
    return null;
  }

  public boolean containsValue(Object value) {
    expungeStaleEntries();
    // Scans every bucket; a null argument matches only entries stored with a null value, not
    // entries whose referent was cleared.
    if (value != null) {
      for (int i = table.length; --i >= 0;)
        for (SoftEntry<K, V> e = table[i]; e != null; e = e.next)
          if (e.valueRef != null && value.equals(e.valueRef.get()))
            return true;
    } else {
      for (int i = table.length; --i >= 0;)
        for (SoftEntry<K, V> e = table[i]; e != null; e = e.next)
          if (e.valueRef == null)
            return true;
    }
    return false;
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  @SuppressWarnings("unchecked")
  void expungeStaleEntries() {
    Reference<? extends V> r;
    // Each polled reference costs one full table scan in removeValueEntries.
    while ((r = queue.poll()) != null)
      removeValueEntries(r);

  }

  void removeEntry(SoftEntry<K, V> entry) {
    // The stored hash gives the same bucket that lookup computes from key.hashCode(); a null key
    // has hash 0 and so bucket 0.
    int index = (entry.hash & 0x7fffffff) % table.length;
    SoftEntry<K, V> previous = null;
    for (SoftEntry<K, V> current = table[index]; current != null; current = current.next) {
      if (entry == current) {
        synchronized (this) {
          ++modCount;
        }
        if (previous == null) {
          table[index] = current.next;
        } else {
          previous.next = current.next;
        }
        size--;
        break;
      }
      previous = current;
    }
  }

  /**
   * Callers here pass only polled, non-null references; a null argument instead removes every
   * entry stored with a null value.
   */
  void removeValueEntries(Object clearedRef) {
    if (clearedRef != null) {
      // The cleared reference is matched by identity.
      for (int i = table.length; --i >= 0;)
        for (SoftEntry<K, V> e = table[i]; e != null; e = e.next)
          if (e.valueRef == clearedRef)
            removeEntry(e);

    } else {
      for (int i = table.length; --i >= 0;)
        for (SoftEntry<K, V> e = table[i]; e != null; e = e.next)
          if (e.valueRef == null)
            removeEntry(e);

    }
  }

  public V put(K key, V value) {
    V oldValue = null;
    expungeStaleEntries();
    SoftEntry<K, V> entry;
    int index;
    if (key != null) {
      index = (key.hashCode() & 0x7fffffff) % table.length;
      for (entry = table[index]; entry != null && !key.equals(entry.getKey()); entry = entry.next)
        ;
    } else {
      index = 0;
      for (entry = table[index]; entry != null && entry.getKey() != null; entry = entry.next)
        ;
    }
    if (entry == null) {
      synchronized (this) {
        ++modCount;
      }
      // Size is raised before the check, so the new entry counts: with 16 buckets the 13th new key
      // makes size 13 > 12 and doubles the table to 32.
      if (++size > threshold) {
        resize();
        // Recomputed because the bucket count changed.
        index = key != null ? (key.hashCode() & 0x7fffffff) % table.length : 0;
      }
      // New entries go at the head of their chain.
      SoftEntry<K, V> newEntry = new SoftEntry<K, V>(key, value, queue);
      newEntry.next = table[index];
      table[index] = newEntry;
      return oldValue;
    } else {
      // The old value may already be null if reclaimed; replacing does not bump modCount, and the
      // replaced reference, if queued later, matches no entry and is ignored.
      oldValue = entry.getValue();
      entry.setValue(value);
      return oldValue;
    }
  }

  @SuppressWarnings("unchecked")
  private void resize() {
    // Doubling keeps null keys in bucket 0 and moves each other entry by its cached hash.
    int newLength = table.length * 2;
    if (newLength == 0)
      newLength++;
    SoftEntry<K, V> newTable[] = createTable(newLength);
    for (int i = 0; i < table.length; i++)
      for (SoftEntry<K, V> e = table[i]; e != null;) {
        SoftEntry<K, V> entry = e;
        int index;
        if (entry.getKey() == null) {
          index = 0;
        } else {
          index = (entry.hash & 0x7fffffff) % newLength;
        }
        // Advance before relinking, because the next line overwrites entry.next.
        e = e.next;
        entry.next = newTable[index];
        newTable[index] = entry;
      }

    table = newTable;
    updateThreshold();
  }

  /**
   * AbstractMap.putAll inserts each mapping through this class's put.
   */
  public void putAll(Map<? extends K, ? extends V> map) {
    putAllSuper(map);
  }

  public V remove(Object key) {
    V value = null;
    expungeStaleEntries();
    SoftEntry<K, V> previous = null;
    SoftEntry<K, V> entry;
    int index;
    if (key != null) {
      // The predecessor is tracked so a node in mid-chain can be unlinked.
      for (index = (key.hashCode() & 0x7fffffff) % table.length, entry = table[index]; entry != null
          && !key.equals(entry.getKey()); entry = entry.next)
        previous = entry;

    } else {
      for (index = 0, entry = table[index]; entry != null && entry.getKey() != null; entry = entry.next)
        previous = entry;

    }
    if (entry != null) {
      synchronized (this) {
        ++modCount;
      }
      if (previous == null) {
        table[index] = entry.next;
      } else {
        previous.next = entry.next;
      }
      size--;
      // Read after unlinking; null if the key was absent or the value was reclaimed.
      value = entry.getValue();
    }
    return value;
  }

  public int size() {
    // Draining first means the count can fall between calls with no removal by the caller.
    expungeStaleEntries();
    return size;
  }

  private void putAllSuper(Map<? extends K, ? extends V> map) {
    super.putAll(map);
  }

  @SuppressWarnings("unchecked")
  protected Object clone() throws CloneNotSupportedException {
    // Object.clone copies fields shallowly, so the copy shares the table array, its entries and
    // the queue with the source map.
    SoftValueMap<K, V> clone = (SoftValueMap<K, V>) super.clone();
    clone.keySetView = null;
    clone.valuesView = null;
    return clone;
  }

  /**
   * Chain node that holds its key strongly and its value only softly.
   */
  private final static class SoftEntry<K, V> implements Map.Entry<K, V> {
    K key;
    SoftReference<V> valueRef;
    int hash;
    SoftEntry<K, V> next;
    final ReferenceQueue<V> queue;

    SoftEntry(K key, V value, ReferenceQueue<V> queue) {
      this.key = key;
      this.queue = queue;
      // Null values get no reference, so they are never reclaimed or queued and their entries stay
      // until removed.
      valueRef = value == null ? null : new SoftReference<V>(value, queue);
      // The hash is cached for resize and removeEntry; the key itself is never replaced.
      hash = key == null ? 0 : key.hashCode();
    }

    public K getKey() {
      return key;
    }

    public V getValue() {
      return valueRef == null ? null : valueRef.get();
    }

    public V setValue(V value) {
      V previous = getValue();
      // A fresh reference on the same queue, so the new value can also be reclaimed and expunged.
      valueRef = value == null ? null : new SoftReference<V>(value, queue);
      return previous;
    }

    public boolean equals(Object other) {
      boolean equal = false;
      if (other instanceof Map.Entry) {
        Map.Entry<?, ?> otherEntry = (Map.Entry<?, ?>) other;
        V thisValue = getValue();
        equal = (key == null ? otherEntry.getKey() == null : key.equals(otherEntry.getKey()))
            && (thisValue == null ? otherEntry.getValue() == null : thisValue.equals(otherEntry.getValue()));
      }
      return equal;
    }

    public int hashCode() {
      V value = getValue();
      // The key's stored hash is combined by xor with the current value's hash, as Map.Entry
      // requires, so the result changes if the value is cleared.
      return hash ^ (value == null ? 0 : value.hashCode());
    }

    public String toString() {
      return key + "=" + getValue();
    }

    /**
     * Maps a chain node to what an iterator yields: the key, the value or the entry itself.
     */
    interface Projector<R, K, V> {
      R project(Entry<K, V> entry);
    }
  }

  /**
   * Walks buckets in ascending order and each chain from its head, skipping entries whose referent
   * was cleared without unlinking them.
   */
  class ProjectingIterator<R> implements Iterator<R> {
    private SoftEntry<K, V> lastReturned;
    private SoftEntry<K, V> nextEntry;
    private int index;
    private int expectedModCount;
    final SoftEntry.Projector<R, K, V> projector;

    ProjectingIterator(SoftEntry.Projector<R, K, V> projector) {
      this.index = 0;
      this.projector = projector;
      synchronized (SoftValueMap.this) {
        expectedModCount = modCount;
      }
    }

    public boolean hasNext() {
      // A chain successor left by next() is checked too, as its value may have been cleared.
      if (nextEntry == null || nextEntry.valueRef != null && nextEntry.valueRef.get() == null) {
        for (;;) {
          if (nextEntry == null) {
            // Finds the next non-empty bucket; index ends one past it.
            while (index < table.length && (nextEntry = table[index++]) == null)
              ;
            if (nextEntry == null)
              return false;
          }
          // Entries with a null value count as present; only cleared references are skipped.
          if (nextEntry.valueRef == null || nextEntry.valueRef.get() != null)
            break;
          nextEntry = nextEntry.next;
        }
      }
      return true;
    }

    public R next() {
      int modCountCopy;
      synchronized (SoftValueMap.this) {
        modCountCopy = modCount;
      }
      if (expectedModCount != modCountCopy)
        throw new ConcurrentModificationException();
      if (!hasNext()) {
        throw new NoSuchElementException();
      } else {
        lastReturned = nextEntry;
        // The successor is kept for the next call, where hasNext checks it again.
        nextEntry = lastReturned.next;
        return projector.project(lastReturned);
      }
    }

    public void remove() {
      int modCountCopy;
      synchronized (SoftValueMap.this) {
        modCountCopy = modCount;
      }
      if (expectedModCount != modCountCopy)
        throw new ConcurrentModificationException();
      // A second remove without an intervening next fails here because lastReturned was reset.
      if (lastReturned == null) {
        throw new IllegalStateException();
      } else {
        removeEntry(lastReturned);
        lastReturned = null;
        // removeEntry bumped modCount once, so matching it keeps this iterator valid for further
        // calls.
        ++expectedModCount;
        return;
      }
    }
  }

}
