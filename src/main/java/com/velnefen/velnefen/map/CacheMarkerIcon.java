/*
 * Builds the map marker bitmap for one geocache by copying the resource from the cache type's
 * getIconRes onto a new ARGB bitmap and drawing small status icons over it. The icons show
 * ownership, found or DNF, favorite, and archived or disabled state. The constructor calls
 * buildIcons, which fills the inherited bitmap field and sets the cursor and size fields. drawIcon
 * then moves that shared cursor after each icon, and equality is by cache id.
 */
package com.velnefen.velnefen.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.cache.model.Geocache;
import app.cache.util.BitmapLoader;

import com.velnefen.velnefen.R;

/**
 * Geocache marker with status icons drawn over its symbol.
 */

class CacheMarkerIcon extends MapMarker {

    private final Geocache geocache;

    /**
     * Counts icons placed by drawIcon; it decides when the cursor steps back and up to start a new
     * row.
     */
    private int iconsDrawn;
    private int cursorX, cursorY;
    private int iconSize, iconSpacing;

    CacheMarkerIcon(Context context, BitmapLoader bitmapLoader, Geocache geocache) {

        super(geocache.getCacheId(), geocache.getName(), geocache.getCode(), geocache.getCoordinates());

        this.geocache = geocache;

        int cacheSize = geocache.getType().getIconRes();
        // Must run before setBitmap below, because buildIcons is what assigns the bitmap handed
        // over there.
        buildIcons(context, bitmapLoader, cacheSize);

        int cacheType = geocache.getType().getSmallIconRes();
        setSymbolResource(context, bitmapLoader, cacheType);

        setBitmap(bitmap);

    }


    private void buildIcons(Context context, BitmapLoader bitmapLoader, int symbolSize) {

        // create a base on which to draw different status icons
        Bitmap iconBase = bitmapLoader.getResourceBitmap(context, symbolSize);
        // A new bitmap the size of the base image gives a mutable surface, so the status icons are
        // drawn over a copy of the loaded resource.
        bitmap = Bitmap.createBitmap(iconBase.getWidth(), iconBase.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas();
        iconCanvas.setBitmap(bitmap);
        Paint iconPaint = new Paint();
        iconCanvas.drawBitmap(iconBase, 0f, 0f, iconPaint);

        int xx = iconBase.getWidth() / 2, yy = iconBase.getHeight();
        float density = context.getResources().getDisplayMetrics().density;

        // Status icons are drawn on top of the marker, two per row, rows stacking upwards.
        boolean isMine = geocache.isMyOwn();
        boolean isDone = geocache.getDateFound() != 0;
        boolean isDNF = geocache.getDateDnf() != 0;
        boolean isArchived = geocache.isArchived();
        boolean isEnabled = geocache.isAvailable();
        boolean isFavorite = geocache.isFavorite();

        // each icon is 16 dp wide
        int iconCount = 0;
        if (isMine) iconCount++;
        if (isDone || isDNF) iconCount++; // icons are mutually exclusive
        if (isFavorite) iconCount++;
        if (!isEnabled || isArchived) iconCount++; // icons are mutually exclusive
        iconSize = (int) (16 * density);
        iconSpacing = (int) (2 * density);

        // Only the first row, at most two icons, is centred. With density 2, iconSize is 32 and
        // iconSpacing 4; an 80 px wide base with three icons takes min(3,2)=2, a width of
        // 32*2+4=68, so cursorX = 40-34 = 6, and cursorY starts 32 px above the bottom edge.
        int maxLine = 2;
        // centered x position plus leftAdjust for icon width
        cursorX = xx - (((iconSize * Math.min(iconCount, maxLine)) + ((Math.min(iconCount, maxLine) - 1) * iconSpacing)) / 2);
        // same trick on y position
        cursorY = (int) (yy - 16 * density);

        if (isMine) {
            drawIcon(context, bitmapLoader, iconCanvas, iconPaint, R.drawable.icon_myown_small);
        }
        // Found wins over DNF and, below, archived over disabled, so each pair draws one icon,
        // matching one count above.
        if (isDone) {
            drawIcon(context, bitmapLoader, iconCanvas, iconPaint, R.drawable.icon_log_found_small);
        } else if (isDNF) {
            drawIcon(context, bitmapLoader, iconCanvas, iconPaint, R.drawable.icon_log_dnf_small);
        }
        if (isFavorite) {
            drawIcon(context, bitmapLoader, iconCanvas, iconPaint, R.drawable.icon_favorite_small);
        }
        if (isArchived) {
            drawIcon(context, bitmapLoader, iconCanvas, iconPaint, R.drawable.icon_log_archived_small);
        } else if (!isEnabled) {
            drawIcon(context, bitmapLoader, iconCanvas, iconPaint, R.drawable.icon_log_disabled_small);
        }
    }

    /**
     * Draws at the cursor and moves it one slot right; once two or more icons are drawn it also
     * moves back two slots and up one row. From x=6 with a step of 36, x is 42 after the first
     * icon; after the second, x is 6 again and y is 36 higher.
     */
    private void drawIcon(Context context, BitmapLoader bitmapLoader, Canvas iconCanvas, Paint iconPaint, int resource) {
        iconCanvas.drawBitmap(bitmapLoader.getResourceBitmap(context, resource), cursorX, cursorY, iconPaint);
        cursorX += iconSize + iconSpacing;
        iconsDrawn++;
        if (iconsDrawn >= 2) {
            cursorX -= (iconSize + iconSpacing) * 2;
            cursorY -= iconSize + iconSpacing; // draw icons line by line stacking on top of each other
        }
    }

    @Override
    public boolean equals(Object o) {
        // Markers are equal when their geocaches share a cache id, whatever their name,
        // coordinates or bitmap.
        return o instanceof CacheMarkerIcon && ((CacheMarkerIcon) o).geocache.getCacheId() == geocache.getCacheId();
    }

    Geocache getGeocache() {
        return geocache;
    }

}
