/*
 * Shows waypoints in a grouped, expandable list, grouped by creation date or by distance. For date
 * grouping the constructor chooses a granularity from the first and last creation dates before
 * items are added. For distance grouping it merges small groups after the items are added. Each
 * row shows a type icon, taken from either an asset bitmap named by the waypoint or the type's
 * built-in resource, plus the code, the type or description, the distance and the comment.
 */
package app.cache.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Waypoint;
import app.cache.model.WayPointType;
import app.cache.model.Settings;
import app.cache.util.BitmapLoader;
import app.cache.util.DebugLog;

import com.velnefen.velnefen.R;

import java.io.IOException;
import java.util.ArrayList;

public class WaypointAdapter
        extends GroupedListAdapter<Waypoint> {

    private final WaypointSortType sortType;

    /**
     * A single loader shared by all rows, called each time a row with an icon path is bound.
     */
    private final BitmapLoader imageLoader = new BitmapLoader();


    public WaypointAdapter(final Activity activity, final ExpandableListView listView, final DatabaseWrapper cacheStore, final Settings preferences, final LayoutInflater inflater,
                           final ArrayList<Waypoint> elements, final WaypointSortType sortType) {
        super(activity, listView, cacheStore, preferences, inflater, R.layout.waypoint_row);

        this.sortType = sortType;

        // Granularity applies only to date grouping and needs at least two waypoints, reading the
        // last and first creation dates.
        if (elements.size() >= 2) {
            switch (sortType) {
                case CreatedDate:
                    chooseGranularity(elements.get(elements.size() - 1).getDateCreated(),
                            elements.get(0).getDateCreated(), elements.size());
                    break;
                case Distance:
                    break;
            }
        }
        addAllItems(elements);

        // Merging runs only after addAllItems has placed every waypoint into its distance group.
        if (sortType == WaypointSortType.Distance) {
            mergeSmallGroups();
        }
    }

    @Override
    protected void initGroup(final Waypoint data, final GroupInfo holder) {
        switch (sortType) {
            case CreatedDate:
                super.bindDateGroup(holder);
                break;
            case Distance:
                super.bindDistanceGroup(holder);
                break;
        }
    }

    @Override
    protected long groupKey(final Waypoint data) {
        switch (sortType) {
            case CreatedDate:
                return truncateToGranularity(data.getDateCreated());
            case Distance:
                // distanceBucket maps each distance to a group key, so nearby waypoints share a
                // group.
                return distanceBucket(data.getDistance());
        }
        return 0L;
    }

    @Override
    protected void bindChild(final ChildViews views, final Waypoint element) {
        final WaypointViewHolder holder = (WaypointViewHolder) views;

        final String iconRelativePath = element.getIcon();
        // A waypoint with no icon path uses its type's resource icon, and an asset that loads as
        // null falls back to that icon too. An IOException is only logged and sets no icon here.
        if (iconRelativePath == null) {
            holder.type.setImageResource(element.getWptype().getIconResource());
        } else {
            try {
                final Bitmap img = imageLoader.getScaledAsset(activity, WayPointType.iconPath(iconRelativePath), 1);
                if (img == null) {
                    holder.type.setImageResource(element.getWptype().getIconResource());
                } else {
                    holder.type.setImageBitmap(img);
                }
            } catch (IOException e) {
                DebugLog.logException(this, e);
            }
        }
        holder.id.setText(element.getCode());

        // User-defined types show their description in the type-name slot, so the separate
        // description view is hidden. Built-in types show the type name and reveal the description
        // only when it is non-empty.
        if (element.getWptype().isUserType()) {
            holder.typeName.setText(element.getDescription());
            holder.description.setVisibility(View.GONE);
        } else {
            holder.typeName.setText(element.getWptype().getType());
            if (element.getDescription().length() > 0) {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(element.getDescription());
            } else {
                holder.description.setVisibility(View.GONE);
            }

        }
        holder.distance.setText(element.getDistanceText());

        // An empty comment hides the comment view, so rows without one take no extra space.
        if (element.getComment().length() > 0) {
            holder.comment.setVisibility(View.VISIBLE);
            holder.comment.setText(element.getComment());
        } else {
            holder.comment.setVisibility(View.GONE);
        }

    }

    @Override
    protected ChildViews createChildViews(View view) {
        final WaypointViewHolder holder = new WaypointViewHolder();
        holder.type = view.findViewById(R.id.waypoint_type);
        holder.id = view.findViewById(R.id.waypoint_id);
        holder.typeName = view.findViewById(R.id.waypoint_typename);
        holder.distance = view.findViewById(R.id.waypoint_distance);
        holder.description = view.findViewById(R.id.waypoint_description);
        holder.comment = view.findViewById(R.id.waypoint_comment);

        return holder;
    }

    public enum WaypointSortType {
        CreatedDate,
        Distance
    }

    private class WaypointViewHolder extends ChildViews {
        ImageView type;
        TextView id;
        TextView typeName;
        TextView distance;
        TextView description;
        TextView comment;
    }
}
