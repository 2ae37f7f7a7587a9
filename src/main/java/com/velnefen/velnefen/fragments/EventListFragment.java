/*
 * Lists the latest events in an expandable list, loaded from the database under a search filter
 * kept in preferences, and appends new events as they are logged. applySearchFilter works out the
 * filter and starts SearchEventsTask, which loads events in the background, then installs a
 * date-sorted EventAdapter and expands the first group. Tapping an event checks on a worker thread
 * whether its import has log entries, and if so opens them on the UI thread. As an observer of the
 * log store, the fragment loads inserted events by id on a worker thread and adds them to the
 * current adapter on the UI thread. Returning from the event filter settings reruns the search.
 */
package com.velnefen.velnefen.fragments;

import android.app.Activity;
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
import app.cache.model2.MailListener;
import app.cache.model.Event;
import app.cache.model.LogEntry;
import app.state.CacheLog;
import app.cache.ui.EventAdapter;
import app.cache.ui.GroupedListAdapter;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.SettingsActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class EventListFragment extends BaseExpandableListFragment implements MailListener, Observer {

    /**
     * Latest is the only filter string that is recognised; anything else gives Unknown, which
     * clears the list.
     */
    private enum EventSearchMode {
        Unknown, Latest
    }

    /**
     * Set when the event filter settings are opened, and consumed once by doActivate so the search
     * reruns with the new filters.
     */
    private boolean pendingFilterRefresh;
    private final FilterState filter = new FilterState();

    /**
     * Runs on a worker thread because it queries the database. Events with import id 0 are
     * skipped, and import logs are opened on the UI thread only when that import has at least one
     * log entry.
     */
    private void checkAndOpenEvent(Event event) {
        try {
            if (event.getImportId() != 0 && LogEntry.countForImport(database, event.getImportId()) > 0) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> toolbarHelper.showImportLogs(event));
                }
            }
        } catch (DatabaseUnavailableException e) {
            ErrorReporter.reportException(getMainActivity(), app, e);
        }
    }

    /**
     * Returns false, so the list goes on with its default child-click handling while the import
     * check runs on its own thread.
     */
    private boolean handleChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        Event event = (Event) ((EventAdapter) getListAdapter()).getChild(groupPosition, childPosition);
        new Thread(() -> checkAndOpenEvent(event)).start();
        return false;
    }

    /**
     * Only events with a nonzero import id get a header and item 14, which onContextItemSelected
     * maps to showImportLogs.
     */
    private void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Event event = ((EventAdapter) getListAdapter()).getItemFromMenuInfo((ExpandableListView.ExpandableListContextMenuInfo) menuInfo);
        if (event != null && event.getImportId() != 0) {
            menu.setHeaderIcon(event.getType().getIconRes());
            menu.setHeaderTitle(event.getType().getTitleRes());
            menu.add(0, 14, 1, getString(R.string.menu_list_search_events_imported)).setIcon(R.drawable.icon_import);
        }
    }

    /**
     * A null filter reuses the "search_event" preference, with "latest" as its default, and a
     * non-null filter is stored. Example: "latest" gives the title "<select events> - <latest>",
     * plus the filter-info string when Event.hasHiddenTypes() is true, and then the search starts.
     */
    private void applySearchFilter(String filter) {
        if (filter == null) {
            filter = settings.getStringPref("search_event", "latest");
        }
        else {
            settings.setStringPref("search_event", filter);
        }

        if (filter.equals("latest")) {
            this.filter.title = getString(R.string.menu_list_search_events_latest);
            this.filter.mode = EventSearchMode.Latest;
        }
        else {
            // Any other string sets Unknown and returns without starting a search, so the current
            // list stays as it is.
            this.filter.mode = EventSearchMode.Unknown;
            return;
        }

        this.filter.title = getString(R.string.menu_list_select_events) + " - " + this.filter.title;
        if (Event.hasHiddenTypes()) {
            this.filter.title += " " + getString(R.string.menu_list_filter_info);
        }

        new SearchEventsTask(this).execute(getMainActivity(), new Void[0]);
    }

    /**
     * Holds the fragment weakly so a pending query does not keep it alive; each step rereads the
     * reference and stops once it has been cleared.
     */
    private static class SearchEventsTask extends BackgroundTask<Void, Void, Boolean> {
        private final WeakReference<EventListFragment> fragmentRef;

        SearchEventsTask(EventListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            EventListFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isUnavailable()) {
                try {
                    switch (fragment.filter.mode) {
                        case Latest:
                            // Loads up to settings.getSearchMax() events and sorts them by date.
                            fragment.filter.events = Event.getLatest(fragment.database, fragment.settings.getSearchMax());
                            fragment.filter.sortOrder = EventAdapter.EventSort.Date;
                            fragment.filter.checkedMenuId = R.id.menu_list_search_events_latest;
                            break;

                        // Unknown mode empties the list in place and leaves sortOrder as it was,
                        // which is null if no Latest search has run yet.
                        default:
                            fragment.filter.events.clear();
                            fragment.filter.checkedMenuId = 0;
                            break;
                    }

                    // The options menu is rebuilt so onPrepareOptionsMenu checks the stored menu
                    // id.
                    if (fragment.getMainActivity() != null) {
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
            EventListFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getView() != null) {
                ExpandableListView listView = fragment.getListView();
                if (built && !fragment.isUnavailable() && fragment.hasView() && fragment.getMainActivity() != null && listView != null) {
                    GroupedListAdapter<Event> adapter = new EventAdapter(fragment.getMainActivity(), fragment.getListView(), fragment.database, fragment.settings, fragment.getMainActivity().getLayoutInflater(), fragment.filter.events, fragment.filter.sortOrder);

                    ((TextView) fragment.getViewById(R.id.label_header)).setText(fragment.filter.title);
                    ((TextView) fragment.getViewById(R.id.label_count)).setText(fragment.settings.formatCount(fragment.filter.events.size()));

                    fragment.getView().invalidate();
                    fragment.setListAdapter(adapter);

                    if (adapter.getGroupCount() > 0) {
                        listView.expandGroup(0);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * events starts as an empty list so clearing it in Unknown mode always works. sortOrder stays
     * null until a Latest search sets it.
     */
    private static class FilterState {
        private String title;
        private int checkedMenuId;
        private ArrayList<Event> events;
        private EventAdapter.EventSort sortOrder;
        private EventSearchMode mode = EventSearchMode.Unknown;

        FilterState() {
            this.events = new ArrayList<>();
        }
    }

    /**
     * Ignored until the view exists; a null bundle or missing "search" key falls back to the
     * stored preference.
     */
    @Override
    public void deliver(Bundle arguments) {
        if (isViewCreated()) {
            applySearchFilter(arguments != null ? arguments.getString("search") : null);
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

        // Only child clicks are handled, so group clicks keep the list's default expand and
        // collapse behaviour.
        listView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> EventListFragment.this.handleChildClick(parent, view, groupPosition, childPosition, id));

        registerForContextMenu(listView);
        listView.setOnCreateContextMenuListener((menu, v1, menuInfo) -> buildContextMenu(menu, v1, menuInfo));

        // The first load runs once the listeners and context menu are set up.
        deliver(this.getArguments());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Event filters are loaded from settings here, before onActivityCreated runs the first
        // search, so hasHiddenTypes and the query see the stored filters. The observer is removed
        // again in onDestroy.
        app.getLogStore().addObserver(this);
        Event.loadFilters(settings);
    }

    @Override
    public void onDestroy() {
        app.getLogStore().deleteObserver(this);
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

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        if (!isViewCreated() || !isReady()) {
            return super.onContextItemSelected(item);
        }

        Event event = ((EventAdapter) getListAdapter()).getItemFromMenu(item);
        if (event != null) {
            switch (item.getItemId()) {
                case 14:
                    toolbarHelper.showImportLogs(event);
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

        final int itemId = item.getItemId();
        if (itemId == R.id.menu_list_search_events) {
            return true;
        }
        else if (itemId == R.id.menu_list_search_events_latest) {
            applySearchFilter("latest");
            return true;
        }
        else if (itemId == R.id.menu_list_filter_events) {
            // The flag is set before settings open so that doActivate reruns the search when the
            // fragment becomes active again.
            pendingFilterRefresh = true;
            SettingsActivity.start(getContext(), "filter_events");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Menu groups are configured only when the fragment is ready, on the list tab and has a
        // menu handler. The events entry is then checked along with the stored search item, and an
        // id of 0 checks nothing.
        if (isReady() && navigator != null && navigator.isListTab() && menuHandler != null) {
            prepareMenuItems(menu, R.id.menu_list_select, true, true);
            prepareMenuItems(menu, R.id.menu_list_search_events, true, true);
            prepareMenuItems(menu, R.id.menu_list_filter_events, true, true);

            menuHandler.checkSubMenuItem(menu, R.id.menu_list_select, R.id.menu_list_select_events);
            menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_events, filter.checkedMenuId);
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
        // The flag is cleared before searching, so each settings visit causes one refresh, using
        // the stored filter preference.
        if (pendingFilterRefresh) {
            pendingFilterRefresh = false;
            applySearchFilter(null);
        }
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
        // Only CacheLog notifications are handled, and only while the fragment has a view and an
        // activity.
        if (observable == null || isUnavailable() || getView() == null || activity == null || !(observable instanceof CacheLog)) {
            return;
        }

        final CacheLog uncached = (CacheLog) observable;
        activity.runOnUiThread(new CacheLog.CacheTask(uncached) {

            // Runs on the UI thread and returns early if the list adapter has been replaced since
            // the notification, so new events never land in an adapter that is no longer shown.
            // Each loaded event is added and group 0 is expanded, then the list is refreshed and
            // the count label is set from adapter.getItemCount().
            private void updateAdapter(CacheLog log, EventAdapter adapter) {
                if (EventListFragment.this.isUnavailable() || !EventListFragment.this.hasView() || EventListFragment.this.getListAdapter() != adapter) {
                    return;
                }
                for (CacheLog.CachedEntry item : log.getEntries()) {
                    Event event = item.item;
                    if (event != null) {
                        adapter.addItem(event);
                        if (adapter.getGroupCount() > 0) {
                            ExpandableListView listView = EventListFragment.this.getListView();
                            if (listView != null) {
                                listView.expandGroup(0);
                            }
                        }
                    }
                }

                adapter.notifyDataSetChanged();
                ((TextView) EventListFragment.this.getViewById(R.id.label_count)).setText(EventListFragment.this.settings.formatCount(adapter.getItemCount()));
            }

            // Runs on a worker thread: each insert entry has its event looked up by getPosition()
            // and stored in entry.item. A database failure is reported, but the UI update is still
            // posted, so entries loaded before the failure are still added.
            private void loadEntryEvents(CacheLog log, Activity activity, EventAdapter adapter) {
                try {
                    for (CacheLog.CachedEntry entry : log.getEntries()) {
                        if (entry.isInsert()) {
                            entry.item = Event.findById(EventListFragment.this.database, entry.getPosition());
                        }
                    }
                } catch (DatabaseUnavailableException e) {
                    ErrorReporter.reportException(EventListFragment.this.getMainActivity(), EventListFragment.this.app, e);
                }

                activity.runOnUiThread(() -> updateAdapter(log, adapter));
            }

            // Takes the current adapter on the UI thread before the worker starts, so
            // updateAdapter can later tell whether that adapter is still installed.
            @Override
            public void run() {
                if (EventListFragment.this.isUnavailable() || !EventListFragment.this.hasView()) {
                    return;
                }

                final EventAdapter adapter = (EventAdapter) EventListFragment.this.getListAdapter();
                if (adapter == null) {
                    return;
                }

                new Thread(() -> loadEntryEvents(uncached, activity, adapter)).start();
            }
        });
    }

    /**
     * Status notifications need no action in this list.
     */
    @Override
    public void notifyStatus(boolean reset) {

    }
}
