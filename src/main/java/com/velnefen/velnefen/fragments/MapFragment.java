/*
 * Runs the map screen. It builds a map view with a drawing overlay on top, shows info panels for a
 * selected cache, waypoint, coordinate or route, and drives navigation, recording and the options
 * menu through a TrackingController. Requests arrive as bundles through deliver, are looked up in
 * the database on a worker thread, and are posted back to the main thread for display. Worker
 * threads and background tasks load route lengths, related waypoint positions and new waypoints,
 * and some post results only while the selection they started for is still current. Each reloadMap
 * creates a new CountDownLatch, and notifyStatus(true) waits on it until initMapAsync has
 * finished, while observers registered in onCreateView push store changes into the map on the main
 * thread.
 */
package com.velnefen.velnefen.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.cache.model.Geocache;
import app.cache.model.Route;
import app.cache.model.Trail;
import app.cache.model.UserProfile;
import app.cache.model.Waypoint;
import app.cache.model.WayPointType;
import app.cache.model2.MailListener;
import app.cache.util.AddressResolver;
import app.cache.util.BackgroundTask;
import app.cache.util.BitmapLoader;
import app.cache.util.GeoUtils;
import app.cache.util.DateUtils;
import app.cache.util.ErrorReporter;
import app.state.ChangeTracker;
import app.state.EmptyStateC;
import app.state.EntryChangeLog;
import app.state.ImageState;
import app.state.InteractionState;
import app.state.NotifyingObservable;
import app.state.TrackedItemLog;
import app.state.ViewModeState;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.activities.SettingsActivity;
import com.velnefen.velnefen.dialogs.QueryMapDialog;
import com.velnefen.velnefen.dialogs.RouteEditDialog;
import com.velnefen.velnefen.dialogs.RouteListDialog;
import com.velnefen.velnefen.dialogs.WayPointEditDialog;
import com.velnefen.velnefen.dialogs.StyledAlertDialogBuilder;
import com.velnefen.velnefen.map.CacheMapView;
import com.velnefen.velnefen.map.DrawView;
import com.velnefen.velnefen.map.MapDownloader;
import com.velnefen.velnefen.map.MapFileInfo;
import com.velnefen.velnefen.map.MapIndex;
import com.velnefen.velnefen.map.MapViewHost;
import com.velnefen.velnefen.map.PathSource;
import com.velnefen.velnefen.map.TrackingController;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Acts as PathSource and MapViewHost, so the map and overlay call back into it for focus pixels,
 * related points and visibility changes. It also observes several app stores. Selection state
 * lives in selectedCache, selectedWaypoint and focusedId, and clearOverlays resets all three
 * together.
 */
public class MapFragment extends BaseFragment implements PathSource, MapViewHost, MailListener, Observer {

    /**
     * Packed coordinates of points related to the current selection, which the overlay reads
     * through getPoints. Background loaders post their results to the main thread, which appends
     * them to it, and clearOverlays empties it.
     */
    private final ArrayList<Long> routePointIds = new ArrayList<>();
    /**
     * mapView and drawView are both recreated by every reloadMap, so a reference kept across a
     * reload points at a view that has been removed from the frame.
     */
    private CacheMapView mapView;
    private DrawView drawView;
    /**
     * Created once in onCreateView and handed to each new map and overlay, so loaded assets
     * outlive map reloads.
     */
    private BitmapLoader bitmapCache;
    /**
     * Has count 1 until initMapAsync counts it down. reloadMap swaps in a fresh latch, so isReady
     * turns false again during each rebuild.
     */
    private CountDownLatch readyLatch;
    /**
     * Created in onCreateView and shared with both views. It holds the navigation target and the
     * recording, saving and paused state that the menu, panels and follow button read.
     */
    private TrackingController navigationController;
    /**
     * While true, onPrepareOptionsMenu hides every item. notifyStatus(false) resets it to false.
     */
    private boolean optionsMenuLocked;
    /**
     * Packed position of a focused plain coordinate, with 0 meaning none. redrawTiles closes the
     * panels once this position leaves the visible map.
     */
    private long focusedId;
    /**
     * When true, centerMapOnPosition moves or zooms the map with each new position. release clears
     * it, and the follow-me, navigation-view, info-hiding and speed paths set it.
     */
    private boolean followMode;

    // routing
    private Route route;
    /**
     * Read from the direction-up setting on each reloadMap. While recording, it makes the map
     * bearing track the direction to the target.
     */
    private boolean compassRotates;

    // info
    private TextView coordinatesText;
    private TextView altitudeText;
    private TextView accuracyText;
    private TextView distanceText;
    private TextView speedText;
    private TextView timeToTargetText;
    private TextView errorText;
    private TextView zoomInText;
    private View cacheInfoView;
    private View waypointInfoView;
    private View coordinateInfoView;
    private View routeInfoView;

    private ImageView cacheTypeImage;
    private TextView cacheNameText;
    private ImageView cacheSizeImage;
    private ImageView cacheDifficultyImage;
    private ImageView cacheTerrainImage;
    private TextView cacheDistanceText;
    private ImageView waypointCacheTypeImage;
    private TextView waypointCacheNameText;
    private ImageView waypointTypeImage;
    private TextView waypointTypeNameText;
    private TextView waypointDistanceText;
    private TextView waypointLabelDistanceText;
    private TextView waypointCommentText;
    private TextView waypointDescriptionText;
    private ImageView coordTypeImage;
    private TextView coordShortText;
    private TextView coordLongText;
    private TextView routeNameText;
    private TextView routeDistanceText;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton navigateStartButton;
    private ImageButton navigateStopButton;
    private ImageButton editButton;
    private ImageButton deleteButton;
    private ImageButton infoButton;
    private ImageButton routeButton;
    private ImageButton routeAddButton;
    private ImageButton routeDelButton;
    private ImageButton routeCloseButton;
    private ImageButton followMeButton;
    private ImageButton compassButton;

    // animation
    private Animation showAnimation;
    /**
     * Both animations are loaded once in bindViews and shared by every panel that appears or
     * disappears.
     */
    private Animation disappearAnimation;

    // selected
    private Geocache selectedCache;
    /**
     * At most one of selectedCache and selectedWaypoint is non-null, because only onTileLoaded and
     * setMapSettings assign them, each right after clearOverlays has set both to null.
     */
    private Waypoint selectedWaypoint;

    /**
     * Passes a factor of 2 to animateRotation. zoomOutClicked passes the inverse, 0.5.
     */
    private void zoomInClicked(View view) {
        mapView.animateRotation(2d);
    }

    private void zoomOutClicked(View view) {
        mapView.animateRotation(0.5d);
    }

    // ─── Ready state ──────────────────────────────────────────────────────────

    /**
     * Blocks until the map view is fully initialised.
     */
    private void awaitReady() {
        // The loop exists only to retry after an interruption. A null latch returns at once, and a
        // completed await returns without checking again. Because notifyStatus(true) calls this on
        // the main thread, that thread waits until initMapAsync counts the latch down.
        while (readyLatch != null) {
            try {
                readyLatch.await();
                return;
            } catch (InterruptedException ignored) { }
        }
    }

    // ─── Navigation buttons ───────────────────────────────────────────────────

    private void followMeClicked(View view) {
        // Tracking is restarted only when the controller is not saving, so an ongoing save is left
        // alone.
        if (!navigationController.isSaving()) {
            navigationController.restartTracking(true);
        }
        // Follow mode is set before centring, so centerMapOnPosition actually moves the map to the
        // current position.
        followMode = true;
        centerOnNavigation();
        updateFollowButton();
    }

    private void compassClicked(View view) {
        // Resets tilt and bearing to 0. reloadTiles then reads bearing 0 and hides the compass
        // button.
        mapView.setMapTilt(0f);
        mapView.setMapBearing(0d);
        reloadTiles();
        // While recording, follow mode is dropped and the view is fitted to the current position
        // and the target with bearing 0, instead of tracking the position.
        if (navigationController.isRecording()) {
            followMode = false;
            updateFollowButton();
            mapView.zoomToBounds(
                    navigationController.getElapsedTime(),
                    navigationController.getDistance(), 0d);
        }
    }

    /**
     * Updates the route panel and its add and remove buttons from the current route and selection.
     * It does nothing until the map is ready and attached to an activity.
     */
    private void refreshRouteInfo() {
        if (isReady2() && getMainActivity() != null) {
            if (route == null) {
                routeInfoView.setVisibility(View.GONE);
                routeAddButton.setVisibility(View.GONE);
                routeDelButton.setVisibility(View.GONE);
            } else {
                drawView.postInvalidate();
                routeNameText.setText(route.getName());
                routeDistanceText.setText("");
                // The length needs the database, so loadRouteDistance computes it on a worker
                // thread and posts it back. Until then the distance text stays empty.
                new Thread(() -> loadRouteDistance()).start();
                routeInfoView.setVisibility(View.VISIBLE);
                // Remove is offered when the selected cache or waypoint is already on the route,
                // add when it is not, and neither when nothing is selected. Example: a selected
                // cache absent from the route shows only the add button.
                if (selectedCache == null && selectedWaypoint == null) {
                    routeAddButton.setVisibility(View.GONE);
                    routeDelButton.setVisibility(View.GONE);
                } else if (selectedCache != null && route.hasCache(selectedCache)) {
                    routeAddButton.setVisibility(View.GONE);
                    routeDelButton.setVisibility(View.VISIBLE);
                } else if (selectedWaypoint != null && route.hasWaypoint(selectedWaypoint)) {
                    routeAddButton.setVisibility(View.GONE);
                    routeDelButton.setVisibility(View.VISIBLE);
                } else {
                    routeAddButton.setVisibility(View.VISIBLE);
                    routeDelButton.setVisibility(View.GONE);
                }
            }
            drawView.postInvalidate();
        }
    }

