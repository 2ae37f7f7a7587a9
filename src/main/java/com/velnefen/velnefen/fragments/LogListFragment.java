/*
 * Shows a list of log entries in an expandable list, chosen by one of several search kinds and
 * grouped and sorted by log date or by cache. A search string from the arguments, the options menu
 * or the stored default goes through searchLogs. searchLogs sets the search type and title in the
 * shared searchState and starts a LogSearchTask. That task loads the logs off the UI thread,
 * preloads their caches and images, and builds a LogAdapter, which onPostExecute then installs
 * along with the header and count. Later changes reported by the observed stores are patched into
 * the installed adapter on the UI thread instead of reloading. The context and options menus act
 * on the selected log's cache or start a new search; deliver does nothing until the view exists,
 * so onActivityCreated wires the listeners and then delivers the initial arguments.
 */
package com.velnefen.velnefen.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import app.cache.db.DatabaseUnavailableException;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogImage2;
import app.cache.model.Query;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.cache.model2.MailListener;
import app.cache.ui.LogAdapter;
import app.cache.ui.LogAdapter.LogSort;
import app.cache.util.BackgroundTask;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.state.ChangeTracker;
import app.state.EntryChangeLog;
import app.state.EntryChangeLog.EntryChange;
import app.state.InteractionState;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.SettingsActivity;
import com.velnefen.velnefen.dialogs.LogEditDialog;
import com.velnefen.velnefen.dialogs.LogViewDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * fragment for log list
 *
 */
public class LogListFragment extends BaseExpandableListFragment implements MailListener, Observer {

    /**
     * Item ids for the log context menu; buildLogContextMenu adds items with these ids and
     * onContextItemSelected switches on them, so the six values must stay distinct.
     */
    private static final int CONTEXT_MENU_ID_STORELOG = 18;
    private static final int CONTEXT_MENU_ID_CACHEMAP = 19;
    private static final int CONTEXT_MENU_ID_NAVIGATE = 20;
    private static final int CONTEXT_MENU_ID_GOTOURL = 21;
    private static final int CONTEXT_MENU_ID_MANAGE_LOG_EDIT = 22;
    private static final int CONTEXT_MENU_ID_MANAGE_LOG_VIEW = 23;

    /**
     * Set by searchLogs from the search string; doInBackground switches on it to pick the loader
     * and sort order, and it also decides title prefixes, group expansion and an adapter flag.
     */
    private enum SearchType {
        Unknown, Latest, Nearest, MyLogs, MyLocalLogs, MyCaches, Published, User, Cache, Imported, QueryResultByLog, QueryResultByCache
    }


    /**
     * Loads the logs for the current searchState on a background thread. It holds the fragment
     * only weakly, so a pending task does not keep a gone fragment reachable, and each phase
     * fetches and null-checks it again.
     */
    private static class LogSearchTask extends BackgroundTask<Void, Void, Boolean> {

        private final WeakReference<LogListFragment> fragmentRef;
        /**
         * Built in doInBackground and installed by onPostExecute; it stays null when
         * doInBackground returns before the list view check.
         */
        private LogAdapter adapter;


        LogSearchTask(final LogListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }


        /**
         * Posted to the UI thread once images were marked for async loading, so the list redraws
         * on the thread that owns its views.
         */
        private void refreshAdapter() {
            adapter.notifyDataSetChanged();
        }


        @Override
        protected void onPreExecute() {
            // Passes the searching-database string to the fragment before any work starts;
            // onPostExecute later calls onDeactivated.
            final LogListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onItemPositionChanged(R.string.info_searchingdb);
            }
        }


