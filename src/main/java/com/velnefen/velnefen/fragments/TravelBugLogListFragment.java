/*
 * Shows travel bug logs in an expandable list and runs the log searches picked from the options
 * menu or passed in as fragment arguments. searchLogs turns a search key into the shared
 * SearchParams and starts SearchTask, which fills those params from the database off the UI thread
 * and then installs a fresh TravelbugAdapter2. Clicks and the context menu open view, edit or
 * detail dialogs for a log, and the log view dialog walks through the same SearchParams.logs list.
 * The fragment observes the app's user store and cache code store between onCreate and onDestroy,
 * and patches the current adapter when they report item or tracked-item changes.
 */
package com.velnefen.velnefen.fragments;

import android.app.Activity;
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
import app.cache.db.DatabaseWrapper;
import app.cache.model2.MailListener;
import app.cache.model.Geocache;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Settings;
import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.state.ChangeTracker;
import app.state.ItemChangeLog;
import app.state.TrackedItemLog;
import app.cache.ui.GroupedListAdapter;
import app.cache.ui.TravelbugAdapter2;
import app.cache.util.BackgroundTask;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.dialogs.LimitsDialog;
import com.velnefen.velnefen.dialogs.LogEditDialog;
import com.velnefen.velnefen.dialogs.TbLogViewDialog;
import com.velnefen.velnefen.dialogs.TbViewDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class TravelBugLogListFragment extends BaseExpandableListFragment implements MailListener, Observer {

    /**
     * Shared by the UI thread (searchLogs, deliver, showLogView, update) and SearchTask's
     * background thread, which fills in the logs, sort mode, group flags and, for travel bug
     * searches, the title.
     */
    private final SearchParams searchParams = new SearchParams();

    /**
     * Returns false, so the click is not consumed. Synced logs (gsId of 0 or more) open read-only
     * in the log view dialog. Logs with a negative gsId open in the edit dialog, the same split
     * the context menu makes with items 15 and 16.
     */
    private boolean onChildClick3(final ExpandableListView parent, final View view, final int groupPosition,
            final int childPosition, final long id) {
        final TravelbugAdapter2 adapter = (TravelbugAdapter2) getListAdapter();
        final TravelbugLog tbLog = (TravelbugLog) adapter.getChild(groupPosition, childPosition);
        if (tbLog != null) {
            try {
                // Loading the travel bug reads the database, so a DatabaseUnavailableException is
                // reported and nothing is opened.
                final Travelbug travelbug = tbLog.loadTravelbug(this.database);
                if (travelbug != null) {
                    if (tbLog.getGsId() >= 0) {
                        showLogView(travelbug, tbLog);
                    } else {
                        LogEditDialog.showEditTravelBugLog(this.getMainActivity(), this, travelbug, tbLog, null);
                    }
                }
            } catch (final DatabaseUnavailableException ex) {
                ErrorReporter.reportExceptionSimple(this.getActivity(), ex);
            }
        }
        return false;
    }

    /**
     * Installed as the list's context menu listener in onActivityCreated. Only one of the view
     * (15) and edit (16) items appears per log, and at most one of the two cache items appears.
     */
    private void buildContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        final TravelbugAdapter2 adapter = (TravelbugAdapter2) getListAdapter();
        final TravelbugLog tbLog = adapter
                .getItemFromMenuInfo((ExpandableListView.ExpandableListContextMenuInfo) menuInfo);
        if (tbLog == null) {
            return;
        }
        menu.setHeaderTitle(tbLog.getTravelbug().getName());
        // setGroupDividerEnabled exists only from API level 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 28) {
            menu.setGroupDividerEnabled(true);
        }
        // item ids 15..19 are handled in onContextItemSelected
        if (tbLog.getGsId() >= 0) {
            menu.add(0, 15, 1,
                    getString(R.string.menu_list_travelbuglog_view)).setIcon(R.drawable.icon_log_manage);
        } else {
            menu.add(0, 16, 1,
                    getString(R.string.menu_list_travelbuglog_edit)).setIcon(R.drawable.icon_log_manage);
        }
        menu.add(0, 17, 2,
                getString(R.string.menu_list_travelbuglog_details)).setIcon(R.drawable.icon_log_manage);
        // A log with a loaded cache gets "view cache" with that cache type's icon. A log with only
        // a positive cache id gets "download cache" instead, and a log with neither gets no cache
        // item.
        if (tbLog.getCache() != null) {
            menu.add(0, 18, 3,
                    getString(R.string.menu_list_travelbuglog_view_cache))
                    .setIcon(tbLog.getCache().getType().getIconRes());
        } else if (tbLog.getCacheId() > 0L) {
            menu.add(0, 19, 3,
                    getString(R.string.menu_list_travelbuglog_download_cache)).setIcon(R.drawable.icon_download);
        }
    }

    /**
     * A null key means "repeat the last menu search": it falls back to the stored search_tblog
     * preference, or to "latest" when none is stored.
     */
    private void searchLogs(String search) {
        if (search == null) {
            search = this.settings.getStringPref("search_tblog", "latest");
        } else if (search.equals("latest") || search.equals("mylogs")
                || search.equals("mylocallogs") || search.equals("mytbs")
                || search.equals("bytype")) {
            this.settings.setStringPref("search_tblog", search);
        }

        switch (search) {
            case "latest": {
                this.searchParams.title = this.getString(R.string.menu_list_search_travelbug_logs_latest);
                this.searchParams.type = SearchType.Latest;
                this.searchParams.menuId = R.id.menu_list_search_travelbug_logs_latest;
                break;
            }
            case "mylogs": {
                this.searchParams.title = this.getString(R.string.menu_list_search_travelbug_logs_mylogs);
                this.searchParams.type = SearchType.MyLogs;
                this.searchParams.menuId = R.id.menu_list_search_travelbug_logs_mylogs;
                break;
            }
            case "mytbs": {
                this.searchParams.title = this.getString(R.string.menu_list_search_travelbug_logs_mytbs);
                this.searchParams.type = SearchType.MyTbs;
                this.searchParams.menuId = R.id.menu_list_search_travelbug_logs_mytbs;
                break;
            }
            case "mylocallogs": {
                this.searchParams.title = this.getString(R.string.menu_list_search_travelbug_logs_mylocallogs);
                this.searchParams.type = SearchType.MyLocalLogs;
                this.searchParams.menuId = R.id.menu_list_search_travelbug_logs_mylocallogs;
                break;
            }
            case "bytype": {
                this.searchParams.title = this.getString(R.string.menu_list_search_travelbug_logs_bytype);
                this.searchParams.type = SearchType.ByType;
                this.searchParams.menuId = R.id.menu_list_search_travelbug_logs_bytype;
                break;
            }
            case "tb": {
                // No title is set here; SearchTask replaces it with the travel bug's name, or with
                // the plain list title if the travel bug is not found.
                this.searchParams.type = SearchType.TravelBug;
                this.searchParams.menuId = 0;
                break;
            }
            case "user": {
                this.searchParams.title = "";
                this.searchParams.type = SearchType.User;
                this.searchParams.menuId = 0;
                break;
            }
            case "imported": {
                // The title is the imported label followed by importId formatted as a date, so
                // deliver must set importId before this runs.
                this.searchParams.title = this.getString(R.string.menu_list_search_travelbug_logs_imported) + ' '
                        + DateUtils.formatDate(this.searchParams.importId);
                this.searchParams.type = SearchType.Imported;
                this.searchParams.menuId = 0;
                break;
            }
            // An unrecognised key marks the params Unknown and returns before any task starts, so
            // the list keeps whatever it showed before.
            default: {
                this.searchParams.type = SearchType.Unknown;
                this.searchParams.menuId = 0;
                return;
            }
        }

        // Prefixes the list title, giving "<list title> - <search title>". For "user" the search
        // title is empty, which leaves a trailing " - ".
        this.searchParams.title = this.getString(R.string.menu_list_select_travelbuglogs) + " - "
                + this.searchParams.title;
        // Each search starts its own task on the shared searchParams, and the task's onPostExecute
        // replaces the list adapter.
        new SearchTask(this.app, this.database, this.settings, this.searchParams, this)
                .execute(this.getActivity(), new Void[0]);
    }

    /**
     * The anonymous navigator keeps its own index into searchParams.logs. Navigation never leaves
     * the shown log's travel bug.
     */
    private void showLogView(final Travelbug tb, final TravelbugLog log) {
        TbLogViewDialog.open(this.getMainActivity(), tb, log, new TbLogViewDialog.LogNavigator() {
            // -2 means the position of the shown log has not been looked up yet
            int index = -2;

            // Finds the shown log's position lazily on the first call, then moves by offset only
            // if the target is in range and belongs to the same travel bug. Otherwise it returns
            // null and leaves the index where it was. Example: logs [A(tb 5), B(tb 5), C(tb 7)]
            // with B shown: step(1) gives index 2, whose travel bug 7 differs from 5, so null;
            // step(-1) moves to A at index 0.
            private TravelbugLog step(final int offset) {
                if (this.index == -2) {
                    for (int c = 0; c < TravelBugLogListFragment.this.searchParams.logs.size(); ++c) {
                        final TravelbugLog lg = TravelBugLogListFragment.this.searchParams.logs.get(c);
                        if (log.equals(lg)) {
                            this.index = c;
                            break;
                        }
                    }
                }
                TravelbugLog log2;
                // If the shown log is no longer in the list, the index stays -2, so both -2+1 and
                // -2-1 are negative and every step returns null.
                if (this.index + offset < 0
                        || this.index + offset >= TravelBugLogListFragment.this.searchParams.logs.size()
                        || (TravelBugLogListFragment.this.searchParams.logs.get(this.index + offset))
                                .getTravelbugId() != tb.getId()) {
                    log2 = null;
                } else {
                    this.index += offset;
                    log2 = TravelBugLogListFragment.this.searchParams.logs.get(this.index);
                }
                return log2;
            }

            @Override
            public TravelbugLog getNextLog() {
                return this.step(-1);
            }

            @Override
            public TravelbugLog getPreviousLog() {
                return this.step(1);
            }
        });
    }

    /**
     * Runs only once the view exists; onActivityCreated calls it with the fragment arguments. A
     * null bundle repeats the stored search. Missing keys read as 0 through Bundle's defaults,
     * which overwrites any ids left from an earlier search.
     */
    @Override
    public void deliver(final Bundle searchArgs) {
        if (this.isViewCreated()) {
            String search = null;
            if (searchArgs != null) {
                search = searchArgs.getString("search");
                this.searchParams.userId = searchArgs.getInt("user_id");
                this.searchParams.travelBugId = searchArgs.getInt("tb_id");
                this.searchParams.importId = searchArgs.getLong("import_id");
            }
            this.searchLogs(search);
        }
    }

    @Override
    public void notifyStatus(final boolean enabled) {
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Listeners are attached and the first search starts only when a view and list exist.
        super.onActivityCreated(savedInstanceState);

        if (this.getView() != null) {
            final ExpandableListView lv = this.getListView();
            if (lv == null) {
                return;
            }

            lv.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> onChildClick3(parent, view,
                    groupPosition, childPosition, id));

            // registerForContextMenu sets the fragment itself as the list's context menu listener.
            // The next line must come after it so that buildContextMenu replaces that listener.
            this.registerForContextMenu(lv);

            lv.setOnCreateContextMenuListener((menu, v, menuInfo) -> buildContextMenu(menu, v, menuInfo));

            this.deliver(this.getArguments());
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        // Every branch re-reads the pressed log through the current adapter and reloads its travel
        // bug from the database. Any exception is only logged, and the item then falls through to
        // the superclass.
        if (this.isViewCreated() && this.isReady()) {
            try {
                final TravelbugAdapter2 adapter = (TravelbugAdapter2) this.getListAdapter();

                final TravelbugLog tbLog = adapter.getItemFromMenu(item);
                if (tbLog != null) {
                    final Travelbug travelbug = tbLog.loadTravelbug(this.database);

                    if (travelbug != null) {
                        Geocache cache;
                        switch (item.getItemId()) {
                            case 15:
                                this.showLogView(travelbug, tbLog);
                                return true;
                            case 16:
                                // The edit dialog opens only while the app session is paused;
                                // otherwise false is returned without calling the superclass.
                                if (!this.app.isSessionPaused()) {
                                    return false;
                                }
                                LogEditDialog.showEditTravelBugLog(this.getMainActivity(), this, travelbug, tbLog,
                                        null);
                                return true;
                            case 17:
                                if (!this.app.isSessionPaused()) {
                                    return false;
                                }
                                new TbViewDialog().show(this.getMainActivity(), this, travelbug, false);
                                return true;
                            case 18:
                                cache = tbLog.loadCache(this.database);
                                if (cache != null) {
                                    this.toolbarHelper.showCacheDetailsFor(cache);
                                }
                                return true;
                            case 19:
                                // If the user profile shows no full calls left, the limits dialog
                                // opens instead of a query.
                                final UserProfile user = this.app.waitForUserProfile();
                                if (user != null && !user.hasFullCallsLeft()) {
                                    new LimitsDialog().show2(this.getMainActivity());
                                    return true;
                                }

                                // Builds a cache refresh for the single cache code derived from
                                // the log's cache id, with three logs and three trackable logs,
                                // and hands it to the service.
                                final Query query = new Query(QueryType.RefreshCache);
                                query.setSearchType(Query.SearchType.CacheCodes);
                                query.setCacheCodes(DateUtils.formatCacheCode((int) tbLog.getCacheId()));
                                query.setMaxLogs(3);
                                query.setMaxTrackableLogs(3);
                                this.getService().startQuery(query);
                                return true;
                            default:
                                break;
                        }
                    }
                }
            } catch (final Exception ex) {
                DebugLog.logException(this, ex);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers with both stores. onDestroy removes these registrations, so update can be
        // called at any point between the two.
        this.app.getUserStore().addObserver(this);
        this.app.getCacheCodeStore().addObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup container,
            @NonNull final Bundle savedInstanceState) {
        // The fragment uses its own layout, which is assumed to supply the list and the
        // label_header and label_count views used later.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.expandable_list, container, false);
    }

    @Override
    public void onDestroy() {
        this.app.getUserStore().deleteObserver(this);
        this.app.getCacheCodeStore().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (this.isViewCreated() && this.isReady()) {
            try {
                final int id = item.getItemId();
                // The parent search item only opens its submenu; returning true stops further
                // handling.
                if (id == R.id.menu_list_search_travelbug_logs) {
                    return true;
                }
                if (id == R.id.menu_list_search_travelbug_logs_latest) {
                    this.searchLogs("latest");
                    return true;
                }
                if (id == R.id.menu_list_search_travelbug_logs_mylogs) {
                    this.searchLogs("mylogs");
                    return true;
                }
                if (id == R.id.menu_list_search_travelbug_logs_mylocallogs) {
                    this.searchLogs("mylocallogs");
                    return true;
                }
                if (id == R.id.menu_list_search_travelbug_logs_mytbs) {
                    this.searchLogs("mytbs");
                    return true;
                }
                if (id == R.id.menu_list_search_travelbug_logs_bytype) {
                    this.searchLogs("bytype");
                    return true;
                }
            } catch (final Exception ex) {
                DebugLog.logException(this, ex);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        // Menu entries are prepared only when this fragment is on the list tab. The search submenu
        // marks the entry for searchParams.menuId, which is 0 for searches not started from the
        // menu.
        if (this.isReady() && this.navigator != null && this.navigator.isListTab() && this.menuHandler != null) {
            this.prepareMenuItems(menu, R.id.menu_list_select, true, true);
            this.prepareMenuItems(menu, R.id.menu_list_search_travelbug_logs, true, true);
            this.prepareMenuItems(menu, R.id.menu_list_filter_other, false, false);

            this.menuHandler.checkSubMenuItem(menu, R.id.menu_list_select, R.id.menu_list_select_travelbuglogs);
            this.menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_travelbug_logs, this.searchParams.menuId);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void update(final Observable obs, final Object data) {
        final Activity act = this.getActivity();
        if (obs == null || this.isUnavailable() || this.getView() == null || act == null) {
            return;
        }

        if (obs instanceof ItemChangeLog) {
            final ItemChangeLog itemLog = (ItemChangeLog) obs;
            act.runOnUiThread(new ChangeTracker.ChangeTask(itemLog) {

                @Override
                public void run() {
                    // Checked again because the fragment can lose its view between posting and
                    // running.
                    if (TravelBugLogListFragment.this.isUnavailable() || !TravelBugLogListFragment.this.hasView()) {
                        return;
                    }

                    final TravelbugAdapter2 adapter = (TravelbugAdapter2) TravelBugLogListFragment.this
                            .getListAdapter();
                    if (adapter != null) {
                        // Applies every entry before a single notifyDataSetChanged. Inserts add
                        // the item and expand group 0 if any group exists, updates swap in the
                        // equal item, and deletes remove the first equal item.
                        for (final ItemChangeLog.ItemChange entry : itemLog.getEntries()) {
                            final TravelbugLog item = (TravelbugLog) entry.item;

                            if (entry.isInsert()) {
                                if (item != null) {
                                    adapter.addItem(item);
                                }
                                if (adapter.getGroupCount() > 0) {
                                    final ExpandableListView lv = TravelBugLogListFragment.this.getListView();
                                    if (lv != null) {
                                        lv.expandGroup(0);
                                    }
                                }
                            } else if (entry.isUpdate()) {
                                if (item != null) {
                                    adapter.replaceEqualItem(item);
                                }
                            } else if (entry.isDelete()) {
                                for (final TravelbugLog lg : adapter.getAllItems()) {
                                    if (lg.equals(item)) {
                                        adapter.removeItem(lg);
                                        break;
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();

                        final TextView tv = (TextView) TravelBugLogListFragment.this.getViewById(R.id.label_count);
                        // Refreshes the count from the adapter after the changes, since inserts
                        // and deletes alter it.
                        tv.setText(TravelBugLogListFragment.this.settings.formatCount(adapter.getItemCount()));
                    }
                }
            });
        } else if (obs instanceof TrackedItemLog) {
            final TrackedItemLog trackedLog = (TrackedItemLog) obs;
            act.runOnUiThread(new TrackedItemLog.TrackedItemTask(trackedLog) {
                // A copy of searchParams.logs taken on the UI thread, so the background loop does
                // not iterate a list a new search may replace.
                private ArrayList<TravelbugLog> logSnapshot;

                // Runs on a worker thread. Each log whose cache id equals a change's position
                // reloads its cache from the database. A log matching two changes is added twice,
                // which only repeats the replace. The adapter is touched only in the runnable
                // posted back to the UI thread.
                private void refreshCaches(final TrackedItemLog changes, final TravelbugAdapter2 adapter) {
                    try {
                        final ArrayList<TravelbugLog> changed = new ArrayList<>();
                        for (final TrackedItemLog.TrackedItemChange change : changes.snapshot()) {
                            for (final TravelbugLog lg : this.logSnapshot) {
                                if (lg.getCacheId() == change.getPosition()) {
                                    lg.loadCache(TravelBugLogListFragment.this.database);
                                    changed.add(lg);
                                }
                            }
                        }

                        // If the activity is gone, the reloaded logs are never pushed to the
                        // adapter.
                        if (TravelBugLogListFragment.this.getActivity() != null) {
                            TravelBugLogListFragment.this.getActivity().runOnUiThread(() -> {
                                for (final TravelbugLog lg : changed) {
                                    adapter.replaceEqualItem(lg);
                                }
                                adapter.notifyDataSetChanged();
                            });
                        }
                    } catch (final Exception ex) {
                        ErrorReporter.reportException(TravelBugLogListFragment.this.getActivity(),
                                TravelBugLogListFragment.this.app, ex);
                    }
                }

                @Override
                public void run() {
                    if (TravelBugLogListFragment.this.isUnavailable() || !TravelBugLogListFragment.this.hasView()) {
                        return;
                    }

                    final TravelbugAdapter2 adapter = (TravelbugAdapter2) TravelBugLogListFragment.this
                            .getListAdapter();
                    // Skipped when there is no adapter yet or the fragment is not ready; the next
                    // search builds a new adapter anyway.
                    if (adapter != null && TravelBugLogListFragment.this.isReady()) {
                        // Cache reloads read the database, so they run on a new thread.
                        // Adapter updates and notifyDataSetChanged are then posted back to the UI thread.
                        this.logSnapshot = new ArrayList<>(TravelBugLogListFragment.this.searchParams.logs);
                        new Thread(() -> refreshCaches(trackedLog, adapter)).start();
                    }

                }
            });
        }
    }

    /**
     * Each value except Unknown corresponds to one search key in searchLogs. Unknown is the
     * initial state and makes SearchTask clear the log list.
     */
    private enum SearchType {
        Unknown,
        Latest,
        MyLogs,
        MyTbs,
        MyLocalLogs,
        TravelBug,
        Imported,
        User,
        ByType
    }

    /**
     * Reused across searches instead of being recreated, so SearchTask resets the group flags on
     * each run.
     */
    private static class SearchParams {

        private SearchType type = SearchType.Unknown;
        private String title;
        /**
         * Resource id of the search submenu entry to check, or 0 for searches not started from the
         * menu.
         */
        private int menuId;
        private int userId;
        private int travelBugId;
        private long importId;
        /**
         * Replaced as a whole by most searches. The Unknown path clears it in place, which also
         * empties any list that still shares it.
         */
        private ArrayList<TravelbugLog> logs = new ArrayList<>();
        private TravelbugAdapter2.GroupType sortMode;
        private boolean groupsEnabled = true;
        private boolean childrenEnabled = true;

    }

    /**
     * Holds the fragment only weakly so a running query does not keep a destroyed fragment in
     * memory. The database, settings and params are held strongly.
     */
    private static class SearchTask extends BackgroundTask<Void, Void, Boolean> {

        private final WeakReference<TravelBugLogListFragment> fragmentRef;
        private final MainApplication app;
        private final DatabaseWrapper db;
        private final Settings settings;
        private final SearchParams params2;

        SearchTask(final MainApplication mainApp, final DatabaseWrapper database, final Settings prefs,
                final SearchParams params, final TravelBugLogListFragment fragment) {
            this.app = mainApp;
            this.db = database;
            this.settings = prefs;
            this.params2 = params;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Returns false when the fragment is gone or unavailable, and onPostExecute then
            // leaves the list untouched.
            final TravelBugLogListFragment fragment = this.fragmentRef.get();
            if (fragment == null || fragment.isUnavailable()) {
                return false;
            }

            try {
                // Resets both flags first; only ByType and TravelBug turn groups off, and only
                // Imported turns children off.
                this.params2.groupsEnabled = true;
                this.params2.childrenEnabled = true;
                switch (this.params2.type) {
                    case Latest:
                        this.params2.logs = TravelbugLog.findRecent(this.db, this.settings.getSearchMax());
                        this.params2.sortMode = TravelbugAdapter2.GroupType.Date;
                        break;
                    case MyLogs:
                        // The current user is looked up by the reference code from settings. If no
                        // user matches, logs and sortMode keep the values of the previous search.
                        final User user1 = User.getUserByGsId(this.db, this.settings.getUserReferenceCode());
                        if (user1 != null) {
                            this.params2.logs = TravelbugLog.findForUserSorted(this.db, user1.getId(),
                                    this.settings.getSearchMax());
                            this.params2.sortMode = TravelbugAdapter2.GroupType.Date;
                        }
                        break;
                    case MyTbs:
                        final User user2 = User.getUserByGsId(this.db, this.settings.getUserReferenceCode());
                        if (user2 != null) {
                            this.params2.logs = TravelbugLog.findForOriginalOwner(this.db, user2.getId(),
                                    this.settings.getSearchMax());
                            this.params2.sortMode = TravelbugAdapter2.GroupType.Date;
                        }
                        break;
                    case MyLocalLogs:
                        this.params2.logs = TravelbugLog.findUnsynced(this.db, this.settings.getSearchMax());
                        this.params2.sortMode = TravelbugAdapter2.GroupType.Date;
                        break;
                    // ByType loads the same recent logs as Latest but groups them by type and
                    // disables groups.
                    case ByType:
                        this.params2.groupsEnabled = false;
                        this.params2.logs = TravelbugLog.findRecent(this.db, this.settings.getSearchMax());
                        this.params2.sortMode = TravelbugAdapter2.GroupType.ByType;
                        break;
                    case TravelBug:
                        final Travelbug tb = Travelbug.findById(this.db, this.params2.travelBugId);
                        if (tb != null) {
                            this.params2.title = fragment.getString(R.string.menu_list_search_travelbug_logs_tb) + ' '
                                    + tb.getName();
                            this.params2.groupsEnabled = false;
                            this.params2.logs = TravelbugLog.findForTravelbug(this.db, this.params2.travelBugId,
                                    this.settings.getSearchMax());
                            this.params2.sortMode = TravelbugAdapter2.GroupType.Date;
                        } else {
                            // A missing travel bug yields an empty list under the plain list
                            // title.
                            this.params2.title = fragment.getString(R.string.menu_list_select_travelbuglogs);
                            this.params2.logs = new ArrayList<>();
                        }
                        break;
                    case User:
                        this.params2.logs = TravelbugLog.findForUser(this.db, this.params2.userId,
                                this.settings.getSearchMax());
                        this.params2.sortMode = TravelbugAdapter2.GroupType.Date;
                        break;
                    case Imported:
                        this.params2.childrenEnabled = false;
                        this.params2.logs = TravelbugLog.findForImport(this.db, this.params2.importId,
                                this.settings.getSearchMax());
                        this.params2.sortMode = TravelbugAdapter2.GroupType.Date;
                        break;
                    default:
                        this.params2.logs.clear();
                        break;
                }
                // Asks the activity to rebuild its options menu so onPrepareOptionsMenu checks the
                // new menuId.
                if (fragment.getActivity() != null) {
                    fragment.getActivity().invalidateOptionsMenu();
                }
            } catch (final Exception ex) {
                // Errors are reported and the task returns false, so the adapter is not replaced.
                ErrorReporter.reportException(fragment.getActivity(), this.app, ex);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            final TravelBugLogListFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }

            final ExpandableListView lv = fragment.getListView();
            // A new adapter is built only when the search succeeded and the fragment still has its
            // activity, view and list.
            if (result && !fragment.isUnavailable() && fragment.getView() != null && fragment.getActivity() != null
                    && lv != null) {
                // A fresh adapter is built from the params on each search instead of refilling the
                // old one.
                final GroupedListAdapter<TravelbugLog> adapter = new TravelbugAdapter2(fragment.getActivity(), lv,
                        this.db, this.settings, fragment.getActivity().getLayoutInflater(), this.params2.logs,
                        this.params2.sortMode, this.params2.groupsEnabled, this.params2.childrenEnabled);
                final TextView tv = (TextView) fragment.getViewById(R.id.label_header);
                tv.setText(this.params2.title);
                final TextView tv2 = (TextView) fragment.getViewById(R.id.label_count);
                // The count label shows the number of loaded logs, which update later recalculates
                // from the adapter.
                tv2.setText(this.settings.formatCount(this.params2.logs.size()));
                fragment.getView().invalidate();
                fragment.setListAdapter(adapter);
                // Only the first group is expanded after loading.
                if (adapter.getGroupCount() > 0) {
                    lv.expandGroup(0);
                }
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
