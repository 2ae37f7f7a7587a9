/*
 * Keeps items of one type in ordered groups for an ExpandableListView and serves them through the
 * adapter and section-index callbacks. Subclasses supply a grouping key per item, header data for
 * each new group and the row views. The groups list keeps header order while itemsByKey maps each
 * key to that group's items, and every change must keep the two in step. A shared Calendar is both
 * scratch space for truncating timestamps and the source for date headers, so a key must be
 * computed just before its group is initialized.
 */
package app.cache.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Settings;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;

import com.velnefen.velnefen.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/** Common logic for expandable list views with two-level structure. */
public abstract class GroupedListAdapter<T> extends BaseExpandableListAdapter implements SectionIndexer
{
	protected Activity activity;
	private final ExpandableListView listView;
	protected DatabaseWrapper preferences;
	protected Settings cacheStore;
	private LayoutInflater inflater;
	private final int rowLayoutId;
	private int groupLayoutId;
	/**
	 * Header order as shown in the list; each entry's key must have a list in itemsByKey, because
	 * getChildrenCount and getGroupView look it up without a null check.
	 */
	ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
	/**
	 * Maps each key to that group's items in display order; the map's iteration order is not the
	 * group order, which matters for getAllItems and replaceEqualItem.
	 */
	private HashMap<Long, ArrayList<T>> itemsByKey = new HashMap<Long, ArrayList<T>>();
	/**
	 * Stays day unless chooseGranularity changes it before items are added.
	 */
	private Grouping grouping = Grouping.day;
	/**
	 * Shared mutable state: truncateToGranularity leaves the truncated time here and bindDateGroup
	 * reads it back to build labels.
	 */
	private Calendar calendar;
	private final String[] weekdayNames;
	private final String[] monthNames;
	/**
	 * Read as a distance unit selector: distanceBucket treats 0 as kilometres, 1 as miles and any
	 * other value as plain meters.
	 */
	private final int totalCount;

	protected GroupedListAdapter(Activity activity, ExpandableListView listView, DatabaseWrapper preferences,
			Settings cacheStore, LayoutInflater inflater, int rowLayoutId)
	{
		this.activity = activity;
		this.listView = listView;
		this.preferences = preferences;
		this.cacheStore = cacheStore;
		this.inflater = inflater;
		this.rowLayoutId = rowLayoutId;
		groupLayoutId = R.layout.expandable_list_group;
		calendar = Calendar.getInstance();
		weekdayNames = this.activity.getResources().getStringArray(R.array.array_weekdays);
		monthNames = this.activity.getResources().getStringArray(R.array.array_months);
		// Distance unit preference, read once at construction
		this.totalCount = cacheStore.getDistanceUnit();
	}

	private void setRowPadding(View v, int left, int top, int right, int bottom)
	{
		// Does nothing; row padding is left as laid out.
	}

	void setGroupLayout(int groupLayoutId)
	{
		this.groupLayoutId = groupLayoutId;
	}

	/**
	 * Groups appear in the order their first item is met, and items keep input order within a
	 * group. A new group is keyed and initialized before the item is added, so initGroup sees the
	 * calendar state groupKey left for that item. An exception from a subclass callback is logged
	 * and ends the loop, leaving already filed items in place.
	 */
	public void addAllItems(ArrayList<T> items)
	{
		try {
			for(int i = 0; i < items.size(); i++) {
				T item = items.get(i);
				long key = groupKey(item);
				ArrayList<T> keyItems = itemsByKey.get(key);
				if(keyItems == null) {
					keyItems = new ArrayList<T>();
					itemsByKey.put(key, keyItems);
					GroupInfo group = createGroup();
					group.key = key;
					initGroup(item, group);
					groups.add(group);
				}
				keyItems.add(item);
			}
		} catch(Exception e) {
			DebugLog.logException(this, e);
		}
	}

	/**
	 * Unlike addAllItems the item goes to the front of its group, while a new group is still
	 * appended after all existing groups.
	 */
	public void addItem(T item)
	{
		long key = groupKey(item);
		ArrayList<T> keyItems = itemsByKey.get(key);
		if(keyItems == null) {
			keyItems = new ArrayList<T>();
			itemsByKey.put(key, keyItems);
			GroupInfo group = createGroup();
			group.key = key;
			initGroup(item, group);
			groups.add(group);
		}
		keyItems.add(0, item);
	}

