/*
 * Shows saved queries in an expandable list, one group per query with that query's filter items as
 * children. The constructor creates a group for every query first, keyed by query id, and then
 * adds the filter items each query builds; groupKey returns the same id, which ties each item to
 * its group. The group header shows name, item count, run status from the running service, and
 * last and next run times. updateQuery and selectQuery refresh a group in place, optionally
 * rebuilding its filter items.
 */
package app.cache.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Settings;
import app.cache.model.Query;
import app.cache.model.QueryFilter;
import app.cache.util.DateUtils;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

import java.util.ArrayList;

public class QueryAdapter extends GroupedListAdapter<QueryFilter> {

  private final MainApplication application;

  public QueryAdapter(Activity activity, ExpandableListView listView, MainApplication application, DatabaseWrapper preferences,
  	Settings cacheStore, LayoutInflater inflater, ArrayList<Query> queries) {
    super(activity, listView, preferences, cacheStore, inflater, R.layout.query_row);
    this.application = application;
    setGroupLayout(R.layout.query_group);

    // Groups are added before any items, so a query whose filter items fail to build still appears
    // as a group.
    for (Query query : queries) {
      QueryGroupItem group = new QueryGroupItem();
      group.key = query.getQueryId();
      group.query = query;
      addGroup(group);
    }

    ArrayList<QueryFilter> items = new ArrayList<QueryFilter>();
    // One try around the whole loop: if a query throws, items gathered from earlier queries are
    // still added below, and later queries contribute none.
    try {
      for (Query q : queries) {
        items.addAll(q.buildFilterItems(preferences, activity, this.cacheStore));
      }
    } catch (DatabaseUnavailableException ex) {
      ErrorReporter.reportException(activity, application, ex);
    }
    addAllItems(items);
  }

  @Override
  protected void bindGroupHeader(GroupViews vh, GroupInfo group, boolean expanded, int count) {
    QueryGroupHolder holder = (QueryGroupHolder)vh;
    Query query = ((QueryGroupItem)group).query;
    holder.expandIcon.setImageResource(expanded ? R.drawable.icon_expanded : R.drawable.icon_collapsed);
    holder.nameText.setText(query.getName());
    holder.countText.setText(String.valueOf(count));

    // An interval of 0 marks a manually run query; it gets the manual status label and hides the
    // next-run fields.
    int interval = query.getRunInterval();
    String progress = null;
    // The service may be absent, in which case the query counts as not running. A null result
    // means not running; an empty string means running with no progress detail.
    MainService service = this.application.getService();
    if (service != null)
      progress = service.getResultText(query);
    if (progress == null) {
      holder.queryIcon.setImageResource(R.drawable.icon_query);
      if (interval == 0)
        holder.statusText.setText(activity.getString(R.string.label_query_status_manual));
      else
        holder.statusText.setText(activity.getString(R.string.label_query_status_waiting));
    }
    else {
      holder.queryIcon.setImageResource(R.drawable.icon_query_run);
      String status = activity.getString(R.string.label_query_status_running);
      if (progress.length()>0)
        status += " (" + progress + ")";
      holder.statusText.setText(status);
    }

    if (interval == 0) {
      holder.nextRunHeader.setVisibility(View.GONE);
      holder.nextRunText.setVisibility(View.GONE);
      holder.nextRunText.setText("-");
    }
    else {
      holder.nextRunHeader.setVisibility(View.VISIBLE);
      holder.nextRunText.setVisibility(View.VISIBLE);
      // The next run time is computed only when query polling is enabled in settings; otherwise a
      // fixed 'off' label is shown.
      if (cacheStore.isQueryPoll()) {
        long now = System.currentTimeMillis();
        long date = query.getRunDate();
        // A run date of 0 means the query never ran, so the calculation starts from the current
        // time.
        if (date == 0) date = now;
        // align the last run to the interval (at most an hour), then step forward past now
        long step = Math.min(60, interval) * 60 * 1000;
        // The aligned date is a multiple of step counted from the epoch. Example: interval 30
        // gives a 30-minute step; a last run at 10:17 aligns to 10:00, and with now at 10:40 the
        // loop yields 10:30 and then 11:00, which is shown. An interval of 120 aligns to the hour
        // and advances in 120-minute steps.
        if (step > 0)
          date = date / step * step;
        // Uses <= so a date equal to now is still pushed forward, giving a next run strictly in
        // the future.
        while (date <= now) {
          date += 60L*1000*interval;
        }
        holder.nextRunText.setText(DateUtils.formatDateTime(date));
      }
      else {
        holder.nextRunText.setText(activity.getString(R.string.label_query_nextrun_off));
      }
    }

    if (query.getRunDate() == 0)
      holder.lastRunText.setText("-");
    else
      holder.lastRunText.setText(DateUtils.formatDateTime(query.getRunDate()));
  }

