/*
 * A map overlay View that paints, on each frame, a route trail of ring markers joined by arrows, a
 * target circle, a rotated position pointer, a centre crosshair, highlight boxes and a dashed
 * border around a popup. init must run first, because onDraw draws nothing until positions is set
 * and ready, and every helper turns location codes into screen points through
 * positions.getPointAt. setTrip fills cacheIds on a worker thread while drawTrail reads it on the
 * UI thread, and both lock this view's monitor.
 */
package com.velnefen.velnefen.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;

import app.cache.model.Geocache;
import app.cache.model.Leg;
import app.cache.model.Route;
import app.cache.model.Waypoint;
import app.cache.util.BitmapLoader;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

import java.util.ArrayList;

/**
 * Draws the route trail, target, position pointer, crosshair and highlights over the map.
 */
public class DrawView extends View implements OverlayContainer {
	/**
	 * Coordinate codes of the route's legs in route order, one per leg that resolves to a cache or
	 * waypoint; legs that resolve to neither are left out.
	 */
	private final ArrayList<Long> cacheIds = new ArrayList<Long>();
	/**
	 * One Paint shared by all draw helpers, so each helper sets its own colour, width and style,
	 * and dashed drawing resets the path effect to null afterwards so later shapes stay solid.
	 */
	private final Paint paint = new Paint();
	private Route trip;
	private MarkerPopupHelper overlay2;

	private PathSource positions;
	private TrackingController orientation;
	private MainApplication overlay;
	private RectF scratchRect;
	private Bitmap pointerBitmap;
	private TileListener smoother;
	/**
	 * Display density that turns the dp sizes passed to the helpers into pixels.
	 */
	private float density;

	public DrawView(Context arg0) {
		super(arg0);
	}

	/**
	 * Returns the angle of the line from start to end and the point lying
	 * arrowlengthArrow (scaled by density) along it from start.
	 */
	private Pair<Double, Pair<Float,Float>> arrowEnd(float startX, float startY, float endX, float endY, float arrowlengthArrow) {
		// atan only yields angles in (-π/2, π/2), so the branch below sets the direction: for
		// start (0,0) and end (-10,0) the slope is 0, angle 0, and since startX > endX the point
		// becomes (-length, 0), toward end.
		float arrowLength = arrowlengthArrow * density;
		double angle;
		Pair<Float,Float> arrow;
		// A vertical line would divide by zero, so its angle is set directly to ±π/2 with the sign
		// following endY.
		if (startX != endX) {
			double slope = (double) (startY - endY) / (startX - endX);
			angle = Math.atan(slope);
		} else {
			if (endY > startY) {
				angle = Math.PI / 2;
			} else {
				angle = -Math.PI / 2;
			}
		}
		float x, y;
		if (startX <= endX) {
			x = (float) (startX + Math.cos(angle) * arrowLength);
			y = (float) (startY + arrowLength * Math.sin(angle));
		} else {
			x = (float) (startX - Math.cos(angle) * arrowLength);
			y = (float) (startY - arrowLength * Math.sin(angle));
		}
		arrow = Pair.create(x, y);
		return Pair.create(angle, arrow);
	}

	private void drawDot(Canvas canvas, Paint paint, float centerX, float centerY, int color, float radius, int thickness) {
		paint.setColor(color);
		paint.setStrokeWidth(thickness * density);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(centerX, centerY, radius * density, paint);
	}

	private void drawTarget(Canvas canvas, Paint paint) {
		int standardColor = 0xddff0db3;
		MainService s = overlay.getService();
		// Drawn only while the query text is non-empty; the line from the last location code stops
		// 32 dp short of each end, so it stays outside the 32 dp target circle.
		if (s != null && s.getQueryText().length() > 0) {
			long prevCenter = s.getLastLocationCode();
			long targetCenter = s.getQueryValue();
			Pair<Float, Float> t = positions.getPointAt(targetCenter);
			drawDot(canvas, paint, t.first, t.second, standardColor, 32, 3);
			drawArrow(canvas, paint, standardColor, prevCenter, targetCenter, 32, false);
		}
	}

	private void drawHighlights(Canvas canvas, Paint paint) {
		// The centre gets a solid 48 dp square, and each point from getPoints gets a dashed one of
		// the same size.
		Pair<Float, Float> center = positions.getCenter();
		if (center != null) {
			float halfSize = density * 24;
			scratchRect.set(center.first - halfSize, center.second
					- halfSize, center.first + halfSize, center.second + halfSize);
			paint.setColor(0xddff7329);
			paint.setStrokeWidth(density * 5);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(scratchRect, 10, 10, paint);
		}
		for (Pair<Float, Float> selection : positions.getPoints()) {
			float halfSize = density * 24;
			scratchRect.set(selection.first - halfSize, selection.second
					- halfSize, selection.first + halfSize, selection.second + halfSize);
			paint.setColor(0xddff7329);
			paint.setStrokeWidth(density * 5);
			paint.setStyle(Paint.Style.STROKE);
			paint.setPathEffect(new DashPathEffect(new float[] { 7, 3 }, 1));
			canvas.drawRoundRect(scratchRect, 10, 10, paint);
			paint.setPathEffect(null);
		}
	}

