/*
 * Edits a route's name, repeat flag and ordered legs, and runs delete, optimize and save as
 * background tasks. show4 stores the route passed in; onCreateView either makes a new empty Route
 * when none was given or reloads the given one by id on a worker thread. A CountDownLatch
 * (loadLatch) lets code that reads or changes route wait in awaitRouteLoaded until that reload
 * ends. Leg rows and the total distance are read from the database on new threads and posted back
 * to the UI thread. The outcome flags (savedNew, savedExisting, deleted, mapOpened) are set before
 * dismiss, so a dismiss listener can read them through the getters.
 */
package com.velnefen.velnefen.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cache.db.DatabaseUnavailableException;
import app.cache.model.Geocache;
import app.cache.model.Leg;
import app.cache.model.Route;
import app.cache.model.WayPointType;
import app.cache.model.Waypoint;
import app.cache.util.BackgroundTask;
import app.cache.util.BitmapLoader;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Dialog to edit a route.
 */
public class RouteEditDialog extends BaseDialog implements View.OnClickListener
{
    /**
     * Holds the dialog through a WeakReference so a pending task does not keep a closed dialog
     * reachable; each phase skips its work once the dialog has been collected.
     */
    private static class DeleteRouteTask extends BackgroundTask<Void, Void, Void>
    {
        private final WeakReference<RouteEditDialog> dialogRef;

