/*
 * Lets the user download the logs of one geocache, optionally deleting the stored ones first.
 * showForCache stores the cache and shows the dialog. The OK handler copies the delete flag and
 * the parsed log count into fields, starts LogDownloadTask and dismisses. The task holds the
 * dialog only weakly and reads those fields. In doInBackground it deletes the stored logs for the
 * cache when asked. In onPostExecute it starts a GetCacheLogs query capped at the entered count
 * and records the cache in the cache code store.
 */
package com.velnefen.velnefen.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;

import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Downloads the logs of a single cache, optionally deleting the stored ones first.
 */
public class DownloadLogsDialog extends BaseDialog implements View.OnClickListener {

	private EditText logCountEdit;
	private CheckBox deleteCheckBox;

	private int logCount;
	private boolean deleteLogs;

	/**
	 * Set only by showForCache; the task reads its id and code, so the dialog has to be opened
	 * through that method.
	 */
	private Geocache cache;

	public void showForCache(MainActivity activity, Geocache geocache) {
		cache = geocache;
		show2(activity);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == R.id.button_ok) {
			// A blocked query returns before any field is written, and the dialog stays open.
			if (application.isQueryBlocked(getMainActivity())) {
				return;
			}

			deleteLogs = deleteCheckBox.isChecked();

			// Empty or non-numeric text such as "abc" throws; focus returns to the field, an error
			// is shown and the dialog stays open. A value such as "-5" parses and is passed on as
			// it is.
			try {
				logCount = Integer.parseInt(logCountEdit.getText().toString());
			} catch (Exception e) {
				logCountEdit.requestFocus();
				ErrorReporter.showErrorWithTitle(getMainActivity(), getView(), R.string.label_query_number_of_logs, R.string.error_value);
				return;
			}
			// The fields are already set when the task starts. If the dialog object is collected
			// before the task reads it, the weak reference yields null and neither the delete nor
			// the query happens.
			new LogDownloadTask(this).execute(getMainActivity());

			this.dismiss();

		} else if (viewId == R.id.button_cancel) {
			this.dismiss();
		}
	}

    @SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_logs, container, false);

		setIconAndTitleRes(R.drawable.icon_download, R.string.menu_log_manage_download);

		logCountEdit = view.findViewById(R.id.edit_number_of_logs);
		// Default count shown each time the view is created.
		logCountEdit.setText("50");
		deleteCheckBox = view.findViewById(R.id.checkbox_delete);
		logCountEdit = view.findViewById(R.id.edit_number_of_logs);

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

	private static class LogDownloadTask extends BackgroundTask<Void, Void, Void> {

		/**
		 * Weak reference so the task does not keep the dialog alive
		 */
		private final WeakReference<DownloadLogsDialog> dialogRef;

		LogDownloadTask(DownloadLogsDialog dialog) {
			dialogRef = new WeakReference<>(dialog);
		}

		@Override
		protected void onPreExecute() {
			//do nothing
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With no dialog left, or with the delete box unchecked, nothing is removed. A failed
			// delete is only reported and the method still returns null.
			DownloadLogsDialog dialog = dialogRef.get();
			if (dialog != null && dialog.deleteLogs) {
				try {
					LogEntry.deleteLogsForCache(dialog.database, dialog.cache.getCacheId());
				} catch (Exception e) {
					ErrorReporter.reportException(dialog.activity, dialog.application, e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DownloadLogsDialog dialog = dialogRef.get();
			if (dialog != null) {
				Query query = new Query(QueryType.GetCacheLogs);
				query.setCacheCodes(dialog.cache.getCode());
				query.setMaxLogs(dialog.logCount);
				dialog.getService().startQuery(query);

				// The cache is added between beginChange and notifyChanged, the order in which the
				// store's change calls are made here.
				dialog.application.getCacheCodeStore().beginChange();
				dialog.application.getCacheCodeStore().addUpdate(dialog.cache);
				dialog.application.getCacheCodeStore().notifyChanged();
			}
		}
	}

}
