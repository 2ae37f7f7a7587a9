/*
 * Shows a list of caches picked by a search type and keeps it in step with the app's data stores.
 * deliver copies the fragment's arguments into searchState, and applySearchType turns a type
 * string into a SearchType, a title and a menu id. applySearchType then starts SearchTask, which
 * fills searchState.caches and sortOrder off the UI thread; its onPostExecute calls
 * updateListView, which builds a new CacheListAdapter. onCreate registers the fragment as an
 * observer of four stores and onDestroy removes it, and update patches or reloads the list when a
 * store reports changes. The context menu and options menu open details, map and navigation,
 * toggle favorites through FavoriteTask, delete the whole list through DeleteCachesTask, and send
 * a refresh query to MainService.
 */
package com.velnefen.velnefen.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import app.cache.model.EventType;
import app.cache.model.Geocache;
import app.cache.model.Country;
import app.cache.model.Event;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Settings;
import app.cache.model.State;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.cache.model2.MailListener;
import app.cache.ui.CacheListAdapter;
import app.cache.util.BackgroundTask;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.state.ChangeTracker;
import app.state.EntryChangeLog;
import app.state.ImageState;
import app.state.InteractionState;
import app.state.TrackedItemLog;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.activities.SettingsActivity;
import com.velnefen.velnefen.dialogs.LimitsDialog;
import com.velnefen.velnefen.dialogs.StyledAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * As a MailListener the fragment reacts through notifyStatus, and as an Observer it reacts through
 * update. The background tasks reach back into its fields through weak references.
 */
public class CacheListFragment extends BaseExpandableListFragment implements MailListener, Observer {

    /**
     * Each value except Unknown picks one branch in SearchTask.doInBackground, where Owned and
     * MyOwn share a branch. applySearchType returns before starting a search when the type is
     * Unknown.
     */
    private enum SearchType {
        Unknown,
        Nearest,
        Latest,
        Owned,
        Country,
        State,
        MyOwn,
        Favorites,
        Found,
        DNF,
        Search,
        Newest,
        NearestNotFound,
        QueryResult,
        QueryResults,
        Imported,
        OnMap,
        CurrentEvents,
        Geotour
    }

    /**
     * The one mutable record of the current search. It holds both the inputs, which deliver copies
     * from the bundle, and the outputs: caches, sortOrder and title. The UI thread, SearchTask,
     * DeleteCachesTask and the worker thread in loadCaches all read and write it without locking.
     */
    private static class SearchState {
        private SearchType searchType = SearchType.Unknown;
        private ArrayList<Geocache> caches = new ArrayList<>();
        /**
         * Comes from "user_id" for the owned search. The myown case sets it from the user profile,
         * or to Integer.MAX_VALUE when there is no profile. NearestNotFound overwrites it with the
         * id found for the settings' reference code.
         */
        private int userId;
        private int countryId;
        private int stateId;
        private int queryId;
        private int geotourId;
        /**
         * Read for QueryResults, whose loop takes its length, so that search needs a bundle that
         * carries "query_ids".
         */
        private int[] queryIds;
        /**
         * Read for Imported. A null array gives an empty list.
         */
        private int[] cacheIds;
        private boolean foundOnly;
        /**
         * onPrepareOptionsMenu checks this item in the search submenu. It is 0 for types that have
         * no menu entry. The queryresult case leaves it at its previous value.
         */
        private int menuId;
        private String title;
        private String searchString;
        /**
         * Set by buildContextMenu each time a context menu opens. A lite row is swapped here for
         * the full record loaded by id.
         */
        private Geocache selectedCache;
        /**
         * Handed to each new CacheListAdapter. It stays null until a branch sets it. Branches that
         * only empty the list keep the previous search's value.
         */
        private CacheListAdapter.SortMode sortOrder;
    }

    /**
     * Final, so the tasks always reach the same record through the fragment they reference, even
     * across searches.
     */
    private final SearchState searchState = new SearchState();

    /**
     * Runs the database query for the current searchState.searchType. It holds the fragment only
     * weakly, so every callback first checks whether the fragment is still there.
     */
    private static class SearchTask extends BackgroundTask<Void, Void, Boolean> {
        private final WeakReference<CacheListFragment> fragmentRef;

