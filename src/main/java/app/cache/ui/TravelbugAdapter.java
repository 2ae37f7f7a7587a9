/*
 * Shows travel bugs in an expandable list grouped by one of three sort modes: date inserted,
 * distance of the bug's cache, or bug type. The constructor chooses the group layout and date
 * granularity and adds all items. Distance mode then merges small groups. groupKey and initGroup
 * decide how each item is keyed and how its group is labelled, and bindGroupHeader and bindChild
 * fill the views. In type mode the bug's type icon moves from each row to the group header.
 */
package app.cache.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Settings;
import app.cache.model.Geocache;
import app.cache.model.Travelbug;
import app.cache.util.DebugLog;

import com.velnefen.velnefen.R;

import java.util.ArrayList;

public class TravelbugAdapter extends GroupedListAdapter<Travelbug> {

  private final TravelbugSortMode sortMode;

  public TravelbugAdapter(Activity activity, ExpandableListView listView, DatabaseWrapper preferences, Settings cacheStore,
      LayoutInflater inflater, ArrayList<Travelbug> travelbugs, TravelbugSortMode sortMode) {
    super(activity, listView, preferences, cacheStore, inflater, R.layout.travelbug_row);
    this.sortMode = sortMode;

    // Only type grouping uses the dedicated group layout, which provides the header's type icon.
    if (sortMode == TravelbugSortMode.ByType)
      setGroupLayout(R.layout.travelbug_group);

    // Granularity needs two dates to span, so lists of fewer than two bugs skip it.
    if (travelbugs.size()>=2) {
      switch (sortMode) {
      case InsertedDate:
        chooseGranularity(travelbugs.get(travelbugs.size()-1).getDateInserted(), travelbugs.get(0).getDateInserted(), travelbugs.size());
        break;
      default:
      }
    }
    addAllItems(travelbugs);
    // Merging runs after all items are added, when the final size of each distance group is known.
    if (sortMode == TravelbugSortMode.Distance)
      mergeSmallGroups();
  }

  private class TravelbugHolder extends ChildViews {
    ImageView typeIcon;
    TextView refText;
    TextView nameText;
    ImageView cacheTypeIcon;
    TextView cacheIdText;
    TextView cacheDistanceText;
    TextView cacheNameText;
  }

  protected class TravelbugGroupItem extends GroupInfo {
    /**
     * The first travel bug that created this group in type mode; its type supplies the header
     * icon.
     */
    public Travelbug travelbug;
  }

  @Override
  protected GroupInfo createGroup() {
    return new TravelbugGroupItem();
  }

  @Override
  protected void bindGroupHeader(GroupViews vh, GroupInfo group, boolean isExpanded, int count) {
    super.bindGroupHeader(vh, group, isExpanded, count);
    // In type mode the group's icon comes from the stored travel bug's type; other modes keep the
    // base header only.
    if (sortMode == TravelbugSortMode.ByType)
      vh.typeIcon.setImageDrawable(((TravelbugGroupItem)group).travelbug.getType().getIcon());
  }

  @Override
  protected void initGroup(Travelbug item, GroupInfo group) {
    switch (sortMode) {
    case InsertedDate:
      super.bindDateGroup(group);
      break;
    case Distance:
      super.bindDistanceGroup(group);
      break;
    // Every bug in a type group shares the type, so the first item's type name serves as the
    // label, and the detail line is left empty.
    case ByType:
      ((TravelbugGroupItem)group).travelbug = item;
      group.label = item.getType().getName();
      group.detail = "";
      break;
    default:
    }
  }

  @Override
  protected long groupKey(Travelbug item) {
    long key = 0;
    switch (sortMode) {
    case InsertedDate:
      key = truncateToGranularity(item.getDateInserted());
      break;
    case Distance:
      // Long.MAX_VALUE is the key for bugs whose cache is absent or could not be loaded; they
      // share one group apart from all real distance buckets. A database failure is only logged.
      key = Long.MAX_VALUE;
      try {
        // The cache is loaded from the database for each key computed, whereas bindChild uses the
        // cache the bug already holds.
        Geocache cache = item.loadCache(preferences);
        if (cache != null)
          key = distanceBucket(cache.getDistance());
      }
      catch (DatabaseUnavailableException ex) {
        DebugLog.logException(this, ex);
      }
      break;
    case ByType:
      // Uses the type id so each bug type forms exactly one group.
      key = item.getType().getTypeId();
      break;
    default:
    }
    return key;
  }

  @Override
  protected void bindChild(ChildViews vh, Travelbug tb) {
    Drawable tbImage = (sortMode == TravelbugSortMode.ByType) ? null : tb.getType().getIcon();
    Geocache cache = tb.getCache();
    TravelbugHolder holder = (TravelbugHolder)vh;

    if (sortMode == TravelbugSortMode.ByType) {
      // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned while the header
      // carries the type icon.
      holder.typeIcon.setVisibility(View.INVISIBLE);
    }
    else {
      holder.typeIcon.setVisibility(View.VISIBLE);
      holder.typeIcon.setImageDrawable(tbImage);
    }
    holder.refText.setText(tb.getRef());
    holder.nameText.setText(tb.getName());
    // Every cache field gets its visibility set in both branches, so a reused row never keeps a
    // previous bug's cache details.
    if (cache != null) {
      holder.cacheTypeIcon.setVisibility(View.VISIBLE);
      holder.cacheIdText.setVisibility(View.VISIBLE);
      holder.cacheDistanceText.setVisibility(View.VISIBLE);
      holder.cacheNameText.setVisibility(View.VISIBLE);
      holder.cacheTypeIcon.setImageResource(cache.getType().getIconRes());
      holder.cacheIdText.setText(cache.getCode());
      holder.cacheDistanceText.setText(cache.getDistanceText());
      holder.cacheNameText.setText(cache.getName());
    }
    else {
      holder.cacheTypeIcon.setVisibility(View.GONE);
      holder.cacheIdText.setVisibility(View.GONE);
      holder.cacheDistanceText.setVisibility(View.GONE);
      holder.cacheNameText.setVisibility(View.GONE);
    }
  }

  @Override
  protected ChildViews createChildViews(View row) {
    TravelbugHolder holder = new TravelbugHolder();
    holder.typeIcon = (ImageView)row.findViewById(R.id.tb_type);
    holder.refText = (TextView)row.findViewById(R.id.tb_ref);
    holder.nameText = (TextView)row.findViewById(R.id.tb_name);
    holder.cacheTypeIcon = (ImageView)row.findViewById(R.id.tb_cache_type);
    holder.cacheIdText = (TextView)row.findViewById(R.id.tb_cache_id);
    holder.cacheDistanceText = (TextView)row.findViewById(R.id.tb_cache_distance);
    holder.cacheNameText = (TextView)row.findViewById(R.id.tb_cache_name);
    return holder;
  }


  public enum TravelbugSortMode {
    InsertedDate,
    Distance,
    ByType
  }

}
