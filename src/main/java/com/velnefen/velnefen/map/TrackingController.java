/*
 * Drives the navigation state of a MapFragment by relaying between MainService, ResultState
 * updates and the device's compass sensors. init must run first: it stores the application,
 * fragment and database and calls requestLocation, which is the only place sensorManager is set.
 * setRoute and setTrack hand a target to the service and call restartTracking, which starts the
 * service's trail and location and then the sensors on the UI thread. update posts each
 * ResultState change to the UI thread, where position, distance and the text fields are pushed to
 * the fragment only when their values change. The sensor listener and the HeadingSmoother thread
 * share heading, targetHeading and headingVelocity to turn the map smoothly.
 */
package com.velnefen.velnefen.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.Trail;
import app.cache.model.Waypoint;
import app.cache.util.ErrorReporter;
import app.cache.util.GeoUtils;
import app.cache.util.ThreadUtil;
import app.state.ChangeTracker;
import app.state.ResultState;
import app.state.ViewModeState;

import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.fragments.MapFragment;
import com.google.android.gms.location.FusedLocationProviderClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the navigation state of a MapFragment: location requests, the route or
 * track handed to MainService, position updates and the compass sensors.
 */
public class TrackingController implements Observer {

    /**
     * Set only in init; every public method dereferences it, so init has to run before any of
     * them.
     */
    private MainApplication application;
    private MapFragment mapFragment;

    /**
     * Taken from the application in init and passed to the service's trail recording calls.
     */
    private DatabaseWrapper database;

    /**
     * Only clearRoute resets route and track together; setRoute and setTrack each leave the other
     * field as it was, and update prefers route when both are set.
     */
    private Geocache route;
    private Waypoint track;

    /**
     * Holds the value from GeoUtils.encodeLocation, or later from result.getSize(); it is handed
     * unchanged to the fragment's centering and speed panel and compared with lastNotifiedTime to
     * spot a new position.
     */
    private long lastLocationTime;
    /**
     * True after a result with a timestamp of 0 or more, false again after a negative one.
     */
    private boolean hasFix;
    /** Age of the most recent fix in ms, 0 once the fix is lost. */
    private long fixAgeMillis;
    /**
     * Largest fixAgeMillis seen while the trail is started; resetState puts it back to 0.
     */
    private long peakFixAge;

    /**
     * Quarter turns from 0 to 3, which add 0, 90, 180 or 270 degrees to the sensor heading; any
     * other value adds nothing.
     */
    private int screenRotation;

    /**
     * Degrees shown by the map, written by update from the service's track heading, by the sensor
     * listener when no smoother runs, and by HeadingSmoother.
     */
    private double heading;
    double getHeading() {
        return heading;
    }

    /**
     * These flags record what this controller started through the service and must release; the
     * stop methods clear them only when the service is present, so without it they stay set and a
     * later stop tries again.
     */
    private boolean trackingStarted;
    private boolean lapTimerStarted;

    private void stopLocationUpdates() {
        if (lapTimerStarted) {
            MainService service = application.getService();
            if (service != null) {
                service.releaseLocation();
                lapTimerStarted = false;
            }
        }
    }

    private void stopTrackingService() {
        if (trackingStarted) {
            MainService service = application.getService();
            if (service != null) {
                service.releaseTrail();
                trackingStarted = false;
            }
        }
    }

    /**
     * The trail is released before location updates.
     */
    private void stopAll() {
        stopTrackingService();
        stopLocationUpdates();
    }

    /**
     * Does nothing while the map fragment has no activity, or when a main activity exists and
     * requestLocationPermission(false) returns false. sensorManager is only assigned here, so
     * startSensors returns early until this has run once.
     */
    private void requestLocation() {
        if (mapFragment.getActivity() != null) {
            // With no main activity the request goes ahead without a permission check.
            if (application.getMainActivity() == null || application.getMainActivity().requestLocationPermission(false)) {
                sensorManager = (SensorManager) mapFragment.getActivity().getSystemService(Context.SENSOR_SERVICE);
                FusedLocationProviderClient fusedLocation = new FusedLocationProviderClient(mapFragment.getActivity());
                // The last known location arrives asynchronously on the activity's thread; a null
                // location leaves lastLocationTime as it was.
                fusedLocation.getLastLocation().addOnSuccessListener(mapFragment.getActivity(), this::onLocation);
            }
        }
    }

