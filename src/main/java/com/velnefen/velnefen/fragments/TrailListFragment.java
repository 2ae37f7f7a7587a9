/*
 * Shows saved trails in an expandable list and gives each trail a context menu to show it on the
 * map, show its points, rename it, delete it, or share it as KMZ or GPX. onActivityCreated wires
 * the list listeners and then calls deliver, which calls applySearch to resolve the filter mode;
 * SearchTrailsTask then loads trails in the background and installs a fresh TrailAdapter. Context
 * menu actions run on a new thread. Rename and delete go back to the UI thread to show a dialog,
 * whose OK button starts RenameTrailTask or DeleteTrailTask to update the database, the adapter
 * and the count footer. The filter field is shared by applySearch, the search task and the options
 * menu.
 */
package com.velnefen.velnefen.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cache.db.DatabaseUnavailableException;
import app.cache.model.Trail;
import app.cache.model2.MailListener;
import app.cache.ui.GroupedListAdapter;
import app.cache.ui.TrailAdapter;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.dialogs.StyledAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TrailListFragment extends BaseExpandableListFragment implements MailListener {

    /**
     * Shared search state. applySearch sets mode, menuId and title on the UI thread,
     * SearchTrailsTask writes trails and sortOrder in its background step, and
     * onPrepareOptionsMenu reads menuId to check the matching menu entry.
     */
    private final FilterState filter = new FilterState();

    /**
     * Status callbacks from the mail listener are accepted and ignored, so the list never changes
     * in response to them.
     */
    @Override
    public void notifyStatus(final boolean status) {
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
     * Runs the selected context menu action for a trail.
     */
    private void runTrailAction(@NonNull final Trail trail, @NonNull final MenuItem item) {
        try {
            // Points are loaded before any branch so that map, point and share actions all get a
            // trail with its points; this database read is why onContextItemSelected calls this
            // method on a worker thread.
            trail.getPoints(database);
            // Item ids must match the ids given to menu.add in onCreateTrailContextMenu (14 to
            // 19); any other id falls through and does nothing.
            switch (item.getItemId()) {
                case 14: // show on map
                    this.toolbarHelper.showTrail(trail);
                    break;
                case 15: // show points
                    this.toolbarHelper.showTrailPoints(trail);
                    break;
                case 18: // share kmz
                    // Share failures are reported and swallowed inside each case, so the outer
                    // catch only deals with the database being unavailable.
                    try {
                        trail.shareKmz(getMainActivity(), database);
                    } catch (final Exception e) {
                        ErrorReporter.reportException(getMainActivity(), app, e);
                    }
                    break;
                case 19: // share gpx
                    try {
                        trail.shareGpx(getMainActivity(), database);
                    } catch (final Exception e) {
                        ErrorReporter.reportException(getMainActivity(), app, e);
                    }
                    break;
                case 16: // rename
                    // Dialogs must be built on the UI thread, and this method runs on the thread
                    // started in onContextItemSelected.
                    this.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TrailListFragment.this.showRenameDialog(trail);
                        }
                    });
                    break;
                case 17: // delete
                    this.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TrailListFragment.this.showDeleteDialog(trail);
                        }
                    });
            }
        } catch (DatabaseUnavailableException e) {
            ErrorReporter.reportException(getMainActivity(), app, e);
        }
    }

    /**
     * Apply filter search through database.
     */
    private void applySearch(final String search) {

        final String searchMode;
        // With no explicit mode, the last persisted one is used, defaulting to "latest"; an
        // explicit mode is stored so the next null request repeats it.
        if (search == null) {
            searchMode = settings.getStringPref("search_trail", "latest");
        } else {
            // persist given filter mode
            searchMode = search;
            settings.setStringPref("search_trail", searchMode);
        }

        // determine filter mode
        if (searchMode.equals("latest")) {
            this.filter.mode = SearchMode.Latest;
            this.filter.menuId = R.id.menu_list_search_trails_latest;
            this.filter.title =  this.getString(R.string.menu_list_search_trails_latest);
        } else { // UNSPECIFIED
            this.filter.mode = SearchMode.Unknown;
            this.filter.menuId = 0;
        }

        // execute if known filter mode
        if (this.filter.mode != SearchMode.Unknown) {
            // The header becomes the select-trails label, a dash, then the mode label, and
            // SearchTrailsTask shows it in label_header.
            this.filter.title =  this.getString(R.string.menu_list_select_trails) + " - " + this.filter.title;
            if (getMainActivity() != null) {
                // Invalidating makes onPrepareOptionsMenu run again, so the newly chosen
                // filter.menuId is checked.
                getMainActivity().invalidateOptionsMenu(); // reset menu visibility
            }
            // The search runs asynchronously. Results reach the screen only in
            // SearchTrailsTask.onPostExecute, by which time filter.trails has been replaced.
            new SearchTrailsTask(this).execute(getMainActivity(), new Void[0]);
        }
    }

    /**
     * Applies the search given in the arguments once the view exists.
     */
    @Override
    public void deliver(Bundle arg) {
        // Calls made before the view exists are dropped, not queued; onActivityCreated calls
        // deliver again with getArguments once the view is present.
        if (this.isViewCreated()) {
            // only deliver if view is created
            final String search = arg != null ? arg.getString("search") : null;
            this.applySearch(search);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (this.getView() != null) {
            final ExpandableListView list = this.getListView();
            // A tap on a child row shows that trail on the map and consumes the click.
            list.setOnChildClickListener((final ExpandableListView parent, final View view, final int groupPosition, //
                                          final int childPosition, final long id) -> onTrailChildClick(parent, view, groupPosition, childPosition, id));

            // setup context menu on data list
            this.registerForContextMenu(list);
            // The menu is built per long-pressed row through this listener, so the items and their
            // enabled state reflect that trail and the service's current trail.
            list.setOnCreateContextMenuListener((final ContextMenu menu, //
                                                 final View v, final ContextMenu.ContextMenuInfo menuInfo) -> TrailListFragment.this.onCreateTrailContextMenu(menu, v, menuInfo));

            // Starts the initial search, using any mode passed in the fragment arguments.
            this.deliver(getArguments());
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        // Without a ready fragment and an activity the selection is left to the superclass; the
        // adapter cast relies on SearchTrailsTask having installed a TrailAdapter.
        if (this.isViewCreated() && this.isReady() && this.getMainActivity() != null) {
            final TrailAdapter listAdapter = (TrailAdapter) this.getListAdapter();
            // The trail is resolved on the UI thread from this menu item, before the worker thread
            // starts.
            final Trail trail = listAdapter.getItemFromMenu(item);
            // A plain thread is used because runTrailAction reads points from the database before
            // acting.
            new Thread(() -> TrailListFragment.this.runTrailAction(trail, item)).start();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Show rename Dialog.
     */
    private void showRenameDialog(@NonNull final Trail trail) {
        // When the fragment is detached there is no context, and no dialog is shown.
        if (getContext() != null) {
            final StyledAlertDialogBuilder alertDialog = new StyledAlertDialogBuilder(getContext());
            alertDialog.setTitle(R.string.menu_list_trail_rename);
            alertDialog.setIcon(R.drawable.icon_track_start);
            // The field starts with the current name. RenameTrailTask reads its text in
            // onPreExecute, so whatever is in the field when OK is pressed becomes the new name.
            final EditText text = new EditText(this.getMainActivity());
            text.setText(trail.getName());
            alertDialog.setView(text);
            // OK starts the rename task. Cancel has an empty handler, so the dialog simply closes.
            alertDialog.setPositiveButton(R.string.button_ok, (d, w) -> renameTrail(text, trail, d, w));
            alertDialog.setNegativeButton(R.string.button_cancel, (d, w) -> {
            });
            alertDialog.show();
        }
    }

    /**
     * Rename trail.
     */
    private void renameTrail(final EditText textView, @NonNull final Trail trail, final DialogInterface dialog, final int whichButton) {
        // start task to rename trail
        new RenameTrailTask(this, textView, trail).execute(this.getMainActivity(), new Trail[]{trail});
    }

    /**
     * Show delete Dialog.
     */
    private void showDeleteDialog(@NonNull final Trail trail) {
        final StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this.getMainActivity());
        builder.setIcon(R.drawable.icon_track_start);
        builder.setTitle(R.string.label_trail_delete);
        builder.setMessage(trail.getName());
        // Because the dialog is not cancelable, back and outside taps do nothing; it closes only
        // through OK, which starts DeleteTrailTask, or Cancel.
        builder.setCancelable(false).setPositiveButton(R.string.button_ok, (d, w) -> TrailListFragment.this.deleteTrail(trail, d, w));
        builder.setNegativeButton(R.string.button_cancel, (d, w) -> d.cancel());
        builder.show();
    }

    /**
     * Delete trail.
     */
    private void deleteTrail(@NonNull final Trail trail, final DialogInterface dialog, final int whichButton) {
        // start task to delete trail
        new DeleteTrailTask(this, trail).execute(this.getMainActivity(), new Trail[]{trail});
    }

    /**
     * Shows the clicked trail on the map.
     */
    private boolean onTrailChildClick(final ExpandableListView parent, //
                                      final View view, final int groupPosition, final int childPosition, final long id) {
        final TrailAdapter adapter = (TrailAdapter) this.getListAdapter();
        // The group and child positions come straight from the click, and the cast assumes the
        // adapter installed by SearchTrailsTask.
        final Trail trail = (Trail) adapter.getChild(groupPosition, childPosition);
        toolbarHelper.showTrail(trail);
        return true;
    }

    private void onCreateTrailContextMenu(@NonNull final ContextMenu menu, final View view, //
                                          final ContextMenu.ContextMenuInfo menuInfo) {

        // The cast holds because the menu is registered on an ExpandableListView, which supplies
        // this kind of menu info.
        final ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        final TrailAdapter adapter = (TrailAdapter) this.getListAdapter();
        final Trail trail = adapter.getItemFromMenuInfo(mi);
        if (trail == null) {
            return; // menu data not ready yet
        }

        // trail currently recorded by the service
        Trail activeTrail = null;
        // When no service is available, no trail counts as active and every item stays enabled.
        final MainService service = this.getService();
        if (service != null) {
            activeTrail = service.getTrail();
        }

        // Context menu.
        menu.setHeaderIcon(R.drawable.icon_track_start);
        menu.setHeaderTitle(trail.getName());
        // Group dividers exist only from API 28, so older devices show the groups without
        // separators.
        if (Build.VERSION.SDK_INT >= 28) {
            menu.setGroupDividerEnabled(true);
        }

        // show on map context menu
        final MenuItem map = menu.add(1, 14, 1, this.getString(R.string.menu_list_trail_map));
        map.setIcon(R.drawable.icon_map);

        // show points context menu
        final MenuItem points = menu.add(1, 15, 2, this.getString(R.string.menu_list_trail_points));
        points.setIcon(R.drawable.icon_track_start);

        // rename context menu
        final MenuItem rename = menu.add(2, 16, 3, this.getString(R.string.menu_list_trail_rename));
        rename.setIcon(R.drawable.icon_track_start);

        // delete context menu
        final MenuItem delete = menu.add(2, 17, 4, this.getString(R.string.menu_list_trail_delete));
        delete.setIcon(R.drawable.icon_trashcan);

        // share kmz context menu
        final MenuItem shareKmz = menu.add(3, 18, 5, this.getString(R.string.menu_list_trail_share_kmz));
        shareKmz.setIcon(R.drawable.icon_save);

        // share gpx context menu
        final MenuItem shareGpx = menu.add(3, 19, 5, this.getString(R.string.menu_list_trail_share_gpx));
        shareGpx.setIcon(R.drawable.icon_save);

        // The trail the service is recording is matched by id. It can still be shown and renamed,
        // but delete and both share items are disabled.
        if (activeTrail != null && activeTrail.getId() == trail.getId()) {
            // trail active; disable those menu items
            delete.setEnabled(false);
            shareKmz.setEnabled(false);
            shareGpx.setEnabled(false);
        }
    }

    /**
     * Called to do initial creation of a fragment.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, //
                                    @NonNull
                                    final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, //
                             @NonNull ViewGroup container, final @NonNull Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework attaches the returned view itself;
        // the view returned by super is discarded.
        final View view = inflater.inflate(R.layout.expandable_list, container, false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (this.isViewCreated() && this.isReady()) {
            final int id = item.getItemId();

            // The parent search entry is consumed without action, so only its child entries
            // trigger a search.
            if (id == R.id.menu_list_search_trails) {
                return true;
            }
            // search for latest trails
            if (id == R.id.menu_list_search_trails_latest) {
                // Choosing "latest" persists the mode and runs the search again, even if it is
                // already active.
                this.applySearch("latest");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        // Menu entries are adjusted only while the list tab is showing and the helpers exist;
        // otherwise only the superclass prepares the menu.
        if (this.isReady() && this.navigator != null && this.navigator.isListTab() && this.menuHandler != null) {

            this.prepareMenuItems(menu, R.id.menu_list_select, true, true);
            this.prepareMenuItems(menu, R.id.menu_list_search_trails, true, true);
            this.prepareMenuItems(menu, R.id.menu_list_filter_other, false, false);

            // The trails entry is checked under the select submenu. Under the search submenu, the
            // entry matching filter.menuId is checked, which is 0 when the mode is Unknown.
            this.menuHandler.checkSubMenuItem(menu, R.id.menu_list_select,
                    R.id.menu_list_select_trails);
            this.menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_trails, //
                    this.filter.menuId);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Deletes a trail and removes it from the list.
     */
    private static class DeleteTrailTask extends BackgroundTask<Trail, Integer, Integer> {

        /**
         * A weak reference keeps a pending task from holding a closed fragment; every step fetches
         * it again and skips its work if it is gone.
         */
        private final WeakReference<TrailListFragment> fragmentRef;
        /**
         * The task works on this field, not on the trail array given to execute.
         */
        private final Trail trail;

        DeleteTrailTask(final TrailListFragment fragment, //
                        final Trail trail) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.trail = trail;
        }

        @Override
        protected void onPreExecute() {
            // reference back to fragment
            final TrailListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                // notify user of activity
                fragment.onItemPositionChanged(R.string.info_updatingdb);
            }
        }

        @Override
        protected Integer doInBackground(final Trail ... params) {
            final TrailListFragment fragment = this.fragmentRef.get();
            // When the fragment is gone or unavailable, nothing is deleted, and the result is 0
            // either way.
            if (fragment != null && !fragment.isUnavailable()) {
                // delete trail
                try {
                    // A failed delete is reported here, and onPostExecute still runs with the same
                    // result.
                    trail.delete3(fragment.database);
                } catch (final Exception e) {
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            final TrailListFragment fragment = this.fragmentRef.get();
            // The view may have been destroyed while the delete ran, so list and footer updates
            // need hasView.
            if (fragment != null && !fragment.isUnavailable() && fragment.hasView()) {
                // update view after delete
                final TrailAdapter adapt = (TrailAdapter) fragment.getListAdapter();
                adapt.removeItem(trail);
                adapt.notifyDataSetChanged();

                // The footer is recomputed from the adapter's item count after removal.
                final TextView footer = (TextView) fragment.getViewById(R.id.label_count);
                footer.setText(fragment.settings.formatCount(adapt.getItemCount()));

                fragment.onDeactivated();
            }
        }
    }

    /**
     * Renames a trail and updates it in the list.
     */
    private static class RenameTrailTask extends BackgroundTask<Trail, Integer, Integer> {

        private final WeakReference<TrailListFragment> fragmentRef;
        private final Trail trail;
        /**
         * The text field is held weakly as well, so the task does not keep the dialog's view
         * alive.
         */
        private final WeakReference<EditText> textRef;

        RenameTrailTask(final TrailListFragment fragment, //
                        final EditText textView, final Trail trail) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textRef = new WeakReference<>(textView);
            this.trail = trail;
        }

        @Override
        protected void onPreExecute() {
            // reference back to fragment
            final TrailListFragment fragment = this.fragmentRef.get();
            final EditText textView = this.textRef.get();
            if (fragment != null && textView != null) {
                // notify user of activity
                fragment.onItemPositionChanged(R.string.info_updatingdb);

                // The name is copied from the field on the UI thread before the background save.
                // If the fragment or field is gone, the trail keeps its old name and the save
                // writes it unchanged.
                final String name = textView.getText().toString();
                this.trail.setName(name);
            }
        }

        @Override
        protected Integer doInBackground(final Trail... trails) {
            final TrailListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                try {
                    trail.save(fragment.database);
                } catch (final Exception e) {
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            final TrailListFragment fragment = this.fragmentRef.get();
            if (fragment != null && !fragment.isUnavailable() && fragment.hasView()) {
                final TrailAdapter adapt = (TrailAdapter) fragment.getListAdapter();
                // The list entry equal to this trail is replaced with the renamed object, so the
                // row shows the new name without a new search.
                adapt.replaceEqualItem(trail);
                adapt.notifyDataSetChanged();
                fragment.onDeactivated();
            }
        }
    }

    private static class SearchTrailsTask extends BackgroundTask<Void, Void, Boolean> {

        private final WeakReference<TrailListFragment> fragmentRef;

        SearchTrailsTask(final TrailListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // reference back to fragment
            final TrailListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                // notify user of activity
                fragment.onItemPositionChanged(R.string.info_searchingdb);
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            final TrailListFragment fragment = this.fragmentRef.get();
            if (fragment != null && !fragment.isUnavailable()) {
                try {
                    // applySearch starts this task only for Latest, but an Unknown mode would
                    // clear the list and still return true.
                    switch (fragment.filter.mode) {
                        case Latest:
                            // The list is replaced with a new one, capped at the configured search
                            // maximum, and shown sorted by updated date.
                            fragment.filter.trails = Trail.loadRecent(fragment.database, fragment.settings.getSearchMax());
                            fragment.filter.sortOrder = TrailAdapter.TrailSortMode.UpdatedDate;
                            break;
                        default:
                            fragment.filter.trails.clear();
                            break;
                    }
                    // load the points of each trail
                    for (final Trail trail : fragment.filter.trails) {
                        trail.fetchPoints(fragment.database, true);
                    }
                    // Any exception from loading is reported and the method returns false, so
                    // onPostExecute keeps the old adapter.
                    return true;
                } catch (final Exception e) {
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            final TrailListFragment fragment = this.fragmentRef.get();
            if (fragment != null && fragment.getView() != null) {
                final ExpandableListView list = fragment.getListView();
                // refresh the results viewed
                if (result && !fragment.isUnavailable() && fragment.hasView() && fragment.getMainActivity() != null && list != null) {
                    // Each search builds a new adapter from the loaded list and sort order instead
                    // of updating the existing one.
                    final GroupedListAdapter<Trail> adapter = new TrailAdapter(fragment.getMainActivity(), list, //
                            fragment.database, fragment.settings, fragment.getMainActivity().getLayoutInflater(), //
                            fragment.filter.trails, fragment.filter.sortOrder);
                    final TextView textView1 = (TextView) fragment.getViewById(R.id.label_header);
                    textView1.setText(fragment.filter.title);
                    final TextView footer = (TextView) fragment.getViewById(R.id.label_count);
                    footer.setText(fragment.settings.formatCount(fragment.filter.trails.size()));
                    fragment.getView().invalidate();
                    fragment.setListAdapter(adapter);
                    // The first group is expanded so results are visible at once; the count check
                    // keeps empty results from expanding a group that does not exist.
                    if (adapter.getGroupCount() > 0) {
                        list.expandGroup(0);
                    }
                }
                fragment.onDeactivated();
            }
        }
    }

    /**
     * Holds the current search mode, its menu id and header title, the last loaded trails and
     * their sort order.
     */
    private static class FilterState {
        private SearchMode mode;
        private int menuId;
        private String title;
        private ArrayList<Trail> trails;
        private TrailAdapter.TrailSortMode sortOrder;

        /**
         * trails starts empty rather than null, so clear and size work before the first search
         * completes.
         */
        FilterState () {
            this.mode = SearchMode.Unknown;
            this.trails = new ArrayList<>();
        }
    }

    /**
     * Unknown marks an unrecognised mode; only Latest starts a search.
     */
    private enum SearchMode {
        Unknown, Latest
    }
}
