/*
 * Shows users in an expandable list, filled by one of several database searches and kept current
 * from a change stream. A search starts in deliver or from a menu choice. performSearch sets the
 * mode in the shared searchState and launches SearchTask. The task queries users and records a
 * title, a sort order and the menu item to check, then builds a new UserAdapter and fills the
 * header and count labels. onActivityCreated wires the click and context-menu handlers, then
 * delivers the fragment arguments. Between searches, update applies insert, update and delete
 * changes from an observed store to the current adapter.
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

import app.cache.model.Country;
import app.cache.model.Geocache;
import app.cache.model.State;
import app.cache.model.User;
import app.cache.model2.MailListener;
import app.cache.db.DatabaseUnavailableException;
import app.cache.ui.GroupedListAdapter;
import app.cache.ui.UserAdapter;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;
import app.state.ChangeTracker;
import app.state.EmptyStateB;

import com.velnefen.velnefen.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered as an observer of the sync store from onCreate until onDestroy. notifyStatus has an
 * empty body, so mail-listener calls have no effect here.
 */
public class UserListFragment extends BaseExpandableListFragment implements MailListener, Observer {
    /**
     * A single instance is shared by performSearch, deliver, SearchTask and onPrepareOptionsMenu
     * instead of being passed between them.
     */
    private final SearchState searchState = new SearchState();

    /**
     * Opens the profile of the tapped user. Returning true marks the child click as handled.
     */
    private boolean onUserClick(ExpandableListView parent, View view, int group, int child, long id) {
        User user = (User)((UserAdapter)this.getListAdapter()).getChild(group, child);
        this.toolbarHelper.showUserProfile(user.getId(), 0, false, false);
        return true;
    }

