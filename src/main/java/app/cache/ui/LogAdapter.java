/*
 * Fills an expandable list of log entries, grouped either by a date bucket or by the cache each
 * log belongs to, through the groupKey, initGroup and bindChild hooks of GroupedListAdapter. In
 * Cache order, groupKey loads the log's cache into the shared cacheDetails field and initGroup
 * then reads that field to label the group. This means initGroup is only correct when it follows
 * groupKey for the same entry. bindChild builds each row from the entry: type, date, finder and
 * avatar, draft marker, optional cache line, text, and any image thumbnails.
 */
package app.cache.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogImage2;
import app.cache.model.Settings;
import app.cache.model.User;
import app.cache.util.BitmapWrapper;
import app.cache.util.DateUtils;
import app.cache.util.HtmlText;
import app.cache.util.NetworkChecker;

import com.velnefen.velnefen.R;

import java.util.ArrayList;

/**
 * An adapter for lists of logs, with group based on date or cache
 */
public class LogAdapter extends GroupedListAdapter<LogEntry> {
	/**
	 * enumeration for log-sort-order
	 * 
	 */
	public enum LogSort {
		Date, Cache
	}

	private final Activity hostActivity;
	private final LogSort sortOrder;
	private final boolean showCache;
	private final boolean showImages;
	/**
	 * Written by groupKey and read by initGroup in Cache order. It is null when the last lookup
	 * found no cache or the database was unavailable.
	 */
	private Geocache cacheDetails;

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
	 * @param logs
	 *            The list of logs
	 * @param sort
	 *            The sort order
	 * @param showCache
	 *            Show cache info per log?
	 */
	public LogAdapter(Activity activity, ExpandableListView list,
					  DatabaseWrapper database, Settings preferences, LayoutInflater inflater,
					  ArrayList<LogEntry> logs, LogSort sort, boolean showCache) {
		super(activity, list, database, preferences, inflater, R.layout.log_row);
		this.hostActivity = activity;
		sortOrder = sort;
		this.showCache = showCache;
		// A date granularity needs a span, so with fewer than two logs chooseGranularity is never
		// called. In Cache order no granularity is needed at all.
		if (logs.size() >= 2) {
			switch (sortOrder) {
			case Date:
				chooseGranularity(logs.get(logs.size() - 1).getDate(),
						logs.get(0).getDate(), logs.size());
				break;
			default:
				break;
			}
		}
		addAllItems(logs);
		// Computed once, after the items are added, and kept for the adapter's lifetime. Every row
		// then uses the same value to decide whether avatars are loaded.
		showImages = new NetworkChecker(activity).waitForNetwork(false);
	}

