/*
 * Fetches the user's pocket query list and lets the user pick one to import. Unless queries are
 * blocked, onCreateView shows a progress bar, registers as an observer on the trackable store and
 * starts a GetPocketQueryList query. When update sees a SessionState in that phase, it posts a
 * message to PqHandler on the main looper. The handler reads the list from the user profile, fills
 * PqListAdapter and attaches a click listener. A confirmed item starts a GetPocketQueryData query
 * with that item as filter and dismisses the dialog. onDestroy removes the observer and drops the
 * handler.
 */
package com.velnefen.velnefen.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cache.model.CacheStats;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.UserProfile;
import app.cache.util.DateUtils;
import app.cache.util.ErrorReporter;
import app.state.SessionState;
import api.parser.ApiMethod;

import com.velnefen.velnefen.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ImportPqDialog extends BaseDialog implements View.OnClickListener, Observer {

	/**
	 * Created in onCreateView and cleared in onDestroy; update posts through it so the view work
	 * happens on the main thread.
	 */
	private Handler handler;

	private ListView pqList;
	private ProgressBar progressBar;

	@Override
	protected boolean useLargeWindow() {
		return true;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == R.id.button_cancel) {
			this.dismiss();
		}
	}

    @Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.import_pq, container, false);

		setIconAndTitleRes(R.drawable.icon_import, R.string.label_import_pq);

		handler = new PqHandler(this);

		pqList = view.findViewById(R.id.list_pq);
		pqList.setEmptyView(view.findViewById(R.id.emptyelement));
		progressBar = view.findViewById(R.id.progressbar_01);

		// When blocked, no observer is added and no query starts, so update never fires for this
		// dialog.
		if (!getService().checkQueryBlocked(getMainActivity())) {
			pqList.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			application.getTrackableStore().addObserver(this);
			Query query = new Query(QueryType.GetPocketQueryList);
			getService().startQuery(query);
		}

		Button cancel = view.findViewById(R.id.button_cancel);
		cancel.setOnClickListener(this);

		return view;
	}

	@Override
	public void onDestroy() {
		// Unregistering here stops update calls for a dialog that is already destroyed.
		application.getTrackableStore().deleteObserver(this);
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Shows the pocket query list once it has been received.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Notifications from other observables, or in any other phase, are ignored.
		if (observable != null && observable instanceof SessionState) {
			SessionState session = (SessionState) observable;
			if (session.getPhase() == ApiMethod.GetPocketQueryList) {
				// Observer callbacks may arrive off the UI thread; arg1 = 1 marks the only message
				// the handler acts on.
				Message msg = handler.obtainMessage();
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}
		}
	}

	public static class PqListAdapter extends BaseAdapter {

		private final Context context;
		private final ArrayList<CacheStats> pqItems;

		PqListAdapter(Context context, ArrayList<CacheStats> geocacheList) {
			this.context = context;
			pqItems = geocacheList;
		}

		@Override
		public int getCount() {
			return pqItems.size();
		}

		@Override
		public Object getItem(int position) {
			return pqItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

        /**
         * Reuses convertView and its tagged holder when one is passed, and inflates pq_row only
         * for new rows.
         */
        @SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PqRowHolder rowHolder;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.pq_row, parent, false);

				rowHolder = new PqRowHolder();
				rowHolder.nameView = convertView.findViewById(R.id.text_name);
				rowHolder.dateView = convertView.findViewById(R.id.text_date);
				rowHolder.sizeView = convertView.findViewById(R.id.text_size);
				rowHolder.waypointsView = convertView.findViewById(R.id.text_waypoints);
				convertView.setTag(rowHolder);
			} else {
				rowHolder = (PqRowHolder) convertView.getTag();
			}

			CacheStats pqItem = pqItems.get(position);

			rowHolder.nameView.setText(pqItem.getCode());
			rowHolder.dateView.setText(DateUtils.formatDateTime(pqItem.getSize()));
			// Integer division rounds down, so a count of 5000 shows as "4 KB" and anything under
			// 1024 shows as "0 KB".
			rowHolder.sizeView.setText(DateUtils.formatNumber((pqItem.getCount() / 1024)) + " KB");
			rowHolder.waypointsView.setText(DateUtils.formatNumber(pqItem.getLimit()));

			return convertView;
		}
	}

	private static class PqRowHolder {

		public TextView nameView;
		public TextView dateView;
		public TextView sizeView;
		public TextView waypointsView;
	}

	private static class PqHandler extends Handler {

		/**
		 * Weak, so queued messages do not keep a destroyed dialog reachable.
		 */
		WeakReference<ImportPqDialog> dialogRef;

		PqHandler(ImportPqDialog dialog) {
			// Bound to the main looper so handleMessage may change views.
			super(Looper.getMainLooper());
			dialogRef = new WeakReference<>(dialog);
		}

		@Override
		public void handleMessage(@NonNull Message msg) {
			ImportPqDialog dialog = dialogRef.get();

			// Messages that arrive after the dialog is collected, or that carry any other arg1,
			// are dropped.
			if (dialog == null || msg.arg1 != 1) {
				//ignore
				return;
			}

			UserProfile userProfile = dialog.application.getUserProfile();
			// Without a profile the method returns here and the progress bar stays visible.
			if (userProfile == null) {
				return;
			}

			dialog.pqList.setVisibility(View.VISIBLE);
			dialog.progressBar.setVisibility(View.GONE);

			ArrayList<CacheStats> pqList = userProfile.getLogs();
			// An empty list still gets an adapter; the error is shown in addition to the empty
			// view set in onCreateView.
			if (pqList.size() == 0) {
				ErrorReporter.showError(dialog.activity, dialog.getView(), R.string.label_pq_empty);
			}
			PqListAdapter adapter = new PqListAdapter(dialog.getContext(), pqList);

			dialog.pqList.setAdapter(adapter);
			dialog.pqList.setOnItemClickListener((arg0, v, position, id) -> {
				// On each tap the blocked state is checked first, then the remaining full calls,
				// before any confirmation is shown.
				if (dialog.application.isQueryBlocked(dialog.activity)) {
					return;
				}
				if (!userProfile.hasFullCallsLeft()) {
					LimitsDialog dialog1 = new LimitsDialog();
					dialog1.show2(dialog.activity);
					return;
				}

				// The item is read through the list view, which returns the adapter's CacheStats
				// at that position.
				final CacheStats pqFilter = (CacheStats) dialog.pqList.getItemAtPosition(position);

				StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(dialog.getContext());
				builder.setIcon(R.drawable.icon_pq);
				builder.setTitle(pqFilter.getCode());
				builder.setMessage(R.string.label_pq_confirm_import);
				builder.setCancelable(true);
				builder.setNegativeButton(R.string.button_no, (dialog1, which) -> {
					//nothing
				});

				// Only Yes starts the import and closes the dialog; No or cancelling leaves the
				// list open for another choice.
				builder.setPositiveButton(R.string.button_yes, (dialog12, which) -> {
					Query query = new Query(QueryType.GetPocketQueryData);
					query.setFilter(pqFilter);
					dialog.getService().startQuery(query);
					dialog.dismiss();
				});

				builder.show();

			});
		}
	}
}
