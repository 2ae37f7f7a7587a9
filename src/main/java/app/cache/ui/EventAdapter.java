package app.cache.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Event;
import app.cache.model.Settings;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;

import com.velnefen.velnefen.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An adapter for Event lists
 */
public class EventAdapter extends GroupedListAdapter<Event> {
	/**
	 * enumeration for event-sort-order
	 * 
	 */
	public enum EventSort {
		Date
	}

	private final EventSort sortOrder;

	private static final ExecutorService DETAILS_LOADER = Executors.newSingleThreadExecutor();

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
	 * @param events
	 *            The list of events
	 * @param sort
	 *            The sort order
	 */
	public EventAdapter(Activity activity, ExpandableListView list,
						DatabaseWrapper database, Settings preferences, LayoutInflater inflater,
						ArrayList<Event> events, EventSort sort) {
		super(activity, list, database, preferences, inflater,
				R.layout.event_row);
		sortOrder = sort;
		// Granularity is taken from the dates at both ends of the list, so the list should already
		// be in date order. With fewer than two events no granularity is chosen here.
		if (events.size() >= 2) {
			switch (sortOrder) {
				case Date:
					chooseGranularity(
							events.get(events.size() - 1).getDate(),
							events.get(0).getDate(), events.size());
					break;
			}
		}
		addAllItems(events);

	}

	@Override
	protected void initGroup(Event child, GroupInfo group) {
		switch (sortOrder) {
			case Date:
				super.bindDateGroup(group);
				break;
		}
	}

	@Override
	protected long groupKey(Event child) {
		switch (sortOrder) {
			case Date:
				return truncateToGranularity(child.getDate());
		}
		// Fallback key; every event given key 0 lands in one shared group.
		return 0;
	}

	@Override
	@SuppressLint("SetTextI18n")
	protected void bindChild(ChildViews tag, Event child) {
		final ChildViews fTag = tag;
		final Event fChild = child;
		((EventHolder) tag).boundEvent = child;
		// The details are read through the settings and can raise DatabaseUnavailableException, so
		// they are loaded on a shared background thread rather than the UI thread.
		DETAILS_LOADER.execute(() -> loadEventDetails(fChild, fTag));
	}

	// Loads the details off the UI thread, then fills the row on the UI thread
	private void loadEventDetails(Event child, ChildViews tag) {
		try {
			String details = child.getText(preferences);
            // Views may only be changed on the UI thread, so the row is filled from there.
            activity.runOnUiThread(() -> updateEventRow(tag, child, details));
		} catch (DatabaseUnavailableException e) {
			// When the database is unavailable the row is left unfilled.
			DebugLog.logException(this, e);
		}
	}

	private void updateEventRow(ChildViews tag, Event child, String details) {
		EventHolder holder = (EventHolder) tag;
		if (holder.boundEvent != child) {
			return;
		}

		holder.typeImage.setImageResource(child.getType().getIconRes());
		holder.dateText.setText(DateUtils.formatDateTime(child.getDate()));
		// The label joins the type name and the number label; the SetTextI18n suppression above
		// covers this concatenation.
		holder.textText.setText(activity.getText(child.getType()
				.getTitleRes())
				+ child.getNumberLabel());
        // Empty details hide the line entirely instead of leaving a blank gap.
        if (details.length() > 0) {
			holder.detailsText.setText(details);
			holder.detailsText.setVisibility(View.VISIBLE);
		} else {
			holder.detailsText.setVisibility(View.GONE);
		}
	}

	@Override
	protected ChildViews createChildViews(View view) {
		EventHolder holder = new EventHolder();
		holder.typeImage = (ImageView) view.findViewById(R.id.image_type);
		holder.dateText = (TextView) view.findViewById(R.id.text_date);
		holder.textText = (TextView) view.findViewById(R.id.text_text);
		holder.detailsText = (TextView) view.findViewById(R.id.text_details);
		return holder;
	}

	private class EventHolder extends ChildViews {
		public ImageView typeImage;
		public TextView dateText;
		public TextView textText;
		public TextView detailsText;
		public Event boundEvent;
	}

}
