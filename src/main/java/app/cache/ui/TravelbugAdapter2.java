/*
 * Shows travelbug logs in a grouped, expandable list, grouped either by a date bucket or by the
 * travelbug each log loads. The constructor picks the grouping and the date granularity, adds all
 * logs, and checks the network once to decide whether avatars load. Each row binds in two stages:
 * bindChild tags the row's holder with its log and starts a thread that loads the travelbug,
 * cache, images and icon, then bindRow fills the views on the UI thread only if the holder still
 * carries that log. In ByType mode groupKey stores the loaded travelbug in currentCache, initGroup
 * reads it for the group label, and header icons load on their own threads.
 */
package app.cache.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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
import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;
import app.cache.model.TravelBugLogImage;
import app.cache.model.User;
import app.cache.model.Settings;
import app.cache.util.BitmapWrapper;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.HtmlText;
import app.cache.util.NetworkChecker;

import com.velnefen.velnefen.R;

import java.util.ArrayList;

public class TravelbugAdapter2
        extends GroupedListAdapter<TravelbugLog> {
    /**
     * Date buckets logs by their effective date; ByType buckets them by the id of the travelbug
     * each log loads.
     */
    public enum GroupType {
        Date,
        ByType
    }

    private final Activity activity3;

    private final boolean showCacheInfo;
    private final boolean showTrackables;
    private final boolean showAvatars;
    private final GroupType groupType;
    /**
     * Last travelbug loaded by groupKey in ByType mode, or null when none was found or loading
     * failed. initGroup takes the group label from it, so the two methods share this state.
     */
    private Travelbug currentCache;

    public TravelbugAdapter2(final Activity activity, final ExpandableListView listView, final DatabaseWrapper cacheStore, final Settings preferences, final LayoutInflater inflater,
                             final ArrayList<TravelbugLog> elements,
                             final GroupType groupType,
                             final boolean showCacheInfo, final boolean showTrackables) {
        super(activity, listView, cacheStore, preferences, inflater, R.layout.travelbuglog_row);
        activity3 = activity;

        this.groupType = groupType;
        this.showCacheInfo = showCacheInfo;
        this.showTrackables = showTrackables;

        // Only ByType grouping swaps in a dedicated header layout; Date groups keep the base
        // layout.
        if (groupType == GroupType.ByType) {
            setGroupLayout(R.layout.travelbug_group);
        }

        // A granularity needs a span, so it is chosen only from two or more logs. Only the last
        // and first elements' effective dates and the count are read. With zero or one log the
        // base class's setting is left as it was.
        if (elements.size() >= 2) {
            switch (groupType) {
                case Date:
                    chooseGranularity(elements.get(elements.size() - 1).getEffectiveDate(), elements.get(0).getEffectiveDate(), elements.size());
                    break;
                case ByType:
                    break;
            }
        }
        addAllItems(elements);
        // Computed once at construction, so a later network change does not alter whether rows
        // load avatars.
        showAvatars = new NetworkChecker(activity3).waitForNetwork(false);

    }

    /**
     * Fills one row on the UI thread from data already loaded by loadRowAsync. Each optional view
     * is set to VISIBLE or GONE on every call, because holders are reused across rows and would
     * otherwise keep a previous log's state. images and imageBitmaps are parallel lists matched by
     * index.
     */
    private void bindRow(final ChildViews views, final TravelbugLog elem, final Travelbug travelbug,
                         final Drawable travelbugIcon,
                         final Geocache cache, final ArrayList<TravelBugLogImage> images, final ArrayList<BitmapWrapper> imageBitmaps) {
        final TravelbugViewHolder holder = (TravelbugViewHolder) views;
        holder.typeIcon.setImageResource(elem.getLogType().getIconRes());
        holder.typeText.setText(elem.getLogType().getLabelRes());
        holder.dateText.setText(DateUtils.formatDate(elem.getDateCreated()));

        // User information
        final User elemUser = elem.getUser();

        elemUser.loadAvatarAsync(activity3, preferences, holder.avatar, this, showAvatars);
        holder.userText.setText(elemUser.getDisplayNameHtml(activity3));

        // Empty log text hides the text view. HTML logs render their decoded text through
        // HtmlText, and plain logs are set directly.
        final int textLength = elem.getText().length();
        if (textLength > 0) {
            holder.logText.setVisibility(View.VISIBLE);

            if (elem.isHtml()) {
                HtmlText.applyHtml(activity3, holder.logText, elem.getDecodedText(), true, false, false);
            } else {
                holder.logText.setText(elem.getText());
            }
        } else {
            holder.logText.setVisibility(View.GONE);
        }

        // Logs not yet synced show the local-edit icon and label.
        if (elem.isUnsynced()) {
            holder.subtypeIcon.setVisibility(View.VISIBLE);
            holder.subtypeIcon.setImageResource(R.drawable.icon_log_edit);

            holder.subtypeText.setVisibility(View.VISIBLE);
            holder.subtypeText.setText(R.string.label_log_local);
        } else {
            holder.subtypeIcon.setVisibility(View.GONE);

            holder.subtypeText.setVisibility(View.GONE);
        }

        // Travelbug visibility is decided here but applied at the end of the method. All three
        // travelbug views show only when the option is on and both the travelbug and its icon
        // loaded.
        int visibility = View.GONE;
        if (showCacheInfo && travelbug != null && travelbugIcon != null) {
            holder.travelbugIcon.setImageDrawable(travelbugIcon);
            holder.travelbugId.setText(travelbug.getGcCode());
            holder.travelbugName.setText(travelbug.getName());
            visibility = View.VISIBLE;
        }

        /* Cache information from trackables */
        holder.cacheIcon.setVisibility(View.GONE);
        holder.cacheId.setVisibility(View.GONE);
        holder.cacheName.setVisibility(View.GONE);
        holder.notDownloadedIcon.setVisibility(View.GONE);
        holder.notDownloadedId.setVisibility(View.GONE);
        holder.notDownloadedName.setVisibility(View.GONE);
        if (showTrackables && elem.getCacheId() > 0) {
            if (cache == null) {
                holder.notDownloadedId.setText(DateUtils.formatNumber((int) elem.getCacheId()));
                holder.notDownloadedIcon.setVisibility(View.VISIBLE);
                holder.notDownloadedId.setVisibility(View.VISIBLE);
                holder.notDownloadedName.setVisibility(View.VISIBLE);
            } else {
                holder.cacheIcon.setImageResource(cache.getType().getIconRes());
                holder.cacheId.setText(cache.getName());
                holder.cacheName.setText(cache.getOwner().getName());
                holder.cacheIcon.setVisibility(View.VISIBLE);
                holder.cacheId.setVisibility(View.VISIBLE);
                holder.cacheName.setVisibility(View.VISIBLE);
            }
        }

        if (images.size() > 0) {
            holder.imageLayout.setVisibility(View.VISIBLE);

            final ArrayList<View> imageViews = new ArrayList<>();

            // Entries whose bitmap is null or invalid are skipped, so a row can hold fewer image
            // views than there are images. Each kept view stretches to the row width and caps its
            // height at its bitmap's height.
            for (int i = 0; i < images.size(); i++) {
                final BitmapWrapper bmpw = imageBitmaps.get(i);
                if (bmpw == null || !bmpw.isValid()) {
                    continue;
                }
                final ImageView imageView = new ImageView(activity3);
                imageView.setImageBitmap(bmpw.getBitmap());
                imageView.setAdjustViewBounds(true);
                imageView.setMaxHeight(bmpw.getHeight());
                imageView.setPadding(5, 0, 0, 5);

                final TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(params);

                imageViews.add(imageView);
            }

            // The image views are placed in rows before invalidateList, so the list is redrawn
            // with them in place.
            layoutInRows(holder.imageLayout, imageViews, activity3);

            invalidateList();
        } else {
            holder.imageLayout.setVisibility(View.GONE);
        }

        holder.travelbugIcon.setVisibility(visibility);
        holder.travelbugId.setVisibility(visibility);
        holder.travelbugName.setVisibility(visibility);
    }

    /**
     * Runs on a worker thread started by bindChild. It loads the travelbug, the cache, the log
     * images capped by the store's search maximum, one bitmap per image and the travelbug icon,
     * then posts bindRow to the UI thread. If the database is unavailable the exception is only
     * logged and nothing is posted, so the row keeps its earlier content.
     */
    private void loadRowAsync(final TravelbugLog logWithImage, final ChildViews childViews) {
        try {
            final Travelbug travelbug = logWithImage.loadTravelbug(preferences);
            final Geocache cache = logWithImage.loadCache(preferences);
            final ArrayList<TravelBugLogImage> images = logWithImage.getLogs(preferences, cacheStore.getSearchMax());
            final ArrayList<BitmapWrapper> imageBitmaps = new ArrayList<>();
            for (int i = 0; i < images.size(); i++) {
                imageBitmaps.add(images.get(i).getTertiaryImage(false));
            }
            final Drawable travelbugIcon = travelbug != null ? travelbug.getType().loadIcon(activity3, false) : null;

            activity3.runOnUiThread(
                    () -> {
                        // Row views are recycled. If the holder was bound to a different log while
                        // this load ran, the result is dropped so an older load cannot overwrite
                        // the newer row.
                        if (((TravelbugViewHolder) childViews).boundLog == logWithImage) {
                            bindRow(childViews, logWithImage, travelbug, travelbugIcon, cache, images, imageBitmaps);
                        }
                    });
        } catch (DatabaseUnavailableException ex) {
            DebugLog.logException(this, ex);
        }
    }

    /**
     * Runs on a worker thread. It loads the type icon of the group's travelbug, or null when that
     * travelbug failed to load, and posts it to the header's icon view, so a null clears the icon.
     */
    private void loadIconAsync(final GroupInfo elem, final GroupViews views) {
        final TravelbugDataHolder holder = (TravelbugDataHolder) elem;
        final Drawable icon = holder.travelbug != null ? holder.travelbug.getType().loadIcon(activity3, false) : null;
        activity3.runOnUiThread(() -> {
            views.typeIcon.setImageDrawable(icon);
        });
    }

    @Override
    protected void bindGroupHeader(final GroupViews views, final GroupInfo elem, final boolean isExpanded, int count) {
        super.bindGroupHeader(views, elem, isExpanded, count);
        // Only ByType headers carry a travelbug icon, and every header bind starts a new thread to
        // load it.
        if (this.groupType == GroupType.ByType) {
            new Thread(() -> loadIconAsync(elem, views)).start();
        }
    }

    @Override
    protected void initGroup(final TravelbugLog elem, final GroupInfo holderv) {
        final TravelbugDataHolder holder = (TravelbugDataHolder) holderv;
        switch (groupType) {
            case Date:
                bindDateGroup(holder);
                break;
            case ByType:
                // Relies on currentCache as set by groupKey; when it is null, the holder's label,
                // detail and icon fields are left untouched. The travelbug is loaded again here
                // and kept on the holder for the header icon.
                if (currentCache != null) {
                    try {
                        holder.travelbug = elem.loadTravelbug(preferences);
                    } catch (DatabaseUnavailableException ex) {
                        // A failed load leaves holder.travelbug null. loadIconAsync reads it later for
                        // the header icon.
                        holder.travelbug = null;
                    }
                    // No resource icon is set here; the ByType header icon comes from
                    // loadIconAsync.
                    holder.iconRes = 0;
                    holder.label = currentCache.getName();
                    holder.detail = "";
                }
                break;
        }
    }

    @Override
    protected ChildViews createChildViews(View view) {
        final TravelbugViewHolder holder = new TravelbugViewHolder();
        holder.subtypeIcon = view.findViewById(R.id.image_subtype);
        holder.subtypeText = view.findViewById(R.id.text_subtype);

        holder.typeIcon = view.findViewById(R.id.image_type);
        holder.typeText = view.findViewById(R.id.text_type);

        holder.dateText = view.findViewById(R.id.text_date);

        holder.avatar = view.findViewById(R.id.image_avatar);
        holder.userText = view.findViewById(R.id.text_user);

        holder.logText = view.findViewById(R.id.text_text);

        holder.travelbugIcon = view.findViewById(R.id.tb_type);
        holder.travelbugId = view.findViewById(R.id.tb_id);
        holder.travelbugName = view.findViewById(R.id.tb_name);

        holder.cacheIcon = view.findViewById(R.id.cache_type);
        holder.cacheId = view.findViewById(R.id.cache_id);
        holder.cacheName = view.findViewById(R.id.cache_name);

        holder.notDownloadedIcon = view.findViewById(R.id.cache_type_not_downloaded);
        holder.notDownloadedId = view.findViewById(R.id.cache_id_not_downloaded);
        holder.notDownloadedName = view.findViewById(R.id.cache_name_not_downloaded);

        holder.imageLayout = view.findViewById(R.id.layout_images);

        return holder;
    }

    @Override
    protected long groupKey(TravelbugLog data) {
        // Date mode keys each log by its effective date truncated to the chosen granularity, so
        // logs in the same bucket share a group. ByType keys by the loaded travelbug's id and
        // records that travelbug in currentCache. A missing travelbug or a database failure yields
        // key 0, which puts all such logs in one shared group.
        switch (groupType) {
            case Date:
                return truncateToGranularity(data.getEffectiveDate());
            case ByType:
                try {
                    currentCache = data.loadTravelbug(preferences);
                    if (currentCache != null) {
                        return currentCache.getId();
                    }
                } catch (DatabaseUnavailableException ex) {
                    currentCache = null;
                }
                break;
        }
        return 0L;
    }

    @Override
    protected void bindChild(final ChildViews views, final TravelbugLog data) {
        ((TravelbugViewHolder) views).boundLog = data;
        // The holder is tagged before the load starts, so loadRowAsync can tell whether the view
        // still shows this log when its result arrives.
        new Thread(() -> loadRowAsync(data, views)).start();
    }

    @Override
    protected GroupInfo createGroup() {
        return new TravelbugDataHolder();
    }

    /**
     * View references are found once per row view by createChildViews. boundLog is the log the row
     * was last bound to, and the UI-thread callback in loadRowAsync compares against it.
     */
    private class TravelbugViewHolder extends ChildViews {
        ImageView subtypeIcon;
        TextView subtypeText;

        ImageView typeIcon;
        TextView typeText;

        TextView dateText;

        ImageView avatar;
        TextView userText;

        TextView logText;

        ImageView travelbugIcon;
        TextView travelbugId;
        TextView travelbugName;

        ImageView cacheIcon;
        public TextView cacheId;
        TextView cacheName;

        ImageView notDownloadedIcon;
        TextView notDownloadedId;
        TextView notDownloadedName;

        LinearLayout imageLayout;

        TravelbugLog boundLog;
    }

    protected class TravelbugDataHolder extends GroupInfo {
        /**
         * It is null when loading failed.
         */
        public Travelbug travelbug;
    }
}