	@Override
	protected void initGroup(LogEntry child, GroupInfo group) {
		switch (sortOrder) {
		case Date:
			super.bindDateGroup(group);
			break;
		case Cache:
			// Uses the cache loaded by getGroupKey
			if (cacheDetails != null) {
				group.iconRes = cacheDetails.getType().getIconRes();
				group.label = cacheDetails.getName();
				group.detail = cacheDetails.getCode();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected long groupKey(LogEntry child) {
		switch (sortOrder) {
		case Date:
			return truncateToGranularity(child.getDate());
		case Cache:
			try {
				// Logs whose cache is missing or unreadable all fall through to key 0. For
				// example, two such logs land in one shared group with no cache header.
				cacheDetails = child.loadCache(preferences);
				if (cacheDetails != null) {
					return cacheDetails.getCacheId();
				}
        } catch (DatabaseUnavailableException e) {
				// Cache details not loaded, no group header
                cacheDetails = null;
			}
			break;
		default:
			break;
		}
		return 0;
	}

	@Override
	protected void bindChild(ChildViews tag, LogEntry child) {
		// Cache details are only shown per row when the adapter was built with showCache.
		// Otherwise cache stays null and the cache views stay hidden.
		Geocache cache = showCache ? child.getCache() : null;
		// Text with markup is rendered through HtmlText from the stripped text. Plain text goes
		// straight into the view.
		boolean stripped = child.hasMarkup();
		String text = stripped ? child.getStrippedText() : child.getText();
		ArrayList<LogImage2> children = child.getImages();
		ArrayList<BitmapWrapper> images = new ArrayList<>();
		// One entry is added per log image, even when getTertiaryImage returns null. Such entries
		// are filtered out when the views are built.
		for (int i = 0; i < children.size(); i++) {
			images.add(children.get(i).getTertiaryImage(false));
		}
		LogHolder holder = (LogHolder) tag;
		holder.typeImage.setImageResource(child.getType().getIconRes());
		holder.typeText.setText(child.getType().getLabelRes());
		holder.dateText.setText(DateUtils.formatDate(child.getDate()));
		User user = child.getFinder();
		user.loadAvatarIntoViewAsync(hostActivity, preferences, holder.avatarImage, showImages);
		holder.userText.setText(user.getDisplayNameHtml(hostActivity));
		// Both branches set visibility, so a reused row from a draft log does not keep the draft
		// marker.
		if (child.isDraft()) {
			holder.subtypeImage.setVisibility(View.VISIBLE);
			holder.subtypeImage.setImageResource(R.drawable.icon_log_edit);
			holder.subtypeText.setVisibility(View.VISIBLE);
			holder.subtypeText.setText(R.string.label_log_local);
		} else {
			holder.subtypeImage.setVisibility(View.GONE);
			holder.subtypeText.setVisibility(View.GONE);
		}
		// All four cache views are hidden first so that a reused row never shows another log's
		// cache. They become visible again only when cache is non-null.
		holder.cacheTypeImage.setVisibility(View.GONE);
		holder.cacheIdText.setVisibility(View.GONE);
		holder.cacheDistanceText.setVisibility(View.GONE);
		holder.cacheNameText.setVisibility(View.GONE);
        if (cache != null) {
			holder.cacheTypeImage.setImageResource(cache.getType().getIconRes());
			holder.cacheIdText.setText(cache.getCode());
			holder.cacheDistanceText.setText(cache.getDistanceText());
			holder.cacheNameText.setText(cache.getName());
			holder.cacheTypeImage.setVisibility(View.VISIBLE);
			holder.cacheIdText.setVisibility(View.VISIBLE);
			holder.cacheDistanceText.setVisibility(View.VISIBLE);
			holder.cacheNameText.setVisibility(View.VISIBLE);
		}
		if (stripped) {
			HtmlText.applyHtml(hostActivity, holder.textText, text, true, false,
					false);
		} else {
			holder.textText.setText(text);
		}

		// The layout becomes visible whenever the log has images. Only valid bitmaps become views,
		// so layoutInRows can receive fewer views than images.
		if (images.size() > 0) {
			holder.imagesLayout.setVisibility(View.VISIBLE);
			ArrayList<View> views = new ArrayList<>();
			for (int i = 0; i < images.size(); i++) {
				BitmapWrapper image = images.get(i);
				if (image != null && image.isValid()) {
					ImageView imageView = new ImageView(hostActivity);
					imageView.setImageBitmap(image.getBitmap());
					imageView.setAdjustViewBounds(true);
					// With adjustViewBounds, capping the height at the bitmap's own height keeps a
					// thumbnail from being scaled above its natural size.
					imageView.setMaxHeight(image.getHeight());
					imageView.setPadding(5, 0, 0, 5);
					imageView.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.WRAP_CONTENT));
					views.add(imageView);
				}
			}
			layoutInRows(holder.imagesLayout, views, hostActivity);
			invalidateList();
		} else {
			// Hiding the layout on rows without images clears the image area of a reused row.
			holder.imagesLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected ChildViews createChildViews(View view) {
		LogHolder holder = new LogHolder();
		holder.subtypeImage = (ImageView) view.findViewById(R.id.image_subtype);
		holder.subtypeText = (TextView) view.findViewById(R.id.text_subtype);
		holder.typeImage = (ImageView) view.findViewById(R.id.image_type);
		holder.typeText = (TextView) view.findViewById(R.id.text_type);
		holder.dateText = (TextView) view.findViewById(R.id.text_date);
		holder.avatarImage = (ImageView) view.findViewById(R.id.image_avatar);
		holder.userText = (TextView) view.findViewById(R.id.text_user);
		holder.textText = (TextView) view.findViewById(R.id.text_text);
		holder.cacheTypeImage = (ImageView) view.findViewById(R.id.cache_type);
		holder.cacheIdText = (TextView) view.findViewById(R.id.cache_id);
		holder.cacheDistanceText = (TextView) view
				.findViewById(R.id.cache_distance);
		holder.cacheNameText = (TextView) view.findViewById(R.id.cache_name);
		holder.imagesLayout = (LinearLayout) view
				.findViewById(R.id.layout_images);
		return holder;
	}

	/**
	 * Layout for list items
	 * 
	 */
	private class LogHolder extends ChildViews {
		ImageView subtypeImage;
		TextView subtypeText;
		ImageView typeImage;
		TextView typeText;
		TextView dateText;
		ImageView avatarImage;
		TextView userText;
		TextView textText;
		ImageView cacheTypeImage;
		public TextView cacheIdText;
		TextView cacheDistanceText;
		TextView cacheNameText;
		LinearLayout imagesLayout;
	}

}
