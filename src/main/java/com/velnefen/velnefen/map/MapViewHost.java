/*
 * Callbacks a map screen implements so map code can toggle overlays, hand it loaded tile bitmaps,
 * redraw or reload tiles, move to a marker and release resources.
 */
package com.velnefen.velnefen.map;

import android.app.Activity;
import android.graphics.Bitmap;

import app.cache.model.Geocache;
import app.cache.model.Waypoint;

public interface MapViewHost {
    void setOverlayVisible(boolean isShowingRoadFinderOverlay);

    void clearOverlays();

    void onTileLoaded(Geocache geocache, Bitmap bitmap);

    void redrawTiles();

    void reloadTiles();

    Activity getActivity();

    void setMapSettings(Waypoint navTo);

    void animateTo(long markerId, boolean keepZoom);

    void release();
}
