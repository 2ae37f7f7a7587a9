/*
 * Base for expandable-list screens that only MainActivity can host. onAttach takes the
 * application, database, settings and three activity helpers; onDestroy clears the application,
 * database and settings. A private active flag turns onResume and onPause into activate and
 * deactivate calls. These run doActivate and doDeactivate at most once per transition, and only
 * while the references are set and a view exists. The pair switches the service's trail-restart
 * flag on and off, and menu handling is passed to the activity's LogsMenuController.
 */
package com.velnefen.velnefen.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Settings;
import app.cache.model2.MailMarker;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.activities.LogsMenuController;
import com.velnefen.velnefen.activities.MainNavigator;
import com.velnefen.velnefen.activities.TabNavigator;

public class BaseExpandableListFragment extends ExpandableListFragment implements MailMarker {

	protected DatabaseWrapper database;
	protected MainApplication app;
	protected MainNavigator toolbarHelper;
	protected LogsMenuController menuHandler;
	protected Settings settings;
	protected TabNavigator navigator;
	/**
	 * True between a successful activate and the next successful deactivate.
	 */
	private boolean active;

	/**
	 * Updates the visibility of a menu item
	 *
	 * @param menu
	 *            menu object returned from onPrepareOptionsMenu() callback
	 * @param id
	 *            menu item id
	 * @param show
	 *            defines the visibility of the menu item
	 * @param enabled
	 *            defines the enabled state of the menu item
	 * @param fuzzy
	 *            defines the menu visibility if list navigation is shown and
	 *            there are too many menu items
	 */
	public void updateMenu(Menu menu, int id, boolean show, boolean enabled, boolean fuzzy) {
		// menuHandler is set only in onAttach, so call this only while attached.
		menuHandler.setItemVisibleAsAction(menu, id, show, enabled, fuzzy);
	}

	public View getViewById(int id){
		if (getActivity() == null) {
			return null;
		} else {
			// Searches the whole activity hierarchy, not only this fragment's view; returns null
			// while detached.
			return getActivity().findViewById(id);
		}
	}

	MainActivity getMainActivity() {
		FragmentActivity activity = super.getActivity();
		if (activity instanceof MainActivity) {
			return (MainActivity)activity;
		}
		// Also thrown while detached, because getActivity is then null.
		throw new IllegalArgumentException("MainActivity not found");
	}

	public MainService getService() {
		// app is cleared in onDestroy, so call this only between onAttach and onDestroy.
		return app.getService();
	}

	public boolean hasView() {
		return getView() != null;
	}

	public void deactivate() {
		if (!active) {
			return;
		}
		// When skipped here, active stays true, so a later deactivate can still run doDeactivate.
		if (isUnavailable() || getView() == null) {
			return;
		}
		active = false;
		doDeactivate();
	}

	public boolean isReady() {
		return !isUnavailable() && getView() != null;
	}

	public boolean isUnavailable() {
		// True before onAttach and after onDestroy.
		return app == null || database == null || settings == null;
	}

	public boolean isViewCreated() {
		return getView() != null;
	}

	/**
	 * Called when the fragment gets deactivated.
	 */
	public void onDeactivated() {
	}

	public void doDeactivate() {
		// Subclass cleanup in onDeactivated runs before the service flag is cleared.
		onDeactivated();
		MainService service = getService();
		if (service != null) {
			service.setTrailRestarting(false);
		}
	}

	public void doActivate() {
		// Fetches the database again if it was null at attach time.
		if (database == null) {
			database = app.getDatabase();
		}
		MainService service = getService();
		if (service != null) {
			service.setTrailRestarting(true);
		}
	}

	public void activate() {
		if (active) {
			return;
		}
		// When skipped here, active stays false, so the next onResume tries again.
		if (isUnavailable() || getView() == null) {
			return;
		}
		active = true;
		doActivate();
	}

	@Override
	public Context getContext() {
		// Returns the host activity rather than the context passed to onAttach; null while
		// detached.
		return super.getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getView() != null) {
			ExpandableListView listView = getListView();
			if (listView != null) {
				listView.setFastScrollEnabled(false);
				listView.setCacheColorHint(Color.TRANSPARENT);
			}
		}
		// A retained instance is not destroyed on configuration changes, so the references from
		// onAttach survive them.
		setRetainInstance( true );
	}

	@Override
	public void onAttach(@NonNull Context activity) {
		super.onAttach(activity);
		FragmentActivity activity2 = super.getActivity();
		// The host must be MainActivity; every helper below comes from it.
		if ( !(activity2 instanceof MainActivity) ) {
			throw new IllegalArgumentException("Cannot get Activity");
		}
		MainActivity mainActivity = (MainActivity)activity2;
		app = (MainApplication)mainActivity.getApplication();
		database = app.getDatabase();
		settings = app.getSettings();
		navigator = mainActivity.getMenuController();
		toolbarHelper = mainActivity.getMainController();
		menuHandler = mainActivity.getMenuHelper();
	}

	@Override
	public boolean onContextItemSelected(@NonNull MenuItem item) {
		return false;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @NonNull Bundle savedInstanceState) {
		// The base supplies no view, so getView stays null and activate does nothing unless a
		// subclass returns a view.
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActivity() == null) {
			throw new IllegalArgumentException("Cannot get Activity");
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		menu.setQwertyMode(true);
		// On the list tab, the existing menu is replaced by the list and logs menus inflated
		// together.
		if ( (navigator != null) && navigator.isListTab() ) {
			menu.clear();
			inflater.inflate(R.menu.list_menu, menu);
			inflater.inflate(R.menu.logs_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy() {
		// After this, isUnavailable is true, so activate, deactivate and the menu callbacks do
		// nothing.
		app = null;
		database = null;
		settings = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Detaches the context menu and click listeners before the list view is torn down.
		ExpandableListView listView = getListView();
		if (listView != null) {
			unregisterForContextMenu(listView);
			listView.setOnChildClickListener(null);
			listView.setOnCreateContextMenuListener(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (isReady() && menuHandler != null) {
			FragmentActivity activity = getActivity();
			return menuHandler.onMenuItem(item, activity);
		}
		return false;
	}

	public void onItemPositionChanged(int position) {
	}

	@Override
	public void onPause() {
		// Deactivates before the framework pause so the service flag is cleared while the fragment
		// is still fully running.
		deactivate();
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		if (isReady() && menuHandler != null) {
			menuHandler.hideRedundantNavigation(menu);
		}
	}

	/** This will be called whenever a fragment becomes visible */
	@Override
	public void onResume() {
		super.onResume();
		// Activates after the framework resume; the cast cannot fail, because onAttach accepts
		// only MainActivity.
		activate();
		if (getActivity() != null) {
			((MainActivity)getActivity()).invalidateMenu();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void prepareMenuItems(Menu menu, int id, boolean show, boolean fuzzy) {
		// Same precondition as updateMenu: menuHandler must already be set by onAttach.
		menuHandler.setItemVisible(menu, id, show, fuzzy);
	}
}