        @Override
        protected Boolean doInBackground(final Void... params) {
            final LogListFragment fragment = fragmentRef.get();
            // Stops before touching the database if the fragment or its view is gone; false makes
            // onPostExecute skip all display updates.
            if (fragment == null || fragment.isUnavailable() || !fragment.hasView() || fragment.getMainActivity() == null) {
                return false;
            }
            try {
                // read and filter logs
                final long currentTimeFiltering = fragment.app.getLastLocationCode();
                // Each branch replaces searchState.logs and sets the sort order: Cache for Nearest
                // and QueryResultByCache, Date for every other loaded search.
                switch (fragment.searchState.searchType) {
                    case Latest:
                        fragment.searchState.logs = LogEntry.loadAll(fragment.database, currentTimeFiltering, fragment.settings.getSearchMax());
                        fragment.searchState.sortOrder = LogSort.Date;
                        break;
                    case Nearest:
                        fragment.searchState.logs = LogEntry.loadRecent(fragment.database, currentTimeFiltering, fragment.settings.getSearchMax());
                        fragment.searchState.sortOrder = LogSort.Cache;
                        break;
                    case MyLogs:
                        // MyLogs needs a stored user matching the configured reference code;
                        // without one the task fails and the previous list and header stay on
                        // screen.
                        final User user = User.getUserByGsId(fragment.database, fragment.settings.getUserReferenceCode());
                        if (user == null) {
                            return false;
                        }
                        fragment.searchState.logs = LogEntry.loadForUserOwned(fragment.database, user.getId(), currentTimeFiltering, fragment.settings.getSearchMax());
                        fragment.searchState.sortOrder = LogSort.Date;
                        break;
                    case MyLocalLogs:
                        fragment.searchState.logs = LogEntry.loadDrafts(fragment.database, currentTimeFiltering, fragment.settings.getSearchMax());
                        fragment.searchState.sortOrder = LogSort.Date;
                        break;
                    case MyCaches:
                        fragment.searchState.logs = LogEntry.loadOwned(fragment.database, currentTimeFiltering, fragment.settings.getSearchMax());
                        fragment.searchState.sortOrder = LogSort.Date;
                        break;
                    case Published:
                        fragment.searchState.logs = LogEntry.loadPublished(fragment.database, currentTimeFiltering, fragment.settings.getSearchMax());
                        fragment.searchState.sortOrder = LogSort.Date;
                        break;
                    case User:
                        final User profileUser = User.getUserById(fragment.database, fragment.searchState.userId);
                        // When the user (or, below, the cache) is not found, the list is emptied
                        // under the plain logs title.
                        if (profileUser != null) {
                            // This title replaces whatever searchLogs composed, including its
                            // prefix and filter note, because searchLogs sets no title of its own
                            // for the user search.
                            fragment.searchState.title = fragment.getString(R.string.menu_list_search_logs_user) + " " + profileUser.getName();
                            fragment.searchState.logs = LogEntry.loadForUser(fragment.database, currentTimeFiltering, fragment.searchState.userId, fragment.settings.getSearchMax());
                            fragment.searchState.sortOrder = LogSort.Date;
                        } else {
                            clearResults(fragment);
                        }
                        break;
                    case Cache:
                        // Same pattern as the user search: the cache name builds the title, and a
                        // missing cache clears the results.
                        final Geocache cache = Geocache.findById(fragment.database, fragment.searchState.cacheId);
                        if (cache != null) {
                            fragment.searchState.title = fragment.getString(R.string.menu_list_search_logs_cache) + " " + cache.getName();
                            fragment.searchState.logs = LogEntry.loadForCache(fragment.database, currentTimeFiltering, fragment.searchState.cacheId, fragment.settings.getSearchMax());
                            fragment.searchState.sortOrder = LogSort.Date;
                        } else {
                            clearResults(fragment);
                        }
                        break;
                    case Imported:
                        fragment.searchState.logs = LogEntry.loadForImport(fragment.database, currentTimeFiltering, fragment.searchState.importId, fragment.settings.getSearchMax());
                        fragment.searchState.sortOrder = LogSort.Date;
                        break;
                    case QueryResultByCache:
                    case QueryResultByLog:
                        // A queryId of 0 gets the temporary query-result title. Otherwise the
                        // saved query's name is appended in quotes when the query still exists,
                        // giving e.g. the query-result string followed by "X" for a query named X.
                        if (fragment.searchState.queryId == 0) {
                            fragment.searchState.title = fragment.getString(R.string.menu_list_search_caches_temporary_queryresult);
                        } else {
                            fragment.searchState.title = fragment.getString(R.string.menu_list_search_caches_queryresult);
                            final Query query = Query.loadById(fragment.database, fragment.searchState.queryId);
                            if (query != null) {
                                fragment.searchState.title += " \"" + query.getName() + "\"";
                            }
                        }
                        // Both query-result types load the same logs; only the sort order below
                        // differs.
                        fragment.searchState.logs = LogEntry.loadByQuery(fragment.database, fragment.searchState.queryId, fragment.settings.getSearchMax());
                        if (fragment.searchState.searchType == SearchType.QueryResultByCache) {
                            fragment.searchState.sortOrder = LogSort.Cache;
                        } else {
                            fragment.searchState.sortOrder = LogSort.Date;
                        }
                        break;
                    default:
                        // Reached for Unknown; the existing list object is emptied in place rather
                        // than replaced.
                        fragment.searchState.logs.clear();
                        break;
                }
                // Asks the main activity to refresh its menu now that the search state has
                // changed.
                fragment.getMainActivity().invalidateMenu();
                // initialize adapter

                final ExpandableListView expandableListView = fragment.getListView();
                if (expandableListView == null) {
                    // Still counts as success; onPostExecute checks the list view again before
                    // touching the adapter.
                    return true;
                }
                // The final flag is false only for the Cache and Nearest searches.
                adapter = new LogAdapter(fragment.getMainActivity(), expandableListView, fragment.database, fragment.settings,
                        fragment.getMainActivity().getLayoutInflater(),
                        fragment.searchState.logs, fragment.searchState.sortOrder, fragment.searchState.searchType != SearchType.Cache
                        && fragment.searchState.searchType != SearchType.Nearest);
                // preload caches for the logs
                for (final LogEntry log : fragment.searchState.logs) {
                    log.loadCache(fragment.database);
                }
                // preload log images
                try {
                    // The per-log image limit reuses the search maximum setting.
                    final int maxLogImages = fragment.settings.getSearchMax();
                    boolean loadAsync = false;

                    for (final LogEntry log : fragment.searchState.logs) {
                        if (log.hasImages()) {
                            // Every returned image is flagged as not loaded, and one found image
                            // is enough to request a single adapter refresh after the loop.
                            for (LogImage2 logImage : log.loadImages(fragment.database, maxLogImages)) {
                                logImage.setLoaded(false);
                                loadAsync = true;
                            }
                        }
                    }
                    // refresh the adapter on the UI thread
                    if (loadAsync) {
                        fragment.getMainActivity().runOnUiThread(this::refreshAdapter);
                    }
                } catch (Exception e) {
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                }
                return true;
            } catch (Exception e) {
                // Any other failure is reported and the method returns false, so the header and
                // adapter are left unchanged.
                ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
            }
            return false;
        }