    /**
     * Builds the long-press menu for a user row and adds nothing when the menu info resolves to no
     * user. Item ids 15, 16 and 17 are the ones onContextItemSelected switches on, so the two
     * methods must stay in step. The order values 1 to 3 place details, caches and logs in that
     * order.
     */
    private void buildContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        User user = ((UserAdapter)this.getListAdapter()).getItemFromMenuInfo((ExpandableListView.ExpandableListContextMenuInfo)menuInfo);
        if (user == null) {
            return;
        }
        menu.setHeaderIcon(user.getCountry().getFlag(this.getContext()));
        menu.setHeaderTitle(user.getName());
        // Menu.setGroupDividerEnabled exists only from API level 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 28) {
            menu.setGroupDividerEnabled(true);
        }
        menu.add(0, 15, 1, this.getString(R.string.menu_list_user_details)).setIcon(R.drawable.cachetype_traditional);
        menu.add(0, 16, 2, this.getString(R.string.menu_list_search_users_caches)).setIcon(R.drawable.cachetype_traditional);
        menu.add(0, 17, 3, this.getString(R.string.menu_list_search_users_logs)).setIcon(R.drawable.icon_log_edit);
    }

    /**
     * Maps a search name to a SearchMode and starts SearchTask. A null name repeats the remembered
     * search: it is read from the search_user preference, and latest is used when nothing is
     * stored. A name outside the eight handled cases sets mode Unknown and returns without running
     * a task, so the list keeps its current contents.
     */
    private void performSearch(String name) {
        if (name == null) {
            name = this.settings.getStringPref("search_user", "latest");
        }
        else if (name.equals("latest") || name.equals("nearest") || name.equals("mostfinds") || name.equals("mosthides")) {
            // only the searches selectable from the menu are remembered
            this.settings.setStringPref("search_user", name);
        }
        // Only the four menu searches set a title here. For country, state and favcache, the task
        // writes the title after it looks up the item.
        switch (name) {
            default:
                this.searchState.mode = SearchMode.Unknown;
                return;
            case "country":
                this.searchState.mode = SearchMode.Country;
                break;
            case "state":
                this.searchState.mode = SearchMode.State;
                break;
            case "favcache":
                this.searchState.mode = SearchMode.FavoritedCache;
                break;
            case "mosthides":
                this.searchState.title = this.getString(R.string.menu_list_search_users_mosthides);
                this.searchState.mode = SearchMode.MostHides;
                break;
            case "mostfinds":
                this.searchState.title = this.getString(R.string.menu_list_search_users_mostfinds);
                this.searchState.mode = SearchMode.MostFinds;
                break;
            case "nearest":
                this.searchState.title = this.getString(R.string.menu_list_search_users_nearest);
                this.searchState.mode = SearchMode.Nearest;
                break;
            case "latest":
                this.searchState.title = this.getString(R.string.menu_list_search_users_latest);
                this.searchState.mode = SearchMode.Latest;
                break;
        }
        // With latest, the title becomes the select-users label, then " - ", then the
        // latest-search label. SearchTask replaces the title for the country, state and favcache
        // searches and in clearResults.
        this.searchState.title = this.getString(R.string.menu_list_select_users) + " - " + this.searchState.title;
        // The task holds this fragment only through a weak reference.
        new SearchTask(this).execute(this.getMainActivity(), new Void[0]);
    }

    @Override
    public void doDeactivate() {
        super.doDeactivate();
    }

    @Override
    public void doActivate() {
        super.doActivate();
    }

    /**
     * Runs only once the view exists, because onPostExecute needs the list view to show results.
     * Bundle.getInt returns 0 for a missing key, so any id absent from params becomes 0. For
     * example, search "country" with country_id 42 makes the task list the users of country 42.
     */
    @Override
    public void deliver(Bundle params) {
        if (this.isViewCreated()) {
            String name = null;
            if (params != null) {
                name = params.getString("search");
                this.searchState.countryId = params.getInt("country_id");
                this.searchState.stateId = params.getInt("state_id");
                this.searchState.cacheId = params.getInt("cache_id");
            }
            this.performSearch(name);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.getView() == null) {
            return;
        }
        ExpandableListView list = this.getListView();
        if (list == null) {
            return;
        }
        // A tap opens the user's profile, and a long press builds the context menu through
        // buildContextMenu.
        list.setOnChildClickListener((parent, view, group, child, id) -> this.onUserClick(parent, view, group, child, id));
        this.registerForContextMenu(list);
        list.setOnCreateContextMenuListener((menu, view, menuInfo) -> this.buildContextMenu(menu, view, menuInfo));
        // Runs the first search from the fragment arguments. With no arguments or no "search" key,
        // the name is null and the remembered search runs.
        this.deliver(this.getArguments());
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // The items are handled only while the view exists and the fragment is ready. Otherwise
        // they go to the superclass.
        if (this.isViewCreated() && this.isReady()) {
            User user = ((UserAdapter)this.getListAdapter()).getItemFromMenu(item);
            switch (item.getItemId()) {
                case 17: {
                    this.toolbarHelper.showUserLogs(user);
                    return true;
                }
                case 16: {
                    this.toolbarHelper.showOwnedCaches(user.getId());
                    return true;
                }
                case 15: {
                    this.toolbarHelper.showUserProfile(user.getId(), 0, false, false);
                    return true;
                }
                default: {
                    break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with deleteObserver in onDestroy. The store's notifications arrive in update.
        this.app.getSyncStore().addObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @NonNull Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The label_header and label_count views are later looked up by SearchTask and update.
        return inflater.inflate(R.layout.expandable_list, container, false);
    }

    @Override
    public void onDestroy() {
        this.app.getSyncStore().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (!this.isViewCreated() || !this.isReady()) {
            return super.onOptionsItemSelected(item);
        }
        int id = item.getItemId();
        // This entry holds the search submenu, so selecting it starts no search.
        if (id == R.id.menu_list_search_users) {
            return true;
        }
        // Each of the four entries passes a name that performSearch also saves as the remembered
        // search.
        if (id == R.id.menu_list_search_users_nearest) {
            this.performSearch("nearest");
            return true;
        }
        if (id == R.id.menu_list_search_users_latest) {
            this.performSearch("latest");
            return true;
        }
        if (id == R.id.menu_list_search_users_mostfinds) {
            this.performSearch("mostfinds");
            return true;
        }
        if (id == R.id.menu_list_search_users_mosthides) {
            this.performSearch("mosthides");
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
        // Acts only when this fragment is on the list tab and a menu handler exists. The checked
        // search entry follows searchState.menuItemId, which is 0 after a country, state or
        // favcache search.
        if (this.isReady() && this.navigator != null && this.navigator.isListTab() && this.menuHandler != null) {
            this.prepareMenuItems(menu, R.id.menu_list_select, true, true);
            this.prepareMenuItems(menu, R.id.menu_list_search_users, true, true);
            this.prepareMenuItems(menu, R.id.menu_list_filter_other, false, false);
            this.menuHandler.checkSubMenuItem(menu, R.id.menu_list_select, R.id.menu_list_select_users);
            this.menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_users, this.searchState.menuItemId);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only EmptyStateB notifications are handled. Their changes are applied on the UI thread
        // because they modify the adapter and the list.
        Activity activity = this.getMainActivity();
        if (observable == null || this.isUnavailable() || this.getView() == null || activity == null) {
            return;
        }
        if (observable instanceof EmptyStateB) {
            EmptyStateB changes = (EmptyStateB)observable;
            activity.runOnUiThread(new ChangeTracker.ChangeTask(changes){

                @Override
                public void run() {
                    // Checked again inside the task because the fragment can lose its view between
                    // posting and running.
                    if (UserListFragment.this.isUnavailable() || !UserListFragment.this.hasView()) {
                        return;
                    }
                    UserAdapter adapter = (UserAdapter)UserListFragment.this.getListAdapter();
                    if (adapter != null) {
                        try {
                            User current;
                            // For inserts, updates and deletes, the change position is used as the
                            // user id.
                            for (ChangeTracker.Change change : this.snapshot) {
                                if (change.isInsert()) {
                                    // When an insert's user is not found, nothing is added, but
                                    // the expand step below still runs.
                                    current = User.getUserById(UserListFragment.this.database, change.getPosition());
                                    if (current != null) {
                                        adapter.addItem(current);
                                    }
                                    // Keeps the first group open after an insert, as onPostExecute
                                    // does after a search.
                                    if (adapter.getGroupCount() > 0) {
                                        ExpandableListView list = UserListFragment.this.getListView();
                                        if (list == null) continue;
                                        list.expandGroup(0);
                                        continue;
                                    }
                                    continue;
                                }
                                if (change.isUpdate()) {
                                    current = User.getUserById(UserListFragment.this.database, change.getPosition());
                                    if (current == null) continue;
                                    adapter.replaceEqualItem(current);
                                    continue;
                                }
                                if (!change.isDelete()) continue;
                                // Only the first user whose id matches is removed.
                                for (User aUser : adapter.getAllItems()) {
                                    if (aUser.getId() != change.getPosition()) continue;
                                    adapter.removeItem(aUser);
                                    break;
                                }
                            }
                        }
                        catch (DatabaseUnavailableException e) {
                            ErrorReporter.reportException(UserListFragment.this.getMainActivity(), UserListFragment.this.app, e);
                        }
                        // Runs even after a database failure, so changes applied before it still
                        // appear, and the count label is reset from the adapter's item count.
                        adapter.notifyDataSetChanged();
                        ((TextView)UserListFragment.this.getViewById(R.id.label_count)).setText(UserListFragment.this.settings.formatCount(adapter.getItemCount()));
                    }
                }
            });
        }
    }

    @Override
    public void notifyStatus(boolean open) {
    }

    /**
     * Unknown is set for unrecognized names. Country, State and FavoritedCache depend on the
     * matching id that deliver stored.
     */
    private static enum SearchMode {
        Unknown,
        Latest,
        Nearest,
        MostFinds,
        MostHides,
        Country,
        State,
        FavoritedCache;

    }

    /**
     * Runs one search in three stages: onPreExecute shows the searching message, doInBackground
     * fills searchState, and onPostExecute installs a new adapter. The weak reference lets the
     * fragment be collected while a search is pending, so each stage fetches it again and stops
     * when it is gone.
     */
    private static class SearchTask
    extends BackgroundTask<Void, Void, Boolean> {
        private final WeakReference<UserListFragment> fragmentRef;

        SearchTask(UserListFragment frag) {
            this.fragmentRef = new WeakReference<UserListFragment>(frag);
        }

        @Override
        protected void onPreExecute() {
            UserListFragment userList = (UserListFragment)this.fragmentRef.get();
            if (userList != null) {
                userList.onItemPositionChanged(R.string.info_searchingdb);
            }
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            Country country;
            long locationCode;
            State state;
            UserListFragment userList = (UserListFragment)this.fragmentRef.get();
            if (userList == null || userList.isUnavailable()) {
                return false;
            }
            try {
                // The location code is read for every mode, but only the Nearest query uses it.
                locationCode = userList.app.getLastLocationCode();
                switch (userList.searchState.mode) {
                    default: {
                        userList.searchState.results.clear();
                        userList.searchState.menuItemId = 0;
                        break;
                    }
                    case FavoritedCache: {
                        Geocache cache = Geocache.findById(userList.database, userList.searchState.cacheId);
                        // If the cache, state or country is not found, clearResults gives an empty
                        // list, the plain select-users title and no checked menu item.
                        if (cache == null) {
                            clearResults(userList);
                            break;
                        }
                        userList.searchState.title = userList.getString(R.string.menu_list_search_users_favoritedcache) + " " + cache.getName();
                        // Every query is capped at settings.getSearchMax() users.
                        userList.searchState.results = User.getUsersByCache(userList.database, userList.searchState.cacheId, userList.settings.getSearchMax());
                        // Item-based searches keep the query's own order through the All sort
                        // type. The ranked searches sort by hide count or find count, and Latest
                        // sorts by inserted date.
                        userList.searchState.sortOrder = UserAdapter.UserSortType.All;
                        userList.searchState.menuItemId = 0;
                        break;
                    }
                    case State: {
                        state = State.findById(userList.database, userList.searchState.stateId);
                        if (state == null) {
                            clearResults(userList);
                            break;
                        }
                        userList.searchState.title = userList.getString(R.string.menu_list_search_users_state) + " " + state.getName();
                        userList.searchState.results = User.getUsersByState(userList.database, userList.searchState.stateId, userList.settings.getSearchMax());
                        userList.searchState.sortOrder = UserAdapter.UserSortType.All;
                        userList.searchState.menuItemId = 0;
                        break;
                    }
                    case Country: {
                        country = Country.findById(userList.database, userList.searchState.countryId);
                        if (country == null) {
                            clearResults(userList);
                            break;
                        }
                        userList.searchState.title = userList.getString(R.string.menu_list_search_users_country) + " " + country.getName();
                        userList.searchState.results = User.getUsersByCountry(userList.database, userList.searchState.countryId, userList.settings.getSearchMax());
                        userList.searchState.sortOrder = UserAdapter.UserSortType.All;
                        userList.searchState.menuItemId = 0;
                        break;
                    }
                    case MostHides: {
                        userList.searchState.results = User.getUsersByHideCount(userList.database, userList.settings.getSearchMax());
                        userList.searchState.sortOrder = UserAdapter.UserSortType.HideCount;
                        // Only the four menu searches record a menu item id, so only they show as
                        // checked in onPrepareOptionsMenu.
                        userList.searchState.menuItemId = R.id.menu_list_search_users_mosthides;
                        break;
                    }
                    case MostFinds: {
                        userList.searchState.results = User.getUsersByFindCount(userList.database, userList.settings.getSearchMax());
                        userList.searchState.sortOrder = UserAdapter.UserSortType.FindCount;
                        userList.searchState.menuItemId = R.id.menu_list_search_users_mostfinds;
                        break;
                    }
                    case Nearest: {
                        userList.searchState.results = User.getUsersNearLocation(userList.database, locationCode, userList.settings.getSearchMax());
                        userList.searchState.sortOrder = UserAdapter.UserSortType.All;
                        userList.searchState.menuItemId = R.id.menu_list_search_users_nearest;
                        break;
                    }
                    case Latest: {
                        userList.searchState.results = User.getRecentUsers(userList.database, userList.settings.getSearchMax());
                        userList.searchState.sortOrder = UserAdapter.UserSortType.InsertedDate;
                        userList.searchState.menuItemId = R.id.menu_list_search_users_latest;
                    }
                }
                // invalidateOptionsMenu leads to onPrepareOptionsMenu, which checks the entry
                // named by the new menuItemId.
                if (userList.getMainActivity() != null) {
                    userList.getMainActivity().invalidateOptionsMenu();
                }
                return true;
            }
            catch (Exception e) {
                // Any failure during the query is reported and returns false, so onPostExecute
                // keeps the previous adapter.
                ErrorReporter.reportException(userList.getMainActivity(), userList.app, e);
                return false;
            }
        }

        /**
         * Resets the search outputs to an empty result with no checked menu item. sortOrder is
         * left as it was.
         */
        private static void clearResults(UserListFragment userList) {
            userList.searchState.title = userList.getString(R.string.menu_list_select_users);
            userList.searchState.results = new ArrayList<>();
            userList.searchState.menuItemId = 0;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            UserListFragment userList = (UserListFragment)this.fragmentRef.get();
            // onDeactivated is called whenever the fragment still has a view, whether the search
            // succeeded or failed. The results are shown only on success and only while the
            // activity and list are still present.
            if (userList != null && userList.getView() != null) {
                ExpandableListView list = userList.getListView();
                if (success.booleanValue() && !userList.isUnavailable() && userList.hasView() && userList.getMainActivity() != null && list != null) {
                    // A new adapter is built from the results instead of updating the old one, so
                    // this search's sort order is applied.
                    GroupedListAdapter<User> adapter = new UserAdapter(userList.getMainActivity(), list, userList.database, userList.settings, userList.getMainActivity().getLayoutInflater(), userList.searchState.results, userList.searchState.sortOrder);
                    ((TextView)userList.getViewById(R.id.label_header)).setText(userList.searchState.title);
                    ((TextView)userList.getViewById(R.id.label_count)).setText(userList.settings.formatCount(userList.searchState.results.size()));
                    userList.getView().invalidate();
                    userList.setListAdapter(adapter);
                    // Opens the first group when the new adapter has any groups.
                    if (adapter.getGroupCount() > 0) {
                        list.expandGroup(0);
                    }
                }
                userList.onDeactivated();
            }
        }
    }

    /**
     * Holds a search's inputs (mode and the ids from deliver) and its outputs (results, sort
     * order, title and menu item id), which SearchTask writes.
     */
    private static class SearchState {
        private SearchMode mode = SearchMode.Unknown;
        private UserAdapter.UserSortType sortOrder;
        private String title;
        // search menu entry shown as checked, 0 for none
        private int menuItemId;
        /**
         * These ids come from deliver's bundle and are 0 when their key is absent.
         */
        private int countryId;
        private int stateId;
        private int cacheId;
        private ArrayList<User> results = new ArrayList<>();

        private SearchState() {
        }
    }

}
