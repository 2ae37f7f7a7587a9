/*
 * Drives the app's log-management and list-selection menus for the main activity: routes menu
 * clicks to navigator screens, search, log dialogs, upload queries or a background draft task, and
 * sets which items are visible and how they sit in the action bar. Menu preparation reads draft
 * and unsynced travelbug-log counts from the database on a new thread, then posts the visibility
 * update back to the UI thread. Shared state is just the activity and navigator, which initialize
 * must set before any handler runs. The upload and delete actions first ask for confirmation in
 * dialogs that cannot be cancelled by tapping outside.
 */
package com.velnefen.velnefen.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Settings;
import app.cache.model.TravelbugLog;
import app.cache.model.UserProfile;
import app.cache.model2.MailMarker;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.dialogs.LogEditDialog;
import com.velnefen.velnefen.dialogs.StyledAlertDialogBuilder;

import java.lang.ref.WeakReference;

public class LogsMenuController {

    /**
     * Used for confirmation dialogs and for the root view that error messages attach to.
     */
    private MainActivity activity;
    private MainNavigator listener;

    /**
     * Delegates to initialize, which can later rebind the same controller to another activity and
     * navigator.
     */
    LogsMenuController(MainActivity activity, MainNavigator listener) {
        initialize(activity, listener);
    }

    /**
     * The parent "select" item returns true at once because it only opens its submenu. An
     * exception thrown by any navigator call is reported and the method falls through to false, as
     * do unknown ids.
     */
    private boolean handleListSelection(int menuItemId, Activity act) {
        if (menuItemId == R.id.menu_list_select) {
            return true;
        }
        try {
            if (menuItemId == R.id.menu_list_select_queries) {
                listener.showQueryList();
                return true;
            } else if (menuItemId == R.id.menu_list_select_caches) {
                listener.showCacheList();
                return true;
            } else if (menuItemId == R.id.menu_list_select_geotours) {
                listener.showGeoTourList();
                return true;
            } else if (menuItemId == R.id.menu_list_select_waypoints) {
                listener.showWaypointList();
                return true;
            } else if (menuItemId == R.id.menu_list_select_users) {
                listener.showUserList();
                return true;
            } else if (menuItemId == R.id.menu_list_select_travelbugs) {
                listener.showTravelBugList();
                return true;
            } else if (menuItemId == R.id.menu_list_select_travelbuglogs) {
                listener.showTravelBugLogList();
                return true;
            } else if (menuItemId == R.id.menu_list_select_logs) {
                listener.showLogList();
                return true;
            } else if (menuItemId == R.id.menu_list_select_countries) {
                listener.showCountryList();
                return true;
            } else if (menuItemId == R.id.menu_list_select_trails) {
                listener.showTrailList();
                return true;
            } else if (menuItemId == R.id.menu_list_select_events) {
                listener.showEventList();
                return true;
            } else if (menuItemId == R.id.menu_list_select_mails) {
                listener.showMailList();
                return true;
            } else if (menuItemId == R.id.menu_details_search) {
                act.onSearchRequested();
                return true;
            } 
        } catch (Exception ex) {
            ErrorReporter.reportExceptionSimple(act, ex);
        }
        return false;
    }

    private View getRootView() {
        return this.activity.getDecorView2();
    }

    /**
     * The dialog is dismissed only when the query is actually started; if any check fails, nothing
     * is sent and the dialog stays open. The user's numeric id travels to the service in the
     * query's result count.
     */
    private void uploadLogs(MainApplication app, DialogInterface dialog, int id)
	{
		UserProfile userProfile = app.waitForUserProfile();
		// Nothing is submitted without a user profile or a bound service, or while the service is busy, so
		// two uploads never run at once.
		if (userProfile != null && app.getService() != null && !app.isQueryBlocked(activity))
		{
            Query query = new Query(QueryType.UploadLogs);
            query.setResultCount(userProfile.getUserIdValue());
            app.getService().startQuery(query);
			dialog.dismiss();
		}
	}
	
	/**
	 * Runs LogEntry.commitDrafts off the UI thread through DeleteLocalLogsTask, which holds the
	 * activity only weakly.
	 */
	private void deleteLocalLogs(MainApplication app, DatabaseWrapper db, MainActivity activity, DialogInterface dialog, int id)
	{
		DeleteLocalLogsTask deleteLocalLogsTask = new DeleteLocalLogsTask(app, db, activity);
		deleteLocalLogsTask.execute(this.activity, 0);		
	}

