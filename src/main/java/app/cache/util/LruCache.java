/*
 * A size-bounded map that evicts the least recently used entry, built on an access-ordered
 * LinkedHashMap. Every access goes through one internal lock. When an entry is dropped by
 * eviction, remove or evictAll, a Recyclable value is recycled and the optional eviction listener
 * receives the key and value.
 */
package app.cache.util;

import app.cache.model2.KeyValueHandler;
import app.cache.model2.Recyclable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class LruCache<K, V> {

    private final Object lock = new Object();
    private int maxSize;
    private LinkedHashMap<K, V> map;
    private KeyValueHandler<K, V> evictionListener;


    public LruCache(final int pMaxSize) {

        resize(pMaxSize);
    }

    public LruCache(final KeyValueHandler<K, V> pEvictionListener, final int pMaxSize) {

        evictionListener = pEvictionListener;
        resize(pMaxSize);
    }

    /**
     * Builds a new access-ordered map sized to hold pMaxSize entries below the 0.75 load factor:
     * for 10 that is ceil(13.33) + 1 = 15. Growing the size, or keeping it the same, copies the
     * old entries over; shrinking it evicts all of them instead. A size of 0 means no limit.
     */
    private void resize(final int pMaxSize) {

        synchronized (lock) {
            final int oldSize = maxSize;
            maxSize = pMaxSize;
            final int initSize = (int) (Math.ceil((float) pMaxSize / 0.75f)) + 1;
            LinkedHashMap<K, V> m = new LinkedHashMap<K, V>(initSize, 0.75f, true) {

                @Override
                protected boolean removeEldestEntry(final Map.Entry<K, V> pEldest) {
                    // Called after each put; once the size passes maxSize, the least recently used
                    // entry is recycled, reported and removed.
                    if (maxSize == 0) return false;
                    boolean remove = size() > maxSize;
                    if (remove) {
                        final V value = pEldest.getValue();
                        if (value instanceof Recyclable) ((Recyclable) value).recycle();
                        if (evictionListener != null) evictionListener.accept(pEldest.getKey(), value);
                    }
                    return remove;
                }
            };
            if (map != null) {
                if (pMaxSize >= oldSize) m.putAll(map);
                else evictAll();
            }
            map = m;
        }
    }


    public void evictAll() {

        synchronized (lock) {
            Iterator<Entry<K, V>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Entry<K, V> e = it.next();
                V value = e.getValue();
                if (value instanceof Recyclable) ((Recyclable) value).recycle();
                if (evictionListener != null) evictionListener.accept(e.getKey(), value);
            }
            map.clear();
        }
    }

    public boolean containsKey(final K pKey) {

        synchronized (lock) {
            return map.containsKey(pKey);
        }
    }

    public V get(final K pKey) {

        synchronized (lock) {
            return map.get(pKey);
        }
    }

    /**
     * The list is copied under the lock, so it can be iterated while the cache keeps changing.
     */
    public ArrayList<Entry<K, V>> snapshot() {

        synchronized (lock) {
            return new ArrayList<>(map.entrySet());
        }
    }

    int getMaxSize() {

        return maxSize;
    }

    public void put(final K pKey, final V pValue) {

        synchronized (lock) {
            map.put(pKey, pValue);
        }
    }

    public V remove(final K pKey) {

        synchronized (lock) {
            V v = map.remove(pKey);
            if (v instanceof Recyclable) ((Recyclable) v).recycle();
            // The listener is skipped when the key was absent.
            if (evictionListener != null && v != null) evictionListener.accept(pKey, v);
            return v;
        }
    }

    public int size2() {

        synchronized (lock) {
            return map.size();
        }
    }

    public Collection<V> values() {

        synchronized (lock) {
            return new ArrayList<>(map.values());
        }
    }
}
