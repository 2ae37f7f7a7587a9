/*
 * Provides a list-fragment base that, once attached to MainActivity, keeps the application, its
 * database and settings, plus the activity's navigation and menu helpers, and uses them to drive
 * the options menu. onResume calls startIfVisible and onPause calls stopIfVisible, so startUpdates
 * and stopUpdates run once per visible period. Each call also sets or clears the service's
 * trail-restarting flag. startUpdates retries getting the database when onAttach could not, and
 * shows an error if that still fails. Subclasses supply the view and override the empty hooks,
 * while readiness checks keep menu handling off until attachment and a view exist.
 */
package com.velnefen.velnefen.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Settings;
import app.cache.model2.MailMarker;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.LogsMenuController;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainNavigator;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.activities.TabNavigator;

public class BaseListFragment extends ListFragment implements MailMarker {

    protected DatabaseWrapper database;
    protected MainApplication application;
    protected Settings geocacheStore;
    /**
     * True only once a database handle was obtained, either in onAttach or on a later startUpdates
     * retry; isReady also needs a view.
     */
    private boolean attached;
    protected MainNavigator navigator;
    protected TabNavigator menuHost;
    protected LogsMenuController menuHelper;
    /**
     * True between startIfVisible and the next stopIfVisible, so repeated resume or pause calls
     * don't start or stop updates twice.
     */
    private boolean visible;

    public boolean isReady() {
        return attached && getView() != null;
    }

    public void stopUpdates() {
        // The subclass hook runs before the service flag is cleared; with no service only the hook
        // runs.
        onPrepareStop();
        MainService service = getService();
        if (service != null) {
            service.setTrailRestarting(false);
        }
    }

    public void startUpdates() {
        // Retry only when no database is cached, since onAttach may have found none; attached
        // turns true only if this retry succeeds.
        if (database == null) {
            database = application.getDatabase();
            if (database != null) {
                attached = true;
            }
        }
        // The error is reported, yet the service flag below is still set.
        if (!attached) {
            ErrorReporter.showError(getActivity(), getView(), R.string.error_db_open);
        }
        MainService service = getService();
        if (service != null) {
            service.setTrailRestarting(true);
        }
    }

    public void startIfVisible() {
        // The application and view checks make calls after onDestroy or before a view exists do
        // nothing.
        if (!visible && application != null && getView() != null) {
            visible = true;
            startUpdates();
        }
    }

    public void stopIfVisible() {
        if (visible && application != null && getView() != null) {
            visible = false;
            stopUpdates();
        }
    }

    public boolean isUnavailable() {
        // onDestroy nulls all three fields, so this turns true after destruction as well as before
        // attachment.
        return application == null || database == null || geocacheStore == null;
    }

    public boolean isViewReady() {
        return !isUnavailable() && getView() != null;
    }

    public void onIndexSelected(final int position) {

    }

    public void onPrepareStop() {
    }

    public View findView(int id) {
        // Searches the whole activity hierarchy, not just this fragment's view; returns null when
        // detached.
        if (getActivity() == null) {
            return null;
        }
        return getActivity().findViewById(id);
    }

    public void setMenuItem(@NonNull Menu menu, int id, boolean visible, boolean enabled) {
        menuHelper.setItemVisible(menu, id, visible, enabled);
    }

    public MainService getService() {
        // application is null before onAttach and after onDestroy, so this may only be called in
        // between.
        return application.getService();
    }

    @Override
    public Context getContext() {
        // Always the hosting activity, so null whenever the fragment is detached.
        return getActivity();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setFastScrollEnabled(true);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        // Only MainActivity supplies the controllers and helpers cached below, so any other host
        // fails at once.
        if (!(activity instanceof MainActivity)) {
            throw new IllegalArgumentException("Cannot get Activity");
        }
        MainActivity mainActivity = (MainActivity) activity;
        application = (MainApplication) mainActivity.getApplication();
        database = application.getDatabase();
        geocacheStore = application.getSettings();
        menuHost = mainActivity.getMenuController();
        navigator = mainActivity.getMainController();
        menuHelper = mainActivity.getMenuHelper();
        attached = database != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.setQwertyMode(true);
        // The activity's menu is replaced only while the list tab is showing; otherwise it is left
        // as it is.
        if (menuHost != null && menuHost.isListTab()) {
            menu.clear();
            inflater.inflate(R.menu.list_menu, menu);
            inflater.inflate(R.menu.logs_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Creates no view itself; onActivityCreated and onDestroyView call getListView, so
        // subclasses must return a view holding the list.
        return null;
    }

    @Override
    public void onDestroy() {
        // Dropping these references makes isUnavailable true, which the visibility and menu checks
        // rely on.
        database = null;
        application = null;
        geocacheStore = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        ListView listView = getListView();
        // Removing the listeners keeps the list from calling back into the fragment once its view
        // is gone.
        unregisterForContextMenu(listView);
        listView.setOnItemClickListener(null);
        listView.setOnCreateContextMenuListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Menu actions need the application, database, settings and view, so they are ignored
        // until all exist.
        if (isViewReady()) {
            return menuHelper.onMenuItem(item, getActivity());
        }
        return false;
    }

    @Override
    public void onPause() {
        // Updates stop before the framework pause so the service flag is cleared while the view
        // still exists.
        stopIfVisible();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        if (isViewReady()) {
            menuHelper.hideRedundantNavigation(menu);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        startIfVisible();
        // The cast relies on onAttach having accepted only a MainActivity host.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).invalidateMenu();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


}
