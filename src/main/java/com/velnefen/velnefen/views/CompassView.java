/*
 * A custom Android view draws a compass dial, a north needle or a satellite sky map, and an arrow
 * toward a chosen geocache or waypoint, and it keeps a set of sibling text views filled with
 * position and target data. A background BearingSmoother thread moves currentBearing toward
 * wantedBearing in damped steps, copies it into northBearing and posts redraws. onDraw reads
 * northBearing to rotate what it paints. Bitmaps are loaded when the size changes, or lazily in
 * onDraw, and scaled to fit the view. The static dial face is painted once into the border bitmap
 * whenever needsRedraw is set. drawLock is held while bitmaps load, while drawing, in pause and in
 * release. bindViews must run before any method that touches the bound views, the application or
 * the preferences. start3 launches the smoother thread, pause stops it and drops the bitmaps, and
 * release waits for the thread to end before clearing references.
 */
package com.velnefen.velnefen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.GnssStatus;
import android.os.Debug;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.model.LogType;
import app.cache.model.Waypoint;
import app.cache.model.WayPointType;
import app.cache.model.Geocache;
import app.cache.model.Settings;
import app.cache.db.DatabaseWrapper;
import app.cache.db.DatabaseUnavailableException;
import app.cache.util.BitmapLoader;
import app.cache.util.ThreadUtil;
import app.cache.util.ErrorReporter;
import app.cache.util.BitmapWrapper;
import app.cache.util.ThemeUtils;
import app.cache.util.GeoUtils;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.dialogs.LogEditDialog;
import com.velnefen.velnefen.fragments.CompassFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements OnClickListener so that both log buttons found in bindViews route their clicks to
 * onClick here.
 */
public class CompassView extends View implements View.OnClickListener {
  /**
   * Holds the view only through a weak reference, so the smoothing thread does not by itself keep
   * the view reachable. The loop ends once the view is collected or its running flag is cleared.
   */
  private static class BearingSmoother implements Runnable {
    WeakReference<CompassView> viewRef;

    BearingSmoother(final CompassView view) {
      viewRef = new WeakReference<CompassView>(view);
    }

    @Override
    public void run() {
      // Raises the thread priority only when the runtime reports a single processor; otherwise the
      // thread keeps its default priority.
      if (Runtime.getRuntime().availableProcessors() == 1) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
      }

