package com.velnefen.velnefen.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import app.cache.model.Geocache;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.WorkQueueItem;
import app.cache.model.WorkQueueType;
import app.state.TrackedItemLog;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;
import app.cache.util.NetworkChecker;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Note editing dialog
 */
public class NoteEditDialog extends BaseDialog implements View.OnClickListener
{
  /**
   * Geocache whose note we are editing
   */
  private Geocache cache;
  /**
   * Handle to note text
   */
  private EditText noteText;

  /**
   * Handler for offline note deletion done
   */
  private void onDeleteDone()
  {
    // Commit cache to tracked log
    commitCache();
    // Runs on the UI thread after the offline change was queued.
    ErrorReporter.showError(getMainActivity(), getView(), R.string.info_save_offline);
    dismiss();
  }

  /**
   * Handler for offline note update done
   */
  private void onSaveDone()
  {
    // Commit cache to tracked log
    commitCache();
    ErrorReporter.showError(getMainActivity(), getView(), R.string.info_save_offline);
    dismiss();
  }

  /**
   * Delete note online
   */
  private void deleteNote()
  {
    // Runs on a worker thread. The local copy is cleared and saved first, so the deletion holds
    // even when offline or if sending fails.
    try {
      cache.setNoteRaw(null);
      cache.saveInternal(database, null, false, false);
      boolean online = (new NetworkChecker(application)).waitForNetwork(false);
      if (online) {
        // A true result stops here: nothing is sent or queued, and the dialog stays open.
        if (application.isQueryBlocked(getMainActivity()))
          return;
        // Process note entry through background task
        (new DeleteNoteTask(this)).execute(getMainActivity(), new Geocache[]{cache});
      } else {
        // Offline, the deletion is queued under the cache id to be sent later.
        WorkQueueItem.enqueueReplacing(database, WorkQueueType.DeleteCacheNote, cache.getCacheId());
        if (getMainActivity() != null)
          getMainActivity().runOnUiThread(() -> onDeleteDone());
      }
    } catch (Exception e) {
      ErrorReporter.reportException(activity, application, e);
    }
  }

  /**
   * Save note online
   */
  private void saveNote()
  {
    try {
      // An empty field is passed as an empty string, not null.
      cache.setNoteRaw(noteText.getText().toString());
      cache.saveNote(database, cache.getNote());
      boolean online = (new NetworkChecker(application)).waitForNetwork(false);
      if (online) {
        // This path checks needsAuthentication rather than isQueryBlocked. A true result stops here
        // with nothing sent and the dialog still open.
        if (application.needsAuthentication(getMainActivity()))
          return;
        // Process note entry through background task
        (new UpdateNoteTask(this)).execute(getMainActivity(), new Geocache[]{cache});
      } else {
        WorkQueueItem.enqueueReplacing(database, WorkQueueType.UpdateCacheNote, cache.getCacheId());
        if (getMainActivity() != null)
          getMainActivity().runOnUiThread(() -> onSaveDone());
      }
    } catch (Exception e) {
      ErrorReporter.reportException(activity, application, e);
    }
  }

  /**
   * Handler for ok button click in confirmation dialog
   *
   * @param dialog Control calling us
   * @param which  Button clicked
   */
  private void onDeleteConfirmed(DialogInterface dialog, int which)
  {
    (new Thread(this::deleteNote)).start();
  }

  private void commitCache()
  {
    // addUpdate is bracketed by begin and end on the tracked log.
    TrackedItemLog was = application.getCacheCodeStore();
    was.beginChange();
    was.addUpdate(cache);
    was.notifyChanged();
  }

  public void setup(MainActivity parent, Geocache cache)
  {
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
    int id = sender.getId();
    if (id == R.id.button_save) {
      (new Thread(this::saveNote)).start();
    } else if (id == R.id.button_delete && getContext() != null) {
      StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
      builder.setIcon(R.drawable.icon_log_edit);
      builder.setTitle(cache.getName());
      builder.setMessage(R.string.label_note_confirm_delete);
      builder.setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, which) -> onDeleteConfirmed(dialog, which));
      builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());
      builder.show();
    } else if (id == R.id.button_cancel) {
      dismiss();
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View result = inflater.inflate(R.layout.note_edit_dialog, container, false);
    setIconAndTitleRes(R.drawable.icon_edit_note, R.string.label_note);
    // Prepare our view
    noteText = result.findViewById(R.id.edit_text);
    Button saveButton = result.findViewById(R.id.button_save);
    Button deleteButton = result.findViewById(R.id.button_delete);
    Button cancelButton = result.findViewById(R.id.button_cancel);
    saveButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    // De-activate delete button if no note
    if (cache.getNote() == null) {
      deleteButton.setVisibility(View.GONE);
    } else {
      noteText.setText(cache.getNote());
    }
    return result;
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  private static class DeleteNoteTask extends BackgroundTask<Geocache, Integer, Integer>
  {
    /**
     * Dialog we feed back to when done
     */
    private final WeakReference<NoteEditDialog> dialogRef;

    /**
     * Create outer class reference
     *
     * @param dialog Dialog we feed back to
     */
    DeleteNoteTask(NoteEditDialog dialog)
    {
      // The weak reference lets a closed dialog be collected while the task runs. If the dialog is
      // gone, nothing is sent.
      dialogRef = new WeakReference<>(dialog);
    }

    @Override
    protected Integer doInBackground(Geocache... params)
    {
      NoteEditDialog dialog = dialogRef.get();
      if (dialog != null) {
        // Attempt to send results
        try {
          Query qry = new Query();
          qry.setType(QueryType.DeleteCacheNote);
          // The cache comes from the dialog. The params array is not read.
          qry.setSource(dialog.cache);
          // Send query to the service
          dialog.getService().startQuery(qry);
        } catch (Exception e) {
          ErrorReporter.reportException(dialog.activity, dialog.application, e);
        }
      }
      // The result is always 0 and carries no outcome.
      return 0;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
      // Commit and dismiss happen even when executeQuery threw, since that exception is caught
      // above.
      NoteEditDialog dialog = dialogRef.get();
      if (dialog != null) {
        // Commit cache to tracked log
        dialog.commitCache();
        dialog.dismiss();
      }
    }

    @Override
    protected void onPreExecute()
    {
    }
  }

  private static class UpdateNoteTask extends BackgroundTask<Geocache, Integer, Integer>
  {
    /**
     * Dialog we feed back to when done
     */
    private final WeakReference<NoteEditDialog> dialogRef;

    /**
     * Create outer class reference
     *
     * @param dialog
     *          Dialog we feed back to
     */
    UpdateNoteTask(NoteEditDialog dialog)
    {
      // Follows the same weak reference rule as DeleteNoteTask.
      dialogRef = new WeakReference<>(dialog);
    }

    @Override
    protected Integer doInBackground(Geocache... params)
    {
      NoteEditDialog dialog = dialogRef.get();
      if (dialog != null) {
        // Attempt to send results
        try {
          Query qry = new Query();
          qry.setType(QueryType.UpdateCacheNote);
          // Sends the note that saveNote already set on the cache.
          qry.setSource(dialog.cache);
          // Send query to the service
          dialog.getService().startQuery(qry);
        } catch (Exception e) {
          ErrorReporter.reportException(dialog.activity, dialog.application, e);
        }
      }
      return 0;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
      NoteEditDialog dialog = dialogRef.get();
      if (dialog != null) {
        // Commit cache to tracked log
        dialog.commitCache();
        dialog.dismiss();
      }
    }

    @Override
    protected void onPreExecute()
    {
    }
  }
}
