/*
 * Shows one log entry read-only and lets the user step through neighbouring logs. onCreateView
 * finds the encrypt and decrypt buttons first and then calls bindLog, which fills the type, date,
 * finder and text fields and starts loadImages. Images are read on a worker thread and posted back
 * to the UI thread, where addImageRows builds the table. The previous and next buttons ask the
 * LogNavigator for another entry on a background thread, store it in log and rebind on the UI
 * thread. The fields log, text and imageWorker hold the state that these steps share.
 */
package com.velnefen.velnefen.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cache.db.DatabaseUnavailableException;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogImage2;
import app.cache.model.LogType;
import app.cache.model.User;
import app.cache.util.BbCodeFormatter;
import app.cache.util.BitmapWrapper;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.HtmlText;
import app.cache.util.NetworkChecker;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.util.ArrayList;

/**
 * Dialog showing read-only log details
 */
public class LogViewDialog extends BaseDialog implements View.OnClickListener
{

  /**
   * Defines interface between us and the class that navigates through the logs
   */
  public interface LogNavigator
  {
    /**
     * Called on a background thread by loadNext; a null result means there is no further log, and
     * the dialog keeps showing the current one.
     */
    LogEntry next();

    /**
     * Called on a background thread by loadPrevious, with the same null rule as next.
     */
    LogEntry previous();
  }

  /**
   * Geocache we are working on
   */
  private Geocache cache;
  /**
   * Log to view
   */
  private LogEntry log;
  /**
   * Button to decrypt
   */
  private Button decryptButton;
  /**
   * Button to encrypt
   */
  private Button encryptButton;
  /**
   * Log text view
   */
  private TextView logText;
  /**
   * Table of log images
   */
  private TableLayout imageTable;
  /**
   * Text currently shown in logText; the encrypt and decrypt buttons replace it with a transformed
   * copy, so it can differ from the stored log text.
   */
  private String text;
  /**
   * When null, onCreateView hides the previous and next buttons, so loadPrevious and loadNext are
   * never reached without a navigator.
   */
  private LogNavigator navigator;
  /**
   * Worker loading the images of the log currently shown
   */
  private Thread imageWorker;

  /**
   * Builds a fresh dialog and hands it the cache, starting log and optional navigator before
   * showing it.
   */
  public static void show3(MainActivity parent, Geocache cache, LogEntry log, LogNavigator navigator)
  {
    (new LogViewDialog()).setup(parent, cache, log, navigator);
  }

  private void loadImages(LogEntry log)
  {
    // Clears rows left from the previously bound log before the new worker fills the table again.
    imageTable.removeAllViews();
    imageTable.setShrinkAllColumns(true);
    imageTable.setStretchAllColumns(true);
    // The network state is read once here and passed to the worker, so every image in one load
    // uses the same online or offline choice.
    boolean online = (new NetworkChecker(application)).waitForNetwork(false);
    // Replacing imageWorker marks any earlier worker as stale; buildImageRows compares against
    // this field before adding rows.
    imageWorker = new Thread(() -> buildImageRows(log, online));
    imageWorker.start();
  }

  private void buildImageRows(LogEntry log, boolean online)
  {
    // Returns without loading when the dialog is no longer attached to its activity.
    if (getMainActivity() == null)
      return;
    // Captured so that the UI-thread callback can tell whether a newer load has replaced this
    // worker.
    Thread worker = Thread.currentThread();
    try {
      // Integer.MAX_VALUE is passed as the limit, so all images of the log are loaded.
      ArrayList<LogImage2> set = log.loadImages(database, Integer.MAX_VALUE);
      ArrayList<BitmapWrapper> images = new ArrayList<>();
      for (LogImage2 li : set) {
        // Entries are added one per image, in the same order as set, so addImageRows can pair them
        // by index.
        images.add(li.getSecondaryImage(online));
      }
      MainActivity main = getMainActivity();
      if (main != null)
        main.runOnUiThread(() -> {
          // Drops the results if the user moved to another log while this worker ran, which stops
          // images of an older log from appearing under a newer one.
          if (worker == imageWorker) {
            addImageRows(set, images);
          }
        });
    } catch (DatabaseUnavailableException e) {
      DebugLog.logException(this, e);
    }
  }

  private void refreshPrevious()
  {
    // The view may already be gone when this runs on the UI thread, so the rebind is skipped in
    // that case.
    if (log != null && getView() != null) {
      bindLog(getView());
    }
  }

