/*
 * Explains the user's query limits. onCreateView reads the user profile and, for each of the light
 * and full call kinds, shows a caption giving the time the limit lasts until. A caption is shown
 * only when no calls of that kind remain and that time lies in the future. Non-premium members
 * also see an upgrade pane and an OK button. Without a profile or cache limits both captions are
 * hidden. OK opens a web page and dismisses; close or cancel cancels the dialog.
 */
package com.velnefen.velnefen.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cache.model.UserProfile;
import app.cache.util.DateUtils;

import com.velnefen.velnefen.R;

public class LimitsDialog extends BaseDialog implements View.OnClickListener {

	@Override
	public void onClick(View v) {

		int viewId = v.getId();

		if (viewId == R.id.button_ok) {

			// ACTION_VIEW with an https URI lets the system choose the app that opens the page.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.geocaching.com/"));
			startActivity(intent);
			dismiss();

		} else if ((viewId == R.id.button_close) || (viewId == R.id.button_cancel)) {
			// cancel also dismisses, and in addition runs any cancel listener set on the dialog;
			// getDialog is null when the fragment has no dialog.
			if (getDialog() != null) {
				getDialog().cancel();
			}
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.limits_dialog, container, false);

		setIconAndTitleRes(R.drawable.icon_api, R.string.label_query_limit_title);

		TextView liteCaption = view.findViewById(R.id.text_limit_light);
		TextView fullCaption = view.findViewById(R.id.text_limit_full);
		LinearLayout upgradePane = view.findViewById(R.id.pane_upgrade);
		Button buttonOk = view.findViewById(R.id.button_ok);
		Button buttonClose = view.findViewById(R.id.button_close);

		buttonOk.setOnClickListener(this);
		buttonClose.setOnClickListener(this);

		UserProfile userProfile = application.getUserProfile();
		if (userProfile != null && userProfile.hasCacheLimits()) {

			// Example: with 0 calls remaining and an until time one hour ahead, the caption shows
			// that time. With an until time of 0, or one an hour ago, the caption is hidden.
			long currentTime = System.currentTimeMillis();

			// The caption is shown only when no calls remain and the until time is set and later
			// than now; otherwise it is hidden.
			if (userProfile.getLiteCallsRemaining() == 0 && userProfile.getLiteCallsUntil() != 0L && userProfile.getLiteCallsUntil() > currentTime) {
				liteCaption.setText(String.format(getString(R.string.label_query_limit_light), DateUtils.formatDateTime(userProfile.getLiteCallsUntil())));
			} else {
				liteCaption.setVisibility(View.GONE);
			}

			if (userProfile.getFullCallsRemaining() == 0 && userProfile.getFullCallsUntil() != 0L && userProfile.getFullCallsUntil() > currentTime) {
				fullCaption.setText(String.format(getString(R.string.label_query_limit_full), DateUtils.formatDateTime(userProfile.getFullCallsUntil())));
			} else {
				fullCaption.setVisibility(View.GONE);
			}

			// Premium members see neither the upgrade pane nor OK, which leaves only the close
			// button.
			upgradePane.setVisibility(userProfile.isPremiumMember() ? View.GONE : View.VISIBLE);
			buttonOk.setVisibility(userProfile.isPremiumMember() ? View.GONE : View.VISIBLE);
		} else {
			liteCaption.setVisibility(View.GONE);
			fullCaption.setVisibility(View.GONE);
		}



		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
