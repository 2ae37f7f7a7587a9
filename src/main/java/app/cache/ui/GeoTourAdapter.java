package app.cache.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Country;
import app.cache.model.Geotour;
import app.cache.model.Settings;

import com.velnefen.velnefen.R;

import java.util.ArrayList;

/**
 * An adapter for lists of geotours, with group configured by sort-order
 */
public class GeoTourAdapter extends GroupedListAdapter<Geotour> {
	/**
	 * enumeration for geotour-sort-order
	 * 
	 */
	public enum GeoTourSort {
		Distance, Date
	}

	private final GeoTourSort sortOrder;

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
	 * @param geotours
	 *            The list of geotours
	 * @param sort
	 *            The sort order
	 */
	public GeoTourAdapter(Activity activity, ExpandableListView list,
						  DatabaseWrapper database, Settings preferences, LayoutInflater inflater,
						  ArrayList<Geotour> geotours, GeoTourSort sort) {
		super(activity, list, database, preferences, inflater,
				R.layout.geotour_row);
		sortOrder = sort;
		if (geotours.size() >= 2) {
			switch (sortOrder) {
			case Distance:
				break;
			case Date:
				break;
			}
		}
		addAllItems(geotours);
		// Runs only after all tours are added, once every distance group's size is known.
		if (sort == GeoTourSort.Distance) {
			mergeSmallGroups();
		}
	}

	@Override
	protected void initGroup(Geotour child, GroupInfo group) {
		// With Date sort no header data is set here and getGroupKey returns 0, so all tours share
		// one group.
		switch (sortOrder) {
		case Distance:
			super.bindDistanceGroup(group);
			break;
		}
	}

	@Override
	protected long groupKey(Geotour child) {
		switch (sortOrder) {
		case Distance:
			// Tours whose distances fall in the same bucket share a group.
			return distanceBucket(child.getDistance());
		}
		return 0;
	}

	@Override
	protected void bindChild(ChildViews tag, Geotour child) {
		GeoTourHolder holder = (GeoTourHolder) tag;
		Country country = child.getCountry();
		// Tours without a country show the generic tour icon instead of a flag.
		if (country != null) {
			holder.flagImage.setImageDrawable(country.getFlag(activity));
		} else {
			holder.flagImage.setImageResource(R.drawable.icon_geotour);
		}
		String name = child.getName2();
		// A null name shows as an empty string.
		holder.nameText.setText(name == null ? "" : name);
		holder.cacheCountText.setText(String.valueOf(child.getGeocacheCount()));
		holder.favoritePointsText.setText(String.valueOf(child.getFavoritePoints()));
	}

	@Override
	protected ChildViews createChildViews(View view) {
		GeoTourHolder holder = new GeoTourHolder();
		holder.flagImage = (ImageView) view.findViewById(R.id.image_flag);
		holder.nameText = (TextView) view.findViewById(R.id.text_name);
		holder.cacheCountText = (TextView) view
				.findViewById(R.id.text_cachecount);
		holder.favoritePointsText = (TextView) view
				.findViewById(R.id.text_favorite_points);
		return holder;
	}

	private class GeoTourHolder extends ChildViews {
		ImageView flagImage;
		TextView nameText;
		TextView cacheCountText;
		TextView favoritePointsText;
	}

}