  private void loadPrevious()
  {
    // Runs on a background thread started by onPreviousClicked; the navigator call stays off the
    // UI thread.
    LogEntry previous = navigator.previous();
    if (previous == null)
      return;
    log = previous;
    // Rebinding must happen on the UI thread because it touches views and starts a new image load.
    getMainActivity().runOnUiThread(() -> refreshPrevious());
  }

  private void refreshNext()
  {
    if (log != null && getView() != null) {
      bindLog(getView());
    }
  }

  private void loadNext()
  {
    // Same flow as loadPrevious, but forwards through the navigator.
    LogEntry next = navigator.next();
    if (next == null)
      return;
    log = next;
    getMainActivity().runOnUiThread(() -> refreshNext());
  }

  /**
   * The two lists are parallel; for example, an image with both a name and a description yields
   * three rows: the picture, the name and the description.
   */
  private void addImageRows(ArrayList<LogImage2> set, ArrayList<BitmapWrapper> loaded)
  {
    for (int i = 0; i < set.size(); i++) {
      LogImage2 lit = set.get(i);
      BitmapWrapper wrapper = loaded.get(i);
      // Skips entries whose bitmap is missing or invalid, or all entries once the dialog has lost
      // its context; the name and description rows for that entry are skipped too.
      if (wrapper == null || !wrapper.isValid() || getContext() == null) {
        continue;
      }
      TableRow row = new TableRow(getContext());
      row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      row.setGravity(Gravity.CENTER_HORIZONTAL);
      row.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.list_selector_background));
      row.setFocusable(true);
      ImageView imageRow = new ImageView(getContext());
      imageRow.setImageBitmap(wrapper.getBitmap());
      imageRow.setAdjustViewBounds(true);
      // Caps the view height at the bitmap's own height, so adjustViewBounds can shrink the image
      // but never enlarge it.
      imageRow.setMaxHeight(wrapper.getHeight());
      imageRow.setPadding(5, 5, 5, 5);
      imageRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      // The tag lets onClick tell an image tap apart from a button tap.
      imageRow.setTag(lit);
      imageRow.setOnClickListener(this);
      row.addView(imageRow);
      imageTable.addView(row, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      String oneLiner = lit.getName();
      if (oneLiner != null && oneLiner.length() > 0) {
        // Single line of text for image
        row = new TableRow(getContext());
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView oneLine = new TextView(getContext());
        oneLine.setText(oneLiner);
        oneLine.setSingleLine(false);
        oneLine.setMaxLines(10);
        oneLine.setGravity(Gravity.CENTER_HORIZONTAL);
        row.addView(oneLine);
        imageTable.addView(row, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
      String textBlock = lit.getDescription();
      if (textBlock != null && textBlock.length() > 0) {
        row = new TableRow(getContext());
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView textBox = new TextView(getContext());
        textBox.setText(textBlock);
        textBox.setSingleLine(false);
        textBox.setMaxLines(10);
        textBox.setGravity(Gravity.CENTER_HORIZONTAL);
        row.addView(textBox);
        imageTable.addView(row, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
    }
  }

  private void onPreviousClicked(View sender)
  {
    (new Thread(() -> loadPrevious())).start();
  }

  private void onNextClicked(View sender)
  {
    (new Thread(() -> loadNext())).start();
  }

  private void onListClicked(View sender)
  {
    // Shows the full log list for the cache and then closes this dialog.
    sessionState.showCacheLogs(cache);
    dismiss();
  }

  private void setup(MainActivity parent, Geocache cache, LogEntry log, LogNavigator navigator)
  {
    this.cache = cache;
    this.log = log;
    this.navigator = navigator;
    show2(parent);
  }

  private void bindLog(View result)
  {
    // Requires a non-null log and the encrypt and decrypt buttons already assigned, which
    // onCreateView does before calling this.
    LogType type = log.getType();
    ((ImageView) result.findViewById(R.id.image_type)).setImageResource(type.getIconRes());
    ((TextView) result.findViewById(R.id.text_type)).setText(type.getLabelRes());
    ((TextView) result.findViewById(R.id.text_date)).setText(DateUtils.formatDate(log.getDate()));
    User user = log.getFinder();
    ImageView ivAvatar = result.findViewById(R.id.image_avatar);
    if (getMainActivity() != null) {
      NetworkChecker checker = new NetworkChecker(getMainActivity());
      user.loadAvatarIntoViewAsync(getMainActivity(), database, ivAvatar, checker.waitForNetwork(false));
    }
    ((TextView) result.findViewById(R.id.text_user)).setText(user.getDisplayNameHtml(getContext()));
    // The view references are looked up again on every bind, before updateText and loadImages use
    // them.
    logText = result.findViewById(R.id.text_logtext);
    imageTable = result.findViewById(R.id.table_images);
    // Set up button handlers
    LinearLayout userRow = result.findViewById(R.id.row_user);
    userRow.setClickable(true);
    userRow.setOnClickListener(this);
    // Now take care of the text
    text = log.getStrippedText();
    // Now check if it needs decryption
    int encLoc = log.getText().indexOf("Rot13");
    // Checks the raw log text for the marker, while the displayed text is the stripped version; a
    // marker at index 0 does not count.
    boolean encrypted = (encLoc > 0);
    // Update text and activate proper buttons
    updateText();
    // Each rebind resets the toggle, so a newly shown log always starts untransformed, with at
    // most the decrypt button visible.
    if (encrypted) {
      decryptButton.setVisibility(View.VISIBLE);
      encryptButton.setVisibility(View.GONE);
    } else {
      decryptButton.setVisibility(View.GONE);
      encryptButton.setVisibility(View.GONE);
    }
    // Pour images in
    loadImages(log);
  }

  /**
   * Set stripped text into field
   */
  private void updateText()
  {
    // Apply spannables and set to field
    HtmlText.setHtml(getMainActivity(), logText, text);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View sender)
  {
    if (sender.getTag() instanceof LogImage2) {
      // Image selected, show in full size
      ((View) sender.getParent()).setPressed(true);
      LogImage2 img = (LogImage2) sender.getTag();
      // Opens the full-size image by its id only when a non-empty URI can be resolved for the
      // current network state.
      if (img.getUri(null, (new NetworkChecker(activity)).waitForNetwork(false)).length() > 0) {
        sessionState.openImage(0, img.getLogImageId());
      }
    } else {
      int id = sender.getId();
      if (id == R.id.row_user) {
        // Show user info
        sender.setBackgroundColor(Color.rgb(255, 156, 001));
        // Opens the finder's profile and closes this dialog.
        User user = log.getFinder();
        sessionState.showUserProfile(user.getId(), 0, false, false);
        dismiss();
      } else if (id == R.id.button_decrypt) {
        // Both buttons apply the same transform to the current text; only the visible button
        // swaps.
        text = BbCodeFormatter.rot13(text);
        updateText();
        decryptButton.setVisibility(View.GONE);
        encryptButton.setVisibility(View.VISIBLE);
      } else if (id == R.id.button_encrypt) {
        text = BbCodeFormatter.rot13(text);
        updateText();
        decryptButton.setVisibility(View.VISIBLE);
        encryptButton.setVisibility(View.GONE);
      } else if (id == R.id.button_close) {
        dismiss();
      }
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View result = inflater.inflate(R.layout.log_view_dialog, container, false);
    setIconAndTitle(cache.getType().getIconRes(), cache.getName());
    // Set up handlers and references
    decryptButton = result.findViewById(R.id.button_decrypt);
    encryptButton = result.findViewById(R.id.button_encrypt);
    decryptButton.setOnClickListener(this);
    encryptButton.setOnClickListener(this);
    // List handlers
    Button prevButton = result.findViewById(R.id.button_previous);
    Button nextButton = result.findViewById(R.id.button_next);
    // Navigation also needs an attached activity, because loadPrevious and loadNext post their
    // rebind through it.
    if (navigator != null && getMainActivity() != null) {
      prevButton.setVisibility(View.VISIBLE);
      nextButton.setVisibility(View.VISIBLE);
      prevButton.setOnClickListener(v -> onPreviousClicked(v));
      nextButton.setOnClickListener(v -> onNextClicked(v));
    } else {
      prevButton.setVisibility(View.GONE);
      nextButton.setVisibility(View.GONE);
    }
    ((Button) result.findViewById(R.id.button_list)).setOnClickListener(v -> onListClicked(v));
    ((Button) result.findViewById(R.id.button_close)).setOnClickListener(this);
    // Called last, after every button reference it uses has been assigned.
    bindLog(result);
    return result;
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  /**
   * Overrides the BaseDialog hook to request the large window for this dialog.
   */
  @Override
  protected boolean useLargeWindow()
  {
    return true;
  }
}
