package com.velnefen.velnefen.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;

import app.cache.db.DatabaseUnavailableException;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model2.MailMarker;
import app.cache.ui.LogAdapter2;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.util.ArrayList;

/**
 * Used to select a log of a geocache for editing
 */
public class LogSelectDialog extends BaseDialog implements View.OnClickListener
{
  /**
   * Geocache we are working on
   */
  private Geocache cache;
  /**
   * Callback handler
   */
  private MailMarker callback;

  /**
   * Show selection dialog
   *
   * @param parent       Parent activity
   * @param cache        Cache associated with item being selected
   * @param callback     Callback for selected item
   */
  static void showSelection(MainActivity parent, MailMarker callback, Geocache cache)
  {
    (new LogSelectDialog()).setup(parent, callback, cache);
  }

  private ArrayList<LogEntry> logs;

  /**
   * Handler for item picked
   *
   * @param parent       View from where callback originates
   * @param sender       Control from where callback originates
   * @param index        Callback parameter
   * @param id           Callback parameter
   */
  private void onItemPicked(AdapterView<?> parent, View sender, int index, long id)
  {
    // index points into logs because the adapter was built from the same list.
    LogEntry log = logs.get(index);
    // The edit dialog is opened before this one closes, and it gets the same callback and cache.
    LogEditDialog.showExistingCacheLog(activity, callback, cache, log);
    dismiss();
  }

  /**
   * cache must be set before show2, since onCreateView reads it for the title and for the draft
   * query.
   */
  public void setup(MainActivity parent, MailMarker callback, Geocache cache)
  {
    this.callback = callback;
    this.cache = cache;
    show2(parent);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View sender)
  {
    if (sender.getId() == R.id.button_cancel) {
      dismiss();
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View result = inflater.inflate(R.layout.log_select_dialog, container, false);
    setIconAndTitle(cache.getType().getIconRes(), cache.getName());
    try {
      // Only drafts for this cache are listed. On DatabaseUnavailableException the error is
      // reported and logs keeps its previous value.
      logs = LogEntry.loadDraftsForCache(application.getDatabase(), cache.getCacheId());
    } catch (DatabaseUnavailableException e) {
      ErrorReporter.reportException(activity, application, e);
    }
    ListView list = result.findViewById(R.id.list_log);
    list.setOnItemClickListener((parent, sender, index, id) -> onItemPicked(parent, sender, index, id));
    list.setAdapter(new LogAdapter2(database, getLayoutInflater(), logs, false));
    ((Button) result.findViewById(R.id.button_cancel)).setOnClickListener(this);
    return result;
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }
}
