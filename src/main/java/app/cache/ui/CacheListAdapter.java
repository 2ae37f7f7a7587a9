/*
 * Shows geocaches in an expandable list grouped by hidden date, found date, DNF date or distance,
 * built on GroupedListAdapter. The constructor fixes the sort mode and picks a date granularity
 * from the span between the first and last items. It then files every item through the base class,
 * which calls groupKey and then initGroup for each new group. For distance it finally folds small
 * groups forward. Rows are inflated by the base class and filled by createChildViews and
 * bindChild.
 */
package app.cache.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.Settings;
import app.cache.util.DateUtils;

import com.velnefen.velnefen.R;

import java.util.ArrayList;

public class CacheListAdapter extends GroupedListAdapter<Geocache>
{
	// Controls how caches are sorted into groups
	public enum SortMode
	{
		HiddenDate, FoundDate, DnfDate, Distance
	}

	/**
	 * Fixed at construction; groupKey and initGroup both switch on it, so a group's key and its
	 * header always follow the same mode.
	 */
	private final SortMode sortMode;

	/**
	 * Holds the row's views, looked up once in createChildViews and stored as the row's tag, so
	 * bindChild only sets contents when rows are reused.
	 */
	private class CacheViewHolder extends ChildViews
	{
		ImageView typeIcon;
		public TextView idText;
		TextView nameText;
		ImageView ownIcon;
		ImageView favoriteIcon;
		ImageView foundIcon;
		ImageView dnfIcon;
		ImageView disabledIcon;
		ImageView archivedIcon;
		ImageView sizeIcon;
		ImageView difficultyIcon;
		ImageView terrainIcon;
		TextView distanceText;
		TextView hiddenText;
	}

	public CacheListAdapter(Activity activity, ExpandableListView listView, DatabaseWrapper preferences,
			Settings cacheStore, LayoutInflater inflater, ArrayList<Geocache> items, SortMode sort)
	{
		super(activity, listView, preferences, cacheStore, inflater, R.layout.cache_row);
		sortMode = sort;

		// With fewer than two items no span is measured and the base class keeps day grouping;
		// Distance has no case because its keys come from distanceBucket. This must run before
		// addAllItems, since groupKey truncates with whatever granularity is set at that moment.
		if(items.size() >= 2)
			switch(sortMode) {
				case HiddenDate:
					// The last item's date is passed as the earliest end and the first item's as
					// the latest, so the span is taken from the list's ends as given.
					chooseGranularity(items.get(items.size() - 1).getCreatedDate(), items.get(0).getCreatedDate(),
							items.size());
					break;
				case FoundDate:
					chooseGranularity(items.get(items.size() - 1).getDateFound(), items.get(0).getDateFound(),
							items.size());
					break;
				case DnfDate:
					chooseGranularity(items.get(items.size() - 1).getDateDnf(), items.get(0).getDateDnf(),
							items.size());
					break;
			}

		addAllItems(items);

		// For distance sort, merge groups of two or fewer caches into the following group.
		if(sort == SortMode.Distance)
			mergeSmallGroups();
	}