        SearchTask(CacheListFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            CacheListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Passes the "searching" message to the base class before the query starts;
                // onPostExecute calls onDeactivated after a successful query.
                fragment.onItemPositionChanged(R.string.info_searchingdb);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CacheListFragment fragment = fragmentRef.get();
            DebugLog.log(this, "doInBackground");
            // When the fragment is gone, unavailable or has no view yet, the task returns FALSE
            // without touching searchState, and onPostExecute then leaves the list as it is.
            if (fragment != null && !fragment.isUnavailable() && fragment.isViewCreated()) {
                try {
                    DebugLog.log(this, "searchType=" + fragment.searchState.searchType);
                    Settings settings = fragment.app.getSettings();
                    // The limit passed to most finders. Latest, Found and DNF read getSearchMax
                    // again, and CurrentEvents passes Integer.MAX_VALUE instead.
                    int max = settings.getSearchMax();
                    // The last location as a long code, passed to every finder that takes
                    // coordinates. Only NearestNotFound tests it: a value of 0 there skips the
                    // query and yields an empty list.
                    long coordinates = fragment.app.getLastLocationCode();
                    User user;
                    Country country;
                    State state;
                    Query query;
                    switch (fragment.searchState.searchType) {
                        case Nearest:
                            fragment.searchState.caches = Geocache.findNearby(fragment.database, coordinates, max);
                            fragment.searchState.sortOrder = CacheListAdapter.SortMode.Distance;
                            break;
                        case NearestNotFound:
                            // Looks up the user whose reference code is stored in settings. When
                            // none is found, Integer.MAX_VALUE is stored as the user id and passed
                            // to findNotOwnedNear.
                            user = User.getUserByGsId(fragment.database, fragment.settings.getUserReferenceCode());
                            if (user == null) {
                                fragment.searchState.userId = Integer.MAX_VALUE;
                            } else {
                                fragment.searchState.userId = user.getId();
                            }

                            if (coordinates != 0) {
                                fragment.searchState.caches = Geocache.findNotOwnedNear(fragment.database, coordinates, fragment.searchState.userId, max);
                            } else {
                                fragment.searchState.caches = new ArrayList<>();
                            }
                            fragment.searchState.sortOrder = CacheListAdapter.SortMode.Distance;
                            break;
                        case Latest:
                            // Newest caches are shown by hidden date, not by distance, even though
                            // coordinates are passed to the finder.
                            fragment.searchState.caches = Geocache.findNewest(fragment.database, coordinates, settings.getSearchMax());
                            fragment.searchState.sortOrder = CacheListAdapter.SortMode.HiddenDate;
                            break;
                        case Owned:
                        case MyOwn:
                            // If the user id is not found, the list is emptied under the plain
                            // caches title.
                            user = User.getUserById(fragment.database, fragment.searchState.userId);
                            // The title applySearchType built for these types is replaced here by
                            // the owned-caches label followed by the owner's name.
                            if (user != null) {
                                fragment.searchState.title = fragment.getString(R.string.menu_list_search_caches_owned) + " " + user.getName();
                                fragment.searchState.caches = Geocache.findByUser(fragment.database, coordinates, fragment.searchState.userId, max);
                                fragment.searchState.sortOrder = CacheListAdapter.SortMode.HiddenDate;
                            } else {
                                // Empties the list and sets the plain title; sortOrder keeps
                                // whatever the previous search set.
                                clearResults(fragment);
                            }
                            break;
                        case Favorites:
                            fragment.searchState.caches = Geocache.findFavorites(fragment.database, coordinates, max);
                            fragment.searchState.sortOrder = CacheListAdapter.SortMode.HiddenDate;
                            break;
                        case Country:
                            // A countryId of 0 means the bundle carried no "country_id". The list
                            // is then emptied under the plain caches title, as for a country id
                            // that is not found.
                            clearResults(fragment);
                            if (fragment.searchState.countryId != 0) {
                                country = Country.findById(fragment.database, fragment.searchState.countryId);
                                if (country != null) {
                                    fragment.searchState.title = fragment.getString(R.string.menu_list_search_caches_country) + " " + country.getName();
                                    if (fragment.searchState.foundOnly) {
                                        fragment.searchState.title += " - " + fragment.getString(R.string.menu_list_search_caches_found);
                                    }
                                    fragment.searchState.caches = Geocache.findByCountry(fragment.database, coordinates, fragment.searchState.countryId, fragment.searchState.foundOnly, max);
                                    // A found-only list sorts by found date and a full list sorts
                                    // by hidden date; the title gains the "found" suffix in the
                                    // same case.
                                    fragment.searchState.sortOrder = fragment.searchState.foundOnly ? CacheListAdapter.SortMode.FoundDate : CacheListAdapter.SortMode.HiddenDate;
                                }
                            }
                            break;
                        // Follows the Country branch step for step, using stateId, State.findById
                        // and findByState.
                        case State:
                            clearResults(fragment);
                            if (fragment.searchState.stateId != 0) {
                                state = State.findById(fragment.database, fragment.searchState.stateId);
                                if (state != null) {
                                    fragment.searchState.title = fragment.getString(R.string.menu_list_search_caches_state) + " " + state.getName();
                                    if (fragment.searchState.foundOnly) {
                                        fragment.searchState.title += " - " + fragment.getString(R.string.menu_list_search_caches_found);
                                    }
                                    fragment.searchState.caches = Geocache.findByState(fragment.database, coordinates, fragment.searchState.stateId, fragment.searchState.foundOnly, max);
                                    fragment.searchState.sortOrder = fragment.searchState.foundOnly ? CacheListAdapter.SortMode.FoundDate : CacheListAdapter.SortMode.HiddenDate;
                                }
                            }
                            break;
                        case Found:
                            fragment.searchState.caches = Geocache.findFound(fragment.database, coordinates, settings.getSearchMax());
                            fragment.searchState.sortOrder = CacheListAdapter.SortMode.FoundDate;
                            break;
                        case DNF:
                            fragment.searchState.caches = Geocache.findDnf(fragment.database, coordinates, settings.getSearchMax());
                            fragment.searchState.sortOrder = CacheListAdapter.SortMode.DnfDate;
                            break;
                        case Search:
                            fragment.searchState.caches = Geocache.findByText(fragment.database, coordinates, fragment.searchState.searchString, max);
                            fragment.searchState.sortOrder = CacheListAdapter.SortMode.HiddenDate;
                            break;
                        case QueryResult:
                            // A queryId of 0, which is also what a bundle without "query_id"
                            // gives, gets the temporary-result title. findInQueryResult is still
                            // called with id 0.
                            if (fragment.searchState.queryId == 0) {
                                fragment.searchState.title = fragment.getString(R.string.menu_list_search_caches_temporary_queryresult);
                            } else {
                                fragment.searchState.title = fragment.getString(R.string.menu_list_search_caches_queryresult);
                                query = Query.loadById(fragment.database, fragment.searchState.queryId);
                                if (query != null) {
                                    // Appends the query's name in quotes. If the query id is not
                                    // found, the title ends at the generic label.
                                    fragment.searchState.title += " \"" + query.getName() + "\"";
                                }
                            }
                            fragment.searchState.caches = Geocache.findInQueryResult(fragment.database, coordinates, fragment.searchState.queryId, max);
                            fragment.searchState.sortOrder = CacheListAdapter.SortMode.HiddenDate;
                            break;
                        // Concatenates the results of every query id, and each query is capped at
                        // max on its own. Three ids with a max of 200 can give up to 600 rows.
                        // addAll keeps every entry, with no removal of repeats.
                        case QueryResults:
                            fragment.searchState.caches = new ArrayList<>();
                            for (int i = 0; i < fragment.searchState.queryIds.length; i++) {
                                fragment.searchState.caches.addAll(Geocache.findInQueryResult(fragment.database, coordinates, fragment.searchState.queryIds[i], max));
                            }
                            fragment.searchState.sortOrder = CacheListAdapter.SortMode.HiddenDate;
                            break;
                        case Imported:
                            if (fragment.searchState.cacheIds != null) {
                                // findByCacheIds takes a list, so the int array is boxed into an
                                // ArrayList<Integer> first.
                                ArrayList<Integer> list = new ArrayList<>();
                                for (int cacheId : fragment.searchState.cacheIds) {
                                    list.add(cacheId);
                                }
                                fragment.searchState.caches = Geocache.findByCacheIds(fragment.database, list, coordinates, max);
                                fragment.searchState.sortOrder = CacheListAdapter.SortMode.HiddenDate;
                            } else {
                                fragment.searchState.caches = new ArrayList<>();
                            }
                            break;
                        // The list is left empty here. Marking the sharing store ready and
                        // notifying it reaches this fragment's update, which is registered in
                        // onCreate. Its ImageState branch calls loadCachesOnMap, which fills the
                        // list through loadCaches.
                        case OnMap:
                            fragment.searchState.caches = new ArrayList<>();
                            fragment.searchState.sortOrder = CacheListAdapter.SortMode.Distance;
                            ImageState imageState = fragment.app.getSharingStore();
                            imageState.beginChange();
                            imageState.markReady();
                            imageState.notifyChanged();
                            break;
                        case CurrentEvents:
                            // Only when the settings' reference code maps to a user are caches and
                            // sortOrder replaced. Otherwise both keep the previous search's
                            // values.
                            User eventuser = User.getUserByGsId(fragment.database, fragment.settings.getUserReferenceCode());
                            if (eventuser != null) {
                                fragment.searchState.caches = Geocache.findAttendedPending(fragment.database, eventuser.getId(), Integer.MAX_VALUE);
                                fragment.searchState.sortOrder = CacheListAdapter.SortMode.HiddenDate;
                            }
                            break;
                        case Geotour:
                            fragment.searchState.caches = Geocache.findInGeotour(fragment.database, coordinates, fragment.searchState.geotourId, max);
                            fragment.searchState.sortOrder = CacheListAdapter.SortMode.HiddenDate;
                            break;
                        default:
                            fragment.searchState.caches.clear();
                            break;
                    }
                    // Any branch that completes gives TRUE. An exception from a finder is reported
                    // and the method falls through to FALSE, so the view is not rebuilt.
                    return Boolean.TRUE;
                } catch (Exception exception) {
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, exception);
                }
            }
            return Boolean.FALSE;
        }