	private void drawOverlayBorder(Canvas canvas, Paint paint) {
		paint.setAlpha(0xff);
		// The border appears only when the popup has two or more entries; the -10 inset grows its
		// bounds by 10 px on every side.
		if (overlay2 == null || overlay2.entryCount() <= 1) {
			return;
		}
		Rect bounds = overlay2.computeBounds();
		bounds.inset(-10, -10);
		paint.setColor(0xddc000c0);
		paint.setStrokeWidth(density * 5);
		paint.setStyle(Paint.Style.STROKE);
		paint.setPathEffect(new DashPathEffect(new float[] { 7, 3 }, 1));
		RectF r = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
		canvas.drawRoundRect(r, 10, 10, paint);
		paint.setPathEffect(null);
	}

	/**
	 * Draws a line between the two points, shortened at both ends by distance;
	 * with doubleArrow also draws an arrowhead at the end near the first point.
	 */
	private void drawArrow(Canvas canvas, Paint paint, int color, long prevCacheCode, long cacheCode, int distance, boolean doubleArrow) {
		// A code of 0 has no point, so nothing is drawn.
		if (cacheCode == 0) {
			return;
		}

		paint.setColor(color);
		paint.setStrokeWidth(density * 3);
		paint.setStyle(Paint.Style.STROKE);
		Pair<Float, Float> p1, p2;

		p1 = positions.getPointAt(prevCacheCode);
		p2 = positions.getPointAt(cacheCode);

		float x1 = p1.first;
		float y1 = p1.second;

		float x2 = p2.first;
		float y2 = p2.second;
		float dx = x1 - x2;
		float dy = y1 - y2;
		double distanceCache = Math.sqrt(dx * dx + dy * dy);
		float newdistance = distance * 2;
		// The line is drawn only when the points are more than 2·distance dp apart, so that after
		// trimming both ends it still has positive length; with distance 24 and density 2 they
		// must be over 96 px apart.
		if (distanceCache > density * newdistance) {
			// start lies distance dp from p2 toward p1 and end lies distance dp from p1 back
			// toward p2, so the line runs from p2 to p1 and the head sits near p1.
			Pair<Double, Pair<Float,Float>> start1 = arrowEnd(x2, y2, x1, y1, distance);
			float startX = start1.second.first;
			float startY = start1.second.second;
			Pair<Double, Pair<Float,Float>> end2 = arrowEnd(x1, y1, startX, startY, distance);
			float endX = end2.second.first;
			float endY = end2.second.second;
			canvas.drawLine(startX, startY, endX, endY, paint);
			// The extra 20 dp leaves room for the head.
			if (doubleArrow && (distanceCache > density * newdistance + (double) (20 * density))) {
				double length = 20 * density;
				double angle2 = Math.toRadians(30);
				double slope = Math.tan(angle2);
				float vxdiff = endX - startX;
				float vydiff = endY - startY;
				double denom2 = Math.sqrt((vxdiff * vxdiff) + (vydiff * vydiff));
				// scale equals length·cos30°/|v|, so each head point is end minus v turned by ±30°
				// and set to 20 dp long.
				double scale = ((double) length) / denom2;
				scale = scale / Math.sqrt((slope * slope) + 1);
				double x3 = endX - scale * (vxdiff - slope * vydiff);
				double y3 = endY - scale * (vydiff + slope * vxdiff);
				double x4 = endX - scale * (vxdiff + slope * vydiff);
				double y4 = endY - scale * (vydiff - slope * vxdiff);
				// The head coordinates are truncated to whole pixels.
				canvas.drawLine(endX, endY, (int) x3, (int) y3, paint);
				canvas.drawLine(endX, endY, (int) x4, (int) y4, paint);
			}
		}
	}

	private synchronized void reloadCaches(boolean b) {
		try {
			cacheIds.clear();
			ArrayList<Leg> points = trip.getPoints();
			for (int i = 0; i < points.size(); i++) {
				Leg w = points.get(i);
				// The leg's cache is tried first and its waypoint only if no cache is found.
				Geocache cache = w.getCache(overlay.getDatabase());
				if (cache != null) {
					cacheIds.add(cache.getCoordinates());
				} else {
					Waypoint trackable = w.getTrackable(overlay.getDatabase());
					if (trackable != null) {
						cacheIds.add(trackable.getCoordinates());
					}
				}
			}
			if (b) {
				smoother.onTilesSelected(cacheIds, 0);
			}
			// postInvalidate is used because this runs off the UI thread; an exception ends the
			// reload with the codes collected so far and no redraw.
			postInvalidate();
		} catch (Exception ignored) {
        }
    }

	@Override
	public void addOverlay(MarkerPopupHelper overlay) {
		// Kept so drawOverlayBorder can read the popup's entry count and bounds.
		overlay2 = overlay;
		overlay.show(getContext(), this);
		invalidate();
	}