    /**
     * The "list all" and "download" items are always shown but not counted toward anyVisible, so
     * they alone never reveal the parent item. Example: no cache, no drafts, one unsent travelbug
     * log makes only upload visible among the counted items, so anyVisible is true and the parent
     * is shown as an always-visible action.
     */
    private void updateMenuVisibility(Menu menu, Geocache cache, boolean hasDrafts, boolean hasUnsentLogs) {
        setItemVisible(menu, R.id.menu_log_manage_list_all, true, false);
        setItemVisible(menu, R.id.menu_log_manage_download, true, false);

        // The log management menu is shown when any of its optional items is visible
        boolean anyVisible;
        if (cache == null) {
            anyVisible = setItemVisible(menu, R.id.menu_log_manage_new, false, false);
        } else {
            anyVisible = setItemVisible(menu, R.id.menu_log_manage_new, true, false);
            anyVisible |= setItemVisible(menu, R.id.menu_log_manage_new, true, false);
        }

        anyVisible |= setItemVisible(menu, R.id.menu_log_manage_fieldnotes, hasDrafts, false);
        anyVisible |= setItemVisible(menu, R.id.menu_log_manage_upload, hasDrafts || hasUnsentLogs, false);
        anyVisible |= setItemVisible(menu, R.id.menu_log_manage_deletelocals, hasDrafts, false);
        anyVisible |= setItemVisible(menu, R.id.menu_log_manage_locallist, hasDrafts, false);
        setItemVisible(menu, R.id.menu_log_manage, anyVisible, true);
    }

    /**
     * Runs on the thread started by prepareLogMenu, so both queries stay off the UI thread. If the
     * database is unavailable, the error is reported and the menu keeps its current visibility.
     */
    private void loadMenuState(final DatabaseWrapper db, final Settings settings, Activity activity, Menu menu, Geocache cache) {
        try {
			boolean hasDrafts = LogEntry.loadDrafts(db, 0L, settings.getSearchMax()).size() > 0;
			boolean hasUnsentLogs = TravelbugLog.findUnsynced(db, 1).size() > 0;
            // Menu changes are posted to the UI thread because this method runs on a worker
            // thread.
            activity.runOnUiThread(() -> updateMenuVisibility(menu, cache, hasDrafts, hasUnsentLogs));
        } catch (DatabaseUnavailableException ex) {
			ErrorReporter.reportExceptionSimple(activity, ex);
        }
    }

    public boolean onMenuItem(MenuItem item, Activity act) {
        return handleListSelection(item.getItemId(), act);
    }

