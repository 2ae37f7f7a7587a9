/*
 * Shows stored geotours in an expandable, grouped list and lets the user switch between a "latest"
 * and a "nearest" search. deliver (called from onActivityCreated) and the options menu both go
 * through applySearch. applySearch fills the shared searchState and starts GeoTourSearchTask,
 * which queries the database in the background and then installs a new GeoTourAdapter built from
 * the results. Context-menu ids built in buildContextMenu are dispatched in onContextItemSelected.
 * As an observer of the route store, the fragment re-runs the search or refreshes single items
 * when a ChangeLogStub reports changes.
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

import app.cache.model.Geotour;
import app.cache.model.UserProfile;
import app.cache.model2.MailListener;
import app.cache.ui.GeoTourAdapter;
import app.cache.ui.GroupedListAdapter;
import app.cache.util.BackgroundTask;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.state.ChangeLogStub;
import app.state.ChangeTracker;

import com.velnefen.velnefen.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class GeoTourListFragment extends BaseExpandableListFragment implements MailListener, Observer {

    private final SearchState searchState = new SearchState();

    /**
     * Opens the detail view of the tapped tour by its id. Returning true marks the click as
     * consumed.
     */
    private boolean onChildClicked(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        final Geotour geoTour = (Geotour) ((GeoTourAdapter) getListAdapter()).getChild(groupPosition, childPosition);

        toolbarHelper.showGeoTourDetail(geoTour.getGeotourId());

        return true;
    }

    /**
     * Builds the per-tour menu. Ids 32 to 36 must match the switch in onContextItemSelected. Items
     * in group 1 and group 2 are separated by a divider where the platform supports it.
     */
    private void buildContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        final GeoTourAdapter adapter = (GeoTourAdapter) getListAdapter();
        final Geotour geoTour = adapter.getItemFromMenuInfo((ExpandableListView.ExpandableListContextMenuInfo) menuInfo);

        if (geoTour != null) {

            menu.setHeaderIcon(R.drawable.icon_geotour);
            menu.setHeaderTitle(geoTour.getName2());

            // setGroupDividerEnabled only exists from API level 28.
            if (Build.VERSION.SDK_INT >= 28) {

                menu.setGroupDividerEnabled(true);
            }

            menu.add(1, 33, Menu.FIRST, getString(R.string.menu_list_geotour_details))
                    .setIcon(R.drawable.icon_map);

            // The caches entry appears only when both counts are equal and non-zero. For example,
            // 4 and 4 shows it, while 4 and 3 or 0 and 0 hide it.
            if (geoTour.getCacheCount() > 0 && geoTour.getCacheCount() == geoTour.getGeocacheCount()) {

                menu.add(1, 35, Menu.FIRST + 1, getString(R.string.menu_list_geotour_caches))
                        .setIcon(R.drawable.cachetype_traditional);
            }

            menu.add(1, 36, Menu.FIRST + 2, getString(R.string.menu_list_geotour_download_caches))
                    .setIcon(R.drawable.icon_download);

            menu.add(2, 32, Menu.FIRST + 3, getString(R.string.menu_list_geotour_map))
                    .setIcon(R.drawable.icon_map);

            final UserProfile profile = app.getUserProfile();

            // A null profile hides this entry, just as a non-premium one does.
            if (profile != null && profile.isPremiumMember()) {

                menu.add(2, 34, Menu.FIRST + 4, getString(R.string.menu_list_geotour_gotoir))
                        .setIcon(R.drawable.icon_earth);
            }
        }
    }

    /**
     * A null id reuses the stored preference, defaulting to "latest". Only "latest" or "nearest"
     * is written back, so a new id is remembered for later null calls. An id matching neither case
     * leaves title and sort as the previous search set them.
     */
    private void applySearch(String searchId) {

        if (searchId == null) {

            searchId = settings.getStringPref("search_geotour", "latest");
        }
        else if (searchId.equals("latest") || searchId.equals("nearest")) {

            settings.setStringPref("search_geotour", searchId);
        }

        switch (searchId) {

            case "latest":

                searchState.title = getString(R.string.menu_list_search_geotours_latest);
                searchState.sort = SearchSort.Latest;
                break;

            case "nearest":

                searchState.title = getString(R.string.menu_list_search_geotours_nearest);
                searchState.sort = SearchSort.Nearest;
                break;
        }

        // The header reads as the select label, then " - ", then the search label.
        searchState.title = getString(R.string.menu_list_select_geotours) + " - " + searchState.title;

        // The task reads searchState.sort on its background thread, so sort has to be assigned
        // before execute.
        new GeoTourSearchTask(this).execute(getMainActivity());
    }

    @Override
    public void deliver(Bundle bundle) {

        if (isViewCreated()) {

            applySearch(bundle != null ? bundle.getString("search") : null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        final View view = getView();

        if (view != null) {

            final ExpandableListView listView = getListView();

            if (listView != null) {

                listView.setOnChildClickListener(this::onChildClicked);
                registerForContextMenu(listView);
                listView.setOnCreateContextMenuListener(this::buildContextMenu);

                // Load data
                deliver(getArguments());
            }
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {

        if (isViewCreated() && isReady()) {

            try {

                final GeoTourAdapter adapter = (GeoTourAdapter) getListAdapter();
                final Geotour geoTour = adapter.getItemFromMenu(item);

                if (geoTour != null) {

                    switch (item.getItemId()) {

                        case 33:

                            toolbarHelper.showGeoTourDetail(geoTour.getGeotourId());
                            return true;

                        case 34:

                            // Hands the tour's URL to whatever activity handles the standard VIEW
                            // action.
                            final String url = geoTour.getUrl();
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                            return true;

                        case 36:

                            toolbarHelper.confirmFetchGeoTourCaches(geoTour);
                            break;

                        case 35:

                            toolbarHelper.showGeoTourCaches(geoTour);
                            return true;

                        // With matching non-zero counts the cache list is loaded from the
                        // database; otherwise the user is asked to confirm fetching the caches.
                        case 32:

                            if (geoTour.getCacheCount() > 0 && geoTour.getCacheCount() == geoTour.getGeocacheCount()) {

                                toolbarHelper.loadCacheListAsync(database, geoTour);
                            }
                            else {

                                toolbarHelper.confirmFetchGeoTourCaches(geoTour);
                            }

                            return true;
                    }
                }
            }
            catch (Exception ex) {

                DebugLog.logException(this, ex);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registration here is undone by the deleteObserver calls in onDestroy.
        app.getRouteStore().addObserver(this);
        app.getRouteStore().addObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @NonNull Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.expandable_list, container, false);
    }

    @Override
    public void onDestroy() {

        app.getRouteStore().deleteObserver(this);
        app.getRouteStore().deleteObserver(this);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (isViewCreated() && isReady()) {

            try {

                final int id = item.getItemId();

                // The parent search item does nothing here and returns true, so only its two
                // children start a search.
                if (id == R.id.menu_list_search_geotours) {

                    return true;
                }

                if (id == R.id.menu_list_search_geotours_nearest) {

                    applySearch("nearest");
                    return true;
                }

                if (id == R.id.menu_list_search_geotours_latest) {

                    applySearch("latest");
                    return true;
                }
            }
            catch (Exception ex) {

                DebugLog.logException(this, ex);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void notifyStatus(boolean connected) {
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {

        // The items are shown only on the list tab. The search submenu checks the menuId stored by
        // the last finished search task.
        if (isReady() && navigator != null && navigator.isListTab() && menuHandler != null) {

            prepareMenuItems(menu, R.id.menu_list_select, true, true);
            prepareMenuItems(menu, R.id.menu_list_search_geotours, true, true);
            prepareMenuItems(menu, R.id.menu_list_filter_logs, false, false);

            menuHandler.checkSubMenuItem(menu, R.id.menu_list_select, R.id.menu_list_select_geotours);
            menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_geotours, searchState.menuId);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void update(Observable observable, Object updateObject) {

        // Only ChangeLogStub notifications are handled, and only while the fragment has a view and
        // an activity. The adapter is read on the UI thread, the change log is processed on a new
        // thread, and the refresh is posted back to the UI thread.
        final Activity activity = getMainActivity();

        if (observable != null && !isUnavailable() && getView() != null && activity != null && observable instanceof ChangeLogStub) {

            final ChangeLogStub changeLog = (ChangeLogStub) observable;

            activity.runOnUiThread(new ChangeTracker.ChangeTask(changeLog) {

                private void applyChanges(ChangeLogStub changeLog, GeoTourAdapter adapter) {

                    if (getMainActivity() != null) {

                        try {

                            // The first insert re-runs the whole search and skips the remaining
                            // changes, since the reload covers them. Any other change uses its
                            // position as a tour id, reloads that tour and swaps it into the
                            // adapter.
                            for (final ChangeTracker.Change change : changeLog.copyChanges()) {

                                if (change.isInsert()) {

                                    getMainActivity().runOnUiThread(() -> applySearch(null));
                                    return;
                                }

                                final Geotour geoTour = Geotour.findById(database, change.getPosition());

                                if (geoTour != null) {

                                    adapter.replaceEqualItem(geoTour);
                                }
                            }

                            getMainActivity().runOnUiThread(adapter::notifyDataSetChanged);
                        }
                        catch (Exception ex) {

                            ErrorReporter.reportException(getMainActivity(), app, ex);
                        }
                    }
                }

                @Override
                public void run() {

                    final GeoTourAdapter adapter = (GeoTourAdapter) getListAdapter();

                    new Thread(() -> applyChanges(changeLog, adapter)).start();
                }
            });
        }
    }

    private enum SearchSort {

        /**
         * Unknown is the state before any search; the task's default branch turns it into an empty
         * list.
         */
        Unknown, Latest, Nearest
    }

    /**
     * Shared across threads: applySearch writes title and sort, doInBackground writes geoTours,
     * sortOrder and menuId, and onPostExecute and onPrepareOptionsMenu read them.
     */
    private static class SearchState {

        private String title;
        private int menuId;
        private SearchSort sort = SearchSort.Unknown;
        private ArrayList<Geotour> geoTours = new ArrayList<>();
        private GeoTourAdapter.GeoTourSort sortOrder;
    }

    private static class GeoTourSearchTask extends BackgroundTask<Void, Void, Boolean> {

        /**
         * A weak reference lets the fragment be collected while a search is pending, so every step
         * checks it for null first.
         */
        private final WeakReference<GeoTourListFragment> fragmentRef;

        GeoTourSearchTask(GeoTourListFragment fragment) {

            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {

            final GeoTourListFragment fragment = fragmentRef.get();

            if (fragment != null) {

                fragment.onItemPositionChanged(R.string.info_searchingdb);
            }
        }

        /**
         * Returns true only when the query ran without an exception. False, from a gone fragment
         * or an error, makes onPostExecute keep the current adapter.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            final GeoTourListFragment fragment = fragmentRef.get();

            if (fragment != null && !fragment.isUnavailable()) {

                try {

                    // The location code only matters for the Nearest branch.
                    final long locationId = fragment.app.getLastLocationCode();

                    switch (fragment.searchState.sort) {

                        case Latest:

                            // getSearchMax caps how many tours each query returns.
                            fragment.searchState.geoTours = Geotour.findRecent(fragment.database, fragment.settings.getSearchMax());
                            fragment.searchState.sortOrder = GeoTourAdapter.GeoTourSort.Date;
                            fragment.searchState.menuId = R.id.menu_list_search_geotours_latest;
                            break;

                        case Nearest:

                            fragment.searchState.geoTours = Geotour.findNearby(fragment.database, locationId, fragment.settings.getSearchMax());
                            fragment.searchState.sortOrder = GeoTourAdapter.GeoTourSort.Distance;
                            fragment.searchState.menuId = R.id.menu_list_search_geotours_nearest;
                            break;

                        default:

                            fragment.searchState.geoTours.clear();
                            fragment.searchState.menuId = 0;
                            break;
                    }

                    if (fragment.getMainActivity() != null) {

                        // Rebuilding the options menu makes onPrepareOptionsMenu check the menuId
                        // just stored.
                        fragment.getMainActivity().invalidateOptionsMenu();
                    }

                    return true;
                }
                catch (Exception ex) {

                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, ex);
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            final GeoTourListFragment fragment = fragmentRef.get();

            if (fragment != null && fragment.getView() != null) {

                final ExpandableListView view = fragment.getListView();

                if (success && !fragment.isUnavailable() && fragment.hasView() && fragment.getMainActivity() != null && view != null) {

                    final GroupedListAdapter<Geotour> adapter = new GeoTourAdapter(fragment.getMainActivity(), view, fragment.database, fragment.settings, fragment.getMainActivity().getLayoutInflater(), fragment.searchState.geoTours, fragment.searchState.sortOrder);

                    ((TextView) fragment.getViewById(R.id.label_header)).setText(fragment.searchState.title);
                    ((TextView) fragment.getViewById(R.id.label_count)).setText(fragment.settings.formatCount(fragment.searchState.geoTours.size()));

                    fragment.getView().invalidate();

                    fragment.setListAdapter(adapter);

                    // Only the first group is expanded, and only when the result produced at least
                    // one group.
                    if (adapter.getGroupCount() > 0) {

                        view.expandGroup(0);
                    }
                }

                fragment.onDeactivated();
            }
        }
    }
}
