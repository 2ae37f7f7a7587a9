/*
 * Base for plain fragments that only MainActivity can host, with the same attach and destroy
 * handling of references as the expandable-list base. onResume calls activate and onPause calls
 * deactivate. Guarded by the private active flag, these run startWork and stopWork, which switch
 * the service's trail-restart flag and the serviceActive flag reported by isServiceActive.
 * databaseOpened records whether a database was obtained, either at attach or later in startWork,
 * and isLoaded combines it with the existence of a view.
 */
package com.velnefen.velnefen.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Settings;
import app.cache.model2.MailMarker;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.activities.LogsMenuController;
import com.velnefen.velnefen.activities.MainNavigator;
import com.velnefen.velnefen.activities.TabNavigator;

public class BaseFragment extends Fragment implements MailMarker {

	protected DatabaseWrapper database;
	protected MainApplication app;
	protected MainNavigator toolbarHelper;
	protected LogsMenuController menuHandler;
	/**
	 * Set from database != null in onAttach, and set again in startWork when a late fetch
	 * succeeds.
	 */
	private boolean databaseOpened;
	private boolean active;
	private boolean serviceActive;
	protected Settings settings;
	protected TabNavigator navigator;

	/**
	 * Same test as isUnavailable plus a view check; the menu callbacks use it to gate delegation.
	 */
	public boolean isReady2() {
		return !isUnavailable() && getView() != null;
	}

	public boolean isUnavailable() {
		return app == null || database == null || settings == null;
	}

	public boolean isServiceActive(){
		return serviceActive;
	}

	/**
	 * Called when the fragment gets deactivated.
	 */
	public void onDeactivated() {
	}

	/**
	 * Always false here; subclasses may override it.
	 */
	boolean isMenuEnabled(){
		return false;
	}

	/**
	 * Updates the visibility of a menu item
	 *
	 * @param menu menu object returned from onPrepareOptionsMenu() callback
	 * @param id menu item id
	 * @param show defines the visibility of the menu item
	 * @param enabled defines the enabled state of the menu item
	 * @return the result of the menu handler, false if there is no menu handler
	 */
	public boolean updateMenu(Menu menu, int id, boolean show, boolean enabled) {
		// Without a menu handler, before attach, nothing changes and false is returned.
		if (menuHandler != null) {
			return menuHandler.setItemVisible(menu, id, show, enabled);
		}
		return false;
	}

	public void onCustomAction(int what) {
	}

	MainActivity getMainActivity() {
		FragmentActivity activity = super.getActivity();
		if (activity instanceof MainActivity) {
			return (MainActivity) activity;
		}
		throw new IllegalArgumentException("MainActivity not found");
	}

	public MainService getService() {
		return app.getService();
	}

	public boolean hasView() {
		return getView() != null;
	}

	public boolean isLoaded() {
		return (databaseOpened && (getView() != null));
	}

	public void stopWork() {
		// Subclass cleanup runs before the service flag and serviceActive are cleared.
		onDeactivated();
		MainService service = getService();
		if (service != null){
			service.setTrailRestarting(false);
		}
		serviceActive = false;
	}

	public void startWork() {
		// When reached through activate, database is already non-null, so this fetch and the error
		// branch below apply only to direct calls.
		if (database == null) {
			database = app.getDatabase();
			if (database != null) {
				databaseOpened = true;
			}
		}
		if (!databaseOpened) {
			// The error is shown, but the work still starts and serviceActive is still set.
			ErrorReporter.showError(getActivity(), getView(), R.string.error_db_open);
		}
		MainService service = getService();
		if (service != null){
			service.setTrailRestarting(true);
		}
		serviceActive = true;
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
		startWork();
	}

	@Override
	public Context getContext() {
		// Returns the host activity; null while detached.
		return super.getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance( true );
	}

	@Override
	public void onAttach(@NonNull Context activity) {
		super.onAttach(activity);
		Activity activity2 = super.getActivity();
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
		// Keeps databaseOpened consistent with the database fetched here.
		databaseOpened = database != null;
	}

	@Override
	public boolean onContextItemSelected(@NonNull MenuItem item) {
		return false;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base supplies no view; without a subclass view, activate never starts work.
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		menu.setQwertyMode(true);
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
		// Menu actions are handled only while attached with a view and a menu handler; otherwise
		// false lets other handlers try.
		if (isReady2() && menuHandler != null) {
			FragmentActivity activity = getActivity();
			return menuHandler.onMenuItem(item, activity);
		}
		return false;
	}

	@Override
	public void onPause() {
		// Work stops before the framework pause.
		deactivate();
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		if (isReady2() && menuHandler != null) {
			menuHandler.hideRedundantNavigation(menu);
		}
	}

	/** This will be called whenever a fragment becomes visible */
	@Override
	public void onResume() {
		super.onResume();
		// Work starts after the framework resume; the cast is safe because onAttach accepts only
		// MainActivity.
		activate();
		if (getActivity() != null) {
			((MainActivity)getActivity()).invalidateMenu();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void deactivate() {
		if (!active) {
			return;
		}
		// When skipped here, active stays true, so stopWork can still run on a later call.
		if (isUnavailable() || getView() == null) {
			return;
		}
		active = false;
		stopWork();
	}
}
