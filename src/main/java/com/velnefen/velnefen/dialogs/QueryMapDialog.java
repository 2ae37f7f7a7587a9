/*
 * Shows a map search built by setupPointRadius or setupViewport and lets the user run it, open it
 * in the query editor, or cancel. One of the two setup methods must run before the view is
 * created, because onCreateView reads the query's type to choose which rows to show and which
 * coordinates to format. onCreateView also reads the user profile into limits and wires the full
 * checkbox so that toggling it calls updateLimits again. On each click the checkbox states are
 * copied into the query before the pressed button is handled, so Run and Edit both see the current
 * choices.
 */
package com.velnefen.velnefen.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.UserProfile;
import app.cache.util.DateUtils;
import app.cache.util.ErrorReporter;
import app.cache.util.GeoUtils;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

/**
 * Dialog to display search parameters and run or edit a search filter set.
 */
public class QueryMapDialog extends BaseDialog implements View.OnClickListener {
    private TextView limitsLabel;
    private Button editButton;
    private Button runButton;
    /**
     * Built by a setup method; onCreateView and onClick read it without a null check, so it must
     * be set before the dialog is shown.
     */
    private Query query;
    /**
     * Profile read in onCreateView; when null the limits pane is hidden and Run always opens the
     * limits dialog.
     */
    private UserProfile limits;
    private CheckBox fullCheckBox;
    private CheckBox foundsCheckBox;

    @Override
    public void onStart() {
        super.onStart();
    }

    private void onFullCheckedChanged(final CompoundButton arg0, final boolean isChecked) {
        updateLimits(isChecked);
    }

    /**
     * Run and Edit are enabled only while the selected mode has at least one call left (remaining
     * > 0). The label shows the limits text for that same mode. Without a user profile the
     * buttons keep their state.
     */
    private void updateLimits(final boolean full) {
        if (limits == null) {
            return;
        }
        if (full) {
            limitsLabel.setText(limits.cacheLimitsFullText(getContext()));
            editButton.setEnabled(limits.getFullCallsRemaining() > 0);
            runButton.setEnabled(limits.getFullCallsRemaining() > 0);
        } else {
            limitsLabel.setText(limits.cacheLimitsLightText(getContext()));
            editButton.setEnabled(limits.getLiteCallsRemaining() > 0);
            runButton.setEnabled(limits.getLiteCallsRemaining() > 0);
        }
    }

    /**
     * Center and radius arrive as longs and are passed straight to the query; the query starts
     * light, and onClick later overwrites that flag from the full checkbox.
     */
    public void setupPointRadius(final MainActivity baseActivity, final long center, final long radius) {
        query = new Query(QueryType.MapPointRadius);
        query.setSearchType(Query.SearchType.PointRadius);
        query.setCenter(center);
        query.setRadius(radius);
        query.setLight(true);
        show2(baseActivity);
    }

    /**
     * The two corners arrive as packed longs, the same form GeoUtils.latitudeOf and longitudeOf
     * read back in onCreateView.
     */
    public void setupViewport(final MainActivity baseActivity, final long leftTop, final long rightBottom) {
        query = new Query(QueryType.MapViewport);
        query.setSearchType(Query.SearchType.Viewport);
        query.setLeftTop(leftTop);
        query.setRightBottom(rightBottom);
        query.setLight(true);
        show2(baseActivity);
    }