  protected class QueryGroupItem extends GroupInfo {
    public Query query;
  }

  private class QueryGroupHolder extends GroupViews {
    public ImageView queryIcon;
    public TextView nameText;
    public TextView statusText;
    TextView lastRunText;
    TextView nextRunHeader;
    TextView nextRunText;
  }

  /**
   * Fills a newly created group with the query that owns the item.
   */
  @Override
  protected void initGroup(QueryFilter item, GroupInfo group) {
    ((QueryGroupItem)group).query = item.getGroup();
  }

  @Override
  protected long groupKey(QueryFilter item) {
    return item.getGroup().getQueryId();
  }

  /**
   * Expects a menu item from the list's context menu, whose menu info is an
   * ExpandableListContextMenuInfo; any other kind fails the cast.
   */
  public Query getMenuQuery(MenuItem menuItem) {
    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuItem.getMenuInfo();
    return getQueryAt(info);
  }
  
  public Query getQueryAt(ExpandableListView.ExpandableListContextMenuInfo info) {
    QueryGroupItem item = (QueryGroupItem)super.getGroupForMenu(info);
    // Null when the menu info maps to no group.
    return item != null ? item.query : null;
  }

  @Override
  protected void bindChild(ChildViews vh, QueryFilter item) {
    QueryChildHolder holder = (QueryChildHolder)vh;
    holder.image.setImageResource(item.getIcon());
    holder.nameText.setText(item.getName());
    holder.valueText.setText(item.getDescription());
  }

  private class QueryChildHolder extends ChildViews {
    public ImageView image;
    public TextView nameText;
    public TextView valueText;
  }

  public void selectQuery(Query query) {
    updateQuery(query, true);
  }

  /**
   * Finds the group by query id and stops at the first match; an unknown id changes nothing. With
   * recreate set, the group's children are replaced by freshly built filter items. If that build
   * fails, the old children stay but the group still takes the new query object.
   */
  public void updateQuery(Query query, boolean recreate) {
    for (int i=0; i<groups.size(); i++) {
      QueryGroupItem item = (QueryGroupItem)groups.get(i);
      if (item.key != query.getQueryId()) continue;

      if (recreate) {
        try {
          ArrayList<QueryFilter> items = query.buildFilterItems(preferences, activity, cacheStore);
          replaceGroupItems(item.key, items);
        }
        catch (DatabaseUnavailableException ex) {
          ErrorReporter.reportException(activity, application, ex);
        }
      }
      item.query = query;
      break;
    }
  }

  @Override
  protected ChildViews createChildViews(View row) {
    QueryChildHolder holder = new QueryChildHolder();
    holder.image = (ImageView)row.findViewById(R.id.image_filter);
    holder.nameText = (TextView)row.findViewById(R.id.text_name);
    holder.valueText = (TextView)row.findViewById(R.id.text_value);
    return holder;
  }

  @Override
  protected GroupInfo createGroup() {
    return new QueryGroupItem();
  }

  @Override
  protected GroupViews createGroupViews(View row) {
    // expandIcon and countText are filled here too, since bindGroupHeader writes them through this
    // holder.
    QueryGroupHolder holder = new QueryGroupHolder();
    holder.expandIcon = (ImageView)row.findViewById(R.id.image_expand);
    holder.queryIcon = (ImageView)row.findViewById(R.id.image_query);
    holder.nameText = (TextView)row.findViewById(R.id.text_name);
    holder.countText = (TextView)row.findViewById(R.id.text_count);
    holder.statusText = (TextView)row.findViewById(R.id.text_status);
    holder.lastRunText = (TextView)row.findViewById(R.id.text_lastrun);
    holder.nextRunHeader = (TextView)row.findViewById(R.id.text_nextrun_header);
    holder.nextRunText = (TextView)row.findViewById(R.id.text_nextrun);
    return holder;
  }

}