        /**
         * Used when the user or cache of a search no longer exists: the list becomes a new empty
         * list under the plain logs title.
         */
        private static void clearResults(LogListFragment fragment) {
            fragment.searchState.title = fragment.getString(R.string.menu_list_select_logs);
            fragment.searchState.logs = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(final Boolean searchResult) {
            final LogListFragment fragment = fragmentRef.get();
            // With no fragment or view, nothing runs, not even onDeactivated.
            if (fragment == null || fragment.getView() == null) {
                return;
            }
            final ExpandableListView expandableListView = fragment.getListView();
            // The header, count and adapter are updated only on success with a live fragment,
            // activity and list view.
            if (searchResult && !fragment.isUnavailable() && fragment.hasView() && fragment.getMainActivity() != null && expandableListView != null) {
                final TextView header = (TextView) fragment.getViewById(R.id.label_header);
                header.setText(fragment.searchState.title);

                final TextView counter = (TextView) fragment.getViewById(R.id.label_count);
                // The count is the size of the loaded list, formatted by settings.
                counter.setText(fragment.settings.formatCount(fragment.searchState.logs.size()));
                fragment.getView().invalidate();
                // The adapter is swapped in here on the UI thread, replacing the previous search's
                // adapter.
                fragment.setListAdapter(adapter);
                // the first group is not expanded for results grouped by cache and for the nearest search
                if (adapter.getGroupCount() > 0 && fragment.searchState.searchType != SearchType.QueryResultByCache && fragment.searchState.searchType != SearchType.Nearest) {
                    expandableListView.expandGroup(0);
                }
            }
            // Called for every result, successful or not, once fragment and view exist.
            fragment.onDeactivated();
        }

    }


