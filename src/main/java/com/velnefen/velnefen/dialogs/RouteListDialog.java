/*
 * Shows the stored routes in a list dialog, loading them on a background thread and letting the
 * user pick, edit or add one. onCreateView creates a one-shot latch and starts loadRoutes, which
 * fills routes and counts the latch down. awaitInitialized blocks on that latch, and each path
 * that reads routes (adapter, item click, context menu, editor dismissal) calls it first. Picking
 * a route, by tap, context menu or saving a new one, stores it in selectedRoute, sets
 * routeSelected, passes it to sessionState.showRoute and dismisses. Route editors are shown with
 * this dialog as their dismiss listener, so their outcome comes back through onDismiss.
 */
package com.velnefen.velnefen.dialogs;

import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cache.model.Route;
import app.cache.db.DatabaseUnavailableException;
import app.cache.util.ErrorReporter;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class RouteListDialog extends BaseDialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    private ListView listView;
    private TextView emptyText;


    /**
     * Created afresh in each onCreateView with a count of one; while it is still null,
     * awaitInitialized returns at once.
     */
    private CountDownLatch loadLatch;
    /**
     * Replaced as a whole by loadRoutes and onDismiss rather than edited in place; read only after
     * awaitInitialized.
     */
    private ArrayList<Route> routes;
    private Route selectedRoute;
    /**
     * Becomes true only when an editor reports a deletion; saves alone leave it unchanged.
     */
    private boolean changed;
    private boolean routeSelected;


    private void updateEmptyView() {
        // Run only through runOnUiThread from loadRoutes; onDismiss repeats the same check inline.
        emptyText.setVisibility(routes.size() == 0 ? View.VISIBLE : View.GONE);
    }



    /**
     * Context-menu handler; relies on selectedRoute having been set by onCreateRouteContextMenu
     * when the menu was built.
     */
    private boolean selectRouteFromMenu(MenuItem item) {
        routeSelected = true;
        sessionState.showRoute(selectedRoute);
        dismiss();
        return true;
    }

    private boolean editRouteFromMenu(MenuItem item) {
        RouteEditDialog routeEditDialog = new RouteEditDialog();
        // Passes this dialog as the listener so the editor's result arrives in onDismiss.
        routeEditDialog.show4(activity, selectedRoute, this);
        return true;
    }

    /**
     * Runs on the thread started in onCreateView. The latch is counted down after both the success
     * and the failure path, so waiters are released even when the database is unavailable; on
     * failure routes becomes an empty list and the error is reported.
     */
    private void loadRoutes() {
        try {
            // Integer.MAX_VALUE as the limit asks for every recent route.
            this.routes = Route.getRecentRoutes(database, Integer.MAX_VALUE);
            android.app.Activity hostActivity = this.getActivity();
            if (hostActivity != null) {
                // Views may only be changed on the UI thread; the update is skipped if the
                // fragment is no longer attached.
                hostActivity.runOnUiThread(() -> updateEmptyView());
            }
        } catch (DatabaseUnavailableException t) {
            this.routes = new ArrayList<>();
            ErrorReporter.reportException(activity, application, t);
        }
        loadLatch.countDown();
    }

    private void onRouteClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps can arrive before loading finishes, so wait before indexing routes.
        awaitInitialized();
        selectedRoute = routes.get(position);
        routeSelected = true;
        sessionState.showRoute(selectedRoute);
        dismiss();
    }

    private void onCreateRouteContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        awaitInitialized();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        selectedRoute = routes.get(info.position);
        // Leaves the menu empty when the list holds a null entry at that position.
        if (selectedRoute == null) {
            return;
        }

        menu.setHeaderIcon(R.drawable.icon_route);
        menu.setHeaderTitle(selectedRoute.getName());
        menu.add(Menu.NONE, 1, 1, R.string.label_route_menu_select).setOnMenuItemClickListener(item -> selectRouteFromMenu(item));
        menu.add(Menu.NONE, 2, 2, R.string.label_route_menu_edit).setOnMenuItemClickListener(item -> editRouteFromMenu(item));
    }

    /**
     * Blocks the caller, in every use here a UI callback, until loadRoutes has counted the latch
     * down. An interrupt is swallowed and the wait retried; once the latch is at zero, await
     * returns at once, so later calls cost only the log line.
     */
    private void awaitInitialized() {
        while (this.loadLatch != null) {
            try {
                this.loadLatch.await();
                break;
            } catch (InterruptedException interruptedException) {
                // ignore
            }
        }
        DebugLog.log(this, "RouteList is initialized");
    }

    public Route getSelectedRoute() {
        return this.selectedRoute;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public boolean isRouteSelected() {
        return routeSelected;
    }

    /**
     * Registers the listener told when this dialog closes, then shows it; that listener can then
     * read isRouteSelected, getSelectedRoute and isChanged.
     */
    public void showRouteList(MainActivity activity, DialogInterface.OnDismissListener dismissListener) {
        setDismissListener(dismissListener);
        show2(activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_add:
                RouteEditDialog routeEditDialog = new RouteEditDialog();
                // A null route opens the editor for a new route.
                routeEditDialog.show4(activity, null, this);
                break;
            case R.id.button_close:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_list_dialog, container, false);

        final Button buttonAdd;
        final Button buttonClose;

        setIconAndTitleRes(R.drawable.icon_route, R.string.label_route_list);

        this.listView = (ListView) view.findViewById(R.id.list_route);
        this.emptyText = (TextView) view.findViewById(R.id.text_empty);

        // Set before the loader thread starts so loadRoutes and every awaitInitialized caller
        // share the same latch.
        this.loadLatch = new CountDownLatch(1);
        if (this.getActivity() != null) {
            new Thread(() -> loadRoutes()).start();
        }

        RouteAdapter adapter = new RouteAdapter();
        this.listView.setAdapter(adapter);
        // Row menus are built by onCreateRouteContextMenu below.
        registerForContextMenu(this.listView);

        this.listView.setOnItemClickListener((adapterView, v, position, id) -> onRouteClick(adapterView, v, position, id));
        this.listView.setOnCreateContextMenuListener((theMenu, v, contextMenuInfo) -> onCreateRouteContextMenu(theMenu, v, contextMenuInfo));

        buttonAdd = (Button) view.findViewById(R.id.button_add);
        buttonClose = (Button) view.findViewById(R.id.button_close);
        buttonAdd.setOnClickListener(this);
        buttonClose.setOnClickListener(this);

        return view;
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Only dismissals of route editors are handled here; other dialogs get just the base
        // behaviour.
        if (dialog instanceof RouteEditDialog) {
            awaitInitialized();
            RouteEditDialog routeEditDialog = (RouteEditDialog) dialog;
            changed |= routeEditDialog.isDeleted();
            // A new or deleted route changes which routes exist, so the list is reread; an edit to
            // an existing route needs only a redraw. On a database failure the previous list is
            // kept.
            if (routeEditDialog.isSavedNew() || routeEditDialog.isDeleted()) {
                try {
                    routes = Route.getRecentRoutes(database, Integer.MAX_VALUE);
                } catch (DatabaseUnavailableException t) {
                    ErrorReporter.reportException(activity, application, t);
                }
            }
            if (routeEditDialog.isSavedNew() || routeEditDialog.isSavedExisting() || routeEditDialog.isDeleted()) {
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                emptyText.setVisibility(routes.size() == 0 ? View.VISIBLE : View.GONE);
            }
            // Saving a new route also selects it and closes the list, as a tap on it would.
            if (routeEditDialog.isSavedNew()) {
                selectedRoute = routeEditDialog.getRoute();
                routeSelected = true;
                sessionState.showRoute(selectedRoute);
                dismiss();
            }
            if (routeEditDialog.isMapOpened()) {
                dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Row adapter over the routes field; getCount and getView wait for the loader, so the first
     * layout pass blocks until routes exist.
     */
    private class RouteAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        RouteAdapter() {
            this.inflater = RouteListDialog.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            awaitInitialized();
            return routes.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the position itself rather than a Route; getView reads routes directly.
            return arg0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View rowView, final ViewGroup parentView) {
            View row;
            RouteRowHolder rowHolder;
            // A recycled row already carries its RouteRowHolder in its tag, so the findViewById
            // lookups run only for freshly inflated rows.
            if (rowView == null) {
                row = this.inflater.inflate(R.layout.route_row, parentView, false);

                rowHolder = new RouteRowHolder();
                rowHolder.icon = (ImageView) row.findViewById(R.id.route_type);
                rowHolder.nameView = (TextView) row.findViewById(R.id.route_name);
                rowHolder.changedView = (TextView) row.findViewById(R.id.route_changed);
                row.setTag(rowHolder);
            } else {
                row = rowView;
                rowHolder = (RouteRowHolder) row.getTag();
            }

            awaitInitialized();
            Route route = routes.get(position);
            rowHolder.icon.setImageResource(R.drawable.icon_route);
            rowHolder.nameView.setText(route.getName());
            rowHolder.changedView.setText(DateUtils.formatDate(route.getDateUpdated()));

            return row;
        }
    }

    /**
     * Caches a row's child views; stored as the row's tag.
     */
    static class RouteRowHolder {
        public ImageView icon;
        public TextView nameView;
        TextView changedView;
    }


}
