/*
 * Shows countries as expandable groups with their states as children, loaded from the database
 * according to a search filter that is kept in preferences. applySearchFilter works out the filter
 * string, records the title and mode in the shared FilterState and starts SearchCountriesTask.
 * That task loads the country and state lists and their counts in the background, then installs a
 * new CountryAdapter and updates the header and count labels. Clicks and context-menu items open
 * cache lists for a country or state, and the Found mode or the chosen menu item decides whether
 * found caches are shown. The fragment observes the cache code store, and any insert or delete it
 * reports clears the loaded counts and reruns the search.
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

import app.cache.model2.MailListener;
import app.cache.model.Country;
import app.cache.model.State;
import app.state.ChangeTracker;
import app.state.TrackedItemLog;
import app.cache.ui.CountryAdapter;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class CountryListFragment extends BaseExpandableListFragment implements MailListener, Observer {

    /**
     * Unknown is the starting mode and also the result of any filter string that is not
     * recognised; in that mode the task empties both lists.
     */
    private enum SearchMode {
        Unknown, All, Found, WithCaches
    }

    /**
     * Shared by the UI thread and SearchCountriesTask: applySearchFilter writes title and mode,
     * the background step replaces the lists and checkedMenuId, and onPostExecute and
     * onPrepareOptionsMenu read them.
     */
    private final FilterState filter = new FilterState();

    /**
     * A country with no state children has nothing to expand, so the click opens that country's
     * caches and returns true to consume it. A country with children returns false so the list
     * expands or collapses the group as usual.
     */
    private boolean handleGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        CountryAdapter adapter = (CountryAdapter) getListAdapter();
        if (adapter.getChildrenCount(groupPosition) == 0) {
            Country group = adapter.getCacheForGroup(groupPosition);
            toolbarHelper.showCountryCaches(group, filter.mode == SearchMode.Found);
            return true;
        }

        return false;
    }

    /**
     * A state click always opens that state's caches and is consumed; found caches are requested
     * only when the current filter mode is Found.
     */
    private boolean handleChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        State child = (State) ((CountryAdapter) getListAdapter()).getChild(groupPosition, childPosition);
        toolbarHelper.showStateCaches(child, filter.mode == SearchMode.Found);
        return true;
    }

    /**
     * A country row gets items 14 and 15, and otherwise the row is tried as a state, which gets 17
     * and 18. These ids must match the switch in onContextItemSelected, where the first id of each
     * pair shows caches and the second shows found caches. If neither lookup returns an item, the
     * menu is left empty.
     */
    private void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        CountryAdapter adapter = (CountryAdapter) getListAdapter();
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        Country cache = adapter.getCacheFromContextInfo(info);
        if (cache != null) {
            menu.setHeaderIcon(cache.getFlag(getContext()));
            menu.setHeaderTitle(cache.getName());
            // setGroupDividerEnabled exists only from API 28, so older devices skip the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                menu.setGroupDividerEnabled(true);
            }
            menu.add(0, 14, 1, getString(R.string.menu_list_search_countries_caches)).setIcon(R.drawable.cachetype_traditional);
            menu.add(0, 15, 2, getString(R.string.menu_list_search_countries_found)).setIcon(R.drawable.cachetype_traditional);
        }
        else {
            State state = ((CountryAdapter) getListAdapter()).getItemFromMenuInfo(info);
            if (state != null) {
                menu.setHeaderIcon(state.getCountry().getFlag(getContext()));
                menu.setHeaderTitle(state.getName());
                menu.add(0, 17, 1, getString(R.string.menu_list_search_countries_caches)).setIcon(R.drawable.cachetype_traditional);
                menu.add(0, 18, 2, getString(R.string.menu_list_search_countries_found)).setIcon(R.drawable.cachetype_traditional);
            }
        }
    }

    /**
     * A null filter reuses the stored "search_country" preference, with "all" as its default, and
     * a non-null filter is saved so that later null calls repeat it. Example: the options item for
     * found stores "found", sets mode Found and the title "<select countries> - <found>", then
     * starts the search.
     */
    private void applySearchFilter(String filter) {
        if (filter == null) {
            filter = settings.getStringPref("search_country", "all");
        }
        else {
            settings.setStringPref("search_country", filter);
        }

        switch (filter) {
            case "all":
                this.filter.title = getString(R.string.menu_list_search_countries_all);
                this.filter.mode = SearchMode.All;
                break;
            case "found":
                this.filter.title = getString(R.string.menu_list_search_countries_found);
                this.filter.mode = SearchMode.Found;
                break;
            case "with_caches":
                this.filter.title = getString(R.string.menu_list_search_countries_with_caches);
                this.filter.mode = SearchMode.WithCaches;
                break;
            // An unrecognised string sets mode Unknown and returns without changing the title or
            // starting a search, so the list keeps whatever it showed before.
            default:
                this.filter.mode = SearchMode.Unknown;
                return;
        }

        this.filter.title = getString(R.string.menu_list_select_countries) + " - " + this.filter.title;
        new SearchCountriesTask(this).execute(getMainActivity(), new Void[0]);
    }

    /**
     * Holds the fragment through a weak reference so a pending query does not keep a destroyed
     * fragment alive. Each step reads the reference again and does nothing once it has been
     * cleared.
     */
    private static class SearchCountriesTask extends BackgroundTask<Void, Void, Boolean> {
        private final WeakReference<CountryListFragment> fragmentRef;

        SearchCountriesTask(CountryListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            BaseExpandableListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Passes the searching-database string to the fragment before the query starts.
                fragment.onItemPositionChanged(R.string.info_searchingdb);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CountryListFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isUnavailable()) {
                try {
                    switch (fragment.filter.mode) {
                        case All:
                            // Each query is capped by settings.getSearchMax(); the country list
                            // goes into caches and the state list into countries.
                            fragment.filter.caches = Country.listAll(fragment.database, fragment.settings.getSearchMax());
                            fragment.filter.countries = State.getAll(fragment.database, fragment.settings.getSearchMax());
                            fragment.filter.checkedMenuId = R.id.menu_list_search_countries_all;
                            break;

                        case Found:
                            fragment.filter.caches = Country.listWithFoundCaches(fragment.database, fragment.settings.getSearchMax());
                            fragment.filter.countries = State.getWithCaches(fragment.database, fragment.settings.getSearchMax());
                            fragment.filter.checkedMenuId = R.id.menu_list_search_countries_found;
                            break;

                        case WithCaches:
                            fragment.filter.caches = Country.listWithCaches(fragment.database, fragment.settings.getSearchMax());
                            fragment.filter.countries = State.getWithAnyCache(fragment.database, fragment.settings.getSearchMax());
                            fragment.filter.checkedMenuId = R.id.menu_list_search_countries_with_caches;
                            break;

                        // Unknown mode empties the current lists in place, so the adapter built
                        // afterwards receives empty lists. A checkedMenuId of 0 leaves no search
                        // submenu item checked.
                        default:
                            fragment.filter.caches.clear();
                            fragment.filter.countries.clear();
                            fragment.filter.checkedMenuId = 0;
                            break;
                    }

                    // Counts are filled only after both lists have been chosen, because loadCounts
                    // works on the lists that were just stored.
                    Country.loadCounts(fragment.database, fragment.filter.caches);
                    State.loadCounts(fragment.database, fragment.filter.countries);

                    if (fragment.getMainActivity() != null) {
                        // Invalidating the options menu makes onPrepareOptionsMenu run again and
                        // check the item that was just stored in checkedMenuId.
                        fragment.getMainActivity().invalidateOptionsMenu();
                    }

                    return Boolean.TRUE;
                } catch (Exception e) {
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                }
            }

            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean built) {
            CountryListFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getView() != null) {
                ExpandableListView listView = fragment.getListView();
                if (built && !fragment.isUnavailable() && fragment.hasView() && fragment.getMainActivity() != null && listView != null) {
                    CountryAdapter adapter = new CountryAdapter(fragment.getMainActivity(), listView, fragment.database, fragment.settings, fragment.getMainActivity().getLayoutInflater(), fragment.filter.caches, fragment.filter.countries);

                    ((TextView) fragment.getViewById(R.id.label_header)).setText(fragment.filter.title);
                    ((TextView) fragment.getViewById(R.id.label_count)).setText(fragment.settings.formatCount(fragment.filter.caches.size()));

                    fragment.getView().invalidate();
                    fragment.setListAdapter(adapter);
                }

                fragment.onDeactivated();
            }
        }
    }

    /**
     * Both lists start empty, not null, so the clear calls in Unknown mode always have a list to
     * work on.
     */
    private static class FilterState {
        private String title;
        private int checkedMenuId;
        private SearchMode mode = SearchMode.Unknown;
        private ArrayList<Country> caches = new ArrayList<>();
        private ArrayList<State> countries = new ArrayList<>();
    }

    /**
     * Ignored until the view exists. The "search" argument selects the filter, and null arguments
     * or a missing key fall back to the stored preference.
     */
    @Override
    public void deliver(Bundle args) {
        if (isViewCreated()) {
            applySearchFilter(args != null ? args.getString("search") : null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();
        if (v == null) {
            return;
        }

        ExpandableListView listView = getListView();
        if (listView == null) {
            return;
        }

        // Group and child clicks are sent to the handlers above, which decide whether a click
        // opens a cache list or expands a group.
        listView.setOnGroupClickListener((parent, v1, groupPosition, id) -> CountryListFragment.this.handleGroupClick(parent, v1, groupPosition, id));
        listView.setOnChildClickListener((parent, v1, groupPosition, childPosition, id) -> CountryListFragment.this.handleChildClick(parent, v1, groupPosition, childPosition, id));

        registerForContextMenu(listView);
        listView.setOnCreateContextMenuListener((menu, v1, menuInfo) -> buildContextMenu(menu, v1, menuInfo));

        // The first load runs only after the listeners and context menu are in place.
        deliver(this.getArguments());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with deleteObserver in onDestroy, so the store stops
        // notifying the fragment once it is destroyed.
        app.getCacheCodeStore().addObserver(this);
    }

    @Override
    public void onDestroy() {
        app.getCacheCodeStore().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @NonNull Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.expandable_list, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The item is first matched as a country (ids 14–16) and then as a state (ids 17–19). An id
     * that does not match the row's type, or a row that is neither, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        if (!isViewCreated() || !isReady()) {
            return super.onContextItemSelected(item);
        }

        Country cache = ((CountryAdapter) getListAdapter()).getCacheFromMenuItem(item);
        if (cache != null) {
            switch (item.getItemId()) {
                case 14:
                    toolbarHelper.showCountryCaches(cache, false);
                    return true;

                case 15:
                    toolbarHelper.showCountryCaches(cache, true);
                    return true;

                case 16:
                    toolbarHelper.showCountryUsers(cache);
                    return true;
            }
        }

        State state = ((CountryAdapter) getListAdapter()).getItemFromMenu(item);
        if (state != null) {
            switch (item.getItemId()) {
                case 17:
                    toolbarHelper.showStateCaches(state, false);
                    return true;

                case 18:
                    toolbarHelper.showStateCaches(state, true);
                    return true;

                case 19:
                    toolbarHelper.showStateUsers(state);
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (!isViewCreated() || !isReady()) {
            return super.onOptionsItemSelected(item);
        }

        // The parent search item only opens its submenu. Each child item passes its filter string
        // to applySearchFilter, which stores it as the new preference.
        switch (item.getItemId()) {
            case R.id.menu_list_search_countries:
                return true;

            case R.id.menu_list_search_countries_all:
                applySearchFilter("all");
                return true;

            case R.id.menu_list_search_countries_found:
                applySearchFilter("found");
                return true;

            case R.id.menu_list_search_countries_with_caches:
                applySearchFilter("with_caches");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Menu changes happen only when the fragment is ready, on the list tab and has a menu
        // handler. The select and country-search groups are configured with both flags true and
        // the other-filter group with both false, then the countries entry and the current search
        // mode are checked.
        if (isReady() && navigator != null && navigator.isListTab() && menuHandler != null) {
            prepareMenuItems(menu, R.id.menu_list_select, true, true);
            prepareMenuItems(menu, R.id.menu_list_search_countries, true, true);
            prepareMenuItems(menu, R.id.menu_list_filter_other, false, false);

            menuHandler.checkSubMenuItem(menu, R.id.menu_list_select, R.id.menu_list_select_countries);
            menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_countries, filter.checkedMenuId);
        }

        super.onPrepareOptionsMenu(menu);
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void update(final Observable observable, Object o) {
        final Activity activity = getMainActivity();
        // Only TrackedItemLog notifications count, and only while the fragment still has a view
        // and an activity; the work then runs on the UI thread.
        if (observable == null || isUnavailable() || getView() == null || activity == null || !(observable instanceof TrackedItemLog)) {
            return;
        }

        final TrackedItemLog items = (TrackedItemLog) observable;
        activity.runOnUiThread(new ChangeTracker.ChangeTask(items) {
            @Override
            public void run() {
                if (CountryListFragment.this.isUnavailable() || !CountryListFragment.this.hasView()) {
                    return;
                }

                // Plain updates are skipped. At the first insert or delete, every loaded country
                // and state has its counts cleared and the stored filter is rerun through
                // deliver(null). The break means one notification causes at most one reload.
                for (ChangeTracker.Change item : snapshot) {
                    if (!item.isDelete() && !item.isInsert()) {
                        continue;
                    }

                    for (Country cache : CountryListFragment.this.filter.caches) {
                        cache.resetCounts();
                    }

                    for (State state : CountryListFragment.this.filter.countries) {
                        state.clearCounts();
                    }
                    CountryListFragment.this.deliver(null);
                    break;
                }
            }
        });
    }

    @Override
    public void notifyStatus(boolean reset) {

    }
}