    /**
     * Holds one search: its inputs (ids from the arguments), its outputs (title, logs, sort order)
     * and the checked menu entry. It is written on the UI thread by deliver and searchLogs and in
     * the background by LogSearchTask.
     */
    static private class SearchState {

        /**
         * Set after a search is started from the options menu and read by onPrepareOptionsMenu to
         * check that entry; reset to 0 when the filter settings are opened.
         */
        private int menuItemId;
        private String title;
        private int userId;
        private int cacheId;
        /**
         * Used twice: by searchLogs to format the import date into the title and by the background
         * loader to select the imported logs.
         */
        private long importId;
        private int queryId;
        private LogSort sortOrder;
        private SearchType searchType = SearchType.Unknown;
        private ArrayList<LogEntry> logs = new ArrayList<>();

    }


    /**
     * Set when the log filter settings are opened. If set the list
     * reloads the next time the fragment becomes active.
     */
    private boolean filterPending;
    /**
     * One instance for the fragment's lifetime. Ids left by an earlier deliver survive a reload
     * with null arguments, while non-null arguments overwrite all four, with 0 for a missing key.
     */
    private final SearchState searchState = new SearchState();


    /**
     * Shows the tapped log's cache in the details view, and on the map too when the menu handler
     * allows it; runs on the UI thread.
     */
    private void storeLog(final Geocache cache) {
        toolbarHelper.showCacheDetailsFor(cache);
        if (menuHandler.shouldShowMenu()) {
            toolbarHelper.showCacheOnMap(cache);
        }
    }


    /**
     * Runs on the worker thread started by onLogChildClick: the cache is read from the database
     * there, and only the display is posted to the UI thread. A missing cache or activity ends it
     * silently.
     */
    private void loadAndStoreLog(final LogEntry log) {
        try {
            final Geocache cache = log.loadCache(database);
            if (cache == null || getMainActivity() == null) {
                return;
            }
            getMainActivity().runOnUiThread(() -> storeLog(cache));
        } catch (DatabaseUnavailableException ignored) {
            // Despite the variable name, the database error is reported.
            ErrorReporter.reportException(getMainActivity(), app, ignored);
        }
    }


    /**
     * Returns false, so the click is not marked as consumed and the list view's default
     * child-click handling still runs.
     */
    private boolean onLogChildClick(final ExpandableListView parent, final View v,
                                    final int groupPosition, final int childPosition, final long id) {
        final LogEntry log = (LogEntry) ((LogAdapter) getListAdapter()).getChild(groupPosition, childPosition);
        new Thread(() -> loadAndStoreLog(log)).start();
        return false;
    }


