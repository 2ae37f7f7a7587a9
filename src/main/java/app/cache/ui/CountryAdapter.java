package app.cache.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Country;
import app.cache.model.Settings;
import app.cache.model.State;

import com.velnefen.velnefen.R;

import java.util.ArrayList;

/**
 * An adapter for lists of states, grouped by country.
 */
public class CountryAdapter extends GroupedListAdapter<State> {
	/**
	 * Constructor
	 * 
	 * @param activity
	 *            The activity used to describe lists on this screen
	 * @param list
	 *            The ListView used to show lists on this screen
	 * @param database
	 *            The cache database
	 * @param preferences
	 *            The settings
	 * @param inflater
	 *            The layout inflater for this screen
	 * @param countries
	 *            the list of countries
	 * @param states
	 *            the list of states
	 */
	public CountryAdapter(Activity activity, ExpandableListView list,
						  DatabaseWrapper database, Settings preferences, LayoutInflater inflater,
						  ArrayList<Country> countries, ArrayList<State> states) {
		// The base class is given the state row layout for children; the country header layout is
		// set separately just below.
		super(activity, list, database, preferences, inflater,
				R.layout.state_row);
		setGroupLayout(R.layout.country_group);
		// Countries are registered as groups up front, keyed by country id, the same key
		// getGroupKey returns for a state. The country list therefore decides which groups exist
		// before any state is added.
		for (Country country : countries) {
			CacheItem group = new CacheItem();
			group.key = country.getCountryId();
			group.cache = country;
			addGroup(group);
		}
		// Must run after the groups are registered so each state's country id meets an existing
		// group.
		addAllItems(states);
	}

	@Override
	protected void bindGroupHeader(GroupViews tag, GroupInfo group,
								   boolean expanded, int childCount) {
		// The casts hold because every group view comes from createGroupViews and every group is a
		// CacheItem.
		CacheHolder holder = (CacheHolder) tag;
		Country country = ((CacheItem) group).cache;
		holder.expandIcon.setImageResource(expanded ? R.drawable.icon_expanded
				: R.drawable.icon_collapsed);
		holder.flagImage.setImageDrawable(country.getFlag(activity));
		holder.nameText.setText(country.getName());
		// childCount is the number of states listed under this country. The counts below come from
		// the country itself, so the two can differ.
		holder.countText.setText(String.valueOf(childCount));
		holder.cacheCountText.setText(String.valueOf(country.getCacheCount()));
		holder.foundCountText.setText(String.valueOf(country.getFoundCount()));
		holder.userCountText.setText(String.valueOf(country.getPendingCount()));

	}

	/**
	 * Called for a group the base class creates for a state. It stores the state's country so the
	 * header can show it.
	 */
	@Override
	protected void initGroup(State child, GroupInfo group) {
		((CacheItem) group).cache = child.getCountry();
	}

	/**
	 * Get the country of a group
	 * 
	 * @param groupPosition
	 *            the group-position
	 * @return the country of the group
	 */
	public Country getCacheForGroup(int groupPosition) {
		return ((CacheItem)getGroup(groupPosition)).cache;
	}

	@Override
	protected long groupKey(State child) {
		return child.getCountry().getCountryId();
	}

	/**
	 * Get the selected country from context menu info
	 * 
	 * @param menuInfo
	 *            the info of the context menu
	 * @return the country, null if not available
	 */
	public Country getCacheFromContextInfo(
			ExpandableListView.ExpandableListContextMenuInfo menuInfo) {
		// Null when the menu was not opened on a group header.
		CacheItem group = (CacheItem) super.getGroupForMenu(menuInfo);
		return group == null ? null : group.cache;
	}

	/**
	 * Get the selected country from context menu selection
	 * 
	 * @param item
	 *            the menu item the user selected
	 * @return the country, null if not found
	 */
	public Country getCacheFromMenuItem(MenuItem item) {
		// The cast assumes the menu was opened from an ExpandableListView.
		return getCacheFromContextInfo((ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo());
	}

	@Override
	protected void bindChild(ChildViews tag, State child) {
		CountryHolder holder = (CountryHolder) tag;
		// A state row shows the flag of its country, not one of its own.
		holder.flagImage.setImageDrawable(child.getCountry().getFlag(activity));
		holder.nameText.setText(child.getName());
		holder.cacheCountText.setText(String.valueOf(child.getCacheCount()));
		holder.foundCountText
				.setText(String.valueOf(child.getFoundCacheCount()));
		holder.userCountText.setText(String.valueOf(child.getPendingCount()));
	}

	@Override
	protected ChildViews createChildViews(View view) {
		CountryHolder holder = new CountryHolder();
		holder.flagImage = (ImageView) view.findViewById(R.id.image_flag);
		holder.nameText = (TextView) view.findViewById(R.id.text_name);
		holder.cacheCountText = (TextView) view
				.findViewById(R.id.text_cachecount);
		holder.foundCountText = (TextView) view
				.findViewById(R.id.text_foundcount);
		holder.userCountText = (TextView) view.findViewById(R.id.text_usercount);
		return holder;
	}

	@Override
	protected GroupInfo createGroup() {
		return new CacheItem();
	}

	@Override
	protected GroupViews createGroupViews(View view) {
		CacheHolder groupview = new CacheHolder();
		groupview.expandIcon = (ImageView) view.findViewById(R.id.image_expand);
		groupview.flagImage = (ImageView) view.findViewById(R.id.image_flag);
		groupview.nameText = (TextView) view.findViewById(R.id.text_name);
		groupview.countText = (TextView) view.findViewById(R.id.text_count);
		groupview.cacheCountText = (TextView) view
				.findViewById(R.id.text_cachecount);
		groupview.foundCountText = (TextView) view
				.findViewById(R.id.text_foundcount);
		groupview.userCountText = (TextView) view
				.findViewById(R.id.text_usercount);
		return groupview;
	}

	/**
	 * Group entry; the field named cache holds the country shown in the header.
	 */
	protected class CacheItem extends GroupedListAdapter<State>.GroupInfo {
		public Country cache;
	}

	/**
	 * Layout for list items
	 * 
	 */
	private class CountryHolder extends ChildViews {
		public ImageView flagImage;
		public TextView nameText;
		TextView cacheCountText;
		TextView foundCountText;
		TextView userCountText;
	}

	/**
	 * Layout for groups
	 * 
	 */
	private class CacheHolder extends GroupViews {
		public ImageView flagImage;
		public TextView nameText;
		TextView cacheCountText;
		TextView foundCountText;
		TextView userCountText;
	}

}