	@Override
	protected void bindChild(GroupedListAdapter<Geocache>.ChildViews viewHolder, Geocache cache)
	{
		CacheViewHolder holder = (CacheViewHolder) viewHolder;

		holder.typeIcon.setImageResource(cache.getType().getIconRes());
		holder.idText.setText(cache.getCode());
		holder.nameText.setText(HtmlCompat.fromHtml(cache.getName(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString());
		holder.ownIcon.setVisibility(cache.isMyOwn() ? View.VISIBLE : View.GONE);
		holder.favoriteIcon.setVisibility(cache.isFavorite() ? View.VISIBLE : View.GONE);
		// A found date wins over a DNF date, so a cache with both shows only the found icon; zero
		// counts as no date.
		if(cache.getDateFound() > 0) {
			holder.foundIcon.setVisibility(View.VISIBLE);
			holder.dnfIcon.setVisibility(View.GONE);
		} else if(cache.getDateDnf() > 0) {
			holder.foundIcon.setVisibility(View.GONE);
			holder.dnfIcon.setVisibility(View.VISIBLE);
		} else {
			holder.foundIcon.setVisibility(View.GONE);
			holder.dnfIcon.setVisibility(View.GONE);
		}
		// Archived takes precedence, so an unavailable archived cache shows only the archived
		// icon.
		holder.disabledIcon.setVisibility(!cache.isAvailable() && !cache.isArchived() ? View.VISIBLE : View.GONE);
		holder.archivedIcon.setVisibility(cache.isArchived() ? View.VISIBLE : View.GONE);
		// Without coordinates (a cache known only by its code), the size, difficulty, terrain and
		// distance views are hidden altogether.
		if(cache.getCoordinates() != 0) {
			holder.sizeIcon.setVisibility(View.VISIBLE);
			holder.difficultyIcon.setVisibility(View.VISIBLE);
			holder.terrainIcon.setVisibility(View.VISIBLE);
			holder.distanceText.setVisibility(View.VISIBLE);
			holder.sizeIcon.setImageResource(cache.getSize().getIconRes());
			holder.difficultyIcon.setImageResource(cache.getDifficulty().getDrawableResId());
			holder.terrainIcon.setImageResource(cache.getTerrain().getDrawableRes());
			holder.distanceText.setText(cache.getDistanceText());
		} else {
			holder.sizeIcon.setVisibility(View.GONE);
			holder.difficultyIcon.setVisibility(View.GONE);
			holder.terrainIcon.setVisibility(View.GONE);
			holder.distanceText.setVisibility(View.GONE);
		}
		// The hidden date is shown in every sort mode, not just HiddenDate.
		holder.hiddenText.setText(DateUtils.formatDate(cache.getCreatedDate()));
	}

	@Override
	protected GroupedListAdapter<Geocache>.ChildViews createChildViews(View view)
	{
		// Called only when the base class inflates a new row; recycled rows already carry this
		// holder as their tag.
		CacheViewHolder victim = new CacheViewHolder();
		victim.typeIcon = (ImageView) view.findViewById(R.id.cache_type);
		victim.idText = (TextView) view.findViewById(R.id.cache_id);
		victim.nameText = (TextView) view.findViewById(R.id.cache_name);
		victim.ownIcon = (ImageView) view.findViewById(R.id.cache_myown);
		victim.favoriteIcon = (ImageView) view.findViewById(R.id.cache_favorite);
		victim.foundIcon = (ImageView) view.findViewById(R.id.cache_found);
		victim.dnfIcon = (ImageView) view.findViewById(R.id.cache_dnf);
		victim.disabledIcon = (ImageView) view.findViewById(R.id.cache_disabled);
		victim.archivedIcon = (ImageView) view.findViewById(R.id.cache_archived);
		victim.sizeIcon = (ImageView) view.findViewById(R.id.cache_size);
		victim.difficultyIcon = (ImageView) view.findViewById(R.id.cache_difficulty);
		victim.terrainIcon = (ImageView) view.findViewById(R.id.cache_terrain);
		victim.distanceText = (TextView) view.findViewById(R.id.cache_distance);
		victim.hiddenText = (TextView) view.findViewById(R.id.cache_hidden);
		return victim;
	}

	@Override
	protected void initGroup(Geocache child, GroupInfo group)
	{
		// The child is not read; the date cases rely on the base calendar still holding the
		// truncated time that groupKey just computed for the same item, which addAllItems and
		// addItem call right before this.
		switch(sortMode) {
			case HiddenDate:
				super.bindDateGroup(group);
				break;

			case FoundDate:
				super.bindDateGroup(group);
				break;

			case DnfDate:
				super.bindDateGroup(group);
				break;

			case Distance:
				super.bindDistanceGroup(group);
				break;
		}
	}

	@Override
	protected long groupKey(Geocache cache)
	{
		switch(sortMode) {
			case HiddenDate:
				return truncateToGranularity(cache.getCreatedDate());

			case FoundDate:
				return truncateToGranularity(cache.getDateFound());

			case DnfDate:
				return truncateToGranularity(cache.getDateDnf());

			case Distance:
				return distanceBucket(cache.getDistance());

			// Unreachable for the four modes, but needed so every path returns.
			default:
				return 0;
		}
	}

}
