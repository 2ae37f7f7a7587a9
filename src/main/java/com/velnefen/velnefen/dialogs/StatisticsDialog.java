/*
 * Shows a table of record counts and API counters, gathered by a background task so the dialog
 * opens without waiting on the database. onCreateView posts a message to StatisticsHandler on the
 * main looper, whose handleMessage creates and starts a StatisticsTask. The task's doInBackground
 * formats each count into one of the dialog's text fields, checking for cancellation between
 * groups of queries; onPostExecute then turns those fields into table rows and enables the close
 * button. Pressing close cancels a running task and dismisses.
 */
package com.velnefen.velnefen.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;

import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;
import app.cache.model.LogEntry;
import app.cache.model.User;
import app.cache.model.Waypoint;
import app.cache.model.Geocache;
import app.cache.model.Settings;
import app.cache.model.Country;
import app.cache.model.State;
import app.cache.model.Event;
import app.cache.model.Trail;
import app.cache.model.TrailPoint;
import app.cache.util.DateUtils;
import app.cache.util.ErrorReporter;
import app.cache.util.FileUtil;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.lang.ref.WeakReference;

public class StatisticsDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Static nested class holding only a weak reference, so a running task does not keep a closed
     * dialog reachable.
     */
    public static class StatisticsTask extends FileUtil.BaseTask {
        private final WeakReference<StatisticsDialog> dialogRef;


        StatisticsTask(StatisticsDialog statisticsDialog) {
            this.dialogRef = new WeakReference<>(statisticsDialog);
        }

        /**
         * Quits at once if the dialog has been collected. Each count is formatted with zero
         * decimals. publishProgress follows each value, but onProgressUpdate is empty, so those
         * calls show nothing here. An exception stops the remaining queries, is reported, and
         * leaves the later text fields as they were.
         */
        @Override
        protected Void doInBackground(Void... v) {
            StatisticsDialog dialog = this.dialogRef.get();
            if (dialog == null) {
                return null;
            }

            try {
                dialog.cachesText = DateUtils.formatNumber(Geocache.countAll(dialog.database), 0);
                publishProgress(new Void[0]);
                dialog.logsText = DateUtils.formatNumber(LogEntry.countAll(dialog.database), 0);
                publishProgress(new Void[0]);
                dialog.travelbugsText = DateUtils.formatNumber(Travelbug.countAll(dialog.database), 0);
                publishProgress(new Void[0]);
                dialog.travelbugLogsText = DateUtils.formatNumber(TravelbugLog.countLogs(dialog.database), 0);
                publishProgress(new Void[0]);
                dialog.waypointsText = DateUtils.formatNumber(Waypoint.countWaypoints(dialog.database), 0);
                publishProgress(new Void[0]);
                // Cancellation is checked only between groups, so a cancel takes effect after the
                // current group's queries finish.
                if (isCancelled()) {
                    return null;
                }
                dialog.usersText = DateUtils.formatNumber(User.countUsers(dialog.database), 0);
                publishProgress(new Void[0]);
                dialog.countriesText = DateUtils.formatNumber(Country.countCountries(dialog.database), 0);
                publishProgress(new Void[0]);
                dialog.statesText = DateUtils.formatNumber(State.count2(dialog.database), 0);
                publishProgress(new Void[0]);
                if (isCancelled()) {
                    return null;
                }
                dialog.trailsText = DateUtils.formatNumber(Trail.countAll(dialog.database), 0);
                publishProgress(new Void[0]);
                dialog.pointsText = DateUtils.formatNumber(TrailPoint.countPoints(dialog.database), 0);
                publishProgress(new Void[0]);
                dialog.eventsText = DateUtils.formatNumber(Event.count(dialog.database), 0);
                publishProgress(new Void[0]);
                if (isCancelled()) {
                    return null;
                }
                // These four values come from the settings counters and the application rather
                // than from row counts.
                dialog.apiCallsText = DateUtils.formatNumber(dialog.dataSource.getLiveApiCalls(), 0);
                dialog.apiRetriesText = DateUtils.formatNumber(dialog.dataSource.getLiveApiRetries(), 0);
                dialog.apiText = DateUtils.formatNumber(dialog.dataSource.getLiveApiErrors(), 0);
                dialog.dbSizeText = DateUtils.formatNumber(dialog.application.getDbVersion(), 0);
                publishProgress(new Void[0]);

                // Passes the task itself to the counting helpers for image and tile files.
                dialog.imageCountText = DateUtils.formatNumber(Geocache.countImagesIn(this), 0);
                if (isCancelled()) {
                    return null;
                }
                publishProgress(new Void[0]);
                // Counts the files under the tiles folder of the application storage directory.
                dialog.tileCountText = DateUtils.formatNumber(FileUtil.countFiles(MainApplication.storageDir + "tiles" + File.separator, this), 0);
                if (isCancelled()) {
                    return null;
                }

                publishProgress(new Void[0]);
            } catch (Exception e) {
                ErrorReporter.reportException(dialog.activity, dialog.application, e);
            }
            return null;
        }

        /**
         * Builds the table only if the dialog still exists and still has a view, since the task
         * may finish after the dialog closed.
         */
        @Override
        protected void onPostExecute(Void result) {
            StatisticsDialog dialog = this.dialogRef.get();
            if (dialog != null && dialog.getView() != null) {
                // Rows made with the no-argument constructor become separator lines; the others
                // pair a string resource with a value that stays null if its query never ran.
                StatisticsRow[] data = new StatisticsRow[]{
                        new StatisticsRow(R.string.statistics_caches, dialog.cachesText),
                        new StatisticsRow(R.string.statistics_logs, dialog.logsText),
                        new StatisticsRow(),
                        new StatisticsRow(R.string.statistics_travelbugs, dialog.travelbugsText),
                        new StatisticsRow(R.string.statistics_travelbuglogs, dialog.travelbugLogsText),
                        new StatisticsRow(R.string.statistics_waypoints, dialog.waypointsText),
                        new StatisticsRow(),
                        new StatisticsRow(R.string.statistics_users, dialog.usersText),
                        new StatisticsRow(R.string.statistics_countries, dialog.countriesText),
                        new StatisticsRow(R.string.statistics_states, dialog.statesText),
                        new StatisticsRow(),
                        new StatisticsRow(R.string.statistics_trails, dialog.trailsText),
                        new StatisticsRow(R.string.statistics_points, dialog.pointsText),
                        new StatisticsRow(R.string.statistics_events, dialog.eventsText),
                        new StatisticsRow(),
                        new StatisticsRow(R.string.statistics_api_calls, dialog.apiCallsText),
                        new StatisticsRow(R.string.statistics_api_retries, dialog.apiRetriesText),
                        new StatisticsRow(R.string.statistics_api, dialog.apiText),
                        new StatisticsRow(),
                        new StatisticsRow(R.string.statistics_dbsize, dialog.dbSizeText),
                        new StatisticsRow(R.string.statistics_imagecount, dialog.imageCountText),
                        new StatisticsRow(R.string.statistics_tilecount, dialog.tileCountText)
                };

                TableLayout table = (TableLayout) dialog.getView().findViewById(R.id.table_statistics);
                // Clears whatever the table held so rows are not duplicated.
                table.removeAllViews();

                for (StatisticsRow row : data) {
                    TableRow tableRow = new TableRow(dialog.getContext());
                    tableRow.setLayoutParams(new TableRow.LayoutParams(-1, -2));
                    tableRow.setGravity(1);

                    // Type 0 marks a separator; any other type is a string resource id shown as
                    // the row's label.
                    if (row.type == 0) {
                        View splitter = new View(dialog.getContext());
                        splitter.setLayoutParams(new TableRow.LayoutParams(-1, 1));
                        splitter.setBackgroundColor(dialog.resolveThemeColor(R.attr.detail_text_disabled_color));
                        tableRow.setBackgroundResource(R.drawable.separator);
                        tableRow.addView(splitter);
                    } else {
                        TextView name = new TextView(dialog.getContext());
                        name.setText(row.type);
                        name.setPadding(10, 3, 100, 3);
                        TextViewCompat.setTextAppearance(name, R.style.detail_text);
                        tableRow.addView(name);

                        TextView label = new TextView(dialog.getContext());
                        label.setText(row.text);
                        label.setGravity(8388613);
                        label.setPadding(10, 3, 10, 3);
                        TextViewCompat.setTextAppearance(label, R.style.detail_text);
                        tableRow.addView(label);

                        tableRow.setPadding(10, 3, 10, 3);
                    }
                    table.addView(tableRow);
                }
                // Enabled only once the table has been filled.
                dialog.closeButton.setEnabled(true);
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void[] progress) {
        }

        @Override
        protected void onCancelled() {
        }

        private class StatisticsRow {
            /**
             * Zero for a separator row, otherwise the string resource id of the label.
             */
            int type;
            String text;

            StatisticsRow() {
                this.type = 0;
                this.text = null;
            }

            StatisticsRow(int type2, String text2) {
                this.type = type2;
                this.text = text2;
            }
        }
    }

    /**
     * Created with the dialog; its message is handled on the main thread after onCreateView has
     * returned.
     */
    private final Handler handler = new StatisticsHandler(this);


    /**
     * Holds a strong reference to its dialog; the task it starts keeps only a weak one.
     */
    private static class StatisticsHandler extends Handler {
        private final StatisticsDialog owner;

        StatisticsHandler(StatisticsDialog statisticsDialog) {
            super(Looper.getMainLooper());
            this.owner = statisticsDialog;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // arg1 equal to 1 is the only message acted on, and onCreateView sends exactly that.
            if (msg.arg1 == 1) {
                // Stored in the dialog so onClick can cancel it.
                this.owner.statisticsTask = new StatisticsTask(this.owner);
                this.owner.statisticsTask.execute(this.owner.getActivity(), new Void[0]);
            }
        }
    }

    private Button closeButton;
    /**
     * Read in onCreateView; the task takes its API counters from it.
     */
    private Settings dataSource;
    /**
     * These text fields are written by StatisticsTask on its background thread and read in
     * onPostExecute.
     */
    private String apiCallsText;
    private String apiRetriesText;
    private String apiText;
    private String cachesText;
    private String countriesText;
    private String dbSizeText;
    private String eventsText;
    private String imageCountText;
    private String logsText;
    private String pointsText;
    private String statesText;
    private StatisticsTask statisticsTask;
    private String tileCountText;
    private String travelbugLogsText;
    private String travelbugsText;
    private String trailsText;
    private String usersText;
    private String waypointsText;


    @Override
    public void onClick(View view) {
        // Stops a task that may still be counting before closing; the task notices at its next
        // cancellation check.
        if (this.statisticsTask != null) {
            this.statisticsTask.cancel(true);
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.statistics, container, false);

        setIconAndTitleRes(R.drawable.icon_statistics, R.string.statistics_header);

        // Must be set before the task starts, since doInBackground reads the API counters from it.
        this.dataSource = this.application.getSettings();

        this.closeButton = (Button) view.findViewById(R.id.button_close);
        this.closeButton.setOnClickListener(this);

        // The task is started through the handler rather than directly, so it begins after this
        // method returns.
        Message m = this.handler.obtainMessage();
        m.arg1 = 1;
        this.handler.sendMessage(m);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