    private void onLocation(Location location) {
        if (location != null) {
            lastLocationTime = GeoUtils.encodeLocation(location);
        }
    }

    private void refreshAfterTrackStart() {
        mapFragment.invalidateMenu();
    }

    private void refreshAfterTrackSave() {
        mapFragment.invalidateMenu();
    }

    /**
     * Runs on the worker thread from startRecording; the menu refresh is posted to the UI thread
     * only if startTrailRecording returns, and any exception goes to ErrorReporter instead.
     */
    private void startServiceRecording(MainService service, MainActivity activity) {
        try {
            service.startTrailRecording(database);
            activity.runOnUiThread(this::refreshAfterTrackStart);
        } catch (Exception e) {
            ErrorReporter.reportException(activity, application, e);
        }
    }

    /**
     * Posted to the UI thread by restartTracking; nothing changes on screen unless both the trail
     * and location could be started.
     */
    private void startRecordingUi(MainService service) {
        if (canStartServices()) {
            service.setTrailPaused(true);
            startSensors();
            mapFragment.showSpeedInfo(lastLocationTime);
            mapFragment.invalidateMenu();
            mapFragment.centerMapOnPosition(lastLocationTime);
        }
    }

    /**
     * The stopping counterpart of startServiceRecording, run on the worker thread from
     * stopRecording.
     */
    private void stopServiceRecording(MainService service, MainActivity activity) {
        try {
            service.releaseTrailRecording(database);
            activity.runOnUiThread(this::refreshAfterTrackSave);
        } catch (Exception e) {
            ErrorReporter.reportException(activity, application, e);
        }
    }

    /**
     * Each flag is set only after its start call succeeds, so failed steps are retried on the next
     * call. Example: startTrail true, then startLocation false returns false with trackingStarted
     * true and lapTimerStarted false; the next call skips startTrail and only retries
     * startLocation.
     */
    private boolean canStartServices() {
        final MainService service = application.getService();
        if (service == null) {
            return false;
        }

        if (!trackingStarted) {
            if (!service.startTrail()) {
                return false;
            }
            trackingStarted = true;
        }

        if (!lapTimerStarted) {
            if (!service.startLocation()) {
                return false;
            }
            lapTimerStarted = true;
        }

        return true;
    }

    /**
     * Falls back to the locally held lastLocationTime when there is no service.
     */
    public long getElapsedTime() {
        MainService service = application.getService();
        return service != null
                ? service.getLastLocationCode()
                : lastLocationTime;
    }

    /**
     * Returns 0 when there is no service.
     */
    public long getDistance() {
        MainService service = application.getService();
        return service != null
                ? service.getQueryValue() : 0;
    }

    /**
     * Null when there is no service or no trail; otherwise the trail's point id list.
     */
    public ArrayList<Long> getLapTimes() {
        MainService service = application.getService();
        if (service == null) {
            return null;
        }
        Trail trail = service.getTrail();
        return trail == null ? null : trail.getPointIds();
    }

    /**
     * Values last pushed to the fragment; update compares each new value with these so a text
     * field is set only when it changes.
     */
    private long lastNotifiedTime;
    private long lastTimeValue;
    private int lastLevel;

    private int lastRate;
    private int lastSteps;
    private long lastShownFixAge;
    private int lastShownLevel;

    /**
     * Set by a completed, non-cancelled result; the next result that is not completed hides the
     * error text and clears it.
     */
    private boolean pendingClear;

    /**
     * All three are set true on every position result and passed to the fragment setters;
     * resetState clears cadenceDirty and distanceDirty but not stateDirty, so once set it stays
     * true.
     */
    private boolean stateDirty;
    private boolean cadenceDirty;
    private boolean distanceDirty;

