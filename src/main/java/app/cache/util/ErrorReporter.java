/*
 * Shows errors and messages to the user as snackbars, as dialogs through ErrorDialog, or as a
 * plain alert, and turns throwables into readable text. The show methods all end in showSnackbar,
 * which moves to the UI thread when given an Activity. The report methods build a message, often
 * through describeThrowable, and pass it to reportError. reportError then does one of three
 * things: it shows a dialog now, it posts the dialog to the UI thread, or it starts MainActivity
 * with the text in intent extras. It then stores the same text as an Event in the database when
 * storage is mounted.
 */
package app.cache.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Event;
import app.cache.model.EventType;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.dialogs.ErrorDialog;
import com.velnefen.velnefen.dialogs.StyledAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorReporter {

    /**
     * Plain informational text, and the only show method that asks for the short snackbar
     * duration.
     */
    static public void showMessage(final Context context, final View view, final int resId) {
        showSnackbar(context, view, context.getText(resId).toString(), false);
    }

    static public void showError(final Context context, final View view, final int resId) {
        showSnackbar(context, view, context.getText(resId).toString(), true);
    }

    /**
     * The title and message resources are joined with a newline into a single snackbar text.
     */
    static public void showErrorWithTitle(final Context context, final View view, final int resId, final int messageId) {
        showSnackbar(context, view, context.getText(resId) + "\n" + context.getText(messageId), true);
    }

    static public void showErrorWithText(final Context context, final View view, final int resId, final String message) {
        showSnackbar(context, view, context.getText(resId) + "\n" + message, true);
    }

    static public void showException(final Context context, final View view, final Exception e) {
        showSnackbar(context, view, e.getMessage(), true);
    }

    static public void showErrorString(final Context context, final View view, final String error) {
        showSnackbar(context, view, error, true);
    }

    static public void showThrowable(final Context context, final View view, final Throwable e) {
        showSnackbar(context, view, e.getMessage(), true);
    }

    public static void showErrorDialog(final MainActivity main, final String titleError, final String linkUrl, final String description) {

        ErrorDialog.showInfo(main, titleError, linkUrl, description);
    }

    /**
     * Recursive step of describeThrowable. The stack trace is printed only for the outermost
     * throwable, since the recursive call passes false; each cause then adds just its class name
     * and message. For a RuntimeException "load failed" caused by an IOException "disk", the text
     * is "RuntimeException", "load failed", a blank line, the full trace, then "IOException" and
     * "disk" on their own lines.
     */
    private static void appendThrowable(final StringBuilder describe, final Throwable throwable, final boolean printStackTrace) {

        describe.append(throwable.getClass().getSimpleName());
        if (throwable.getMessage() != null) {
            describe.append("\n");
            describe.append(throwable.getMessage());
        }
        if (printStackTrace) {
            describe.append("\n");
            describe.append("\n");
            final StringWriter sw = new StringWriter();
            // The standard printStackTrace also writes the "Caused by" chain, so causes appear
            // both inside this trace and in the lines appended below.
            throwable.printStackTrace(new PrintWriter(sw));
            describe.append(sw.toString());
        }
        if (throwable.getCause() != null) {
            describe.append("\n");
            appendThrowable(describe, throwable.getCause(), false);
        }
    }

    /**
     * Returns an empty string for a null throwable, so the result can go straight into
     * reportError.
     */
    public static String describeThrowable(final Throwable throwable) {

        StringBuilder describe = new StringBuilder();
        if (throwable != null) {
            appendThrowable(describe, throwable, true);
        }
        return describe.toString();
    }

    /**
     * Does nothing when activity is null. mainActivity is the activity itself, or its parent, when
     * either is a MainActivity; otherwise it stays null.
     */
    public static void reportError(final Activity activity, final MainApplication main, final String title, final String message, final boolean warning) {

        if (activity != null) {
            MainActivity mainActivity = null;
            if (activity instanceof MainActivity)
                mainActivity = (MainActivity) activity;
            else if (activity.getParent() instanceof MainActivity)
                mainActivity = (MainActivity) activity.getParent();

            // Dialogs are shown in place only on the main thread, and only when both a
            // MainActivity and the application are at hand; every other case goes through one of
            // the two branches below.
            if (mainActivity == null || main == null || Looper.getMainLooper().getThread() != Thread.currentThread()) {
                // Off the main thread with both objects available, the dialog is posted with
                // runOnUiThread; the lambdas need the effectively final copy finalMainActivity.
                if (mainActivity != null && main != null) {
                    // siamo nel thread di background: utilizza la giusta chiamata UI per eseguire le attività UI
                    // necessarie al completamento della richiesta di aggiornamento
                    MainActivity finalMainActivity = mainActivity;
                    if (warning)
                        activity.runOnUiThread(() -> ErrorDialog.showWarning(finalMainActivity, title, message));
                    else
                        activity.runOnUiThread(() -> ErrorDialog.showError(finalMainActivity, title, message));
                }
                else {
                    // passa i parametri buoni per far capire al MainActivity che c'è un errore o un warning da visualizzare
                    final Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                    // Without a MainActivity or application, including on the main thread, the
                    // text is sent to a newly started MainActivity. The extra keys depend on
                    // warning: "warninghdr"/"warningtext" or "errorhdr"/"errortext". The title
                    // extra is null for the report helpers that pass no title.
                    intent.putExtra(warning ? "warninghdr" : "errorhdr", title);
                    intent.putExtra(warning ? "warningtext" : "errortext", message);
                    activity.startActivity(intent);
                }
            }
            else {
                // siamo nel thread principale: esegue direttamente le attività
                if (warning)
                    ErrorDialog.showWarning(mainActivity, title, message);
                else
                    ErrorDialog.showError(mainActivity, title, message);
            }
            // Logging runs after whichever display path was taken, and only when the application
            // is known and storage is mounted; a null database skips it.
            if (main != null && DatabaseWrapper.isStorageMounted()) {
                // aggiorna eventualmente il database
                final DatabaseWrapper wrapper = main.getDatabase();
                if (wrapper != null) {
                    // With a title, the stored text is the title, a newline and the message;
                    // without a title it is the message alone.
                    final String messageText = title != null ? title + "\n" + message : message;
                    Event.log(main, wrapper, warning ? EventType.Warning : EventType.Error, messageText);
                }
            }
        }
    }

    public static void showAlertRes(final Context context, final int icon, final int title, final int message) {

        showAlert(context, icon, context.getString(title), context.getString(message));
    }

    /**
     * Marked non-cancelable; the OK button's listener is empty, so pressing it adds no action of
     * its own.
     */
    private static void showAlert(final Context context, final int icon, final String title, final String message) {

        final StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(context);
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, id) -> {
        });
        builder.show();
    }

    /**
     * activity is dereferenced here before reportError's null check, so it must not be null.
     */
    public static void reportErrorRes(final Activity activity, final MainApplication main, final int resId) {

        reportError(activity, main, null, activity.getResources().getString(resId), false);
    }


    public static void reportException(final Activity activity, final MainApplication main, final Exception exception) {

        reportError(activity, main, null, describeThrowable(exception), false);
    }

    public static void reportMessage(final Activity activity, final MainApplication main, final String message) {

        reportError(activity, main, null, message, false);
    }

    public static void reportExceptionWithTitle(final Activity activity, final MainApplication main, final String title, final Exception exception) {

        reportError(activity, main, title, describeThrowable(exception), false);
    }

    /**
     * Unlike the other report helpers, this one accepts a null activity. It takes the application
     * from the activity, which must be a MainApplication for the cast to succeed.
     */
    public static void reportExceptionSimple(final Activity activity, final Exception exception) {

        if (activity != null) {
            reportError(activity, (MainApplication) activity.getApplication(), null, describeThrowable(exception), false);
        }
    }

    /**
     * Visualizza uno SnackBar
     *
     * @param context L'activity
     * @param anchor L'elemento di riferimento
     * @param message Il messaggio da visualizzare
     * @param isLong Indica se è un messaggio lungo
     */
    private static void showSnackbar(final Context context, final View anchor, final String message, final boolean isLong) {

        // An Activity context lets the snackbar be posted to that activity's UI thread; any other
        // context shows it on the calling thread.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> showSnackbarNow(anchor, message, isLong));
        }
        else {
            showSnackbarNow(anchor, message, isLong);
        }
    }

    /**
     * Visualizza uno SnackBar
     *
     * @param anchor L'elemento di riferimento
     * @param message Il messaggio da visualizzare
     * @param isLong Indica se è un messaggio lungo
     */
    private static void showSnackbarNow(final View anchor, final String message, final boolean isLong) {

        // isLong chooses between LENGTH_LONG and LENGTH_SHORT; Snackbar searches upward from the
        // anchor view for a parent to attach to.
        Snackbar.make(anchor, message, isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }
}