        /**
         * The shared "nothing to show" result: it sets the plain caches title and a new empty
         * list, and leaves sortOrder as it is.
         */
        private static void clearResults(CacheListFragment fragment) {
            fragment.searchState.title = fragment.getString(R.string.menu_list_select_caches);
            fragment.searchState.caches = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            CacheListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Only a successful search, on a fragment that is still available and has a view,
                // rebuilds the list. The onItemPositionChanged and onDeactivated pair also
                // brackets FavoriteTask.
                if (result && !fragment.isUnavailable() && fragment.hasView()) {
                    fragment.updateListView();
                    fragment.onDeactivated();
                }
            }
        }
    }

    /**
     * Runs on the plain thread started by loadCachesOnMap. It uses a fixed cap of 500 instead of
     * the settings limit and always sorts by distance. updateListView touches views, so it is
     * posted back to the UI thread.
     */
    private void loadCaches(ArrayList<Integer> coordinateIndices, Activity activity) {
        try {
            this.searchState.caches = Geocache.findByCacheIds(database, coordinateIndices, app.getLastLocationCode(), 500);
            this.searchState.sortOrder = CacheListAdapter.SortMode.Distance;
            activity.runOnUiThread(this::updateListView);
        } catch (Exception exception) {
            ErrorReporter.reportException(getMainActivity(), app, exception);
        }
    }

    /**
     * A tap on a cache row opens its details and, when menuHandler asks for it, also shows it on
     * the map. Returning true marks the click as handled.
     */
    private boolean onChildSelected(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        Geocache geocache = (Geocache) ((CacheListAdapter) getListAdapter()).getChild(groupPosition, childPosition);

        super.toolbarHelper.showCacheDetailsFor(geocache);
        if (menuHandler.shouldShowMenu()) {
            super.toolbarHelper.showCacheOnMap(geocache);
        }

        return true;
    }

    /**
     * Builds the per-cache context menu. Group 1 holds details, map and navigate, and group 2
     * holds logs, web page and favorite. onContextItemSelected dispatches on the item ids 32 to 38
     * used here. Any exception is reported and leaves the menu partly built.
     */
    private void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            ExpandableListView.ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            this.searchState.selectedCache = ((CacheListAdapter)getListAdapter()).getItemFromMenuInfo(expandableListContextMenuInfo);
            // A null item leaves the menu empty.
            if (this.searchState.selectedCache == null) {
                return;
            }
            // A lite row is swapped for the full record, both in searchState and in the adapter,
            // so the header, the favorite flag and later actions use complete data.
            if (this.searchState.selectedCache.isLite()) {
                searchState.selectedCache = Geocache.findById(database, searchState.selectedCache.getCacheId());
                ((CacheListAdapter)getListAdapter()).replaceChild(expandableListContextMenuInfo, searchState.selectedCache);
            }
            MainService service = getService();
            // Navigation is disabled only while the service's running query text equals this
            // cache's code.
            boolean isQueryRunning = service != null && service.hasQueryText() && service.getQueryText().equals(this.searchState.selectedCache.getCode());
            menu.setHeaderIcon(this.searchState.selectedCache.getType().getIconRes());
            menu.setHeaderTitle(this.searchState.selectedCache.getName());
            // Group dividers exist only from API level 28 (Android P), so older devices get the
            // menu without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                menu.setGroupDividerEnabled(true);
            }
            menu.add(1, 33, 1, getString(R.string.menu_list_viewdetails)).setIcon(R.drawable.icon_details);
            // Map, navigate and logs are offered only when the cache has coordinates, that is, a
            // nonzero value.
            if (this.searchState.selectedCache.getCoordinates() != 0) {
                menu.add(1, 32, 2, getString(R.string.menu_list_displaymap)).setIcon(R.drawable.icon_map);
                MenuItem item = menu.add(1, 36, 3, getString(R.string.menu_list_navigate));
                item.setIcon(R.drawable.icon_navigate_start);
                item.setEnabled(!isQueryRunning);
                menu.add(2, 38, 4, getString(R.string.menu_list_viewlogs)).setIcon(R.drawable.icon_log_manage);
            }
            UserProfile userProfile = app.getUserProfile();
            // The web-page item is only for premium members; a missing profile hides it.
            if (userProfile != null && userProfile.isPremiumMember()) {
                menu.add(2, 35, 6, getString(R.string.menu_list_gotourl)).setIcon(R.drawable.icon_earth);
            }
            if (this.searchState.selectedCache.getCoordinates() != 0) {
                // The label follows the current favorite flag, so the same id 37 either adds or
                // removes the favorite, and FavoriteTask flips the flag.
                menu.add(2, 37, 7, getString(this.searchState.selectedCache.isFavorite() ? R.string.menu_list_cache_del_favorite : R.string.menu_list_cache_add_favorite)).setIcon(R.drawable.icon_flag);
            }
        } catch (Exception exception) {
            ErrorReporter.reportException(getMainActivity(), app, exception);
        }
    }

    /**
     * Deletes every cache in the current list inside one database transaction. It shows progress
     * in notification 13, and the same id is cancelled when the task ends or is cancelled.
     */
    private static class DeleteCachesTask extends BackgroundTask<Void, Integer, Boolean> {

        private final WeakReference<CacheListFragment> fragmentRef;
        /**
         * Created in onPreExecute and reused by every onProgressUpdate. It stays null if the
         * fragment was already gone at start.
         */
        private NotificationCompat.Builder notification;

        DeleteCachesTask(CacheListFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onCancelled() {
            CacheListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.app.getService().cancelNotification(13);
                fragment.updateListView();
            }
        }

        @Override
        protected void onPreExecute() {
            CacheListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The progress maximum is the list size at the start of the task; only the first
                // element of the returned pair, the builder, is kept.
                notification = (NotificationCompat.Builder) fragment.app.getService().buildNotificationFull(13, R.drawable.icon_trashcan, fragment.getString(R.string.info_updatingdb), "connecting...", null, 0, fragment.searchState.caches.size(), null).first;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CacheListFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isUnavailable()) {
                try {
                    PowerManager powerManager = null;
                    PowerManager.WakeLock wakeLock = null;
                    Context context = fragment.getContext();
                    // With no context there is no PowerManager, and the deletion then runs without
                    // a wake lock.
                    if (context == null) {
                        powerManager = null;
                    } else {
                        powerManager = (PowerManager) fragment.getContext().getSystemService(Context.POWER_SERVICE);
                    }
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "velnefen:list_delete");
                        // A partial wake lock keeps the CPU running for at most ten minutes while
                        // the list is deleted.
                        wakeLock.acquire(TimeUnit.MINUTES.toMillis(10));
                    }
                    try {
                        fragment.database.beginTransaction();
                        TrackedItemLog changes = fragment.app.getCacheCodeStore();
                        changes.beginChange();
                        int count = 0;
                        // Each pass deletes the head of the list and then removes it, so the loop
                        // ends when the list is empty. Every deleted cache is recorded in the
                        // change log for the observers.
                        while (fragment.searchState.caches.size() > 0) {
                            Geocache geocache = fragment.searchState.caches.get(0);
                            geocache.delete(fragment.database);
                            fragment.searchState.caches.remove(0);
                            changes.addDelete(geocache);
                            publishProgress(++count);
                        }

                        // Records one discard event with the total count, inside the same
                        // transaction.
                        Event.log(fragment.app, fragment.database, EventType.Discard, count + " caches");

                        // The transaction is marked successful, and the change log is notified,
                        // only after every delete and the event log have completed. An exception
                        // skips both.
                        fragment.database.setTransactionSuccessful();
                        changes.notifyChanged();
                    } finally {
                        // Ends the transaction whether or not it was marked successful, and
                        // releases the wake lock only while it is still held.
                        fragment.database.endTransaction();
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                    return Boolean.TRUE;
                } catch (Exception exception) {
                    // Failures are reported without the app argument that the other tasks pass,
                    // and the result is then FALSE.
                    ErrorReporter.reportExceptionSimple(fragment.getMainActivity(), exception);
                }
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            CacheListFragment fragment = fragmentRef.get();
            // The list view is rebuilt from searchState.caches, which is empty after a full run.
            if (fragment != null && !fragment.isUnavailable()) {
                fragment.app.getService().cancelNotification(13);
                fragment.updateListView();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            CacheListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The second number is the current list size, which shrinks as caches are deleted.
                // With 10 caches, after three deletions values[0] is 3 and the size passed is 7.
                fragment.app.getService().updateProgressNotification(13, notification, fragment.getString(R.string.info_updatingdb), null, null, values[0], fragment.searchState.caches.size());
            }
        }
    }

    /**
     * Flips the favorite flag of one cache off the UI thread, then announces the change through
     * the cache-code store.
     */
    private static class FavoriteTask extends BackgroundTask<Void, Void, Void> {
        private final WeakReference<CacheListFragment> fragmentRef;
        private final Geocache cache;

        FavoriteTask(CacheListFragment fragment, Geocache geocache) {
            super();
            fragmentRef = new WeakReference<>(fragment);
            this.cache = geocache;
        }

        @Override
        protected void onPreExecute() {
            CacheListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onItemPositionChanged(R.string.info_updatingdb);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            CacheListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The flag is flipped and written to the database before the whole cache is
                // saved.
                cache.setFavorite(fragment.database, !cache.isFavorite());
                try {
                    cache.save(fragment.database, null);
                } catch (Exception exception) {
                    // A failed save is only reported; the flag written by setFavorite stays as it
                    // is.
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, exception);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            CacheListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // On the UI thread, an update entry for the cache is added to the change log.
                // Observers, this fragment's update among them, then replace the equal row in
                // their adapters.
                if (!fragment.isUnavailable() && fragment.getView() != null) {
                    TrackedItemLog changes = fragment.app.getCacheCodeStore();
                    changes.beginChange();
                    changes.addUpdate(cache);
                    changes.notifyChanged();
                    fragment.onDeactivated();
                }
            }
        }
    }

    /**
     * The confirm button of the delete dialog; it starts deletion of the whole current list.
     */
    private void deleteAllCaches(DialogInterface dialog, int which) {
        new DeleteCachesTask(this).execute(getMainActivity());
    }

    /**
     * Sends one RefreshCacheList query that lists every cache code in the current list, with at
     * most 3 logs and 3 trackable logs each. Nothing is sent when queries are blocked or no
     * service is bound.
     */
    private void refreshAllCaches(DialogInterface dialog, int which) {
        if (app.isQueryBlocked(getMainActivity())) {
            return;
        }
        Query query = new Query(QueryType.RefreshCacheList);
        query.setSearchType(Query.SearchType.CacheCodes);
        for (Geocache cache : this.searchState.caches) {
            query.addExtra(cache.getCode());
        }
        query.setMaxLogs(3);
        query.setMaxTrackableLogs(3);

        MainService service = getService();
        if (service != null) {
            service.startQuery(query);
        }
    }
    
    /**
     * deliver(null) reruns applySearchType with a null type, which reads the stored "search_cache"
     * preference. A one-off search such as country or geotour is therefore replaced by the stored
     * type, or by "latest" when nothing is stored.
     */
    private void reloadSearch() {
        if (!isUnavailable() && hasView()) {
            deliver(null);
        }
    }

    /**
     * Loads map-selected caches only while OnMap is the current search. The load runs on a new
     * thread because loadCaches reads the database.
     */
    private void loadCachesOnMap(ArrayList<Integer> indices, Activity activity) {
        if (!isUnavailable() && hasView() && this.searchState.searchType == SearchType.OnMap) {
            new Thread(() -> loadCaches(indices, activity)).start();
        }
    }

    /**
     * Maps a type string to the search state and starts SearchTask. A null type reads the stored
     * preference. The eight listed types are stored as the next default; the rest, such as
     * "country" or "search", apply only this once.
     */
    private void applySearchType(final String defaultType) {
        String type = defaultType;

        if (type == null) {
            type = settings.getStringPref("search_cache", "latest");
        } else if (type.equals("nearest")
                   || type.equals("latest")
                   || type.equals("myown")
                   || type.equals("found")
                   || type.equals("dnf")
                   || type.equals("nearestnotfound")
                   || type.equals("favorites")
                   || type.equals("onmap")) {
            settings.setStringPref("search_cache", type);
        }

        switch (type) {
            case "nearest":
                this.searchState.title = getString(R.string.menu_list_search_caches_nearest);
                this.searchState.searchType = SearchType.Nearest;
                this.searchState.menuId = R.id.menu_list_search_caches_nearest;
                break;
            case "latest":
                this.searchState.title = getString(R.string.menu_list_search_caches_latest);
                this.searchState.searchType = SearchType.Latest;
                this.searchState.menuId = R.id.menu_list_search_caches_latest;
                break;
            case "owned":
                // A bundle without "user_id" gives 0, and the method then returns with no search
                // and no change to the search type.
                if (this.searchState.userId == 0) return;
                this.searchState.searchType = SearchType.Owned;
                this.searchState.menuId = R.id.menu_list_search_caches_myown;
                break;
            case "country":
                this.searchState.searchType = SearchType.Country;
                this.searchState.menuId = 0;
                break;
            case "state":
                this.searchState.searchType = SearchType.State;
                this.searchState.menuId = 0;
                break;
            case "myown":
                UserProfile userProfile = app.getUserProfile();
                if (userProfile == null) {
                    // With no profile, Integer.MAX_VALUE is the user id passed on to the search.
                    searchState.userId = Integer.MAX_VALUE;
                } else {
                    searchState.userId = userProfile.getUserIdValue();
                }
                this.searchState.searchType = SearchType.MyOwn;
                this.searchState.menuId = R.id.menu_list_search_caches_myown;
                break;
            case "favorites":
                this.searchState.title = getString(R.string.menu_list_search_caches_favorites);
                this.searchState.searchType = SearchType.Favorites;
                this.searchState.menuId = R.id.menu_list_search_caches_favorites;
                break;
            case "found":
                this.searchState.title = getString(R.string.menu_list_search_caches_found);
                this.searchState.searchType = SearchType.Found;
                this.searchState.menuId = R.id.menu_list_search_caches_found;
                break;
            case "dnf":
                this.searchState.title = getString(R.string.menu_list_search_caches_dnf);
                this.searchState.searchType = SearchType.DNF;
                this.searchState.menuId = R.id.menu_list_search_caches_dnf;
                break;
            case "search":
                this.searchState.title = getString(R.string.menu_list_search_caches_search) + " \"" + this.searchState.searchString + "\"";
                this.searchState.searchType = SearchType.Search;
                this.searchState.menuId = 0;
                break;
            case "nearestnotfound":
                this.searchState.title = getString(R.string.menu_list_search_caches_nearestnotfound);
                this.searchState.searchType = SearchType.NearestNotFound;
                this.searchState.menuId = R.id.menu_list_search_caches_nearestnotfound;
                break;
            // Title and menuId are left as they were; SearchTask sets the title from queryId.
            case "queryresult":
                this.searchState.searchType = SearchType.QueryResult;
                break;
            case "queryresults":
                this.searchState.title = getString(R.string.menu_list_search_caches_queryresult);
                this.searchState.searchType = SearchType.QueryResults;
                this.searchState.menuId = 0;
                break;
            case "imported":
                this.searchState.title = getString(R.string.menu_list_search_caches_imported);
                this.searchState.searchType = SearchType.Imported;
                this.searchState.menuId = 0;
                break;
            case "onmap":
                this.searchState.title = getString(R.string.menu_list_search_caches_onmap);
                this.searchState.searchType = SearchType.OnMap;
                this.searchState.menuId = R.id.menu_list_search_caches_onmap;
                break;
            case "currentevents":
                this.searchState.title = getString(R.string.menu_list_search_caches_current_events);
                this.searchState.searchType = SearchType.CurrentEvents;
                this.searchState.menuId = 0;
                break;
            case "geotour":
                this.searchState.title = getString(R.string.menu_list_search_caches_geotour);
                this.searchState.searchType = SearchType.Geotour;
                this.searchState.menuId = 0;
                break;
            // An unrecognised string resets the type and menu id and returns without searching, so
            // the title and the list stay as they were.
            default:
                this.searchState.searchType = SearchType.Unknown;
                this.searchState.menuId = 0;
                return;
        }
        // For "latest" this gives the select-caches label, " - " and the latest label. For types
        // whose case sets no title, the prefix goes onto the previous title, and SearchTask then
        // replaces it.
        this.searchState.title = getString(R.string.menu_list_select_caches) + " - " + this.searchState.title;
        // The filter note is added whenever Geocache filters are active, except on query results
        // and imported lists.
        if (Geocache.hasFilter()) {
            if (this.searchState.searchType != SearchType.QueryResult
                    && this.searchState.searchType != SearchType.Imported) {
                this.searchState.title += " " + getString(R.string.menu_list_filter_info);
            }
        }
        // Makes the menu prepare again, so onPrepareOptionsMenu checks the new menuId.
        if (getMainActivity() != null) {
            getMainActivity().invalidateOptionsMenu();
        }
        new SearchTask(this).execute(getMainActivity());
    }

    /**
     * Shows searchState in the view and must run on the UI thread. Each call builds a new adapter
     * from the current list and sort order instead of changing the old one.
     */
    private void updateListView() {
        if (this.searchState == null || getMainActivity() == null || getView() == null) {
            return;
        }

        // update header
        ((TextView) this.getViewById(R.id.label_header)).setText(this.searchState.title);
        ((TextView) this.getViewById(R.id.label_count)).setText(settings.formatCount(this.searchState.caches.size()));
        getView().invalidate();

        ExpandableListView listView = getListView();
        if (listView == null) {
            return;
        }
        CacheListAdapter adapter = new CacheListAdapter(getMainActivity(), listView, database, settings, getMainActivity().getLayoutInflater(), this.searchState.caches, this.searchState.sortOrder);
        setListAdapter(adapter);
        // Only the first group is expanded, and only when the adapter has any group.
        if (adapter.getGroupCount() > 0) {
            listView.expandGroup(0);
        }
    }

    @Override
    public void doDeactivate() {
        super.doDeactivate();
    }

    @Override
    public void doActivate() {
        super.doActivate();
    }

    @Override
    public void deliver(Bundle bundle) {
        // Calls before the view exists are dropped, so onActivityCreated delivers the fragment
        // arguments once the view is ready.
        if (isViewCreated()) {
            String type = null;
            if (bundle != null) {
                type = bundle.getString("search");
                this.searchState.userId = bundle.getInt("user_id");
                this.searchState.countryId = bundle.getInt("country_id");
                this.searchState.stateId = bundle.getInt("state_id");
                this.searchState.queryId = bundle.getInt("query_id");
                this.searchState.geotourId = bundle.getInt("geotour_id");
                this.searchState.queryIds = bundle.getIntArray("query_ids");
                this.searchState.cacheIds = bundle.getIntArray("cache_ids");
                this.searchState.foundOnly = bundle.getBoolean("found");
                this.searchState.searchString = bundle.getString("searchstring");
            }
            applySearchType(type);
        }
    }

    @Override
    public void notifyStatus(boolean show) {
        if (show && this.searchState.searchType == SearchType.OnMap) {
            ImageState imageState = app.getSharingStore();
            imageState.beginChange();
            imageState.markReady();
            imageState.notifyChanged();
        }
    }

    /**
     * Wires the row click and context-menu listeners, then delivers the fragment arguments, which
     * starts the first search. Without a list view it returns before any search starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = this.getView();
        if (view != null) {
            ExpandableListView listView = this.getListView();
            if (listView == null) {
                return;
            }
            listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onChildSelected(parent, v, groupPosition, childPosition, id));
            registerForContextMenu(listView);
            listView.setOnCreateContextMenuListener((menu, v, menuInfo) -> buildContextMenu(menu, v, menuInfo));

            Bundle bundle = this.getArguments();
            deliver(bundle);
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        if (isViewCreated() && isReady()) {
            // The cache comes from the adapter through the menu item. The case numbers match the
            // ids given in buildContextMenu, and other ids go to the superclass.
            Geocache geocache = ((CacheListAdapter)getListAdapter()).getItemFromMenu(item);
            if (geocache != null) {
                switch (item.getItemId()) {
                    case 33: // view details
                        super.toolbarHelper.showCacheDetailsFor(geocache);
                        if (menuHandler.shouldShowMenu()) {
                            super.toolbarHelper.showCacheOnMap(geocache);
                        }
                        return true;
                    case 32: // map
                        super.toolbarHelper.showCacheOnMap(geocache);
                        return true;
                    case 36: // navigate
                        super.toolbarHelper.confirmNavigateCache(geocache);
                        return true;
                    case 35:
                        // Builds a web address from the cache code and opens it with ACTION_VIEW.
                        String url = "https://coord.info/" + geocache.getCode();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    case 37:
                        new FavoriteTask(this, geocache).execute(getMainActivity());
                        return true;
                    case 38:
                        super.toolbarHelper.showCacheLogs(geocache);
                        return true;
                    default:
                        break;
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with all four stores whose changes update handles; each registration is undone
        // in onDestroy.
        app.getPrimaryStore().addObserver(this);
        app.getImageStore().addObserver(this);
        app.getCacheCodeStore().addObserver(this);
        app.getSharingStore().addObserver(this);

        // Loads the Geocache filters and units from settings before any search runs;
        // applySearchType reads hasFilter for its title.
        Geocache.loadFilters(settings);
        Geocache.loadUnits(settings);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @NonNull Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.expandable_list, container, false);
    }

    @Override
    public void onDestroy() {
        // The observers are removed before super.onDestroy, so no store calls update on a fragment
        // that is being torn down.
        app.getPrimaryStore().deleteObserver(this);
        app.getImageStore().deleteObserver(this);
        app.getCacheCodeStore().deleteObserver(this);
        app.getSharingStore().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Search items map to type strings for applySearchType. The filter and delete items fall
     * through to the superclass after acting, while refresh always returns true. Exceptions are
     * only logged.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (isViewCreated() && isReady() && this.getContext() != null) {
            try {
                int id = item.getItemId();

                if (id == R.id.menu_list_search_caches) {
                    return true;
                } else if (id == R.id.menu_list_search_caches_nearest) {
                    applySearchType("nearest");
                    return true;
                } else if (id == R.id.menu_list_search_caches_nearestnotfound) {
                    applySearchType("nearestnotfound");
                    return true;
                } else if (id == R.id.menu_list_search_caches_latest) {
                    applySearchType("latest");
                    return true;
                } else if (id == R.id.menu_list_search_caches_myown) {
                    applySearchType("myown");
                    return true;
                } else if (id == R.id.menu_list_search_caches_favorites) {
                    applySearchType("favorites");
                    return true;
                } else if (id == R.id.menu_list_search_caches_found) {
                    applySearchType("found");
                    return true;
                } else if (id == R.id.menu_list_search_caches_dnf) {
                    applySearchType("dnf");
                    return true;
                } else if (id == R.id.menu_list_search_caches_onmap) {
                    applySearchType("onmap");
                    return true;
                } else if (id == R.id.menu_list_filter_caches) {
                    SettingsActivity.start(getContext(), "filter_caches");
                } else if (id == R.id.menu_list_delete_caches) {
                    // A confirmation is shown only for a non-empty list while queries are not
                    // blocked; its OK button calls deleteAllCaches.
                    if (this.searchState.caches.size() > 0 && !app.isQueryBlocked(getMainActivity())) {
                        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
                        builder.setIcon(R.drawable.icon_trashcan);
                        builder.setTitle(this.searchState.title);
                        builder.setMessage(R.string.label_caches_confirm_delete);
                        builder.setCancelable(false)
                               .setPositiveButton(R.string.button_ok, (dialog, which) -> deleteAllCaches(dialog, which));
                        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());
                        builder.show();
                    }
                } else if (id == R.id.menu_list_refresh_caches) {
                    if (this.searchState.caches.size() > 0) {
                        UserProfile userProfile = app.getUserProfile();
                        // A profile that is not premium gets an error and no dialog. With no
                        // profile, the next check fails too and the limits dialog opens.
                        if (userProfile != null && !userProfile.isPremiumMember()) {
                            ErrorReporter.showError(getMainActivity(), getView(), R.string.error_premium);
                            return true;
                        }
                        // A refresh needs full calls left on the profile; otherwise the limits
                        // dialog is shown in place of the confirmation.
                        if (userProfile != null && userProfile.hasFullCallsLeft()) {
                            StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
                            builder.setIcon(R.drawable.icon_trashcan);
                            builder.setTitle(this.searchState.title);
                            builder.setMessage(R.string.label_caches_confirm_refresh);
                            builder.setCancelable(false)
                                   .setPositiveButton(R.string.button_ok, (dialog, which) -> refreshAllCaches(dialog, which));
                            builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());
                            builder.show();
                        } else {
                            new LimitsDialog().show2(getMainActivity());
                        }
                    }
                    return true;
                }
            } catch (Exception exception) {
                DebugLog.logException(this, exception);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        if (isReady()) {
            // Items are prepared only while the list tab is shown. Delete and refresh are disabled
            // while the service has a query text, and the search submenu checks
            // searchState.menuId.
            if (navigator != null && navigator.isListTab() && menuHandler != null) {
                MainService service = getService();
                boolean isQueryRunning = service != null && service.hasQueryText();

                prepareMenuItems(menu, R.id.menu_list_select, true, true);
                prepareMenuItems(menu, R.id.menu_list_search_caches, true, true);
                prepareMenuItems(menu, R.id.menu_list_filter_caches, true, true);

                updateMenu(menu, R.id.menu_list_delete_caches, !isQueryRunning, false, false);
                updateMenu(menu, R.id.menu_list_refresh_caches, !isQueryRunning, false, false);

                menuHandler.checkSubMenuItem(menu, R.id.menu_list_select, R.id.menu_list_select_caches);
                menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_caches, this.searchState.menuId);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stores can notify from background threads, as SearchTask's OnMap branch does, so every
     * branch posts its view work to the UI thread. Nothing happens without a view or an activity.
     */
    @Override
    public void update(Observable observable, Object data) {
        Activity activity = getMainActivity();

        if (observable != null && !isUnavailable() && this.getView() != null && activity != null) {
            if (observable instanceof TrackedItemLog) {
                TrackedItemLog log = (TrackedItemLog) observable;
                activity.runOnUiThread(new ChangeTracker.ChangeTask(log) {
                    @Override
                    public void run() {
                        // Checked again inside the posted task, because the fragment can lose its
                        // view before the task runs.
                        if (isUnavailable() || !hasView()) return;
                        CacheListAdapter adapter = (CacheListAdapter) getListAdapter();
                        if (adapter != null) {
                            // For each recorded change, only the first equal row is replaced or
                            // removed, and the adapter is told after each change.
                            for (TrackedItemLog.TrackedItemChange change : log.snapshot()) {
                                if (change.isUpdate()) {
                                    for (Geocache cache : adapter.getAllItems()) {
                                        if (cache.equals(change.item)) {
                                            adapter.replaceEqualItem(change.item);
                                            adapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                } else if (change.isDelete()) {
                                    for (Geocache cache : adapter.getAllItems()) {
                                        if (cache.equals(change.item)) {
                                            adapter.removeItem(change.item);
                                            adapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            } else if (observable instanceof EntryChangeLog) {
                EntryChangeLog log = (EntryChangeLog) observable;
                activity.runOnUiThread(new ChangeTracker.ChangeTask(log) {
                    @Override
                    public void run() {
                        CacheListAdapter adapter = (CacheListAdapter) getListAdapter();
                        if (adapter != null) {
                            // Found and DNF lists are rebuilt by a full search through
                            // deliver(null); other lists only swap each equal row for the changed
                            // target.
                            if (CacheListFragment.this.searchState.searchType == SearchType.Found
                                || CacheListFragment.this.searchState.searchType == SearchType.DNF) {
                                CacheListFragment.this.deliver(null);
                            } else {
                                ArrayList<Geocache> items = adapter.getAllItems();
                                for (EntryChangeLog.EntryChange change : log.snapshot()) {
                                    for (Geocache cache : items) {
                                        if (cache.equals(change.target)) {
                                            adapter.replaceEqualItem(change.target);
                                            adapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            } else if (observable instanceof InteractionState) {
                InteractionState state = (InteractionState) observable;
                // The finished flag is cleared before the reload is posted, so one finished
                // interaction triggers one reload.
                if (state.isFinished()) {
                    state.clearFinished();
                    activity.runOnUiThread(this::reloadSearch);
                }
            } else if (observable instanceof ImageState) {
                // The indices of caches chosen on the map; a null list posts nothing, and
                // loadCachesOnMap acts only during the map search.
                ArrayList<Integer> indices = ((ImageState) observable).getIndices();
                if (indices != null) {
                    activity.runOnUiThread(() -> loadCachesOnMap(indices, activity));
                }
            }
        }
    }


}
