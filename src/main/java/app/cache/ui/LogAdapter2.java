/*
 * Adapts a flat list of log entries to a plain list view. Each row shows the log's type, date,
 * finder and text, plus a draft marker for drafts. When the adapter is built with showCacheInfo
 * set, the row also shows the geocache the log belongs to. getView inflates a row only when no
 * recycled row is given and caches its views in a LogHolder kept in the row's tag. Every bind then
 * rewrites all fields and visibilities, so nothing left over from the previous entry shows
 * through.
 */
package app.cache.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;

import com.velnefen.velnefen.R;

import java.util.ArrayList;

public class LogAdapter2 extends BaseAdapter {

  /**
   * Database handle passed to LogEntry.loadCache when cache details are requested; not used
   * otherwise.
   */
  private final DatabaseWrapper account;
  private final LayoutInflater inflater;
  private final ArrayList<LogEntry> logs;
  /**
   * Fixed at construction; when false, the cache section of every row is hidden and no cache
   * lookup is made.
   */
  private final boolean showCacheInfo;

  public LogAdapter2(DatabaseWrapper account, LayoutInflater inflater, ArrayList<LogEntry> logs, boolean showCacheInfo) {
    this.account = account;
    this.inflater = inflater;
    this.logs = logs;
    this.showCacheInfo = showCacheInfo;
  }

  @Override
  public int getCount() {
    return logs.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns the row index, not the LogEntry, so callers that need the entry must index the list
    // themselves.
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * View lookups for one inflated row, done once per inflation so recycled rows skip findViewById.
   */
  private class LogHolder {
    ImageView subtypeIcon;
    TextView subtypeText;
    ImageView typeIcon;
    TextView typeText;
    TextView dateText;
    TextView userText;
    TextView logText;
    ImageView cacheTypeIcon;
    public TextView cacheIdText;
    TextView cacheDistanceText;
    TextView cacheNameText;
  }

  @Override
  public View getView(int position, View row, ViewGroup parent) {
    LogHolder holder;

    // A null row means the list has no view to recycle, so a new one is inflated and its holder
    // stored as the tag; a recycled row already carries that holder.
    if (row == null) {
      row = inflater.inflate(R.layout.log_row, null);
      holder = new LogHolder();
      holder.subtypeIcon = (ImageView)row.findViewById(R.id.image_subtype);
      holder.subtypeText = (TextView)row.findViewById(R.id.text_subtype);
      holder.typeIcon = (ImageView)row.findViewById(R.id.image_type);
      holder.typeText = (TextView)row.findViewById(R.id.text_type);
      holder.dateText = (TextView)row.findViewById(R.id.text_date);
      holder.userText = (TextView)row.findViewById(R.id.text_user);
      holder.logText = (TextView)row.findViewById(R.id.text_text);
      holder.cacheTypeIcon = (ImageView)row.findViewById(R.id.cache_type);
      holder.cacheIdText = (TextView)row.findViewById(R.id.cache_id);
      holder.cacheDistanceText = (TextView)row.findViewById(R.id.cache_distance);
      holder.cacheNameText = (TextView)row.findViewById(R.id.cache_name);
      row.setTag(holder);
    }
    else {
      holder = (LogHolder)row.getTag();
    }

    LogEntry log = logs.get(position);

    holder.typeIcon.setImageResource(log.getType().getIconRes());
    holder.typeText.setText(log.getType().getLabelRes());
    holder.dateText.setText(DateUtils.formatDate(log.getDate()));
    holder.userText.setText(log.getFinder().getName());
    holder.logText.setText(log.getText());

    // Both branches set visibility explicitly because a recycled row may still show the draft
    // marker from an earlier entry.
    if (log.isDraft()) {
      holder.subtypeIcon.setVisibility(View.VISIBLE);
      holder.subtypeIcon.setImageResource(R.drawable.icon_log_edit);
      holder.subtypeText.setVisibility(View.VISIBLE);
      holder.subtypeText.setText(R.string.label_log_local);
    }
    else {
      holder.subtypeIcon.setVisibility(View.GONE);
      holder.subtypeText.setVisibility(View.GONE);
    }

    // cache details are only shown when the cache could be loaded
    int visibility = View.GONE;
    // The cache is loaded on every bind, on the thread calling getView. A missing cache or an
    // unavailable database both leave visibility at GONE, and the database failure is only logged.
    if (showCacheInfo) {
      try {
        Geocache cache = log.loadCache(account);
        if (cache != null) {
          visibility = View.VISIBLE;
          holder.cacheTypeIcon.setImageResource(cache.getType().getIconRes());
          holder.cacheIdText.setText(cache.getCode());
          holder.cacheDistanceText.setText(cache.getDistanceText());
          holder.cacheNameText.setText(cache.getName());
        }
      } catch (DatabaseUnavailableException ex) {
        DebugLog.logException(this, ex);
      }
    }
    // Applied after the branch so a row reused from an entry that had cache details hides them
    // when this entry has none.
    holder.cacheTypeIcon.setVisibility(visibility);
    holder.cacheIdText.setVisibility(visibility);
    holder.cacheDistanceText.setVisibility(visibility);
    holder.cacheNameText.setVisibility(visibility);

    return row;
  }

}
