/*
 * Turns user requests from the main activity into screen changes: most methods fill a Bundle with
 * a "search" or "action" string plus ids and pass it to the TabNavigator's openList, openDetails
 * or openMap. Detail openers first store the shown id in Settings, then open the fragment. Actions
 * that need consent, such as navigating to a flagged cache, discarding, or fetching geotour
 * caches, show a StyledAlertDialogBuilder dialog and act only in its positive-button callback.
 * Database reads run on a new Thread, and the route-continue path returns to the UI thread with
 * runOnUiThread before it builds its dialog. Imports and discards reach MainService either through
 * the application's service instance or through startService with an "action" extra.
 */
package com.velnefen.velnefen.activities;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Country;
import app.cache.model.Event;
import app.cache.model.Geocache;
import app.cache.model.Geotour;
import app.cache.model.Leg;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Route;
import app.cache.model.Settings;
import app.cache.model.State;
import app.cache.model.Trail;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.cache.model.Waypoint;
import app.cache.util.GeoUtils;
import app.cache.util.ErrorReporter;
import app.cache.util.FileUtil;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.dialogs.AboutDialog;
import com.velnefen.velnefen.dialogs.DownloadUsersLogsDialog;
import com.velnefen.velnefen.dialogs.ErrorDialog;
import com.velnefen.velnefen.dialogs.ImportPqDialog;
import com.velnefen.velnefen.dialogs.LimitsDialog;
import com.velnefen.velnefen.dialogs.OfflineMapsDialog;
import com.velnefen.velnefen.dialogs.PurchaseDialog;
import com.velnefen.velnefen.dialogs.StatisticsDialog;
import com.velnefen.velnefen.dialogs.StyledAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;

public class MainNavigator {

    /**
     * The four collaborators are assigned only in setUp, and detach clears only activity.
     */
    private MainApplication application;
    private MainActivity activity;
    private Settings dataStore;
    private TabNavigator navigator;

    /**
     * setUp is public, so a caller can repeat the same assignment later to bind new instances.
     */
    public MainNavigator(MainApplication application, MainActivity activity, Settings dataStore, TabNavigator navigator) {
        setUp(application, activity, dataStore, navigator);
    }

    /**
     * Positive handler of the route-continue dialog. A non-null cache wins over the waypoint. The
     * detail page opens with addToStack false, and then navigation starts. The dialog is dismissed
     * even when both targets are null.
     */
    private void resumeRouteTarget(final Geocache cache, final Waypoint waypoint, DialogInterface dialog, int which) {
        if (cache != null) {
            showCacheDetailPage(cache.getCacheId(), false);
            confirmNavigateCache(cache);
        } else if (waypoint != null) {
            // A waypoint with a nonzero cache id opens that cache's detail page. Otherwise its own
            // waypoint detail page opens.
            if (waypoint.getCacheId() != 0)
                showCacheDetailPage(waypoint.getCacheId(), false);
            else
                showWaypointDetail(waypoint.getWpId(), false);
            navigateToWaypoint(waypoint);
        }
        dialog.dismiss();
    }

    /**
     * Declining resets the map through goToHome before closing the dialog.
     */
    private void onRouteContinueDeclined(DialogInterface dialog, int which) {
        goToHome();
        dialog.dismiss();
    }

    /**
     * The title is the resource text, a space, the route name and a newline. The message is the
     * question, a blank line, then the cache name and short description, then the waypoint
     * description. Both parts are appended when both are non-null. For example, route "Hike" with
     * only a waypoint gives the title "<title> Hike" and the message "<question>\n\n<waypoint
     * description>".
     */
    private void showRouteContinueDialog(Route route, final Geocache cache, final Waypoint waypoint) {
        StringBuilder title = new StringBuilder(activity.getString(R.string.label_route_continue_title));
        StringBuilder text = new StringBuilder(activity.getString(R.string.label_route_continue_question));
        text.append("\n\n");
        title.append(" ").append(route.getName()).append("\n");
        if (cache != null) {
            text.append(cache.getName());
            text.append("\n");
            text.append(cache.getShortDesc());
        }
        if (waypoint != null) {
            text.append(waypoint.getDescription());
        }
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(activity);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setIcon(R.drawable.icon_route);
        builder.setPositiveButton(R.string.button_yes,
                (dialog, which) -> resumeRouteTarget(cache, waypoint, dialog, which));
        builder.setNegativeButton(R.string.button_no,
                (dialog, which) -> onRouteContinueDeclined(dialog, which));
        builder.show();
    }