    // ─── Info panel click listeners ───────────────────────────────────────────

    private void infoClicked(View view) {
        // Reopens the panel for the navigation target: a cache target goes through onTileLoaded
        // without a bitmap, and a waypoint target through setMapSettings. Both paths clear the
        // previous focus and selection first, then the info button hides itself.
        mapView.clearFocus();
        if (navigationController.getRoute() != null) {
            onTileLoaded(navigationController.getRoute(), null);
        }
        if (navigationController.getTrack() != null) {
            setMapSettings(navigationController.getTrack());
        }
        infoButton.setVisibility(View.GONE);
    }

    /**
     * The task reads the route and selection when it runs, not when the button was pressed.
     */
    private void addRouteItemClicked(View view) {
        if (route != null) {
            new AddToRouteTask(this).execute(this.getMainActivity());
        }
    }

    private void removeRouteItemClicked(View view) {
        if (route != null) {
            // setTrip runs right away with the route object as it is now. The task's background
            // step later clears the overlay, and its post step refreshes the panel.
            new RemoveFromRouteTask(this).execute(this.getMainActivity());
            drawView.setTrip(route, false);
        }
    }

    /**
     * Forgets the route and stores 0 as the last route id, so the closed route is not restored.
     * refreshRouteInfo then hides the panel and both buttons.
     */
    private void closeRouteClicked(View view) {
        route = null;
        settings.setMapLastRouteId(0);
        refreshRouteInfo();
        drawView.clear();
    }

    // ─── Offline maps ─────────────────────────────────────────────────────────

    private void showOfflineMapPrompt(long uid) {
        // Offers offline maps for a position, but only when a context and activity exist and
        // app.isSessionBusy() is true. A position already covered by offline maps leads to
        // showUpdatesFor. Any other position lists the regions returned by getRegionsByTime, or
        // none when there is no map controller.
        Context context = getContext();
        MainActivity mainActivity = getMainActivity();
        if (context != null && mainActivity != null && app.isSessionBusy()) {
            MapIndex map = mainActivity.getMapController();

            if (mapView.isWithinOfflineMaps(uid)) {
                if (map != null) {
                    map.showUpdatesFor(context, uid);
                }
            } else {
                ArrayList<MapFileInfo> regions = map != null
                        ? map.getRegionsByTime(uid) : new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                for (MapFileInfo file : regions) {
                    names.add(file.name + " (" + DateUtils.formatDateTime(file.localSize) + ")");
                }
                String[] selection = names.toArray(new String[0]);
                // The dialog appears only for 1 to 8 regions; with 0 or more than 8 nothing is
                // shown. Row 0 is preselected, and the empty choice listener leaves the checked
                // row to the list view, which downloadSelectedMap reads.
                if (regions.size() >= 1 && regions.size() <= 8) {
                    StyledAlertDialogBuilder b = new StyledAlertDialogBuilder(context);
                    b.setIcon(R.drawable.icon_download);
                    b.setTitle(R.string.label_offlinemaps_not_found);
                    b.setSingleChoiceItems(selection, 0, (dlg, sel) -> { });
                    b.setCancelable(true);
                    b.setNegativeButton(R.string.button_cancel, (dialog, which) -> { });
                    b.setPositiveButton(R.string.button_download, (dialog, which) ->
                            downloadSelectedMap(regions, dialog, which));
                    b.show();
                }
            }
        }
    }

    // ─── Intent handling ──────────────────────────────────────────────────────

