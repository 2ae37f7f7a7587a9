/*
 * Shows a compass that points toward the current navigation target, steering the needle from the
 * accelerometer and magnetometer or from the service's track heading. The service's query text
 * names the target: deliver starts a thread that looks it up as a geocache code, then as a
 * waypoint code, and posts the result to CompassView. startWork and stopWork register and release
 * sensors, satellite positioning and the navigation trail, with the satelliteStarted and
 * navigationStarted flags making each acquire and release happen once. As an Observer of several
 * application stores, update posts each change to the UI thread to refresh distances, errors,
 * target or mode. Menu actions switch mode, cancel or restart navigation and store the mode in
 * settings.
 */
package com.velnefen.velnefen.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cache.db.DatabaseUnavailableException;
import app.cache.model.Geocache;
import app.cache.model.UserProfile;
import app.cache.model.Waypoint;
import app.cache.model2.MailListener;
import app.cache.util.ErrorReporter;
import app.cache.util.SpeedEstimator;
import app.state.ChangeTracker;
import app.state.EmptyState;
import app.state.EmptyStateC;
import app.state.EntryChangeLog;
import app.state.FlagState;
import app.state.ResultState;
import app.state.ViewModeState;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.activities.SettingsActivity;
import com.velnefen.velnefen.views.CompassView;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class CompassFragment extends BaseFragment implements MailListener, Observer {
    private CompassView compassView;
    private boolean satelliteMode;
    /**
     * True while a completed track's error message is shown on the compass view; cleared when that
     * message is hidden.
     */
    private boolean bearingMode;
    /**
     * Reset to false in onResume; while false, the sensor listener and the track updates share the
     * needle, with the minFixInterval check choosing which one applies.
     */
    private boolean bearingSet;
    /**
     * Set to 1000 in onResume and compared with the track writer's currentSpeed(): below it the
     * sensors set the bearing, at or above it the track heading does.
     */
    private long minFixInterval;

    private SensorManager sensorManager;
    private SensorEventListener sensorListener;

    private boolean satelliteStarted;
    private boolean navigationStarted;
    /**
     * Latest accelerometer and magnetometer readings, each filled only by its own sensor's events
     * and combined on every event.
     */
    private final float[] gravityValues = new float[3];
    private final float[] magneticValues = new float[3];
    private final float[] orientationAngles = new float[3];
    /**
     * Holds the 3x3 rotation matrix that SensorManager.getRotationMatrix writes and getOrientation
     * reads.
     */
    private final float[] rotationMatrix = new float[9];
    /**
     * A Surface.ROTATION_* value, refreshed in onResume and onConfigurationChanged, used to
     * correct the sensor yaw.
     */
    private int displayRotation;

    private void stopCompass() {

        MainService service = getService();
        if (service != null) {
            // An empty query keeps the cancelled one as the previous query, which restart restores.
            service.setQuery("", 0);
            // Satellite mode keeps the trail, since switchToSatellite started navigation
            // regardless of any target.
            if (!satelliteMode) {
                stopNavigation();
            }
        }
        // With the query now empty, deliver clears the shown target and the background lookup
        // finds nothing to set.
        deliver(null);
        View view = getView();
        if (view != null) {
            // Allow the screen to turn off again
            view.setKeepScreenOn(false);
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).invalidateMenu();
        }
        compassView.updateVisibility();
    }

    private void showDestination(@NonNull Geocache cache) {
        compassView.setDestination(cache);
    }

    private void showRoute(Waypoint waypoint) {
        compassView.setDestination(waypoint);
    }

    /**
     * Runs on the worker thread started by deliver, so database lookups stay off the UI thread and
     * only view updates are posted back. A geocache match wins over a waypoint with the same code,
     * and an empty query only triggers a redraw.
     */
    private void loadDestination(@NonNull MainService service) {
        try {
            String query = service.getQueryText();
            if (query.length() > 0) {
                Waypoint waypoint;
                Geocache cache = Geocache.findByGcCode(database, query);
                if (cache != null) {
                    getActivity().runOnUiThread(() -> showDestination(cache));
                } else if ((waypoint = Waypoint.findByCode(database, query)) != null) {
                    getActivity().runOnUiThread(() -> showRoute(waypoint));
                }
            }
            // postInvalidate is used because this runs off the UI thread.
            compassView.postInvalidate();
        } catch (Exception e) {
            ErrorReporter.reportException(getActivity(), app, e);
        }
    }

    private void startCompass() {

        MainService service = getService();
        // Navigation and keep-screen-on start only with a target, but deliver below reloads the
        // shown target either way.
        if (service != null && service.hasQueryText()) {
            startNavigation();
            if (settings.isKeepScreen()) {
                View view = getView();
                if (view != null) {
                    view.setKeepScreenOn(true);
                }
            }
        }
        deliver(null);
        compassView.updateVisibility();
    }

    private void switchToCompass() {

        satelliteMode = false;
        // Satellite positioning is released, but the trail stays while a target is set, since
        // distances still need it.
        stopSatellite();
        MainService service = getService();
        if (service != null && !service.hasQueryText()) {
            stopNavigation();
        }
        compassView.refreshAppearance();
    }

    private void switchToSatellite() {

        // startSatellite checks satelliteMode, so the flag must be set before the call or GNSS
        // would not start.
        satelliteMode = true;
        startSatellite();
        startNavigation();
        compassView.reapplyAppearance();
    }

    private void startNavigation() {

        MainService service = getService();
        // navigationStarted stops a second startTrail from being issued before releaseTrail.
        if (service != null && !navigationStarted) {
            service.startTrail();
            navigationStarted = true;
        }
    }

    private void restartNavigation() {

        MainService service = getService();
        if (service != null) {
            service.setTrailPaused(true);
            service.setQuery(service.getPreviousQuery(), service.getPreviousQueryValue());
            startCompass();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).invalidateMenu();
            }
            ViewModeState mapStore = app.getMapStore();
            mapStore.beginChange();
            mapStore.setMode(ViewModeState.ViewMode.Compass);
            mapStore.notifyChanged();
        }
    }

    private void startSatellite() {

        MainService service = getService();
        // GNSS is acquired only in satellite mode and only once until stopSatellite releases it.
        if (service != null && satelliteMode && !satelliteStarted) {
            service.startGnss();
            satelliteStarted = true;
        }
    }

    private void stopNavigation() {

        MainService service = getService();
        if (service != null && navigationStarted) {
            service.releaseTrail();
            navigationStarted = false;
        }
        bearingMode = false;
        if (compassView != null) {
            compassView.hideError();
        }
    }

    private void refreshNavigation() {
        // Clears the target through stopCompass, then tells map-mode observers the mode is
        // Compass.
        stopCompass();
        ViewModeState store = app.getMapStore();
        store.beginChange();
        store.setMode(ViewModeState.ViewMode.Compass);
        store.notifyChanged();
    }

    private void stopSatellite() {

        MainService service = getService();
        if (service != null && satelliteStarted) {
            service.releaseGnss();
            satelliteStarted = false;
        }
    }

    /**
     * Holds the fragment through a weak reference so a registered listener does not keep a
     * destroyed fragment alive; it writes the fragment's private buffers directly.
     */
    private static class CompassSensorListener implements SensorEventListener {

        WeakReference<CompassFragment> fragmentRef;

        CompassSensorListener(CompassFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // do nothing
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            CompassFragment fragment = fragmentRef.get();
            // stopWork and onDestroyView null sensorListener, so events still queued after that
            // are dropped.
            if (fragment != null && !fragment.isUnavailable() && fragment.sensorListener != null) {
                MainService service = fragment.getService();
                // The sensors steer the needle when bearingSet is true, when there is no service
                // or target, or when currentSpeed() is below minFixInterval; for example, with a
                // threshold of 1000 and currentSpeed() 400 this branch runs.
                if (fragment.bearingSet || service == null || !service.hasQueryText() || service.getTrackWriter().currentSpeed() < fragment.minFixInterval) {
                    switch (event.sensor.getType()) {
                        case Sensor.TYPE_ACCELEROMETER:
                            System.arraycopy(event.values, 0, fragment.gravityValues, 0, 3);
                            break;
                        case Sensor.TYPE_MAGNETIC_FIELD:
                            System.arraycopy(event.values, 0, fragment.magneticValues, 0, 3);
                            break;
                    }

                    // getRotationMatrix returns false when the readings can't give a rotation, and
                    // the bearing is then left unchanged.
                    if (SensorManager.getRotationMatrix(fragment.rotationMatrix, null, fragment.gravityValues,
                            fragment.magneticValues)) {

                        // Get current device orientation
                        SensorManager.getOrientation(fragment.rotationMatrix, fragment.orientationAngles);
                        // Azimuth is in radians from -pi to pi, so degrees runs from -180 to 180;
                        // for example -170.26 rounds to -170.5 on the next line.
                        double degrees = Math.toDegrees(fragment.orientationAngles[0]);

                        // Round to half degrees
                        float yaw = Math.round(degrees * 2) / 2.0f;

                        // Correct bearing for screen orientation
                        switch (fragment.displayRotation) {
                            case Surface.ROTATION_90:
                                yaw = yaw + 90;
                                break;
                            case Surface.ROTATION_180:
                                yaw = yaw + 180;
                                break;
                            case Surface.ROTATION_270:
                                yaw = yaw + 270;
                                break;
                            default:
                                // do nothing
                        }
                        // Normalize correction (0..360)
                        yaw = (yaw + 360) % 360;
                        // Example: -170.5 at ROTATION_90 becomes -80.5, which normalizes to 279.5,
                        // and the view receives -279.5 so the dial turns against the device.
                        fragment.compassView.setWantedBearing(-yaw);
                    }
                }
            }
        }
    }

    @Override
    public void stopWork() {
        // Sensors are unregistered and satellite positioning released, while the trail is kept as
        // long as the service still has query text.
        compassView.pause();

        // Unregister motion sensors listener
        if (sensorManager != null && sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorListener = null;
        }
        stopSatellite();
        MainService service = getService();
        if (service != null) {
            if (!service.hasQueryText()) {
                stopNavigation();
            }
        }
        super.stopWork();
    }

    @Override
    public void startWork() {
        super.startWork();
        // Sensors are registered at UI rate. startCompass runs before the mode switch so
        // navigation starts once a target exists, and the switch then starts or stops satellite
        // and trail for the chosen mode.
        compassView.start3();

        // Register for sensor updates
        if (sensorManager != null) {
            sensorListener = new CompassSensorListener(this);
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }
        startCompass();

        if (satelliteMode) {
            switchToSatellite();
        } else {
            switchToCompass();
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).invalidateMenu();
        }
    }

    public long getFixAge() {
        // Returns 0 without a service, which stays below minFixInterval.
        MainService service = getService();
        if (service != null) {
            return service.getTrackWriter().currentSpeed();
        }
        return 0;
    }

    public boolean isSatelliteMode() {
        return satelliteMode;
    }

    @Override
    public void deliver(@Nullable Bundle extras) {
        // Extras are ignored; the shown target is cleared at once and reloaded on a new thread for
        // each call.
        if (isLoaded()) {
            MainService service = getService();
            if (getActivity() != null && service != null) {
                compassView.clearDestination();
                Thread thread = new Thread(() -> loadDestination(service));
                thread.start();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding happens only when onCreateView produced a view holding compassView.
        if (getView() != null) {
            compassView.bindViews(getMainActivity(), this, app, database, settings);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        if (getActivity() != null) {
            displayRotation = getMainActivity().getDisplay().getRotation();
        }
        getContext();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // Without an activity sensorManager stays null, and startWork then registers no
            // sensors.
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        }

        // Observers are added here and removed in onDestroy, so update can fire while there is no
        // view, which is why it checks getView.
        app.getPrimaryStore().addObserver(this);
        app.getWaypointStore().addObserver(this);
        // Register for map mode changed notifications
        app.getMapStore().addObserver(this);
        app.getFilterStore().addObserver(this);
        app.getExportStore().addObserver(this);
        app.getBackupStore().addObserver(this);
        // Any nonzero stored mode means satellite; the menu stores 0 for compass and 1 for
        // satellite.
        if (settings.getCompassMode() != 0) {
            satelliteMode = true;
        } else {
            satelliteMode = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The activity's menu is replaced only while the compass tab is showing.
        if (navigator != null && navigator.isCompassTab()) {
            menu.clear();
            inflater.inflate(R.menu.compass_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void notifyStatus(boolean locked) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // A new CompassView is made for each view; it is added at index 0 so the layout's other
        // children draw on top of it.
        compassView = new CompassView(getContext());
        View view = inflater.inflate(R.layout.compass, container, false);
        RelativeLayout layout = view.findViewById(R.id.view_frame);
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addView(compassView, 0, viewParams);

        return view;
    }

    @Override
    public void onDestroy() {
        // GNSS and trail are released before the observers are detached, and sensorManager is
        // dropped.
        stopSatellite();
        stopNavigation();
        if (app != null) {
            app.getPrimaryStore().deleteObserver(this);
            app.getWaypointStore().deleteObserver(this);
            // Stop observing map mode changes
            app.getMapStore().deleteObserver(this);
            app.getFilterStore().deleteObserver(this);
            app.getExportStore().deleteObserver(this);
            app.getBackupStore().deleteObserver(this);
        }
        sensorManager = null;
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        // compassView is released only when a view was created; sensorListener is dropped so late
        // sensor events are ignored.
        if (getView() != null) {
            if (compassView != null) {
                compassView.release();
            }
            compassView = null;
            sensorListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Before the fragment is ready, items go to the base handling; log items are then tried
        // first through menuHandler.
        if (!isLoaded() || !isReady2()) {
            return super.onOptionsItemSelected(item);
        }
        Geocache destinationCache = compassView.getDestinationCache();
        if (menuHandler.handleLogMenuItem(item, app, database, getMainActivity(), this, destinationCache)) {
            return true;
        }
        int id = item.getItemId();

        if (id == R.id.menu_compass_displaymap) {
            if (destinationCache != null) {
                toolbarHelper.showCacheOnMap(destinationCache);
            }
            return true;

        } else if (id == R.id.menu_compass_gotourl) {
            if (destinationCache != null) {
                // Builds a web address from the cache code and opens it with a VIEW intent.
                String url = "https://coord.info/" + destinationCache.getCode();
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
            return true;

        } else if (id == R.id.menu_compass_cancelnavigation) {
            try {
                // The target id comes from a geocache match first, then a waypoint, and stays 0
                // when neither is found or no service exists.
                int id2 = 0;
                MainService service = getService();
                if (service != null) {
                    Geocache cache = Geocache.findByGcCode(database, service.getQueryText());
                    Waypoint waypoint = Waypoint.findByCode(database, service.getQueryText());
                    id2 = 0;
                    if (cache != null) {
                        id2 = cache.getCacheId();
                    } else if (waypoint != null) {
                        id2 = waypoint.getWpId();
                    }
                }
                // refreshNavigation clears the query before the route load continues with the
                // found id.
                refreshNavigation();
                toolbarHelper.loadRouteContinueAsync(database, id2);
            } catch (Exception e) {
                ErrorReporter.reportExceptionSimple(getActivity(), e);
            }
            return true;

        } else if (id == R.id.menu_compass_restartnavigation) {
            this.restartNavigation();
            return true;

        } else if (id == R.id.menu_compass_show_compass) {
            switchToCompass();
            // Stores 0 so the next onCreate starts in compass mode.
            settings.setCompassMode(0);
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).invalidateMenu();
            }
            return true;

        } else if (id == R.id.menu_compass_show_satellite) {
            // Switching to satellite is allowed only while isSessionLocked() returns true;
            // otherwise the item is reported as unhandled.
            if (!app.isSessionLocked()) {
                return false;
            }
            switchToSatellite();
            settings.setCompassMode(1);
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).invalidateMenu();
            }
            return true;

        } else if (id == R.id.menu_compass_settings) {
            SettingsActivity.start(getContext(), "compass");
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {

        // Before the fragment is ready, only the base class prepares the menu.
        if (!isReady2()) {
            super.onPrepareOptionsMenu(menu);
            return;
        }

        MainService service = getService();
        if (service != null && navigator.isCompassTab()) {
            updateMenu(menu, R.id.menu_compass_settings, true, false);
            // Only the item that switches to the other mode is offered with true flags.
            if (satelliteMode) {
                updateMenu(menu, R.id.menu_compass_show_compass, true, true);
                updateMenu(menu, R.id.menu_compass_show_satellite, false, false);
            } else {
                updateMenu(menu, R.id.menu_compass_show_compass, false, false);
                updateMenu(menu, R.id.menu_compass_show_satellite, true, true);
            }
            // Cancel is offered while a target is set; restart only when there is no target but a
            // previous query exists.
            if (service.hasQueryText()) {
                updateMenu(menu, R.id.menu_compass_cancelnavigation, true, true);
                if (compassView.getDestinationCache() != null) {
                    updateMenu(menu, R.id.menu_compass_displaymap, true, false);
                    UserProfile profile = app.waitForUserProfile();
                    // The visibility argument is true only for a premium profile; a null profile
                    // gives false.
                    updateMenu(menu, R.id.menu_compass_gotourl, profile != null && profile.isPremiumMember(), false);
                }
            } else if (service.getPreviousQuery().length() > 0) {
                updateMenu(menu, R.id.menu_compass_restartnavigation, true, false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.getActivity() != null) {
            displayRotation = getMainActivity().getDisplay().getRotation();
        }
        // Each resume returns the needle to the sensor path until currentSpeed() reaches the
        // threshold.
        bearingSet = false;
        minFixInterval = 1000;
    }

    @Override
    public void update(Observable targetState, final Object changedState) {
        final Activity activity = getActivity();

        // Posted tasks recheck availability because the fragment may be destroyed before they run.
        if (targetState == null || isUnavailable() || getView() == null || activity == null) {
            return;
        }

        if (targetState instanceof ResultState) {
            // Track results matter only while this fragment has started navigation and the state
            // is enabled.
            if (navigationStarted && ((ResultState) targetState).isEnabled()) {
                activity.runOnUiThread(new ChangeTracker.ChangeTask((ResultState) targetState) {

                    @Override
                    public void run() {
                        if (!isUnavailable() && compassView != null) {
                            ResultState track = (ResultState) owner;
                            // A completed track shows its message unless cancelled; while running
                            // it clears any shown message, updates distances and, at or above
                            // minFixInterval, turns the needle to the track heading.
                            if (track.isCompleted()) {
                                if (track.isCancelled()) {
                                    bearingMode = false;
                                    compassView.hideError();
                                } else {
                                    bearingMode = true;
                                    compassView.showError(track.getMessage());
                                }
                            } else {
                                if (bearingMode) {
                                    bearingMode = false;
                                    compassView.hideError();
                                }
                                long time = track.getSize();
                                compassView.updateDistances(time, track.getCode());
                                if (!bearingSet) {
                                    MainService service = getService();
                                    if (service != null) {
                                        SpeedEstimator estimator = service.getTrackWriter();
                                        if (estimator.currentSpeed() >= minFixInterval) {
                                            float cacheBearing = estimator.heading();
                                            compassView.setWantedBearing(-cacheBearing);
                                        }
                                    }
                                }
                            }
                            if (settings.isSatelliteCoords()) {
                                compassView.updateInfo();
                            }
                        }
                    }
                });
            }
        } else if (targetState instanceof FlagState) {
            // The flag is read now, so the posted task uses its value at notification time.
            final boolean flag = ((FlagState) targetState).isFlag();
            activity.runOnUiThread(() -> {
                if (isUnavailable() || compassView == null) {
                    return;
                }
                MainService flagService = getService();
                if (flag && flagService != null) {
                    // Milliseconds become whole seconds: 3500 gives 3 and is shown, while anything
                    // under 1000 gives 0 and shows nothing.
                    int fix = flagService.getTimeToFirstFix() / 1000;
                    if (fix > 0) {
                        // Show time needed to get first position fix
                        String fixTime = getResources().getText(R.string.label_time_to_fix) + " " + fix + "s";
                        ErrorReporter.showErrorString(getActivity(), getView(), fixTime);
                    }
                }
                if (satelliteStarted) {
                    compassView.postInvalidate();
                }
            });
        } else if (targetState instanceof EmptyStateC) {
            // When a change in the snapshot matches the target waypoint's id, navigation is
            // cleared; for an update it is then restarted from the query that stopCompass saved as
            // the previous one.
            activity.runOnUiThread(new ChangeTracker.ChangeTask((EmptyStateC) targetState) {

                @Override
                public void run() {
                    if (!isUnavailable()) {
                        MainService service = getService();
                        if (service != null && service.hasQueryText()) {
                            try {
                                Waypoint waypoint = Waypoint.findByCode(database, service.getQueryText());
                                if (waypoint != null) {
                                    for (ChangeTracker.Change change : snapshot) {
                                        if (change.getPosition() == waypoint.getWpId()) {
                                            refreshNavigation();
                                            if (change.isUpdate()) {
                                                restartNavigation();
                                            }
                                        }
                                    }
                                }
                            } catch (DatabaseUnavailableException e) {
                                ErrorReporter.reportException(getActivity(), app, e);
                            }
                        }
                    }
                }
            });
        } else if (targetState instanceof EntryChangeLog) {
            final EntryChangeLog changeLog = (EntryChangeLog) targetState;
            activity.runOnUiThread(new ChangeTracker.ChangeTask(changeLog) {

                @Override
                public void run() {
                    if (!isUnavailable() && compassView != null) {
                        Geocache destination = compassView.getDestinationCache();
                        if (destination != null) {
                            for (EntryChangeLog.EntryChange entry : changeLog.snapshot()) {
                                // Deleting or updating the target geocache clears navigation;
                                // break stops after the first match so it runs once.
                                if ((entry.isDelete() || entry.isUpdate()) && entry.target.equals(destination)) {
                                    refreshNavigation();
                                    break;
                                }
                            }
                        }
                    }
                }
            });

        } else if (targetState instanceof ViewModeState) {
            activity.runOnUiThread(new ChangeTracker.ChangeTask((ViewModeState) targetState) {
                @Override
                public void run() {
                    if (getActivity() != null && !isUnavailable()) {
                        if (owner instanceof ViewModeState && ((ViewModeState) owner).getMode() != ViewModeState.ViewMode.Compass) {
                            // The mode was switched away from the compass
                            MainService modeService = getService();
                            // With a target the compass restarts, otherwise it stops.
                            if (modeService != null && modeService.hasQueryText()) {
                                startCompass();
                            } else {
                                stopCompass();
                            }
                        }
                    }
                }
            });

        } else if (targetState instanceof EmptyState) {
            // Unlike the other branches this runs on the calling thread, cycling the base class
            // off and on.
            super.deactivate();
            super.activate();
        }
    }

}
