/*
 * Lists the recorded points of one trail in a plain ListView and opens a chosen point on the map.
 * deliver reads the "search" command and "trail_id" from the bundle, then applySearch picks the
 * mode from that command or the "search_point" preference (default "trail"). SearchPointsTask
 * loads the trail and its points off the UI thread into the shared searchState and, on the UI
 * thread, sets the header, the count and a PointAdapter over that same list. If the trail does not
 * exist, the header is cleared and the menu host is asked to navigate back. Row clicks and the
 * context menu index searchState.points by row position, which works because the adapter shows
 * that list in order.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cache.db.DatabaseUnavailableException;
import app.cache.model.Trail;
import app.cache.model.TrailPoint;
import app.cache.util.BackgroundTask;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.GeoUtils;

import com.velnefen.velnefen.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PointListFragment extends BaseListFragment implements app.cache.model2.MailListener {

    /**
     * Written by SearchPointsTask and read by the adapter, the click handlers and openPointOnMap.
     */
    private final PointSearchState searchState = new PointSearchState();

    private enum PointSearchMode {Unknown, Trail}

    private static class PointSearchState {
        /**
         * Set from the "trail_id" extra; when the key is missing, Bundle.getInt gives 0.
         */
        private int trailId;
        private PointSearchMode mode = PointSearchMode.Unknown;
        private String header;
        private ArrayList<TrailPoint> points = new ArrayList<>();

    }

    private static class SearchPointsTask extends BackgroundTask<Void, Void, Boolean> {

        /**
         * A weak reference, so a running search does not keep a destroyed fragment alive; each
         * callback checks that it is still there.
         */
        private final WeakReference<PointListFragment> fragmentRef;

        SearchPointsTask(PointListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            final BaseListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                fragment.onIndexSelected(R.string.info_searchingdb);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final PointListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                if (!fragment.isUnavailable()) {
                    try {
                        switch (fragment.searchState.mode) {
                            case Trail:
                                // In Trail mode the header built by applySearch is replaced here:
                                // "trail label + space + trail name" when the trail exists,
                                // otherwise empty. Points are capped at
                                // geocacheStore.getSearchMax().
                                Trail trail = Trail.findById(fragment.database, fragment.searchState.trailId);
                                if (trail != null) {
                                    fragment.searchState.header = fragment.getString(R.string.menu_list_search_points_trail) + " " + trail.getName();
                                    fragment.searchState.points = TrailPoint.findByTrail(fragment.database, fragment.searchState.trailId, fragment.geocacheStore.getSearchMax());
                                } else {
                                    fragment.searchState.header = "";
                                    // doInBackground is not on the UI thread, so navigating back
                                    // is posted with runOnUiThread.
                                    fragment.requireActivity().runOnUiThread(fragment.menuHost::navigateBack);
                                }
                                break;
                            default:
                                // Any mode other than Trail empties the list, and true is still
                                // returned.
                                fragment.searchState.points.clear();
                                break;
                        }
                        return true;
                    } catch (Exception e) {
                        // A failure is reported and false is returned, so onPostExecute leaves the
                        // header, count and adapter unchanged.
                        ErrorReporter.reportException(fragment.getActivity(), fragment.application, e);
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            final PointListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                if (result && !fragment.isUnavailable()) {
                    if (fragment.getView() != null) {
                        final TextView countText = (TextView) fragment.findView(R.id.label_count);
                        final TextView headerText = (TextView) fragment.findView(R.id.label_header);
                        headerText.setText(fragment.searchState.header);
                        countText.setText(fragment.geocacheStore.formatCount(fragment.searchState.points.size()));
                        fragment.getView().invalidate();
                        // The adapter wraps searchState.points itself, so row positions line up
                        // with indices into that list.
                        final BaseAdapter adapter = new PointAdapter(fragment, fragment.searchState.points);
                        fragment.setListAdapter(adapter);
                        // onPrepareStop is only reached after a successful search on a fragment
                        // that still has a view.
                        fragment.onPrepareStop();
                    }
                }
            }
        }
    }

    /**
     * Caches a row's two text views in the view tag, so recycled rows skip findViewById.
     */
    static class PointRowHolder {

        public TextView nameView;
        public TextView dateView;

    }

    private static class PointAdapter extends BaseAdapter {

        private final ArrayList<TrailPoint> points;
        private LayoutInflater inflater;

        /**
         * The inflater is taken once from the fragment's activity; with no activity at that point
         * it stays null and getView creates no rows.
         */
        PointAdapter(PointListFragment fragment, ArrayList<TrailPoint> points) {
            this.points = points;
            if (fragment.getActivity() != null) {
                this.inflater = fragment.getActivity().getLayoutInflater();
            }
        }

        @Override
        public int getCount() {
            return points.size();
        }

        /**
         * Returns the position rather than the point; callers index searchState.points directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            PointRowHolder pointRowHolder = null;
            // A new row is inflated and tagged with a holder, while a recycled row reuses the
            // holder from its tag; the row shows the formatted coordinates and the date the point
            // was inserted.
            if (view == null) {
                if (inflater != null) {
                    view = inflater.inflate(R.layout.point_row, parent, false);
                    pointRowHolder = new PointRowHolder();
                    pointRowHolder.nameView = view.findViewById(R.id.text_name);
                    pointRowHolder.dateView = view.findViewById(R.id.text_date);
                    view.setTag(pointRowHolder);
                }
            } else {
                pointRowHolder = (PointRowHolder) view.getTag();
            }

            if (pointRowHolder != null) {
                final TrailPoint point = points.get(position);
                pointRowHolder.nameView.setText(GeoUtils.formatCoordinates(point.getCoordinates()));
                pointRowHolder.dateView.setText(DateUtils.formatDate(point.getDateInserted()));
            }
            return view;
        }

    }

    /**
     * The position maps straight into searchState.points because the adapter uses that list in
     * order.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        openPointOnMap(this.searchState.points.get(position));
    }

    private void buildContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) info;
        final int position = adapterInfo.position;

        final TrailPoint point = this.searchState.points.get(position);
        if (point == null) {
            return;
        }

        menu.setHeaderIcon(R.drawable.icon_player_stop);
        menu.setHeaderTitle(GeoUtils.formatCoordinates(point.getCoordinates()));

        // setGroupDividerEnabled exists only from API 28, so older devices get the menu without
        // dividers.
        if (Build.VERSION.SDK_INT >= 28) {
            menu.setGroupDividerEnabled(true);
        }

        // Id 14 must match the case in onContextItemSelected.
        menu.add(0, 14, 1, getString(R.string.menu_list_point_map)).setIcon(R.drawable.icon_map);
    }

    @Override
    public void stopUpdates() {
        super.stopUpdates();
    }

    @Override
    public void notifyStatus(final boolean isActive) {
    }

    @Override
    public void startUpdates() {
        super.startUpdates();
    }

    @Override
    public void deliver(final Bundle extras) {
        // trailId is stored before applySearch so the background task reads the requested trail;
        // nothing happens until isReady() is true.
        if (isReady()) {
            String command = null;
            if (extras != null) {
                command = extras.getString("search");
                this.searchState.trailId = extras.getInt("trail_id");
            }
            applySearch(command);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() == null) {
            return;
        }
        final ListView listView = getListView();
        // Listeners are set before deliver, so they exist once the first search fills the list.
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        registerForContextMenu(listView);
        listView.setOnCreateContextMenuListener((menu, view, info) -> buildContextMenu(menu, view, info));

        deliver(this.getArguments());
    }

    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        if (isReady() && isViewReady()) {
            // The long-pressed row's position comes from the item's menu info and is used as an
            // index into searchState.points.
            final AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final TrailPoint point = searchState.points.get(adapterInfo.position);

            switch (item.getItemId()) {
                case 14:
                    this.openPointOnMap(point);
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        // Shows the select and point-search items with true flags and the other-filter item with
        // false flags, only while the list tab is shown.
        if (isViewReady() && this.menuHost != null && this.menuHost.isListTab()) {
            this.setMenuItem(menu, R.id.menu_list_select, true, true);
            this.setMenuItem(menu, R.id.menu_list_search_points, true, true);
            this.setMenuItem(menu, R.id.menu_list_filter_other, false, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (isReady() && isViewReady()) {
            try {
                switch (item.getItemId()) {
                    // The parent item is consumed with no action; the trail child reruns the
                    // search and saves "trail" as the preference.
                    case R.id.menu_list_search_points:
                        return true;
                    case R.id.menu_list_search_points_trail:
                        applySearch("trail");
                        return true;
                }
            } catch (final Exception e) {
                DebugLog.logException(this, e);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A null command restores the "search_point" preference (default "trail"), and a non-null one
     * is saved there. Only "trail" starts a search; any other value sets mode Unknown and leaves
     * the list as it is. The header set here is replaced in doInBackground.
     */
    private void applySearch(final String command) {
        String selectedSearch = command;
        if (selectedSearch == null) {
            selectedSearch = this.geocacheStore.getStringPref("search_point", "trail");
        } else {
            this.geocacheStore.setStringPref("search_point", selectedSearch);
        }

        if (selectedSearch.equals("trail")) {
            this.searchState.mode = PointSearchMode.Trail;
            this.searchState.header = this.getString(R.string.menu_list_select_points) + " - " + (this.searchState.header);
            new SearchPointsTask(this).execute(this.getActivity());
        } else {
            this.searchState.mode = PointSearchMode.Unknown;
        }
    }

    private void openPointOnMap(final TrailPoint point) {
        try {
            // The trail is looked up again only to get its name; if it is missing, the map gets an
            // empty name, and an unavailable database is reported instead of opening the map.
            Trail trail = Trail.findById(this.database, this.searchState.trailId);
            String trailName = "";
            if (trail != null) {
                trailName = trail.getName();
            }
            this.navigator.showCoordinates(point.getCoordinates(), trailName, point.getDateText());
        } catch (DatabaseUnavailableException e) {
            ErrorReporter.reportExceptionSimple(this.getActivity(), e);
        }
    }

}