    private void handleIntentAction(Bundle args) {
        try {
            // Runs on the worker thread started by deliver. Database lookups happen here, and each
            // display step is posted to the main thread. With args, the action string picks the
            // case. Without args, the service's quick query is resolved instead.
            MainService service = getService();
            if (args != null && service != null) {
                String action = args.getString("action");
                // A missing action means there is nothing to do, for example after a navigate_
                // case cleared it from the same bundle.
                if (action == null) return;
                switch (action) {
                    case "show_cache":
                        Geocache cache = Geocache.fromBundle(database, args);
                        if (cache != null) {
                            getMainActivity().runOnUiThread(() -> showCache(cache));
                        }
                        break;
                    case "show_cache_list":
                        ArrayList<Integer> cacheIds = args.getIntegerArrayList("cache_ids");
                        // Missing or empty id lists, and id lists whose lookup returns no
                        // coordinates, show nothing. This keeps the list non-empty for
                        // showCacheList, which reads its first element.
                        if (cacheIds != null && cacheIds.size() > 0) {
                            ArrayList<Long> cacheList = Geocache.findCoordinates(database, cacheIds);
                            if (cacheList.size() > 0) {
                                getMainActivity().runOnUiThread(() -> showCacheList(cacheList));
                            }
                        }
                        break;
                    case "show_waypoint":
                        Waypoint waypoint = Waypoint.fromBundle(database, args);
                        if (waypoint != null) {
                            getMainActivity().runOnUiThread(() -> showWaypointRoute(waypoint));
                        }
                        break;
                    case "show_coord":
                        // The latitude and longitude ints are packed into the single long the map
                        // uses for every position.
                        long pos = GeoUtils.pack(args.getInt("latitude"), args.getInt("longitude"));
                        String shortText = args.getString("shorttext"), longText = args.getString("longtext");
                        getMainActivity().runOnUiThread(() -> showCoordinate(pos, shortText, longText));
                        break;
                    case "navigate_cache":
                        Geocache cacheItem = Geocache.fromBundle(database, args);
                        // Clearing the action makes a later delivery of this same bundle return
                        // early, so navigation is not started a second time.
                        args.putString("action", null);
                        getMainActivity().runOnUiThread(() -> startNavigationCache(cacheItem));
                        break;
                    case "navigate_waypoint":
                        Waypoint trackItem = Waypoint.fromBundle(database, args);
                        args.putString("action", null);
                        getMainActivity().runOnUiThread(() -> startNavigationWaypoint(trackItem));
                        break;
                    // navigate_coord is accepted but does nothing.
                    case "navigate_coord":
                        break;
                    case "show_trail":
                        int pathId = args.getInt("trail_id");
                        Trail trail = Trail.findById(database, pathId);
                        if (trail != null) {
                            ArrayList<Long> pointIds = trail.loadPointIds(database);
                            // A trail is shown only with at least two points, enough to draw a
                            // path.
                            if (pointIds.size() > 1) {
                                getMainActivity().runOnUiThread(() -> showTrail(pointIds));
                            }
                        }
                        break;
                    case "show_route":
                        Route shownRoute = Route.getRoute(database, args.getInt("route_id"), true);
                        if (shownRoute != null) {
                            getMainActivity().runOnUiThread(() -> showRoute(shownRoute));
                        }
                        break;
                    default:
                        break;
                }
            } else if (service != null) { // quick query
                // Quick query: the text is tried first as a cache code, then as a waypoint code. A
                // match pauses the trail and sets the service query to that item's code and
                // coordinates. Empty text does nothing.
                String queryText = service.getQueryText();
                if (queryText.length() > 0) {
                    Geocache cache = Geocache.findByGcCode(database, queryText);
                    if (cache != null) {
                        service.setTrailPaused(true);
                        service.setQuery(cache.getCode(), cache.getCoordinates());
                    } else {
                        Waypoint waypoint = Waypoint.findByCode(database, queryText);
                        if (waypoint != null) {
                            service.setTrailPaused(true);
                            service.setQuery(waypoint.getCode(), waypoint.getCoordinates());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from a lookup or from posting is reported rather than ending the
            // worker thread.
            ErrorReporter.reportException(getMainActivity(), app, e);
        }
    }

    // ─── UI binding ───────────────────────────────────────────────────────────

    private void setButtonsEnabled(boolean enabled) {
        // Covers every action button except zoom and route close. reloadMap disables them, and
        // notifyStatus(true) enables them again once the map is ready.
        compassButton.setEnabled(enabled);
        followMeButton.setEnabled(enabled);
        navigateStartButton.setEnabled(enabled);
        navigateStopButton.setEnabled(enabled);
        editButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        infoButton.setEnabled(enabled);
        routeButton.setEnabled(enabled);
        routeAddButton.setEnabled(enabled);
        routeDelButton.setEnabled(enabled);
    }

    /**
     * Must run before any method that touches the view fields. The cache, coordinate and route
     * children are looked up inside their panel views, so those panels are bound first.
     */
    private void bindViews(View root) {
        coordinatesText = root.findViewById(R.id.text_coordinates);
        altitudeText = root.findViewById(R.id.text_altitude);
        accuracyText = root.findViewById(R.id.text_accuracy);
        distanceText = root.findViewById(R.id.text_distance);
        speedText = root.findViewById(R.id.text_speed);
        timeToTargetText = root.findViewById(R.id.text_time_to_target);
        errorText = root.findViewById(R.id.text_error);
        zoomInText = root.findViewById(R.id.text_zoomin);
        cacheInfoView = root.findViewById(R.id.cache_info);
        waypointInfoView = root.findViewById(R.id.waypoint_info);
        coordinateInfoView = root.findViewById(R.id.coordinate_info);
        routeInfoView = root.findViewById(R.id.route_info);

        cacheTypeImage = cacheInfoView.findViewById(R.id.cache_type);
        cacheNameText = cacheInfoView.findViewById(R.id.cache_name);
        cacheSizeImage = cacheInfoView.findViewById(R.id.cache_size);
        cacheDifficultyImage = cacheInfoView.findViewById(R.id.cache_difficulty);
        cacheTerrainImage = cacheInfoView.findViewById(R.id.cache_terrain);
        cacheDistanceText = cacheInfoView.findViewById(R.id.cache_distance);

        // These two are looked up from the root view, unlike the other waypoint panel children.
        waypointCacheTypeImage = root.findViewById(R.id.waypoint_cache_type);
        waypointCacheNameText = root.findViewById(R.id.waypoint_cache_name);
        waypointTypeImage = waypointInfoView.findViewById(R.id.waypoint_type);
        waypointTypeNameText = waypointInfoView.findViewById(R.id.waypoint_typename);
        waypointLabelDistanceText = waypointInfoView.findViewById(R.id.waypoint_label_distance);
        waypointDistanceText = waypointInfoView.findViewById(R.id.waypoint_distance);
        waypointCommentText = waypointInfoView.findViewById(R.id.waypoint_comment);
        waypointDescriptionText = waypointInfoView.findViewById(R.id.waypoint_description);

        coordTypeImage = coordinateInfoView.findViewById(R.id.coord_type);
        coordShortText = coordinateInfoView.findViewById(R.id.coord_shorttext);
        coordLongText = coordinateInfoView.findViewById(R.id.coord_longtext);

        routeNameText = routeInfoView.findViewById(R.id.route_name);
        routeDistanceText = routeInfoView.findViewById(R.id.route_distance);

        zoomInButton = root.findViewById(R.id.button_zoomin);
        zoomOutButton = root.findViewById(R.id.button_zoomout);
        navigateStartButton = root.findViewById(R.id.button_navigate_start);
        navigateStopButton = root.findViewById(R.id.button_navigate_stop);
        editButton = root.findViewById(R.id.button_edit);
        deleteButton = root.findViewById(R.id.button_delete);
        infoButton = root.findViewById(R.id.button_info);
        routeButton = root.findViewById(R.id.button_route);
        routeAddButton = root.findViewById(R.id.button_route_add);
        routeDelButton = root.findViewById(R.id.button_route_del);
        routeCloseButton = root.findViewById(R.id.button_route_close);
        followMeButton = root.findViewById(R.id.button_followme);
        compassButton = root.findViewById(R.id.button_compass);

        // Both animations are loaded with the application context.
        showAnimation = AnimationUtils.loadAnimation(app.getApplicationContext(), R.anim.show);
        disappearAnimation = AnimationUtils.loadAnimation(app.getApplicationContext(), R.anim.disappear);
    }

    /**
     * Main-thread part of setOverlayVisible.
     */
    private void setZoomTextVisible(boolean visible) {
        zoomInText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the starting state after onCreateView, with every panel and action button hidden.
     * reloadMap later shows the follow button and, depending on the setting, the coordinates.
     */
    private void hideAllInfo() {
        coordinatesText.setVisibility(View.GONE);
        altitudeText.setVisibility(View.GONE);
        accuracyText.setVisibility(View.GONE);
        distanceText.setVisibility(View.GONE);
        speedText.setVisibility(View.GONE);
        timeToTargetText.setVisibility(View.GONE);
        compassButton.setVisibility(View.GONE);
        followMeButton.setVisibility(View.GONE);
        navigateStartButton.setVisibility(View.GONE);
        navigateStopButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        infoButton.setVisibility(View.GONE);
        routeButton.setVisibility(View.GONE);
        routeAddButton.setVisibility(View.GONE);
        routeDelButton.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        zoomInText.setVisibility(View.GONE);
        cacheInfoView.setVisibility(View.GONE);
        waypointInfoView.setVisibility(View.GONE);
        coordinateInfoView.setVisibility(View.GONE);
        routeInfoView.setVisibility(View.GONE);

    }

    /**
     * Opens the detail page only when a cache is selected; otherwise a tap does nothing.
     */
    private void onCacheInfoClicked(View view) {
        if (selectedCache != null) {
            toolbarHelper.showCacheDetailsFor(selectedCache);
        }
    }

    // ─── Map init ─────────────────────────────────────────────────────────────

    private void reloadMap() {
        // Rebuilds the map stack inside view_frame. A fresh latch is created first, so isReady and
        // awaitReady treat the map as not ready during the rebuild.
        if (getView() != null) {
            readyLatch = new CountDownLatch(1);
            setButtonsEnabled(false);
            RelativeLayout frame = getView().findViewById(R.id.view_frame);
            if (mapView != null) {
                // The old map is paused through notifyStatus(false), which also saves its zoom,
                // centre and corner coordinates to the settings before the view is removed.
                notifyStatus(false);
                frame.removeView(mapView);
            }
            if (drawView != null) {
                frame.removeView(drawView);
            }
            mapView = CacheMapView.create(getContext());
            drawView = new DrawView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Index 0 keeps the map below the overlay at index 1, so routes and points drawn by
            // the overlay appear on top.
            frame.addView(mapView, 0, params);
            frame.addView(drawView, 1, params);
            // Both new views get the shared controller and bitmap cache, and the map also receives
            // the overlay.
            mapView.init(app, navigationController, bitmapCache, this, this, drawView);
            drawView.init(app, this, mapView, navigationController, bitmapCache);
            compassRotates = settings.isMapDirectionUp();
            coordinatesText.setVisibility(settings.isMapCoords() ? View.VISIBLE : View.GONE);
            followMeButton.setVisibility(View.VISIBLE);
            // Layer setup runs off the main thread. initMapAsync counts the latch down when it
            // finishes.
            new Thread(() -> initMapAsync()).start();
        }
    }

    // ─── Route helpers ────────────────────────────────────────────────────────

    private void loadRouteDistance() {
        // Runs on a worker thread and reads the route field at that moment. On failure, the
        // exception message is shown in the distance text instead.
        try {
            final long distance = route.getLength(database);
            getMainActivity().runOnUiThread(() -> showRouteDistance(distance));
        } catch (Exception e) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> routeDistanceText.setText(e.getMessage()));
            }
        }
    }

    // ─── Info panel click handlers ────────────────────────────────────────────

    private void onWaypointInfoClicked(View view) {
        // Opens details only when a waypoint is selected.
        if (selectedWaypoint != null) {
            toolbarHelper.showWaypointDetailFor(selectedWaypoint);
        }
    }

    /**
     * Edits the current route in a dialog, and onRouteEditResult applies the outcome.
     */
    private void onRouteInfoClicked(View view) {
        RouteEditDialog dialog = new RouteEditDialog();
        dialog.show4(this.getMainActivity(), route, dlg -> onRouteEditResult(dialog, dlg));
    }

    // ─── Offline map download ─────────────────────────────────────────────────

    private void downloadSelectedMap(ArrayList<MapFileInfo> regions, DialogInterface dialog, int which) {
        // Reads the checked row, where -1 means none checked and nothing is downloaded. The row
        // position indexes regions directly because the names were built in the same order.
        ListView listView = ((AlertDialog) dialog).getListView();
        int selector = listView.getCheckedItemPosition();
        if (selector >= 0) {
            new MapDownloader(app, regions.get(selector)).execute(getMainActivity());
        }
    }

    // ─── Waypoint route ───────────────────────────────────────────────────────

    private void collectRouteIds(Geocache cache) {
        // Worker-thread step of onTileLoaded. It gathers the packed positions of the cache's
        // waypoints, leaving out any at the cache's own position.
        try {
            ArrayList<Long> ids = new ArrayList<>();
            ArrayList<Waypoint> waypoints = cache.getWaypoints(database);
            for (Waypoint wp : waypoints) {
                // Positions are compared as packed longs, so only an exact match is skipped.
                if (wp.getCoordinates() != cache.getCoordinates()) {
                    ids.add(wp.getCoordinates());
                }
            }
            Activity activity = getMainActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // If another selection replaced this cache object before the post ran, the
                    // results are dropped. Example: select cache A, then cache B before A's
                    // waypoints load; A's points are then ignored.
                    if (selectedCache == cache) {
                        routePointIds.addAll(ids);
                    }
                });
            }
        } catch (Exception e) {
            ErrorReporter.reportException(getMainActivity(), app, e);
        }
    }

    // ─── Async init ───────────────────────────────────────────────────────────

    private void initMapAsync() {
        // Runs on the worker thread started by reloadMap. The countdown comes last, so waiters in
        // awaitReady resume only after all three setup calls.
        mapView.onLayersReady();
        navigationController.onReleased();
        drawView.release();
        readyLatch.countDown();
    }

    // ─── Waypoint route ───────────────────────────────────────────────────────

    private void loadWaypointRoute(int cacheId, Waypoint destWaypoint) {
        try {
            // Worker-thread step of setMapSettings for a waypoint with a parent cache. It collects
            // the cache position first, then the other waypoints' positions, skipping the shown
            // waypoint and any at the cache position.
            Geocache cache = Geocache.findById(database, cacheId);
            if (cache != null) {
                ArrayList<Long> ids = new ArrayList<>();
                ids.add(cache.getCoordinates());
                ArrayList<Waypoint> waypoints = cache.getWaypoints(database);
                for (Waypoint wp : waypoints) {
                    if (!wp.equals(destWaypoint) && wp.getCoordinates() != cache.getCoordinates()) {
                        ids.add(wp.getCoordinates());
                    }
                }
                getMainActivity().runOnUiThread(() -> {
                    // Points are added only if the same waypoint object is still selected, but the
                    // parent cache row is filled either way.
                    if (selectedWaypoint == destWaypoint) {
                        routePointIds.addAll(ids);
                    }
                    showCacheWaypoint(cache);
                });
            }
        } catch (Exception e) {
            ErrorReporter.reportException(getMainActivity(), app, e);
        }
    }

    // ─── Cache display ────────────────────────────────────────────────────────

    private void showCache(Geocache cache) {
        // Offers offline maps, stops following, opens the cache panel and moves the map, in that
        // order. With follow mode off, centerMapOnPosition no longer pulls the map back to the
        // current position.
        showOfflineMapPrompt(cache.getCoordinates());
        this.release();
        this.onTileLoaded(cache, null);
        mapView.moveTo(cache.getCoordinates(), 0, true);
    }

    /**
     * A changed route list first drops the current route and resets the stored id. A selected
     * route is stored as the last route. In both branches the overlay shows whatever the dialog
     * returns as the selected route.
     */
    private void onRouteListResult(RouteListDialog dialog, DialogInterface dlg) {
        if (dialog.isChanged()) {
            route = null;
            if (settings != null) {
                settings.setMapLastRouteId(0);
            }
            drawView.clear();
        }
        if (dialog.isRouteSelected()) {
            route = dialog.getSelectedRoute();
            if (settings != null && route != null) {
                settings.setMapLastRouteId(route.getId());
            }
            drawView.setTrip(route, true);
        } else {
            route = dialog.getSelectedRoute();
            drawView.setTrip(route, true);
        }
        refreshRouteInfo();
    }

    /**
     * Shows a route requested by intent and stores its id as the last route.
     */
    private void showRoute(Route shown) {
        route = shown;
        settings.setMapLastRouteId(shown.getId());
        drawView.setTrip(shown, true);
        refreshRouteInfo();
    }

    /**
     * Expects a non-empty list, as handleIntentAction guarantees. The first position drives the
     * offline map prompt, then overlays are cleared before the map selects tiles for all
     * positions.
     */
    private void showCacheList(ArrayList<Long> cacheList) {
        showOfflineMapPrompt(cacheList.get(0));
        this.release();
        clearOverlays();
        mapView.onTilesSelected(cacheList, 0);
    }

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    private void refreshMapOnUpdate() {
        // Performs a full map rebuild. The resume is queued on the view 100 ms later, and
        // notifyStatus(true) then waits for the new latch before touching the map.
        reloadMap();
        if (getView() != null) {
            getView().postDelayed(() -> resumeMap(), 100);
        }
    }

    /**
     * A saved route, new or existing, replaces the current one. A deleted route is dropped and the
     * stored id reset to 0. Any other outcome changes nothing.
     */
    private void onRouteEditResult(RouteEditDialog dialog, DialogInterface dlg) {
        if (dialog.isSavedNew() || dialog.isSavedExisting()) {
            route = dialog.getRoute();
            drawView.setTrip(route, false);
            refreshRouteInfo();
        } else if (dialog.isDeleted()) {
            route = null;
            if (settings != null) {
                settings.setMapLastRouteId(0);
            }
            drawView.clear();
            refreshRouteInfo();
        }
    }

    /**
     * Refreshes caches and map only once ready; a call before that is skipped.
     */
    private void redrawMapOverlays() {
        if (isReady2()) {
            mapView.refreshCaches();
            mapView.refreshMap();
        }
    }

    /**
     * Fills the parent cache row of the waypoint panel, which setMapSettings hides until this
     * runs.
     */
    private void showCacheWaypoint(Geocache item) {
        waypointCacheTypeImage.setImageResource(item.getType().getSmallIconRes());
        waypointCacheNameText.setText(item.getName());
        waypointCacheTypeImage.setVisibility(View.VISIBLE);
        waypointCacheNameText.setVisibility(View.VISIBLE);
    }

    // ─── Compass visibility ───────────────────────────────────────────────────

    private void updateCompassVisibility(double scale) {
        // The argument is a bearing, so the compass button hides only at exactly 0 degrees; 0.5
        // degrees still shows it.
        if (scale == 0) {
            compassButton.setVisibility(View.GONE);
        } else {
            compassButton.setVisibility(View.VISIBLE);
        }
    }

    // ─── Follow button visibility ─────────────────────────────────────────────

    private void updateFollowButton() {
        // The button shows when the controller is not saving, when recording without following, or
        // when not recording and the map is not near the current position. Example: saving and
        // recording with follow mode on hides it.
        boolean saving = navigationController.isSaving();
        boolean recording = navigationController.isRecording();

        if (!saving || (recording && !followMode) || (!recording && !mapView.isNearFocus(navigationController.getElapsedTime()))) {
            followMeButton.setVisibility(View.VISIBLE);
        } else {
            followMeButton.setVisibility(View.GONE);
        }
    }

    // ─── Route distance display ───────────────────────────────────────────────

    private void showRouteDistance(long distance) {
        // Formats the length in the user's distance unit. It runs on the main thread after
        // loadRouteDistance.
        routeDistanceText.setText(DateUtils.formatDistance(distance, settings.getDistanceUnit()));
    }

    /**
     * Each listener delegates to a private handler. The route button gets no click listener here.
     */
    private void bindButtonListeners() {
        zoomInButton.setOnClickListener(view -> zoomInClicked(view));
        zoomOutButton.setOnClickListener(view -> zoomOutClicked(view));
        followMeButton.setOnClickListener(view -> followMeClicked(view));
        compassButton.setOnClickListener(view -> compassClicked(view));
        infoButton.setOnClickListener(view -> infoClicked(view));
        routeAddButton.setOnClickListener(view -> addRouteItemClicked(view));
        routeDelButton.setOnClickListener(view -> removeRouteItemClicked(view));
        routeCloseButton.setOnClickListener(view -> closeRouteClicked(view));
    }

    /**
     * Stops following, opens the waypoint panel, then moves the map to the waypoint.
     */
    private void showWaypointRoute(Waypoint waypoint) {
        this.release();
        setMapSettings(waypoint);
        mapView.moveTo(waypoint.getCoordinates(), 0, true);
    }

    // ─── Map lifecycle ────────────────────────────────────────────────────────

    private void resumeMap() {
        // Delayed step of refreshMapOnUpdate.
        notifyStatus(true);
    }

    private void bindInfoClickListeners() {
        cacheInfoView.setOnClickListener(view -> onCacheInfoClicked(view));
        waypointInfoView.setOnClickListener(view -> onWaypointInfoClicked(view));
        routeInfoView.setOnClickListener(view -> onRouteInfoClicked(view));
    }

    /**
     * Same sequence as showCache, for a bare coordinate with its two texts.
     */
    private void showCoordinate(long pos, String shortText, String longText) {
        showOfflineMapPrompt(pos);
        this.release();
        showCoordinateInfo(pos, shortText, longText);
        mapView.moveTo(pos, 0, true);
    }

    /**
     * clearOverlays resets focusedId to 0, so it must run before focusedId is set. Afterwards,
     * redrawTiles can close this panel once the coordinate scrolls out of view.
     */
    private void showCoordinateInfo(long pos, String shortText, String longText) {
        clearOverlays();
        focusedId = pos;
        mapView.setFocus(pos);
        coordTypeImage.setImageResource(R.drawable.pointer_user);
        coordShortText.setText(shortText);
        coordLongText.setText(longText);
        coordinateInfoView.setAnimation(showAnimation);
        coordinateInfoView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the controller's getElapsedTime value as the position, the same value onTileLoaded and
     * setMapSettings pass to updateDistance.
     */
    private void centerOnNavigation() {
        centerMapOnPosition(navigationController.getElapsedTime());
    }

    /**
     * Removes the map focus, sets the cache as the navigation route and rebuilds the menu so the
     * navigation items update.
     */
    private void startNavigationCache(Geocache cache) {
        mapView.removeFocus();
        navigationController.setRoute(cache);
        invalidateMenu();
    }

    /**
     * Updates map, selection and compass for a new current position.
     *
     * @param pos the current position
     */
    public void centerMapOnPosition(long pos) {
        // getDistance supplies the target position used for the bearing and for the zoom bounds.
        long target = navigationController.getDistance();
        boolean recording = navigationController.isRecording();
        double bearing;

        // The bearing follows the target only while recording with a direction-up map; subtracting
        // from 360 turns the direction to the target toward the top. Example: a target at 90
        // degrees gives a map bearing of 270.
        if (recording && compassRotates) {
            bearing = 360.0f - GeoUtils.bearingDegrees(pos, target);
        } else {
            bearing = mapView.getMapBearing();
        }
        // Without follow mode the map stays where it is, and only the overlay, distances and
        // compass update.
        if (followMode) {
            if (recording) {
                mapView.zoomToBounds(pos, target, bearing);
            } else {
                mapView.moveTo(pos, bearing, false);
            }
        }
        drawView.invalidate();

        if (selectedCache != null) {
            selectedCache.updateDistance(pos);
        }
        if (selectedWaypoint != null) {
            selectedWaypoint.updateDistance(pos);
        }
        // Compass visibility uses the bearing just chosen, so it hides only when that bearing is
        // exactly 0.
        updateCompassVisibility(bearing);

        // While paused, the lap list is redrawn as the focus path on each position update.
        if (navigationController.isPaused()) {
            ArrayList<Long> lapTimes = navigationController.getLapTimes();
            if (lapTimes != null) {
                mapView.showFocusPath(lapTimes);
            }
        }
    }

    /**
     * Waypoint counterpart of startNavigationCache, which sets the waypoint as the navigation
     * track.
     */
    private void startNavigationWaypoint(Waypoint waypoint) {
        mapView.removeFocus();
        navigationController.setTrack(waypoint);
        invalidateMenu();
    }

    /**
     * Shows the list of routes.
     */
    private void showRouteList() {
        // Does nothing without an open session.
        if (!app.isSessionOpen()) {
            return;
        }
        RouteListDialog dialog = new RouteListDialog();
        dialog.showRouteList(this.getMainActivity(), dlg -> onRouteListResult(dialog, dlg));
    }

    /**
     * Replaces overlays with the trail: follow mode stops, the path is drawn, and the map selects
     * tiles for all its points.
     */
    private void showTrail(ArrayList<Long> pointIds) {
        clearOverlays();
        release();
        mapView.showFocusPath(pointIds);
        mapView.onTilesSelected(pointIds, 0);
        invalidateMenu();
    }

    // ─── Info panel values ────────────────────────────────────────────────────

    /**
     * Sets the distance text.
     *
     * @param text the new distance text
     */
    public void setDistanceText(String text) {
        distanceText.setText(text);
    }

    /**
     * Shows the estimated time to target, or hides it when zero.
     *
     * @param timeToTarget clock time at which the target is reached
     */
    public void setTimeToTarget(long timeToTarget) {
        // The argument is a clock time, so the remaining time shown is its difference from now.
        // Example: now plus 90000 ms formats a 90000 ms duration; 0 hides the text.
        if (timeToTarget != 0) {
            timeToTargetText.setText(DateUtils.formatDuration(timeToTarget - System.currentTimeMillis()));
            timeToTargetText.setVisibility(View.VISIBLE);
        } else {
            timeToTargetText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the current speed; a negative speed clears the text.
     *
     * @param speed current speed
     * @param good  whether the text is shown in the normal color
     */
    public void setSpeedText(long speed, boolean good) {
        // A negative speed means no value: the text is emptied but stays visible.
        if (speed >= 0) {
            speedText.setText(DateUtils.formatSpeed(speed, settings.getSpeedUnit()));
        } else {
            speedText.setText("");
        }
        // White for good, otherwise the fixed ARGB color 0xFFFFC000. The same pair is used for the
        // coordinate, accuracy and altitude texts.
        speedText.setTextColor(good ? Color.WHITE : 0xFFFFC000);
    }

    /**
     * Hides the navigation info elements.
     */
    public void hideInfoPanels() {
        distanceText.setVisibility(View.GONE);
        speedText.setVisibility(View.GONE);
        timeToTargetText.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        infoButton.setVisibility(View.GONE);
        // Besides hiding the panels, this turns follow mode on and then refreshes the menu and the
        // follow button.
        followMode = true;
        invalidateMenu();
        updateFollowButton();
    }

    /**
     * Hides the values part of speed info.
     */
    public void hideSpeedInfo() {
        speedText.setVisibility(View.GONE);
        accuracyText.setVisibility(View.GONE);
        altitudeText.setVisibility(View.GONE);
        // The follow button is recomputed after the speed values are hidden.
        updateFollowButton();
    }

    /**
     * Hides the error text.
     */
    public void hideErrorText() {
        errorText.setVisibility(View.GONE);
    }

    /**
     * Returns true when delayed load is over.
     *
     * @return true if ready
     */
    @Override
    public boolean isReady() {
        // Both conditions are needed: the latch marks the end of the reload, and the map reports
        // its own initialisation. Requires onCreateView to have created the latch and reloadMap
        // the map view.
        return readyLatch.getCount() == 0 && mapView.isInitialized();
    }

    /**
     * Handles the given arguments in the background.
     *
     * @param args to handle
     */
    @Override
    public void deliver(Bundle args) {
        // Ignored until the fragment is loaded and has an activity. handleIntentAction then runs
        // on a new thread, so database work stays off the caller's thread.
        if (isLoaded() && getMainActivity() != null) {
            new Thread(() -> handleIntentAction(args)).start();
        }
    }

    /**
     * Informs fragment that MapView is on-screen or off-screen.
     *
     * @param status on-screen if true or off-screen if false
     */
    @Override
    public void notifyStatus(boolean status) {
        if (status) {
            // Waits for the latch first, so resuming never touches a half-built map. A map that is
            // not yet initialised is started and awaited before the buttons are enabled.
            awaitReady();
            if (!mapView.isInitialized()) {
                mapView.onStart();
                mapView.awaitInitialized();
            }
            setButtonsEnabled(true);
            mapView.onResume();
            // The controller gets the display rotation before its sensors start.
            if (getMainActivity() != null && getMainActivity().getWindowManager() != null) {
                this.navigationController.setScreenRotation(getMainActivity().getDisplay().getRotation());
            }
            navigationController.startSensors();
            if (navigationController.isPaused()) {
                ArrayList<Long> lapTimes = navigationController.getLapTimes();
                if (lapTimes != null) {
                    mapView.showFocusPath(lapTimes);
                }
            }
        } else {
            // Off-screen: unlocks the menu, pauses the map and sensors, then stores the zoom, the
            // centre, and the coordinates at pixel 0,0 and at the far corner.
            optionsMenuLocked = false;
            mapView.onPause();
            navigationController.stopSensors();
            settings.setMapLastZoom(mapView.getZoomLevel());
            settings.setMapLastCoord(mapView.getCenterCoordinate());
            settings.setMapLastTopLeft(mapView.getCoordinateAt(0, 0));
            settings.setMapLastBottomRightCoord(mapView.getCoordinateAt(mapView.getHeight(), mapView.getWidth()));
        }
    }

    /**
     * Sets visibility for zoom in notice.
     *
     * @param visible whether it will be visible
     */
    @Override
    public void setOverlayVisible(boolean visible) {
        // May be called from another thread, so the change is posted to the main thread. It is
        // skipped when there is no activity.
        if (getMainActivity() != null) {
            getMainActivity().runOnUiThread(() -> setZoomTextVisible(visible));
        }
    }

    /**
     * Returns the screen pixels of the focused point.
     */
    @Override
    public Pair<Float, Float> getCenter() {
        // Pixels are recomputed from the map's current focus on every call.
        return mapView.getFocusPixels();
    }

    /**
     * Removes overlays after dismissing focused info windows.
     */
    @Override
    public void clearOverlays() {
        // Central reset used before any new selection. It clears the map focus and related points,
        // and hides each open panel.
        mapView.clearFocus();
        routePointIds.clear();
        if (cacheInfoView.getVisibility() == View.VISIBLE) {
            cacheInfoView.startAnimation(disappearAnimation);
            cacheInfoView.setVisibility(View.GONE);
        }
        if (waypointInfoView.getVisibility() == View.VISIBLE) {
            waypointInfoView.startAnimation(disappearAnimation);
            waypointInfoView.setVisibility(View.GONE);
        }
        if (coordinateInfoView.getVisibility() == View.VISIBLE) {
            coordinateInfoView.setAnimation(showAnimation);
            coordinateInfoView.setVisibility(View.GONE);
        }
        // While recording, closing a selected item's panel shows the info button, through which
        // infoClicked reopens the navigation target.
        if (this.navigationController.isRecording() && (selectedCache != null || selectedWaypoint != null)) {
            infoButton.setVisibility(View.VISIBLE);
        }
        // The selection is reset only after the info button check, which needs the old values.
        selectedCache = null;
        selectedWaypoint = null;
        focusedId = 0;
        refreshRouteInfo();
        invalidateMenu();
    }

    /**
     * Opens the cache panel. It clears the old selection, focuses the cache, updates its distance
     * from the current position, and starts collecting its waypoint positions in the background.
     * It then fills the icons and texts and shows the panel. A null bitmap falls back to the cache
     * type icon.
     */
    @Override
    public void onTileLoaded(Geocache cache, Bitmap bitmap) {
        clearOverlays();
        selectedCache = cache;
        mapView.setFocus(cache.getCoordinates());
        cache.updateDistance(navigationController.getElapsedTime());
        new Thread(() -> collectRouteIds(cache)).start();
        if (bitmap == null) {
            cacheTypeImage.setImageResource(cache.getType().getSmallIconRes());
        } else {
            cacheTypeImage.setImageBitmap(bitmap);
        }
        cacheNameText.setText(cache.getName());
        cacheSizeImage.setImageResource(cache.getSize().getIconRes());
        cacheDifficultyImage.setImageResource(cache.getDifficulty().getDrawableResId());
        cacheTerrainImage.setImageResource(cache.getTerrain().getDrawableRes());
        // The distance row appears only when the cache has a distance.
        if (cache.hasDistance()) {
            cacheDistanceText.setVisibility(View.VISIBLE);
            cacheDistanceText.setText(cache.getDistanceText());
        } else {
            cacheDistanceText.setVisibility(View.GONE);
        }
        cacheInfoView.startAnimation(showAnimation);
        cacheInfoView.setVisibility(View.VISIBLE);
        // The toolbar is pointed at this cache's detail page, with false passed as the flag.
        toolbarHelper.showCacheDetailPage(cache.getCacheId(), false);
        refreshRouteInfo();
        invalidateMenu();
    }

    /**
     * Dismisses the info panels once the focused point has left the visible map.
     */
    @Override
    public void redrawTiles() {
        // Returns early only if each focused item is either absent or still visible; any one
        // off-screen clears everything. Example: no cache, a visible waypoint and focusedId 0 keep
        // the panels open.
        if (selectedCache == null || mapView.isCoordinateVisible(selectedCache.getCoordinates())) {
            if (selectedWaypoint == null || mapView.isCoordinateVisible(selectedWaypoint.getCoordinates())) {
                if (focusedId == 0 || mapView.isCoordinateVisible(focusedId)) {
                    return;
                }
            }
        }
        clearOverlays();
    }

    /**
     * Returns the screen pixels of the points related to the selection.
     */
    @Override
    public ArrayList<Pair<Float, Float>> getPoints() {
        // Converts each stored packed position to screen pixels on every call, so the points
        // follow panning and zooming. An empty list yields no points.
        ArrayList<Pair<Float, Float>> pointList = new ArrayList<>();
        for (long point : routePointIds) {
            pointList.add(mapView.getScreenPixels(point));
        }
        return pointList;
    }

    @Override
    public void reloadTiles() {
        // Only re-evaluates compass visibility from the current bearing.
        updateCompassVisibility(mapView.getMapBearing());
    }

    /**
     * Returns point screen coordinates.
     *
     * @param pos to get coordinates for
     * @return x, y coordinates in screen space
     */
    @Override
    public Pair<Float, Float> getPointAt(long pos) {
        return mapView.getScreenPixels(pos);
    }

    /**
     * Returns the current map bearing.
     */
    @Override
    public double getScale() {
        // Returns the map bearing, the same value reloadTiles passes to updateCompassVisibility.
        return mapView.getMapBearing();
    }

    /**
     * Asks the activity to rebuild its menu, which leads to onPrepareOptionsMenu reading the
     * current selection. It is skipped without an activity.
     */
    public void invalidateMenu() {
        if (getMainActivity() != null) {
            getMainActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Shows the info panel for the given waypoint and focuses it on the map.
     *
     * @param waypoint to use
     */
    @Override
    public void setMapSettings(Waypoint waypoint) {
        // clearOverlays must run first, because it sets to null the selection that the next line
        // assigns.
        clearOverlays();
        selectedWaypoint = waypoint;
        mapView.setFocus(waypoint.getCoordinates());
        waypoint.updateDistance(navigationController.getElapsedTime());
        String iconPath = waypoint.getIcon();
        // A null icon path uses the type's icon. A path is loaded as a scaled asset, falling back
        // to the type icon when the result is null; an exception is reported and leaves the image
        // unchanged.
        if (iconPath == null) {
            waypointTypeImage.setImageResource(waypoint.getWptype().getIconResource());
        } else { // try from cache
            try {
                Bitmap bitmap = bitmapCache.getScaledAsset(getMainActivity(), WayPointType.iconPath(iconPath), 1);
                if (bitmap == null) {
                    waypointTypeImage.setImageResource(waypoint.getWptype().getIconResource());
                } else {
                    waypointTypeImage.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                ErrorReporter.reportException(getMainActivity(), app, e);
            }
        }
        // User-type waypoints show their description as the title and hide the separate
        // description row. Other types show the type name, and the description only when it is
        // non-empty.
        if (waypoint.getWptype().isUserType()) {
            waypointTypeNameText.setText(waypoint.getDescription());
            waypointDescriptionText.setVisibility(View.GONE);
        } else {
            waypointTypeNameText.setText(waypoint.getWptype().getType());
            if (waypoint.getDescription().length() > 0) {
                waypointDescriptionText.setVisibility(View.VISIBLE);
                waypointDescriptionText.setText(waypoint.getDescription());
            } else {
                waypointDescriptionText.setVisibility(View.GONE);
            }
        }

        // Distance and its label show or hide together, depending on whether the waypoint has a
        // distance.
        if (waypoint.hasDistance()) {
            waypointLabelDistanceText.setVisibility(View.VISIBLE);
            waypointDistanceText.setVisibility(View.VISIBLE);
            waypointDistanceText.setText(waypoint.getDistanceText());
        } else {
            waypointLabelDistanceText.setVisibility(View.GONE);
            waypointDistanceText.setVisibility(View.GONE);
        }

        if (waypoint.getComment().length() > 0) {
            waypointCommentText.setVisibility(View.VISIBLE);
            waypointCommentText.setText(waypoint.getComment());
        } else {
            waypointCommentText.setVisibility(View.GONE);
        }
        // The parent cache row stays hidden until loadWaypointRoute posts showCacheWaypoint. A
        // cacheId of 0 means no parent, so the row stays hidden.
        waypointCacheTypeImage.setVisibility(View.GONE);
        waypointCacheNameText.setVisibility(View.GONE);
        int cacheId = waypoint.getCacheId();
        if (cacheId != 0 && getMainActivity() != null) {
            new Thread(() -> loadWaypointRoute(cacheId, waypoint)).start();
        }
        waypointInfoView.startAnimation(showAnimation);
        waypointInfoView.setVisibility(View.VISIBLE);
        refreshRouteInfo();
        invalidateMenu();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Acts only when the view exists and the activity is a MainActivity: it builds the map,
        // handles the fragment arguments, and schedules an update check.
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            if (getMainActivity() instanceof MainActivity) {
                reloadMap();
                deliver(getArguments());
                // The Timer thread only posts the check, which runs on the main thread 10000 ms
                // later. It is skipped if the fragment has lost its activity by then.
                new Timer().schedule(new TimerTask() {
                    private void showUpdatesPrompt() {
                        getMainActivity().getMapController().checkForUpdates(getContext());
                    }

                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> showUpdatesPrompt());
                        }
                    }
                }, 10000);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        // The display rotation is passed to the controller before the superclass handles the
        // change.
        if (getMainActivity() != null && getMainActivity().getWindowManager() != null) {
            this.navigationController.setScreenRotation(getMainActivity().getDisplay().getRotation());
        }
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The map menu replaces the existing items only when the navigator reports the map tab.
        if (getMainActivity() != null && navigator != null && navigator.isMapTab()) {
            menu.clear();
            inflater.inflate(R.menu.map_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @NonNull Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.map, container, false);

        (navigationController = new TrackingController()).init(app, this);
        // The controller, bitmap cache and latch must exist before reloadMap, which
        // onActivityCreated calls later.
        bitmapCache = new BitmapLoader();
        readyLatch = new CountDownLatch(1);
        // Views are bound before hideAllInfo and the listeners, which all use the bound fields.
        bindViews(view);
        hideAllInfo();
        bindButtonListeners();
        bindInfoClickListeners();
        // The fragment observes six stores, while the filter store notifies the controller
        // instead. onDestroy removes the same seven registrations.
        app.getSharingStore().addObserver(this);
        app.getImageStore().addObserver(this);
        app.getCacheCodeStore().addObserver(this);
        app.getPrimaryStore().addObserver(this);
        app.getFileStore().addObserver(this);
        app.getWaypointStore().addObserver(this);
        app.getFilterStore().addObserver(this.navigationController);

        return view;
    }

    @Override
    public void onDestroy() {
        // Mirrors the registrations made in onCreateView, so the stores stop calling this
        // fragment.
        app.getSharingStore().deleteObserver(this);
        app.getImageStore().deleteObserver(this);
        app.getCacheCodeStore().deleteObserver(this);
        app.getPrimaryStore().deleteObserver(this);
        app.getFileStore().deleteObserver(this);
        app.getWaypointStore().deleteObserver(this);
        app.getFilterStore().deleteObserver(this.navigationController);
        super.onDestroy();
    }

    // ─── Options menu ─────────────────────────────────────────────────────────

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The log menu handler gets the first try. When it handles the item, or when the handler
        // or activity is missing, the method returns true at the end. Otherwise the map items
        // below are handled, and unknown ids and failures return false.
        if (menuHandler != null && getMainActivity() != null
                && !menuHandler.handleLogMenuItem(item, app, database, getMainActivity(), this, selectedCache)) {
            try {
                if (getService() != null && getMainActivity() != null) {
                    switch (item.getItemId()) {
                        case R.id.menu_map_cancelnavigation:
                            Geocache cache = navigationController.getRoute();
                            Waypoint waypoint = this.navigationController.getTrack();
                            // The route continues from the cache target, else from the waypoint
                            // target; 0 when there is neither.
                            int navigationId = cache != null ? cache.getCacheId() : (waypoint != null ? waypoint.getWpId() : 0);
                            // The target ids are read before clearRoute removes the target. The
                            // continuation is then loaded for that id, which is 0 when there was
                            // no target.
                            navigationController.clearRoute();
                            drawView.invalidate();
                            mapView.refreshMap();
                            toolbarHelper.loadRouteContinueAsync(database, navigationId);
                            invalidateMenu();
                            return true;
                        case R.id.menu_map_navigate:
                            // Navigates to the selected cache, or else the selected waypoint, then
                            // switches the view mode store to Map between beginChange and
                            // notifyChanged.
                            mapView.removeFocus();
                            if (selectedCache != null) {
                                navigationController.setRoute(selectedCache);
                            } else if (selectedWaypoint != null) {
                                navigationController.setTrack(selectedWaypoint);
                            }
                            invalidateMenu();
                            ViewModeState viewState = app.getMapStore();
                            viewState.beginChange();
                            viewState.setMode(ViewModeState.ViewMode.Map);
                            viewState.notifyChanged();
                            return true;
                        case R.id.menu_map_recordstart:
                            // Recording needs a valid session; otherwise the item is reported as
                            // unhandled.
                            if (!app.isSessionValid()) {
                                return false;
                            }
                            this.navigationController.startRecording();
                            return true;
                        case R.id.menu_map_recordstop:
                            this.navigationController.stopRecording();
                            return true;
                        // The search parent item and the cache search both break out of the
                        // switch, and the method then returns true.
                        case R.id.menu_map_search:
                            break;
                        case R.id.menu_map_search_caches:
                            if (getMainActivity() instanceof MainActivity) {
                                ((MainActivity) getMainActivity()).searchCaches(true);
                            }
                            break;
                        case R.id.menu_map_search_places:
                            if (getMainActivity() instanceof MainActivity) {
                                ((MainActivity) getMainActivity()).searchPlaces(true);
                            }
                            return true;
                        case R.id.menu_map_search_pointradius:
                            // The map centre and radius, or the map's two corners, seed the query
                            // dialog.
                            new QueryMapDialog().setupPointRadius(getMainActivity(), mapView.getCenterCoordinate(), mapView.getRadius());
                            return true;
                        case R.id.menu_map_search_viewport:
                            new QueryMapDialog().setupViewport(getMainActivity(), mapView.getTopLeftCoordinate(), mapView.getBottomRightCoordinate());
                            return true;
                        case R.id.menu_map_editwaypoint:
                            // Editing needs a selected waypoint, and follow mode stops before the
                            // dialog receives the map centre.
                            if (selectedWaypoint != null) {
                                release();
                                new WayPointEditDialog().initialize(getMainActivity(), selectedWaypoint, mapView.getCenterCoordinate(), false);
                            }
                            return true;
                        case R.id.menu_map_addwaypoint:
                            // A new waypoint is built at the map centre in the background, and the
                            // task's post step opens it in the edit dialog.
                            release();
                            new CreateWaypointTask(this).execute(getMainActivity(), mapView.getCenterCoordinate());
                            return true;
                        case R.id.menu_map_routes:
                            release();
                            showRouteList();
                            return true;
                        case R.id.menu_map_settings:
                            SettingsActivity.start(getContext(), "map");
                            return true;
                        default:
                            return false;
                    }
                    return true;
                }
                // Reached when there is no service or activity.
                return false;
            } catch (Exception e) {
                ErrorReporter.reportException(getMainActivity(), app, e);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the map saves its view to the settings after the superclass pause.
        notifyStatus(false);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // A locked menu shows no items at all.
        if (optionsMenuLocked) {
            menuHandler.hideAllMenuItems(menu);
            return;
        }
        if (menuHandler != null) {
            // With no selection, cancel-navigation follows the recording state, and add-waypoint
            // is passed true.
            if (selectedCache == null && selectedWaypoint == null) {
                updateMenu(menu, R.id.menu_map_cancelnavigation, this.navigationController.isRecording(), true);
                updateMenu(menu, R.id.menu_map_addwaypoint, true, true);
            } else {
                if (selectedWaypoint != null && selectedWaypoint.getWptype().isUserType()) {
                    // For a user waypoint that is the current recording track, edit is true:
                    // add-waypoint is passed true and edit-waypoint false, and the reverse
                    // otherwise.
                    boolean edit = this.navigationController.isRecording() && navigationController.getTrack() != null && navigationController.getTrack().getWpId() == selectedWaypoint.getWpId();
                    updateMenu(menu, R.id.menu_map_addwaypoint, edit, true);
                    updateMenu(menu, R.id.menu_map_editwaypoint, !edit, true);
                }
                if (selectedCache != null) {
                    updateMenu(menu, R.id.menu_map_addwaypoint, true, true);
                }
                // With a selection, cancel-navigation is offered while recording and navigate
                // otherwise.
                if (this.navigationController.isRecording()) {
                    updateMenu(menu, R.id.menu_map_cancelnavigation, true, true);
                } else {
                    updateMenu(menu, R.id.menu_map_navigate, true, true);
                }
            }
            // Start and stop recording get opposite flags, depending on the paused state.
            if (this.navigationController.isPaused()) {
                updateMenu(menu, R.id.menu_map_recordstart, false, true);
                updateMenu(menu, R.id.menu_map_recordstop, true, true);
            } else {
                updateMenu(menu, R.id.menu_map_recordstart, true, true);
                updateMenu(menu, R.id.menu_map_recordstop, false, true);
            }
            updateMenu(menu, R.id.menu_map_routes, true, true);
            updateMenu(menu, R.id.menu_map_search, true, true);
            // The search sub-items receive false as their second flag, unlike the other items.
            updateMenu(menu, R.id.menu_map_search_places, true, false);
            updateMenu(menu, R.id.menu_map_search_caches, true, false);
            updateMenu(menu, R.id.menu_map_search_pointradius, true, false);
            updateMenu(menu, R.id.menu_map_search_viewport, true, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyStatus(true) waits for the map latch on this thread before resuming the map.
        notifyStatus(true);
    }

    public void startNavigationView() {
        // Clears the selection and panels, shows the distance and info button, turns following on,
        // and centres on the current position.
        clearOverlays();
        hideInfoPanels();
        distanceText.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.VISIBLE);
        followMode = true;
        invalidateMenu();
        updateFollowButton();
        centerOnNavigation();
    }

    /**
     * Shows the given coordinates.
     *
     * @param packedLatLon coordinates
     * @param locked       whether the text is shown in the normal color
     */
    @Override
    public void animateTo(long packedLatLon, boolean locked) {
        // Only updates the coordinates text; the flag picks white or the fixed warning color.
        coordinatesText.setText(GeoUtils.formatCoordinates(packedLatLon));
        coordinatesText.setTextColor(locked ? Color.WHITE : 0xFFFFC000);
    }

    /**
     * Enables/disables keeping the screen on, if the setting allows it.
     *
     * @param keepOn whether to keep the screen on
     */
    public void setKeepScreenOn2(boolean keepOn) {
        // Acts only when the keep-screen setting is on and the view exists.
        if (settings.isKeepScreen() && getView() != null) {
            getView().setKeepScreenOn(keepOn);
        }
    }

    /**
     * Disables following the current position.
     */
    @Override
    public void release() {
        // Stops following. A controller that is saving but neither recording nor paused is reset,
        // then the follow button is re-evaluated.
        followMode = false;
        if (this.navigationController.isSaving() && !this.navigationController.isRecording() && !this.navigationController.isPaused()) {
            this.navigationController.resetState();
        }
        updateFollowButton();
    }

    /**
     * Shows the speed and accuracy info and follows the position while it is outside the visible map.
     *
     * @param origLatLon the current position
     */
    public void showSpeedInfo(long origLatLon) {
        speedText.setVisibility(View.VISIBLE);
        accuracyText.setVisibility(View.VISIBLE);
        // Altitude is shown only when the coordinates setting is on.
        if (settings.isMapCoords()) {
            altitudeText.setVisibility(View.VISIBLE);
        }
        // Follow mode turns on when the position is off-screen and off when it is visible.
        followMode = !mapView.isCoordinateVisible(origLatLon);
    }

    /**
     * Redraws the overlay view.
     */
    public void invalidateMap() {
        // postInvalidate lets callers on any thread schedule the overlay redraw.
        drawView.postInvalidate();
    }

    /**
     * Called when dependent class updates.
     *
     * @param observable the dependent object
     * @param data       argument passed to the {@code notifyObservers} method
     */
    @Override
    public void update(Observable observable, Object data) {
        // Ignored without an observable, an available fragment with a view, and an activity. Every
        // branch does its map work on the main thread.
        Activity activity = getMainActivity();
        if (observable != null && !this.isUnavailable() && this.hasView() && activity != null) {
            if (observable instanceof ImageState) {
                ImageState imageState = (ImageState) observable;
                // The map view is touched on the main thread only; the state may be notified from a
                // worker.
                activity.runOnUiThread(() -> {
                    // A ready state receives the indices of visible caches. A loaded state
                    // receives a screenshot together with the map corners, centre and radius,
                    // passed through setStartTime, setEndTime, setDuration and setPosition, or is
                    // marked done on failure. Each write is wrapped in beginChange and
                    // notifyChanged.
                    if (imageState.isReady()) {
                        imageState.beginChange();
                        imageState.setIndices(mapView.getVisibleCaches());
                        imageState.notifyChanged();
                    } else if (imageState.isLoaded()) {
                        mapView.takeScreenshot(new CacheMapView.BitmapCallback() {
                            @Override
                            public void onBitmap(Bitmap bitmap) {
                                imageState.beginChange();
                                imageState.setBitmap(bitmap);
                                imageState.setStartTime(mapView.getTopLeftCoordinate());
                                imageState.setEndTime(mapView.getBottomRightCoordinate());
                                imageState.setDuration(mapView.getCenterCoordinate());
                                imageState.setPosition(mapView.getRadius());
                                imageState.notifyChanged();
                            }

                            @Override
                            public void onFailure() {
                                imageState.beginChange();
                                imageState.markDone();
                                imageState.notifyChanged();
                            }
                        });
                    }
                });
            } else if (observable instanceof InteractionState) {
                InteractionState interactionState = (InteractionState) observable;
                // Hover or focus triggers a full map rebuild through refreshMapOnUpdate.
                if (interactionState.isHovered() || interactionState.isFocused()) {
                    activity.runOnUiThread(() -> refreshMapOnUpdate());
                }
            } else if (observable instanceof TrackedItemLog) {
                // The snapshot is taken on the notifying thread, so later log changes do not alter
                // this batch.
                ArrayList<TrackedItemLog.TrackedItemChange> items = ((TrackedItemLog) observable).snapshot();
                // Tracked item changes are applied on the main thread, only while the map is ready.
                activity.runOnUiThread(() -> {
                    if (this.isReady2() && mapView != null) {
                        for (TrackedItemLog.TrackedItemChange item : items) {
                            mapView.addCacheItem(item.item.getCacheId());
                        }
                        mapView.refreshMap();
                    }
                });
            } else if (observable instanceof EntryChangeLog) {
                // Unlike the tracked-item branch, entry changes are applied without a readiness
                // check.
                ArrayList<EntryChangeLog.EntryChange> changes = ((EntryChangeLog) observable).snapshot();
                activity.runOnUiThread(() -> {
                    for (EntryChangeLog.EntryChange change : changes) {
                        mapView.addCacheItem(change.target.getCacheId());
                    }
                    mapView.refreshMap();
                });
            } else if (observable instanceof NotifyingObservable) {
                // Plain notifications only redraw overlays, which does nothing before the map is
                // ready.
                activity.runOnUiThread(() -> redrawMapOverlays());
            } else if (observable instanceof EmptyStateC) {
                EmptyStateC state = (EmptyStateC) observable;
                activity.runOnUiThread(new ChangeTracker.ChangeTask(state) {
                    @Override
                    public void run() {
                        boolean reload = true;
                        // An empty owner reloads caches and then refreshes the map. Otherwise each
                        // change is applied, and the final refresh happens only after an insert or
                        // update. Example: the batch delete, update skips the refresh for the
                        // delete, then the update sets reload.
                        if (((EmptyStateC) owner).isEmpty()) {
                            mapView.refreshCaches();
                        } else {
                            reload = false;
                            for (ChangeTracker.Change change : snapshot) {
                                // The selected waypoint's id is matched against the change
                                // position to decide whether its panel is redrawn or closed.
                                boolean selected = selectedWaypoint != null && selectedWaypoint.getWpId() == change.getPosition();
                                if (change.isInsert()) {
                                    mapView.refreshMap();
                                    if (selected) {
                                        setMapSettings(selectedWaypoint);
                                    }
                                } else if (change.isUpdate()) {
                                    mapView.addOnlineCacheItem(change.getPosition());
                                    if (selected) {
                                        setMapSettings(selectedWaypoint);
                                    }
                                } else {
                                    // deletions and other changes do not trigger the final refresh
                                    if (change.isDelete()) {
                                        mapView.addOnlineCacheItem(change.getPosition());
                                        if (selected) {
                                            clearOverlays();
                                        }
                                    }
                                    continue;
                                }
                                reload = true;
                            }
                        }
                        if (reload) {
                            mapView.refreshMap();
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the accuracy value.
     *
     * @param accuracy accuracy distance
     * @param locked   whether the text is shown in the normal color
     */
    public void setAccuracyText(int accuracy, boolean locked) {
        // Formatted in the distance unit; the color follows the locked flag like the other values.
        accuracyText.setText(GeoUtils.formatAccuracy(accuracy, settings.getDistanceUnit()));
        accuracyText.setTextColor(locked ? Color.WHITE : 0xFFFFC000);
    }

    /**
     * Shows the altitude value.
     *
     * @param altitude altitude
     * @param locked   whether the text is shown in the normal color
     */
    public void setAltitudeText(int altitude, boolean locked) {
        // The altitude is formatted as an offset in the distance unit.
        altitudeText.setText(GeoUtils.formatOffset(altitude, settings.getDistanceUnit()));
        altitudeText.setTextColor(locked ? Color.WHITE : 0xFFFFC000);
    }

    // ─── AsyncTasks ───────────────────────────────────────────────────────────

    private static class AddToRouteTask extends BackgroundTask<Void, Void, Void> {

        /**
         * A weak reference keeps a queued task from holding on to a destroyed fragment, and each
         * step checks it for null.
         */
        private final WeakReference<MapFragment> fragmentRef;

        AddToRouteTask(MapFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A selected cache is added in preference to a waypoint; with neither selected nothing
            // is added. Errors are reported, not thrown.
            MapFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    if (fragment.selectedCache != null) {
                        fragment.route.addCache(fragment.database, fragment.selectedCache);
                    } else if (fragment.selectedWaypoint != null) {
                        fragment.route.addWaypoint(fragment.database, fragment.selectedWaypoint);
                    }
                } catch (Exception e) {
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Refreshes the panel and redraws the route after the add, so the add button can turn
            // into remove.
            MapFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.refreshRouteInfo();
                fragment.drawView.setTrip(fragment.route, false);
            }
        }

        @Override
        protected void onPreExecute() { }
    }

    /**
     * Builds a user waypoint at a given position in the background, then opens it in the edit
     * dialog.
     */
    private static class CreateWaypointTask extends BackgroundTask<Long, Integer, Waypoint> {

        private final WeakReference<MapFragment> fragmentRef;
        /**
         * Holds the waypoint being built. It is returned even when a later step failed, and stays
         * null when the fragment was already gone.
         */
        private Waypoint waypoint;

        CreateWaypointTask(MapFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Waypoint doInBackground(final Long... params) {
            MapFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    // params[0] is the packed position of the map centre.
                    long packedLatLon = params[0];
                    waypoint = new Waypoint();
                    // The waypoint gets a fresh code from the database and is set to the user
                    // type.
                    waypoint.setCode(Waypoint.nextCode(fragment.database, false));
                    waypoint.getWptype().setUserType();
                    waypoint.setCoordinates(packedLatLon);
                    waypoint.setDateCreated(System.currentTimeMillis());
                    waypoint.setComment("");
                    UserProfile author = fragment.app.getUserProfile();
                    if (author != null) {
                        waypoint.setDetails(author.loadAccount(fragment.database));
                    }
                    long now = waypoint.getDateCreated();
                    MainService service = fragment.getService();
                    // The description is the first reverse-geocoded address when online and one is
                    // found. Otherwise it is the creation time, formatted; an IOException also
                    // falls back to the time.
                    if (service.isNetworkAvailable(false)) {
                        try {
                            ArrayList<String> addresses = new AddressResolver().reverseGeocode(fragment.getMainActivity(), waypoint.getCoordinates());
                            if (addresses.size() > 0) {
                                waypoint.setDescription(addresses.get(0));
                            } else {
                                waypoint.setDescription(DateUtils.formatDateTime(now));
                            }
                        } catch (IOException ignored) {
                            waypoint.setDescription(DateUtils.formatDateTime(now));
                        }
                    } else {
                        waypoint.setDescription(DateUtils.formatDateTime(now));
                    }
                } catch (Exception e) {
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                }
            }
            return waypoint;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected void onPostExecute(final Waypoint location) {
            MapFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Opens the new waypoint in the edit dialog with true, whereas the edit menu item
                // passes false.
                new WayPointEditDialog().initialize(fragment.getMainActivity(), location, fragment.mapView.getCenterCoordinate(), true);
            }
        }
    }

    /**
     * Removes the selected cache or waypoint from the current route in the background.
     */
    private static class RemoveFromRouteTask extends BackgroundTask<Void, Void, Void> {

        private final WeakReference<MapFragment> fragmentRef;

        RemoveFromRouteTask(MapFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            MapFragment fragment = fragmentRef.get();
            // Needs both the fragment and its activity. After removal, the overlay is cleared on
            // the main thread.
            if (fragment != null && fragment.getMainActivity() != null) {
                try {
                    if (fragment.selectedCache != null) {
                        fragment.route.removeCache(fragment.database, fragment.selectedCache);
                    } else if (fragment.selectedWaypoint != null) {
                        fragment.route.removeWaypoint(fragment.database, fragment.selectedWaypoint);
                    }
                    fragment.getMainActivity().runOnUiThread(() -> fragment.drawView.clear());
                } catch (Exception e) {
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            MapFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Refreshes the route panel, so the remove button turns back into add.
                fragment.refreshRouteInfo();
            }
        }

        @Override
        protected void onPreExecute() { }
    }
}
