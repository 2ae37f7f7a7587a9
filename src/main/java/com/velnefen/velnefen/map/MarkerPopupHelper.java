package com.velnefen.velnefen.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;

import app.cache.model.Geocache;
import app.cache.model.Waypoint;

import com.velnefen.velnefen.views.ActionItem;
import com.velnefen.velnefen.views.ActionPopup;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Collects the cache and track markers under a tap point and shows an action popup
 * listing them, so the user can pick one. Holds the entries of one popup at a time.
 */
class MarkerPopupHelper {

    private final MapViewHost host;
    private final PathSource projector;

    private final ArrayList<MarkerEntry> entries;
    /**
     * Bounds of the first entry, set by selectItem. containsPoint needs a successful selectItem
     * first.
     */
    private Rect bounds;

    private int offsetX;
    private int offsetY;

    /**
     * Keeps show from opening a second popup. Cleared on item click or dismiss.
     */
    private boolean popupShown;

    MarkerPopupHelper(MapViewHost host, PathSource projector) {
        this.host = host;
        this.projector = projector;
        this.entries = new ArrayList<>();
    }

    /**
     * Drops any previous popup entries and records the given marker as the first one.
     * Returns false if the marker is neither a cache nor a track marker.
     */
    boolean selectItem(MapMarker marker) {
        // Cleared before adding, so a rejected marker leaves the list empty.
        entries.clear();

        if (!addEntry(marker)) {
            return false;
        }

        bounds = entries.get(0).bounds;
        return true;
    }

    /** Adds another marker, if it's a cache or track marker. */
    boolean addEntry(MapMarker marker) {
        // The marker's bitmap must be non-null, since its size sizes the entry.
        Pair<Float, Float> position = projector.getPointAt(marker.getId());
        float x = position.first;
        float y = position.second;

        Bitmap bitmap = marker.getBitmap();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // collect cache markers
        if (marker instanceof CacheMarkerIcon) {
            CacheMarkerIcon cache = (CacheMarkerIcon) marker;
            entries.add(new MarkerEntry(cache.getGeocache(), x, y, width, height, bitmap));
            return true;
        }
        else if (marker instanceof TrackOverlay) {
            TrackOverlay trackWp = (TrackOverlay) marker;
            entries.add(new MarkerEntry(trackWp.getTrack(), x, y, width, height, bitmap));
            return true;
        }
        return false;
    }

    int entryCount() {
        return entries.size();
    }

    /** Union of every popup entry's bounds, used to anchor the popup above them all. */
    Rect computeBounds() {
        // Top and left start at Integer.MAX_VALUE and shrink. Bottom and right start at 0, so they
        // never come out negative. With no entries the rect stays inverted.
        Rect bounds = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        for (MarkerEntry entry : entries) {
            bounds.top = Math.min(entry.bounds.top - offsetY, bounds.top);
            bounds.bottom = Math.max(entry.bounds.bottom - offsetY, bounds.bottom);
            bounds.left = Math.min(entry.bounds.left - offsetX, bounds.left);
            bounds.right = Math.max(entry.bounds.right - offsetX, bounds.right);
        }
        return bounds;
    }

    /** True when the marker's position lies inside the bounds of the first popup entry. */
    boolean containsPoint(MapMarker marker) {
        Pair<Float, Float> position = projector.getPointAt(marker.getId());
        return bounds.contains((int) (float) position.first, (int) (float) position.second);
    }

    // Shows the popup unless it is already showing
    void show(Context context, View view) {
        if (popupShown)
            return;

        Rect rect = computeBounds();

        // build the popup view
        ActionPopup actionPopup = new ActionPopup(context, 1);
        // Sorted before ids are given out, so popup positions match list indexes in onItemClick.
        // Ids start at 1.
        Collections.sort(entries, (MarkerEntry lhs, MarkerEntry rhs) -> lhs.label.compareTo(rhs.label));
        int id = 0;
        for (MarkerEntry entry : entries) {
            id++;

            Drawable drawable = entry.createDrawable(context);
            ActionItem actionItem = new ActionItem(id, entry.label, drawable);
            actionPopup.addActionItem(actionItem);
        }

        actionPopup.setItemClickListener(this::onItemClick);
        actionPopup.setDismissListener(() -> dismissPopup(view));
        // Anchors the popup 10 px outside the union on every side.
        rect.inset(-10, -10);
        actionPopup.showAtAnchor(view, rect);

        popupShown = true;
    }

    private void onItemClick(ActionPopup source, int pos, int actionId) {
        // handle the selected entry
        if (pos < entries.size()) {
            MarkerEntry entry = entries.get(pos);

            // cache entry
            if (entry.route != null) {
                host.onTileLoaded(entry.route, null);
            }
            // track entry
            else if (entry.track != null) {
                host.setMapSettings(entry.track);
            }
        }

        // Entries are cleared after any click, whether or not something was selected.
        entries.clear();

        popupShown = false;
    }

    private void dismissPopup(View view) {
        entries.clear();
        view.invalidate();
        popupShown = false;
    }

    /**
     * One popup row. Its bounds are centred on the screen point, for example x = 100 and width 31
     * give left 84 and right 115.
     */
    class MarkerEntry {
        Geocache route;
        Waypoint track;
        String label;

        Bitmap icon;
        Rect bounds;

        private MarkerEntry(float x, float y, int width, int height, Bitmap bitmap) {
            icon = bitmap;

            bounds = new Rect(
                    (int) (x - width / 2.0f),
                    (int) (y - height / 2.0f),
                    (int) (x + width / 2.0f),
                    (int) (y + height / 2.0f));
        }

        MarkerEntry(Geocache route, float x, float y, int width, int height, Bitmap bitmap) {
            this(x, y, width, height, bitmap);

            this.route = route;
            this.label = route.getName();
        }

        MarkerEntry(Waypoint track, float x, float y, int width, int height, Bitmap bitmap) {
            this(x, y, width, height, bitmap);

            this.track = track;
            this.label = track.getDescription();
            // The label falls back from description to type name to code.
            if (label == null) {
                this.label = track.getWptype().getType();
            }
            if (label == null) {
                this.label = track.getCode();
            }
        }

        Drawable createDrawable(Context context) {
            return new BitmapDrawable(context.getResources(), icon);
        }
    }
}
