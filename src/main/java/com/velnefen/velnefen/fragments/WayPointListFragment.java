/*
 * Shows waypoints from the database in an expandable list and lets the user search, open, navigate
 * to, edit or delete them. A search starts in deliver or the options menu, which call
 * searchWaypoints; that stores the chosen type and title in searchState and runs
 * SearchWaypointsTask, whose background step fills searchState with results and whose UI step
 * builds a new WaypointAdapter from them. Long-pressing a waypoint opens a menu built by
 * populateContextMenu and handled by onContextItemSelected, and delete runs DeleteWaypointTask.
 * The fragment observes the waypoint store from onCreate to onDestroy, and update applies each
 * recorded insert, update or delete to the current adapter without running the search again.
 */
package com.velnefen.velnefen.fragments;

import android.app.Activity;
import android.content.DialogInterface;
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
import app.cache.model.Waypoint;
import app.cache.model2.MailListener;
import app.state.ChangeTracker;
import app.state.EmptyStateC;
import app.cache.ui.GroupedListAdapter;
import app.cache.ui.WaypointAdapter;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.dialogs.StyledAlertDialogBuilder;
import com.velnefen.velnefen.dialogs.WayPointEditDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class WayPointListFragment extends BaseExpandableListFragment implements MailListener, Observer {
    /**
     * Shared by the UI thread and SearchWaypointsTask: searchWaypoints writes type and title, the
     * task's background step writes waypoints, sortOrder and menuId, and onPostExecute and
     * onPrepareOptionsMenu read them.
     */
    private final SearchState searchState = new SearchState();

    /**
     * Returning true marks the click as handled, so the list does nothing further with it after
     * the toolbar helper shows the waypoint.
     */
    private boolean onChildClicked(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
        final WaypointAdapter adapter = (WaypointAdapter) getListAdapter();
        final Waypoint waypoint = (Waypoint) adapter.getChild(groupPosition, childPosition);
        toolbarHelper.showWaypoint(waypoint);
        return true;
    }

    /**
     * The item ids added here (17 to 23) are the values onContextItemSelected switches on, so both
     * places must change together.
     */
    private void populateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        final WaypointAdapter adapter = (WaypointAdapter) getListAdapter();
        // Null comes back when the long-pressed row has no waypoint, and then no menu is built.
        final Waypoint waypoint = adapter.getItemFromMenuInfo(info);
        if (waypoint == null) {
            return;
        }

        // Navigation and editing are disabled while the service's query is this waypoint
        boolean disabled = false;
        final MainService service = getService();
        // hasQueryText is checked first, so getQueryText is only compared when a query exists.
        // When the query equals the waypoint's code, navigate, edit and delete are shown but
        // disabled.
        if (service != null && service.hasQueryText() && service.getQueryText().equals(waypoint.getCode())) {
            disabled = true;
        }

        menu.setHeaderIcon(waypoint.getWptype().getIconResource());
        menu.setHeaderTitle(waypoint.getCode());

        // Group dividers are available from Android P on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            menu.setGroupDividerEnabled(true);
        }

        // Group 1 holds details, map and web link, group 2 holds edit and delete, and group 3
        // holds navigate. The order values set the display order, so navigate (order 6) comes last
        // even though it is added third.
        menu.add(1, 17, 1, getString(R.string.menu_list_viewdetails)).setIcon(R.drawable.icon_tab_waypoint);
        menu.add(1, 19, 2, getString(R.string.menu_list_displaymap)).setIcon(R.drawable.icon_earth);

        MenuItem item = menu.add(3, 20, 6, getString(R.string.menu_list_navigate));
        item.setIcon(R.drawable.icon_navigate_start);
        item.setEnabled(!disabled);


        // Only waypoint types that are not user types get the web-link item. User types get edit
        // and delete instead, and both follow the same disabled flag as navigate.
        if (!waypoint.getWptype().isUserType()) {
            item = menu.add(1, 18, 3, getString(R.string.menu_list_gotourl));
            item.setIcon(R.drawable.icon_earth);

        }
        else {
            item = menu.add(2, 22, 4, getString(R.string.menu_list_waypoint_edit));
            item.setIcon(R.drawable.icon_earth);
            item.setEnabled(!disabled);
            item = menu.add(2, 23, 5, getString(R.string.menu_list_waypoint_del));
            item.setIcon(R.drawable.icon_earth);
            item.setEnabled(!disabled);

        }
    }

    /**
     * The task holds the fragment only weakly, so a deletion still running does not keep a closed
     * fragment alive.
     */
    private void confirmDeleteWaypoint(final Waypoint waypoint, final DialogInterface dialog, final int id) {
        new DeleteWaypointTask(this, waypoint).execute(getMainActivity(), new Void[0]);
    }

    /**
     * A null type reuses the saved "search_waypoint" preference, which defaults to "latest". A
     * non-null type is saved first, so the next null call repeats it. "places" and unknown strings
     * set Unknown and return before the title prefix and the task, so the current list stays as it
     * is.
     */
    private void searchWaypoints(String type) {
        if (type == null) {
            type = settings.getStringPref("search_waypoint", "latest");
        }
        else {
            settings.setStringPref("search_waypoint", type);
        }

        switch (type) {
            case "latest":
                searchState.type = SearchType.Latest;
                searchState.title = getString(R.string.menu_list_search_waypoints_latest);
                break;
            case "nearest":
                searchState.type = SearchType.Nearest;
                searchState.title = getString(R.string.menu_list_search_waypoints_nearest);
                break;
            case "myown":
                searchState.type = SearchType.MyOwn;
                searchState.title = getString(R.string.menu_list_search_waypoints_myown);
                break;
            case "myowncache":
                searchState.type = SearchType.MyOwnCache;
                searchState.title = getString(R.string.menu_list_search_waypoints_myowncache);
                break;

            case "places":
            default:
                searchState.type = SearchType.Unknown;
                return;
        }

        // For example, "latest" gives the select-waypoints label, then " - ", then the
        // latest-waypoints label, which onPostExecute later shows in the header.
        searchState.title = getString(R.string.menu_list_select_waypoints) + " - " + searchState.title;

        final SearchWaypointsTask searchWaypointsTask = new SearchWaypointsTask(this);
        searchWaypointsTask.execute(getMainActivity(), new Void[0]);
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
    public void deliver(final Bundle extras) {
        // Skipped until the view exists. onActivityCreated calls this again with the fragment
        // arguments once the list is wired up.
        if (!isViewCreated()) {
            return;
        }

        String type = null;
        // A missing bundle or "search" key leaves type null, so searchWaypoints falls back to the
        // saved preference.
        if (extras != null) {
            type = extras.getString("search");
        }

        searchWaypoints(type);
    }

    @Override
    public void notifyStatus(final boolean isFiltered) {
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Wires up the list's click and context-menu handling, then runs the first search from
        // getArguments(). It stops early when there is no view or no list.
        super.onActivityCreated(savedInstanceState);

        if (getView() == null) {
            return;
        }

        final ExpandableListView listView = getListView();
        if (listView == null) {
            return;
        }

        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onChildClicked(parent, v, groupPosition, childPosition, id));

        // The listener set on the next line replaces the one registerForContextMenu installs, so
        // populateContextMenu builds the menu and not the fragment's default handler.
        registerForContextMenu(listView);
        listView.setOnCreateContextMenuListener((menu, view, menuInfo) -> populateContextMenu(menu, view, menuInfo));

        deliver(getArguments());
    }

    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        // Before the view is ready, or when the row holds no waypoint or no activity is present,
        // the item goes to the superclass unhandled.
        if (!isViewCreated() || !isReady()) {
            return super.onContextItemSelected(item);
        }

        final WaypointAdapter adapter = (WaypointAdapter) getListAdapter();
        final Waypoint waypoint = adapter.getItemFromMenu(item);
        if (waypoint == null) {
            return super.onContextItemSelected(item);
        }

        final Activity currentActivity = getMainActivity();
        if (currentActivity == null) {
            return super.onContextItemSelected(item);
        }

        final int id = item.getItemId();

        switch (id) {
            case 17: // view details
                // A cache id of 0 opens the waypoint's own detail view, and also shows it on the
                // map when menuHandler allows it. Any other id opens the detail view for that
                // cache instead.
                int cacheID = waypoint.getCacheId();
                if (cacheID == 0) {
                    toolbarHelper.showWaypointDetailFor(waypoint);
                    if (menuHandler.shouldShowMenu()) {
                        toolbarHelper.showWaypoint(waypoint);
                    }
                }
                else {
                    toolbarHelper.showCacheDetail(cacheID);
                }
                return true;
            case 18: { // go to url
                // Opens the waypoint's code on the web in whichever app handles ACTION_VIEW. If no
                // app can handle it, startActivity throws ActivityNotFoundException.
                final String url = "http://coord.info/" + waypoint.getCode();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            case 20: // navigate
                toolbarHelper.navigateToWaypoint(waypoint);
                return true;
            case 19: // display map
                toolbarHelper.showWaypoint(waypoint);
                return true;
            case 22: // edit
                WayPointEditDialog wayPointEditDialog = new WayPointEditDialog();
                wayPointEditDialog.initialize(getMainActivity(), waypoint, 0L, false);
                return true;
            case 23: // delete
                // Deletion waits for confirmation. Because the dialog cannot be cancelled, only
                // the two buttons close it, and only "yes" starts the delete. The item counts as
                // handled even when there is no context to show the dialog.
                if (getContext() != null) {
                    final StyledAlertDialogBuilder dialog = new StyledAlertDialogBuilder(getContext());
                    dialog.setIcon(R.drawable.icon_trashcan)
                            .setTitle(waypoint.getDescription())
                            .setMessage(R.string.label_comfirm_delete_waypoint)
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_yes, (dialog1, id1) -> confirmDeleteWaypoint(waypoint, dialog1, id1))
                            .setNegativeButton(R.string.button_no, (dialog1, id1) -> dialog1.cancel());
                    dialog.show();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with deleteObserver in onDestroy. Store changes reach update for the fragment's
        // whole lifetime, even while it has no view, which is why update checks for a view first.
        app.getWaypointStore().addObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup container, @NonNull final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.expandable_list, container, false);
    }

    @Override
    public void onDestroy() {
        app.getWaypointStore().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Each search entry runs searchWaypoints with its type, which also saves that type as the
        // default. The parent search item only returns true, which lets its submenu open. Item 15
        // maps to "places", which runs no search.
        if (!isViewCreated() || !isReady()) {
            return super.onOptionsItemSelected(item);
        }

        final int id = item.getItemId();
        if (id == R.id.menu_list_search_waypoints) {
            return true;
        }
        else if (id == R.id.menu_list_search_waypoints_nearest) {
            searchWaypoints("nearest");
            return true;
        }
        else if (id == R.id.menu_list_search_waypoints_latest) {
            searchWaypoints("latest");
            return true;
        }
        else if (id == R.id.menu_list_search_waypoints_myown) {
            searchWaypoints("myown");
            return true;
        }
        else if (id == R.id.menu_list_search_waypoints_myowncache) {
            searchWaypoints("myowncache");
            return true;
        }
        else if (id == 15) {
            searchWaypoints("places");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        // Only on the list tab, and only when a menuHandler exists, are the select and search
        // submenus prepared. The search entry that gets checked is searchState.menuId, which
        // SearchWaypointsTask sets after each query and resets to 0 when there is no result set.
        if (isReady()) {
            if (navigator != null) {
                if (navigator.isListTab()) {
                    if (menuHandler != null) {
                        prepareMenuItems(menu, R.id.menu_list_select, true, true);
                        prepareMenuItems(menu, R.id.menu_list_search_waypoints, true, true);
                        prepareMenuItems(menu, R.id.menu_list_filter_other, false, false);

                        menuHandler.checkSubMenuItem(menu, R.id.menu_list_select, R.id.menu_list_select_waypoints);
                        menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_waypoints, searchState.menuId);
                    }
                }
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void update(final Observable observable, final Object data) {
        final Activity currentActivity = getMainActivity();
        // Notifications that arrive after the fragment has lost its view or activity are dropped.
        // Those changes are then never applied, and the next full search rebuilds the list.
        if (observable == null || isUnavailable() || getView() == null || currentActivity == null) {
            return;
        }

        // Only EmptyStateC observables are handled. The ChangeTask built from the store is posted
        // to the UI thread and goes through the snapshot of changes it holds.
        if (observable instanceof EmptyStateC) {
            final EmptyStateC WaypointList = (EmptyStateC) observable;
            currentActivity.runOnUiThread(new ChangeTracker.ChangeTask(WaypointList) {
                // Runs on a worker thread, so database reads stay off the UI thread. Each change
                // position is used as the waypoint id. An insert reads the row and adds it to the
                // adapter, expanding the first group; an update replaces the equal item; a delete
                // removes it by id without reading the database. Every adapter edit is posted to
                // the UI thread because the adapter backs the visible list.
                private void loadWaypointsInBackground(final WaypointAdapter adapter) {
                    for (final ChangeTracker.Change change : snapshot) {
                        try {
                            if (change.isInsert()) {
                                final Waypoint waypoint = Waypoint.findById(database, change.getPosition());
                                if (waypoint != null) {
                                    getMainActivity().runOnUiThread(() -> {
                                        adapter.addItem(waypoint);
                                        if (adapter.getGroupCount() > 0) {
                                            final ExpandableListView listView = getListView();
                                            if (listView != null) {
                                                listView.expandGroup(0);
                                            }
                                        }
                                    });
                                }
                            }
                            else if (change.isUpdate()) {
                                final Waypoint waypoint = Waypoint.findById(database, change.getPosition());
                                if (waypoint != null) {
                                    getMainActivity().runOnUiThread(() -> adapter.replaceEqualItem(waypoint));
                                }
                            }
                            else if (change.isDelete()) {
                                getMainActivity().runOnUiThread(() -> adapter.removeById(change.getPosition()));
                            }
                        } catch (final DatabaseUnavailableException e) {
                            // A database failure is reported for that one change and the loop
                            // moves on to the next.
                            ErrorReporter.reportException(getMainActivity(), app, e);
                        }
                    }
                    // Posted after every edit, so the refresh runs after them in the UI thread's
                    // queue order.
                    getMainActivity().runOnUiThread(() -> refreshAdapter(adapter));
                }

                private void refreshAdapter(WaypointAdapter adapter) {
                    // The fragment may have lost its view while the changes were being applied, so
                    // this is checked again before the count label is touched.
                    if (isUnavailable() || !hasView()) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                    ((TextView) getViewById(R.id.label_count)).setText(settings.formatCount(adapter.getItemCount()));
                }

                // Runs later on the UI thread, so availability, view and host are checked again.
                // The database reads then move to a new thread, and the adapter changes and refresh
                // are posted back to the UI thread.
                @Override
                public void run() {
                    if (isUnavailable() || !hasView() || getMainActivity() == null) {
                        return;
                    }

                    final WaypointAdapter adapter = (WaypointAdapter) getListAdapter();
                    if (adapter != null) {
                        new Thread(() -> loadWaypointsInBackground(adapter)).start();
                    }
                }
            });
        }
    }

    /**
     * Unknown means no query is run. If the task ever sees it, its default branch clears the
     * results and resets menuId.
     */
    private enum SearchType {
        Unknown, Latest, Nearest, MyOwn, MyOwnCache
    }

    /**
     * Holds one search: type and title come from searchWaypoints, and the remaining fields come
     * from SearchWaypointsTask. waypoints starts empty so the default branch can call clear()
     * without a null check.
     */
    private static class SearchState {
        private SearchType type = SearchType.Unknown;
        private int menuId;
        private String title;
        private ArrayList<Waypoint> waypoints = new ArrayList<>();
        private WaypointAdapter.WaypointSortType sortOrder;
    }

    /**
     * Holds the fragment through a weak reference. Each step fetches it again and does nothing
     * once it has been collected.
     */
    private static class DeleteWaypointTask
            extends BackgroundTask<Void, Void, Void> {

        @NonNull
        private final
        WeakReference<WayPointListFragment> fragmentRef;
        private final Waypoint waypoint;

        DeleteWaypointTask(final WayPointListFragment fragment, final Waypoint waypoint) {
            super();
            fragmentRef = new WeakReference<>(fragment);
            this.waypoint = waypoint;
        }

        @Override
        protected void onPreExecute() {
            final WayPointListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Shows the database-updating status before the background step starts.
                fragment.onItemPositionChanged(R.string.info_updatingdb);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            WayPointListFragment fragment = fragmentRef.get();

            // If the fragment is gone or unavailable, no delete takes place, but onPostExecute
            // still runs.
            if (fragment != null && !fragment.isUnavailable()) {
                try {
                    // Any exception from the delete is reported here and not rethrown. The change
                    // is recorded in onPostExecute even if the delete failed.
                    waypoint.delete(fragment.database);
                } catch (final Exception e) {
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            WayPointListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (!fragment.isUnavailable() && fragment.hasView()) {
                    // beginChange must come before the record, and notifyChanged then calls each
                    // observer, including this fragment's update, which removes the row from the
                    // adapter. The change is recorded only while the fragment still has a view.
                    final ChangeTracker ChangeTracker = fragment.app.getWaypointStore();
                    ChangeTracker.beginChange();
                    ChangeTracker.recordDeleteRange(waypoint.getWpId(), waypoint.getCacheId());
                    ChangeTracker.notifyChanged();

                    fragment.onDeactivated();
                }
            }
        }
    }

    /**
     * Runs the query chosen in searchState. The result is true only when the query finished
     * without an exception and the fragment was still available.
     */
    private static class SearchWaypointsTask
            extends BackgroundTask<Void, Void, Boolean> {

        @NonNull
        private final WeakReference<WayPointListFragment> fragmentRef;

        SearchWaypointsTask(final WayPointListFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            final WayPointListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Shows the database-searching status before the query starts.
                fragment.onItemPositionChanged(R.string.info_searchingdb);
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            final WayPointListFragment fragment = fragmentRef.get();

            // A collected or unavailable fragment yields false, so onPostExecute keeps the current
            // adapter.
            if (fragment == null || fragment.isUnavailable()) {
                return false;
            }

            try {
                // Every query is capped at the configured maximum result count; distances are
                // measured from the last location.
                final int finalMaxLimit = fragment.settings.getSearchMax();
                final long location = fragment.app.getLastLocationCode();
                // Each case stores the results with a sort order and the menu id that
                // onPrepareOptionsMenu will check. Nearest sorts by distance; the other three sort
                // by creation date.
                switch (fragment.searchState.type) {
                    case Latest:
                        fragment.searchState.waypoints = Waypoint.listRecent(fragment.database, location, finalMaxLimit);
                        fragment.searchState.sortOrder = WaypointAdapter.WaypointSortType.CreatedDate;
                        fragment.searchState.menuId = R.id.menu_list_search_waypoints_latest;
                        break;
                    case Nearest:
                        fragment.searchState.waypoints = Waypoint.listByDistance(fragment.database, location, finalMaxLimit);
                        fragment.searchState.sortOrder = WaypointAdapter.WaypointSortType.Distance;
                        fragment.searchState.menuId = R.id.menu_list_search_waypoints_nearest;
                        break;
                    case MyOwn:
                        fragment.searchState.waypoints = Waypoint.listUser(fragment.database, location, finalMaxLimit);
                        fragment.searchState.sortOrder = WaypointAdapter.WaypointSortType.CreatedDate;
                        fragment.searchState.menuId = R.id.menu_list_search_waypoints_myown;
                        break;
                    case MyOwnCache:
                        fragment.searchState.waypoints = Waypoint.listUserWithCache(fragment.database, location, finalMaxLimit);
                        fragment.searchState.sortOrder = WaypointAdapter.WaypointSortType.CreatedDate;
                        fragment.searchState.menuId = R.id.menu_list_search_waypoints_myowncache;
                        break;
                    default:
                        fragment.searchState.waypoints.clear();
                        fragment.searchState.menuId = 0;
                        break;
                }

                if (fragment.getMainActivity() != null) {
                    // Rebuilds the options menu so the newly set menuId is the one shown as
                    // checked.
                    fragment.getMainActivity().invalidateOptionsMenu();
                }

            } catch (final Exception e) {
                // On failure the error is reported and false is returned, so the previous list
                // stays on screen.
                ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);

                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            final WayPointListFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getView() != null) {
                final ExpandableListView listView = fragment.getListView();

                if (success) {
                    if (!fragment.isUnavailable() && fragment.getMainActivity() != null && listView != null) {
                        // Each successful search builds a new adapter from searchState instead of
                        // changing the old one. The header and count labels are filled from the
                        // same state, and the first group is expanded only if there is at least
                        // one group.
                        final GroupedListAdapter<Waypoint> adapter = new WaypointAdapter(fragment.getMainActivity(), listView, fragment.database, fragment.settings, fragment.getMainActivity().getLayoutInflater(), fragment.searchState.waypoints, fragment.searchState.sortOrder);
                        ((TextView) fragment.getViewById(R.id.label_header)).setText(fragment.searchState.title);
                        ((TextView) fragment.getViewById(R.id.label_count)).setText(fragment.settings.formatCount(fragment.searchState.waypoints.size()));
                        fragment.getView().invalidate();

                        fragment.setListAdapter(adapter);
                        if (adapter.getGroupCount() > 0) {
                            listView.expandGroup(0);
                        }
                    }
                }

                // Runs whether the search succeeded or not, as long as the fragment and its view
                // still exist.
                fragment.onDeactivated();
            }
        }
    }
}