    /**
     * When the application has no service instance, nothing happens; the dialog and id arguments
     * are not read.
     */
    private void startGeoTourImport(DialogInterface dialog, int id) {
        MainService service = application.getService();
        if (service != null) {
            Query query = new Query(QueryType.GetGeoTours);
            service.startQuery(query);
        }
    }

    /**
     * Every map change in this class passes through here: one "action" string plus one int under
     * the given key.
     */
    private void sendNavigationBundle(String action, String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putInt(key, value);
        navigator.openMap(bundle);
    }

    /**
     * Supplies the anchor view that ErrorReporter.showError needs.
     */
    private View getActivityRootView() {
        return activity.getDecorView2();
    }

    /**
     * Sends the same navigate_cache bundle as the unwarned path in confirmNavigateCache, after the
     * user accepts the warning.
     */
    private void onNavigateCacheConfirmed(Geocache cache, DialogInterface dialog, int which) {
        sendNavigationBundle("navigate_cache", "cache_id", cache.getCacheId());
        dialog.dismiss();
    }

    /**
     * Runs on the worker thread started by loadRouteContinueAsync. A null leg from findNextPoint
     * means there is nothing to continue, so no dialog appears.
     */
    private void loadRouteContinueInfo(final DatabaseWrapper dbWrapper, int routeId) {
        try {
            Leg leg = Route.findNextPoint(dbWrapper, routeId);

            if (leg == null) {
                return;
            }

            // The route, cache and trackable waypoint are all resolved here, off the UI thread, so
            // that the dialog code does no database work.
            Route route = leg.getRoute();
            final Geocache cache = leg.getCache(dbWrapper);
            final Waypoint waypoint = leg.getTrackable(dbWrapper);

            // Dialogs must be built on the UI thread, so the prepared values are posted there.
            activity.runOnUiThread(() -> showRouteContinueDialog(route, cache, waypoint));
        } catch (Exception e) {
            ErrorReporter.reportException(activity, application, e);
        }
    }

    /**
     * Positive handler used after the user accepts the false-coordinates warning in
     * showCacheOnMap.
     */
    private void onShowCacheConfirmed(Geocache cache, DialogInterface dialog, int which) {
        sendNavigationBundle("show_cache", "cache_id", cache.getCacheId());
        dialog.dismiss();
    }

    /**
     * Runs on the thread started by loadCacheListAsync. It passes the geotour's cache ids to the
     * map as an Integer list under "cache_ids". Only DatabaseUnavailableException is caught and
     * reported here.
     */
    private void loadCacheListIds(Geotour geoTour, final DatabaseWrapper dbWrapper) {
        try {
            ArrayList<Integer> cacheIds = geoTour.findCacheIds(dbWrapper);
            Bundle bundle = new Bundle();
            bundle.putString("action", "show_cache_list");
            bundle.putIntegerArrayList("cache_ids", cacheIds);
            navigator.openMap(bundle);
        } catch (DatabaseUnavailableException e) {
            ErrorReporter.reportExceptionSimple(activity, e);
        }
    }

    /**
     * Unlike the query paths, this reaches MainService through a start intent with action
     * "discard", not through the application's service instance.
     */
    private void onDiscardConfirmed(DialogInterface dialog, int id) {
        Intent serviceIntent = new Intent(activity.getApplicationContext(), MainService.class);
        serviceIntent.putExtra("action", "discard");
        activity.startService(serviceIntent);
    }

    /**
     * The query carries the geotour id through setPosition and its reference code through setUrl.
     * When no service is available, the confirmation has no effect.
     */
    private void onFetchGeoTourCachesConfirmed(Geotour geotour, DialogInterface dialog, int id) {
        MainService service = application.getService();
        if (service != null) {
            Query query = new Query(QueryType.GetGeoTourCaches);
            query.setPosition(geotour.getGeotourId());
            query.setUrl(geotour.getReferenceCode());
            service.startQuery(query);
        }
    }