	public synchronized void clear() {
		// Synchronized so clearing cannot interleave with a running reload or drawTrail.
		trip = null;
		cacheIds.clear();
		invalidate();
	}

	public void drawRotatedPointer(Canvas canvas, Paint paint) {
		MainService s = overlay.getService();
		if (s == null) {
			return;
		}
		double originAngle = positions.getScale();
		double rotate = orientation.getHeading();
		long code = s.getLastLocation();
		if (code == 0) {
			return;
		}
		Pair<Float,Float> p = positions.getPointAt(code);
		float pointX = p.first;
		float pointY = p.second;
		// The sum of getScale and the heading is brought below 360 by the loop; negative values
		// are left unchanged.
		float rotation = (float) (originAngle + rotate);
		while (rotation >= 360) {
			rotation -= 360;
		}
		// save and restore keep the rotation from affecting later layers, and the bitmap is
		// centred on the location point.
		canvas.save();
		canvas.rotate(rotation, pointX, pointY);
		canvas.drawBitmap(pointerBitmap, pointX - (pointerBitmap.getWidth() / 2f),
				pointY - (pointerBitmap.getHeight() / 2f), paint);
		canvas.restore();
	}

	public void drawCrosshair(Canvas canvas, Paint paint) {
		int mid = getWidth() / 2;
		int cx = mid;
		int cy = getHeight() / 2;

		int dx = (int) (density * 20);
		int dy = dx;

		// A 3 px white cross under a 1 px black one gives a black line with white edges; these
		// widths are raw pixels, not scaled by density.
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(0xffffffff);
		paint.setStrokeWidth(3);
		canvas.drawLine(cx - dx, cy, cx + dx, cy, paint);
		canvas.drawLine(cx, cy - dy, cx, cy + dy, paint);

		paint.setColor(0xff000000);
		paint.setStrokeWidth(1);
		canvas.drawLine(cx - dx, cy, cx + dx, cy, paint);
		canvas.drawLine(cx, cy - dy, cx, cy + dy, paint);
	}

	void drawCacheMarker(Canvas canvas, Paint paint, long code, long lastCode, boolean first) {
		int colorDot = 0xaac000c0;
		int colorRing = 0xaa008000;
		Pair<Float,Float> p = positions.getPointAt(code);
		// Only the first marker uses colorDot; the arrow from the previous code into this one
		// carries a head.
		drawDot(canvas, paint, p.first, p.second, first ? colorDot : colorRing, 24, 3);
		if (lastCode != 0) {
			drawArrow(canvas, paint, 0xaa008000, code, lastCode, 24, true);
		}
	}

	public synchronized void drawTrail(Canvas canvas, Paint paint) {
		if (trip == null || (cacheIds.size() <= 0)) {
			return;
		}
		int countTotal = cacheIds.size();
		long firstCacheCode = 0;
		paint.reset();
		paint.setAntiAlias(true);
		long lastCacheCode = 0;
		for (int i = 0; i < countTotal; i++) {
			long cacheCode = cacheIds.get(i);
			if (i == 0) {
				firstCacheCode = cacheCode;
			}
			drawCacheMarker(canvas, paint, cacheCode, lastCacheCode, i == 0);
			lastCacheCode = cacheCode;
		}
		// For a repeating route the first marker is drawn again with an arrow from the last code,
		// closing the loop: codes A, B, C give arrows A→B, B→C and C→A. This is skipped when the
		// first and last codes are equal.
		if (firstCacheCode != 0 && firstCacheCode != lastCacheCode && trip.isRepeat()) {
			drawCacheMarker(canvas, paint, firstCacheCode, lastCacheCode, true);
		}
	}

	public void init(MainApplication app, PathSource t, TileListener smooth, TrackingController rot, BitmapLoader loader) {
		overlay = app;
		positions = t;
		smoother = smooth;
		orientation = rot;
		scratchRect = new RectF();
		Resources res = getContext().getResources();
		DisplayMetrics metric = res.getDisplayMetrics();
		density = metric.density;
		// The pointer bitmap is loaded once here and reused on every frame.
		pointerBitmap = loader.getResourceBitmap(getContext(), R.drawable.pointer_direction);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (positions == null || !positions.isReady()) {
			return;
		}
		// Later calls paint over earlier ones, so highlights and the popup border sit above the
		// trail, pointer and crosshair.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setAlpha(0xff);
		drawTrail(canvas, paint);
		drawTarget(canvas, paint);
		drawRotatedPointer(canvas, paint);
		drawCrosshair(canvas, paint);
		drawHighlights(canvas, paint);
		drawOverlayBorder(canvas, paint);
	}

	public void release() {
	}

	public void setTrip(Route t, final boolean load) {
		trip = t;
		// The reload runs off the calling thread, so cacheIds fills after setTrip returns; drawTrail
		// waits for it to finish.
		new Thread(() -> reloadCaches(load)).start();
	}

}