    /**
     * Builds the menu only for a log whose cache is already attached; otherwise it leaves the menu
     * empty.
     */
    private void buildLogContextMenu(final @NonNull ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        final LogAdapter adapter = (LogAdapter) getListAdapter();
        final LogEntry log = adapter.getItemFromMenuInfo((ExpandableListView.ExpandableListContextMenuInfo) menuInfo);
        if (log == null) {
            return;
        }
        final Geocache cache = log.getCache();
        if (cache == null) {
            return;
        }
        menu.setHeaderIcon(log.getType().getIconRes());
        menu.setHeaderTitle(cache.getName() + "\n" + getText(log.getType().getLabelRes()));
        // Group dividers exist only from API 28, so older devices get the same items without
        // separators.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            menu.setGroupDividerEnabled(true);
        }
        if (log.isDraft()) {
            // drafts can be edited
            menu.add(1, CONTEXT_MENU_ID_MANAGE_LOG_EDIT, 1, getString(R.string.menu_log_manage_edit)).setIcon(R.drawable.icon_log_edit);
        } else {
            // all other logs can only be viewed
            menu.add(1, CONTEXT_MENU_ID_MANAGE_LOG_VIEW, 1, getString(R.string.menu_log_manage_view)).setIcon(R.drawable.icon_log_edit);
        }
        // Items in group 1 act on the log or cache page; group 2 holds the map and navigation
        // items.
        menu.add(1, CONTEXT_MENU_ID_STORELOG, 2, getString(R.string.menu_list_log_cache)).setIcon(cache.getType().getIconRes());
        // The go-to-URL item is offered only when a user profile exists and is a premium member.
        final UserProfile profile = app.getUserProfile();
        if (profile != null && profile.isPremiumMember()) {
            menu.add(1, CONTEXT_MENU_ID_GOTOURL, 3, getString(R.string.menu_list_gotourl)).setIcon(R.drawable.icon_earth);
        }
        if (cache.getCoordinates() != 0L) {
            // map and navigation only for caches with coordinates
            menu.add(2, CONTEXT_MENU_ID_CACHEMAP, 4, getString(R.string.menu_list_log_map)).setIcon(R.drawable.icon_map);
            menu.add(2, CONTEXT_MENU_ID_NAVIGATE, 5, getString(R.string.menu_list_log_navigate)).setIcon(R.drawable.icon_navigate_start);
        }
    }


    /**
     * Reload the list with the default search if the view is available
     */
    private void reloadLogsIfVisible() {
        // Reloads through deliver(null), which falls back to the stored default search and keeps
        // the ids already in searchState.
        if (isUnavailable() || !hasView()) {
            return;
        }
        deliver(null);
    }


    /**
     * Start a Thread for search the logs.
     *
     * @param theSearchString the search string
     */
    private void searchLogs(String theSearchString) {
        // A null string uses the stored default, which starts as "latest". Only the six general
        // searches are saved as the new default. For example "nearest" is stored, while "cache"
        // runs once without changing the default.
        if (theSearchString == null) {
            // no search given: use the stored default search
            theSearchString = settings.getStringPref("search_log", "latest");
        } else {
            if (theSearchString.equals("latest") || theSearchString.equals("nearest") ||
                    theSearchString.equals("mylogs") || theSearchString.equals("mylocallogs") ||
                    theSearchString.equals("mycaches") || theSearchString.equals("published")) {
                // store search request in settings
                settings.setStringPref("search_log", theSearchString);
            }
        }

        // Sets the type and base title. The user, cache and query searches get their titles in the
        // background task; the imported title formats searchState.importId, so deliver must have
        // set it first.
        switch (theSearchString) {
            case "latest":
                searchState.title = getString(R.string.menu_list_search_logs_latest);
                searchState.searchType = SearchType.Latest;
                break;
            case "nearest":
                searchState.title = getString(R.string.menu_list_search_logs_nearest);
                searchState.searchType = SearchType.Nearest;
                break;
            case "mylogs":
                searchState.title = getString(R.string.menu_list_search_logs_mylogs);
                searchState.searchType = SearchType.MyLogs;
                break;
            case "mylocallogs":
                searchState.title = getString(R.string.menu_list_search_logs_mylocallogs);
                searchState.searchType = SearchType.MyLocalLogs;
                break;
            case "mycaches":
                searchState.title = getString(R.string.menu_list_search_logs_mycaches);
                searchState.searchType = SearchType.MyCaches;
                break;
            case "published":
                searchState.title = getString(R.string.menu_list_search_logs_published);
                searchState.searchType = SearchType.Published;
                break;
            case "user":
                searchState.searchType = SearchType.User;
                break;
            case "cache":
                searchState.searchType = SearchType.Cache;
                break;
            case "imported":
                searchState.title = getString(R.string.menu_list_search_logs_imported) + " " + DateUtils.formatDate(searchState.importId);
                searchState.searchType = SearchType.Imported;
                break;
            case "queryresult_by_cache":
            case "queryresult_by_log":
                if (theSearchString.equals("queryresult_by_cache")) {
                    searchState.searchType = SearchType.QueryResultByCache;
                } else {
                    searchState.searchType = SearchType.QueryResultByLog;
                }
                break;
            default:
                // An unknown string starts no task, and the displayed list stays as it was.
                searchState.searchType = SearchType.Unknown;
                return;
        }

        // prefix the title except for query results
        if (searchState.searchType != SearchType.QueryResultByLog && searchState.searchType != SearchType.QueryResultByCache) {
            // For example, "latest" becomes the select-logs string, " - ", then the latest-logs
            // string; afterwards the filter note may be appended and the background task is
            // started.
            searchState.title = getString(R.string.menu_list_select_logs) + " - " + searchState.title;
        }

        // The filter note is appended only when LogEntry.anyFilterOff() is true, and never for
        // query results or imported logs.
        if (LogEntry.anyFilterOff() && searchState.searchType != SearchType.QueryResultByCache &&
                searchState.searchType != SearchType.QueryResultByLog && searchState.searchType != SearchType.Imported) {
            searchState.title += " " + getString(R.string.menu_list_filter_info);
        }

        // start background search task as it might take some time
        (new LogSearchTask(this)).execute(getMainActivity());
    }


    @Override
    public void doDeactivate() {
        super.doDeactivate();
    }


    @Override
    public void doActivate() {
        super.doActivate();
        // Set when the filter settings were opened. The flag is cleared first, so coming back
        // triggers exactly one reload with the default search.
        if (filterPending) {
            filterPending = false;
            searchLogs(null);
        }
    }


    @Override
    public void deliver(final Bundle arguments) {
        // Arguments are ignored until the view exists; onActivityCreated delivers getArguments()
        // again, so the initial search is not lost.
        if (isViewCreated()) {
            String theSearchString = null;
            if (arguments != null) {
                theSearchString = arguments.getString("search");
                searchState.userId = arguments.getInt("user_id");
                searchState.cacheId = arguments.getInt("cache_id");
                searchState.importId = arguments.getLong("import_id");
                searchState.queryId = arguments.getInt("query_id");
            }
            searchLogs(theSearchString);
        }
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        if (view == null) {
            return;
        }
        final ExpandableListView expandableListView = getListView();
        if (expandableListView == null) {
            return;
        }
        // Click and context menu listeners are set before the first deliver, so the first list
        // shown already responds.
        expandableListView.setOnChildClickListener(this::onLogChildClick);

        registerForContextMenu(expandableListView);
        // Must follow registerForContextMenu, which installs the fragment as the view's context
        // menu listener; this call replaces it with buildLogContextMenu.
        expandableListView.setOnCreateContextMenuListener(this::buildLogContextMenu);
        deliver(getArguments());
    }


    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        if (!isViewCreated() || !isReady()) {
            return super.onContextItemSelected(item);
        }
        try {
            // Each action below reloads the cache from the database rather than using the one
            // attached during preload.
            final LogEntry log = ((LogAdapter) getListAdapter()).getItemFromMenu(item);
            if (log != null) {
                final int id = item.getItemId();
                final Geocache cache;
                switch (id) {
                    case CONTEXT_MENU_ID_CACHEMAP:
                        cache = log.loadCache(database);
                        toolbarHelper.showCacheOnMap(cache);
                        return true;
                    case CONTEXT_MENU_ID_NAVIGATE:
                        cache = log.loadCache(database);
                        toolbarHelper.confirmNavigateCache(cache);
                        return true;
                    case CONTEXT_MENU_ID_STORELOG:
                        cache = log.loadCache(database);
                        toolbarHelper.showCacheDetailsFor(cache);
                        if (menuHandler.shouldShowMenu()) {
                            toolbarHelper.showCacheOnMap(cache);
                        }
                        return true;
                    case CONTEXT_MENU_ID_GOTOURL:
                        cache = log.loadCache(database);
                        // open the cache page in the browser
                        if (cache != null) {
                            // Builds a short link from the cache code and hands it to whichever
                            // app handles ACTION_VIEW.
                            final String url = "https://coord.info/" + cache.getCode();
                            final Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(mapIntent);
                        }
                        return true;
                    case CONTEXT_MENU_ID_MANAGE_LOG_EDIT:
                        // show editing dialog for log
                        cache = log.loadCache(database);
                        if (cache != null) {
                            LogEditDialog.showExistingCacheLog(getMainActivity(), this, cache, log);
                        }
                        return true;
                    case CONTEXT_MENU_ID_MANAGE_LOG_VIEW:
                        cache = log.loadCache(database);
                        if (cache != null) {
                            LogViewDialog.show3(getMainActivity(), cache, log, null);
                        }
                        return true;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Failures are logged and the item falls through to the default handling.
            DebugLog.logException(this, e);
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both registrations are undone in onDestroy; update receives notifications from either
        // store.
        app.getPrimaryStore().addObserver(this);
        app.getImageStore().addObserver(this);
        // Filters are loaded from settings before any search, since searchLogs checks
        // LogEntry.anyFilterOff().
        LogEntry.loadFilters(settings);
    }


    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup container, @NonNull final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching to the container, because the fragment framework attaches the
        // returned view itself.
        return inflater.inflate(R.layout.expandable_list, container, false);
    }


    @Override
    public void onDestroy() {
        // The fragment stops observing before the superclass teardown, so no update arrives for a
        // destroyed fragment.
        app.getPrimaryStore().deleteObserver(this);
        app.getImageStore().deleteObserver(this);
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (!isViewCreated() || !isReady()) {
            return super.onOptionsItemSelected(item);
        }
        try {
            // On the list tab, the shared log menu handler gets first chance; if it consumes the
            // item, the search items below are skipped.
            if (navigator != null && navigator.isListTab() && menuHandler.handleLogMenuItem(item, app, database, getMainActivity(), this, null)) {
                return true;
            }

            final int itemId = item.getItemId();
            if (itemId == R.id.menu_list_search_logs) {
                // The search submenu parent only opens its submenu.
                return true;
            } else if (itemId == R.id.menu_list_search_logs_nearest) {
                searchLogs("nearest");
                searchState.menuItemId = R.id.menu_list_search_logs_nearest;
                return true;
            } else if (itemId == R.id.menu_list_search_logs_latest) {
                searchLogs("latest");
                searchState.menuItemId = R.id.menu_list_search_logs_latest;
                return true;
            } else if (itemId == R.id.menu_list_search_logs_mylogs) {
                searchLogs("mylogs");
                searchState.menuItemId = R.id.menu_list_search_logs_mylogs;
                return true;
            } else if (itemId == R.id.menu_list_search_logs_mylocallogs) {
                searchLogs("mylocallogs");
                searchState.menuItemId = R.id.menu_list_search_logs_mylocallogs;
                return true;
            } else if (itemId == R.id.menu_list_search_logs_mycaches) {
                searchLogs("mycaches");
                searchState.menuItemId = R.id.menu_list_search_logs_mycaches;
                return true;
            } else if (itemId == R.id.menu_list_search_logs_published) {
                searchLogs("published");
                searchState.menuItemId = R.id.menu_list_search_logs_published;
                return true;
            } else if (itemId == R.id.menu_list_filter_logs) {
                // Opening the filter settings marks a reload for the next activation, since the
                // filter may change while this fragment is in the background.
                filterPending = true;
                SettingsActivity.start(getContext(), "filter_logs");
                searchState.menuItemId = 0;
                return true;
            }
        } catch (Exception e) {
            DebugLog.logException(this, e);
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        // make sure the menu icons are only visible if this fragment is visible
        if (isReady() && navigator != null && navigator.isListTab() && menuHandler != null) {
            // The select, search and filter entries are prepared only when ready on the list tab;
            // then the logs entry and the last search entry are checked.
            prepareMenuItems(menu, R.id.menu_list_select, true, true);
            prepareMenuItems(menu, R.id.menu_list_search_logs, true, true);
            prepareMenuItems(menu, R.id.menu_list_filter_logs, true, true);
            menuHandler.prepareLogMenu(menu, database, getMainActivity(), settings, null);
            menuHandler.checkSubMenuItem(menu, R.id.menu_list_select, R.id.menu_list_select_logs);
            menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_logs, searchState.menuItemId);
        }
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void update(final Observable observable, final Object options) {
        // Notifications may arrive on any thread, so adapter work is posted to the UI thread.
        final Activity activity = getMainActivity();

        if (observable == null || isUnavailable() || getView() == null || activity == null) {
            return;
        }

        if (observable instanceof EntryChangeLog) {
            final EntryChangeLog changeLog = (EntryChangeLog) observable;
            activity.runOnUiThread(new ChangeTracker.ChangeTask(changeLog) {

                @Override
                public void run() {
                    // Checked again because the fragment may have gone between posting and
                    // running.
                    if (isUnavailable() || !hasView()) {

                        return;
                    }
                    final LogAdapter adapter = (LogAdapter) getListAdapter();
                    if (adapter != null) {
                        // Changes are applied in snapshot order. An insert adds the log and
                        // expands the first group, an update replaces the equal item when a source
                        // exists, and a delete removes the first item equal to the source.
                        for (final EntryChange change : changeLog.snapshot()) {
                            final LogEntry source = change.source;
                            if (change.isInsert()) {
                                // add the inserted log
                                adapter.addItem(source);
                                // expand the first group
                                if (adapter.getGroupCount() > 0) {
                                    final ExpandableListView expandableListView = getListView();
                                    if (expandableListView != null) {
                                        expandableListView.expandGroup(0);
                                    }
                                }
                            } else if (change.isUpdate()) {
                                // replace the updated log
                                if (source != null) {
                                    adapter.replaceEqualItem(source);
                                }
                            } else if (change.isDelete()) {
                                // remove the deleted log
                                for (final LogEntry log : adapter.getAllItems()) {
                                    if (log.equals(source)) {
                                        adapter.removeItem(log);
                                        break;
                                    }
                                }
                            }
                        }

                        // One refresh for the whole batch; the count then comes from the adapter
                        // and may differ from searchState.logs.size().
                        adapter.notifyDataSetChanged();

                        final TextView theCount = (TextView) getViewById(R.id.label_count);
                        theCount.setText(settings.formatCount(adapter.getItemCount()));
                    }
                }
            });
        } else if (observable instanceof InteractionState) {
            final InteractionState motdAccept = (InteractionState) observable;
            // The selection flag is cleared before reloading, so one selection causes one reload.
            if (motdAccept.isSelected()) {
                motdAccept.clearSelected();
                activity.runOnUiThread(this::reloadLogsIfVisible);
            }
        }
    }


    @Override
    public void notifyStatus(final boolean enabled) {
        // nothing to do
    }

}
