/*
 * Shows a closable message box with an icon, a title, an optional header and optional text. The
 * static helpers choose the icon and the title for the error, info and warning cases and show a
 * new instance; the Res variants resolve string ids through the activity first. onCreateView
 * applies the stored values and hides the header or text view when that value is null, and the
 * close button dismisses.
 */
package com.velnefen.velnefen.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

public class ErrorDialog extends BaseDialog implements View.OnClickListener {

	private int iconRes;
	private String title;
	private String header;
	private String text;

	/**
	 * Leaves every field unset: icon id 0 and a null title, header and text, so both text views
	 * are hidden.
	 */
	public ErrorDialog() {
	}

	public ErrorDialog(int iconId, String title, String header, String text) {
		iconRes = iconId;
		this.title = title;
		this.header = header;
		this.text = text;
	}

	/**
	 * The ids are turned into strings before delegating, so showError only handles text.
	 */
	public static void showErrorRes(MainActivity context, int headerRes, int textRes) {
		showError(context, context.getString(headerRes), context.getString(textRes));
	}

	public static void showError(MainActivity context, String header, String text) {
		ErrorDialog dialog = new ErrorDialog(R.drawable.icon_error, context.getString(R.string.label_error), header, text);
		dialog.show2(context);
	}

	/**
	 * Unlike the other helpers, this one takes its title from the caller.
	 */
	public static void showInfo(MainActivity context, String title, String header, String text) {
		ErrorDialog dialog = new ErrorDialog(R.drawable.icon_info, title, header, text);
		dialog.show2(context);
	}

	public static void showWarningRes(MainActivity context, int headerRes, int textRes) {
		showWarning(context, context.getString(headerRes), context.getString(textRes));
	}

	public static void showWarning(MainActivity context, String header, String text) {
		ErrorDialog dialog = new ErrorDialog(R.drawable.icon_warning, context.getString(R.string.label_warning), header, text);
		dialog.show2(context);
	}

	/**
	 * Only the close button is given this listener, so any click dismisses.
	 */
	@Override
	public void onClick(View v) {
		this.dismiss();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.error, container, false);

		TextView headline = view.findViewById(R.id.label_errorhdr);
		TextView message = view.findViewById(R.id.label_errortext);

		setIconAndTitle(iconRes, title);

		// A null value collapses its view with GONE so no blank line takes space; an empty string
		// is still shown.
		if (header == null) {
			headline.setVisibility(View.GONE);
		} else {
			headline.setText(header);
		}
		if (text == null) {
			message.setVisibility(View.GONE);
		} else {
			message.setText(text);
		}
		Button buttonClose = view.findViewById(R.id.button_close);
		buttonClose.setOnClickListener(this);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
