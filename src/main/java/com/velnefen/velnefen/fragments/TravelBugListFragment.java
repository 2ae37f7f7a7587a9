/*
 * Shows travel bugs from the local database in an expandable, grouped list, chosen by one of five
 * searches from the options menu or the fragment's arguments. runSearch picks the search kind from
 * its argument or a stored preference, writes the label and type into the shared SearchState, then
 * starts a SearchTask. The task queries the database in the background, stores the list, sort
 * order and checked menu id, and loads each bug's cache and type icon. On completion it builds a
 * TravelbugAdapter, fills the header and count labels and expands the first group. Each row's
 * context menu uses the fixed item ids 15 to 18, which onContextItemSelected handles.
 */
package com.velnefen.velnefen.fragments;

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
import androidx.annotation.Nullable;

import app.cache.ui.GroupedListAdapter;
import app.cache.ui.TravelbugAdapter;
import app.cache.model.Travelbug;
import app.cache.model.User;
import app.cache.model.Geocache;
import app.cache.model2.MailListener;
import app.cache.db.DatabaseUnavailableException;
import app.cache.util.ErrorReporter;
import app.cache.util.BackgroundTask;
import app.cache.util.DebugLog;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.dialogs.DownloadTbLogsDialog;
import com.velnefen.velnefen.dialogs.TbViewDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class TravelBugListFragment extends BaseExpandableListFragment implements MailListener, Observer {

    /**
     * One instance is shared by the UI thread and the background task: runSearch writes label and
     * searchType, SearchTask writes travelBugs, sortOrder and menuId, and onPrepareOptionsMenu
     * reads menuId.
     */
    private final SearchState searchState = new SearchState();

    /**
     * Starts as Unknown with an empty, non-null list, so the default branch's clear() and the
     * count shown after a search always have a list to act on.
     */
    private static class SearchState {
        private SearchType searchType;
        private ArrayList<Travelbug> travelBugs;
        private TravelbugAdapter.TravelbugSortMode sortOrder;
        private String label;
        /**
         * Id of the search submenu item that onPrepareOptionsMenu marks as checked; stays 0 until
         * a search finishes, and is reset to 0 for an Unknown type.
         */
        private int menuId;

        private SearchState() {
            searchType = SearchType.Unknown;
            travelBugs = new ArrayList<>();
        }
    }

    /**
     * runSearch sets Unknown for an unrecognised search string and then returns without starting a
     * task.
     */
    private enum SearchType {
        Unknown,
        Nearest,
        Latest,
        ByType,
        MyOwn,
        MyCurrent
    }

    /**
     * Holds the fragment only through a WeakReference, so a running task does not keep a destroyed
     * fragment alive; each phase fetches it again and does nothing if it is gone.
     */
    private static class SearchTask extends BackgroundTask<Void, Void, Boolean> {
        private final WeakReference<TravelBugListFragment> fragmentRef;

        SearchTask(final TravelBugListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            final TravelBugListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onItemPositionChanged(R.string.info_searchingdb);
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            final TravelBugListFragment fragment = fragmentRef.get();
            // Returning false makes onPostExecute skip building the adapter while still calling
            // onDeactivated.
            if (fragment == null || fragment.isUnavailable()) {
                return false;
            }

            try {
                // The location code is read for every search type but only the Nearest query uses
                // it.
                final long currentLocation = fragment.app.getLastLocationCode();

                // create list of travel bugs
                switch (fragment.searchState.searchType) {
                    case Nearest:
                        fragment.searchState.travelBugs = Travelbug.findNear(
                                fragment.database,
                                currentLocation,
                                fragment.settings.getSearchMax());
                        // Nearest results are handed to the adapter in Distance sort mode; every
                        // query is capped by the search-max setting.
                        fragment.searchState.sortOrder = TravelbugAdapter.TravelbugSortMode.Distance;
                        fragment.searchState.menuId = R.id.menu_list_search_travelbugs_nearest;
                        break;
                    case Latest:
                        fragment.searchState.travelBugs = Travelbug.findRecent(
                                fragment.database,
                                fragment.settings.getSearchMax());
                        fragment.searchState.sortOrder = TravelbugAdapter.TravelbugSortMode.InsertedDate;
                        fragment.searchState.menuId = R.id.menu_list_search_travelbugs_latest;

                        break;
                    // Runs the same recent query as Latest; only the sort mode and checked menu id
                    // differ, so the adapter's ByType mode does the grouping.
                    case ByType:
                        fragment.searchState.travelBugs = Travelbug.findRecent(
                                fragment.database,
                                fragment.settings.getSearchMax());
                        fragment.searchState.sortOrder = TravelbugAdapter.TravelbugSortMode.ByType;
                        fragment.searchState.menuId = R.id.menu_list_search_travelbugs_bytype;
                        break;
                    case MyOwn:
                        // If no user matches the stored reference code, travelBugs, sortOrder and
                        // menuId keep the values of the previous search, while the label set by
                        // runSearch has already changed.
                        final User myselfGs = User.getUserByGsId(fragment.database, fragment.settings.getUserReferenceCode());
                        if (myselfGs != null) {
                            fragment.searchState.travelBugs = Travelbug.findByOriginalOwner(
                                    fragment.database,
                                    myselfGs.getId(),
                                    fragment.settings.getSearchMax());
                            fragment.searchState.sortOrder = TravelbugAdapter.TravelbugSortMode.InsertedDate;
                            fragment.searchState.menuId = R.id.menu_list_search_travelbugs_myown;
                        }
                        break;

                    case MyCurrent:
                        final User myself = User.getUserByGsId(fragment.database, fragment.settings.getUserReferenceCode());
                        if (myself != null) {
                            fragment.searchState.travelBugs = Travelbug.findByCurrentOwner(
                                    fragment.database,
                                    myself.getId(),
                                    fragment.settings.getSearchMax());
                            fragment.searchState.sortOrder = TravelbugAdapter.TravelbugSortMode.InsertedDate;
                            fragment.searchState.menuId = R.id.menu_list_search_travelbugs_mycurrent;
                        }
                        break;

                    // Clears the list and sets menuId to 0 so that no search submenu item is
                    // checked.
                    default:
                        fragment.searchState.travelBugs.clear();
                        fragment.searchState.menuId = 0;
                        break;
                }

                // initialize
                for (final Travelbug travelBug : fragment.searchState.travelBugs) {
                    travelBug.loadCache(fragment.database);
                    travelBug.getType().loadIcon(fragment.getMainActivity(), false);
                }

                // Invalidating the options menu makes onPrepareOptionsMenu run again and check the
                // new menuId.
                if (fragment.getMainActivity() != null) {
                    fragment.getMainActivity().invalidateOptionsMenu();
                }

                return true;
            } catch (final Exception e) {
                // Any exception from a query or from loading is reported, and the task then
                // returns false.
                ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            final TravelBugListFragment fragment = fragmentRef.get();
            // Checks getView() before the list, since both the labels and invalidate() below need
            // the fragment's view.
            if (fragment != null && fragment.getView() != null) {
                final ExpandableListView list = fragment.getListView();
                // result is unboxed here; the adapter is replaced only when the search succeeded
                // and the fragment, its view, activity and list all still exist.
                if (result && !fragment.isUnavailable() && fragment.hasView() && fragment.getMainActivity() != null && list != null) {
                    final GroupedListAdapter<Travelbug> adapter = new TravelbugAdapter(fragment.getMainActivity(),
                            list,
                            fragment.database,
                            fragment.settings,
                            fragment.getMainActivity().getLayoutInflater(),
                            fragment.searchState.travelBugs,
                            fragment.searchState.sortOrder);

                    ((TextView) fragment.getViewById(R.id.label_header)).setText(fragment.searchState.label);
                    ((TextView) fragment.getViewById(R.id.label_count)).setText(fragment.settings.formatCount(fragment.searchState.travelBugs.size()));

                    fragment.getView().invalidate();
                    fragment.setListAdapter(adapter);

                    // expand first group
                    if (adapter.getGroupCount() > 0) {
                        list.expandGroup(0);
                    }
                }

                // Called after both success and failure, as long as the fragment and its view
                // still exist.
                fragment.onDeactivated();
            }
        }
    }

    /**
     * Observer and MailListener callbacks are no-ops; the list changes only through runSearch.
     */
    @Override
    public void update(final Observable observable, final Object o) {
        // do nothing
    }

    @Override
    public void notifyStatus(final boolean isConnected) {
        // do nothing
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup container, @NonNull final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.expandable_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


    }



    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        // Travel-bug menu items are set up only when the fragment is ready, the navigator reports
        // the list tab and a menu handler exists.
        if (isReady() && navigator != null && navigator.isListTab() && menuHandler != null) {
            prepareMenuItems(menu, R.id.menu_list_select, true, true);
            prepareMenuItems(menu, R.id.menu_list_search_travelbugs, true, true);
            prepareMenuItems(menu, R.id.menu_list_filter_other, false, false);

            menuHandler.checkSubMenuItem(menu, R.id.menu_list_select, R.id.menu_list_select_travelbugs);
            // Before the first search finishes, menuId is 0, so no search submenu item is checked.
            menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_travelbugs,  searchState.menuId);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Before the view exists or while not ready, every item goes to the base class.
        if (!isViewCreated() || !isReady()) {
            return super.onOptionsItemSelected(item);
        }
        final int menuId = item.getItemId();
        // Selecting the submenu parent only opens it, so it is consumed without starting a search.
        if (menuId == R.id.menu_list_search_travelbugs) {
            return true;
        }
        // Each submenu item maps to the string key runSearch understands; runSearch also saves
        // that key as the preferred search.
        if (menuId == R.id.menu_list_search_travelbugs_nearest) {
            runSearch("nearest");
            return true;
        }
        if (menuId == R.id.menu_list_search_travelbugs_latest) {
            runSearch("latest");
            return true;
        }
        if (menuId == R.id.menu_list_search_travelbugs_bytype) {
            runSearch("bytype");
            return true;
        }
        if (menuId == R.id.menu_list_search_travelbugs_myown) {
            runSearch("myown");
            return true;
        }
        if (menuId == R.id.menu_list_search_travelbugs_mycurrent) {
            runSearch("mycurrent");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean onTravelBugClick(final ExpandableListView listView, final View clickedView, final int groupPosition, final int childPosition, final long id) {
        // The click is handled only while app.isSessionPaused() returns true; returning false
        // otherwise leaves it to the list's default handling.
        if (!app.isSessionPaused()) {
            return false;
        }
        // Assumes the adapter was set by SearchTask.onPostExecute, which always installs a
        // TravelbugAdapter.
        final TravelbugAdapter adapter = (TravelbugAdapter) getListAdapter();
        final Travelbug travelbug = (Travelbug)adapter.getChild(groupPosition, childPosition);
        final TbViewDialog dialog = new TbViewDialog();
        dialog.show(getMainActivity(), this, travelbug, false);
        return true;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a view there is no list to wire up, and deliver is skipped as well.
        if (getView() == null) {
            return;
        }

        final ExpandableListView list = getListView();

        if (list == null) {
            return;
        }

        // Child clicks open the details dialog, and long presses build a per-bug context menu
        // through buildContextMenu.
        list.setOnChildClickListener((parent, clickedView, groupPosition, childPosition, id) -> onTravelBugClick(parent, clickedView, groupPosition, childPosition, id));
        registerForContextMenu(list);
        list.setOnCreateContextMenuListener((menu, view, menuInfo) -> buildContextMenu(menu, view, menuInfo));
        // Starts the first search from the fragment arguments; null arguments or a missing
        // "search" key fall back to the stored preference.
        deliver(getArguments());
    }

    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        // Outside a created and ready state, context items go straight to the base class.
        if (isViewCreated() && isReady()) {
            try {
                final Travelbug travelBug = ((TravelbugAdapter) getListAdapter()).getItemFromMenu(item);
                if (travelBug != null) {
                    switch (item.getItemId()) {
                        // Ids match those added in buildContextMenu: 15 details, 16 manage logs,
                        // 17 download logs, 18 open cache.
                        case 15: // Details
                            if (!app.isSessionPaused()) {
                                return false;
                            }
                            TbViewDialog dialog = new TbViewDialog();
                            dialog.show(getMainActivity(), this, travelBug, false);
                            return true;

                        case 17: // Download logs
                            if (!app.isSessionPaused()) {
                                return false;
                            }
                            new DownloadTbLogsDialog().showForTravelBug(getMainActivity(), travelBug);
                            return true;
                        case 16: // Manage logs
                            if (!app.isSessionPaused()) {
                                return false;
                            }
                            toolbarHelper.showTravelBugLogs(travelBug.getId());
                            return true;
                        // Opening the cache does not check isSessionPaused, and it returns true
                        // even when loadCache finds no cache.
                        case 18: // Open cache
                            final Geocache geocache = travelBug.loadCache(database);
                            if (geocache != null) {
                                toolbarHelper.showCacheDetailsFor(geocache);
                            }
                            return true;
                        default:
                            break;
                    }
                }
            } catch (final DatabaseUnavailableException ex) {
                // A database error while resolving or loading the item is only logged; the item
                // then falls through to the base class.
                DebugLog.logException(this, ex);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void doActivate() {
        super.doActivate();
    }

    @Override
    public void doDeactivate() {
        super.doDeactivate();
    }

    private void buildContextMenu(@NonNull final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        final TravelbugAdapter adapter = (TravelbugAdapter) getListAdapter();
        final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
        final Travelbug travelBug = adapter.getItemFromMenuInfo(info);

        if (travelBug == null) {
            return;
        }

        menu.setHeaderTitle(travelBug.getName());

        // setGroupDividerEnabled exists only from API 28 (Build.VERSION_CODES.P), hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            menu.setGroupDividerEnabled(true);
        }

        // Group 1 holds details and open cache, group 2 the two log actions; order values 1 to 4
        // fix their positions.
        menu.add(1, 15, 1, getString(R.string.menu_list_travelbug_details)).setIcon(R.drawable.icon_log_manage); // Details
        final MenuItem menuItemCache = menu.add(1, 18, 2, getString(R.string.menu_list_travelbug_cache));
        menuItemCache.setIcon(R.drawable.cachetype_traditional); // Open cache
        // Open cache is disabled when the bug's cache id is 0, matching the null check in the Open
        // cache handler.
        menuItemCache.setEnabled(travelBug.getCacheId() != 0);
        menu.add(2, 16, 3, getString(R.string.menu_list_travelbug_logs)).setIcon(R.drawable.icon_log_manage); // Manage logs
        menu.add(2, 17, 4, getString(R.string.menu_list_travelbug_download_logs)).setIcon(R.drawable.icon_download); // Download logs
    }

    /**
     * A null searchType reads the stored preference (default "latest"); a non-null one is saved as
     * the new preference first. Example: "myown" gives SearchType.MyOwn and the label "<travel
     * bugs title> - <my own title>".
     */
    private void runSearch(@Nullable final String searchType) {
        final String search;
        if (searchType == null) {
            search = settings.getStringPref("search_travelbug", "latest");
        }
        else {
            search = searchType;
            settings.setStringPref("search_travelbug", search);
        }
        switch (search) {
            case "nearest":
                searchState.label = getString(R.string.menu_list_search_travelbugs_nearest);
                searchState.searchType = SearchType.Nearest;
                break;
            case "latest":
                searchState.label = getString(R.string.menu_list_search_travelbugs_latest);
                searchState.searchType = SearchType.Latest;
                break;
            case "bytype":
                searchState.label = getString(R.string.menu_list_search_travelbugs_bytype);
                searchState.searchType = SearchType.ByType;
                break;
            case "myown":
                searchState.label = getString(R.string.menu_list_search_travelbugs_myown);
                searchState.searchType = SearchType.MyOwn;
                break;
            case "mycurrent":
                searchState.label = getString(R.string.menu_list_search_travelbugs_mycurrent);
                searchState.searchType = SearchType.MyCurrent;
                break;
            default:
                // For an unknown key the label is left unchanged and no task starts, so the list
                // on screen stays as it was.
                searchState.searchType = SearchType.Unknown;
                return;
        }

        // Prefixes the search name with the travel-bug list title; onPostExecute shows this as the
        // header.
        searchState.label = getString(R.string.menu_list_select_travelbugs) + " - " + searchState.label;

        // Each search creates a new SearchTask, because the task holds only a weak reference to
        // this fragment.
        new SearchTask(this).execute(getMainActivity());
    }

    @Override
    public void deliver(final Bundle bundle) {
        // Arguments arriving before the view exists are ignored; onActivityCreated calls deliver
        // again with the fragment arguments.
        if (isViewCreated()) {
            final String searchType = null == bundle ? null : bundle.getString("search");
            runSearch(searchType);
        }
    }
}
