/*
 * Map marker for one waypoint, built from its id, type name, description and coordinates, with
 * equality decided by waypoint id alone.
 */
package com.velnefen.velnefen.map;

import android.content.Context;
import android.graphics.Bitmap;

import app.cache.model.Waypoint;
import app.cache.model.WayPointType;
import app.cache.util.BitmapLoader;

import java.io.IOException;

class TrackOverlay extends MapMarker {

    private final Waypoint track;

    TrackOverlay(Context context, BitmapLoader bitmaps, Waypoint track) {
        super(track.getWpId(), track.getWptype().getType(), track.getDescription(), track.getCoordinates());

        // The waypoint's own icon asset is tried first; an IOException is ignored, and the type's
        // icon resource is used whenever no bitmap results.
        if (track.getIcon() != null) {
            try {
                bitmap = bitmaps.getScaledAsset(context, WayPointType.iconPath(track.getIcon()), 1);
            }
            catch (IOException ignored) {
            }

            if (bitmap != null) {
                setBitmap(bitmap);
            }
        }

        if (bitmap == null) {
            setIconResource(context, bitmaps, track.getWptype().getIconResource());
        }
        // The type's small icon is set as the symbol in every case, whichever main icon was
        // chosen.
        setSymbolResource(context, bitmaps, track.getWptype().getSmallIconResource());

        this.track = track;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TrackOverlay && ((TrackOverlay) obj).track.getWpId() == track.getWpId();
    }

    Waypoint getTrack() {
        return track;
    }
}
