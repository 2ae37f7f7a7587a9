/*
 * Shows stored queries in an expandable list and lets the user edit or run a query, or open its
 * results, from the rows and their context menus. On load, deliver passes an optional "search"
 * value to runSearch. runSearch sets searchState and starts LoadQueriesTask, which fills the list
 * in the background and then installs a fresh QueryAdapter on the UI thread. searchState is shared
 * by these tasks and by onPrepareOptionsMenu, which checks the submenu item stored in it. The
 * fragment also observes the app's friend store: on a ValueState change it reloads the affected
 * queries on a worker thread and applies them to the adapter on the UI thread.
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

import app.cache.db.DatabaseUnavailableException;
import app.cache.model.Query;
import app.cache.model.QueryFilter;
import app.cache.model2.MailListener;
import app.cache.ui.QueryAdapter;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;
import app.state.ChangeTracker;
import app.state.ValueState;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.dialogs.QueryEditDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class QueryListFragment extends BaseExpandableListFragment implements MailListener, Observer
{
	/**
	 * Unknown is the default and means no list is loaded; runSearch maps only the key "all" to
	 * All.
	 */
	private enum SearchScope
	{
		Unknown,
		All
	}
	
	/**
	 * State for the current search, written by runSearch and by LoadQueriesTask's background step
	 * and read by onPostExecute and onPrepareOptionsMenu.
	 */
	private static class SearchState
	{
		private SearchScope scope;
		private String title;
		/**
		 * Options-menu item to show as checked; it is set to 0 when the scope matched nothing.
		 */
		private int menuId;
		/**
		 * Replaced by the loaded list for All, or cleared in place for any other scope;
		 * onPostExecute hands this list to the new adapter.
		 */
		private ArrayList<Query> queries;
		
		SearchState()
		{
			scope = SearchScope.Unknown;
			queries = new ArrayList<>();
		}
	}
	
	private final SearchState searchState = new SearchState();
	
	/**
	 * Starts one query through the service; it holds the fragment only weakly, so a pending task
	 * does not keep a destroyed fragment alive.
	 */
	private static class RunQueryTask extends BackgroundTask<Query, Integer, Integer>
	{
		WeakReference<QueryListFragment> fragmentRef;
		
		RunQueryTask(final QueryListFragment fragment)
		{
			this.fragmentRef = new WeakReference<>(fragment);
		}
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected Integer doInBackground(Query... params)
		{
			final QueryListFragment fragment = fragmentRef.get();
			
			// The result is always 0 and onPostExecute ignores it, so an early return here just
			// skips the run.
			if(fragment == null || fragment.isUnavailable()) return 0;
			
			try
			{
				// Only the first parameter is used; any extra queries passed in are ignored.
				fragment.getService().startQuery(params[0]);
			}
			catch(Exception e)
			{
				// Failures are reported rather than rethrown, so a failed run leaves the UI as it
				// was.
				ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
		}
	}
	
	/**
	 * Loads the list for searchState.scope off the UI thread, then rebuilds the adapter and the
	 * header labels on it.
	 */
	private static class LoadQueriesTask extends BackgroundTask<Void, Void, Boolean>
	{
		WeakReference<QueryListFragment> fragmentRef;
		
		LoadQueriesTask(final QueryListFragment fragment)
		{
			this.fragmentRef = new WeakReference<>(fragment);
		}
		
		@Override
		protected void onPreExecute()
		{
			final QueryListFragment fragment = fragmentRef.get();
			
			if(fragment != null)
			{
				// Shows the "searching database" status while the load runs; onDeactivated in
				// onPostExecute ends that state.
				fragment.onItemPositionChanged(R.string.info_searchingdb);
			}
		}
		
		@Override
		protected Boolean doInBackground(final Void... params)
		{
			final QueryListFragment fragment = fragmentRef.get();
			
			if(fragment == null || fragment.isUnavailable()) return false;
			
			try
			{
				switch(fragment.searchState.scope)
				{
					case All:
					{
						fragment.searchState.queries = Query.loadAll(fragment.database);
						fragment.searchState.menuId = R.id.menu_list_search_queries_all;
						
						break;
					}
					default:
					{
						// Any scope other than All empties the list, so the next adapter shows no
						// rows and the count reads 0.
						fragment.searchState.queries.clear();
						fragment.searchState.menuId = 0;
						
						break;
					}
				}
				
				if(fragment.getMainActivity() != null)
				{
					// Makes the menu be rebuilt, so onPrepareOptionsMenu checks the item for the
					// new menuId.
					fragment.getMainActivity().invalidateOptionsMenu();
				}
				
				return true;
			}
			catch(Exception e)
			{
				ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
			}
			
			// Reached only after an exception was reported; false stops onPostExecute from
			// replacing the adapter.
			return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean result)
		{
			final QueryListFragment fragment = fragmentRef.get();
			
			if(fragment == null || fragment.getView() == null) return;
			
			final ExpandableListView list = fragment.getListView();
			
			// The adapter is swapped only when the load succeeded and the fragment is still
			// attached with a list; otherwise the old rows stay on screen.
			if(result && !fragment.isUnavailable() && fragment.hasView() && fragment.getMainActivity() != null && list != null)
			{
				QueryAdapter adapter = new QueryAdapter(fragment.getMainActivity(), list, fragment.app, fragment.database, fragment.settings, fragment.getMainActivity().getLayoutInflater(), fragment.searchState.queries);
				
				((TextView)fragment.getViewById(R.id.label_header)).setText(fragment.searchState.title);
				((TextView)fragment.getViewById(R.id.label_count)).setText(fragment.settings.formatCount(fragment.searchState.queries.size()));
				
				fragment.getView().invalidate();
				fragment.setListAdapter(adapter);
			}
			
			// Runs after a failed load too, so the searching state always ends once the view still
			// exists.
			fragment.onDeactivated();
		}
	}
	
	/**
	 * Does nothing until the view exists; with null extras or no "search" key, runSearch falls
	 * back to the stored preference.
	 */
	@Override
	public void deliver(final Bundle extras)
	{
		if(!isViewCreated()) return;
		
		String search = null;
		
		if(extras != null)
		{
			search = extras.getString("search");
		}
		
		runSearch(search);
	}
	
	@Override
	public void doActivate()
	{
		super.doActivate();
		
	}
	
	@Override
	public void doDeactivate()
	{
		super.doDeactivate();
	}
	
	/**
	 * Child rows hold QueryFilter items; a tap opens the edit dialog for the filter's parent query
	 * and always consumes the click.
	 */
	private boolean onChildClick2(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id)
	{
		final QueryAdapter adapter = (QueryAdapter)getListAdapter();
		final QueryFilter filter = (QueryFilter)adapter.getChild(groupPosition, childPosition);
		final Query item = filter.getGroup();
		final QueryEditDialog dialog = new QueryEditDialog();
		
		dialog.initialize(getMainActivity(), item, false, false);
		
		return true;
	}
	
	@Override
	public void onActivityCreated(@NonNull final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		if(getView() == null) return;
		
		final ExpandableListView list = getListView();
		
		if(list == null) return;
		
		// The child-click listener and context-menu setup must run before deliver, so the first
		// list is interactive once it appears.
		list.setOnChildClickListener((parent, v, groupPosition, childPosition, id)->onChildClick2(parent, v, groupPosition, childPosition, id));
		registerForContextMenu(list);
		list.setOnCreateContextMenuListener((menu, v, menuInfo)->populateContextMenu(menu, v, menuInfo));
		
		// Starts the first load using the fragment arguments.
		deliver(getArguments());
	}
	
	/**
	 * A query row gets a menu headed by its name; otherwise, if the row is a filter, the menu is
	 * headed by the filter's name. Both get the same four items, and onContextItemSelected
	 * resolves a filter to its parent query.
	 */
	private void populateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		final QueryAdapter adapter = (QueryAdapter)getListAdapter();
		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
		final Query item = adapter.getQueryAt(info);
		
		if(item != null)
		{
			menu.setHeaderIcon(R.drawable.icon_query);
			menu.setHeaderTitle(item.getName());
			
			// setGroupDividerEnabled exists only from API 28, so older devices show the two groups
			// without a divider.
			if(Build.VERSION.SDK_INT >= 28)
			{
				menu.setGroupDividerEnabled(true);
			}
			
			// Item ids 15 to 18 are the ones matched in onContextItemSelected; group 1 holds edit
			// and run, group 2 the two result views, and the order argument sets display order 1
			// to 4.
			menu.add(1, 15, 1, getString(R.string.menu_list_query_edit)).setIcon(R.drawable.icon_query);
			menu.add(1, 16, 2, getString(R.string.menu_list_query_run)).setIcon(R.drawable.icon_query);
			menu.add(2, 18, 3, getString(R.string.menu_list_query_result_by_cache)).setIcon(R.drawable.icon_query);
			menu.add(2, 17, 4, getString(R.string.menu_list_query_result_by_log)).setIcon(R.drawable.icon_query);
		}
		else
		{
			final QueryFilter filter = ((QueryAdapter)getListAdapter()).getItemFromMenuInfo(info);
			
			if(filter != null)
			{
				menu.setHeaderIcon(R.drawable.icon_queryfilter);
				menu.setHeaderTitle(filter.getName());
				
				if(Build.VERSION.SDK_INT >= 28)
				{
					menu.setGroupDividerEnabled(true);
				}
				
				menu.add(1, 15, 1, getString(R.string.menu_list_query_edit)).setIcon(R.drawable.icon_query);
				menu.add(1, 16, 2, getString(R.string.menu_list_query_run)).setIcon(R.drawable.icon_query);
				menu.add(2, 18, 3, getString(R.string.menu_list_query_result_by_cache)).setIcon(R.drawable.icon_query);
				menu.add(2, 17, 4, getString(R.string.menu_list_query_result_by_log)).setIcon(R.drawable.icon_query);
			}
		}
	}
	
	/**
	 * Resolves the menu target to a query, taking a filter's parent query when the row is a
	 * filter, then dispatches on the item id.
	 */
	@Override
	public boolean onContextItemSelected(@NonNull final MenuItem item)
	{
		if(isViewCreated() && isReady())
		{
			Query query = ((QueryAdapter)getListAdapter()).getMenuQuery(item);
			
			if(query == null)
			{
				QueryFilter filter = ((QueryAdapter)getListAdapter()).getItemFromMenu(item);
				
				if(filter != null)
				{
					query = filter.getGroup();
				}
			}
			
			if(query != null)
			{
				switch(item.getItemId())
				{
					case 14:
					{
						toolbarHelper.showQueryList();
						return true;
					}
					case 15:
					{
						final QueryEditDialog dialog = new QueryEditDialog();
						dialog.initialize(getMainActivity(), query, false, false);
						
						return true;
					}
					case 16:
					{
						// When the app reports that queries are blocked, the selection is consumed
						// without starting a run.
						if(app.isQueryBlocked(getMainActivity()))
						{
							return true;
						}
						
						new QueryListFragment.RunQueryTask(this).execute(getMainActivity(), query);
						
						return true;
					}
					case 17:
					{
						toolbarHelper.showLogQueryResults(query);
						
						return true;
					}
					case 18:
					{
						toolbarHelper.showQueryResultCaches(query);
						
						return true;
					}
				}
			}
		}
		
		// Reached when the fragment isn't ready, no query was resolved, or the id matched no case.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * The parameter is a search key, not a sort order. A null key reads the "search_query"
	 * preference, which defaults to "all", and a non-null key is saved there. Only "all" starts a
	 * load; any other key sets Unknown and returns, so the current list stays on screen.
	 */
	private void runSearch(String sortby)
	{
		if(sortby == null)
		{
			sortby = settings.getStringPref("search_query", "all");
		}
		else
		{
			settings.setStringPref("search_query", sortby);
		}
		
		if(sortby.equals("all"))
		{
			searchState.title = getString(R.string.menu_list_search_queries_all);
			searchState.scope = SearchScope.All;
			// Builds the header as the select-queries label, " - ", then the all-queries label.
			searchState.title = getString(R.string.menu_list_select_queries) + " - " + searchState.title;
			
			new QueryListFragment.LoadQueriesTask(this).execute(getMainActivity());
			
			return;
		}
		else
		{
			searchState.scope = SearchScope.Unknown;
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Paired with deleteObserver in onDestroy, so updates stop reaching the fragment once it
		// is destroyed.
		app.getFriendStore().addObserver(this);
	}
	
	@Override
	public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater menuInflater)
	{
		super.onCreateOptionsMenu(menu, menuInflater);
	}
	
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup container, @NonNull final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.expandable_list, container, false);
	}
	
	@Override
	public void onDestroy()
	{
		app.getFriendStore().deleteObserver(this);
		
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item)
	{
		if(isViewCreated() && isReady())
		{
			final int itemId = item.getItemId();
			
			// The parent search item only opens its submenu, so it is consumed with no action.
			if(itemId == R.id.menu_list_search_queries)
			{
				return true;
			}
			else if(itemId == R.id.menu_list_search_queries_all)
			{
				runSearch("all");
				
				return true;
			}
			else if(itemId == R.id.menu_list_query_create)
			{
				// Creating a query needs a synced session; returning false leaves the selection
				// unhandled.
				if(!app.isSessionSynced())
				{
					return false;
				}
				
				final QueryEditDialog dialog = new QueryEditDialog();
				dialog.initialize(getMainActivity(), null, true, false);
				
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onPrepareOptionsMenu(@NonNull final Menu menu)
	{
		// Search and create items are set up only while the list tab is shown; menuId 0 leaves no
		// search item checked.
		if(isReady() && navigator != null && navigator.isListTab() && menuHandler != null)
		{
			prepareMenuItems(menu, R.id.menu_list_select, true, true);
			prepareMenuItems(menu, R.id.menu_list_search_queries, true, true);
			prepareMenuItems(menu, R.id.menu_list_query_create, true, true);
			
			menuHandler.checkSubMenuItem(menu, R.id.menu_list_select, R.id.menu_list_select_queries);
			menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_queries, this.searchState.menuId);
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void update(final Observable observable, final Object data)
	{
		final Activity activity = getMainActivity();
		
		// Notifications from anything other than a ValueState, or arriving after the view or
		// activity is gone, are ignored.
		if(observable == null || isUnavailable() || getView() == null || activity == null || !(observable instanceof ValueState)) return;
		
		final ValueState changedState = (ValueState)observable;
		
		activity.runOnUiThread(new ChangeTracker.ChangeTask(changedState)
		{
			private void applyChanges(final ArrayList<Query> tempQueries, final QueryAdapter adapter, final ValueState state)
			{
				if(isUnavailable() || !hasView()) return;
				
				// tempQueries was built with one entry per change in snapshot order, so index i
				// pairs each change with its loaded query.
				for(int i = 0; i < this.snapshot.size(); i++)
				{
					final ChangeTracker.Change change = this.snapshot.get(i);
					final Query query = tempQueries.get(i);
					
					if(change.isInsert())
					{
						// Inserts and deletes reload the whole list from the stored search
						// preference, once for each such change.
						deliver(null);
					}
					else if(change.isUpdate())
					{
						if(query != null)
						{
							adapter.selectQuery(query);
						}
					}
					else if(change.isDelete())
					{
						deliver(null);
					}
				}
				
				// The state's current value is also pushed into the adapter, in addition to the
				// per-change updates.
				final Query query = state.getValue();
				
				if(query != null)
				{
					adapter.updateQuery(query, false);
				}
				
				adapter.notifyDataSetChanged();
				
				((TextView)getViewById(R.id.label_count)).setText(settings.formatCount(adapter.getItemCount()));
			}
			
			// Loads the changed queries off the UI thread, then applies them on it
			private void loadChanges(final QueryAdapter adapter, final ValueState state)
			{
				final Activity mainActivity = getMainActivity();
				
				if(mainActivity == null) return;
				
				try
				{
					final ArrayList<Query> tempQueries = new ArrayList<>();
					
					for(final ChangeTracker.Change change : this.snapshot)
					{
						// Each change's position is used as the id to load; updates with no
						// matching query are skipped in applyChanges.
						tempQueries.add(Query.loadById(database, change.getPosition()));
					}
					
					mainActivity.runOnUiThread(()->applyChanges(tempQueries, adapter, state));
				}
				catch(final DatabaseUnavailableException e)
				{
					ErrorReporter.reportException(mainActivity, app, e);
				}
			}
			
			@Override
			public final void run()
			{
				// Checks run on the UI thread, then the database reads move to a new thread, and
				// applyChanges posts the result back.
				if(isUnavailable() || !hasView()) return;
				
				final QueryAdapter adapter = (QueryAdapter)getListAdapter();
				
				if(adapter == null) return;
				
				final ValueState state = (ValueState)this.owner;
				
				// A suspended state produces no refresh.
				if(state.isSuspended()) return;
				
				new Thread(()->loadChanges(adapter, state)).start();
			}
		});
	}
	
	@Override
	public void notifyStatus(final boolean ready)
	{
		
	}
}
