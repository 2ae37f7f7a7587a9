/*
 * Holds one map marker built from a packed coordinate value: the constructor splits that value
 * into latitude and longitude for the superclass and keeps the raw value as the id, then caches
 * two fields of a point filled from b() as longitude and latitude. A marker can carry two bitmaps:
 * the one from setIconResource or setBitmap is wrapped, centered, and handed to the superclass,
 * while setSymbolResource stores a separate one that getSymbol returns. screenX, screenY, visible
 * and depth are written by MarkerLayer on each update.
 */
package com.velnefen.velnefen.map;

import android.content.Context;
import android.graphics.Bitmap;

import app.cache.util.BitmapLoader;
import app.cache.util.GeoUtils;

import d.e.a.i.a;
import d.e.b.g;
import d.e.b.h;
import d.e.d.h.c_2;

class MapMarker extends c_2 {
    private final long id;
    private a symbol;
    Bitmap bitmap;
    double longitude;
    double latitude;

    float screenX;
    float screenY;
    boolean visible;
    float depth;

    MapMarker(int type, String title, String description, long coords) {
        super(type, title, description, new d.e.b.c_2(GeoUtils.latitudeOf(coords),
                GeoUtils.longitudeOf(coords)));
        // The packed coordinate value doubles as the id, so two markers at the same packed
        // position share an id.
        this.id = coords;

        h point = new h();

        g.j(
                b(), point);
        this.longitude = point.a;
        this.latitude = point.b;
    }

    void setIconResource(Context context, BitmapLoader loader, int res) {
        // RGB_565 has no alpha channel, so transparent parts of the resource are not kept.
        bitmap = loader.loadResourceBitmap(context, res, Bitmap.Config.RGB_565);
        setBitmap(bitmap);
    }

    void setBitmap(Bitmap bitmap) {
        d.e.d.h.g markerSymbol = new d.e.d.h.g(new org.oscim.android.b.a(bitmap),
                d.e.d.h.g.b_2.CENTER);
        c(markerSymbol);
    }

    void setSymbolResource(Context context, BitmapLoader loader, int res) {
        Bitmap bitmap = loader.loadResourceBitmap(context, res, Bitmap.Config.RGB_565);
        symbol = new org.oscim.android.b.a(bitmap);
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    long getId() {
        return id;
    }

    a getSymbol() {
        return symbol;
    }
}
