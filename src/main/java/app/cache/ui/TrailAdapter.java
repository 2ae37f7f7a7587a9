/*
 * Shows recorded trails in an expandable list, grouped by creation date when sorted by
 * UpdatedDate. The constructor picks a date granularity from the first and last trails, and
 * groupKey truncates each trail's creation time to it. Rows for trails without a summary start
 * blank; a worker thread fetches the points and posts the distance and duration back to the UI
 * thread. The boundTrail field on the holder stops such late results from landing on a row that
 * has since been reused for another trail.
 */
package app.cache.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Settings;
import app.cache.model.Trail;
import app.cache.util.DateUtils;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;

import java.util.ArrayList;

public class TrailAdapter extends GroupedListAdapter<Trail> {

  private final TrailSortMode sortMode;

  public TrailAdapter(Activity activity, ExpandableListView listView, DatabaseWrapper preferences, Settings cacheStore,
      LayoutInflater inflater, ArrayList<Trail> trails, TrailSortMode sortMode) {
    super(activity, listView, preferences, cacheStore, inflater, R.layout.trail_row);
    this.sortMode = sortMode;

    // Granularity needs two dates to span, so lists of fewer than two trails skip it. The
    // arguments are the last trail's time, the first trail's time and the count.
    if (trails.size()>=2) {
      switch (sortMode) {
      case UpdatedDate:
        chooseGranularity(trails.get(trails.size()-1).getCreatedTime(), trails.get(0).getCreatedTime(), trails.size());
        break;
      default:
      }
    }
    addAllItems(trails);
  }

  private class TrailHolder extends ChildViews {
    public TextView nameText;
    public TextView dateText;
    public TextView distanceText;
    public TextView timeText;
    /**
     * The trail this reused row currently displays, compared by reference when a background load
     * finishes.
     */
    public Trail boundTrail;
  }

  private void bindDetails(TrailHolder holder, Trail trail) {
    holder.distanceText.setText(trail.formatDistance(cacheStore.getDistanceUnit()));
    holder.timeText.setText(trail.getDurationText());
  }

  private void loadDetails(Trail trail, TrailHolder holder) {
    try {
      // Points are fetched only if the trail still lacks a summary; it may have been summarized
      // since the thread started.
      if (!trail.isSummarized())
        trail.fetchPoints(preferences, true);
    }
    catch (DatabaseUnavailableException ex) {
      ErrorReporter.reportExceptionSimple(activity, ex);
    }
    // Binding goes back to the UI thread because loadDetails runs on a worker thread. It runs even
    // when fetching failed and shows whatever the trail holds, if the holder still shows this trail.
    activity.runOnUiThread(() -> {
      if (holder.boundTrail == trail)
        bindDetails(holder, trail);
    });
  }

  @Override
  protected void bindChild(ChildViews vh, Trail trail) {
    if (trail != null) {
      TrailHolder holder = (TrailHolder)vh;
      holder.boundTrail = trail;
      holder.nameText.setText(trail.getName());
      holder.dateText.setText(DateUtils.formatDate(trail.getCreatedTime()));
      // Summarized trails are bound at once. Otherwise the texts are cleared so a reused row does
      // not show another trail's figures, and one new thread is started per such bind.
      if (trail.isSummarized()) {
        holder.distanceText.setText(trail.formatDistance(cacheStore.getDistanceUnit()));
        holder.timeText.setText(trail.getDurationText());
      }
      else {
        holder.distanceText.setText("");
        holder.timeText.setText("");
        (new Thread(() -> loadDetails(trail, holder))).start();
      }
    }
  }

  @Override
  protected ChildViews createChildViews(View row) {
    TrailHolder holder = new TrailHolder();
    holder.nameText = (TextView)row.findViewById(R.id.text_name);
    holder.dateText = (TextView)row.findViewById(R.id.text_date);
    holder.distanceText = (TextView)row.findViewById(R.id.text_distance);
    holder.timeText = (TextView)row.findViewById(R.id.text_time);
    return holder;
  }

  @Override
  protected void initGroup(Trail item, GroupInfo group) {
    switch (sortMode) {
    case UpdatedDate:
      super.bindDateGroup(group);
      break;
    default:
    }
  }

  @Override
  protected long groupKey(Trail item) {
    switch (sortMode) {
    case UpdatedDate:
      return truncateToGranularity(item.getCreatedTime());
    default:
      // A constant key puts every trail into a single group.
      return 0;
    }
  }

  public enum TrailSortMode {
    UpdatedDate
  }

}