	// Adds an empty group unless one with the same key already exists
	void addGroup(GroupInfo group)
	{
		long key = group.key;
		// The group is stored as given: initGroup is not called, so its label and icon must
		// already be set, and getChildrenCount reports 0 until items arrive.
		if(itemsByKey.get(key) == null) {
			ArrayList<T> keyItems = new ArrayList<T>();
			itemsByKey.put(key, keyItems);
			groups.add(group);
		}
	}

	// Moves the items of each group with two or fewer items into the following group
	void mergeSmallGroups()
	{
		// Stops before the last group, which is never merged because nothing follows it. Example
		// with sizes [1, 2, 5]: the first group is removed and its item prepended to the next,
		// giving [3, 5]; i steps back so the new occupant of index 0 is checked again, and with 3
		// items it stays.
		for(int i = 0; i < groups.size() - 1; i++) {
			GroupInfo group = groups.get(i);
			ArrayList<T> keyItems = itemsByKey.get(group.key);
			if(keyItems != null && keyItems.size() <= 2) {
				itemsByKey.remove(group.key);
				groups.remove(i);
				// After the removal the following group has shifted into index i, so this is the
				// merge target; the loop bound guarantees one exists.
				GroupInfo nextGroup = groups.get(i);
				ArrayList<T> nextItems = itemsByKey.get(nextGroup.key);
				if(nextItems != null)
					nextItems.addAll(0, keyItems);
				i--;
			}
		}
	}

	/**
	 * Removes only the first equal item, searching groups in display order, and drops its group
	 * when that leaves it empty so groups and itemsByKey stay in step.
	 */
	public void removeItem(T item)
	{
		for(int i = 0; i < groups.size(); i++) {
			GroupInfo group = groups.get(i);
			ArrayList<T> keyItems = itemsByKey.get(group.key);
			if(keyItems != null) {
				for(int j = 0; j < keyItems.size(); j++) {
					T otherItem = keyItems.get(j);
					if(otherItem.equals(item)) {
						keyItems.remove(otherItem);
						if(keyItems.size() == 0) {
							itemsByKey.remove(group.key);
							groups.remove(i);
						}
						return;
					}
				}
			}
		}
	}

