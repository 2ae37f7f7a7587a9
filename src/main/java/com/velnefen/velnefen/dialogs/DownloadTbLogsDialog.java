/*
 * Asks how many logs to fetch for one travel bug and starts that download. showForTravelBug stores
 * the item and shows the dialog; OK parses the count and launches TbLogDownloadTask. That task
 * does no background work. In onPostExecute it builds a GetTravelBugLogs query with the item as
 * data source and the count as the trackable log limit, starts it, and records the item's id in
 * the user store. Because the task holds the dialog weakly, nothing is sent once the dialog object
 * is gone.
 */
package com.velnefen.velnefen.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Travelbug;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.lang.ref.WeakReference;

public class DownloadTbLogsDialog extends BaseDialog implements View.OnClickListener {

	private EditText logCountEdit;

	private int logCount;

	/**
	 * Set only by showForTravelBug and dereferenced by the task, so the dialog has to be opened
	 * through that method.
	 */
	private Travelbug travelBug;

	public void showForTravelBug(MainActivity activity, Travelbug travelbug) {
		travelBug = travelbug;
		show2(activity);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == R.id.button_ok) {
			if (application.isQueryBlocked(getMainActivity())) {
				return;
			}

			// Text such as "" or "12a" fails to parse; focus moves back to the field, an error is
			// shown and the dialog remains open.
			try {
				logCount = Integer.parseInt(logCountEdit.getText().toString());
			} catch (Exception e) {
				logCountEdit.requestFocus();
				ErrorReporter.showErrorWithTitle(this.activity, getView(), R.string.label_query_number_of_logs, R.string.error_value);
				return;
			}
			// logCount is stored before the task starts, and the dialog is dismissed at once while
			// the task still reaches its fields through the weak reference.
			new TbLogDownloadTask(this).execute(activity);

			this.dismiss();

		} else if (viewId == R.id.button_cancel) {
			this.dismiss();
		}
	}

    @SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_tb_logs, container, false);

		setIconAndTitleRes(R.drawable.icon_log_manage, R.string.menu_list_travelbug_download_logs);

		logCountEdit = view.findViewById(R.id.edit_number_of_logs);
		// Default count shown each time the view is created.
		logCountEdit.setText("50");
		Button buttonOk = view.findViewById(R.id.button_ok);
		Button buttonCancel = view.findViewById(R.id.button_cancel);

		buttonOk.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private static class TbLogDownloadTask extends BackgroundTask<Void, Void, Void> {

		/**
		 * Weak reference so the task does not keep the dialog alive
		 */
		private final WeakReference<DownloadTbLogsDialog> dialogRef;

		TbLogDownloadTask(DownloadTbLogsDialog dialog) {
			dialogRef = new WeakReference<>(dialog);
		}

		@Override
		protected void onPreExecute() {
			//do nothing
		}

		@Override
		protected Void doInBackground(Void... params) {
			// No off-thread work is needed; the task exists so the query is started from
			// onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DownloadTbLogsDialog dialog = dialogRef.get();
			if (dialog != null) {
				Query query = new Query(QueryType.GetTravelBugLogs);
				query.setDataSource(dialog.travelBug);
				query.setMaxTrackableLogs(dialog.logCount);
				dialog.getService().startQuery(query);

				// The id is recorded between beginChange and notifyChanged, the same grouping the
				// other dialogs use for their stores.
				dialog.application.getUserStore().beginChange();
				dialog.application.getUserStore().recordUpdate(dialog.travelBug.getId());
				dialog.application.getUserStore().notifyChanged();
			}
		}
	}

}