      // The reference and the running flag are read again on every pass, and each pass ends with
      // ThreadUtil.sleep(66L). Clearing running in pause therefore stops the loop after at most
      // one more pass.
      for (CompassView view = viewRef.get(); (view != null) && view.running; view = viewRef.get()) {
        // Find the target bearing for this frame. If the difference is greater than 1 degree
        // we have to continue moving the compass view. Otherwise we just park it.
        float diff = view.currentBearing - view.wantedBearing;
        // diff is current minus wanted, and currentBearing is never wrapped into 0 to 360. Only
        // the difference is normalized below. Within 1 degree nothing moves and no redraw is
        // posted.
        if (Math.abs(diff) > 1.0f) {
          // We need to normalize the difference to get the shortest route. This will make
          // sure the needle always takes the shortest route. If we are going from 355 deg
          // to 5 deg we should move the needle 10 deg right instead of 350 deg left. To
          // achieve this we normalize the difference to [-180 - 180]
          while (diff < -180) {
            diff += 360;
          }

          while (diff > 180) {
            // Example: current 355 and wanted 5 give a diff of 350, which becomes -10. The needle
            // then heads toward 365, the same direction as 5, instead of sweeping back 350
            // degrees.
            diff -= 360;
          }

          // Target velocity grows with the power 1.5 of the half difference; small
          // differences give no movement.
          double targetVelocity = 0.0f;
          final float magnitude = Math.abs(diff);
          // With a diff of -10, the magnitude 10 halves to 5, and 5 * sqrt(5) / 15 gives a target
          // of about -0.745 degrees per pass. A magnitude of 2 or less leaves the target at 0, so
          // the else branch below zeroes the velocity and the needle stops within 2 degrees of the
          // wanted bearing.
          if (magnitude > 2.0f) {
            targetVelocity = (((magnitude / 2) * Math.sqrt(magnitude / 2)) * Math.signum(diff))
                / 15f;
          }

          // If the current velocity lags behind the target velocity in the wanted direction,
          // approach the target velocity gradually.
          final float velocityDampening = 2.0f;
          // Speeding up toward the target closes 2/15 of the remaining velocity gap on each pass.
          // Starting from 0 with a target of -0.745, the first pass gives a velocity of about
          // -0.099. Once the velocity reaches or passes the target in that direction, the else
          // branch snaps it straight to the target, so slowing down is immediate.
          if ((targetVelocity < 0) && (view.bearingVelocity > targetVelocity)) {
            view.bearingVelocity -= ((view.bearingVelocity - targetVelocity) * velocityDampening)
                / 15f;
          } else if ((targetVelocity > 0) && (view.bearingVelocity < targetVelocity)) {
            view.bearingVelocity += ((targetVelocity - view.bearingVelocity) * velocityDampening)
                / 15f;
          } else {
            view.bearingVelocity = targetVelocity;
          }

          // Move the bearing according to the current velocity
          view.currentBearing -= view.bearingVelocity;
          // Publishes the smoothed value through the volatile northBearing field, which onDraw
          // reads on the UI thread.
          view.setNorthBearing(view.currentBearing);

          // postInvalidate is used because this loop runs off the UI thread.
          view.postInvalidate();
        }

        ThreadUtil.sleep(66L);
      }
    }
  }

  /**
   * The activity.
   */
  private MainActivity activity;

  /**
   * The calling fragment.
   */
  private CompassFragment fragment;

  /**
   * For rendering to the bitmap.
   */
  private final Canvas bufferCanvas = new Canvas();

  /**
   * One Paint is shared by every drawing step. Each step sets the color, style, stroke, alignment
   * and text size it needs, and anything it changes carries over into later steps.
   */
  private final Paint paint = new Paint();

  /**
   * Loads custom waypoint icons in setDestination(Waypoint). It is cleared and set to null by
   * release.
   */
  private BitmapLoader imageLoader = new BitmapLoader();

  /**
   * Held around bitmap loading, drawing, pause and release. This keeps pause and release from
   * recycling the bitmaps while onDraw is using them.
   */
  private final ReentrantLock drawLock = new ReentrantLock();

  /**
   * The smoothed needle angle. Only the smoother thread advances it, and it can leave the 0 to 360
   * range.
   */
  private float currentBearing = 0;

  /**
   * The target angle set by setWantedBearing. It is never negative.
   */
  private float wantedBearing = 0;

  /**
   * The change in degrees applied to currentBearing on each smoother pass.
   */
  private double bearingVelocity = 0;

  /**
   * The rotation onDraw uses for the dial overlay, the needle and the target arrow. It is volatile
   * because the smoother thread writes it.
   */
  private volatile float northBearing;

  private MainApplication application;

  private Settings preferences;

  private Thread updateThread;

  /**
   * Set by start3 and cleared by pause. The smoother thread checks it on every pass.
   */
  private volatile boolean running;

  /**
   * Loaded from a resource array. onDraw uses indices 7, 3, 5 and 1 for the top, bottom, left and
   * right labels, so the array needs at least eight entries.
   */
  private String[] bearingNames;

  private View cacheInfo;

  private ImageView cacheTypeIcon;

  private TextView cacheIdView;

  private TextView cacheNameView;

  private TextView cacheDistanceView;

  private TextView cacheAccuracyView;

  private View waypointInfo;

  private ImageView waypointCacheTypeIcon;

  private TextView waypointCacheNameView;

  private ImageView waypointTypeIcon;

  private TextView waypointTypeName;

  private TextView waypointDescriptionView;

  private TextView waypointDistanceView;

  private TextView waypointAccuracyView;

  private TextView errorView;

  private TextView coordinatesView;

  private TextView altitudeView;

  private TextView accuracyView;

  private TextView speedView;

  private TextView distanceView;

  private TextView timeToTargetView;

  /**
   * The scale factor computed for the border, applied again to the arrow and needle bitmaps.
   */
  private Matrix matrix;

  /**
   * Doubles as the off-screen buffer that the dial face is painted into when needsRedraw is set.
   */
  private Bitmap borderBitmap;

  private Bitmap arrowBitmap;

  private Bitmap needleBitmap;

  /**
   * Holds the last fix value passed to updateDistances. It is compared with the next fix to skip
   * repeated updates.
   */
  private long lastFixTime;

  private int lastAccuracy;

  private Geocache destinationCache;

  private Waypoint waypoint;

  private float density;

  private int viewWidth;

  private int viewHeight;

  /**
   * Horizontal offset that centers the scaled border in the view. The border is drawn at this
   * offset and the dial center is derived from it.
   */
  private int borderOffsetX;

  private int borderOffsetY;

  /**
   * The dial center in view coordinates, computed in loadBitmaps.
   */
  private int centerX;

  private int centerY;

  private ImageButton logButton1;

  private ImageButton logButton2;

  private LogType primaryLogType;

  private LogType secondaryLogType;

  private DatabaseWrapper database;

  /**
   * The theme colors from here to satelliteLabelColor stay 0 until refreshColors runs.
   */
  private int workspaceColor = 0;

  private int dialFillColor = 0;

  private int dialTextColor = 0;

  private int cardinalTextColor = 0;

  private int compassFillColor = 0;

  private int compassRingColor = 0;

  private int bearingTextColor = 0;

  private int satelliteOutlineColor = 0;

  private int satelliteLabelColor = 0;

  /**
   * Set to the target's coordinates in both setDestination overloads and reset to 0 by
   * clearDestination. updateInfo uses it to look up the time to the target.
   */
  private long targetId;

  private DashPathEffect dashEffect;

  /**
   * Set by loadBitmaps and refreshColors, and cleared by onDraw once it has repainted the dial
   * face into the border bitmap.
   */
  boolean needsRedraw;

  /**
   * Proceeds only while the border bitmap is missing and the view is bound and has a nonzero size.
   * Setting borderBitmap to null is therefore what allows a reload.
   */
  private void loadBitmaps() {
    if ((borderBitmap == null) && (activity != null) && (viewWidth != 0) && (viewHeight != 0)) {
      drawLock.lock();
      try {
        final BitmapWrapper wrapper = new BitmapWrapper(true);
        if (wrapper.loadResource(getContext(), R.drawable.compass_border, Bitmap.Config.RGB_565)) {
          final int width = wrapper.getWidth();
          final int height = wrapper.getHeight();

          final float sx = ((float) viewWidth) / width;
          final float sy = ((float) viewHeight) / height;
          // The scale fits the border inside the view while keeping its aspect ratio. A 400x600
          // border in a 480x800 view gives sx 1.2 and sy 1.333. The factor is 1.2, so the border
          // scales to 480x720 with offsets 0 and 40.
          final float factor = Math.min(sx, sy);

          borderOffsetX = (viewWidth - ((int) (factor * width))) / 2;
          borderOffsetY = (viewHeight - ((int) (factor * height))) / 2;

          matrix = new Matrix();
          matrix.postScale(factor, factor);
          borderBitmap = Bitmap.createBitmap(wrapper.getBitmap(), 0, 0, width, height, matrix,
              true);
          wrapper.recycle();

          centerX = borderOffsetX + (borderBitmap.getWidth() / 2);
          // The dial center sits half a border width above the border's bottom edge. In the
          // example above, centerX is 240 and centerY is 40 + 720 - 240 = 520.
          centerY = (borderOffsetY + borderBitmap.getHeight()) - (borderBitmap.getWidth() / 2);
        }

        // The arrow and needle reuse the matrix set in the border branch, so they are scaled by
        // the same factor as the border.
        if (wrapper.loadResourceScaled(getContext(), R.drawable.compass_arrow,
            Bitmap.Config.RGB_565, viewWidth, viewHeight)) {
          arrowBitmap = Bitmap.createBitmap(wrapper.getBitmap(), 0, 0, wrapper.getWidth(),
              wrapper.getHeight(), matrix, true);
        }

        if (wrapper.loadResourceScaled(getContext(), R.drawable.compass_needle,
            Bitmap.Config.RGB_565, viewWidth, viewHeight)) {
          needleBitmap = Bitmap.createBitmap(wrapper.getBitmap(), 0, 0, wrapper.getWidth(),
              wrapper.getHeight(), matrix, true);
          wrapper.recycle();
        }

        final float[] intervals = new float[2];
        intervals[0] = 5.0f;
        intervals[1] = 5.0f;
        // Dashes of 5 on and 5 off with a phase of 1. The sky map uses them for its rings and
        // spokes.
        dashEffect = new DashPathEffect(intervals, 1.0f);

        // Force a redraw with the new bitmaps
        needsRedraw = true;
        // onSizeChanged also calls this method, so an invalidation is posted to make the new
        // bitmaps appear.
        postInvalidate();
      } catch (final Exception exception) {
        // A failure can leave some bitmaps missing. onDraw checks all three and calls this method
        // again on the next frame.
        ErrorReporter.reportException(activity, application, exception);
      } finally {
        drawLock.unlock();
        BitmapWrapper.clearCaches();
      }
    }
  }

  public CompassView(final Context context) {
    super(context);
  }

  /**
   * Computes the text size to use with the drawing.
   *
   * @param radius
   *          The radius of the compass.
   * @param textScale
   *          The wanted text height in percent of the radius.
   * @return The text size at which digits are about the wanted height (at least 5).
   */
  private int computeTextSize(final int radius, final float textScale) {
    // Finds a text size at which the digits "123" are as tall as textScale percent of the radius,
    // with a floor of 5 pixels. Example: a radius of 200 at scale 9 aims for 18 pixels. The first
    // loop shrinks the size until the digits are no taller than the target. The second loop grows
    // it until they are at least that tall, so the result can overshoot by one size step. The
    // measurement uses the paint's current typeface, and the paint is left set to the returned
    // size.
    final int targetHeight = (int) Math.max((textScale * radius) / 100f, 5.0f);
    int textSize = targetHeight;

    Rect rectangle = new Rect();
    paint.setTextSize(textSize);
    paint.getTextBounds("123", 0, 3, rectangle);

    // Shrink until the digits are not higher than the target height
    while (rectangle.height() > targetHeight) {
      textSize--;
      paint.setTextSize(textSize);
      paint.getTextBounds("123", 0, 3, rectangle);
    }

    // Grow until the digits reach the target height
    while (rectangle.height() < targetHeight) {
      textSize++;
      paint.setTextSize(textSize);
      paint.getTextBounds("123", 0, 3, rectangle);
    }

    return textSize;
  }

  /**
   * Recycles any of the three bitmaps not yet recycled and nulls all of them, so the next
   * loadBitmaps call or onDraw frame reloads them.
   */
  private void recycleBitmaps() {
    if (borderBitmap != null) {
      if (!borderBitmap.isRecycled()) {
        borderBitmap.recycle();
      }
      borderBitmap = null;
    }

    if (arrowBitmap != null) {
      if (!arrowBitmap.isRecycled()) {
        arrowBitmap.recycle();
      }
      arrowBitmap = null;
    }

    if (needleBitmap != null) {
      if (!needleBitmap.isRecycled()) {
        needleBitmap.recycle();
      }
      needleBitmap = null;
    }
  }

  /**
   * Requires a non-null destinationCache and bound log buttons. Ownership is checked before the
   * event type, so an event the user owns gets the owner-maintenance and disable actions.
   */
  private void updateLogButtons() {
    if (destinationCache.isMyOwn()) {
      primaryLogType = LogType.OwnerMaintenance;
      secondaryLogType = LogType.Disabled;
      logButton1.setImageResource(R.drawable.icon_log_owner_maint);
      logButton2.setImageResource(R.drawable.icon_log_disabled);
    } else if (destinationCache.getType().isEvent()) {
      primaryLogType = LogType.Attended;
      secondaryLogType = LogType.Note;
      logButton1.setImageResource(R.drawable.icon_log_attended);
      logButton2.setImageResource(R.drawable.icon_log_note);
    } else {
      primaryLogType = LogType.FoundIt;
      secondaryLogType = LogType.DidntFindIt;
      logButton1.setImageResource(R.drawable.icon_log_found);
      logButton2.setImageResource(R.drawable.icon_log_dnf);
    }

    logButton1.setVisibility(View.VISIBLE);
    logButton2.setVisibility(View.VISIBLE);
  }

  /**
   * Several fields read the same theme attribute. needsRedraw makes the next onDraw repaint the
   * dial face in the new colors.
   */
  private void refreshColors() {
    final Context context = getContext();
    workspaceColor = ThemeUtils.getAttrValue(context, R.attr.workspace_solid_color);
    dialFillColor = ThemeUtils.getAttrValue(context, R.attr.description_solid_color);
    dialTextColor = ThemeUtils.getAttrValue(context, R.attr.description_text_normal_color);
    cardinalTextColor = ThemeUtils.getAttrValue(context, R.attr.description_text_normal_color);
    compassFillColor = ThemeUtils.getAttrValue(context, R.attr.description_solid_color);
    compassRingColor = ThemeUtils.getAttrValue(context, R.attr.description_text_normal_color);
    bearingTextColor = ThemeUtils.getAttrValue(context, R.attr.description_text_normal_color);
    satelliteOutlineColor = ThemeUtils.getAttrValue(context, R.attr.description_text_normal_color);
    satelliteLabelColor = ThemeUtils.getAttrValue(context, R.attr.description_text_normal_color);

    needsRedraw = true;
  }

  public Geocache getDestinationCache() {
    return destinationCache;
  }

  /**
   * With both targets null, onDraw draws no arrow. A targetId of 0 stops updateInfo from finding a
   * time for the old target.
   */
  public void clearDestination() {
    destinationCache = null;
    waypoint = null;
    cacheInfo.setVisibility(View.GONE);
    waypointInfo.setVisibility(View.GONE);
    timeToTargetView.setVisibility(View.GONE);
    logButton1.setVisibility(View.GONE);
    logButton2.setVisibility(View.GONE);
    targetId = 0;
  }

  public void updateInfo() {
    final MainService service = application.getService();
    if (service != null) {
      // Highlight the values while in satellite mode without a first fix.
      final boolean hasFix = !fragment.isSatelliteMode() || (service.getTimeToFirstFix() != 0);

      coordinatesView.setText(GeoUtils.formatCoordinates(service.getLastLocationCode()));
      coordinatesView.setTextColor(hasFix ? Color.WHITE : 0xFFFFC000);

      final int distanceUnit = preferences.getDistanceUnit();
      accuracyView.setText(GeoUtils.formatAccuracy(service.getLastAccuracy(), distanceUnit));
      accuracyView.setTextColor(hasFix ? Color.WHITE : 0xFFFFC000);

      altitudeView.setText(GeoUtils.formatOffset(service.getLastAltitude(), distanceUnit));
      altitudeView.setTextColor(hasFix ? Color.WHITE : 0xFFFFC000);

      final long age = fragment.getFixAge();
      // The speed text is formatted from the fragment's fix age and the speed-unit preference.
      speedView.setText(DateUtils.formatSpeed(age, preferences.getSpeedUnit()));
      speedView.setTextColor(hasFix ? Color.WHITE : 0xFFFFC000);

      // The distance and the time to the target are refreshed only while the service has query
      // text. The waypoint's distance takes precedence over the cache's.
      if (service.hasQueryText()) {
        if (waypoint != null) {
          distanceView.setText(waypoint.getDistanceText());
        } else if (destinationCache != null) {
          distanceView.setText(destinationCache.getDistanceText());
        }

        // Update the time to the target if we have it.
        long time = service.getTrackWriter().nextFireTime(targetId);
        // A positive fire time for targetId is shown as the time remaining from now. Otherwise the
        // time view is hidden.
        if (time > 0) {
          timeToTargetView.setText(DateUtils.formatDuration(time - System.currentTimeMillis()));
          timeToTargetView.setVisibility(View.VISIBLE);
        } else {
          timeToTargetView.setVisibility(View.GONE);
        }
      }
    } else {
      // Without a service, clear the speed text.
      speedView.setText("");
    }
  }

  public void hideError() {
    errorView.setVisibility(View.GONE);
  }

  /**
   * Binds all views to the class.
   *
   * @param activity
   *          The activity.
   * @param fragment
   *          The calling fragment.
   */

  public void bindViews(final MainActivity activity, final CompassFragment fragment,
      final MainApplication application, final DatabaseWrapper database, final Settings preferences) {
    this.application = application;
    this.database = database;
    this.preferences = preferences;
    this.activity = activity;
    this.fragment = fragment;
    final View root = fragment.getView();
    if (root != null) {
      coordinatesView = (TextView) root.findViewById(R.id.text_coordinates);
      altitudeView = (TextView) root.findViewById(R.id.text_altitude);
      accuracyView = (TextView) root.findViewById(R.id.text_accuracy);
      speedView = (TextView) root.findViewById(R.id.text_speed);
      distanceView = (TextView) root.findViewById(R.id.text_distance);
      timeToTargetView = (TextView) root.findViewById(R.id.text_time_to_target);

      cacheInfo = root.findViewById(R.id.cache_info);
      cacheTypeIcon = (ImageView) root.findViewById(R.id.cache_type);
      cacheIdView = (TextView) root.findViewById(R.id.cache_id);
      cacheNameView = (TextView) root.findViewById(R.id.cache_name);
      cacheDistanceView = (TextView) root.findViewById(R.id.cache_distance);
      cacheAccuracyView = (TextView) root.findViewById(R.id.cache_accuracy);

      waypointInfo = root.findViewById(R.id.waypoint_info);
      waypointCacheTypeIcon = (ImageView) root.findViewById(R.id.waypoint_cache_type);
      waypointCacheNameView = (TextView) root.findViewById(R.id.waypoint_cache_name);
      waypointTypeIcon = (ImageView) root.findViewById(R.id.waypoint_type);
      waypointTypeName = (TextView) root.findViewById(R.id.waypoint_typename);
      waypointDescriptionView = (TextView) root.findViewById(R.id.waypoint_description);
      waypointDistanceView = (TextView) root.findViewById(R.id.waypoint_distance);
      waypointAccuracyView = (TextView) root.findViewById(R.id.waypoint_accuracy);

      errorView = (TextView) root.findViewById(R.id.text_error);

      logButton1 = (ImageButton) root.findViewById(R.id.button_log1);
      logButton1.setOnClickListener(this);
      logButton1.setVisibility(View.GONE);
      logButton2 = (ImageButton) root.findViewById(R.id.button_log2);
      logButton2.setOnClickListener(this);
      logButton2.setVisibility(View.GONE);

      cacheInfo.setVisibility(View.GONE);
      waypointInfo.setVisibility(View.GONE);
      errorView.setVisibility(View.GONE);
      altitudeView.setVisibility(View.GONE);
      accuracyView.setVisibility(View.GONE);
      distanceView.setVisibility(View.GONE);
      speedView.setVisibility(View.GONE);
      timeToTargetView.setVisibility(View.GONE);
    }

    density = activity.getResources().getDisplayMetrics().density;
    bearingNames = this.activity.getResources().getStringArray(R.array.array_bearing);
  }

  /**
   * Releases all resources used by the class.
   */

  public void release() {
    drawLock.lock();
    try {
      recycleBitmaps();

      imageLoader.clear();

      logButton1.setOnClickListener(null);
      logButton2.setOnClickListener(null);

      if (updateThread != null) {
        while (updateThread.isAlive()) {
          ThreadUtil.sleep(50L);
        }
        updateThread = null;
      }

      activity = null;
      fragment = null;
      imageLoader = null;
      coordinatesView = null;
      altitudeView = null;
      accuracyView = null;
      speedView = null;
      distanceView = null;
      timeToTargetView = null;
    } finally {
      drawLock.unlock();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  public void onClick(final View view) {
    // Both buttons open the log editor for the current destination cache, using the log type
    // chosen in updateLogButtons.
    switch (view.getId()) {
      case R.id.button_log1:
        LogEditDialog.openCacheLog(activity, database, fragment, destinationCache, primaryLogType);
        break;
      case R.id.button_log2:
        LogEditDialog.openCacheLog(activity, database, fragment, destinationCache,
            secondaryLogType);
        break;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    // Try to load the bitmaps first; without them nothing is drawn.
    if ((borderBitmap == null) || (arrowBitmap == null) || (needleBitmap == null)) {
      loadBitmaps();
      if ((borderBitmap == null) || (arrowBitmap == null) || (needleBitmap == null)) {
        return;
      }
    }

    drawLock.lock();
    try {
      canvas.drawColor(workspaceColor);

      paint.setAntiAlias(true);
      paint.setColor(Color.WHITE);

      final float needleHalfWidth = needleBitmap.getWidth() / 2;
      // The dial radius is half the needle bitmap's width less 5 dp. For example, a 300-pixel
      // needle at density 2 gives 150 - 10 = 140.
      final int radius = (int) (needleHalfWidth - (density * 5));

      //## Draw the dial onto the border bitmap when needed
      if (needsRedraw) {

        //## Center of the dial on the border bitmap
        int vX = borderBitmap.getWidth() / 2; //center x on the bitmap
        // The same center as centerX and centerY, but in the border bitmap's own coordinates,
        // without the view offsets.
        int vY = (borderBitmap.getHeight() - (borderBitmap.getWidth() / 2)); //center y on the bitmap

        needsRedraw = false;
        // The dial is painted into the border bitmap only when needsRedraw is set. Later frames
        // just copy that bitmap, which also holds the dial from earlier paints.
        bufferCanvas.setBitmap(borderBitmap);
        paint.setColor(dialFillColor);
        paint.setStyle(Style.FILL);
        bufferCanvas.drawCircle(vX, vY, radius, paint);

        // Draw the compass circle
        paint.setStrokeWidth(2);
        paint.setStyle(Style.STROKE);
        paint.setColor(Color.DKGRAY);
        bufferCanvas.drawCircle(vX, vY, radius, paint);

        paint.setColor(dialTextColor);
        paint.setStyle(Style.FILL);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Align.CENTER);
        paint.setStrokeCap(Cap.ROUND);
        paint.setTextSize(computeTextSize(radius, 9));
        // Draws one tick per degree inward from the rim. Multiples of 30 and 10 reach in to 77% of
        // the radius, with strokes of 2 dp and 1 dp. Multiples of 5 reach 91% and the rest 95%. A
        // stroke width of 0 draws a hairline.
        for (int i = 0; i < 360; i++) {
          // Draw the line indicators on the compass.
          final double rad = Math.toRadians(i);
          final int sx = (int) Math.round((radius * Math.cos(rad)));
          final int sy = (int) Math.round((radius * Math.sin(rad)));
          float factor = 0.95f;
          if ((i % 30) == 0) {
            // Longer and thicker lines every 30 and 10 degrees.
            factor = 0.77f;
            paint.setStrokeWidth(density * 2);
          } else if ((i % 10) == 0) {
            factor = 0.77f;
            paint.setStrokeWidth(density * 1);
          } else if ((i % 5) == 0) {
            factor = 0.91f;
            paint.setStrokeWidth(0);
          } else {
            factor = 0.95f;
            paint.setStrokeWidth(0);
          }
          final int ex = (int) Math.round((factor * radius) * Math.cos(rad));
          final int ey = (int) Math.round((factor * radius) * Math.sin(rad));
          bufferCanvas.drawLine(vX + sx, vY + sy, vX + ex, vY + ey, paint);

          if ((i % 30) == 0) {
            // Label every 30 degrees, with 0 at the top.
            int n = (i + 90) % 360;
            final int textRadius = (int) (0.66f * radius);
            final int tx = (int) Math.round((textRadius * Math.cos(rad)) + (radius * 0.01f));
            // The labels sit at 66% of the radius. The y distance is stretched by 1.05, and small
            // offsets of 1% and 4% of the radius push each label right and down.
            final int ty = (int) Math.round(((Math.sin(rad) * 1.05) * textRadius)
                + (radius * 0.04f));
            bufferCanvas.drawText(String.valueOf(n), vX + tx, vY + ty, paint);
          }
        }

        paint.setColor(cardinalTextColor);
        paint.setTextSize(computeTextSize(radius, 13));

        //## Paint description of compass bearings on correct positions
        int factorY = (int) (radius * 0.47f); //for North up & South down

        // factorY puts the four cardinal labels at 47% of the radius. The bottom label is lowered
        // by a further 12% of the radius.
        bufferCanvas.drawText(bearingNames[7], vX, vY - factorY, paint);
        bufferCanvas.drawText(bearingNames[3], vX, vY + factorY + (radius * 0.12f), paint);

        // Align the side labels towards the center.
        paint.setTextAlign(Align.LEFT);
        // The left label starts at its point and the right label ends at its point, so both extend
        // toward the center. The right x multiplies the whole coordinate by 1.02 rather than just
        // the offset.
        bufferCanvas.drawText(bearingNames[5], vX - factorY, vY + (density * 6), paint);
        paint.setTextAlign(Align.RIGHT);
        bufferCanvas.drawText(bearingNames[1], (int) ((vX + factorY) * 1.02), vY + (density * 6),
            paint);

        int bearingOffset = (int) (density * 3);
        paint.setStrokeWidth(2);

        // Draws a crosshair at the dial center. The vertical arm runs from needleHalfWidth / 2.3
        // above the center to about needleHalfWidth / 2.43 below it.
        bufferCanvas.drawLine(vX, vY - (int) (needleHalfWidth / 2.3f), vX,
            vY + (int) ((needleHalfWidth / 2.43f) - bearingOffset), paint);
        bufferCanvas.drawLine(vX - (int) (needleHalfWidth / 3.03f), vY,
            vX + (int) (needleHalfWidth / 3f), vY, paint);

        // The next four lines add two upward-pointing chevrons, 3 dp in size, at the top and
        // bottom ends of the vertical arm.
        bufferCanvas.drawLine(vX - bearingOffset, vY - (int) (needleHalfWidth / 2.3f) + bearingOffset,
            vX, vY - (int) (needleHalfWidth / 2.3f), paint);
        bufferCanvas.drawLine(vX + bearingOffset, vY - (int) (needleHalfWidth / 2.3f) + bearingOffset,
            vX, vY - (int) (needleHalfWidth / 2.3f), paint);
        bufferCanvas.drawLine(vX - bearingOffset, vY + (int) ((needleHalfWidth / 2.43f) - bearingOffset)
            + bearingOffset, vX, vY + (int) ((needleHalfWidth / 2.43f) - bearingOffset), paint);
        bufferCanvas.drawLine(vX + bearingOffset, vY + (int) ((needleHalfWidth / 2.43f) - bearingOffset)
            + bearingOffset, vX, vY + (int) ((needleHalfWidth / 2.43f) - bearingOffset), paint);
      }

      //## Draw bitmap buffered for the compass dial here
      canvas.drawBitmap(borderBitmap, borderOffsetX, borderOffsetY, paint);

      // Satellite mode draws a rotating sky map in place of the north needle.
      final boolean compassMode = fragment.isSatelliteMode();
      if (compassMode) {
        canvas.save();
        // Only the fill, the rings and the spokes are drawn on the rotated canvas. The labels and
        // satellites below compute their own rotated positions.
        canvas.rotate(northBearing, centerX, centerY);

        // The bearing labels sit 20 dp inside the dial radius.
        final int compassRadius = (int) (radius - (20 * density));

        paint.setColor(compassFillColor);
        paint.setStyle(Style.FILL);
        paint.setStrokeWidth(0);
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setColor(compassRingColor);
        paint.setStyle(Style.STROKE);
        paint.setPathEffect(dashEffect);

        // Satellites are placed at radius * (90 - elevation) / 90. The ring at one third of the
        // radius therefore marks 60 degrees of elevation, and the ring at two thirds marks 30
        // degrees.
        canvas.drawCircle(centerX, centerY, (radius / 3f), paint);
        canvas.drawCircle(centerX, centerY, ((2 * radius) / 3f), paint);

        // Six full diameters 30 degrees apart give twelve spokes.
        for (int i = 0; i < 6; i++) {
          final double rad = (Math.PI * i) / 6;
          final int sx = (int) Math.round(radius * Math.cos(rad));
          final int sy = (int) Math.round(radius * Math.sin(rad));

          final int ex = centerX - sx;
          final int ey = centerY - sy;

          canvas.drawLine(centerX + sx, centerY + sy, ex, ey, paint);
        }

        // Clears the dash effect so that later strokes, such as the satellite outlines, are solid.
        paint.setPathEffect(null);

        canvas.restore();

        paint.setColor(bearingTextColor);
        paint.setStyle(Style.FILL);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(computeTextSize(radius, 9));

        // Subtracting 90 degrees puts label 0 at the top when northBearing is 0, since an angle of
        // -90 gives cos 0 and sin -1.
        double bearing = Math.toRadians(northBearing - 90.0f);
        int i;
        int angle;
        for (i = 0; i < 12; i++) {
          //paints bearing labels on compass
          angle = i * 30;
          final double rad = (bearing + (Math.PI * i) / 6);
          final int tx = (int) Math.round((compassRadius * Math.cos(rad)) + (radius * 0.01f));
          final int ty = (int) Math.round(((Math.sin(rad) * 1.05) * compassRadius) + (radius * 0.04f));

          // The first label shows north instead of 0°
          if (i == 0) {
            // The north label replaces 0°. It is moved down 4 dp and drawn at 14% size, and the 9%
            // size is then restored for the other labels.
            int tyAdditional = (int) (ty + (density * 4));

            paint.setTextSize(computeTextSize(radius, 14));
            canvas.drawText(bearingNames[7], centerX + tx, centerY + tyAdditional, paint);
            paint.setTextSize(computeTextSize(radius, 9));
          } else {
            canvas.drawText(angle + "°", centerX + tx, centerY + ty, paint);
          }
        }

        // Fetch GNSS status from the service, which is necessary for drawing satellites in sky map
        final MainService service = application.getService();
        GnssStatus status = null;
        if (service != null) {
          status = service.getGnssStatus();
        }
        if (status != null) {
          //paints satellites on compass based on calculated position and signal strength
          float minSignal = Integer.MAX_VALUE;
          float maxSignal = Integer.MIN_VALUE;
          int svCount;
          for (svCount = 0; svCount < status.getSatelliteCount(); svCount++) {
            if (status.usedInFix(svCount)) {
              float signal = status.getCn0DbHz(svCount);
              if (signal < minSignal) {
                minSignal = signal;
              }
              if (signal > maxSignal) {
                maxSignal = signal;
              }
            }
          }

          for (svCount = 0; svCount < status.getSatelliteCount(); svCount++) {
            double azim_deg = status.getAzimuthDegrees(svCount);
            double elev_deg = status.getElevationDegrees(svCount);
            int svid = status.getSvid(svCount);

            // Skips satellites with a negative azimuth, an elevation above 90 degrees or an svid
            // of 0 or less.
            if ((azim_deg >= 0d) && (elev_deg <= 90d) && (svid > 0)) {
              // The azimuth turns with the map by northBearing. The -90 puts azimuth 0 at the top,
              // and the elevation maps 90 degrees to the center and 0 degrees to the rim.
              double rad = Math.toRadians(azim_deg + northBearing - 90.0f);
              int satRadius = (int) ((radius * (90f - elev_deg)) / 90f);
              int sx = (int) Math.round(satRadius * Math.cos(rad));
              int sy = (int) Math.round(satRadius * Math.sin(rad));

              // Example: with a used range of 20 to 40 dB-Hz, a satellite at 35 scores 75 and
              // falls in the 70 to 80 band. Strength is clamped only at the top, so an unused
              // satellite weaker than the minimum scores below 0 and is drawn red. Equal minimum
              // and maximum count as 100.
              int dbHzStrength = (maxSignal == minSignal) ? 100
                  : (int) (((status.getCn0DbHz(svCount) - minSignal) * 100f)
                      / (maxSignal - minSignal));
              if (dbHzStrength > 100) {
                dbHzStrength = 100;
              }

              if (dbHzStrength > 95) {
                paint.setColor(0xFF66FF00);
              } else if (dbHzStrength > 90) {
                paint.setColor(0xFF66CC00);
              } else if (dbHzStrength > 80) {
                paint.setColor(0xFF8EB41A);
              } else if (dbHzStrength > 70) {
                paint.setColor(0xFFFFCC00);
              } else if (dbHzStrength > 60) {
                paint.setColor(0xFFFF9900);
              } else if (dbHzStrength > 50) {
                paint.setColor(0xFFFF6600);
              } else if (dbHzStrength > 40) {
                paint.setColor(0xFFFF3300);
              } else {
                paint.setColor(0xFFFF0000);
              }
              paint.setStyle(Style.FILL);
              // Each satellite is a filled 7 dp circle with an outline drawn in the theme color.
              canvas.drawCircle(centerX + sx, centerY + sy, 7 * density, paint);
              paint.setStyle(Style.STROKE);
              paint.setColor(satelliteOutlineColor);
              canvas.drawCircle(centerX + sx, centerY + sy, 7 * density, paint);

              paint.setStyle(Style.FILL);
              paint.setColor(satelliteLabelColor);
              int satDrawOffset;
              // Satellites right of the center get their number on their left, right-aligned, and
              // the others get it on their right. This keeps the label toward the center, and it
              // is lowered 5 dp.
              if (sx > 0) {
                satDrawOffset = -10;
                paint.setTextAlign(Align.RIGHT);
              } else {
                satDrawOffset = 10;
                paint.setTextAlign(Align.LEFT);
              }

              canvas.drawText(String.valueOf(svid), centerX + sx + (satDrawOffset * density),
                  centerY + sy + (5 * density), paint);
            }
          }
        }
      }

      //## Draw arrow for selected waypoint or geocache
      Waypoint thisWpt = waypoint;
      // Works from local copies of the two target fields for the rest of the frame.
      Geocache thisGC = destinationCache;
      if ((thisGC != null) || (thisWpt != null)) {
        final MainService service = application.getService();
        long target = 0;
        if (service != null) {
          target = service.getLastLocationCode();
        }

        // A location code of 0, or a missing service, means no arrow is drawn.
        if (target != 0) {
          //calculate actual bearing to the given target
          int targetAngle = 0;
          if (thisWpt != null) {
            targetAngle = (int) GeoUtils.bearingDegrees(target, thisWpt.getCoordinates());
          }
          // When both targets are set, which setDestination(Waypoint) does for a waypoint that
          // belongs to a cache, the cache's bearing replaces the waypoint's bearing.
          if (thisGC != null) {
            targetAngle = (int) GeoUtils.bearingDegrees(target, thisGC.getCoordinates());
          }

          canvas.save();
          // The arrow turns by the bearing to the target plus northBearing and is centered on the
          // dial.
          canvas.rotate(targetAngle + northBearing, centerX, centerY);
          canvas.drawBitmap(arrowBitmap, centerX - (arrowBitmap.getWidth() / 2f), centerY
              - (arrowBitmap.getHeight() / 2f), paint);
          canvas.restore();
        }
      }

      //## Draw the north needle when not in satellite mode
      if (!compassMode) {
        canvas.save();
        canvas.rotate(northBearing, centerX, centerY);
        canvas.drawBitmap(needleBitmap, centerX - (needleBitmap.getWidth() / 2f), centerY
            - (needleBitmap.getHeight() / 2f), paint);
        canvas.restore();
      }

      // The debug overlay shows the native heap's allocated size and total size, each pair on one
      // line with the label at 10 dp and the value at 75 dp.
      if (preferences.isMapDebugInfo()) {
        paint.setTextSize(density * 10);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setColor(Color.LTGRAY);
        canvas.drawText("Allocated", 10 * density, 10 * density, paint);
        paint.setColor(Color.YELLOW);
        canvas.drawText(DateUtils.formatSize(Debug.getNativeHeapAllocatedSize(), true),
            75 * density, 10 * density, paint);
        paint.setColor(Color.LTGRAY);
        canvas.drawText("HeapSize", 10 * density, 25 * density, paint);
        paint.setColor(Color.YELLOW);
        canvas.drawText(DateUtils.formatSize(Debug.getNativeHeapSize(), true), 75 * density,
            25 * density, paint);
      }
    } catch (final Exception exception) {
      // Drawing errors are reported rather than thrown, and finally always releases drawLock.
      ErrorReporter.reportException(activity, application, exception);
    } finally {
      drawLock.unlock();
    }
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    // Get rid of the current bitmaps
    recycleBitmaps();
    viewWidth = w;
    viewHeight = h;

    // Load the new bitmaps.
    loadBitmaps();

    super.onSizeChanged(w, h, oldw, oldh);
  }

  public void pause() {
    drawLock.lock();
    try {
      // Clearing running ends the smoother loop after its current pass. The recycled bitmaps are
      // reloaded on the next onDraw.
      running = false;
      recycleBitmaps();
    } finally {
      drawLock.unlock();
    }
  }

  /**
   * Starts a fresh smoother thread on every call. It relies on bindViews having run, because
   * updateVisibility uses the bound views.
   */
  public void start3() {
    running = true;
    updateThread = new Thread(new BearingSmoother(this));
    updateThread.start();
    updateVisibility();
  }

  public void refreshAppearance() {
    refreshColors();
    updateVisibility();
    invalidate();
  }

  /**
   * Sets the destination cache and initializes the cache view.
   *
   * @param cache
   *          The destination cache.
   */
  public void setDestination(final Geocache cache) {
    destinationCache = cache;

    final MainService service = application.getService();
    if (service != null) {
      cache.updateDistance(service.getLastLocationCode());
    }

    cacheTypeIcon.setImageResource(cache.getType().getSmallIconRes());
    cacheIdView.setText(cache.getCode());
    cacheNameView.setText(cache.getName());
    cacheDistanceView.setText(cache.getDistanceText());
    cacheAccuracyView.setText("");
    cacheInfo.setVisibility(View.VISIBLE);
    // This overload keys the time estimate by the cache's coordinates.
    targetId = cache.getCoordinates();

    // Picks the log actions for the cache and shows both buttons, then fills in the distance and
    // accuracy from the service's current fix.
    updateLogButtons();

    updateDistance();
  }

  public void setNorthBearing(final float bearing) {
    northBearing = bearing;
  }

  /**
   * Adds 360 until the value is non-negative, so -30 becomes 330. Values of 360 and above are kept
   * as given, and the smoother's normalized difference copes with them.
   */
  public void setWantedBearing(float bearing) {
    // Make the angle non-negative.
    while (bearing < 0) {
      bearing += 360.0f;
    }
    wantedBearing = bearing;
  }

  /**
   * Does the same work as refreshAppearance: it reloads the theme colors, updates visibility and
   * invalidates.
   */
  public void reapplyAppearance() {
    refreshColors();
    updateVisibility();
    invalidate();
  }

  /**
   * Updates the visibility of the content views.
   */

  public void updateVisibility() {
    // With the coordinates preference enabled and either a query text or satellite mode,
    // show the position details. Otherwise show the cache and waypoint distances.

    final MainService service = application.getService();
    final boolean hasTrail = (service != null) && service.hasQueryText();
    // Position details show only when the satellite-coordinates preference is on and either the
    // service has query text or the fragment is in satellite mode. The distance and time-to-target
    // views additionally need the query text.
    if (preferences.isSatelliteCoords() && (hasTrail || fragment.isSatelliteMode())) {
      coordinatesView.setVisibility(View.VISIBLE);
      altitudeView.setVisibility(View.VISIBLE);
      accuracyView.setVisibility(View.VISIBLE);
      speedView.setVisibility(View.VISIBLE);

      distanceView.setVisibility(hasTrail ? View.VISIBLE : View.GONE);
      timeToTargetView.setVisibility(hasTrail ? View.VISIBLE : View.GONE);

      cacheIdView.setVisibility(View.GONE);
      cacheDistanceView.setVisibility(View.GONE);
      cacheAccuracyView.setVisibility(View.GONE);
      waypointDistanceView.setVisibility(View.GONE);
      waypointAccuracyView.setVisibility(View.GONE);
    } else {
      coordinatesView.setVisibility(View.GONE);
      altitudeView.setVisibility(View.GONE);
      accuracyView.setVisibility(View.GONE);
      speedView.setVisibility(View.GONE);

      distanceView.setVisibility(View.GONE);
      timeToTargetView.setVisibility(View.GONE);

      cacheIdView.setVisibility(View.VISIBLE);
      cacheDistanceView.setVisibility(View.VISIBLE);
      cacheAccuracyView.setVisibility(View.VISIBLE);
      waypointDistanceView.setVisibility(View.VISIBLE);
      waypointAccuracyView.setVisibility(View.VISIBLE);
    }
  }

  public void showError(final String message) {
    errorView.setText(message);
    errorView.setVisibility(View.VISIBLE);
  }

  public void updateDistance() {
    final MainService service = application.getService();
    if (service != null) {
      // Does nothing without a service. Otherwise it passes the service's last location and
      // accuracy to updateDistances.
      updateDistances(service.getLastLocationCode(), service.getLastAccuracy());
    }
  }

  public void updateDistances(final long fix, final int accuracy) {
    // A fix of 0 means no location. The stored distance texts are shown, and the accuracy texts
    // are cleared.
    if (fix == 0) {
      waypointDistanceView.setText((waypoint == null) ? "" : waypoint.getDistanceText());
      waypointAccuracyView.setText("");
      cacheDistanceView.setText((destinationCache == null) ? "" : destinationCache
          .getDistanceText());
      cacheAccuracyView.setText("");
    } else if ((lastFixTime == 0) || (lastFixTime != fix) || (lastAccuracy != accuracy)) {
      lastFixTime = fix;
      lastAccuracy = accuracy;
      if (waypoint != null) {
        waypoint.updateDistance(fix);
        waypointDistanceView.setText(waypoint.getDistanceText());
        waypointAccuracyView.setText(GeoUtils.formatAccuracy(accuracy, preferences
            .getDistanceUnit()));
      } else if (destinationCache != null) {
        destinationCache.updateDistance(fix);
        cacheDistanceView.setText(destinationCache.getDistanceText());
        cacheAccuracyView.setText(GeoUtils.formatAccuracy(accuracy, preferences.getDistanceUnit()));
      }
    }
  }

  public void setDestination(final Waypoint wpt) {
    waypoint = wpt;
    // Uses the application's last location code rather than the service's.
    wpt.updateDistance(application.getLastLocationCode());

    final String iconPath = wpt.getIcon();
    // A waypoint without a custom icon path shows its type icon. A custom icon that loads as null
    // falls back to the type icon. An IOException is only logged, so the image view keeps whatever
    // it showed before.
    if (iconPath == null) {
      waypointTypeIcon.setImageResource(wpt.getWptype().getIconResource());
    } else {
      try {
        final Bitmap bitmap = imageLoader.getScaledAsset(activity,
            WayPointType.iconPath(iconPath), 1);
        if (bitmap == null) {
          waypointTypeIcon.setImageResource(wpt.getWptype().getIconResource());
        } else {
          waypointTypeIcon.setImageBitmap(bitmap);
        }
      } catch (final IOException exception) {
        DebugLog.logException(this, exception);
      }
    }
    // User-defined waypoint types show the description as their name and hide the description
    // line. Other types show the type name, with the description below it when that is non-empty.
    if (wpt.getWptype().isUserType()) {
      waypointTypeName.setText(wpt.getDescription());
      waypointDescriptionView.setVisibility(View.GONE);
    } else {
      waypointTypeName.setText(wpt.getWptype().getType());
      if (wpt.getDescription().length() > 0) {
        waypointDescriptionView.setVisibility(View.VISIBLE);
        waypointDescriptionView.setText(wpt.getDescription());
      } else {
        waypointDescriptionView.setVisibility(View.GONE);
      }
    }
    waypointDistanceView.setText(wpt.getDistanceText());
    waypointAccuracyView.setText("");
    waypointInfo.setVisibility(View.VISIBLE);

    waypointCacheTypeIcon.setVisibility(View.GONE);
    waypointCacheNameView.setVisibility(View.GONE);
    final int cacheId = wpt.getCacheId();
    // A nonzero cacheId replaces destinationCache with the lookup result, which can be null. A
    // cacheId of 0 leaves any earlier destinationCache in place, and onDraw then aims the arrow at
    // that cache.
    if (cacheId != 0) {
      try {
        destinationCache = Geocache.findById(database, cacheId);
        if (destinationCache != null) {
          waypointCacheTypeIcon.setImageResource(destinationCache.getType()
              .getSmallIconRes());
          waypointCacheNameView.setText(destinationCache.getName());
          waypointCacheTypeIcon.setVisibility(View.VISIBLE);
          waypointCacheNameView.setVisibility(View.VISIBLE);

          updateLogButtons();
        }
      } catch (final DatabaseUnavailableException exception) {
        ErrorReporter.reportExceptionSimple(activity, exception);
      }
    }
    // The time-to-target lookup in updateInfo is keyed by the waypoint's coordinates, and the
    // distance views are refreshed from the current fix.
    targetId = wpt.getCoordinates();
    updateDistance();
  }
}
