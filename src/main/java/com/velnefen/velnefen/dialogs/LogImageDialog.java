package com.velnefen.velnefen.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.cache.model.LogEntry;
import app.cache.model.LogImage;
import app.cache.model.LogImage2;
import app.cache.model.TravelBugLogImage;
import app.cache.model.TravelbugLog;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

/**
 * Dialog used to edit or delete a log image
 */
public class LogImageDialog extends BaseDialog implements View.OnClickListener
{
  /**
   * Used when dialog is called for a log entry
   */
  private LogEntry entryGroup;
  /**
   * Used when dialog is called for a log entry
   */
  private LogImage2 entry;
  /**
   * Name edit field
   */
  private EditText nameEdit;
  /**
   * Description edit field
   */
  private EditText descriptionEdit;
  /**
   * Used when dialog is called for a trackable
   */
  private TravelBugLogImage noteSaver;
  /**
   * Used when dialog is called for a trackable
   */
  private TravelbugLog groupSaver;

  /**
   * Create and show the dialog
   *
   * @param parent     Parent activity
   * @param entryGroup The log entry
   * @param entry      The image entry
   * @param listener   Dismiss listener
   */
  static void showForGroup(MainActivity parent, LogEntry entryGroup, LogImage2 entry, DialogInterface.OnDismissListener listener)
  {
    (new LogImageDialog()).setupWithGroup(parent, entryGroup, entry, listener);
  }

  /**
   * Create and show the dialog
   *
   * @param parent    The parent activity
   * @param groupSaver The trackable
   * @param noteSaver    The image entry
   * @param listener  Dismiss listener
   */
  static void showForPair(MainActivity parent, TravelbugLog groupSaver, TravelBugLogImage noteSaver, DialogInterface.OnDismissListener listener)
  {
    (new LogImageDialog()).setupWithPair(parent, groupSaver, noteSaver, listener);
  }

  /**
   * Open given image entry in the image viewer
   *
   * @param entry The image to show
   * @param url   URL for the image
   * @param sender  The caller
   */
  private void openEntry(final LogImage entry, final String url, final View sender)
  {
    // A positive id marks an image known by id, which the viewer opens directly. Otherwise the
    // local file at url is shown, so url must be set on that path.
    if (entry.getLogImageId() > 0) {
      sessionState.openImage(0, entry.getLogImageId());
    } else {
      sessionState.openImageByName(url);
    }
  }

  /**
   * Show a preview of the given log image
   *
   * @param entry The log image
   * @param view  Control to show preview in
   * @param bmp   Bitmap with image of preview to show
   * @param url   URL for full size view of preview
   */
  private void showPreview(final LogImage entry, final ImageView view, final Bitmap bmp, final String url)
  {
    // The edit fields are filled here, after the background load is done, not in onCreateView.
    nameEdit.setText(entry.getName());
    descriptionEdit.setText(entry.getDescription());
    view.setImageBitmap(bmp);
    view.setOnClickListener(v -> openEntry(entry, url, v));
  }

  /**
   * Delete the entry
   */
  private void deleteEntry()
  {
    // Runs on a worker thread started by onDeleteConfirmed. With no attached activity, nothing is
    // deleted.
    if (getMainActivity() != null) {
      try {
        // The log entry pair is checked first, so it wins if both pairs were ever set.
        if (entry != null) {
          entryGroup.removeImage(database, entry);
          entryGroup.save(database);
        } else if (noteSaver != null) {
          groupSaver.removeLog(database, noteSaver);
          groupSaver.save(database);
        }
        // dismiss is posted to the UI thread. On an exception the dialog stays open.
        getMainActivity().runOnUiThread(this::dismiss);
      } catch (Exception e) {
        ErrorReporter.reportExceptionSimple(getMainActivity(), e);
      }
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
    (new Thread(this::deleteEntry)).start();
  }

  /**
   * Background loading of preview
   */
  private void loadPreview(final LogImage entry, final ImageView view)
  {
    String url;
    // Runs on a worker thread. false goes in the slot where LogViewDialog passes its online flag.
    final Bitmap bmp = entry.getSecondaryImage(false).getBitmap();
    // The url is only needed for images without a positive id, which matches the branch in
    // openEntry.
    if (entry.getLogImageId() > 0)
      url = null;
    else {
      url = entry.getPrimaryPath();
    }
    // This effectively final copy lets the lambda capture the value.
    final String urlf = url;
    MainActivity activity = getMainActivity();
    if (activity != null)
      activity.runOnUiThread(() -> showPreview(entry, view, bmp, urlf));
  }

  /**
   * Sets up log entry mode. The trackable fields stay null, so every branch takes the entry pair.
   */
  public void setupWithGroup(MainActivity parent, LogEntry entryGroup, LogImage2 entry, DialogInterface.OnDismissListener listener)
  {
    this.entryGroup = entryGroup;
    this.entry = entry;
    setDismissListener(listener);
    show2(parent);
  }

  /**
   * Sets up trackable mode. entry stays null, so onClick and deleteEntry fall through to
   * noteSaver.
   */
  public void setupWithPair(MainActivity parent, TravelbugLog groupSaver, TravelBugLogImage noteSaver, DialogInterface.OnDismissListener listener)
  {
    this.groupSaver = groupSaver;
    this.noteSaver = noteSaver;
    setDismissListener(listener);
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
      // Only the in-memory object changes. Nothing is written to the database here.
      if (entry != null) {
        entry.setName(nameEdit.getText().toString());
        entry.setDescription(descriptionEdit.getText().toString());
      } else if (noteSaver != null) {
        noteSaver.setName(nameEdit.getText().toString());
        noteSaver.setDescription(descriptionEdit.getText().toString());
      }
      dismiss();
    } else if (id == R.id.button_delete) {
      if (getContext() != null) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
        builder.setIcon(R.drawable.icon_image);
        builder.setTitle(nameEdit.getText().toString());
        builder.setMessage(R.string.label_log_image_confirm_delete);
        builder.setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, which) -> onDeleteConfirmed(dialog, which));
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());
        builder.show();
      }
    } else if (id == R.id.button_cancel) {
      dismiss();
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View result = inflater.inflate(R.layout.log_image_dialog, container, false);
    setIconAndTitleRes(R.drawable.icon_image, R.string.label_log_image);
    // Prepare our view
    nameEdit = result.findViewById(R.id.edit_log_image_name);
    descriptionEdit = result.findViewById(R.id.edit_log_image_description);
    ImageView preview = result.findViewById(R.id.image_preview);
    Button saveButton = result.findViewById(R.id.button_save);
    Button deleteButton = result.findViewById(R.id.button_delete);
    Button cancelButton = result.findViewById(R.id.button_cancel);
    saveButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    // Both image types are LogImage, so one preview path serves either mode. When no image was
    // given, no preview is loaded.
    LogImage any = entry != null ? entry : noteSaver;
    if (any != null && getMainActivity() != null)
      (new Thread(() -> loadPreview(any, preview))).start();
    return result;
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }
}