    /**
     * Each recognized id returns true even when nothing happens, such as a new-log request with no
     * selected cache or a failed field-note email, so the click counts as handled. Unrecognized
     * ids return false.
     */
    public boolean handleLogMenuItem(MenuItem item, MainApplication app, DatabaseWrapper db, MainActivity activity, MailMarker oracle, Geocache selectedGeoCache) {
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.menu_log_manage_locallist) {
            listener.showMyLocalLogs();
            return true;
        } else if (menuItemId == R.id.menu_log_manage_new) {
            if (selectedGeoCache != null) {
                LogEditDialog.showNewCacheLog(activity, oracle, selectedGeoCache);
            }
            return true;
        } else if (menuItemId == R.id.menu_log_manage_fieldnotes) {
            try {
                // Any failure while building or sending the email is reported rather than thrown
                // back into the menu callback.
                LogEntry.email(activity, db, Integer.MAX_VALUE);
            } catch (Exception ex) {
                ErrorReporter.reportExceptionSimple(activity, ex);
            }
            return true;
        } else if (menuItemId == R.id.menu_log_manage_upload) {
            // Dialogs are built from the stored activity field, not the activity parameter.
            StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this.activity);
            builder.setIcon(R.drawable.icon_log_edit);
            builder.setMessage(R.string.label_log_confirm_upload);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.button_ok, (dialog, id) -> uploadLogs(app, dialog, id));
            builder.setNegativeButton(R.string.button_cancel, (dialog, id) -> dialog.cancel());
            builder.show();
            return true;
        } else if (menuItemId == R.id.menu_log_manage_deletelocals) {
            StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(this.activity);
            builder.setIcon(R.drawable.icon_log_edit);
            builder.setMessage(R.string.label_log_confirm_deletelocals);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_ok, (dialog, id) -> deleteLocalLogs(app, db, activity, dialog, id));
            builder.setNegativeButton(R.string.button_cancel, (dialog, id) -> dialog.cancel());
            builder.show();
            return true;
        }
        return false;
    }

    /**
     * Hidden items and minor items never shown as actions fall back to SHOW_AS_ACTION_NEVER when
     * visible.
     */
    public boolean setItemVisible(Menu menu, int menuItemId, boolean visible, boolean isMajorItem) {
		return setItemVisibleAsAction(menu, menuItemId, visible, isMajorItem, false);
	}

	/**
	 * Returns the requested visibility only when the item exists, so a missing item counts as
	 * hidden for callers that OR the results. Show-as-action is set only for visible items, with
	 * isMajorItem taking precedence over showAsAction; hidden items keep their previous setting.
	 */
	public boolean setItemVisibleAsAction(Menu menu, int menuItemId, boolean visible, boolean isMajorItem, boolean showAsAction) {
		MenuItem item = menu.findItem(menuItemId);
		if (item != null) {
			item.setVisible(visible);
			if (visible) {
				if (isMajorItem) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				} else if (showAsAction) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				} else {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
			}
			return visible;
		}
		return false;
	}

	/**
	 * Touches only top-level items; items inside submenus keep their own visibility.
	 */
	public void hideAllMenuItems(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			mi.setVisible(false);
		}
	}

    public void initialize(MainActivity act, MainNavigator listener) {
        this.activity = act;
        this.listener = listener;
    }

	/**
	 * With no database, an error message is shown on the root view and the menu is left unchanged.
	 * Otherwise, each call starts a new thread to load the menu state.
	 */
	public void prepareLogMenu(final Menu menu, final DatabaseWrapper db, final Activity activity, final Settings settings, final Geocache cache) {
		if (db == null) {
			ErrorReporter.showMessage(activity, getRootView(), R.string.error_db_open);
		} else {
			final Thread thread = new Thread(() -> loadMenuState(db, settings, activity, menu, cache));
			thread.start();
		}
	}

	/**
	 * Each visible pair is checked in array order, so hiding an item in one pair can keep a later
	 * pair that uses the same item from hiding its partner.
	 */
	public void hideRedundantNavigation(Menu menu) {
		// Pairs of items: the first one is hidden when both are visible
		int [] redundant = new int[] {
			R.id.menu_details_navigate, R.id.menu_map_navigate,
			R.id.menu_compass_restartnavigation,
			R.id.menu_details_navigate, R.id.menu_compass_restartnavigation,
			R.id.menu_map_navigate, R.id.menu_map_cancelnavigation,
			R.id.menu_compass_cancelnavigation
		};
		// Steps by two, so the array length must stay even or the last read goes past the end.
		for (int i = 0; i < redundant.length; i += 2) {
			MenuItem mi1 = menu.findItem(redundant[i]);
			MenuItem mi2 = menu.findItem(redundant[i + 1]);
			if (mi1 != null && mi2 != null) {
				if (mi1.isVisible() && mi2.isVisible()) {
					mi1.setVisible(false);
				}
			}
		}
	}

	/**
	 * Every item in the submenu gets exactly one of the two icons. If the checked id matches none,
	 * all of them show as unchecked. Every top-level item with menuId is handled, not just the
	 * first.
	 */
	public void checkSubMenuItem(@NonNull final Menu menu, final int menuId, final int checked) {
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.getItemId() == menuId) {
				final Menu subMenu = item.getSubMenu();
				if (subMenu != null) {
					for (int j = 0; j < subMenu.size(); j++) {
						final MenuItem subItem = subMenu.getItem(j);
						if (subItem.getItemId() == checked) {
							subItem.setIcon(R.drawable.icon_checked);
						} else {
							subItem.setIcon(R.drawable.icon_unchecked);
						}
					}
				}
			}
		}
	}

    public boolean shouldShowMenu() {
        return false;
    }

    /**
     * Returns 0 in every case; the pre- and post-execute hooks do nothing.
     */
    private static class DeleteLocalLogsTask extends BackgroundTask<Integer, Integer, Integer>
	{
        /**
         * Held weakly so a pending task does not keep a finished activity in memory.
         */
        private final WeakReference<Activity> activityRef;
        private final MainApplication application;
        private final DatabaseWrapper database;

        DeleteLocalLogsTask(
        	final MainApplication app,
            final DatabaseWrapper db,
            final Activity act)
        {
            application = app;
            database = db;
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Integer doInBackground(final Integer... params)
        {
            // If the activity has already been collected, the drafts are not touched at all,
            // because the activity is needed to report errors.
            final Activity activity = activityRef.get();
			if (activity != null)
			{
				try
				{
					LogEntry.commitDrafts(application, database);
				} catch (Exception e)
				{
					ErrorReporter.reportExceptionSimple(activity, e);
				}
			}
			return 0;
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
        }
    }

}