    @Override
    public void onClick(final View v) {
        try {
            // Light is the opposite of full, so the default unchecked box yields a light query.
            query.setLight(!fullCheckBox.isChecked());
            // Checking founds sets the not-found-by filter to an empty name; otherwise the current
            // username is set, and with no profile the query keeps whatever value it already had.
            if (foundsCheckBox.isChecked()) {
                query.setNotFoundByUser("");
            } else {
                final UserProfile up = application.getUserProfile();
                if (up != null) {
                    query.setNotFoundByUser(up.getUsername());
                }
            }
            final int id = v.getId();
            if (id == R.id.button_run) {
                // && binds tighter than ||, so this reads: no profile, or full chosen with no full
                // calls left, or light chosen with no light calls left. For example, full checked
                // with hasFullCallsLeft false shows LimitsDialog and the query does not start.
                if (limits == null || fullCheckBox.isChecked() && !limits.hasFullCallsLeft() || !fullCheckBox.isChecked() && !limits.hasLiteCallsLeft()) {
                    new LimitsDialog().show2(activity);
                } else if (!getService().checkQueryBlocked(getMainActivity())) {
                    getService().startQuery(query);
                    dismiss();
                }
            } else if (id == R.id.button_edit) {
                // Without a valid download session the dialog stays open and no editor is shown.
                if (!application.getDownloadManager().checkSession()) {
                    return;
                }
                // The editor receives this same query object, including the light and not-found-by
                // values set above.
                new QueryEditDialog().initialize(activity, query, true, true);
                dismiss();
            } else if (id == R.id.button_cancel) {
                dismiss();
            }
        } catch (final Throwable t) {
            ErrorReporter.showThrowable(activity, getView(), t);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.query_map_dialog, container, false);
        final TableRow centerRow = (TableRow) view.findViewById(R.id.row_center);
        final TableRow radiusRow = (TableRow) view.findViewById(R.id.row_radius);
        final TableRow leftTopRow = (TableRow) view.findViewById(R.id.row_top_left);
        final TableRow rightBottomRow = (TableRow) view.findViewById(R.id.row_bottom_right);
        final TableRow areaRow = (TableRow) view.findViewById(R.id.row_bottom_area);

        // Each case hides the rows of the other search type; any other query type leaves every row
        // visible with its layout text.
        switch (query.getType()) {
            case MapPointRadius:
                setIconAndTitleRes(R.drawable.icon_search, R.string.menu_map_search_pointradius);
                leftTopRow.setVisibility(View.GONE);
                rightBottomRow.setVisibility(View.GONE);
                areaRow.setVisibility(View.GONE);
                final TextView textCenter = (TextView) view.findViewById(R.id.text_center);
                textCenter.setText(GeoUtils.formatCoordinates(query.getCenter()));
                final TextView textRadius = (TextView) view.findViewById(R.id.text_radius);
                textRadius.setText(DateUtils.formatDistance(query.getRadius(), settings.getDistanceUnit()));
                break;
            case MapViewport:
                setIconAndTitleRes(R.drawable.icon_search, R.string.menu_map_search_viewport);
                centerRow.setVisibility(View.GONE);
                radiusRow.setVisibility(View.GONE);
                final long leftTop = query.getLeftTop();
                final long rightBottom = query.getRightBottom();
                final TextView textLeftTop = (TextView) view.findViewById(R.id.text_top_left);
                textLeftTop.setText(GeoUtils.formatCoordinates(leftTop));
                final TextView textRightBottom = (TextView) view.findViewById(R.id.text_bottom_right);
                textRightBottom.setText(GeoUtils.formatCoordinates(rightBottom));
                // calculate distances
                final long leftBottom = GeoUtils.pack(GeoUtils.latitudeOf(query.getRightBottom()), GeoUtils.longitudeOf(leftTop));
                final long rightTop = GeoUtils.pack(GeoUtils.latitudeOf(leftTop), GeoUtils.longitudeOf(rightBottom));
                // Width is measured along the top edge and height along the left edge, both
                // starting at leftTop, and are shown as "width x height" in the user's distance
                // unit.
                final long width = GeoUtils.distance(leftTop, rightTop);
                final long height = GeoUtils.distance(leftTop, leftBottom);
                final int unit = settings.getDistanceUnit();
                final TextView textArea = (TextView) view.findViewById(R.id.text_area);
                textArea.setText(DateUtils.formatDistance(width, unit) + " x " + DateUtils.formatDistance(height, unit));
                break;
        }
        runButton = (Button) view.findViewById(R.id.button_run);
        editButton = (Button) view.findViewById(R.id.button_edit);
        final Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
        runButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        limitsLabel = (TextView) view.findViewById(R.id.label_limits);
        limits = application.getUserProfile();
        // The pane is hidden both when there is no profile and when the profile reports no cache
        // limits.
        if (limits == null || !limits.hasCacheLimits()) {
            final LinearLayout paneLimits = (LinearLayout) view.findViewById(R.id.pane_limits);
            paneLimits.setVisibility(View.GONE);
        }
        fullCheckBox = (CheckBox) view.findViewById(R.id.checkbox_full);
        foundsCheckBox = (CheckBox) view.findViewById(R.id.checkbox_founds);
        // The listener is attached before setChecked(false); since the box may already be
        // unchecked and then fires no change, updateLimits(false) is called explicitly to set the
        // label and buttons.
        fullCheckBox.setOnCheckedChangeListener((arg0, arg1) -> onFullCheckedChanged(arg0, arg1));
        fullCheckBox.setChecked(false);
        updateLimits(false);
        return view;
    }
}