    public Geocache getRoute() {
        return route;
    }

    public Waypoint getTrack() {
        return track;
    }

    /**
     * Clears both started flags without calling the service, so a later stopAll releases nothing
     * until canStartServices sets them again.
     */
    public void init(MainApplication application, MapFragment mapFragment) {
        this.application = application;
        this.mapFragment = mapFragment;
        this.database = application.getDatabase();
        trackingStarted = false;
        lapTimerStarted = false;
        screenRotation = 0;
        requestLocation();
    }

    /**
     * isRecording, isPaused and isSaving map to hasQueryText, isTrailStarted and isTrailPaused on
     * the service, and all three give false without a service.
     */
    public boolean isRecording() {
        final MainService service = application.getService();
        return service != null && service.hasQueryText();
    }

    public boolean isPaused() {
        final MainService service = application.getService();
        return service != null && service.isTrailStarted();
    }

    public boolean isSaving() {
        final MainService service = application.getService();
        return service != null && service.isTrailPaused();
    }

    @Override
    public void update(final Observable observable, final Object data) {
        // Only ResultState changes are handled, and only while the fragment is attached to an
        // activity.
        if ((observable instanceof ResultState) && mapFragment.getActivity() != null) {
            final ResultState resultState = (ResultState) observable;
            // Work is posted only while the trail is started and the result is enabled, or while
            // location updates are started; any other change is ignored.
            if ((trackingStarted && resultState.isEnabled()) || lapTimerStarted) {
                mapFragment.getActivity().runOnUiThread(new ChangeTracker.ChangeTask(resultState) {
                    @Override
                    public void run() {
                        // Checked again because the fragment can lose its activity or view between
                        // posting and running.
                        if (mapFragment.getActivity() == null || mapFragment.getView() == null) {
                            return;
                        }

                        ResultState result = (ResultState) owner;
                        // Only a result that is not completed (a fix) goes on to the position update.
                        // A completed and cancelled one hides the error text at once. Any other
                        // completed result defers hiding it to the next update that gets through.
                        if (result.isCompleted()) {
                            if (result.isCancelled()) {
                                mapFragment.hideErrorText();
                                pendingClear = false;
                            } else {
                                pendingClear = true;
                            }
                            return;
                        }

                        if (pendingClear) {
                            mapFragment.hideErrorText();
                            pendingClear = false;
                        }

                        // A size of 0 stops here, after the pending error text has been handled.
                        if (result.getSize() == 0) {
                            return;
                        }

                        lastLocationTime = result.getSize();
                        lastLevel = (int) result.getRatio();
                        lastRate = result.getCode();

                        // Keeping the old fix state lets a change of fix force the speed text
                        // update below. Example: a timestamp of 0 and then a negative one both
                        // leave fixAgeMillis at 0, yet hasFix changes, so setSpeedText(0) still
                        // runs.
                        boolean prevFix = hasFix;
                        if (result.getTimestamp() >= 0) {
                            hasFix = true;
                            fixAgeMillis = result.getTimestamp();
                        } else {
                            if (hasFix) {
                                hasFix = false;
                                fixAgeMillis = 0L;
                            }
                        }

                        // The peak only grows while the trail is started.
                        if (fixAgeMillis > peakFixAge && trackingStarted) {
                            peakFixAge = fixAgeMillis;
                        }

                        stateDirty = true;
                        cadenceDirty = true;
                        distanceDirty = true;

                        // At 1000 ms or more the fix counts as stale, so the sensor listener and
                        // the smoother stop and the service's track heading takes over. Example:
                        // 999 leaves the heading to the sensors, 1000 switches it to the track
                        // writer.
                        if (fixAgeMillis >= 1000) {
                            MainService service = application.getService();
                            if (service != null) {
                                double trackHeading = service.getTrackWriter().heading();
                                // NaN: too few samples for a heading yet, the current one stays.
                                if (!Double.isNaN(trackHeading) && trackHeading != heading) {
                                    heading = trackHeading;
                                    mapFragment.invalidateMap();
                                }
                            }
                        }

                        // setRoute and setTrack reset lastNotifiedTime to 0, and a size of 0 never
                        // gets this far, so the first result after a new target always recenters
                        // the map.
                        if (lastLocationTime != lastNotifiedTime) {
                            lastNotifiedTime = lastLocationTime;
                            mapFragment.centerMapOnPosition(lastLocationTime);
                            mapFragment.animateTo(lastLocationTime, stateDirty);

                            MainService service = application.getService();
                            // Distance and time to target are updated only while the service has a
                            // query, the same test isRecording uses.
                            if (service != null && service.hasQueryText()) {
                                if (route != null) {
                                    route.updateDistance(lastLocationTime);
                                    mapFragment.setDistanceText(route.getDistanceText());
                                } else if (track != null) {
                                    track.updateDistance(lastLocationTime);
                                    mapFragment.setDistanceText(track.getDistanceText());
                                }

                                // The time to target is pushed only when it differs from the last
                                // value shown.
                                long timeValue = service.getTrackWriter().nextFireTime(service.getQueryValue());
                                if (timeValue != lastTimeValue) {
                                    lastTimeValue = timeValue;
                                    mapFragment.setTimeToTarget(timeValue);
                                }
                            }
                        }

                        if (lastLevel != lastShownLevel) {
                            lastShownLevel = lastLevel;
                            mapFragment.setAltitudeText(lastLevel, cadenceDirty);
                        }

                        if (lastRate != lastSteps) {
                            lastSteps = lastRate;
                            mapFragment.setAccuracyText(lastRate, distanceDirty);
                        }

                        if (fixAgeMillis != lastShownFixAge || hasFix != prevFix) {
                            lastShownFixAge = fixAgeMillis;
                            mapFragment.setSpeedText(fixAgeMillis, distanceDirty);
                        }

                        // An enabled result releases the location updates that canStartServices
                        // started, after its values have been shown; the trail keeps running.
                        if (resultState.isEnabled()) {
                            stopLocationUpdates();
                        }
                    }
                });
            }
        }
    }