	public void removeById(int itemId)
	{
		for(int i = 0; i < groups.size(); i++) {
			GroupInfo group = groups.get(i);
			T item = (T) Integer.valueOf(itemId);
			ArrayList<T> keyItems = itemsByKey.get(group.key);
			if(keyItems != null) {
				for(int j = 0; j < keyItems.size(); j++) {
					T otherItem = keyItems.get(j);
					if(otherItem.equals(item)) {
						keyItems.remove(otherItem);
						if(keyItems.size() == 0) {
							itemsByKey.remove(group.key);
							groups.remove(i);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Swaps in the new instance for the first equal item found, visiting groups in map order;
	 * membership is not recomputed even if the new item's key would differ.
	 */
	public void replaceEqualItem(T item)
	{
		for(ArrayList<T> keyItems : itemsByKey.values())
			for(int i = 0; i < keyItems.size(); i++)
				if(keyItems.get(i).equals(item)) {
					keyItems.set(i, item);
					return;
				}
	}

	public void replaceChild(ExpandableListView.ExpandableListContextMenuInfo menuInfo, T item)
	{
		// Does nothing for a header position; the positions index the current groups list, so the
		// menu info must match the adapter's present state.
		if(ExpandableListView.getPackedPositionType(menuInfo.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
			int childPosition = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
			GroupInfo group = groups.get(groupPosition);
			ArrayList<T> keyItems = itemsByKey.get(group.key);
			if(keyItems != null)
				keyItems.set(childPosition, item);
		}
	}

	void replaceGroupItems(long groupKey, ArrayList<T> items)
	{
		// Keeps the same list object in the map; an empty items list leaves an empty group in
		// place rather than removing it.
		ArrayList<T> keyItems = itemsByKey.get(groupKey);
		if(keyItems != null) {
			keyItems.clear();
			keyItems.addAll(items);
		}
	}

	public T getItemFromMenu(MenuItem item)
	{
		ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		return getItemFromMenuInfo(menuInfo);
	}

	public T getItemFromMenuInfo(ExpandableListView.ExpandableListContextMenuInfo menuInfo)
	{
		// Returns null for a null menu info or for a group header, so callers must handle both.
		if(menuInfo != null) {
			if(ExpandableListView.getPackedPositionType(menuInfo.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				int parentPos = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
				int childPos = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
				return (T) getChild(parentPos, childPos);
			}
		}
		return null;
	}

	GroupInfo getGroupForMenu(ExpandableListView.ExpandableListContextMenuInfo menuInfo)
	{
		// Returns null when the position is a child row.
		if(ExpandableListView.getPackedPositionType(menuInfo.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
			GroupInfo group = groups.get(groupPosition);
			return group;
		}
		return null;
	}

	void invalidateList()
	{
		listView.invalidate();
	}

	/** Fills the container with horizontal rows of the given views, starting a new
	    row whenever the next view would not fit into the parent's measured width. */
	void layoutInRows(LinearLayout container, ArrayList<View> views, Context context)
	{
		container.removeAllViews();
		container.setOrientation(LinearLayout.VERTICAL);
		// The parent must already be measured; if its width is 0 every view lands in its own row.
		// Each view is measured unconstrained with measure(0, 0).
		int maxWidth = ((View) container.getParent()).getMeasuredWidth();
		LinearLayout row = null;
		int rowWidth = -1;
		for(int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			view.measure(0, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getMeasuredWidth(),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			view.measure(0, 0);
			// A rowWidth of -1 marks that no row exists yet. A view that would bring the row to or
			// past maxWidth starts a new row: with maxWidth 300 and widths 100, 150, 60, the first
			// row holds 100 and 150 (250), and 60 + 250 = 310 starts a second row.
			if(rowWidth == -1 || view.getMeasuredWidth() + rowWidth >= maxWidth) {
				if(row != null)
					container.addView(row);
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				rowWidth = 0;
			}
			row.addView(view, params);
			row.measure(0, 0);
			rowWidth += view.getMeasuredWidth();
		}
		// The last row is only added here, since other rows are added when the next one starts.
		if(row != null)
			container.addView(row);
	}

	// Determines the date grouping granularity from the time span and the number of items
	public void chooseGranularity(long earliest, long latest, int itemBound)
	{
		// Each check can override the one before, so year beats month and month beats hour; the
		// integer division gives items per unit. Example: 100 units and 40 items give 200 > 40, so
		// month, but not 200 > 1200, so no year; 1000 units and 10 items give year; 0 units with
		// 31 or more items give hour.
		int numUnits = DateUtils.elapsedUnits(earliest, latest);
		if((numUnits == 0 && itemBound > 30) || (numUnits > 0 && numUnits < 5 && itemBound / numUnits > 30))
			grouping = Grouping.hour;
		if(numUnits * 2 > itemBound)
			grouping = Grouping.month;
		if(numUnits * 2 > itemBound * 30)
			grouping = Grouping.year;
	}

	public ArrayList<T> getAllItems()
	{
		// Items come out group by group in map order, not in list order.
		ArrayList<T> items = new ArrayList<T>();
		for(ArrayList<T> keyItems : itemsByKey.values())
			items.addAll(keyItems);
		return items;
	}

	public int getItemCount()
	{
		int count = 0;
		for(ArrayList<T> keyItems : itemsByKey.values())
			count += keyItems.size();
		return count;
	}

	/* Protected abstract functions. */
	protected abstract GroupedListAdapter<T>.ChildViews createChildViews(View view);

	protected abstract void bindChild(GroupedListAdapter<T>.ChildViews viewHolder, T item);

	/**
	 * Equal keys put items into one group; the key is also the value bindDistanceGroup and
	 * bindCountGroup render.
	 */
	protected abstract long groupKey(T item);

	/**
	 * Called once per new group, right after groupKey for its first item.
	 */
	protected abstract void initGroup(T child, GroupInfo group);

	protected abstract class ChildViews
	{
	}

	/**
	 * key ties the header to its item list in itemsByKey; the other fields are filled by initGroup
	 * and shown by bindGroupHeader.
	 */
	protected class GroupInfo
	{
		public long key;
		public int iconRes;
		public String label;
		public String detail;
	}

	protected class GroupViews
	{
		ImageView expandIcon;
		public ImageView typeIcon;
		public TextView headerText;
		public TextView countText;
		public TextView detailsText;
	}

	protected void bindGroupHeader(GroupedListAdapter<T>.GroupViews groupViews, GroupedListAdapter<T>.GroupInfo group,
			boolean isExpanded, int groupCount)
	{
		groupViews.expandIcon.setImageResource(isExpanded ? R.drawable.icon_expanded : R.drawable.icon_collapsed);
		groupViews.typeIcon.setImageResource(group.iconRes);
		groupViews.headerText.setText(group.label);
		groupViews.countText.setText(String.valueOf(groupCount));
		groupViews.detailsText.setText(group.detail);
	}

	protected GroupedListAdapter<T>.GroupInfo createGroup()
	{
		return new GroupInfo();
	}

	protected GroupedListAdapter<T>.GroupViews createGroupViews(View pt)
	{
		GroupViews viewHolder = new GroupViews();
		viewHolder.expandIcon = (ImageView) pt.findViewById(R.id.image_expand);
		viewHolder.typeIcon = (ImageView) pt.findViewById(R.id.image_type);
		viewHolder.headerText = (TextView) pt.findViewById(R.id.text_header);
		viewHolder.countText = (TextView) pt.findViewById(R.id.text_count);
		viewHolder.detailsText = (TextView) pt.findViewById(R.id.text_details);
		return viewHolder;
	}

	/* BaseExpandableListAdapter implementation. */
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		GroupInfo group = groups.get(groupPosition);
		T item = itemsByKey.get(group.key).get(childPosition);
		return item;
	}

	/**
	 * Ids are positions within the group, so they shift when items are inserted or removed.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent)
	{
		GroupedListAdapter<T>.ChildViews viewHolder;
		// A recycled row already holds the view holder made for it, so view lookups happen only on
		// inflation.
		if(view == null) {
			view = inflater.inflate(rowLayoutId, null);
			viewHolder = createChildViews(view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (GroupedListAdapter<T>.ChildViews) view.getTag();
		}

		GroupInfo group = groups.get(groupPosition);
		ArrayList<T> items = itemsByKey.get(group.key);
		if(items != null) {
			T item = items.get(childPosition);
			bindChild(viewHolder, item);
			if(childPosition == items.size() - 1)
				setRowPadding(view, 10, 0, 0, 20);
			else
				setRowPadding(view, 10, 0, 0, 0);
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Throws if a group has no list in itemsByKey, so every path that adds or removes a group
		// must update both structures.
		return itemsByKey.get(groups.get(groupPosition).key).size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
	{
		GroupViews g;
		if(view == null) {
			view = inflater.inflate(groupLayoutId, null);
			g = createGroupViews(view);
			view.setTag(g);
		} else {
			g = (GroupViews) view.getTag();
		}
		GroupInfo group = groups.get(groupPosition);
		bindGroupHeader(g, group, isExpanded, itemsByKey.get(group.key).size());

		if(isExpanded)
			setRowPadding(view, 0, 0, 0, 0);
		else
			setRowPadding(view, 0, 0, 0, 20);
		return view;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public void onGroupCollapsed(int groupPosition)
	{
	}

	@Override
	public void onGroupExpanded(int groupPosition)
	{
	}

	/* Class functions implementing the SectionIndexer interface. */
	@Override
	public Object[] getSections()
	{
		return null;
	}

	@Override
	public int getPositionForSection(int section)
	{
		// Sections are group indexes; the flat position depends on which groups above the section
		// are expanded.
		long pos = ExpandableListView.getPackedPositionForGroup(section);
		return listView.getFlatListPosition(pos);
	}

	@Override
	public int getSectionForPosition(int flatPos)
	{
		// Maps a flat row, header or child, back to the index of its group.
		long pos = listView.getExpandableListPosition(flatPos);
		return ExpandableListView.getPackedPositionGroup(pos);
	}

	void bindCountGroup(GroupInfo group)
	{
		group.iconRes = R.drawable.icon_count;
		// Integer.MAX_VALUE marks the open-ended last band and is shown as ∞; any other key is
		// shown as an upper bound.
		if(group.key < Integer.MAX_VALUE)
			group.label = "< " + DateUtils.formatNumber(group.key);
		else
			group.label = "∞";
		group.detail = "";
	}

	protected void bindDateGroup(GroupInfo group)
	{
		// Reads the calendar as left by the latest truncateToGranularity call rather than
		// group.key, so it must directly follow groupKey for the group's first item.
		try {
			switch(grouping) {
				case hour:
					group.iconRes = R.drawable.icon_timer;
					group.label = DateUtils.formatTime(calendar.getTimeInMillis());
					group.detail = "";
					break;
				case day:
					group.iconRes = R.drawable.icon_calendar;
					group.label = DateUtils.formatDate(calendar.getTimeInMillis());
					// DAY_OF_WEEK runs from 1 for Sunday to 7, hence the minus one to index the
					// weekday names; MONTH is already zero-based.
					group.detail = weekdayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
					break;
				case month:
					group.iconRes = R.drawable.icon_calendar;
					group.label = monthNames[calendar.get(Calendar.MONTH)];
					group.detail = String.valueOf(calendar.get(Calendar.YEAR));
					break;
				case year:
					group.iconRes = R.drawable.icon_calendar;
					group.label = String.valueOf(calendar.get(Calendar.YEAR));
					group.detail = "";
					break;
			}
		} catch(Exception e) {
			// Any exception, such as an index outside the name arrays, keeps whatever icon and
			// detail were already set and only replaces the label.
			group.label = "Invalid date";
		}
	}

	void bindDistanceGroup(GroupInfo group)
	{
		// Labels the band by its upper bound in meters, formatted in the unit held by totalCount;
		// the MAX_VALUE key from distanceBucket becomes ∞.
		group.iconRes = R.drawable.icon_distance;
		if(group.key < Integer.MAX_VALUE)
			group.label = "< " + DateUtils.formatDistance(group.key, totalCount);
		else
			group.label = "∞";
		group.detail = "";
	}

	/** Truncates a timestamp to the current grouping granularity. */
	protected long truncateToGranularity(long time)
	{
		// Mutates the shared calendar and leaves it at the result, which bindDateGroup reads
		// later. Example with day grouping: 14:37:12.500 on a date becomes 00:00:00.000 on that
		// date, so all times of one day share a key.
		calendar.setTimeInMillis(time);
		switch(grouping) {
			case hour:
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				break;
			case day:
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				break;
			case month:
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				break;
			case year:
				calendar.set(Calendar.MONTH, 0);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				break;
		}
		return calendar.getTimeInMillis();
	}

	/** Bucket a distance value to a grouping key. Chooses bucket size
	    based on the magnitude of the distance so that nearby caches
	    are grouped finely while distant caches collapse into wide bands. */
	long distanceBucket(long meters)
	{
		// The fallback of 1 applies to any unit value other than 0 or 1, making the steps plain
		// meters.
		double unitsPerKm = 1;
		switch(totalCount) {
			case 0:
				unitsPerKm = 1000; // Kilometers
				break;

			case 1:
				unitsPerKm = 1609.344; // Miles
				break;
		}
		double dist = (double) meters / unitsPerKm;
		double step;

		// step is the upper bound of the band the distance falls in, so a band runs from the
		// previous step up to but not including this one. Example in kilometres: 2500 m gives 2.5,
		// step 3, key 3000; in miles 2500 m is about 1.55, step 2, key 3218 after the cast
		// truncates 3218.688.
		if(dist < 1)
			step = 1;
		else if(dist < 2)
			step = 2;
		else if(dist < 3)
			step = 3;
		else if(dist < 4)
			step = 4;
		else if(dist < 5)
			step = 5;
		else if(dist < 7)
			step = 7;
		else if(dist < 10)
			step = 10;
		else if(dist < 50)
			step = 50;
		else if(dist < 100)
			step = 100;
		else if(dist < 500)
			step = 500;
		else if(dist < 1000)
			step = 1000;
		else if(dist < 5000)
			step = 5000;
		else if(dist < 10000)
			step = 10000;
		else if(dist < 50000)
			step = 50000;
		else
			return Integer.MAX_VALUE;

		// Converting back to meters keeps all keys on one scale for bindDistanceGroup; 50000 units
		// or more return Integer.MAX_VALUE instead.
		return (long) (step * unitsPerKm);
	}

	/** Returns the smallest step of a fixed scale (2, 5, 10, 25, ... 100000) that is
	    greater than the given value, or Integer.MAX_VALUE beyond that scale. */
	long niceStep(long value)
	{
		// Each bound is strict: 2 gives 5 and 30 gives 50.
		if(value < 2)
			return 2;
		if(value < 5)
			return 5;
		if(value < 10)
			return 10;
		if(value < 25)
			return 25;
		if(value < 50)
			return 50;
		if(value < 100)
			return 100;
		if(value < 250)
			return 250;
		if(value < 500)
			return 500;
		if(value < 1000)
			return 1000;
		if(value < 2000)
			return 2000;
		if(value < 5000)
			return 5000;
		if(value < 10000)
			return 10000;
		if(value < 25000)
			return 25000;
		if(value < 50000)
			return 50000;
		if(value < 100000)
			return 100000;
		return Integer.MAX_VALUE;
	}

	// Controls the current date grouping granularity
	protected enum Grouping
	{
		/**
		 * chooseGranularity sets it and truncateToGranularity and bindDateGroup both switch on it
		 * without a default, so a new constant needs a case in each.
		 */
		hour, day, month, year
	}
}
