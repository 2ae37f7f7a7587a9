/*
 * Edits one log in a dialog: either a cache log (a LogEntry for a Geocache) or a travel bug log (a
 * TravelbugLog for a Travelbug). The mode depends on whether trackable or travelBug is set before
 * the dialog is shown. The static show and open methods fill those fields and show the dialog.
 * onCreate builds the allowed log types and creates a fresh log when none was given, and
 * onCreateView binds that log to the widgets and starts background threads for images, pending
 * travel bug logs and favorite points. Saving reads the widgets back into the log on the UI
 * thread, then SaveLogTask persists it, reports the change to the application's change logs and
 * dismisses the dialog.
 */
package com.velnefen.velnefen.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.CacheType;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogImage;
import app.cache.model.LogImage2;
import app.cache.model.LogType;
import app.cache.model.TravelBugLogImage;
import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.cache.model2.MailMarker;
import app.cache.util.BackgroundTask;
import app.cache.util.BitmapWrapper;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.NetworkChecker;
import app.state.EntryChangeLog;
import app.state.ItemChangeLog;
import app.state.TrackedItemLog;
import app.state.UriProgressModel;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Serves as click listener for its own buttons and image rows, as dismiss listener for the child
 * dialogs it opens, and as Observer of the photo store it registers with in onCreate and leaves in
 * onDestroy.
 */
public class LogEditDialog extends BaseDialog implements View.OnClickListener, DialogInterface.OnDismissListener, Observer {

    private EditText noteEdit;
    private EditText trackingNumberEdit;
    private TableLayout imagesTable;
    private LinearLayout trackablesOverviewLayout;
    private LinearLayout trackablesLayout;
    private Button dateButton;
    private Button timeButton;
    private CheckBox favoriteBox;
    private Button grabButton;
    private Button dropButton;
    private Spinner typeSpinner;

    /**
     * Map marker that is only passed on to the child dialogs this one opens; the editing logic
     * itself never reads it.
     */
    private MailMarker geocache;
    /**
     * The cache being logged; when non-null the dialog is in cache-log mode, and most branches
     * test it before travelBug.
     */
    private Geocache trackable;
    /**
     * The travel bug being logged. The setup methods set either trackable or travelBug on a fresh
     * instance, never both, so the other one stays null.
     */
    private Travelbug travelBug;
    /**
     * Log edited in cache mode; onCreate creates one when none was passed, so from then on it is
     * non-null in that mode.
     */
    private LogEntry cacheLog;
    /**
     * Log edited in travel bug mode; onCreate creates one when none was passed.
     */
    private TravelbugLog travelBugLog;
    /**
     * Preferred type for a new log. For events onCreate may replace it, and when it is null
     * onCreate uses the first entry of logTypes.
     */
    private LogType logType;
    /**
     * Holds the cache id that setCacheId writes into the travel bug log in onCreate and again in
     * saveLog. showEditTravelBugLog passes the log's current cache id, so editing keeps it
     * unchanged.
     */
    private long logTime;
    /**
     * Read from the tracking number field in saveLog; SaveLogTask writes it to the travel bug when
     * the log is not a drop.
     */
    private String trackingNumber;
    /**
     * Content URI of the picked image. update sets it, and ImageAttachTask clears it once the
     * attach attempt has finished.
     */
    private Uri imageUri;
    /**
     * Travel bugs the user carries (droppable) and those lying in the cache (grabbable). Both stay
     * null when no user matches the reference code, which showTravelBugs treats as empty.
     */
    private ArrayList<Travelbug> droppableItems;
    private ArrayList<Travelbug> grabbableItems;
    /**
     * Unsynced travel bug logs for this cache. loadTravelBugs fills it in the same order as the
     * drawables list it hands to showTravelBugs.
     */
    private ArrayList<TravelbugLog> travelBugLogs;
    /**
     * Backing list of the type spinner. The adapter shows it in this order, so every spinner
     * position is an index into it.
     */
    private final ArrayList<LogType> logTypes = new ArrayList<>();
    /**
     * Spinner index chosen when the view was built; hasChanges compares the current selection
     * against it.
     */
    private int selectedType;
    /**
     * Records edits that the text and spinner checks in hasChanges cannot see, such as date, time,
     * favorite, image, grab and drop actions.
     */
    private boolean changed;
    /**
     * Favorite points available from the profile; the checkbox label shows favoriteCount minus
     * favoriteDelta.
     */
    private int favoriteCount;
    private int favoriteDelta;
    /**
     * True when onCreate made a new log instead of editing a passed one. It decides insert versus
     * update, hides the delete button, and lets onDestroy delete the images of a new log that was
     * never saved.
     */
    private boolean creating;
    /**
     * Set by SaveLogTask just before dismiss, so that onDestroy keeps the image files of a new log
     * that was saved.
     */
    private boolean saved;
    /**
     * Drop mode for travel bug logs: only DroppedOff and Visited are offered, and the tracking
     * number is neither shown nor required.
     */
    private boolean dropping;

    /**
     * Child dialogs are opened with this dialog as their listener, and the type of the dialog that
     * closed decides what to reload. A LogImageDialog triggers a reload of the images, a nested
     * LogEditDialog a reload of the travel bug list, and any other dialog triggers nothing.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dialog instanceof LogImageDialog) {
            startLoadingImages();
        } else if (dialog instanceof LogEditDialog) {
            startLoadingTravelBugs();
        }
    }

    private void startLoadingImages() {
        // A detached dialog has no activity or resources to build image rows with, so it skips the
        // reload.
        if ((getMainActivity() == null) || (getContext() == null) || (getContext().getResources() == null)) {
            return;
        }

        // Image decoding and database reads stay off the UI thread; loadImages posts its result
        // back.
        Thread thread = new Thread(this::loadImages);

        thread.start();
    }

    private void startLoadingTravelBugs() {
        // Without an activity there is no way to post the result back, so the load is skipped.
        if (getMainActivity() == null) {
            return;
        }

        Thread thread = new Thread(this::loadTravelBugs);

        thread.start();
    }

    /**
     * Shows the dialog for an existing cache log
     *
     * @param activity    the {@link MainActivity}
     * @param geocache    the map marker, belonging to the log if available
     * @param trackable   the cache, belonging to the log
     * @param cacheLog    the log entry, belonging to the log
     */
    public static void showExistingCacheLog(MainActivity activity, MailMarker geocache, Geocache trackable, LogEntry cacheLog) {
        new LogEditDialog().setupCacheLog(activity, geocache, trackable, cacheLog, null);
    }

    /**
     * Shows the dialog for a new cache log
     *
     * @param activity   the {@link MainActivity}
     * @param geocache   the map marker, belonging to the log if available
     * @param trackable  the cache, belonging to the log
     */
    public static void showNewCacheLog(MainActivity activity, MailMarker geocache, Geocache trackable) {
        new LogEditDialog().setupCacheLog(activity, geocache, trackable, null, null);
    }

    /**
     * Stores the cache-log inputs, then shows the dialog. onCreate reads these fields, so they
     * must be set before show2.
     */
    public void setupCacheLog(MainActivity activity, MailMarker geocache, Geocache trackable, LogEntry cacheLog, LogType logType) {
        this.geocache = geocache;
        this.trackable = trackable;
        this.cacheLog = cacheLog;
        this.logType = logType;

        show2(activity);
    }

    /**
     * Stores the travel bug inputs and registers the listener that is told when this dialog
     * closes. It then shows the dialog through showWithSuffix with the given filename.
     */
    public void setupTravelBugLog(MainActivity activity, MailMarker geocache, Travelbug travelBug, TravelbugLog travelBugLog, LogType logType, long logTime, OnDismissListener dismissListener, String filename) {
        this.geocache = geocache;
        this.travelBug = travelBug;
        this.travelBugLog = travelBugLog;
        this.logType = logType;
        this.logTime = logTime;

        setDismissListener(dismissListener);

        showWithSuffix(activity, filename);
    }

