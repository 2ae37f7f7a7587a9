package com.velnefen.velnefen.map;

import android.content.Context;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Waypoint;
import app.cache.model2.KeyValueHandler;
import app.cache.util.BitmapLoader;
import app.cache.util.LruCache;
import app.cache.util.TileBounds;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Caches the waypoints loaded for the map bounds together with their map markers.
 */
public class OverlayCache implements KeyValueHandler<Integer, Waypoint> {

    private final DatabaseWrapper database;

    private final LruCache<Integer, Waypoint> cache;
    private final HashMap<Integer, TrackOverlay> overlays;

    OverlayCache(DatabaseWrapper database) {
        this.database = database;
        // cache the last overlays
        this.cache = new LruCache<>(this, 500);
        this.overlays = new HashMap<>();
    }

    void clearAll() {
        cache.evictAll();
        overlays.clear();
    }

    /**
     * Removes a waypoint and its marker from the cache.
     *
     * @param key the id to be deleted
     * @return the removed marker, or null if there was none
     */
    public MapMarker removeOverlay(int key) {
        // Removes the id from both the waypoint cache and the marker map.
        cache.remove(key);
        return overlays.remove(key);
    }

    ArrayList<d.e.d.h.b_2> loadNearby(Context context, BitmapLoader bitmaps, TileBounds bounds) {
        // ids of the cached waypoints inside the bounds
        ArrayList<Integer> removals = new ArrayList<>();
        for (Waypoint wp : cache.values()) {
            if (bounds.contains(wp.getCoordinates())) {
                removals.add(wp.getWpId());
            }
        }

        ArrayList<d.e.d.h.b_2> items = new ArrayList<>();

        // load the waypoints for the bounds from the database
        for (Waypoint waypoint : Waypoint.findInBounds(database, bounds, removals, 500)) {
            int wpId = waypoint.getWpId();

            cache.put(wpId, waypoint);

            // Only markers new to this cache are returned, so earlier markers are never handed out
            // twice.
            if (!overlays.containsKey(wpId)) {
                TrackOverlay trackMarker = new TrackOverlay(context, bitmaps, waypoint);
                items.add(trackMarker);
                overlays.put(wpId, trackMarker);
            }
        }
        return items;
    }

    @Override
    public void accept(Integer key, Waypoint oldValue) {
    }
}
