package com.velnefen.velnefen.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Settings;
import app.cache.util.BitmapLoader;
import app.cache.util.GeoUtils;
import app.cache.util.TileBounds;

import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;

import d.e.b.g;
import d.e.b.h;
import d.e.b.l;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The map MapFragment shows: a Web Mercator view of the map position with the cache and waypoint
 * markers loaded from the database, tiles already held by the tile cache, the focus path, and
 * taps that select markers. Screen pixels relate to the map by the centre, the scale (2 to the
 * power of the zoom level, Tile.SIZE pixels for the world at scale 1) and the bearing: the map is
 * turned clockwise by it, so the compass direction d points to d + bearing on the screen.
 */
public class CacheMapView extends View implements TileListener {

    /**
     * Receives the screenshot of takeScreenshot.
     */
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);

        void onFailure();
    }

    private static final double LATITUDE_MAX = 85.05112877980659;
    private static final int ZOOM_MIN = 2;
    private static final int ZOOM_MAX = 20;
    /** Zoom level moveTo zooms in to when asked to. */
    private static final int ZOOM_DETAIL = 16;

    private final d.e.e.a map = new d.e.e.a();
    private final org.oscim.renderer.h frame = new org.oscim.renderer.h();
    private final float[] extents = new float[8];
    private final Paint paint = new Paint();
    private final float density;
    private final CountDownLatch startLatch = new CountDownLatch(1);
    /** Decoded tiles, the most recently drawn last. */
    private final LinkedHashMap<String, Bitmap> tileBitmaps = new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 64;
        }
    };

    private MainApplication app;
    private MapViewHost host;
    private PathSource projector;
    private DrawView drawView;
    private BitmapLoader bitmapLoader;
    private Settings settings;
    /** Null when the database failed to open: the map then shows no markers. */
    private DatabaseWrapper database;

    private d.e.d.h.a markerSet;
    private MarkerLayer markerLayer;
    private MarkerCache markerCache;
    private OverlayCache overlayCache;
    private FileTileCache tileCache;

    private float tilt;
    private long focus;
    private ArrayList<Long> focusPath;

    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;

    private CacheMapView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setAntiAlias(true);
    }

    public static CacheMapView create(Context context) {
        return new CacheMapView(context);
    }

    /**
     * Joins the map to the app and the fragment: creates the marker layer with its cache and
     * waypoint sources and the tile cache, and puts the map at the last saved position.
     */
    public void init(MainApplication app, TrackingController controller, BitmapLoader bitmapLoader,
                     MapViewHost host, PathSource projector, DrawView drawView) {
        this.app = app;
        this.host = host;
        this.projector = projector;
        this.drawView = drawView;
        this.bitmapLoader = bitmapLoader;
        this.settings = app.getSettings();

        database = app.getDatabase();
        markerCache = new MarkerCache(database);
        overlayCache = new OverlayCache(database);
        tileCache = new FileTileCache(MainApplication.storageDir + "tiles", settings.getDiscardMapTiles());
        markerSet = new d.e.d.h.a(map);
        markerLayer = new MarkerLayer();
        markerLayer.setMarkerSet(markerSet);
        // Above 200 visible markers none are drawn, and the fragment asks the user to zoom in.
        markerLayer.setListener(visible -> host.setOverlayVisible(visible));

        d.e.b.f position = map.D().a;
        h point = project(settings.getMapLastCoord());
        position.a = point.a;
        position.b = point.b;
        position.c = Math.pow(2, clampZoom(settings.getMapLastZoom()));
        position.d_4 = 0;

        gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panBy(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                animateRotation(2d);
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(map.D().a.c * detector.getScaleFactor());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                onUserMove();
            }
        });
    }

    /**
     * Called off the main thread once the fragment has set the map up: loads the first markers.
     */
    public void onLayersReady() {
        refreshMap();
    }

    public void onStart() {
        startLatch.countDown();
    }

    public boolean isInitialized() {
        return startLatch.getCount() == 0;
    }

    /**
     * Blocks until onStart has run.
     */
    public void awaitInitialized() {
        while (startLatch.getCount() > 0) {
            try {
                startLatch.await();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void onResume() {
        refreshMap();
    }

    public void onPause() {
        synchronized (tileBitmaps) {
            tileBitmaps.clear();
        }
    }

    // ─── Position ─────────────────────────────────────────────────────────────

    /**
     * Centres the map on the coordinates and turns it to the bearing; with zoomIn a map further
     * out than street level is zoomed in to it.
     */
    public void moveTo(long coordinates, double bearing, boolean zoomIn) {
        if (coordinates == 0) {
            return;
        }
        d.e.b.f position = map.D().a;
        h point = project(coordinates);
        position.a = point.a;
        position.b = point.b;
        position.d_4 = (float) bearing;
        if (zoomIn && position.c < Math.pow(2, ZOOM_DETAIL)) {
            position.c = Math.pow(2, ZOOM_DETAIL);
        }
        onMoved();
    }

    /**
     * Centres the map between both points, turned to the bearing, at the closest zoom level that
     * shows both.
     */
    public void zoomToBounds(long first, long second, double bearing) {
        ArrayList<Long> points = new ArrayList<>();
        points.add(first);
        points.add(second);
        map.D().a.d_4 = (float) bearing;
        showPoints(points, 0);
    }

    /**
     * Zooms by the factor, 2 one level in and 0.5 one level out.
     */
    public void animateRotation(double factor) {
        setScale(map.D().a.c * factor);
        onUserMove();
    }

    /**
     * Stores the tilt in degrees; the map is drawn seen from straight above whatever the tilt.
     */
    public void setMapTilt(float tilt) {
        this.tilt = tilt;
        invalidate();
    }

    public void setMapBearing(double bearing) {
        map.D().a.d_4 = (float) bearing;
        onMoved();
    }

    public double getMapBearing() {
        return map.D().a.d_4;
    }

    public int getZoomLevel() {
        return (int) Math.round(Math.log(map.D().a.c) / Math.log(2));
    }

    public long getCenterCoordinate() {
        d.e.b.f position = map.D().a;
        return unproject(position.a, position.b);
    }

    public long getTopLeftCoordinate() {
        return getCoordinateAt(0, 0);
    }

    public long getBottomRightCoordinate() {
        return getCoordinateAt(getHeight(), getWidth());
    }

    /**
     * Coordinates at the screen point y pixels down and x pixels right of the top left corner.
     */
    public long getCoordinateAt(int y, int x) {
        d.e.b.f position = map.D().a;
        double world = worldSize();
        float sx = x - getWidth() / 2f;
        float sy = y - getHeight() / 2f;
        double rad = Math.toRadians(position.d_4);
        double px = sx * Math.cos(rad) + sy * Math.sin(rad);
        double py = -sx * Math.sin(rad) + sy * Math.cos(rad);
        return unproject(position.a + px / world, position.b + py / world);
    }

    /**
     * Distance in metres from the centre to the nearest edge of the screen.
     */
    public long getRadius() {
        long center = getCenterCoordinate();
        long top = getCoordinateAt(0, getWidth() / 2);
        long left = getCoordinateAt(getHeight() / 2, 0);
        return Math.min(GeoUtils.distance(center, top), GeoUtils.distance(center, left));
    }

    /**
     * Screen pixels of the coordinates.
     */
    public Pair<Float, Float> getScreenPixels(long coordinates) {
        d.e.b.f position = map.D().a;
        double world = worldSize();
        h point = project(coordinates);
        double px = (point.a - position.a) * world;
        double py = (point.b - position.b) * world;
        // the shorter way round the date line
        if (px > world / 2) px -= world;
        else if (px < -world / 2) px += world;
        double rad = Math.toRadians(position.d_4);
        float sx = (float) (px * Math.cos(rad) - py * Math.sin(rad));
        float sy = (float) (px * Math.sin(rad) + py * Math.cos(rad));
        return Pair.create(getWidth() / 2f + sx, getHeight() / 2f + sy);
    }

    public boolean isCoordinateVisible(long coordinates) {
        Pair<Float, Float> p = getScreenPixels(coordinates);
        return p.first >= 0 && p.first <= getWidth() && p.second >= 0 && p.second <= getHeight();
    }

    /**
     * True when a downloaded offline map covers the coordinates.
     */
    public boolean isWithinOfflineMaps(long coordinates) {
        MainActivity activity = app.getMainActivity();
        MapIndex index = activity != null ? activity.getMapController() : null;
        if (index != null) {
            for (MapFileInfo file : index.getRegionsByTime(coordinates)) {
                if (file.isDownloaded()) return true;
            }
        }
        return false;
    }

    // ─── Focus ────────────────────────────────────────────────────────────────

    public void setFocus(long coordinates) {
        focus = coordinates;
        drawView.invalidate();
    }

    public void removeFocus() {
        focus = 0;
        focusPath = null;
        invalidate();
        drawView.invalidate();
    }

    /**
     * True when the coordinates lie within 48 dp of the centre of the map.
     */
    public boolean isNearFocus(long coordinates) {
        if (coordinates == 0) return false;
        Pair<Float, Float> p = getScreenPixels(coordinates);
        return Math.hypot(p.first - getWidth() / 2f, p.second - getHeight() / 2f) <= 48 * density;
    }

    /**
     * Screen pixels of the focused point, or null when nothing is focused.
     */
    public Pair<Float, Float> getFocusPixels() {
        return focus == 0 ? null : getScreenPixels(focus);
    }

    /**
     * Draws the points as a line, for example a trail.
     */
    public void showFocusPath(ArrayList<Long> points) {
        focusPath = new ArrayList<>(points);
        invalidate();
    }

    // ─── Markers ──────────────────────────────────────────────────────────────

    /**
     * Shows all the points: zoom 0 picks the closest zoom level that holds them.
     */
    @Override
    public void onTilesSelected(ArrayList<Long> tiles, double zoom) {
        // Callers may run off the main thread and reuse their list.
        ArrayList<Long> points = new ArrayList<>(tiles);
        post(() -> showPoints(points, zoom));
    }

    /**
     * Drops every marker and loads those of the visible map again.
     */
    public void refreshCaches() {
        synchronized (markerLayer) {
            markerCache.clear();
            overlayCache.clearAll();
            markerSet.r().clear();
        }
        refreshMap();
    }

    /**
     * Adds the markers of the caches and waypoints in the visible map that are not shown yet.
     */
    public void refreshMap() {
        if (markerLayer == null || database == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        TileBounds bounds = new TileBounds(getCoordinateAt(0, 0), getCoordinateAt(getHeight(), getWidth()));
        bounds.include(getCoordinateAt(0, getWidth()));
        bounds.include(getCoordinateAt(getHeight(), 0));
        synchronized (markerLayer) {
            markerSet.r().addAll(markerCache.loadMarkers(getContext(), bitmapLoader, bounds));
            markerSet.r().addAll(overlayCache.loadNearby(getContext(), bitmapLoader, bounds));
        }
        markerLayer.k();
        postInvalidate();
    }

    /**
     * The cache has changed: its marker is dropped and made again by the next refreshMap.
     */
    public void addCacheItem(int cacheId) {
        synchronized (markerLayer) {
            markerSet.r().remove(markerCache.remove(cacheId));
        }
    }

    /**
     * The waypoint has changed: its marker is dropped and made again by the next refreshMap.
     */
    public void addOnlineCacheItem(int waypointId) {
        synchronized (markerLayer) {
            markerSet.r().remove(overlayCache.removeOverlay(waypointId));
        }
    }

    /**
     * Ids of the loaded caches inside the visible map.
     */
    public ArrayList<Integer> getVisibleCaches() {
        TileBounds bounds = new TileBounds(getCoordinateAt(0, 0), getCoordinateAt(getHeight(), getWidth()));
        bounds.include(getCoordinateAt(0, getWidth()));
        bounds.include(getCoordinateAt(getHeight(), 0));
        synchronized (markerLayer) {
            return markerCache.getVisibleIds(bounds);
        }
    }

    /**
     * Draws the map with its overlay into a bitmap.
     */
    public void takeScreenshot(BitmapCallback callback) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(canvas);
            drawView.draw(canvas);
            callback.onBitmap(bitmap);
        } catch (Exception e) {
            callback.onFailure();
        }
    }

    // ─── Drawing ──────────────────────────────────────────────────────────────

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        d.e.e.b viewport = map.D();
        viewport.b = w;
        viewport.c = h;
        refreshMap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xfff2efe9);
        drawTiles(canvas);
        drawFocusPath(canvas);
        drawMarkers(canvas);
    }

    /**
     * Draws the tiles of the visible map that the tile cache holds.
     */
    private void drawTiles(Canvas canvas) {
        if (tileCache == null) return;
        d.e.b.f position = map.D().a;
        int zoom = getZoomLevel();
        int tiles = 1 << zoom;
        double tilePixels = worldSize() / tiles;
        // a circle round the centre holds the screen whatever the bearing
        double reach = Math.hypot(getWidth(), getHeight()) / 2;
        int minX = (int) Math.floor((position.a * worldSize() - reach) / tilePixels);
        int maxX = (int) Math.floor((position.a * worldSize() + reach) / tilePixels);
        int minY = Math.max(0, (int) Math.floor((position.b * worldSize() - reach) / tilePixels));
        int maxY = Math.min(tiles - 1, (int) Math.floor((position.b * worldSize() + reach) / tilePixels));
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.rotate(position.d_4);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                Bitmap bitmap = loadTile(Math.floorMod(x, tiles), y, zoom);
                if (bitmap != null) {
                    float left = (float) (x * tilePixels - position.a * worldSize());
                    float top = (float) (y * tilePixels - position.b * worldSize());
                    canvas.drawBitmap(bitmap, null, new android.graphics.RectF(left, top,
                            (float) (left + tilePixels), (float) (top + tilePixels)), paint);
                }
            }
        }
        canvas.restore();
    }

    private Bitmap loadTile(int x, int y, int zoom) {
        String key = zoom + File.separator + x + File.separator + y;
        synchronized (tileBitmaps) {
            if (tileBitmaps.containsKey(key)) return tileBitmaps.get(key);
        }
        Bitmap bitmap = null;
        d.e.h.a.a_2 reader = tileCache.b(new l(x, y, (byte) zoom));
        if (reader != null) {
            try (InputStream input = reader.a()) {
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception ignored) {
            }
        }
        synchronized (tileBitmaps) {
            tileBitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    private void drawFocusPath(Canvas canvas) {
        ArrayList<Long> points = focusPath;
        if (points == null || points.size() < 2) return;
        Path path = new Path();
        boolean first = true;
        for (long point : points) {
            Pair<Float, Float> p = getScreenPixels(point);
            if (first) path.moveTo(p.first, p.second);
            else path.lineTo(p.first, p.second);
            first = false;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * density);
        paint.setColor(0xcc0000ff);
        canvas.drawPath(path, paint);
    }

    /**
     * Runs the marker layer's pass for the current position and draws the markers it found
     * visible, the small symbols when more than 50 are visible and none above 200.
     */
    private void drawMarkers(Canvas canvas) {
        if (markerLayer == null) return;
        frame.G.a(map.D().a);
        synchronized (markerLayer) {
            if (markerSet.n() == 0) return;
            markerLayer.e(frame);
            ArrayList<MapMarker> visible = new ArrayList<>();
            for (d.e.d.h.b_2 item : markerSet.r()) {
                MapMarker marker = (MapMarker) item;
                if (marker.visible) visible.add(marker);
            }
            if (visible.isEmpty() || visible.size() > 200) return;
            // Markers further down the screen are drawn later, over those above them.
            visible.sort((a, b) -> Float.compare(a.depth, b.depth));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            for (MapMarker marker : visible) {
                Bitmap bitmap = marker.getBitmap();
                if (visible.size() > 50 && marker.getSymbol() != null) {
                    bitmap = ((org.oscim.android.b.a) marker.getSymbol()).a;
                }
                if (bitmap == null) continue;
                Pair<Float, Float> p = getScreenPixels(marker.getId());
                canvas.drawBitmap(bitmap, p.first - bitmap.getWidth() / 2f, p.second - bitmap.getHeight() / 2f, paint);
            }
        }
    }

    // ─── Touch ────────────────────────────────────────────────────────────────

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestures == null) return super.onTouchEvent(event);
        boolean handled = scaleGestures.onTouchEvent(event);
        handled |= gestures.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onUserMove();
        }
        return handled || super.onTouchEvent(event);
    }

    private void panBy(float dx, float dy) {
        d.e.b.f position = map.D().a;
        double world = worldSize();
        double rad = Math.toRadians(position.d_4);
        position.a = wrap(position.a + (dx * Math.cos(rad) + dy * Math.sin(rad)) / world);
        position.b = clampY(position.b + (-dx * Math.sin(rad) + dy * Math.cos(rad)) / world);
        invalidate();
        drawView.invalidate();
    }

    /**
     * Selects the markers under the tap: one opens its info panel, several open a popup to pick
     * from; a tap beside every marker closes the info panels.
     */
    private void onTap(float x, float y) {
        ArrayList<MapMarker> hits = new ArrayList<>();
        synchronized (markerLayer) {
            for (d.e.d.h.b_2 item : markerSet.r()) {
                MapMarker marker = (MapMarker) item;
                Bitmap bitmap = marker.getBitmap();
                if (!marker.visible || bitmap == null) continue;
                Pair<Float, Float> p = getScreenPixels(marker.getId());
                if (Math.abs(p.first - x) <= bitmap.getWidth() / 2f && Math.abs(p.second - y) <= bitmap.getHeight() / 2f) {
                    hits.add(marker);
                }
            }
        }
        if (hits.isEmpty()) {
            host.clearOverlays();
            return;
        }
        MarkerPopupHelper popup = new MarkerPopupHelper(host, projector);
        if (!popup.selectItem(hits.get(0))) return;
        for (int i = 1; i < hits.size(); i++) {
            if (popup.containsPoint(hits.get(i))) {
                popup.addEntry(hits.get(i));
            }
        }
        if (popup.entryCount() > 1) {
            drawView.addOverlay(popup);
        } else if (hits.get(0) instanceof CacheMarkerIcon) {
            host.onTileLoaded(((CacheMarkerIcon) hits.get(0)).getGeocache(), null);
        } else {
            host.setMapSettings(((TrackOverlay) hits.get(0)).getTrack());
        }
    }

    // ─── Projection ───────────────────────────────────────────────────────────

    /** Width of the world in pixels at the current scale. */
    private double worldSize() {
        return l.f * map.D().a.c;
    }

    private static h project(long coordinates) {
        h point = new h();
        g.j(new d.e.b.c_2(GeoUtils.latitudeOf(coordinates), GeoUtils.longitudeOf(coordinates)), point);
        return point;
    }

    /** Coordinates of the Mercator point (0..1 on both axes). */
    private static long unproject(double x, double y) {
        double longitude = wrap(x) * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clampY(y)))));
        latitude = Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude));
        return GeoUtils.pack((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }

    private static double wrap(double x) {
        return x - Math.floor(x);
    }

    private static double clampY(double y) {
        return Math.max(0, Math.min(1, y));
    }

    private static int clampZoom(int zoom) {
        return Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom));
    }

    private void setScale(double scale) {
        map.D().a.c = Math.max(Math.pow(2, ZOOM_MIN), Math.min(Math.pow(2, ZOOM_MAX), scale));
        invalidate();
        drawView.invalidate();
    }

    /**
     * Centres the points and, with zoom 0, takes the closest zoom level that holds them all.
     */
    private void showPoints(ArrayList<Long> points, double zoom) {
        double minX = 1, minY = 1, maxX = 0, maxY = 0;
        int count = 0;
        for (long coordinates : points) {
            if (coordinates == 0) continue;
            h point = project(coordinates);
            minX = Math.min(minX, point.a);
            maxX = Math.max(maxX, point.a);
            minY = Math.min(minY, point.b);
            maxY = Math.max(maxY, point.b);
            count++;
        }
        if (count == 0) return;
        d.e.b.f position = map.D().a;
        position.a = (minX + maxX) / 2;
        position.b = (minY + maxY) / 2;
        if (zoom > 0) {
            position.c = Math.pow(2, Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom)));
        } else {
            // a margin of 48 dp on every side; the span is turned by the bearing
            double rad = Math.toRadians(position.d_4);
            double spanX = maxX - minX, spanY = maxY - minY;
            double turnedX = Math.abs(spanX * Math.cos(rad)) + Math.abs(spanY * Math.sin(rad));
            double turnedY = Math.abs(spanX * Math.sin(rad)) + Math.abs(spanY * Math.cos(rad));
            double width = Math.max(1, getWidth() - 96 * density);
            double height = Math.max(1, getHeight() - 96 * density);
            int level = ZOOM_DETAIL;
            while (level > ZOOM_MIN && (turnedX * l.f * Math.pow(2, level) > width
                    || turnedY * l.f * Math.pow(2, level) > height)) {
                level--;
            }
            position.c = Math.pow(2, level);
        }
        onMoved();
    }

    /** After a move made by the app. */
    private void onMoved() {
        refreshMap();
        invalidate();
        drawView.invalidate();
        host.reloadTiles();
    }

    /** After a move made by the user: the info panels close once their point has left the map. */
    private void onUserMove() {
        refreshMap();
        invalidate();
        drawView.invalidate();
        host.reloadTiles();
        host.redrawTiles();
    }
}