    /**
     * Creates a dialog for a new travel bug log. dropping is set before setup so that onCreateView
     * offers the drop types.
     */
    static void showDropTravelBug(MainActivity activity, MailMarker geocache, Travelbug travelBug, long logTime, boolean dropping, OnDismissListener dismissListener) {
        LogEditDialog dialog = new LogEditDialog();
        dialog.dropping = dropping;

        // logTime is passed straight to setCacheId on the travel bug log. Callers pass the cache's
        // id here, for example trackable.getCacheId() when dropping.
        dialog.setupTravelBugLog(activity, geocache, travelBug, null, null, logTime, dismissListener, "TB");
    }

    /**
     * Opens the draft log of a cache, a selection of the drafts or a new log
     *
     * @param activity   the {@link MainActivity}
     * @param database   the database to query for a draft
     * @param geocache   the map marker, belonging to the log if available
     * @param trackable  the cache, belonging to the log
     * @param logType    the type of the log, used only when no draft is available
     */
    public static void openCacheLog(MainActivity activity, DatabaseWrapper database, MailMarker geocache, Geocache trackable, LogType logType) {
        try {
            // The number of stored drafts decides what opens: none opens a new log with logType,
            // exactly one opens that draft, and more than one lets the user choose through
            // LogSelectDialog.
            ArrayList<LogEntry> cacheLogs = LogEntry.loadDraftsForCache(database, trackable.getCacheId());

            if (cacheLogs.size() == 0) {
                // Nothing, so new
                new LogEditDialog().setupCacheLog(activity, geocache, trackable, null, logType);
            } else if (cacheLogs.size() > 1) {
                // Select load or create
                LogSelectDialog.showSelection(activity, geocache, trackable);
            } else {
                // Load first
                showExistingCacheLog(activity, geocache, trackable, cacheLogs.get(0));
            }
        } catch (DatabaseUnavailableException dbe) {
            // When the database cannot be opened, the error is only reported and no dialog is
            // shown.
            ErrorReporter.reportExceptionSimple(activity, dbe);
        }
    }

    public static void showEditTravelBugLog(MainActivity activity, MailMarker geocache, Travelbug travelBug, TravelbugLog travelBugLog, OnDismissListener dismissListener) {
        // The log's own cache id is passed as logTime, so saveLog writes the same id back.
        new LogEditDialog().setupTravelBugLog(activity, geocache, travelBug, travelBugLog, null, travelBugLog.getCacheId(), dismissListener, "TB");
    }

    private void loadTravelBugs() {
        // Runs on a background thread. It looks up the signed-in user by reference code to fill
        // the grab and drop lists. It then collects the unsynced travel bug logs for this cache,
        // reading at most 1000, with one icon each, and posts both lists to showTravelBugs.
        try {
            User user = User.getUserByGsId(database, settings.getUserReferenceCode());

            if (user != null) {
                int userId = user.getId();
                grabbableItems = trackable.getTravelbugsInCache(database, userId);
                droppableItems = trackable.getTravelbugsOfUser(database, userId);
            }

            NetworkChecker checker = new NetworkChecker(application);
            // The network flag is passed to getImageDrawable together with the travel bug icon
            // resource as its default.
            boolean network = checker.waitForNetwork(false);
            // Cleared before refilling, so repeated loads after a nested dialog closes do not pile
            // up duplicate rows.
            travelBugLogs.clear();
            ArrayList<Drawable> drawables = new ArrayList<>();

            for (TravelbugLog tbLog : TravelbugLog.findUnsynced(database, 1000)) {
                // Unsynced travel bug logs store the cache's cache_id, so they are matched against
                // getCacheId().
                if (tbLog.getCacheId() == trackable.getCacheId()) {
                    travelBugLogs.add(tbLog);
                    // Adding to both lists in the same step keeps drawables index i matching
                    // travelBugLogs index i, which showTravelBugs relies on.
                    drawables.add(tbLog.loadTravelbug(database).getImageDrawable(getContext(), network, R.drawable.icon_travelbug));
                }
            }

            // The dialog may have been detached during the query; in that case the result is
            // dropped.
            MainActivity main = getMainActivity();
            if (main != null)
                main.runOnUiThread(() -> showTravelBugs(drawables));
        } catch (DatabaseUnavailableException dbue) {
            ErrorReporter.reportExceptionSimple(activity, dbue);
        }
    }

