/*
 * Keeps geocaches read from the database in a 500-entry LRU cache and one marker per cache id in a
 * map, so an id gets a marker built only once. loadMarkers queries the source for the given
 * bounds, passing the ids already cached inside them, stores every result in the LRU and returns
 * only markers built on this call. getVisibleIds answers from the LRU alone. clear and remove act
 * on both structures together.
 */
package com.velnefen.velnefen.map;

import android.content.Context;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model2.KeyValueHandler;
import app.cache.util.BitmapLoader;
import app.cache.util.LruCache;
import app.cache.util.TileBounds;

import java.util.ArrayList;
import java.util.HashMap;

public class MarkerCache implements KeyValueHandler<Integer, Geocache> {

    private final DatabaseWrapper source;
    private final LruCache<Integer, Geocache> cache = new LruCache<>(this, 500);
    /**
     * holders shrinks only through remove and clear, so a marker stays here after its geocache
     * leaves the LRU.
     */
    private final HashMap<Integer, CacheMarkerIcon> holders = new HashMap<>();

    MarkerCache(DatabaseWrapper source) {
        this.source = source;
    }

    void clear() {
        cache.evictAll();
        holders.clear();
    }

    public MapMarker remove(int id) {
        cache.remove(id);
        return holders.remove(id);
    }

    ArrayList<d.e.d.h.b_2> loadMarkers(Context context, BitmapLoader bitmapLoader, TileBounds bounds) {
        // Ids of cached geocaches inside the bounds are passed to findInBounds along with the
        // bounds themselves.
        ArrayList<Integer> search = new ArrayList<>();
        for (Geocache geocache : this.cache.values()) {
            if (bounds.contains(geocache.getCoordinates())) {
                search.add(geocache.getCacheId());
            }
        }

        ArrayList<d.e.d.h.b_2> newItems = new ArrayList<>();
        for (Geocache item : Geocache.findInBounds(source, bounds, search, 500, false)) {
            int id = item.getCacheId();
            cache.put(id, item);
            // A geocache that already has a marker is refreshed in the LRU but not rebuilt, so the
            // caller receives each marker once and must keep the ones it already added.
            if (!holders.containsKey(id)) {
                CacheMarkerIcon marker = new CacheMarkerIcon(context, bitmapLoader, item);
                newItems.add(marker);

                holders.put(id, marker);
            }
        }

        return newItems;
    }

    /**
     * Reads only the LRU with no database query, so geocaches evicted from it or never loaded are
     * not reported.
     */
    ArrayList<Integer> getVisibleIds(TileBounds bounds) {
        ArrayList<Integer> visible = new ArrayList<>();
        for (Geocache capturer : this.cache.values()) {
            if (bounds.contains(capturer.getCoordinates())) {
                visible.add(capturer.getCacheId());
            }
        }
        return visible;
    }

    @Override
    public void accept(Integer integer, Geocache capturer) {
    }
}