        DeleteRouteTask(final RouteEditDialog dialog)
        {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected void onPreExecute()
        {
            final RouteEditDialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(final Void... params)
        {
            final RouteEditDialog dialog = dialogRef.get();
            if (dialog != null) {
                try {
                    dialog.awaitRouteLoaded();
                    // Waits for the reload first so the delete acts on the route read from the
                    // database, not the object passed to show4.
                    dialog.route.delete(dialog.database);
                    // Set only when the delete succeeds; on failure the error is reported and
                    // onPostExecute still dismisses the dialog with deleted left false.
                    dialog.deleted = true;
                } catch (final Exception e) {
                    ErrorReporter.reportException(dialog.activity, dialog.application, e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            final RouteEditDialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.progressBar.setVisibility(View.GONE);
                dialog.dismiss();
            }
        }
    }

    /**
     * Cached child views of one leg row. leg records which leg the row currently shows, so a
     * background load that finishes after the row was recycled can tell it is stale.
     */
    static class LegViewHolder
    {
        public ImageView legType;
        public TextView legName;
        public ImageView cacheSize;
        public ImageView cacheDifficulty;
        public ImageView cacheTerrain;
        public TextView legDistance;
        public TextView legDescription;
        public Leg leg;
    }

    /**
     * Reads the legs field on every call, so it follows whatever list refreshLegs last stored;
     * getItem returns the position itself rather than the Leg.
     */
    private class LegAdapter extends BaseAdapter
    {
        private final android.view.LayoutInflater inflater;

        LegAdapter()
        {
            inflater = getLayoutInflater();
        }

        /**
         * Runs on a worker thread started by getView. The trackable is read only when the leg has
         * no cache, and both results are handed to the UI thread for binding.
         */
        private void loadLegRow(final Leg item, final LegViewHolder holder)
        {
            try {
                final Geocache cache = item.getCache(database);
                final Waypoint waypoint = cache == null ? item.getTrackable(database) : null;
                if (getMainActivity() != null) {
                    getMainActivity().runOnUiThread(() -> {
                        // Guards against recycling: if the row was rebound to another leg while
                        // this thread read the database, the stale result is dropped.
                        if (holder.leg == item) {
                            bindLeg(cache, holder, waypoint);
                        }
                    });
                }
            } catch (final Exception e) {
                final MainActivity main = getMainActivity();
                if (main != null) {
                    main.runOnUiThread(() -> {
                        if (holder.leg == item) {
                            // On a failed read the exception message is shown in place of the leg
                            // name.
                            holder.legName.setText(e.getMessage());
                        }
                    });
                }
            }
        }

        /**
         * A cache row shows size, difficulty and terrain and hides the description; a waypoint row
         * does the reverse. With neither, only the distance view is changed.
         */
        private void bindLeg(final Geocache cache, final LegViewHolder holder, final Waypoint waypoint)
        {
            if (cache != null) {
                holder.legType.setImageResource(cache.getType().getIconRes());
                holder.legName.setText(cache.getName());
                holder.cacheSize.setImageResource(cache.getSize().getIconRes());
                holder.cacheDifficulty.setImageResource(cache.getDifficulty().getDrawableResId());
                holder.cacheTerrain.setImageResource(cache.getTerrain().getDrawableRes());
                holder.cacheSize.setVisibility(View.VISIBLE);
                holder.cacheDifficulty.setVisibility(View.VISIBLE);
                holder.cacheTerrain.setVisibility(View.VISIBLE);
                holder.legDescription.setVisibility(View.GONE);
            } else if (waypoint != null) {
                // The type icon is set first so it stays in place when the named asset is missing
                // or fails to load.
                holder.legType.setImageResource(waypoint.getWptype().getIconResource());
                final String icon = waypoint.getIcon();
                if (icon == null) {
                    holder.legType.setImageResource(waypoint.getWptype().getIconResource());
                } else {
                    try {
                        final Bitmap bitmap = imageLoader.getScaledAsset(getContext(), WayPointType.iconPath(icon), 1);
                        if (bitmap == null) {
                            holder.legType.setImageResource(waypoint.getWptype().getIconResource());
                        } else {
                            holder.legType.setImageBitmap(bitmap);
                        }
                    } catch (final IOException ie) {
                        DebugLog.logException(this, ie);
                    }
                }
                holder.legName.setText(waypoint.getWptype().getType());
                holder.legDescription.setText(waypoint.getDescription());
                holder.cacheSize.setVisibility(View.GONE);
                holder.cacheDifficulty.setVisibility(View.GONE);
                holder.cacheTerrain.setVisibility(View.GONE);
                holder.legDescription.setVisibility(View.VISIBLE);
            }
            // Per-leg distance is hidden in every case; the total is shown in distanceText
            // instead.
            holder.legDistance.setVisibility(View.GONE);
        }

        @Override
        public int getCount()
        {
            return legs.size();
        }

        @Override
        public Object getItem(final int position)
        {
            return position;
        }

        @Override
        public long getItemId(final int position)
        {
            return position;
        }

        @Override
        public View getView(final int index, final View row, final ViewGroup viewGroup)
        {
            final View retval;
            final LegViewHolder holder;
            if (row == null) {
                retval = inflater.inflate(R.layout.route_leg_row, viewGroup, false);
                holder = new LegViewHolder();
                holder.legType = (ImageView) retval.findViewById(R.id.leg_type);
                holder.legName = (TextView) retval.findViewById(R.id.leg_name);
                holder.cacheSize = (ImageView) retval.findViewById(R.id.cache_size);
                holder.cacheDifficulty = (ImageView) retval.findViewById(R.id.cache_difficulty);
                holder.cacheTerrain = (ImageView) retval.findViewById(R.id.cache_terrain);
                holder.legDistance = (TextView) retval.findViewById(R.id.leg_distance);
                holder.legDescription = (TextView) retval.findViewById(R.id.leg_description);
                retval.setTag(holder);
            } else {
                retval = row;
                holder = (LegViewHolder) retval.getTag();
            }
            final Leg item = legs.get(index);
            holder.leg = item;
            // Each getView starts a new thread for this row; holder.leg is assigned first so that
            // thread's result can be checked against it.
            new Thread(() -> loadLegRow(item, holder)).start();
            return retval;
        }
    }

    /**
     * While it runs, every button is disabled and optimizing is set, which also stops the leg
     * context menu from opening, until onPostExecute restores them.
     */
    private static class OptimizeRouteTask extends BackgroundTask<Void, Void, Void>
    {
        private final WeakReference<RouteEditDialog> dialogRef;

        OptimizeRouteTask(final RouteEditDialog dialog)
        {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected void onPreExecute()
        {
            final RouteEditDialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.optimizing = true;
                dialog.progressBar.setVisibility(View.VISIBLE);
                dialog.optimizeButton.setEnabled(false);
                dialog.reverseButton.setEnabled(false);
                dialog.deleteButton.setEnabled(false);
                dialog.saveButton.setEnabled(false);
                dialog.cancelButton.setEnabled(false);
            }
        }

        @Override
        protected Void doInBackground(final Void... params)
        {
            final RouteEditDialog dialog = dialogRef.get();
            if (dialog != null) {
                try {
                    dialog.awaitRouteLoaded();
                    dialog.route.optimize(dialog.database);
                    // Marks the legs as changed so the following save passes true for the changed
                    // argument.
                    dialog.routeChanged = true;
                } catch (final Exception e) {
                    ErrorReporter.reportException(dialog.activity, dialog.application, e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            final RouteEditDialog dialog = dialogRef.get();
            if (dialog != null) {
                ((BaseAdapter) dialog.legList.getAdapter()).notifyDataSetChanged();
                // refreshLegs reads the reordered points and installs a new adapter, then
                // refreshDistance recomputes the total on a worker thread.
                dialog.refreshLegs();
                dialog.refreshDistance();
                dialog.optimizeButton.setEnabled(true);
                dialog.reverseButton.setEnabled(true);
                dialog.deleteButton.setEnabled(true);
                dialog.saveButton.setEnabled(true);
                dialog.cancelButton.setEnabled(true);
                dialog.progressBar.setVisibility(View.GONE);
                dialog.optimizing = false;
            }
        }
    }

    private static class SaveRouteTask extends BackgroundTask<Void, Void, Void>
    {
        private final WeakReference<RouteEditDialog> dialogRef;

        SaveRouteTask(final RouteEditDialog dialog)
        {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected void onPreExecute()
        {
            final RouteEditDialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(final Void... params)
        {
            final RouteEditDialog dialog = dialogRef.get();
            if (dialog != null) {
                try {
                    dialog.awaitRouteLoaded();
                    // routeChanged tells save whether the legs were reversed, moved, removed or
                    // optimized during this edit session.
                    dialog.route.save(dialog.database, dialog.routeChanged);
                    // created picks which flag is set: savedNew for a route made in onCreateView,
                    // savedExisting for one passed to show4.
                    if (dialog.created) {
                        dialog.savedNew = true;
                    } else {
                        dialog.savedExisting = true;
                    }
                } catch (final Exception e) {
                    ErrorReporter.reportException(dialog.activity, dialog.application, e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            final RouteEditDialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.progressBar.setVisibility(View.GONE);
                dialog.dismiss();
            }
        }
    }

    /**
     * Set by show4, then replaced by the reloaded copy in loadRoute or by a new Route when none
     * was given.
     */
    private Route route;
    /**
     * The list returned by route.getPoints; list positions, context menu positions and adapter
     * indexes all index into it.
     */
    private ArrayList<Leg> legs;
    private boolean savedNew;
    private boolean savedExisting;
    private boolean deleted;
    private ListView legList;
    /**
     * True only between OptimizeRouteTask's onPreExecute and onPostExecute; blocks the context
     * menu meanwhile.
     */
    private boolean optimizing;
    /**
     * Set by reverse, optimize, move and delete of legs; passed to route.save.
     */
    private boolean routeChanged;
    private boolean mapOpened;
    /**
     * True when show4 received no route and a new one was made in onCreateView; it also hides the
     * delete button.
     */
    private boolean created;
    private final BitmapLoader imageLoader = new BitmapLoader();
    private View trackablesLayout;
    private TextView nameEdit;
    private CheckBox repeatCheckBox;
    private TextView emptyText;
    /**
     * Leg last tapped or long-pressed; the context menu actions act on it.
     */
    private Leg selectedLeg;
    private TextView distanceLabel;
    private TextView distanceText;
    private ProgressBar progressBar;
    private Button optimizeButton;
    private Button reverseButton;
    private Button deleteButton;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Made with count 1 in onCreateView and counted down once route is ready, at once for a new
     * route or at the end of loadRoute.
     */
    private CountDownLatch loadLatch;

    /**
     * With no legs the distance, repeat, optimize, reverse and delete controls are hidden; with
     * legs the empty text is hidden and the list shown.
     */
    private void refreshLegs()
    {
        // onCreateView calls this on the UI thread, so for an existing route it waits there until
        // loadRoute counts the latch down.
        awaitRouteLoaded();
        nameEdit.setText(route.getName());
        legs = route.getPoints();
        final LegAdapter legAdapter = new LegAdapter();
        legList.setAdapter(legAdapter);
        if (legs.size() == 0) {
            trackablesLayout.setVisibility(View.GONE);
            distanceLabel.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
            repeatCheckBox.setVisibility(View.GONE);
            optimizeButton.setVisibility(View.GONE);
            reverseButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            legList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns at once when the latch is null, which is the case before onCreateView, or already at
     * zero. An interrupt is swallowed and the wait starts again, so this returns only once the
     * latch is released.
     */
    private void awaitRouteLoaded()
    {
        for (;;) {
            final CountDownLatch cdl = loadLatch;
            if (cdl == null) {
                break;
            }
            try {
                cdl.await();
            } catch (final InterruptedException ignored) {
                continue;
            }
            break;
        }
        DebugLog.log(this, "Route is initialized");
    }

    /**
     * Posted by loadRoute after the reload; setting the checkbox here also fires onRepeatChanged.
     */
    private void updateHeader()
    {
        nameEdit.setText(route.getName());
        repeatCheckBox.setChecked(route.isRepeat());
    }

    private void showDistance(final long distance)
    {
        distanceText.setText(DateUtils.formatDistance(distance, settings.getDistanceUnit()));
    }

    /**
     * Positive-button handler of the delete confirmation; the task dismisses the dialog when it
     * finishes.
     */
    private void confirmDelete(final DialogInterface dialog, final int which)
    {
        final DeleteRouteTask task = new DeleteRouteTask(this);
        task.execute(getMainActivity());
    }

    /**
     * The loaded route replaces the one passed to show4, fetched again by its id. The latch is
     * released whether or not the load succeeds, so waiting code never blocks for ever.
     */
    private void loadRoute()
    {
        try {
            // Fetches a fresh copy by the id of the route given to show4; the legs and distance
            // read after this use that copy.
            route = Route.getRoute(database, route.getId(), true);
            getMainActivity().runOnUiThread(this::updateHeader);
        } catch (final Exception e) {
            ErrorReporter.reportException(activity, application, e);
        } finally {
            loadLatch.countDown();
        }
    }

    /**
     * Called both by the user and by updateHeader's setChecked; in both cases it updates the
     * route's repeat flag and then recomputes the distance.
     */
    private void onRepeatChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        awaitRouteLoaded();
        route.setRepeat(isChecked);
        refreshDistance();
    }

    /**
     * Only records the tapped leg; the row and the list are left unchanged.
     */
    private void onLegSelected(final AdapterView<?> a, final View v, final int p, final long id)
    {
        selectedLeg = legs.get(p);
    }

    /**
     * Runs on a worker thread; the length is read from the database and only the display is posted
     * back to the UI thread.
     */
    private void loadDistance()
    {
        try {
            awaitRouteLoaded();
            final long distance = route.getLength(database);
            final MainActivity main = getMainActivity();
            if (main != null) {
                main.runOnUiThread(() -> showDistance(distance));
            }
        } catch (final DatabaseUnavailableException e) {
            ErrorReporter.reportException(activity, application, e);
        }
    }

    /**
     * Without a main activity no thread starts, and the distance text keeps its previous value.
     */
    private void refreshDistance()
    {
        if (getMainActivity() != null) {
            new Thread(this::loadDistance).start();
        }
    }

    /**
     * Waits for the reload, so callers get the database copy rather than the object passed to
     * show4.
     */
    public Route getRoute()
    {
        awaitRouteLoaded();
        return route;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public boolean isSavedNew()
    {
        return savedNew;
    }

    boolean isMapOpened()
    {
        return mapOpened;
    }

    public boolean isSavedExisting()
    {
        return savedExisting;
    }

    /**
     * Waits for the reload before any button is handled, so each branch below acts on the loaded
     * route.
     */
    @Override
    public void onClick(final View v)
    {
        awaitRouteLoaded();
        final int id = v.getId();
        if (id == R.id.button_save) {
            final String name = nameEdit.getText().toString();
            // A name that is empty or only whitespace is rejected: focus moves to the field, an
            // error is shown and nothing is saved.
            if (name.trim().length() == 0) {
                nameEdit.requestFocus();
                ErrorReporter.showErrorWithTitle(getMainActivity(), getView(), R.string.label_name, R.string.error_value);
            } else {
                route.setName(name);
                // Name and repeat are copied into the route only here, just before the save task
                // starts.
                route.setRepeat(repeatCheckBox.isChecked());
                SaveRouteTask task = new SaveRouteTask(this);
                task.execute(getMainActivity());
            }
        } else if (id == R.id.button_delete) {
            if (getContext() != null) {
                final StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
                builder.setIcon(R.drawable.icon_trashcan);
                builder.setTitle(route.getName());
                builder.setMessage(R.string.label_comfirm_delete_route);
                // The dialog cannot be dismissed without choosing; OK starts DeleteRouteTask
                // through confirmDelete.
                builder.setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, which) -> confirmDelete(dialog, which));
                builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());
                builder.show();
            }
        } else if (id == R.id.button_cancel) {
            dismiss();
        } else if (id == R.id.button_optimize) {
            final OptimizeRouteTask task = new OptimizeRouteTask(this);
            task.execute(getMainActivity());
        } else if (id == R.id.button_reverse) {
            // Reversing runs directly on the UI thread, then the list is rebuilt and the distance
            // recomputed.
            route.reverse();
            routeChanged = true;
            refreshLegs();
            refreshDistance();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.route_edit_dialog, container, false);
        setIconAndTitleRes(R.drawable.icon_route, R.string.label_route_edit);

        trackablesLayout = view.findViewById(R.id.layout_trackables);
        legList = (ListView) view.findViewById(R.id.list_route_legs);
        emptyText = (TextView) view.findViewById(R.id.text_empty);
        nameEdit = (TextView) view.findViewById(R.id.edit_name);
        repeatCheckBox = (CheckBox) view.findViewById(R.id.checkbox_route_repeat);
        distanceLabel = (TextView) view.findViewById(R.id.label_distance);
        distanceText = (TextView) view.findViewById(R.id.text_distance);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_01);

        optimizeButton = (Button) view.findViewById(R.id.button_optimize);
        reverseButton = (Button) view.findViewById(R.id.button_reverse);
        deleteButton = (Button) view.findViewById(R.id.button_delete);

        // A new latch is made on each view creation, so awaitRouteLoaded waits for this load and
        // not an earlier one.
        loadLatch = new CountDownLatch(1);
        // No route from show4 means a new empty route; the latch is released at once because there
        // is nothing to load.
        if (route == null) {
            route = new Route();
            created = true;
            loadLatch.countDown();
        } else if (getMainActivity() != null) {
            // An existing route is reloaded on a worker thread, which counts the latch down when
            // it ends.
            new Thread(this::loadRoute).start();
            created = false;
        }

        repeatCheckBox.setOnCheckedChangeListener((button, checked) -> onRepeatChanged(button, checked));
        progressBar.setVisibility(View.GONE);
        refreshLegs();
        refreshDistance();
        registerForContextMenu(legList);
        legList.setOnItemClickListener((a, v, p, id) -> onLegSelected(a, v, p, id));
        legList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            // movePoint with true moves the leg up; the adapter is notified so the rows are
            // redrawn in the new order.
            private boolean moveLegUp(final MenuItem item)
            {
                awaitRouteLoaded();
                route.movePoint(selectedLeg, true);
                routeChanged = true;
                ((BaseAdapter) legList.getAdapter()).notifyDataSetChanged();
                refreshDistance();
                return true;
            }

            private boolean moveLegDown(final MenuItem item)
            {
                awaitRouteLoaded();
                route.movePoint(selectedLeg, false);
                routeChanged = true;
                ((BaseAdapter) legList.getAdapter()).notifyDataSetChanged();
                refreshDistance();
                return true;
            }

            // Does not wait on the latch; it uses selectedLeg directly. When the leg has neither a
            // cache nor a trackable, the dialog stays open and mapOpened stays false.
            private boolean openLegOnMap(final MenuItem item)
            {
                try {
                    final Geocache gc = selectedLeg.getCache(database);
                    if (gc != null) {
                        sessionState.showCacheOnMap(gc);
                        mapOpened = true;
                        dismiss();
                    } else {
                        final Waypoint wp = selectedLeg.getTrackable(database);
                        if (wp != null) {
                            sessionState.showWaypoint(wp);
                            mapOpened = true;
                            dismiss();
                        }
                    }
                } catch (final DatabaseUnavailableException e) {
                    ErrorReporter.reportException(activity, application, e);
                }
                return true;
            }

            private boolean deleteLeg(final MenuItem item)
            {
                try {
                    awaitRouteLoaded();
                    route.removePoint(database, selectedLeg);
                    routeChanged = true;
                    ((BaseAdapter) legList.getAdapter()).notifyDataSetChanged();
                    refreshDistance();
                } catch (final Exception e) {
                    ErrorReporter.reportException(activity, application, e);
                }
                return true;
            }

            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
            {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The long-pressed position picks the leg, so the menu actions act on that row
                // even when another one was tapped before.
                selectedLeg = legs.get(info.position);
                // No menu is built during an optimize, which keeps legs from being moved or
                // deleted while the route is being reordered.
                if (selectedLeg != null && !optimizing) {
                    try {
                        menu.setHeaderIcon(R.drawable.icon_route_add);
                        menu.setHeaderTitle(selectedLeg.getDisplayName(database));
                        menu.add(Menu.NONE, Menu.FIRST, 1, R.string.label_route_leg_menu_up).setOnMenuItemClickListener(item -> moveLegUp(item));
                        menu.add(Menu.NONE, Menu.FIRST + 1, 2, R.string.label_route_leg_menu_down).setOnMenuItemClickListener(item -> moveLegDown(item));
                        menu.add(Menu.NONE, Menu.FIRST + 2, 3, R.string.label_route_leg_menu_map).setOnMenuItemClickListener(item -> openLegOnMap(item));
                        menu.add(Menu.NONE, Menu.FIRST + 3, 3, R.string.label_route_leg_menu_detele).setOnMenuItemClickListener(item -> deleteLeg(item));
                    } catch (final DatabaseUnavailableException e) {
                        DebugLog.logException(this, e);
                    }
                }
            }
        });

        optimizeButton.setOnClickListener(this);
        reverseButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        saveButton = (Button) view.findViewById(R.id.button_save);
        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // A newly created route has nothing stored to delete, so the delete button is hidden.
        if (created) {
            deleteButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Stores the route before showing, because onCreateView decides between new and existing from
     * it; passing null makes a new route.
     */
    public void show4(final MainActivity baseActivity, final Route route, final DialogInterface.OnDismissListener dismissListener)
    {
        this.route = route;
        setDismissListener(dismissListener);
        show2(baseActivity);
    }
}