    @Override
    public void onClick(View view) {
        if (getMainActivity() == null) {
            return;
        }

        // Image rows are recognized by the type of their tag and all other views by their id. The
        // image branches must come first because image views have no button id.
        if (view.getTag() instanceof LogImage2) {
            // Cache log image clicked, show the image dialog
            ((View) view.getParent()).setPressed(true);

            LogImage2 image = (LogImage2) view.getTag();

            // Passing this dialog as listener makes onDismiss reload the images after the image
            // dialog closes, so edits or removals show up.
            LogImageDialog.showForGroup(activity, cacheLog, image, this);
        } else if (view.getTag() instanceof TravelBugLogImage) {
            // Travel bug log image clicked, show the image dialog
            ((View) view.getParent()).setPressed(true);

            TravelBugLogImage image = (TravelBugLogImage) view.getTag();

            LogImageDialog.showForPair(activity, travelBugLog, image, this);
        } else {
            int id = view.getId();

            // Button clicked
            if (id == R.id.button_save) {
                // Shows errors and does the final save, which persists the log and then dismisses
                // the dialog.
                saveInBackground(true, true);
            } else if (id == R.id.button_delete) {
                // Start the delete operation
                Thread delThread = new Thread(this::deleteLog);

                // Delete first checks for pending travel bug logs off the UI thread; only then is
                // the confirmation question shown.
                delThread.start();
            } else if (id == R.id.button_cancel) {
                // Without changes the dialog closes at once. Otherwise promptDiscard checks for
                // pending travel bug logs and then asks before discarding.
                if (hasChanges()) {
                    // Check for travel bug logs in the background before asking
                    Thread cancelThread = new Thread(this::promptDiscard);

                    cancelThread.start();
                } else {
                    dismiss();
                }
            } else if (id == R.id.button_image) {
                // The request code tells the result handler which kind of log the image belongs
                // to: 2 for a cache log, 3 for a travel bug log, 0 otherwise. update waits for the
                // same numbers as progress values.
                int requestCode;

                // Start GetContent with proper request code
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                Activity activity = this.activity;
                if (activity != null) {
                    if (trackable != null) {
                        requestCode = 2;
                    } else if (travelBug != null) {
                        requestCode = 3;
                    } else {
                        requestCode = 0;
                    }

                    // The picker result is delivered to the activity, because the activity started
                    // the request.
                    activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.label_select_image)), requestCode);
                    // Marked as changed even if the user backs out of the picker.
                    changed = true;
                }
            } else if (id == R.id.button_grab) {
                // Grab and drop only react while the application reports the session as paused.
                if (application.isSessionPaused()) {
                    new TbAddLogDialog().show5(activity, geocache, false, trackable, null, this);

                    changed = true;
                }
            } else if (id == R.id.button_drop) {
                if (application.isSessionPaused()) {
                    // With exactly one droppable item the selection step is skipped and a drop log
                    // opens directly, with the cache id as its logTime. Any other count goes
                    // through TbAddLogDialog.
                    if (droppableItems.size() == 1) {
                        // One: directly open the log dialog
                        Travelbug dropItem = droppableItems.get(0);

                        // Start edit for the single item
                        LogEditDialog.showDropTravelBug(activity, geocache, dropItem, trackable.getCacheId(), true, this);
                    } else {
                        // Start the select dialog
                        new TbAddLogDialog().show5(activity, geocache, true, trackable, null, this);
                    }

                    changed = true;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are needed here for the signature and later for the user reference code checked
        // in onCreateView.
        settings = application.getSettings();

        // Builds the allowed types. Order matters: the first entry added becomes the default for a
        // new log that requests no type.
        if (trackable != null) {
            if (trackable.getType().isEvent()) {
                logTypes.add(LogType.WillAttend);
                logTypes.add(LogType.Attended);
                // Add note type for events
                logTypes.add(LogType.Note);

                // Check if owned by the user
                if (trackable.isMyOwn()) {
                    // Add the owner announcement log type
                    logTypes.add(LogType.Announcement);
                }

                // Date the event takes place on: an event's hidden date
                Calendar logCal = Calendar.getInstance();
                Calendar nowCal = Calendar.getInstance();

                logCal.setTimeInMillis(trackable.getCreatedDate());
                nowCal.setTimeInMillis(System.currentTimeMillis());

                // Compares calendar days as 1000 times the year plus the day of the year. Day 45
                // and day 46 of one year give 1000Y+45 and 1000Y+46, so an event dated today or
                // earlier makes Attended the default. The day of the year never exceeds 366, so
                // the year always decides first.
                if (((1000 * logCal.get(Calendar.YEAR)) + logCal.get(Calendar.DAY_OF_YEAR)) <=
                        ((1000 * nowCal.get(Calendar.YEAR)) + nowCal.get(Calendar.DAY_OF_YEAR))) {
                    // Replaces any type the caller requested for an event log.
                    logType = LogType.Attended;
                }
            } else {
                if (trackable.isMyOwn()) {
                    // If owned by the logged in user, use the cache owner log types
                    logTypes.add(LogType.OwnerMaintenance);

                    // Add note type for owned caches
                    logTypes.add(LogType.Note);

                    logTypes.add(LogType.Disabled);
                    logTypes.add(LogType.Enabled);
                    logTypes.add(LogType.Archived);
                } else {
                    // Webcam caches get WebcamPhotoTaken first, so it becomes their default type.
                    if (trackable.getType() == CacheType.Webcam) {
                        logTypes.add(LogType.WebcamPhotoTaken);
                    }

                    logTypes.add(LogType.FoundIt);
                    logTypes.add(LogType.DidntFindIt);
                    logTypes.add(LogType.Note);
                    logTypes.add(LogType.NeedsMaintenance);
                }
            }

            // No log was passed, so a new one is started, dated now and prefilled with the user's
            // signature.
            if (cacheLog == null) {
                creating = true;

                cacheLog = new LogEntry();
                cacheLog.setDate(System.currentTimeMillis());

                if (logType == null) {
                    logType = logTypes.get(0);
                }

                // Placeholders are replaced literally. "Found by {userid} at {time}" becomes the
                // username and the formatted current time; {userid} stays in the text when no
                // profile is loaded.
                String logText = settings.getLogSignature();

                // Replace {userid} if a profile is available
                UserProfile profile = application.getUserProfile();

                if (profile != null) {
                    logText = logText.replace("{userid}", profile.getUsername());
                }

                // One timestamp feeds both {date} and {time}, so the two always agree.
                long now = System.currentTimeMillis();

                logText = logText.replace("{date}", DateUtils.formatDate(now));
                logText = logText.replace("{time}", DateUtils.formatTime(now));
                logText = logText.replace("{manufacturer}", Build.MANUFACTURER);
                logText = logText.replace("{device}", Build.MODEL);

                cacheLog.setText(logText);
            } else {
                creating = false;
            }
        } else if (travelBug != null) {
            // A new travel bug log is tied to the cache id carried in logTime and dated now.
            if (travelBugLog == null) {
                creating = true;
                travelBugLog = new TravelbugLog();
                travelBugLog.setCacheId(logTime);
                travelBugLog.setDateCreated(System.currentTimeMillis());
            } else {
                creating = false;
            }
        }

        // Registers for image pick progress; update attaches the image, and onDestroy removes the
        // observer again.
        application.getPhotoStore().addObserver(this);

        // Reset last, so the setup done in this method is not counted as a user change.
        changed = false;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.log_edit_dialog, container, false);

        // With no user reference code, or nothing to log, an error is shown on the activity and
        // every child view is disabled. The rest of the setup still runs.
        if ((settings.getUserReferenceCode().length() == 0) || ((trackable == null) && (travelBug == null))) {
            // The dialog's own view is not attached yet, so the snackbar goes to the activity's.
            ErrorReporter.showError(activity, activity.getDecorView2(), R.string.error_username);

            if (view instanceof ViewGroup) {
                super.setChildrenEnabled((ViewGroup) view, false);
            }
        }

        if (trackable != null) {
            setIconAndTitle(trackable.getType().getIconRes(), trackable.getName());
        } else if (travelBug != null) {
            setIconAndTitle(R.drawable.icon_travelbug, travelBug.getName());

            // An existing drop or visit log keeps drop mode. Setting dropping here also hides the
            // tracking number and makes saveLog skip it.
            if (dropping || (!creating && ((travelBugLog.getLogType() == LogType.DroppedOff) || (travelBugLog.getLogType() == LogType.Visited)))) {
                dropping = true;

                // Drop mode offers DroppedOff and Visited; otherwise the types for retrieving,
                // discovering or grabbing the travel bug are listed.
                logTypes.add(LogType.DroppedOff);
                logTypes.add(LogType.Visited);
            } else {
                logTypes.add(LogType.RetrieveItFromACache);
                logTypes.add(LogType.DiscoveredIt);
                logTypes.add(LogType.GrabIt);
            }
        }

        typeSpinner = view.findViewById(R.id.spinner_type);
        dateButton = view.findViewById(R.id.button_date);
        timeButton = view.findViewById(R.id.button_time);
        favoriteBox = view.findViewById(R.id.checkbox_favorite);
        noteEdit = view.findViewById(R.id.edit_text);
        trackablesOverviewLayout = view.findViewById(R.id.layout_trackables_overview);
        trackablesLayout = view.findViewById(R.id.layout_trackables);
        imagesTable = view.findViewById(R.id.table_images);
        // Hidden until showTravelBugs knows whether any pending logs exist.
        trackablesLayout.setVisibility(View.GONE);
        trackingNumberEdit = view.findViewById(R.id.edit_tb_trackingnumber);
        // Created before any loader thread starts, because loadTravelBugs clears and fills it.
        travelBugLogs = new ArrayList<>();

        TextView trackingNumberText = view.findViewById(R.id.label_tb_trackingnumber);

        // The tracking number is only edited for travel bug logs that are not drops, and it starts
        // with the travel bug's stored number.
        if ((travelBug == null) || dropping) {
            // No TB or dropping? Remove the tracking number field
            trackingNumberEdit.setVisibility(View.GONE);
            trackingNumberText.setVisibility(View.GONE);
        } else {
            trackingNumberEdit.setText(travelBug.getTrackingNumber());
        }

        // Defaults to the first type; the loops below move the selection to the log's own type or
        // to the requested type.
        selectedType = 0;

        LogTypeAdapter adapter = new LogTypeAdapter(getContext(), R.layout.edit_log_spinner);

        typeSpinner.setAdapter(adapter);

        // For an existing log the stored type is matched by ordinal. If no allowed type matches,
        // position 0 stays selected and is saved as the new type.
        if (!creating) {
            // Figure out which type is shown
            for (int idx = 0; idx < logTypes.size(); idx++) {
                LogType type = logTypes.get(idx);

                if (((trackable != null) && (type.ordinal() == cacheLog.getType().ordinal())) ||
                        ((travelBug != null) && (type.ordinal() == travelBugLog.getLogType().ordinal()))) {
                    selectedType = idx;
                    typeSpinner.setSelection(selectedType);

                    break;
                }
            }
        } else if (logType != null) {
            // Figure out which type to select
            for (int idx = 0; idx < logTypes.size(); idx++) {
                // For a new log the requested or event default type is selected when it is in the
                // list; otherwise position 0 stays.
                if (logTypes.get(idx).ordinal() == logType.ordinal()) {
                    selectedType = idx;
                    typeSpinner.setSelection(selectedType);

                    break;
                }
            }
        }

        // Shows the date, time and text of whichever log the mode selects.
        if ((trackable != null) && (getMainActivity() != null)) {
            dateButton.setText(DateUtils.formatDate(cacheLog.getDate()));
            timeButton.setText(DateUtils.formatTime(cacheLog.getDate()));

            noteEdit.setText(cacheLog.getText());
        } else if (travelBug != null) {
            dateButton.setText(DateUtils.formatDate(travelBugLog.getDateCreated()));
            timeButton.setText(DateUtils.formatTime(travelBugLog.getDateCreated()));

            noteEdit.setText(travelBugLog.getText());
        }

        // Hidden until loadFavoriteState finds a premium profile.
        favoriteBox.setVisibility(View.GONE);

        // Favorite state is only loaded for cache logs.
        if ((trackable != null) && (getContext() != null) && (getMainActivity() != null)) {
            // Load the favorite points in the background
            Thread favoriteThread = new Thread(this::loadFavoriteState);

            favoriteThread.start();
        }

        dateButton.setOnClickListener(this::showDatePicker);
        timeButton.setOnClickListener(this::showTimePicker);

        Button saveButton = view.findViewById(R.id.button_save);

        Button delButton = view.findViewById(R.id.button_delete);
        Button cancelButton = view.findViewById(R.id.button_cancel);

        saveButton.setOnClickListener(this);
        delButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        grabButton = view.findViewById(R.id.button_grab);
        dropButton = view.findViewById(R.id.button_drop);

        grabButton.setOnClickListener(this);
        dropButton.setOnClickListener(this);

        Button imageButton = view.findViewById(R.id.button_image);

        imageButton.setOnClickListener(this);

        // Grab and drop stay disabled until showTravelBugs has loaded the inventories.
        grabButton.setEnabled(false);
        dropButton.setEnabled(false);

        // Travel bug logs hide the date, time and inventory controls; their creation time is set
        // in onCreate.
        if (travelBug != null) {
            dateButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.GONE);
            grabButton.setVisibility(View.GONE);
            dropButton.setVisibility(View.GONE);
        }

        if (creating) {
            // Remove the delete button
            delButton.setVisibility(View.GONE);
        }

        // Travel bug logs have no trackables section; cache logs start loading it here.
        if (trackable == null) {
            trackablesOverviewLayout.setVisibility(View.GONE);
        } else {
            startLoadingTravelBugs();
        }

        // Images are loaded in both modes.
        startLoadingImages();

        cancelButton.setEnabled(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected boolean useLargeWindow() {
        // Use the large window
        return true;
    }

    private void loadFavoriteState() {
        // Runs on a background thread. favoriteDelta starts at the number of logs the account has
        // already favorited, as counted in the database. The profile is then handed to
        // updateFavoriteUi on the UI thread, even when it is null.
        try {
            UserProfile profile = application.getUserProfile();

            if (profile != null) {
                User user = profile.loadAccount(database);

                // Load how many caches were favorited already
                if (user != null) {
                    favoriteDelta = LogEntry.countFavorited(database, user.getId());
                }
            }

            // Update the UI on the main thread
            getMainActivity().runOnUiThread(() -> updateFavoriteUi(profile));
        } catch (DatabaseUnavailableException dbue) {
            ErrorReporter.reportExceptionSimple(activity, dbue);
        }
    }

    private void showDatePicker(View view) {
        long seconds;

        // Returns when the dialog is detached, since the picker needs a context.
        if (getContext() == null) {
            return;
        }

        if (trackable != null) {
            seconds = cacheLog.getDate();
        } else {
            seconds = travelBugLog.getDateCreated();
        }

        // Create a calendar
        final Calendar date = Calendar.getInstance();

        // Assign it
        date.setTimeInMillis(seconds > 0 ? seconds : System.currentTimeMillis());

        // Note: the DatePickerDialog is 0-based for months (jan - dec : 0 - 11)
        DatePickerDialog.OnDateSetListener listener = (view1, year, month, day) -> applyDate(date, view1, year, month, day);

        // The calendar's month is already 0-based, so it goes to the picker unchanged.
        DatePickerDialog datePicker = new DatePickerDialog(getContext(), listener, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        // Show it
        datePicker.show();
    }

    /**
     * Builds the new time from the picked year, month and day plus the hour and minute captured
     * when the picker opened, so changing the date keeps the time of day. A log at 14:30 moved to
     * another day stays at 14:30.
     */
    private void applyDate(Calendar date, DatePicker view1, int year, int month, int day) {
        // .. using the set time for the previous date
        Calendar newDate = Calendar.getInstance();

        newDate.set(year, month, day, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));

        long logTime = newDate.getTimeInMillis();

        if (trackable != null) {
            cacheLog.setDate(logTime);
        } else {
            travelBugLog.setDateCreated(logTime);
        }

        // Update the button caption
        dateButton.setText(DateUtils.formatDate(logTime));

        // The text checks in hasChanges cannot see date edits, so the flag records them.
        changed = true;
    }

    private void showTimePicker(View view) {
        long seconds;

        if (getContext() == null) {
            return;
        }

        // Reads the same date as the date picker, so the two pickers stay consistent with each
        // other.
        if (trackable != null) {
            seconds = cacheLog.getDate();
        } else {
            seconds = travelBugLog.getDateCreated();
        }

        // Create a calendar
        final Calendar date = Calendar.getInstance();

        // Assign it
        date.setTimeInMillis(seconds > 0 ? seconds : System.currentTimeMillis());

        TimePickerDialog.OnTimeSetListener listener = (view1, hourOfDay, minute) -> applyTime(date, view1, hourOfDay, minute);

        // The last argument selects 24-hour mode.
        TimePickerDialog timePicker = new TimePickerDialog(getContext(), listener, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true);

        // Show it
        timePicker.show();
    }

    /**
     * Keeps the year, month and day captured when the picker opened and takes only the picked hour
     * and minute from it.
     */
    private void applyTime(Calendar date, TimePicker view1, int hourOfDay, int minute) {
        // .. using the set date for the previous time
        Calendar newDate = Calendar.getInstance();

        // Apply the new date
        newDate.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);

        long logTime = newDate.getTimeInMillis();

        if (trackable != null) {
            cacheLog.setDate(logTime);
        } else {
            travelBugLog.setDateCreated(logTime);
        }

        // Update the button caption
        timeButton.setText(DateUtils.formatTime(logTime));

        changed = true;
    }

    /**
     * Each toggle moves favoriteDelta by one. With 5 points available and a delta of 0, checking
     * shows 4 and unchecking returns to 5.
     */
    private void onFavoriteChanged(CompoundButton compoundButton, boolean isChecked) {
        changed = true;
        favoriteDelta += isChecked ? 1 : -1;

        String favText = String.format(getContext().getString(R.string.label_log_favorite), favoriteCount - favoriteDelta);

        favoriteBox.setText(favText);
    }

    /**
     * Runs on the UI thread after loadFavoriteState. Only premium members see the checkbox;
     * without a profile favoriteCount keeps its previous value.
     */
    private void updateFavoriteUi(UserProfile profile) {
        if (profile != null) {
            if (profile.isPremiumMember()) {
                favoriteBox.setVisibility(View.VISIBLE);
            }

            // Initialize the favorite point text
            favoriteCount = profile.getPointsAvailable();
        }

        String favText = String.format(getContext().getString(R.string.label_log_favorite), favoriteCount - favoriteDelta);

        favoriteBox.setText(favText);

        // Disable if no free favorite points are available
        // Also disable on disabled or event caches
        if (((favoriteCount == 0) && !cacheLog.isFavorited()) || !trackable.isAvailable() || trackable.getType().isEvent()) {
            favoriteBox.setEnabled(false);
        }

        // Restore the checked state
        favoriteBox.setChecked(cacheLog.isFavorited());

        // Attached after setChecked, so restoring the stored state neither counts as a change nor
        // shifts favoriteDelta.
        favoriteBox.setOnCheckedChangeListener(this::onFavoriteChanged);
    }

    /**
     * Called from background threads. Returns true after showing an error when an unsynced travel
     * bug log (among the first 1000 read) still points at this cache. It also returns true when
     * the lookup fails, so delete and discard stay blocked in that case. Travel bug mode always
     * yields false.
     */
    private boolean hasDuplicateLog() {
        // Check for unsynced travel bug logs on this cache
        if (trackable != null) {
            try {
                ArrayList<TravelbugLog> logs = TravelbugLog.findUnsynced(database, 1000);

                for (TravelbugLog entry : logs) {
                    if (entry.getCacheId() == trackable.getCacheId()) {
                        ErrorReporter.showError(activity, getView(), R.string.label_log_error_delete_tblogs);

                        return true;
                    }
                }
            } catch (Exception exc) {
                ErrorReporter.reportException(activity, application, exc);

                return true;
            }
        }

        return false;
    }

    /**
     * Background step of the delete button: pending travel bug logs on the cache stop the delete
     * before any confirmation appears.
     */
    private void deleteLog() {
        if ((trackable != null) && hasDuplicateLog()) {
            return;
        }

        // Start the delete dialog
        getMainActivity().runOnUiThread(this::showDeleteDialog);
    }

    /**
     * Only a new cache log is checked for pending travel bug logs; existing logs and travel bug
     * logs go straight to the discard question.
     */
    private void promptDiscard() {
        if ((trackable != null) && creating && hasDuplicateLog()) {
            return;
        }

        getMainActivity().runOnUiThread(this::showDiscardDialog);
    }

    /**
     * Reports no changes only when the changed flag is clear, the spinner is at its initial
     * position and the text is untouched. For an existing log the text must equal the stored text;
     * for a new log it must be empty. A new log prefilled with a non-empty signature therefore
     * always counts as changed.
     */
    private boolean hasChanges() {
        boolean hasChanges = true;

        try {
            int newType = typeSpinner.getSelectedItemPosition();
            String text = noteEdit.getText().toString();

            // No changes?
            if (!changed && (newType == selectedType) && (!creating || (text.length() <= 0))) {
                if (!creating && (cacheLog != null) && !text.equals(cacheLog.getText())) {
                    return hasChanges;
                }

                if (!creating && (travelBugLog != null) && !text.equals(travelBugLog.getText())) {
                    return hasChanges;
                }

                hasChanges = false;
            }
        } catch (Exception exc) {
            // Do nothing
        }

        return hasChanges;
    }

    /**
     * showErrors decides whether validation problems are shown to the user. finalSave decides
     * whether SaveLogTask persists the log after the fields have been copied.
     */
    private void saveInBackground(boolean showErrors, boolean finalSave) {
        // Start querying in a background thread
        Thread thread = new Thread(() -> loadUserForSave(showErrors, finalSave));

        thread.start();
    }

    /**
     * Runs on a background thread. Loads the account written as the log's author and every
     * unsynced travel bug log for the drop check, then continues in saveLog on the UI thread,
     * which needs the widgets. A missing profile or account is reported and nothing is saved.
     */
    private void loadUserForSave(boolean showErrors, boolean finalSave) {
        if (getMainActivity() != null) {
            try {
                // Make sure the profile has been filled at all
                UserProfile profile = application.getUserProfile();

                if (profile == null) {
                    throw new Exception("Userprofile missing");
                }

                // Load the current user (if available)
                User user = profile.loadAccount(database);

                if (user == null) {
                    throw new Exception("User missing");
                }

                // Find all unsynced logs to verify if a double drop action would take place
                ArrayList<TravelbugLog> unsyncedLogs = TravelbugLog.findUnsynced(database, Integer.MAX_VALUE);

                // Update the UI on the main thread
                getMainActivity().runOnUiThread(() -> saveLog(user, unsyncedLogs, showErrors, finalSave));
            } catch (Exception exc) {
                ErrorReporter.reportExceptionSimple(getMainActivity(), exc);
            }
        }
    }

    /**
     * Copies the spinner type, text and author into the log and returns early, without saving,
     * when a travel bug check fails. When the spinner position is out of range, for example -1
     * with nothing selected, no fields are copied but a final save still runs.
     */
    private void saveLog(User user, ArrayList<TravelbugLog> unsyncedLogs, boolean showErrors, boolean finalSave) {
        if (typeSpinner != null) {
            int selected = typeSpinner.getSelectedItemPosition();

            if ((selected >= 0) && (selected < logTypes.size())) {
                LogType newType = logTypes.get(selected);
                String text = noteEdit.getText().toString();

                if (trackable != null) {
                    // Cache id and author are written on every save, not only for new logs.
                    cacheLog.setCacheId(trackable.getCacheId());
                    cacheLog.setGsId(-1L);
                    cacheLog.setType(newType);
                    cacheLog.setText(text);

                    // Assign the user info
                    cacheLog.getFinder().setName(user.getName());
                    cacheLog.getFinder().setAlias(user.getAlias());
                    cacheLog.getFinder().setGsIdFromString(user.getGsIdText());

                    // The favorite flag comes from the checkbox even when the box is hidden or
                    // disabled.
                    cacheLog.setFavorited(favoriteBox.isChecked());
                } else if (travelBug != null) {
                    // TB is dropped, check if this TB already has open drops
                    if (newType == LogType.DroppedOff) {
                        try {
                            for (TravelbugLog entry : unsyncedLogs) {
                                // Another log found and it is of the drop type? Issue an error
                                if ((entry.getTravelbugId() == travelBug.getId()) && (creating || (travelBugLog.getLogId() != entry.getLogId())) && (entry.getLogType() == LogType.DroppedOff)) {
                                    // Show the error message if requested
                                    if (showErrors) {
                                        ErrorReporter.showAlertRes(activity, R.drawable.icon_travelbug, R.string.menu_list_select_travelbugs, R.string.label_tb_error_drop);
                                    }

                                    return;
                                }
                            }
                        } catch (Exception exc) {
                            // Show the general unknown error
                            ErrorReporter.reportExceptionSimple(getMainActivity(), exc);

                            return;
                        }
                    }

                    travelBugLog.setTravelbugId(travelBug.getId());
                    travelBugLog.setGsId(-1);
                    travelBugLog.setLogType(newType);
                    travelBugLog.setText(text);
                    // Writes back the cache id held in logTime, which is unchanged for an edited
                    // log.
                    travelBugLog.setCacheId(logTime);

                    travelBugLog.getUser().setName(user.getName());
                    travelBugLog.getUser().setAlias(user.getAlias());
                    travelBugLog.getUser().setGsIdFromString(user.getGsIdText());

                    // Logs that are not drops need a tracking number. An empty field aborts the
                    // save; with showErrors it also focuses the field and shows an error.
                    if (!dropping) {
                        trackingNumber = trackingNumberEdit.getText().toString();

                        if (trackingNumber.length() == 0) {
                            if (showErrors) {
                                trackingNumberEdit.requestFocus();

                                ErrorReporter.showErrorWithTitle(activity, getView(), R.string.label_tb_trackingnumber, R.string.error_value);
                            }

                            return;
                        }
                    }
                }
            }
        }

        if (finalSave) {
            // SaveLogTask reads the log from this dialog's fields; its doInBackground does not use
            // the arguments passed to execute.
            SaveLogTask task = new SaveLogTask(this);

            // Start background save
            task.execute(activity, cacheLog);
        }
    }

    private void onTravelBugRowClick(View view) {
        // Rows carry their TravelbugLog as tag, and a log whose travel bug is not loaded opens
        // nothing. This dialog is the dismiss listener, so closing the nested editor reloads the
        // list through onDismiss.
        if (view.getTag() instanceof TravelbugLog) {
            TravelbugLog tbLog = (TravelbugLog) view.getTag();
            Travelbug travelbug = tbLog.getTravelbug();

            if (travelbug != null) {
                LogEditDialog.showEditTravelBugLog(activity, geocache, travelbug, tbLog, this);
            }
        }
    }

    /**
     * Rebuilds the pending travel bug rows on the UI thread, then decides whether the grab, drop
     * and overview areas are shown.
     */
    private void showTravelBugs(ArrayList<Drawable> drawables) {
        trackablesLayout.removeAllViews();

        for (int i = 0; i < travelBugLogs.size(); i++) {
            TravelbugLog tbLog = travelBugLogs.get(i);
            // This local travelBug shadows the field of the same name for the rest of the loop.
            Travelbug travelBug = tbLog.getTravelbug();
            Drawable image = drawables.get(i);

            // Add the layout to the trackables table
            View tbLayout = getLayoutInflater().inflate(R.layout.travelbuglog_row_mini, trackablesLayout, false);

            tbLayout.setTag(tbLog);

            ImageView typeImage = tbLayout.findViewById(R.id.image_type);
            TextView typeText = tbLayout.findViewById(R.id.text_date);
            TextView actionText = tbLayout.findViewById(R.id.text_type);
            ImageView icon = tbLayout.findViewById(R.id.tb_type);
            TextView tbCode = tbLayout.findViewById(R.id.tb_id);
            TextView tbTitle = tbLayout.findViewById(R.id.tb_name);

            typeImage.setImageResource(tbLog.getLogType().getIconRes());
            typeText.setText(DateUtils.formatDateTime(tbLog.getDateCreated()));
            actionText.setText(tbLog.getLogType().getLabelRes());

            // The travel bug's icon, code and name appear only when both the travel bug and its
            // drawable are available; otherwise only the log type and date show.
            if ((travelBug == null) || (image == null)) {
                icon.setVisibility(View.GONE);
                tbCode.setVisibility(View.GONE);
                tbTitle.setVisibility(View.GONE);
            } else {
                icon.setImageDrawable(image);
                tbCode.setText(travelBug.getGcCode());
                tbTitle.setText(travelBug.getName());
            }

            tbLayout.setOnClickListener(this::onTravelBugRowClick);

            trackablesLayout.addView(tbLayout);
        }

        // Check if the trackable inventory access buttons should be shown
        boolean canGrab = (grabbableItems != null) && (grabbableItems.size() > 0);
        // Virtual caches never allow drops, whatever the user carries.
        boolean canDrop = (trackable.getType() != CacheType.Virtual) && ((droppableItems != null) && (droppableItems.size() > 0));

        // Grab and drop are shown together, each enabled by its own list; when neither is possible
        // both are hidden.
        if (canGrab || canDrop) {
            grabButton.setEnabled(canGrab);
            dropButton.setEnabled(canDrop);

            grabButton.setVisibility(View.VISIBLE);
            dropButton.setVisibility(View.VISIBLE);
        } else {
            grabButton.setVisibility(View.GONE);
            dropButton.setVisibility(View.GONE);
        }

        trackablesLayout.setVisibility(travelBugLogs.size() > 0 ? View.VISIBLE : View.GONE);
        // The whole section shows when there are pending logs or an inventory action is possible.
        trackablesOverviewLayout.setVisibility(((travelBugLogs.size() > 0) || canGrab || canDrop) ? View.VISIBLE : View.GONE);
    }

    // Loads all images from the database to be rendered
    private void loadImages() {
        // Runs on a background thread. Only the list for the current mode is queried. Images whose
        // scaled bitmap cannot be loaded are dropped, and the kept images and bitmaps stay in
        // matching order for showImages.
        try {
            ArrayList<LogImage2> logImages2 = null;

            // Query the cache log images
            if (trackable != null) {
                logImages2 = cacheLog.loadImages(database, Integer.MAX_VALUE);
            }

            // Query the travel bug log images
            ArrayList<TravelBugLogImage> logImages = null;

            if (travelBug != null) {
                logImages = travelBugLog.getLogs(database, Integer.MAX_VALUE);
            }

            // Takes the count from whichever list was loaded; when neither was, the loop does not
            // run and an empty table is shown.
            int maxCount = logImages2 != null ? logImages2.size() : (logImages != null ? logImages.size() : 0);
            ArrayList<LogImage> images = new ArrayList<>();
            ArrayList<BitmapWrapper> bitmaps = new ArrayList<>();

            for (int i = 0; i < maxCount; i++) {
                LogImage image = logImages2 != null ? logImages2.get(i) : logImages.get(i);

                if (image != null) {
                    // Load the scaled image
                    BitmapWrapper scaledBitmap = image.getSecondaryImage(false);

                    // Valid bitmap? Add to the arrays
                    if ((scaledBitmap != null) && (scaledBitmap.getBitmap() != null)) {
                        images.add(image);
                        bitmaps.add(scaledBitmap);
                    }
                }
            }

            // Start display on the main thread
            MainActivity main = getMainActivity();
            // The dialog may have been detached during loading; in that case nothing is shown.
            if (main != null)
                main.runOnUiThread(() -> showImages(images, bitmaps));
        } catch (DatabaseUnavailableException dbue) {
            // Database failures are only logged, and the table keeps its previous content.
            DebugLog.logException(this, dbue);
        }
    }

    /**
     * Rebuilds the table on the UI thread. Each image gets one clickable row, tagged with the
     * image so onClick can open the image dialog, followed by separate rows for the name and
     * description when those are non-empty.
     */
    private void showImages(ArrayList<LogImage> images, ArrayList<BitmapWrapper> bitmaps) {
        imagesTable.removeAllViews();

        for (int i = 0; i < images.size(); i++) {
            // Get the database image
            LogImage image = images.get(i);

            // Get the specific scaled bitmap
            BitmapWrapper scaledBitmap = bitmaps.get(i);

            // Insert image
            TableRow row = new TableRow(getContext());
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            row.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.list_selector_background));
            row.setFocusable(true);

            ImageView imageView = new ImageView(getContext());

            imageView.setImageBitmap(scaledBitmap.getBitmap());
            imageView.setAdjustViewBounds(true);
            // Caps the view at the bitmap's own height, while adjustViewBounds keeps the aspect
            // ratio within that cap.
            imageView.setMaxHeight(scaledBitmap.getHeight());
            imageView.setPadding(5, 5, 5, 5);

            // Set size
            imageView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            imageView.setTag(image);
            imageView.setOnClickListener(this);

            row.addView(imageView);

            imagesTable.addView(row, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            // Title or description?
            String name = image.getName();

            if ((name != null) && (name.length() > 0)) {
                TableRow textRow = new TableRow(getContext());
                textRow.setGravity(Gravity.CENTER_HORIZONTAL);
                textRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                textRow.setGravity(Gravity.CENTER_HORIZONTAL);

                TextView textView = new TextView(getContext());

                textView.setText(name);
                textView.setSingleLine(false);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);

                textRow.addView(textView);

                imagesTable.addView(textRow, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            }

            String desc = image.getDescription();

            if ((desc != null) && (desc.length() > 0)) {
                TableRow textRow = new TableRow(getContext());
                textRow.setGravity(Gravity.CENTER_HORIZONTAL);
                textRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                textRow.setGravity(Gravity.CENTER_HORIZONTAL);

                TextView textView = new TextView(getContext());

                textView.setText(desc);
                textView.setSingleLine(false);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);

                textRow.addView(textView);

                imagesTable.addView(textRow, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            }
        }

        // The table is hidden when no image could be loaded.
        imagesTable.setVisibility(images.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Positive button of the discard question: closes without saving. onStop still copies the
     * widget values into the log object, but with finalSave false nothing is persisted.
     */
    private void closeDialog(DialogInterface dialog, int which) {
        dismiss();
    }

    // Asks to confirm discarding the edits
    private void showDiscardDialog() {
        if (getContext() == null) {
            return;
        }

        StyledAlertDialogBuilder messageBox = new StyledAlertDialogBuilder(getContext());

        messageBox.setIcon(R.drawable.icon_log_edit);

        if (trackable != null) {
            messageBox.setTitle(trackable.getName());
        } else if (travelBug != null) {
            messageBox.setTitle(travelBug.getName());
        }

        // The title follows the mode, and the message asks whether to throw away the edits.
        messageBox.setMessage(R.string.label_confirm_cencel_edit);

        // On pressing the ok button close the dialog
        messageBox.setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, which) -> closeDialog(dialog, which));

        // On pressing cancel button stay on the dialog
        messageBox.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());

        messageBox.show();
    }

    /**
     * Starts DeleteLogTask, which deletes the log in the background and then dismisses this
     * dialog.
     */
    private void confirmDelete(DialogInterface dialog, int which) {
        new DeleteLogTask(this).execute(getMainActivity(), 0);
    }

    // Asks to confirm deleting the log
    private void showDeleteDialog() {
        if (getContext() == null) {
            return;
        }

        StyledAlertDialogBuilder messageBox = new StyledAlertDialogBuilder(getContext());

        messageBox.setIcon(R.drawable.icon_log_edit);

        if (trackable != null) {
            messageBox.setTitle(trackable.getName());
        } else if (travelBug != null) {
            messageBox.setTitle(travelBug.getName());
        }

        // setCancelable(false) makes the user answer with one of the two buttons.
        messageBox.setMessage(R.string.label_log_confirm_delete);

        // On pressing the ok button delete the log
        messageBox.setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, which) -> confirmDelete(dialog, which));

        // On pressing cancel button stay on the dialog
        messageBox.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());

        messageBox.show();
    }

    private void attachImage() {
        // Add the image
        if (imageUri != null) {
            new ImageAttachTask(this).execute(getMainActivity());
        }
    }

    /**
     * Called by the photo store. Only UriProgressModel updates are handled, and the URI is stored
     * each time. The image is attached when progress equals 2 in cache mode or 3 when a travel bug
     * log exists, the same numbers onClick uses as request codes.
     */
    @Override
    public void update(Observable observable, Object data) {
        if ((observable == null) || !(observable instanceof UriProgressModel)) {
            return;
        }

        UriProgressModel changeModel = (UriProgressModel) observable;
        int progress;

        imageUri = changeModel.getUri();
        progress = changeModel.getProgress();

        if (((trackable != null) && (progress == 2)) ||
                ((travelBugLog != null) && (progress == 3))) {
            attachImage();
        }
    }

    /**
     * Copies the widgets into the log without persisting it and without error messages, so the log
     * object keeps the edits after the dialog stops.
     */
    @Override
    public void onStop() {
        // Apply the edits to the log without saving
        saveInBackground(false, false);

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Image files attached to a new log that was never saved are deleted. The list is read on
        // this thread and the deletion runs on another one.
        if (creating && !saved) {
            // Discard the images of an unsaved new log
            try {
                if (trackable != null) {
                    ArrayList<LogImage2> logs = cacheLog.loadImages(database, Integer.MAX_VALUE);

                    if (logs != null) {
                        // Start deletion in a background thread
                        Thread deleteThread = new Thread(() -> {
                            for (LogImage2 image : logs) {
                                image.deleteFiles();
                            }
                        });

                        deleteThread.start();
                    }
                } else if (travelBug != null) {
                    ArrayList<TravelBugLogImage> logs = travelBugLog.getLogs(database, Integer.MAX_VALUE);

                    if (logs != null) {
                        // Start deletion in a background thread
                        Thread deleteThread = new Thread(() -> {
                            for (TravelBugLogImage image : logs) {
                                image.deleteFiles();
                            }
                        });

                        deleteThread.start();
                    }
                }
            } catch (DatabaseUnavailableException dbue) {
                DebugLog.logException(this, dbue);
            }
        }

        // Removes the observer added in onCreate, so no update reaches a destroyed dialog.
        application.getPhotoStore().deleteObserver(this);

        super.onDestroy();
    }

    /**
     * Spinner adapter over the dialog's logTypes list, so spinner positions map directly to it;
     * each row shows the type's label and icon.
     */
    public class LogTypeAdapter extends ArrayAdapter<LogType> {
        LogTypeAdapter(Context context, int resource) {
            super(context, resource, logTypes);
        }

        View buildRow(int position, View row, ViewGroup parent) {
            // A fresh row is inflated on every call, and the recycled view passed in is not
            // reused.
            row = LogEditDialog.this.getLayoutInflater().inflate(R.layout.edit_log_spinner, parent, false);

            ImageView image = row.findViewById(R.id.image_icon);
            TextView text = row.findViewById(R.id.text_name);

            LogType logType = logTypes.get(position);

            text.setText(logType.getLabelRes());

            Drawable drawable = ResourcesCompat.getDrawable(LogEditDialog.this.getResources(), logType.getIconRes(), null);

            // The icon stays empty when the drawable cannot be resolved.
            if (drawable != null) {
                image.setImageDrawable(drawable);
            }

            return row;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View row, @NonNull ViewGroup parent) {
            return buildRow(position, row, parent);
        }

        @Override
        public View getDropDownView(int position, @Nullable View row, @NonNull ViewGroup parent) {
            return buildRow(position, row, parent);
        }
    }

    /**
     * Persists the log off the UI thread and then publishes the change. It holds the dialog only
     * weakly, so a pending task does not keep a closed dialog alive.
     */
    private static class SaveLogTask extends BackgroundTask<LogEntry, Integer, Integer> {
        private final WeakReference<LogEditDialog> dialogRef;
        /**
         * Cache of a saved travel bug log, loaded in doInBackground and used in onPostExecute to
         * refresh its marker; it stays null in cache mode.
         */
        private Geocache trackable;

        SaveLogTask(LogEditDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected void onPreExecute() {
            // Do nothing
        }

        /**
         * Cache mode saves the log and clears the cache's log list. Travel bug mode updates the
         * tracking number unless dropping, saves the log, clears the travel bug's log lists and
         * loads its cache. Errors are reported, and the result is always 0.
         */
        @Override
        protected Integer doInBackground(LogEntry... args) {
            LogEditDialog dialog = dialogRef.get();

            if (dialog != null) {
                try {
                    if (dialog.trackable != null) {
                        dialog.cacheLog.save(dialog.database);

                        dialog.trackable.clearLogs();
                    } else if (dialog.travelBug != null) {
                        if (!dialog.dropping) {
                            dialog.travelBug.updateTrackingNumber(dialog.database, dialog.trackingNumber);
                        }

                        dialog.travelBugLog.save(dialog.database);

                        dialog.travelBug.clearLogLists();

                        // Load the belonging cache if possible
                        trackable = dialog.travelBugLog.loadCache(dialog.database);
                    }
                } catch (Exception exc) {
                    ErrorReporter.reportException(dialog.activity, dialog.application, exc);
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer data) {
            LogEditDialog dialog = dialogRef.get();

            if (dialog != null) {
                if (dialog.trackable != null) {
                    EntryChangeLog changeLog = dialog.application.getPrimaryStore();

                    changeLog.beginChange();

                    if (dialog.creating) {
                        changeLog.addInsert(dialog.cacheLog, dialog.trackable);
                    } else {
                        changeLog.addUpdate(dialog.cacheLog, dialog.trackable);
                    }

                    changeLog.notifyChanged();
                } else if (dialog.travelBug != null) {
                    ItemChangeLog changeLog = dialog.application.getUserStore();

                    changeLog.beginChange();

                    if (dialog.creating) {
                        changeLog.addInsert(dialog.travelBugLog, dialog.travelBug);
                    } else {
                        changeLog.addUpdate(dialog.travelBugLog, dialog.travelBug);
                    }

                    changeLog.notifyChanged();

                    // Add the cache to the change tracker for marker refresh
                    if (trackable != null) {
                        TrackedItemLog trackLog = dialog.application.getCacheCodeStore();

                        trackLog.beginChange();
                        trackLog.addUpdate(trackable);
                        trackLog.notifyChanged();
                    }
                }

                // Set before dismiss so that onDestroy, which may follow from it, keeps the new
                // log's images.
                dialog.saved = true;

                // Dismiss the dialog
                dialog.dismiss();

                // Only a new cache log offers to continue a route that holds the cache.
                if ((dialog.trackable != null) && dialog.creating) {
                    dialog.sessionState.loadRouteContinueAsync(dialog.database, dialog.trackable.getCacheId());
                }
            }
        }
    }

    /**
     * Turns the picked URI into a stored log image. It creates a new image object with a random
     * GUID, names it from the file's display name, builds a description from EXIF data for JPEG
     * names, and saves the decoded bitmap through saveImages before adding the image to the log.
     */
    private static class ImageAttachTask extends BackgroundTask<Void, Void, Integer> {
        private final WeakReference<LogEditDialog> dialogRef;

        ImageAttachTask(LogEditDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected void onPreExecute() {
            // Do nothing
        }

        @Override
        protected Integer doInBackground(Void... args) {
            LogEditDialog dialog = dialogRef.get();

            if (dialog == null) {
                return 0;
            }

            // Without an activity there is no content resolver to read the URI with.
            if (dialog.getMainActivity() == null) {
                return 0;
            }

            try {
                LogImage2 image2 = null;
                TravelBugLogImage imagePair = null;

                // The image class follows the mode: LogImage2 for cache logs, TravelBugLogImage
                // for travel bug logs. Any other state ends the task.
                if (dialog.trackable != null) {
                    image2 = new LogImage2();

                    image2.setGuid(UUID.randomUUID().toString());
                    image2.setDescription("");
                } else if (dialog.travelBug != null) {
                    imagePair = new TravelBugLogImage();

                    imagePair.setGuid(UUID.randomUUID().toString());
                    imagePair.setDescription("");
                } else {
                    // Unknown object, cancel
                    return 0;
                }

                // Query the content resolver to get a fileName back
                ContentResolver resolver = dialog.getMainActivity().getContentResolver();

                if (resolver == null) {
                    return 0;
                }

                Cursor cursor = resolver.query(dialog.imageUri, null, null, null, null);

                if (cursor == null) {
                    return 0;
                }

                // DISPLAY_NAME gives the file name reported by the content provider, and only the
                // first row is read.
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                cursor.moveToFirst();

                String fileName = cursor.getString(idx);

                cursor.close();

                // If it looks like a Jpeg, try to read the EXIF info
                if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                    // EXIF is read from a stream of its own, because the bitmap decoder below
                    // needs a fresh stream from the start.
                    try (InputStream exifStream = dialog.getMainActivity().getContentResolver().openInputStream(dialog.imageUri)) {
                        if (exifStream != null) {
                            ExifInterface exif = new ExifInterface(exifStream);
                            StringBuilder desc = new StringBuilder();

                            // Description lines are the capture time, then make and model: on one
                            // line when both exist, or on one line each when only one is present.
                            if (exif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                                desc.append(exif.getAttribute(ExifInterface.TAG_DATETIME));
                                desc.append("\n");
                            }

                            if ((exif.getAttribute(ExifInterface.TAG_MAKE) != null) && (exif.getAttribute(ExifInterface.TAG_MODEL) != null)) {
                                desc.append(exif.getAttribute(ExifInterface.TAG_MAKE));
                                desc.append(" ");
                                desc.append(exif.getAttribute(ExifInterface.TAG_MODEL));
                                desc.append("\n");
                            } else {
                                if (exif.getAttribute(ExifInterface.TAG_MAKE) != null) {
                                    desc.append(exif.getAttribute(ExifInterface.TAG_MAKE));
                                    desc.append("\n");
                                }

                                if (exif.getAttribute(ExifInterface.TAG_MODEL) != null) {
                                    desc.append(exif.getAttribute(ExifInterface.TAG_MODEL));
                                    desc.append("\n");
                                }
                            }

                            String text = desc.toString();

                            // Strip last newlines
                            while ((text.length() > 1) && text.endsWith("\n")) {
                                text = text.substring(0, text.length() - 1);
                            }

                            if ((dialog.trackable != null) && (image2 != null)) {
                                image2.setDescription(text);
                            } else if ((dialog.travelBug != null) && (imagePair != null)) {
                                imagePair.setDescription(text);
                            }
                        }
                    }
                }

                // Keeps only the part after the last separator. A separator at position 0, or none
                // at all, leaves the name whole.
                int pos = fileName.lastIndexOf(File.separator);

                if ((dialog.trackable != null) && (image2 != null)) {
                    if (pos > 0) {
                        image2.setName(fileName.substring(pos + 1));
                    } else {
                        image2.setName(fileName);
                    }
                } else if ((dialog.travelBug != null) && (imagePair != null)) {
                    if (pos > 0) {
                        imagePair.setName(fileName.substring(pos + 1));
                    } else {
                        imagePair.setName(fileName);
                    }
                }

                // Save them
                try (InputStream bitmapStream = dialog.getMainActivity().getContentResolver().openInputStream(dialog.imageUri)) {
                    if (bitmapStream != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        // A sample size of 1 decodes the image at full resolution.
                        options.inSampleSize = 1;

                        Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
                        BitmapWrapper wrapper = new BitmapWrapper(bitmap);

                        wrapper.setSourceName(fileName);

                        // Save the images
                        if ((dialog.trackable != null) && (image2 != null)) {
                            // saveImages stores the bitmap first, and only then is the image added
                            // to the log's collection.
                            image2.saveImages(wrapper);

                            // Add it to the log collection as new image
                            dialog.cacheLog.addImage(image2);
                        } else if ((dialog.travelBug != null) && (imagePair != null)) {
                            imagePair.saveImages(wrapper);

                            // Add it to the log collection as new image
                            dialog.travelBugLog.addLog(imagePair);
                        }
                    }
                }
            } catch (Exception exc) {
                // Any failure is only logged; onPostExecute still clears the URI and reloads the
                // images.
                DebugLog.logException(this, exc);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer data) {
            LogEditDialog dialog = dialogRef.get();

            if (dialog != null) {
                // Cleared so that attachImage does nothing until a new URI arrives.
                dialog.imageUri = null;

                // Reload the images
                dialog.startLoadingImages();
            }
        }
    }

    /**
     * Deletes the log off the UI thread and then publishes the removal, holding the dialog only
     * weakly, the same way SaveLogTask does.
     */
    private static class DeleteLogTask extends BackgroundTask<Integer, Integer, Integer> {
        private final WeakReference<LogEditDialog> dialogRef;
        /**
         * Cache of a deleted travel bug log, loaded after the delete and used for the marker
         * refresh.
         */
        private Geocache trackable;

        DeleteLogTask(LogEditDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected void onPreExecute() {
            // Do nothing
        }

        @Override
        protected Integer doInBackground(Integer... args) {
            // A dialog that has already been collected leaves nothing to delete.
            LogEditDialog dialog = dialogRef.get();

            if (dialog != null) {
                try {
                    if (dialog.trackable != null) {
                        dialog.cacheLog.delete(dialog.database, true);
                    } else if (dialog.travelBug != null) {
                        dialog.travelBugLog.delete(dialog.database);

                        // Load the belonging cache if possible
                        trackable = dialog.travelBugLog.loadCache(dialog.database);
                    }
                } catch (Exception exc) {
                    ErrorReporter.reportException(dialog.activity, dialog.application, exc);
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer data) {
            LogEditDialog dialog = dialogRef.get();

            // Skipped entirely when the dialog or its activity is gone; the stores are then not
            // notified and the dialog is not dismissed.
            if ((dialog != null) && (dialog.getMainActivity() != null)) {
                if (dialog.trackable != null) {
                    EntryChangeLog changeLog = dialog.application.getPrimaryStore();

                    changeLog.beginChange();
                    changeLog.addDelete(dialog.cacheLog, dialog.trackable);
                    changeLog.notifyChanged();
                } else if (dialog.travelBug != null) {
                    ItemChangeLog changeLog = dialog.application.getUserStore();

                    changeLog.beginChange();
                    changeLog.addDelete(dialog.travelBugLog, dialog.travelBug);
                    changeLog.notifyChanged();

                    // Add the cache to the change tracker for marker refresh
                    if (trackable != null) {
                        TrackedItemLog trackLog = dialog.application.getCacheCodeStore();

                        trackLog.beginChange();
                        trackLog.addUpdate(trackable);
                        trackLog.notifyChanged();
                    }
                }

                // Dismiss the dialog
                dialog.dismiss();

                // Force a menu update to disable the log option
                dialog.getMainActivity().invalidateOptionsMenu();
            }
        }
    }
}