    /**
     * Read by the sensor listener on every reading, so a new value applies to the next heading.
     */
    public void setScreenRotation(int screenRotation) {
        this.screenRotation = screenRotation;
    }

    /**
     * Does nothing until requestLocation has set sensorManager, or when there is no magnetometer.
     * The listener is registered once for magnetometer and accelerometer at UI rate, while every
     * call halts any old smoother and starts a new one.
     */
    public void startSensors() {
        if (sensorManager == null) {
            return;
        }
        if (sensorListener == null) {
            Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (magnetometer == null) {
                return;
            }
            sensorListener = new SensorHeadingListener(this);
            sensorManager.registerListener((SensorHeadingListener)sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }
        if (headingThread != null) {
            headingThread.halt();
        }
        headingThread = new HeadingSmoother(this);
        headingThread.start();
    }

    /**
     * Nulling sensorListener also makes the listener drop any event still in flight, since it
     * checks that field.
     */
    public void stopSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorListener = null;
        }
        if (headingThread != null) {
            headingThread.halt();
            headingThread = null;
        }
    }

    /**
     * Leaves the trail, location updates and sensors running; resetState is what stops them.
     */
    public void clearRoute() {
        MainService service = application.getService();
        if (service != null) {
            service.clearQuery();
        }
        fixAgeMillis = 0;
        route = null;
        track = null;
        mapFragment.setKeepScreenOn2(false);
        mapFragment.hideInfoPanels();
        mapFragment.invalidateMenu();
        ViewModeState mapState = application.getMapStore();
        mapState.beginChange();
        mapState.setMode(ViewModeState.ViewMode.Map);
        mapState.notifyChanged();
    }

    public void onReleased() {
    }

    /**
     * Nothing happens without a service; the map store is put back into Map mode after navigation
     * starts.
     */
    public void setRoute(Geocache route) {
        final MainService service = application.getService();
        if (service != null) {
            this.route = route;
            lastNotifiedTime = 0L;
            service.setQuery(route.getCode(), route.getCoordinates());

            mapFragment.startNavigationView();

            restartTracking(false);

            mapFragment.setKeepScreenOn2(true);
            mapFragment.invalidateMenu();

            ViewModeState mapState = application.getMapStore();
            mapState.beginChange();
            mapState.setMode(ViewModeState.ViewMode.Map);
            mapState.notifyChanged();
        }
    }

    /**
     * Does for a waypoint what setRoute does for a geocache, leaving route as it was.
     */
    public void setTrack(Waypoint track) {
        final MainService service = application.getService();
        if (service != null) {
            this.track = track;
            lastNotifiedTime = 0L;
            service.setQuery(track.getCode(), track.getCoordinates());

            mapFragment.startNavigationView();
            restartTracking(false);

            mapFragment.setKeepScreenOn2(true);
            mapFragment.invalidateMenu();

            ViewModeState mapState = application.getMapStore();
            mapState.beginChange();
            mapState.setMode(ViewModeState.ViewMode.Map);
            mapState.notifyChanged();
        }
    }

    /**
     * restartTracking posts the UI start first. If this is called on the UI thread, runOnUiThread
     * runs that work at once, so it finishes before the recording thread begins.
     */
    public void startRecording() {
        final MainService service = application.getService();
        final MainActivity activity = application.getMainActivity();
        if (service != null && activity != null) {
            restartTracking(false);

            new Thread(() -> startServiceRecording(service, activity)).start();
        }
    }

    /**
     * requestLocation runs on every restart, which assigns sensorManager again and asks for the
     * last location again.
     */
    public void restartTracking(boolean startLapTimer) {
        requestLocation();
        final MainService service = application.getService();
        if (service != null && mapFragment.getActivity() != null) {
            mapFragment.getActivity().runOnUiThread(() -> startRecordingUi(service));
        }
    }

    public void stopRecording() {
        final MainService service = application.getService();
        final MainActivity activity = application.getMainActivity();
        if (service != null && activity != null) {
            new Thread(() -> stopServiceRecording(service, activity)).start();
        }
    }

    /**
     * Releases trail and location through stopAll before stopping the sensors; it also unpauses
     * the service trail and clears the error text, the peak fix age and two dirty flags.
     */
    public void resetState() {
        stopAll();
        peakFixAge = 0L;
        cadenceDirty = false;
        distanceDirty = false;
        mapFragment.hideErrorText();
        pendingClear = false;
        MainService service = application.getService();
        if (service != null) {
            service.setTrailPaused(false);
        }
        stopSensors();
        mapFragment.hideSpeedInfo();
        mapFragment.invalidateMenu();
    }

    /**
     * Both arrays start zero-filled and each keeps the last reading of its sensor, so every
     * rotation matrix combines the newest value of one sensor with the last value of the other.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];

    private SensorManager sensorManager;
    private SensorEventListener sensorListener;

    private final float[] orientationAngles = new float[3];
    private final float[] rotationMatrix = new float[9];

    private HeadingSmoother headingThread;

    /**
     * Written by the sensor listener while a smoother runs; the smoother moves heading towards it.
     */
    private double targetHeading = 0.0;

    /**
     * Degrees subtracted from heading on each smoother step; its sign follows the heading minus
     * target difference.
     */
    private double headingVelocity = 0.0;

    /** True unless the last fix is at least a second old. */
    private boolean isFixFresh() {
        // fixAgeMillis is 0 when there is no fix, so the sensors also drive the heading then.
        return fixAgeMillis < 1000;
    }

    /**
     * Sensor listener to update the direction.
     */
    private static class SensorHeadingListener implements SensorEventListener {
        /**
         * Held weakly, so the sensor manager's hold on this listener doesn't keep the controller
         * reachable.
         */
        WeakReference<TrackingController> ownerRef;

        SensorHeadingListener(TrackingController owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            TrackingController owner = ownerRef.get();
            // Events are dropped once the controller is collected, once its listener has been
            // removed, or while the fix is stale.
            if (owner != null && owner.sensorListener != null && owner.isFixFresh()) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        System.arraycopy(event.values, 0, owner.geomagnetic, 0, 3);
                        break;
                    case Sensor.TYPE_ACCELEROMETER:
                        System.arraycopy(event.values, 0, owner.gravity, 0, 3);
                        break;
                }

                boolean success = SensorManager.getRotationMatrix(owner.rotationMatrix, null, owner.gravity, owner.geomagnetic);

                if (success) {
                    SensorManager.getOrientation(owner.rotationMatrix, owner.orientationAngles);
                    // Rounded to half degrees: 37.3 doubles to 74.6, rounds to 75 and halves to
                    // 37.5.
                    double heading = Math.round(Math.toDegrees(owner.orientationAngles[0]) * 2.0) / 2.0;

                    switch (owner.screenRotation) {
                        case 1: heading += 90; break;
                        case 2: heading += 180; break;
                        case 3: heading += 270; break;
                    }

                    // The azimuth can be negative, so 360 is added before the modulo: -30 gives
                    // 330, and 170 plus 270 gives 800 % 360 = 80.
                    heading = (heading + 360.0) % 360.0;

                    // Without a smoother the heading is set and the map redrawn at once; with one
                    // only the target moves.
                    if (heading != owner.heading) {
                        if (owner.headingThread == null) {
                            owner.heading = heading;
                            owner.mapFragment.invalidateMap();
                        }
                        else {
                            owner.targetHeading = heading;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs about 15 times a second until halted and reads and writes the owner's heading fields
     * directly.
     */
    private static class HeadingSmoother extends Thread {
        private final TrackingController owner;

        HeadingSmoother(TrackingController owner) {
            this.owner = owner;
        }

        /**
         * Volatile so that halt, called from another thread, is seen by the loop.
         */
        private volatile boolean running = true;

        void halt() {
            running = false;
        }

        @Override
        public void run() {
            if (Runtime.getRuntime().availableProcessors() == 1) {
                // On single-core devices the thread runs at priority -1, slightly more favourable
                // than the default 0.
                android.os.Process.setThreadPriority(-1);
            }

            while (running) {
                if (owner.isFixFresh()) {
                    double delta = owner.heading - owner.targetHeading;

                    // Differences of 1 degree or less leave the heading alone; the wrap into
                    // -180..180 picks the shorter way round, so a heading of 350 and a target of
                    // 10 give -20. The heading itself is not wrapped here and can pass 360.
                    if (Math.abs(delta) > 1) {
                        while (delta < -180.0) delta += 360.0;
                        while (delta > 180.0) delta -= 360.0;

                        // ease the shown heading towards the sensor heading
                        double r = Math.abs(delta);

                        if (r > 2.0) {
                            // The step grows with the difference to the power 1.5. Example: a
                            // difference of 18 gives 9 × 3 / 15 = 1.8 degrees, and 8 gives 4 × 2 /
                            // 15 ≈ 0.53; 2 or less gives 0.
                            r = (r / 2) * Math.sqrt(r / 2) * Math.signum(delta) / 15.0;
                        } else {
                            r = 0.0;
                        }

                        // Speeding up in the same direction closes 2/15 of the gap on each step,
                        // while slowing or reversing jumps straight to the new step. Example: from
                        // 0 towards 1.8 the first step is 0.24.
                        if (r < 0.0 && owner.headingVelocity > r) {
                            owner.headingVelocity -= (owner.headingVelocity - r) * 2.0 / 15;
                        } else if (r > 0.0 && owner.headingVelocity < r) {
                            owner.headingVelocity += (r - owner.headingVelocity) * 2.0 / 15;
                        } else {
                            owner.headingVelocity = r;
                        }

                        // A positive difference means the heading is ahead of the target, so
                        // subtracting the velocity moves it back towards the target.
                        r = owner.heading - owner.headingVelocity;

                        if (r != owner.heading) {
                            owner.heading = r;

                            owner.mapFragment.invalidateMap();
                        }
                    }
                }

                // about 15 updates per second
                ThreadUtil.sleep(1000 / 15);
            }
        }
    }

}