    /**
     * The item index follows the order of the items array in showImportOptions, so reordering that
     * array requires reordering these cases. Nothing happens while isSessionReady returns false.
     */
    private void onImportOptionSelected(DialogInterface dialog, int item) {
        if (application.isSessionReady()) {
            switch (item) {
                case 0:
                    // Non-premium users get an error snackbar. Premium users get the
                    // ImportPqDialog unless isQueryBlocked returns true.
                    if (!application.isPremiumUser())
                        ErrorReporter.showError(activity, getActivityRootView(), R.string.error_premium);
                    else if (!application.isQueryBlocked(activity))
                        new ImportPqDialog().show2(activity);
                    break;
                case 1:
                    StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(activity);
                    // The dialog is not cancelable, so only the yes button starts the geotour
                    // query and the no button cancels it.
                    builder.setMessage(R.string.label_comfirm_import_geotours)
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_yes,
                                    (dialog1, id) -> startGeoTourImport(dialog1, id))
                            .setNegativeButton(R.string.button_no,
                                    (dialog1, id) -> dialog1.cancel());
                    builder.show();
                    break;
                case 2:
                    new DownloadUsersLogsDialog().showForUser(activity, true, null);
                    break;
                case 3:
                    // Any file can be picked here. importFileFromUri rejects names that do not end
                    // in .zip or .gpx when it receives the chosen uri. Request code 5 comes back
                    // with the result.
                    Intent intent = new Intent();
                    intent.setType("text/*|application/zip|application/gpx+xm");
                    intent.setType("*/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    activity.startActivityForResult(Intent.createChooser(intent,
                            activity.getString(R.string.label_import_files)), 5);
                    break;
            }
        }
    }

    /**
     * The query type travels as its enum ordinal, so changing the order of QueryType constants
     * changes the number the log list receives.
     */
    public void showLogQueryResults(Query query) {
        if (query != null) {
            Bundle bundle = new Bundle();
            bundle.putString("search", "queryresult_by_log");
            bundle.putInt("query_id", query.getQueryId());
            bundle.putInt("query_type", query.getType().ordinal());
            navigator.openList(R.id.logListFragment, bundle);
        }
    }

    void showMailList() {
        navigator.openList(R.id.mailListFragment, null);
    }

    /**
     * Opens the map with an empty action and a dummy "" entry set to 0.
     */
    public void goToHome() {
        sendNavigationBundle("", "", 0);
    }

    public void showCoordinates(long location, String shortText, String longText) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "show_coord");
        // The location is one long packing both coordinates. GeoUtils splits it into the
        // two int values the map expects.
        bundle.putInt("latitude", GeoUtils.latitudeOf(location));
        bundle.putInt("longitude", GeoUtils.longitudeOf(location));
        bundle.putString("shorttext", shortText);
        bundle.putString("longtext", longText);
        navigator.openMap(bundle);
    }

    /**
     * A packed coordinate of 0 counts as invalid, so an error shows and the map stays closed.
     * Coordinates flagged false need confirmation first. Any other cache is shown at once.
     */
    public void showCacheOnMap(Geocache cache) {
        if (cache != null) {
            if (cache.getCoordinates() == 0) {
                ErrorReporter.showError(activity, getActivityRootView(),
                        R.string.label_cache_coordsinvalide);
            } else if (cache.isCoordsFalse()) {
                StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(activity);
                builder.setTitle(R.string.menu_details_displaymap);
                builder.setMessage(R.string.label_cache_coordsfalse);
                builder.setIcon(R.drawable.icon_map);
                builder.setPositiveButton(R.string.button_yes,
                        (dialog, id) -> onShowCacheConfirmed(cache, dialog, id));
                builder.setNegativeButton(R.string.button_no, (dialog, id) -> dialog.dismiss());
                builder.show();
            } else {
                // Same bundle as onShowCacheConfirmed, sent without asking.
                sendNavigationBundle("show_cache", "cache_id", cache.getCacheId());
            }
        }
    }

    public void showRoute(Route route) {
        if (route != null) {
            sendNavigationBundle("show_route", "route_id", route.getId());
        }
    }

    public void showTrail(Trail trail) {
        if (trail != null) {
            sendNavigationBundle("show_trail", "trail_id", trail.getId());
        }
    }

    public void showWaypoint(Waypoint waypoint) {
        if (waypoint != null) {
            showWaypointById(waypoint.getWpId());
        }
    }

    /**
     * Each call starts a new unmanaged thread, and the map opens only after the id lookup
     * finishes.
     */
    public void loadCacheListAsync(final DatabaseWrapper dbWrapper, final Geotour geotour) {
        new Thread(() -> loadCacheListIds(geotour, dbWrapper)).start();
    }

    public void showOfflineMaps() {
        new OfflineMapsDialog().show2(activity);
    }

    void showPurchase() {
        new PurchaseDialog().show2(activity);
    }


    /**
     * Shows the waypoint on the map. showWaypointDetail opens its detail page instead.
     */
    public void showWaypointById(int waypointId) {
        sendNavigationBundle("show_waypoint", "wp_id", waypointId);
    }

    void showAbout() {
        new AboutDialog().showPage(activity, "about", R.drawable.icon_about);
    }

    public void showTrailPoints(Trail trail) {
        if (trail != null) {
            Bundle bundle = new Bundle();
            bundle.putString("search", "trail");
            bundle.putInt("trail_id", trail.getId());
            navigator.openList(R.id.pointListFragment, bundle);
        }
    }


    void showPrivacyPolicy() {
        new AboutDialog().showPage(activity, "privacy_policy", R.drawable.icon_privacy_policy);
    }

    public void showQueryList() {
        navigator.openList(R.id.queryListFragment, null);
    }

    void showVersionHistory() {
        new AboutDialog().showPage(activity, "version_history", R.drawable.icon_version_history);
    }

    public void showTrailList() {
        navigator.openList(R.id.trailListFragment, null);
    }

    public void showStatistics() {
        new StatisticsDialog().show2(activity);
    }

    void showTravelBugList() {
        navigator.openList(R.id.travelBugListFragment, null);
    }

    public void showTravelBugLogList() {
        navigator.openList(R.id.travelBugLogListFragment, null);
    }

    /**
     * The "tb" search with "tb_id" limits the travel bug log list to one travel bug.
     */
    public void showTravelBugLogs(int travelBugId) {
        Bundle bundle = new Bundle();
        bundle.putString("search", "tb");
        bundle.putInt("tb_id", travelBugId);
        navigator.openList(R.id.travelBugLogListFragment, bundle);
    }

    void showUserList() {
        navigator.openList(R.id.userListFragment, null);
    }

    /**
     * Unlike the other cache-based openers, there is no null check here, so cache must be
     * non-null.
     */
    public void showFavoriteCacheUsers(Geocache cache) {
        Bundle bundle = new Bundle();
        bundle.putString("search", "favcache");
        bundle.putInt("cache_id", cache.getCacheId());
        navigator.openList(R.id.userListFragment, bundle);
    }

    public void showCountryUsers(Country country) {
        if (country != null) {
            Bundle bundle = new Bundle();
            bundle.putString("search", "country");
            bundle.putInt("country_id", country.getCountryId());
            navigator.openList(R.id.userListFragment, bundle);
        }
    }

    public void showStateUsers(State state) {
        if (state != null) {
            Bundle bundle = new Bundle();
            bundle.putString("search", "state");
            bundle.putInt("state_id", state.getId());
            navigator.openList(R.id.userListFragment, bundle);
        }
    }

    /**
     * Stores the last user id in Settings first. detailsOnly goes under "refresh", referenceId
     * under "userprofile_id" and ownProfile under "current". The profile is always pushed onto the
     * back stack.
     */
    public void showUserProfile(int userId, int referenceId, boolean detailsOnly, boolean ownProfile) {
        dataStore.setUserDetailsLastId(userId);
        Bundle bundle = new Bundle();
        bundle.putBoolean("refresh", detailsOnly);
        bundle.putInt("user_id", userId);
        bundle.putInt("userprofile_id", referenceId);
        bundle.putBoolean("current", ownProfile);
        navigator.openDetails(R.id.userProfileFragment, bundle, true);
    }

    /**
     * addToStack is false only on the route-resume path, which replaces the current detail page
     * instead of stacking a new one.
     */
    public void showWaypointDetail(int wpId, boolean addToStack) {
        dataStore.setWptDetailsLastId(wpId);
        Bundle bundle = new Bundle();
        bundle.putInt("wp_id", wpId);
        navigator.openDetails(R.id.wayPointDetailFragment, bundle, addToStack);
    }

    public void showWaypointDetailFor(Waypoint waypoint) {
        if (waypoint != null) {
            showWaypointDetail(waypoint.getWpId(), true);
        }
    }

    void showWaypointList() {
        navigator.openList(R.id.wayPointListFragment, null);
    }

    /**
     * Clears only the activity. application, dataStore and navigator stay set, so hasNavigator
     * still returns true.
     */
    public void detach() {
        activity = null;
    }

    /**
     * The checks run in order: false coordinates, then archived, then not available, and only the
     * first match is shown. For example, a cache that is both archived and disabled shows the
     * archived message. A value of 0 means no warning, and navigation starts without a dialog.
     */
    public void confirmNavigateCache(Geocache cache) {
        if (cache != null) {
            int alertResource = 0;
            if (cache.isCoordsFalse())
                alertResource = R.string.label_cache_coordsfalse;
            else if (cache.isArchived())
                alertResource = R.string.label_cache_archived;
            else if (!cache.isAvailable())
                alertResource = R.string.label_cache_disabled;

            if (alertResource == 0) {
                sendNavigationBundle("navigate_cache", "cache_id", cache.getCacheId());
            } else {
                StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(activity);
                builder.setTitle(R.string.menu_details_navigate);
                builder.setMessage(alertResource);
                builder.setIcon(R.drawable.icon_navigate_start);
                builder.setPositiveButton(R.string.button_yes, (dialog, id) -> onNavigateCacheConfirmed(cache, dialog, id));
                builder.setNegativeButton(R.string.button_no, (dialog, id) -> dialog.dismiss());
                builder.show();
            }
        }
    }

    /**
     * The dialog is not cancelable. Only yes starts the discard through onDiscardConfirmed, and no
     * just cancels.
     */
    public void confirmDiscard() {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(activity);
        builder.setIcon(R.drawable.icon_trashcan);
        builder.setTitle(R.string.menu_more_discard);
        builder.setMessage(R.string.label_comfirm_discarding);
        builder.setCancelable(false)
                .setPositiveButton(R.string.button_yes,
                        (dialog, id) -> onDiscardConfirmed(dialog, id))
                .setNegativeButton(R.string.button_no,
                        (dialog, id) -> dialog.cancel());
        builder.show();
    }


    /**
     * A null waypoint is ignored. Otherwise the map starts navigating to its wp_id.
     */
    public void navigateToWaypoint(Waypoint waypoint) {
        if (waypoint != null) {
            sendNavigationBundle("navigate_waypoint", "wp_id", waypoint.getWpId());
        }
    }


    /**
     * Fetching is offered only when a profile exists and hasFullCallsLeft() returns true. In
     * every other case, including a null profile, the limits dialog opens instead.
     */
    public void confirmFetchGeoTourCaches(final Geotour geotour) {
        UserProfile userProfile = application.waitForUserProfile();
        if (userProfile != null && userProfile.hasFullCallsLeft()) {
            StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(activity);
            builder.setIcon(R.drawable.icon_api);
            builder.setTitle(geotour.getName2());
            builder.setMessage(R.string.label_comfirm_fetch_geotour_caches);
            // Even after OK, the fetch starts only if the application has a service instance at
            // that moment.
            builder.setCancelable(false)
                    .setPositiveButton(R.string.button_ok,
                            (dialog, id) -> onFetchGeoTourCachesConfirmed(geotour, dialog, id));
            builder.setNegativeButton(R.string.button_cancel,
                    (dialog, id) -> dialog.cancel());
            builder.show();
        } else {
            new LimitsDialog().show2(activity);
        }
    }

    /**
     * Returns at once. The continue dialog appears later, and only if the route has a next point.
     */
    public void loadRouteContinueAsync(final DatabaseWrapper dbWrapper, final int routeId) {
        new Thread(() -> loadRouteContinueInfo(dbWrapper, routeId)).start();
    }

    /**
     * Opening from outside always pushes onto the back stack, unlike the route-resume path.
     */
    public void showCacheDetail(int cacheId) {
        showCacheDetailPage(cacheId, true);
    }

    /**
     * The order of this array defines the indices that onImportOptionSelected switches on.
     */
    void showImportOptions() {
        final CharSequence[] items = {
                activity.getString(R.string.label_import_type_pq),
                activity.getString(R.string.label_import_type_geotours),
                activity.getString(R.string.label_import_type_logged),
                activity.getString(R.string.label_import_type_files)
        };

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(activity);
        builder.setIcon(R.drawable.icon_import).setTitle(R.string.label_import_select);
        builder.setItems(items, (dialog, which) -> onImportOptionSelected(dialog, which));
        builder.show();
    }

    /**
     * The last shown cache id is stored before the fragment opens, for every caller.
     */
    public void showCacheDetailPage(int cacheId, boolean addToStack) {
        dataStore.setCacheDetailsLastId(cacheId);
        Bundle bundle = new Bundle();
        bundle.putInt("cache_id", cacheId);
        navigator.openDetails(R.id.cacheDetailFragment, bundle, addToStack);
    }

    /**
     * Copies a user-picked document into the app cache and asks MainService to import it. The
     * method returns silently when the resolver or the query cursor is null. Any exception is
     * reported through reportExceptionSimple.
     */
    void importFileFromUri(Uri uri) {
        try {
            ContentResolver resolver = activity.getContentResolver();
            if (resolver == null)
                return;

            // Get file name
            String fileName;
            Cursor nameCursor = resolver.query(uri, null, null, null, null);
            if (nameCursor == null)
                return;

            // The file name comes from the provider's DISPLAY_NAME column in the first row, not
            // from the uri path.
            int columnIndex = nameCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            nameCursor.moveToFirst();
            fileName = nameCursor.getString(columnIndex);
            nameCursor.close();

            String fileExtension = FileUtil.getFileExtension(fileName);
            // The comparison includes the dot and uses equals, so only the lowercase extensions
            // ".zip" and ".gpx" pass. For example, "trip.gpx" passes, and any other name gets an
            // error dialog and stops here.
            if (!(fileExtension.equals(".zip") || fileExtension.equals(".gpx"))) {
                ErrorDialog.showErrorRes(activity, R.string.label_import_files, R.string.error_illegal_filetype);
                return;
            }
            // The temp file keeps the original extension, so the service can still tell a zip from
            // a gpx after the copy.
            File temp = FileUtil.createTempFileInCache("import", fileExtension);
            String destination = temp.getAbsolutePath();
            FileUtil.copyUriToFile(activity, uri, destination);

            Intent serviceIntent = new
                    Intent(activity.getApplicationContext(), MainService.class);
            serviceIntent.putExtra("action", "import_url");
            serviceIntent.putExtra("url", "file://" + destination);
            serviceIntent.putExtra("delete", true);
            activity.startService(serviceIntent);
        } catch (Exception e) {
            ErrorReporter.reportExceptionSimple(activity, e);
        }
    }

    public void showCacheDetailsFor(Geocache cache) {
        if (cache != null) {
            showCacheDetail(cache.getCacheId());
        }
    }

    /**
     * Plain assignment with no null checks. hasNavigator reports whether a navigator was supplied.
     */
    public void setUp(MainApplication application, MainActivity activity,
                      Settings dataStore, TabNavigator navigator) {
        this.application = application;
        this.activity = activity;
        this.dataStore = dataStore;
        this.navigator = navigator;
    }

    void showCacheList() {
        navigator.openList(R.id.cacheListFragment, null);
    }

    boolean hasNavigator() {
        return navigator != null;
    }

    /**
     * The found flag passes through unchanged, so a single list fragment serves both found and
     * unfound caches of a country.
     */
    public void showCountryCaches(Country country, boolean found) {
        if (country != null) {
            Bundle bundle = new Bundle();
            bundle.putString("search", "country");
            bundle.putInt("country_id", country.getCountryId());
            bundle.putBoolean("found", found);
            navigator.openList(R.id.cacheListFragment, bundle);
        }
    }

    public void showGeoTourCaches(Geotour geotour) {
        if (geotour != null) {
            Bundle bundle = new Bundle();
            bundle.putString("search", "geotour");
            bundle.putInt("geotour_id", geotour.getGeotourId());
            navigator.openList(R.id.cacheListFragment, bundle);
        }
    }

    public void showQueryResultCaches(Query query) {
        if (query != null) {
            Bundle bundle = new Bundle();
            bundle.putString("search", "queryresult");
            bundle.putInt("query_id", query.getQueryId());
            bundle.putInt("query_type", query.getType().ordinal());
            navigator.openList(R.id.cacheListFragment, bundle);
        }
    }

    public void showStateCaches(State state, boolean found) {
        if (state != null) {
            Bundle bundle = new Bundle();
            bundle.putString("search", "state");
            bundle.putInt("state_id", state.getId());
            bundle.putBoolean("found", found);
            navigator.openList(R.id.cacheListFragment, bundle);
        }
    }

    /**
     * Uses the same "imported" search key as the log list. Here the ids are an int array under
     * "cache_ids", while the log list uses a long "import_id".
     */
    void showImportedCaches(int[] cacheIds) {
        Bundle bundle = new Bundle();
        bundle.putString("search", "imported");
        bundle.putIntArray("cache_ids", cacheIds);
        navigator.openList(R.id.cacheListFragment, bundle);
    }

    public void showOwnedCaches(int userId) {
        Bundle bundle = new Bundle();
        bundle.putString("search", "owned");
        bundle.putInt("user_id", userId);
        navigator.openList(R.id.cacheListFragment, bundle);
    }

    /**
     * The raw text goes to the list under "searchstring" without any changes.
     */
    void showSearchCaches(String queryText) {
        Bundle bundle = new Bundle();
        bundle.putString("search", "search");
        bundle.putString("searchstring", queryText);
        navigator.openList(R.id.cacheListFragment, bundle);
    }

    void showCountryList() {
        navigator.openList(R.id.countryListFragment, null);
    }

    void showEventList() {
        navigator.openList(R.id.eventListFragment, null);
    }

    /**
     * Like the other detail openers, this stores the last id in Settings and always pushes onto
     * the back stack.
     */
    public void showGeoTourDetail(int geoTourId) {
        dataStore.setGeoTourDetailsLastId(geoTourId);
        Bundle bundle = new Bundle();
        bundle.putInt("geotour_id", geoTourId);
        navigator.openDetails(R.id.geoTourDetailFragment, bundle,true);
    }

    void showGeoTourList() {
        navigator.openList(R.id.geoTourListFragment, null);
    }

    /**
     * Images open in their own ImageActivity, not through the tab navigator, keyed either by type
     * and id or by name in openImageByName.
     */
    public void openImage(int imageType, int imageId) {
        Intent intent = new Intent(activity.getApplicationContext(), ImageActivity.class);
        intent.putExtra("image_type", imageType);
        intent.putExtra("image_id", imageId);
        activity.startActivity(intent);
    }

    public void openImageByName(String imageName) {
        Intent intent = new Intent(activity.getApplicationContext(), ImageActivity.class);
        intent.putExtra("image_name", imageName);
        activity.startActivity(intent);
    }

    void showMyLocalLogs() {
        Bundle bundle = new Bundle();
        bundle.putString("search", "mylocallogs");
        navigator.openList(R.id.logListFragment, bundle);
    }

    void showLogList() {
        navigator.openList(R.id.logListFragment, null);
    }

    /**
     * Gives the same bundle as showImportLogs. This one takes the import id directly, and that one
     * takes it from an Event.
     */
    void showImportedLogs(long importId) {
        Bundle bundle = new Bundle();
        bundle.putString("search", "imported");
        bundle.putLong("import_id", importId);
        navigator.openList(R.id.logListFragment, bundle);
    }

    public void showCacheLogs(Geocache cache) {
        if (cache != null) {
            Bundle bundle = new Bundle();
            bundle.putString("search", "cache");
            bundle.putInt("cache_id", cache.getCacheId());
            navigator.openList(R.id.logListFragment, bundle);
        }
    }

    public void showImportLogs(Event event) {
        if (event != null) {
            Bundle bundle = new Bundle();
            bundle.putString("search", "imported");
            bundle.putLong("import_id", event.getImportId());
            navigator.openList(R.id.logListFragment, bundle);
        }
    }

    public void showUserLogs(User user) {
        if (user != null) {
            Bundle bundle = new Bundle();
            bundle.putString("search", "user");
            bundle.putInt("user_id", user.getId());
            navigator.openList(R.id.logListFragment, bundle);
        }
    }
}
