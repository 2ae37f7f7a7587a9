/*
 * Lets the user pick one trackable to drop into or grab from a cache, then hands the choice to the
 * log editor. show5 stores the cache, the log source, the preselected bug, the drop flag and the
 * dismiss listener, then shows the dialog. onCreateView starts a worker thread that runs loadBugs,
 * which reads either the user's own trackables or the ones in the cache from the database. It then
 * posts selectCurrentBug to the UI thread to install the spinner adapter and preselect. The
 * spinner listener keeps selectedBug current, and OK passes it on to
 * LogEditDialog.showDropTravelBug with the cache id and drop flag.
 */
package com.velnefen.velnefen.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cache.db.DatabaseUnavailableException;
import app.cache.model2.MailMarker;
import app.cache.model.Geocache;
import app.cache.model.Travelbug;
import app.cache.model.User;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.util.ArrayList;

public class TbAddLogDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Source of the trackable lists and of the cache id that is passed on when OK is pressed.
     */
    private Geocache cacheLogs;
    private MailMarker cache;
    /**
     * Starts empty and is replaced wholesale by loadBugs; an ArrayAdapter keeps the list it was
     * built with, so the adapter is only created after that replacement.
     */
    private ArrayList<Travelbug> bugs = new ArrayList<>();
    private Travelbug selectedBug;
    private boolean isDrop;
    /**
     * Kept apart from the listener set on this dialog so it can also be forwarded to the log
     * editor opened from OK.
     */
    private DialogInterface.OnDismissListener dismissListener2;

    public class BugSpinnerAdapter extends ArrayAdapter<Travelbug> {

        /**
         * Backed directly by the bugs list as it is when the adapter is constructed.
         */
        BugSpinnerAdapter(Context context, int id) {
            super(context, id, bugs);
        }

        /**
         * Runs on a worker thread, so the icon is decoded there and only setting it on the view is
         * posted to the UI thread; skipped once the dialog is detached.
         */
        private void loadIcon(Travelbug travelbug, final ImageView v) {
            if (getActivity() != null) {
                final Drawable icon = travelbug.getType().loadIcon(getContext(), false);
                getActivity().runOnUiThread(() -> v.setImageDrawable(icon));
            }
        }

        /**
         * Inflates a fresh row on every call, ignoring any recycled view, and starts one
         * icon-loading thread per row; both the closed spinner and its drop-down use this.
         */
        View createItemView(int position, View v, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            v = inflater.inflate(R.layout.travelbug_addlog_spinner, parent, false);

            ImageView image = (ImageView) v.findViewById(R.id.image_icon);
            TextView text = (TextView) v.findViewById(R.id.text_name);

            Travelbug travelbug = bugs.get(position);

            text.setText(travelbug.getName());
            new Thread(() -> loadIcon(travelbug, image)).start();
            return v;
        }

        @Override
        public @NonNull
        View getView(int position, View v, @NonNull ViewGroup parent) {
            return createItemView(position, v, parent);
        }

        @Override
        public View getDropDownView(int position,@Nullable View convertView,@NonNull ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }
    }

    /**
     * Runs on the UI thread after loadBugs. With no preselected bug the spinner keeps its default
     * first position; otherwise the first equal entry is chosen, e.g. bugs A, B, C with B
     * preselected gives index 1, and a bug not in the list leaves the default.
     */
    private void selectCurrentBug(final Spinner spinner) {
        if (this.bugs == null) {
            return;
        }

        final BugSpinnerAdapter adapt = new BugSpinnerAdapter(getContext(), R.layout.edit_log_spinner);
        spinner.setAdapter(adapt);
        int index = 0;
        if (selectedBug == null) {
            return;
        }

        for (Travelbug travelbug : this.bugs) {
            if (travelbug.equals(this.selectedBug)) {
                spinner.setSelection(index);
                return;
            }
            index++;
        }
    }

    /**
     * Runs on a worker thread. Dropping lists the trackables the current user holds, and grabbing
     * lists those in the cache; if no user matches the stored reference code, bugs keeps its
     * previous list. On a database failure only a log entry is written and no adapter is
     * installed.
     */
    private void loadBugs(final Spinner spinner) {
        try {
            User user = User.getUserByGsId(database, settings.getUserReferenceCode());
            if (user != null) {
                int userId = user.getId();
                if (isDrop) {
                    bugs = cacheLogs.getTravelbugsOfUser(database, userId);
                } else {
                    bugs = cacheLogs.getTravelbugsInCache(database, userId);
                }
            }

            final android.app.Activity host = getActivity();
            if (host != null) {
                host.runOnUiThread(() -> selectCurrentBug(spinner));
            }
        } catch (DatabaseUnavailableException ex) {
            DebugLog.logException(TbAddLogDialog.this, ex);
        }
    }

    /**
     * Must run before the view is created, since onCreateView reads isDrop and loadBugs reads
     * cacheLogs.
     */
    public void show5(MainActivity activity, MailMarker cache, boolean drop, Geocache cacheLog, Travelbug selectedBug, DialogInterface.OnDismissListener listener) {
        this.cache = cache;
        this.cacheLogs = cacheLog;
        this.selectedBug = selectedBug;
        this.isDrop = drop;
        this.dismissListener2 = listener;
        setDismissListener(listener);
        show2(activity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_ok:
                // selectedBug is null when the spinner reports nothing selected, e.g. when the
                // loaded list is empty; the dialog then stays open and shows an error.
                if (this.selectedBug == null) {
                    ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.label_tb_select, R.string.error_value);
                    return;
                }
                else {
                    LogEditDialog.showDropTravelBug(activity, cache, this.selectedBug, cacheLogs.getCacheId(), this.isDrop, this.dismissListener2);
                    dismiss();
                }
                break;
            case R.id.button_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.travelbug_addlog_dialog, container, false);
        setIconAndTitleRes(R.drawable.icon_travelbug, isDrop ? R.string.button_drop : R.string.button_grab);

        // Assigned before the loader thread starts because loadBugs reads the user reference code
        // from it.
        settings = this.application.getSettings();
        final Spinner spinner = (Spinner) view.findViewById(R.id.spinner_tb);
        if (getActivity() != null) {
            new Thread(() -> loadBugs(spinner)).start();
        }
        // Keeps selectedBug in step with the spinner, so a user choice replaces the bug given to
        // show5.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TbAddLogDialog.this.selectedBug = (Travelbug) parent.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                TbAddLogDialog.this.selectedBug = null;
            }
        });

        final Button okButton = (Button) view.findViewById(R.id.button_ok);
        final Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }
}
