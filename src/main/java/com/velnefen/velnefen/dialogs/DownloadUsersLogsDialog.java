/*
 * Collects a user and a date range and starts a query for that user's geocache logs. onCreateView
 * reads the user from the database on a new thread and posts the name to the edit field on the UI
 * thread. It then sets a default range ending today and wires the date buttons to pickers that
 * overwrite fromMillis or toMillis. OK first requires a profile with full calls left, showing
 * LimitsDialog otherwise, and an unblocked query. It then copies the user, the range and the light
 * or full choice into a GetUsersGeocacheLogs query. showForUser sets the lock flag and dismiss
 * listener before showing, so it has to be called before onCreateView runs.
 */
package com.velnefen.velnefen.dialogs;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.annotation.NonNull;

import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.cache.util.DateUtils;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Downloads the logs of a user within a date range.
 */
public class DownloadUsersLogsDialog extends BaseDialog implements View.OnClickListener {

	private EditText userEdit;
	private CheckBox fullCheckBox;

	/**
	 * Filled by loadUserInfo on a background thread; it stays null until that read succeeds.
	 */
	private User userInfo;
	/**
	 * When true, the user field is disabled, focus starts on the from-date button, and the query
	 * is reset before it is filled.
	 */
	private boolean userLocked;
	/**
	 * Both bounds are epoch milliseconds; the pickers set each one independently of the other.
	 */
	private long fromMillis;
	private long toMillis;

	private void fillUserName() {
		userEdit.setText(userInfo.getDisplayNameHtml(this.getContext()));
	}

	/**
	 * Calendar.set leaves the current time of day in place, so the stored value carries the moment
	 * of picking rather than midnight. monthOfYear is 0-based, as DatePicker delivers it.
	 */
	private void setFromDate(Button button, DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.set(year, monthOfYear, dayOfMonth);
		fromMillis = c.getTimeInMillis();
		button.setText(DateUtils.formatDate(fromMillis));
	}

	/**
	 * Same as setFromDate, applied to the upper bound.
	 */
	private void setToDate(Button button, DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.set(year, monthOfYear, dayOfMonth);
		toMillis = c.getTimeInMillis();
		button.setText(DateUtils.formatDate(toMillis));
	}

	/**
	 * Runs on the thread started in onCreateView. The text update is posted to the UI thread
	 * because views must not be touched from this thread. On an exception the error is reported
	 * and userInfo stays as it was.
	 */
	private void loadUserInfo() {
		try {
			userInfo = User.getUserByGsId(database, settings.getUserReferenceCode());
			activity.runOnUiThread(this::fillUserName);
		} catch (Exception e) {
			ErrorReporter.reportException(this.activity, this.application, e);
		}
	}

	/**
	 * Opens the picker at the stored from date; nothing happens when the fragment has no context.
	 */
	private void pickFromDate(Button button, View view) {
		if (getContext() != null) {
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(fromMillis);
			DatePickerDialog dialog = new DatePickerDialog(getContext(),
					(picker, year, monthOfYear, dayOfMonth) -> setFromDate(button, picker, year, monthOfYear, dayOfMonth),
					mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		}
	}

	/**
	 * Same as pickFromDate, for the to date.
	 */
	private void pickToDate(Button button, View view) {
		if (getContext() != null) {
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(toMillis);
			DatePickerDialog dialog = new DatePickerDialog(getContext(),
					(picker, year, monthOfYear, dayOfMonth) -> setToDate(button, picker, year, monthOfYear, dayOfMonth),
					mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		}
	}

	/**
	 * userLocked and the dismiss listener are set before show2 because onCreateView reads
	 * userLocked.
	 */
	public void showForUser(MainActivity activity, boolean userStatic, DialogInterface.OnDismissListener onDismiss) {
		userLocked = userStatic;
		setDismissListener(onDismiss);
		show2(activity);
	}

	@Override
	public void onClick(View v) {

		int viewId = v.getId();

		if (viewId == R.id.button_ok) {
			UserProfile userProfile = application.getUserProfile();
			// A missing profile is treated like having no full calls left, so the limits dialog
			// opens instead of a query.
			if (userProfile == null || !userProfile.hasFullCallsLeft()) {
				LimitsDialog dialog = new LimitsDialog();
				dialog.show2(activity);
				return;
			}
			if (application.isQueryBlocked(getMainActivity())) {
				return;
			}

			Query query = new Query(QueryType.GetUsersGeocacheLogs);
			if (userLocked) {
				query.reset();
			}
			// An unchecked box sends a light query; onCreateView enables the box only for premium
			// members.
			query.setLight(!fullCheckBox.isChecked());
			// The user's id, name and id text and the two bounds go into query fields named result
			// count, search text, label, last run and last update.
			query.setResultCount(userInfo.getId());
			query.setSearchText(userInfo.getName());
			query.setLabel(userInfo.getGsIdText());
			query.setLastRun(fromMillis);
			query.setLastUpdate(toMillis);
			getService().startQuery(query);

			dismiss();

		} else if (viewId == R.id.button_cancel) {
			this.dismiss();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_users_logs, container, false);

		setIconAndTitleRes(R.drawable.icon_log_manage, R.string.label_import_type_logged);

		userEdit = view.findViewById(R.id.edit_logs_user);
		Button fromDateButton = view.findViewById(R.id.button_date_from);
		Button toDateButton = view.findViewById(R.id.button_date_to);
		fullCheckBox = view.findViewById(R.id.checkbox_full);

		// The database read runs off the UI thread; fillUserName is posted back once the user is
		// loaded.
		new Thread(this::loadUserInfo).start();

		// The profile is initialised before the enable state of fullCheckBox is read from it
		// further down.
		application.initUserProfile();

		if (userLocked) {
			userEdit.setEnabled(false);
			fromDateButton.requestFocus();
		}

		// Only hour and minute are cleared. For example, opened at 14:37:22, toMillis is today
		// 00:00:22 plus the current milliseconds, and fromMillis is 180 × 86 400 000 = 15 552 000
		// 000 ms earlier.
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);

		toMillis = mCalendar.getTimeInMillis();
		fromMillis = toMillis - TimeUnit.DAYS.toMillis(180);

		fromDateButton.setText(DateUtils.formatDate(fromMillis));
		toDateButton.setText(DateUtils.formatDate(toMillis));

		fromDateButton.setOnClickListener(v -> pickFromDate(fromDateButton, v));
		toDateButton.setOnClickListener(v -> pickToDate(toDateButton, v));

		UserProfile userProfile = application.getUserProfile();
		fullCheckBox.setEnabled(userProfile != null && userProfile.isPremiumMember());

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

}
