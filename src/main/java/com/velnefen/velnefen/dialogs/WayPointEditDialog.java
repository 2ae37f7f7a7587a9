package com.velnefen.velnefen.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.cache.model.CoordinateParser;
import app.cache.model.Geocache;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.UserProfile;
import app.cache.model.Waypoint;
import app.cache.model.WayPointType;
import app.cache.db.DatabaseUnavailableException;
import app.state.ChangeTracker;
import app.cache.util.BackgroundTask;
import app.cache.util.BitmapLoader;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.GeoUtils;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainService;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Dialog class for editing waypoint data.
 * Implements the OnClickListener interface for all button click events.
 */
public class WayPointEditDialog extends BaseDialog implements View.OnClickListener, DialogInterface.OnDismissListener
{
    /**
     * Confirms that the selected waypoint should be deleted by displaying a confirmation dialog.
     *
     * @param wpt The waypoint to be deleted
     */
    private void confirmDelete(final Waypoint wpt)
    {
        if (getContext() != null) {
            // Build a simple alert dialog with a message and an OK and Cancel button.
            StyledAlertDialogBuilder dlg = new StyledAlertDialogBuilder(getContext());
            dlg.setIcon(R.drawable.icon_trashcan);
            dlg.setTitle(wpt.getDescription());
            dlg.setMessage(R.string.label_comfirm_delete_waypoint);
            // Because the dialog is not cancelable, only the two buttons close it.
            dlg.setCancelable(false).setPositiveButton(R.string.button_ok, (dlg1, id) -> deleteWaypoint(wpt, dlg1, id));
            dlg.setNegativeButton(R.string.button_cancel, (dlg1, id) -> dlg1.cancel());

            // Show the dialog immediately.
            dlg.show();
        }
    }

    /**
     * Asynchronously deletes the given waypoint and then dismisses the dialog.
     *
     * @param wpt      The waypoint to be deleted
     * @param dlg      Unused
     * @param which    Unused
     */
    private void deleteWaypoint(final Waypoint wpt, final DialogInterface dlg, int which)
    {
        // Only start the deletion if a service is available and not busy.
        MainService service = getService();
        // If the service is missing or busy, nothing is deleted. The confirmation closes and the
        // edit dialog stays open.
        if ((service != null) && (!service.checkBusy(getActivity()))) {
            // Start the asynchronous task to delete the selected waypoint.
            new DeleteWaypointTask(this, wpt).execute(getActivity());
        }
    }

    /**
     * Displays the name of the geocache to which this waypoint belongs.
     *
     * @param label The label that will hold the cache name (if the waypoint belongs to a cache)
     */
    private void showCacheName(TextView label)
    {
        // Display the cache data if they are available.
        if (this.geocache != null) {
            label.setCompoundDrawablesWithIntrinsicBounds(geocache.getType().getIconRes(), 0, 0, 0);
            label.setText(geocache.getName());
        }

        // If the cache data are not available, hide the label.
        else
            label.setVisibility(View.GONE);
    }

    /**
     * Loads the associated geocache in a background thread and then display the data to the user.
     */
    private void loadCache(int cacheId, final TextView label)
    {
        // Load the cache from the database and save the data in the cache member variable.
        try {
            // This runs on a worker thread. geocache is assigned here and read on the main thread
            // by showCacheName.
            geocache = Geocache.findById(database, cacheId);

            // The cache data cannot be displayed in this thread because only the main thread can
            // access the view objects, so emit a runnable for the main thread that displays the
            // cache data.
            FragmentActivity host = getActivity();
            if (host != null)
                host.runOnUiThread(() -> showCacheName(label));
        } catch (DatabaseUnavailableException e) {
            ErrorReporter.reportException(activity, application, e);
        }
    }

    /**
     * Applies calculated coordinates to the first tab.
     *
     * @param coordinates    The coordinates to be applied
     */
    public void applyCoordinates(long coordinates)
    {
        // Only the fields of the first tab change here. The waypoint takes the coordinates from
        // them when OK is clicked.
        coordinatesTab.setCoordinates(coordinates);
    }

    /**
     * Initializes the dialog.
     *
     * @param activity       The activity that owns this dialog
     * @param waypoint       The waypoint with which to populate the dialog's fields
     * @param centerCoordinates The center coordinates offered as a starting point for projections,
     *                       or 0 if there are none
     * @param newWaypoint    True if we are dealing with a new waypoint, false if we are editing an
     *                       existing one
     */
    public void initialize(MainActivity activity, Waypoint waypoint, long centerCoordinates, boolean newWaypoint)
    {
        // Save the waypoint and the center coordinates.
        this.waypoint = waypoint;
        // TabFragment3 offers the packed center coordinates as the checked starting point, and 0
        // means none are offered.
        this.centerCoordinates = centerCoordinates;
        this.newWaypoint = newWaypoint;

        // Save the 'corrected' status so we can see if we have to update the cache data.
        wasCorrected = waypoint.isCorrection();

        // Show the dialog.
        show2(activity);
    }

    /**
     * Handles the clicking of a button.
     */
    @Override
    public void onClick(View v)
    {
        // Determine the selected button.
        int id = v.getId();
        if (id == R.id.button_icon) {
            // Show the waypoint icon dialog.
            WayPointIconDialog.show6(activity, iconName, this);
        }
        else if (id == R.id.button_ok) {
            // Ignore the click while the service is busy with a query or a poll.
            if (application.isServiceRunning(getActivity()))
                return;

            // Any exception in this block, including a failure to read the coordinates or to save
            // the formula, shows the coordinate error and keeps the dialog open. Values already
            // set on the waypoint before the failure stay set.
            try {
                // Get the description from the dialog and ensure that it is not empty.
                String description = nameEdit.getText().toString().trim();
                // The name is trimmed first, so a name made only of spaces is rejected.
                if (description.length() == 0) {
                    ErrorReporter.showError(getActivity(), v, R.string.error_name);
                    return;
                }

                // Update the waypoint details from the dialog controls.
                waypoint.setIcon(iconName);
                waypoint.setDescription(description);
                waypoint.setCorrection(correctionCheckBox.isChecked());
                waypoint.setCoordinates(coordinatesTab.getCoordinates());
                formulaTab.saveFormula();
            }
            catch (Exception e) {
                ErrorReporter.showError(getActivity(), v, R.string.error_coordinate);
                return;
            }

            // Asynchronously save the modified waypoint data and then dismiss the dialog.
            new SaveWaypointTask(this).execute(getActivity(), waypoint);
        }
        else if (id == R.id.button_delete)
            confirmDelete(waypoint);
        else if (id == R.id.button_cancel)
            dismiss();
    }

    /**
     * Overrides the onCreate method of the base class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Overrides the onCreateView method of the base class.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.waypoint_edit_dialog, container, false);

        // Set the dialog icon and title depending on whether a new waypoint is created or an
        // existing is edited.
        if (newWaypoint)
            setIconAndTitleRes(R.drawable.icon_waypoint, R.string.menu_map_addwaypoint);
        else
            setIconAndTitleRes(R.drawable.icon_waypoint_edit, R.string.menu_map_editwaypoint);

        // Create the three tab fragments of the view pager and add them to the pager adapter.
        coordinatesTab = new TabFragment1(this);
        formulaTab = new TabFragment2(this);
        projectTab = new TabFragment3(this);
        WayPointPagerAdapter tabAdapter = new WayPointPagerAdapter(getActivity());
        tabAdapter.addFragment(coordinatesTab);
        tabAdapter.addFragment(formulaTab);
        tabAdapter.addFragment(projectTab);

        // Initialize the view pager.
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager.setAdapter(tabAdapter);

        return view;
    }

    /**
     * Executed when the waypoint icon dialog is closed.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        // Override the base class method.
        super.onDismiss(dialog);

        // Check if the waypoint icon dialog has been closed.
        if (dialog instanceof WayPointIconDialog) {
            // Get the selected icon name and update its icon button.
            iconName = ((WayPointIconDialog)dialog).getSelectedIcon();
            // iconName is replaced before the null check, so a null result is what OK will store.
            if ((iconName != null) && (getContext() != null)) {
                try {
                    Bitmap bitmap = BitmapLoader.loadAssetBitmap(getContext(), WayPointType.iconPath(iconName));
                    iconButton.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 48, 48, false));
                }
                catch (IOException e) {
                    DebugLog.logException(this, e);
                }
            }
        }
    }

    /**
     * Overrides the onStart method of the base class.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        View container = getView();

        // The controls are set up only once for each view, so edits survive a restart.
        if ((nameEdit != null) && (nameEdit == container.findViewById(R.id.edit_name)))
            return;

        // Initialize the tab layout for the tabs.
        TabLayout tabLayout = container.findViewById(R.id.tab_layout);
        // Tab positions must follow the addFragment order: coordinates, formula, projection.
        TabLayoutMediator tabMediator = new TabLayoutMediator(tabLayout, viewPager, true, true, (tab, position) -> {
            switch (position) {
                case 0:
                    tab.setText(R.string.label_waypoint_type_normal);
                    break;
                case 1:
                    tab.setText(R.string.label_waypoint_type_formula);
                    break;
                case 2:
                    tab.setText(R.string.label_waypoint_type_project);
                    break;
            }
        });
        tabMediator.attach();

        // Get the layout controls for the first tab.
        TextView cacheLabel = container.findViewById(R.id.label_cache);
        nameEdit = container.findViewById(R.id.edit_name);
        correctionCheckBox = container.findViewById(R.id.checkbox_correction);

        // Get the buttons at the bottom of the dialog.
        Button okButton = container.findViewById(R.id.button_ok);
        Button deleteButton = container.findViewById(R.id.button_delete);
        Button cancelButton = container.findViewById(R.id.button_cancel);

        // Get the icon button.
        iconButton = container.findViewById(R.id.button_icon);

        // Get the cache ID of the selected waypoint and attempt to load the cache data.
        int id = waypoint.getCacheId();
        // A cache id of 0 means the waypoint has no cache, so nothing is loaded and the cache-only
        // controls are hidden.
        if ((id != 0) && (getActivity() != null)) {
            // Since this operation is performed against the database, it may take a while to
            // execute. Therefore, we do it in a thread in order to prevent stalling the user
            // interface.
            new Thread(() -> loadCache(id, cacheLabel)).start();
        }

        // If the waypoint is not associated with a geocache, hide the cache label and the
        // correction checkbox.
        else {
            cacheLabel.setVisibility(View.GONE);
            correctionCheckBox.setVisibility(View.GONE);
        }

        // Show the icon of the waypoint. Without an own icon, the icon resource of the waypoint
        // type is used; otherwise the icon is loaded from the assets.
        iconName = waypoint.getIcon();
        if (iconName == null)
            iconButton.setImageResource(waypoint.getWptype().getIconResource());
        else {
            try {
                Bitmap bitmap = BitmapLoader.loadAssetBitmap(getContext(), WayPointType.iconPath(iconName));
                // Asset icons are scaled to 48 by 48 pixels without filtering, the same as in
                // onDismiss. If loading fails, the button keeps its current image.
                iconButton.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 48, 48, false));
            }
            catch (IOException e) {
                DebugLog.logException(this, e);
            }
        }

        // Populate the layout controls with the current waypoint data.
        nameEdit.setText(waypoint.getDescription());
        // The cursor is put at the end of the name.
        nameEdit.setSelection(nameEdit.getText().length());
        correctionCheckBox.setChecked(waypoint.isCorrection());

        // Set the OnClickListener for all buttons at the bottom.
        okButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Set the OnClickListener also for the icon button.
        iconButton.setOnClickListener(this);

        // Hide the delete button for new waypoints and for waypoints whose type is not a user
        // type.
        if ((newWaypoint) || (!waypoint.getWptype().isUserType()))
            deleteButton.setVisibility(View.GONE);
    }

    /**
     * Overrides the useLargeWindow property of the base class.
     */
    @Override
    protected boolean useLargeWindow()
    {
        return true;
    }

    /**
     * Class TabFragment1
     * <p>
     * Handles the direct coordinate input tab.
     */
    public static class TabFragment1 extends Fragment
    {
        // The dialog to which this fragment belongs
        WayPointEditDialog dialog;

        private EditText latDegrees;
        private EditText latMinutes;
        private EditText lonDegrees;
        private EditText lonMinutes;
        private Spinner latHemisphere;
        private Spinner lonHemisphere;

        /**
         * No-argument constructor, which the fragment manager needs to recreate the tab.
         */
        public TabFragment1()
        {
        }

        /**
         * Public constructor
         *
         * @param dlg    The parent dialog for this tab fragment
         */
        public TabFragment1(WayPointEditDialog dlg)
        {
            dialog = dlg;
        }

        /**
         * Overrides the onCreateView method of the base class.
         */
        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Inflate the layout for this fragment.
            View editView = layoutInflater.inflate(R.layout.waypoint_edit_dialog_tab1, container, false);

            // Get all layout controls.
            latHemisphere = editView.findViewById(R.id.spinner_latitude);
            latDegrees = editView.findViewById(R.id.edit_latitude1);
            latMinutes = editView.findViewById(R.id.edit_latitude2);
            lonHemisphere = editView.findViewById(R.id.spinner_longitude);
            lonDegrees = editView.findViewById(R.id.edit_longitude1);
            lonMinutes = editView.findViewById(R.id.edit_longitude2);

            // Populate the controls with the original coordinates.
            setCoordinates(dialog.waypoint.getCoordinates());
            return editView;
        }

        /**
         * Gets the currently displayed coordinates, converts them to the packed format and returns
         * them to the caller.
         */
        public long getCoordinates()
        {
            // Calculate the latitude and longitude from the four fields and get the hemisphere
            // for both coordinates.
            double lat = DateUtils.parseNumber(latDegrees.getText().toString()) + DateUtils.parseNumber(latMinutes.getText().toString()) / 60.0;
            double lon = DateUtils.parseNumber(lonDegrees.getText().toString()) + DateUtils.parseNumber(lonMinutes.getText().toString()) / 60.0;
            int northSouth = latHemisphere.getSelectedItemPosition();
            int eastWest = lonHemisphere.getSelectedItemPosition();

            // If the hemisphere is anything beside the first item (north or east), we assume the
            // south or west hemisphere and correct the sign.
            if (northSouth > 0)
                lat = -lat;
            if (eastWest > 0)
                lon = -lon;

            // Convert the two floating point values to integer and pack them into a single long
            // value.
            return GeoUtils.pack((int)Math.round(lat * 1.0E6), (int)Math.round(lon * 1.0E6));
        }

        /**
         * Populates the coordinate fields with a formatted version of the given coordinates.
         *
         * @param coordinates    The coordinates to be displayed
         */
        public void setCoordinates(long coordinates)
        {
            GeoUtils.populateViews(coordinates, latHemisphere, latDegrees, latMinutes, lonHemisphere, lonDegrees, lonMinutes);
        }
    }

    /**
     * Class TabFragment2
     * <p>
     * Handles the 'formula' tab fragment.
     */
    public static class TabFragment2 extends Fragment implements View.OnClickListener
    {
        // The dialog to which this fragment belongs
        WayPointEditDialog dialog;

        // This table holds a list of variable names obtained from the formula
        private ArrayList<String> variableNames;

        // This map holds the variable name and the input field for its value
        private HashMap<String, EditText> variableFields;

        // Evaluates the formula and calculates the coordinates.
        private CoordinateParser formulaEvaluator;

        private TextView coordinateLabel;
        private TextView resultLabel;
        private EditText formulaEdit;
        private Button calculateButton;
        private TableLayout variableTable;

        /**
         * No-argument constructor, which the fragment manager needs to recreate the tab.
         */
        public TabFragment2()
        {
        }

        /**
         * Public constructor
         *
         * @param dlg    The parent dialog for this tab fragment
         */
        public TabFragment2(WayPointEditDialog dlg)
        {
            dialog = dlg;
        }

        /**
         * Performs the formula calculation when the calculate button is clicked.
         */
        private void calculate()
        {
            // Try to calculate the coordinates from the values entered by the user.
            try {
                // Set each variable with the floating point value entered by the user.
                for (String varName: variableNames) {
                    EditText view = variableFields.get(varName);
                    if (view != null) {
                        // Try to get the floating point value.
                        try {
                            // An empty field also fails to parse, so a calculation needs a value
                            // in every field. The first field that fails gets the focus and the
                            // error.
                            double value = Double.parseDouble(view.getText().toString());
                            formulaEvaluator.setVariable(varName, value);
                        }

                        // If the user has entered something that cannot be interpreted as a
                        // floating point value, we display an error message.
                        catch (NumberFormatException e) {
                            view.requestFocus();
                            ErrorReporter.showErrorWithText(getActivity(), getView(), R.string.error_value, varName);
                            return;
                        }
                    }
                }

                // Get the calculated coordinates. We pass the result on to the parent dialog so that the
                // data can be applied to the first tab.
                long coordinates = formulaEvaluator.getLocation();
                dialog.applyCoordinates(coordinates);
                resultLabel.setVisibility(View.VISIBLE);
                coordinateLabel.setText(GeoUtils.formatCoordinates(coordinates));
                coordinateLabel.setVisibility(View.VISIBLE);
            }

            // If something goes wrong during calculation, it is expected that the formula is
            // wrong and we will show an appropriate error message.
            catch (IllegalArgumentException e) {
                formulaEdit.requestFocus();
                if (getContext() != null)
                    ErrorReporter.showErrorWithText(getActivity(), getView(), R.string.error_formula, getContext().getString(R.string.error_formula_unknown_function) + "\n" + formulaEvaluator.getLastToken());
            }
        }

        /**
         * Fills the variables of the formula edit with their values saved in the waypoint.
         */
        private boolean fillVariables()
        {
            // Without a parsed formula there are no fields to fill.
            if (variableFields == null)
                return false;

            String formulaValues = dialog.waypoint.getFormulaValues();

            // Split the variable values and their contents in the array and try to populate the
            // text fields so that the variable names and values match.
            int entries = 0;
            // The limit of -1 keeps empty pieces. They fail the two-element test and are dropped.
            // An empty string yields one empty piece and therefore zero entries. For example,
            // "HA=12.5,HB=3" fills two fields.
            String[] values = formulaValues.split(",", -1);
            for (String varValues: values) {
                // Split the current string at the equal sign so that we have variable name and
                // value.
                String[] nameValue = varValues.split("=", -1);

                // If the array has two elements, and if the first element is a valid variable
                // name, we count it as a valid definition, otherwise we discard it.
                if ((nameValue.length == 2) && (variableFields.containsKey(nameValue[0]))) {
                    entries++;
                    Objects.requireNonNull(variableFields.get(nameValue[0])).setText(nameValue[1]);
                }
            }

            // We now compare the number of entries we found with the number of associated fields.
            // If they match, all variables have values.
            boolean complete = entries == variableFields.keySet().size();

            // If the number of variables is not as expected, we hide the coordinate field.
            if (!complete)
                coordinateLabel.setVisibility(View.GONE);
            // The calculate button is enabled even when values are missing; calculate() then
            // reports the first field that cannot be parsed.
            calculateButton.setEnabled(true);
            return complete;
        }

        /**
         * Add the variable names and the input fields for their values to the variable table.
         */
        private void buildVariableTable()
        {
            // Populate the variable controls so that the user can enter the value for each
            // variable.
            try {
                // Remove any controls from a previously displayed formula.
                variableTable.removeAllViews();

                // Set the formula entered by the user. Afterwards we retrieve the variable names
                // and create a set of controls for entering their values.
                formulaEvaluator.setInput(formulaEdit.getText().toString());
                variableFields = new HashMap<>();
                variableNames = formulaEvaluator.getFreeVariables();
                for (String name: variableNames) {
                    // Add a new row box and use it as a table row.
                    TableRow variableRow = new TableRow(getContext());
                    TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 3, 0, 3);
                    variableRow.setLayoutParams(params);
                    variableRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    if (getContext() != null)
                        variableRow.setBackground(ResourcesCompat.getDrawable(getResources(), android.R.drawable.list_selector_background, dialog.application.getTheme()));
                    variableRow.setFocusable(true);
                    variableRow.setTag(name);
                    variableRow.setOnClickListener(this);

                    // Create a label located at the left side of the row and use it for the
                    // variable name.
                    TextView label = new TextView(getContext());
                    label.setSingleLine(false);
                    label.setGravity(Gravity.START);
                    label.setText(name);
                    params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(5, 0, 0, 0);
                    label.setLayoutParams(params);
                    variableRow.addView(label);

                    // Add and align the input field for the variable value.
                    EditText edit = new EditText(getContext());
                    edit.setSingleLine(false);
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // Values are limited to 10 characters. Without the signed flag, the number
                    // keyboard offers no minus sign.
                    edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10) });
                    edit.setGravity(Gravity.START);
                    params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(5, 0, 0, 0);
                    edit.setLayoutParams(params);
                    variableRow.addView(edit);

                    // Register the input field with our variable name so that we can find it later
                    // when we want to do the actual calculation.
                    variableFields.put(name, edit);

                    // Add the new row to the table.
                    params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    variableTable.addView(variableRow, params);

                    // Hide the result labels until the next calculation.
                    resultLabel.setVisibility(View.GONE);
                    coordinateLabel.setVisibility(View.GONE);
                }
            }

            // The only way we can get here is if the user has entered an invalid formula.
            catch (IllegalArgumentException e) {
                // Set the focus to the formula edit so that the user can correct the formula.
                formulaEdit.requestFocus();

                // Show an appropriate error message to the user letting him know that he has
                // entered an unknown function.
                ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.error_formula, R.string.error_formula_unknown_function);
            }
        }

        /**
         * Saves the variable values entered in the dialog.
         */
        private void saveVariables()
        {
            // If the list of controls is empty, we cannot save anything.
            if (variableFields == null)
                return;

            // Create a string that contains all variable names and the assigned values from the
            // EditText views that have been created when clicking on the "Parse Formula"
            // button. We create a string by concatenating the values with the form "HA=1234.5,HB=1234.5"
            // and so forth.
            StringBuilder variableValues = new StringBuilder();
            // HashMap order is not defined, so the saved string may list the names in any order.
            // fillVariables matches by name, so the order does not matter.
            for (String var: variableFields.keySet()) {
                // Get the value assigned to the current variable and store it in the variable
                // values string if we have a value.
                String varValue = Objects.requireNonNull(variableFields.get(var)).getText().toString().trim();
                // Blank fields are left out, so on the next fill those variables count as missing
                // and the set is not complete.
                if (varValue.length() > 0) {
                    variableValues.append(var);
                    variableValues.append("=");
                    variableValues.append(varValue);
                    variableValues.append(",");
                }
            }

            // If the values string ends with a comma, we remove that comma. Finally we store the
            // values string in the waypoint.
            if (variableValues.toString().endsWith(","))
                variableValues.setLength(variableValues.length() - 1);
            dialog.waypoint.setFormulaValues(variableValues.toString());
        }

        /**
         * Implements the onClick listener for the parse and calculate buttons.
         */
        @Override
        public void onClick(View v)
        {
            // Check whether the parse formula or calculation button has been clicked.
            int id = v.getId();
            if (id == R.id.button_formula_parse) {
                // Save the current variable entries, generate the controls from the formula, and
                // fill them with the newly saved values.
                saveVariables();
                buildVariableTable();
                fillVariables();
            }
            else if (id == R.id.button_formula_calculate)
                calculate();
        }

        /**
         * Overrides the onCreateView method of the base class.
         */
        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Inflate the layout for this fragment.
            View editView = layoutInflater.inflate(R.layout.waypoint_edit_dialog_tab2, container, false);

            // Get all layout controls.
            formulaEdit = editView.findViewById(R.id.edit_formula);
            variableTable = editView.findViewById(R.id.table_variables);

            // Get the buttons below the variable table.
            Button calculateButton = editView.findViewById(R.id.button_formula_parse);
            this.calculateButton = editView.findViewById(R.id.button_formula_calculate);

            // Get the lables that display the calculation result.
            resultLabel = editView.findViewById(R.id.label_formula_calculated);
            coordinateLabel = editView.findViewById(R.id.label_formula_coordinate);

            // Set the onClick listener for both buttons.
            calculateButton.setOnClickListener(this);
            this.calculateButton.setOnClickListener(this);

            // Create the formula evaluator with the hemispheres of the waypoint's coordinates.
            long coordinates = dialog.waypoint.getCoordinates();
            int lat = GeoUtils.latitudeOf(coordinates);
            int lon = GeoUtils.longitudeOf(coordinates);
            double lonDecimal = lon / 1000000.0;
            // The flags come from the stored coordinates. For example, a latitude of -33500000
            // gives false. A longitude of 7100000 is 7.1 degrees and gives true, while -500000 is
            // -0.5 and gives false.
            formulaEvaluator = new CoordinateParser(lat >= 0, (lonDecimal >= 0.0) && (lonDecimal < 180.0));

            // Populate the layout controls with the current waypoint data.
            if (dialog.waypoint.getFormula().length() > 0) {
                formulaEdit.setText(dialog.waypoint.getFormula());
                buildVariableTable();
                boolean complete = fillVariables();
                // Only a complete set of saved values triggers a calculation when the tab is
                // created, so an incomplete set does not show a value error as soon as the tab
                // opens.
                if (complete)
                    calculate();
            }
            else {
                // Without a saved formula there is nothing to calculate. The button is enabled
                // again by fillVariables after the first parse.
                this.calculateButton.setEnabled(false);
                resultLabel.setVisibility(View.GONE);
                coordinateLabel.setVisibility(View.GONE);
            }

            formulaEdit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int startIndex, int count, int before)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int startIndex, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Every edit of the formula text puts the waypoint's stored coordinates back
                    // on the first tab and replaces any calculated result shown there. This
                    // happens only once the cache has been loaded.
                    if (dialog.geocache != null)
                        dialog.applyCoordinates(dialog.waypoint.getCoordinates());
                }
            });

            return editView;
        }

        /**
         * Saves the formula and its variables.
         */
        public void saveFormula()
        {
            // If the formula edit is initialized, we save the formula and its assigned variable
            // values from the dialog into the waypoint.
            if (formulaEdit != null) {
                dialog.waypoint.setFormula(formulaEdit.getText().toString());
                saveVariables();
            }
        }
    }

    /**
     * Class TabFragment3
     * <p>
     * Handles the coordinate input for the 'projected' tab.
     */
    public static class TabFragment3 extends Fragment implements View.OnClickListener
    {
        // The dialog to which this fragment belongs
        WayPointEditDialog dialog;

        private RadioGroup fromRadioGroup;
        private EditText azimuthEdit;
        private EditText distanceEdit;
        private TextView fromLabel;
        private TextView calculatedLabel;
        private TextView coordinateLabel;
        private Spinner unitSpinner;

        // Holds the packed coordinates of the selected starting point of the projection.
        private long fromCacheId;

        // Holds the currently selected distance unit.
        private int selectedUnit;

        /**
         * No-argument constructor, which the fragment manager needs to recreate the tab.
         */
        public TabFragment3()
        {
        }

        /**
         * Public constructor
         *
         * @param dlg    The parent dialog for this tab fragment
         */
        public TabFragment3(WayPointEditDialog dlg)
        {
            dialog = dlg;
        }

        /**
         * Adds a radio button to the 'from' radio group.
         *
         * @param name     The name to be displayed in the associated label
         * @param value    The value to be stored as a tag in the button
         */
        private void addRadioButton(String name, long value, boolean checked)
        {
            // Create a new radio button for the given waypoint.
            RadioButton button = new RadioButton(getContext());
            // The long value is autoboxed, so the tag is a Long.
            button.setTag(value);
            button.setText(name);

            // Add the button to the radio group and set its checked status.
            fromRadioGroup.addView(button);
            if (checked)
                fromRadioGroup.check(button.getId());

            // Set the checked change listener once we have added the button, otherwise we may end
            // up with more than one checked buttons.
            button.setOnCheckedChangeListener((radioButton, isChecked) -> onRadioChecked(radioButton, isChecked));
        }

        /**
         * Handles the changing of the checked radio button.
         *
         * @param button    The checked radio button
         */
        private void onRadioChecked(CompoundButton button, boolean isChecked)
        {
            // Change the starting point to the coordinates stored as a tag in the checked radio
            // button.
            if (isChecked) {
                // The tag was stored as a long in addRadioButton and autoboxed to Long, so this
                // cast must stay Long.
                fromCacheId = (Long)button.getTag();
                fromLabel.setText(GeoUtils.formatCoordinates(fromCacheId));
            }
        }

        /**
         * Adds a radio button of the given caption for a waypoint.
         *
         * @param waypoint The waypoint to be added
         */
        private void addWaypointRadio(Waypoint waypoint)
        {
            addRadioButton(waypoint.getDescription(), waypoint.getCoordinates(), false);
        }

        /**
         * This method will be executed on the main thread if the geocache has waypoints and if one
         * of them is flagged as corrected. In this case, the correction checkbox of the dialog will
         * be disabled because only one waypoint may have the corrected flag set.
         */
        private void disableCorrection()
        {
            // Disable the correction checkbox if any of the other waypoints is flagged as
            // corrected.
            dialog.correctionCheckBox.setEnabled(false);
        }

        /**
         * Loads the waypoints associated with this geocache and adds them as possible starting
         * points.
         */
        private void loadFromCaches()
        {
            boolean cacheCorrected = false;
            try {
                // Load the list of waypoints associated with this geocache and exclude the
                // currently selected waypoint.
                for (Waypoint waypoint : dialog.geocache.getWaypoints(dialog.database)) {
                    // The edited waypoint is skipped, so it cannot become its own starting point,
                    // and its own correction flag never disables the checkbox.
                    if (!waypoint.equals(dialog.waypoint)) {
                        // If the current waypoint has the corrected flag set, we must disable that
                        // feature in the dialog.
                        if (waypoint.isCorrection())
                            cacheCorrected = true;

                        // Views may only be changed on the main thread, so each button is posted
                        // separately. The buttons appear in the order in which the database
                        // returns the waypoints.
                        getActivity().runOnUiThread(() -> addWaypointRadio(waypoint));
                    }
                }

                // If any of the previous waypoints has the corrected flag set, we must disable that
                // feature in the dialog.
                if (cacheCorrected)
                    getActivity().runOnUiThread(this::disableCorrection);
            }
            catch (Exception e) {
                ErrorReporter.reportException(getActivity(), dialog.application, e);
            }
        }

        /**
         * Implements the onClick listener for the 'Calculate' button.
         */
        @Override
        public void onClick(View v)
        {
            // Check which button has been clicked.
            int buttonId = v.getId();
            if (buttonId == R.id.button_project_calculate) {
                // Calculate the azimuth value entered by the user. We display the localized error
                // text if this fails.
                double azimuth;
                try {
                    azimuth = new net.objecthunter.exp4j.ExpressionBuilder(azimuthEdit.getText().toString()).build().evaluate();

                    // Allow only values in the range 0 to 360 to be used.
                    if ((azimuth < 0.0) || (azimuth > 360.0)) {
                        ErrorReporter.showErrorWithTitle(getActivity(), v, R.string.error_value, R.string.label_waypoint_azimuth);
                        return;
                    }
                }
                catch (Exception e) {
                    ErrorReporter.showErrorWithTitle(getActivity(), v, R.string.error_value, R.string.label_waypoint_azimuth);
                    return;
                }

                // Calculate the distance entered by the user. We display the localized error text
                // if this fails.
                long distance;
                double distanceValue;
                try {
                    // The entered distance keeps its fraction until it has been converted to
                    // meters.
                    distanceValue = new net.objecthunter.exp4j.ExpressionBuilder(distanceEdit.getText().toString()).build().evaluate();
                }
                catch (Exception e) {
                    ErrorReporter.showErrorWithTitle(getActivity(), v, R.string.error_value, R.string.label_waypoint_distance);
                    return;
                }

                // Convert the distance to meters.
                selectedUnit = unitSpinner.getSelectedItemPosition();
                switch (selectedUnit) {
                    case 0:
                        distance = Math.round(distanceValue);
                        break;
                    case 1:
                        // The cast narrows the product back to long, so the
                        // fraction is dropped; 2 at this position becomes 3218, not 3218.688.
                        distance = (long)(distanceValue * 1609.344);
                        break;
                    case 2:
                        // The quotient is truncated by the cast, so 100 at this position becomes
                        // 30, not 30.48.
                        distance = (long)(distanceValue / 3.2808398950131235);
                        break;
                    // Positions other than 0 to 2, including -1 when no unit is selected, stop the
                    // calculation with an error.
                    default:
                        ErrorReporter.showError(getActivity(), v, R.string.label_waypoint_unit);
                        return;
                }

                // The result is the destination coordinates.
                long coordinates = GeoUtils.destination(fromCacheId, azimuth, distance);
                calculatedLabel.setVisibility(View.VISIBLE);
                coordinateLabel.setText(GeoUtils.formatCoordinates(coordinates));
                coordinateLabel.setVisibility(View.VISIBLE);
                dialog.applyCoordinates(coordinates);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Inflate the layout for this fragment.
            View editView = inflater.inflate(R.layout.waypoint_edit_dialog_tab3, container, false);

            // Get all other layout controls.
            fromRadioGroup = editView.findViewById(R.id.radiogroup_project_from);
            fromLabel = editView.findViewById(R.id.label_project_from);
            azimuthEdit = editView.findViewById(R.id.edit_azimuth);
            distanceEdit = editView.findViewById(R.id.edit_distance);
            unitSpinner = editView.findViewById(R.id.spinner_unit);
            Button calcButton = editView.findViewById(R.id.button_project_calculate);
            calculatedLabel = editView.findViewById(R.id.label_project_calculated);
            coordinateLabel = editView.findViewById(R.id.label_project_coordinate);

            // Set the click listener t the calculate button.
            calcButton.setOnClickListener(this);

            // Preselect the distance unit from the settings.
            selectedUnit = dialog.settings.getDistanceUnit();
            // The setting is used as a spinner position, so it must follow the same order as the
            // switch in onClick.
            unitSpinner.setSelection(selectedUnit);
            calculatedLabel.setVisibility(View.GONE);
            coordinateLabel.setVisibility(View.GONE);

            // Add the center coordinates as a possible starting point if they are set.
            if (dialog.centerCoordinates != 0L)
                addRadioButton(getContext().getString(R.string.label_waypoint_from_center), dialog.centerCoordinates, true);

            // If the current waypoint is associated with a geocache, we load the list of waypoints
            // belonging to that cache. Otherwise we let the user select from the current waypoint.
            if (dialog.waypoint.getCacheId() == 0) {
                // A new waypoint without a cache offers no starting point of its own.
                if (!dialog.newWaypoint)
                    addRadioButton(getContext().getString(R.string.label_waypoint_from_this), dialog.waypoint.getCoordinates(), true);
            }

            // If the choices are supplied by a geocache, we display the name and store the
            // coordinate of that geocache.
            else if (dialog.geocache != null) {
                // The cache button is added unchecked, but it is still checked below when no
                // center button precedes it.
                addRadioButton(dialog.geocache.getName(), dialog.geocache.getCoordinates(), false);

                // If the choices are supplied by a geocache, we load the list of waypoints
                // belonging to that geocache in a separate thread, because this operation may take
                // a while to execute.
                new Thread(this::loadFromCaches).start();
            }

            // Check the first radio button and populate the from location with its coordinates.
            if (fromRadioGroup.getChildCount() > 0) {
                RadioButton button = (RadioButton)fromRadioGroup.getChildAt(0);
                button.setChecked(true);
                fromCacheId = (Long)button.getTag();
                fromLabel.setText(GeoUtils.formatCoordinates(fromCacheId));
            }

            return editView;
        }
    }

    /**
     * Class WayPointPagerAdapter
     * <p>
     * Pager adapter holding the tab fragments.
     */
    public static class WayPointPagerAdapter extends FragmentStateAdapter
    {
        public WayPointPagerAdapter(@NonNull FragmentActivity fa)
        {
            super(fa);
        }

        private final ArrayList<Fragment> fragments = new ArrayList<>();

        // Add a tab fragment to the pager adapter.
        public void addFragment(Fragment fragment)
        {
            fragments.add(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position)
        {
            // The same stored instance is returned for a position each time it is requested.
            return fragments.get(position);
        }

        @Override
        public int getItemCount()
        {
            return fragments.size();
        }
    }

    /**
     * Class DeleteWaypointTask
     * <p>
     * Asynchronous task that deletes the supplied waypoint from the database.
     */
    private static class DeleteWaypointTask extends BackgroundTask<Void, Void, Void>
    {
        private final Waypoint waypoint;
        private final WeakReference<WayPointEditDialog> dialogRef;

        /**
         * Constructor
         *
         * @param dlg    The dialog that started the task
         * @param wpt    The waypoint to delete
         */
        DeleteWaypointTask(WayPointEditDialog dlg, Waypoint wpt)
        {
            dialogRef = new WeakReference<>(dlg);
            waypoint = wpt;
        }

        /**
         * Deletes the waypoint from the database.
         */
        @Override
        protected Void doInBackground(Void... voids)
        {
            // The task holds the dialog only weakly. If the dialog is gone, nothing is deleted and
            // onPostExecute does nothing.
            WayPointEditDialog dlg = dialogRef.get();
            if (dlg != null) {
                try {
                    // If the waypoint has an associated geocache and is of the 'user' type we
                    // delete it on the server as well.
                    if ((waypoint.getWptype().isUserType()) && (waypoint.getCacheId() != 0)) {
                        // Try to load the geocache of the waypoint.
                        Geocache geocache = Geocache.findById(dlg.database, waypoint.getCacheId());

                        // If we can obtain a service reference, and if we were able to load the
                        // geocache itself, we perform the query that does the deletion on the
                        // remote server.
                        MainService service = dlg.getService();
                        if ((service != null) && (geocache != null)) {
                            Query query = new Query(QueryType.DeleteUserWaypoint);
                            query.setSorter(waypoint);
                            query.setSource(geocache);
                            service.startQuery(query);
                        }

                        // If the waypoint was defined as a corrected position, we must also remove
                        // the assigned cache correction.
                        if (waypoint.isCorrection()) {
                            // Removing a correction writes 0L, the same value SaveWaypointTask
                            // writes when the flag is cleared.
                            geocache.setCorrectedCoords(0L);
                            geocache.save(dlg.database, null);
                            ChangeTracker tracker = dlg.application.getCacheCodeStore();
                            tracker.beginChange();
                            tracker.recordInsert(geocache.getCacheId());
                            tracker.notifyChanged();
                        }
                    }

                    // Delete the waypoint from this table.
                    waypoint.delete(dlg.database);
                    ChangeTracker tracker = dlg.application.getWaypointStore();
                    tracker.beginChange();
                    tracker.recordDeleteRange(waypoint.getWpId(), waypoint.getCacheId());
                    tracker.notifyChanged();
                }
                catch (Exception e) {
                    ErrorReporter.reportException(dlg.activity, dlg.application, e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            WayPointEditDialog dlg = dialogRef.get();
            if (dlg != null)
                dlg.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
        }
    }

    /**
     * Class SaveWaypointTask
     * <p>
     * Asynchronous task that stores the supplied waypoint.
     */
    private static class SaveWaypointTask extends BackgroundTask<Waypoint, Integer, Integer>
    {
        private final WeakReference<WayPointEditDialog> dialogRef;

        /**
         * Constructor.
         */
        SaveWaypointTask(WayPointEditDialog dlg)
        {
            dialogRef = new WeakReference<>(dlg);
        }

        @Override
        protected Integer doInBackground(Waypoint... params)
        {
            WayPointEditDialog dlg = dialogRef.get();
            if (dlg != null) {
                try {
                    // If we are dealing with a user type waypoint, we send it to the server.
                    if ((dlg.waypoint.getWptype().isUserType()) && (dlg.geocache != null) && (dlg.application.getUserProfile() != null)) {
                        Query query = new Query(dlg.newWaypoint ? QueryType.CreateUserWaypoint : QueryType.UpdateUserWaypoint);
                        query.setSorter(dlg.waypoint);
                        query.setSource(dlg.geocache);
                        MainService service = dlg.getService();
                        if (service != null)
                            service.startQuery(query);

                        // Store the account details from the current user profile in the
                        // waypoint.
                        UserProfile profile = dlg.application.getUserProfile();
                        dlg.waypoint.setDetails(profile.loadAccount(dlg.database));

                        // If the corrected state of the waypoint has changed, we must update the
                        // cache as well and record the change with the change tracker.
                        if (dlg.waypoint.isCorrection() != dlg.wasCorrected) {
                            dlg.geocache.setCorrectedCoords(dlg.waypoint.isCorrection() ? dlg.waypoint.getCoordinates() : 0L);
                            dlg.geocache.save(dlg.database, null);
                            ChangeTracker tracker = dlg.application.getCacheCodeStore();
                            tracker.beginChange();
                            tracker.recordInsert(dlg.geocache.getCacheId());
                            tracker.notifyChanged();
                        }
                    }

                    // Save the waypoint in the database.
                    dlg.waypoint.save(dlg.database, null);

                    // Finally we record the insertion of a new row or update row with the local
                    // change tracker.
                    ChangeTracker tracker = dlg.application.getWaypointStore();
                    tracker.beginChange();
                    // newWaypoint decides whether the tracker records an insert or an update. Both
                    // forms take the waypoint id and its cache id.
                    if (dlg.newWaypoint)
                        tracker.recordInsertRange(dlg.waypoint.getWpId(), dlg.waypoint.getCacheId());
                    else
                        tracker.recordUpdateRange(dlg.waypoint.getWpId(), dlg.waypoint.getCacheId());
                    tracker.notifyChanged();
                }
                catch (Exception e) {
                    ErrorReporter.reportException(dlg.activity, dlg.application, e);
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            WayPointEditDialog dlg = dialogRef.get();
            // Exceptions are caught in doInBackground, so the dialog is dismissed even when saving
            // failed. If the dialog has already been collected, nothing happens.
            if (dlg != null)
                dlg.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
        }
    }

    // The tab fragments need to access the view components of this dialog so we store key objects
    // as member variables.
    private TabFragment1 coordinatesTab;
    private TabFragment2 formulaTab;
    private TabFragment3 projectTab;
    private ViewPager2 viewPager;
    private EditText nameEdit;
    private CheckBox correctionCheckBox;
    private ImageButton iconButton;

    // The data being edited and the state of the dialog.
    private Geocache geocache;
    private Waypoint waypoint;
    private String iconName;
    private long centerCoordinates;
    private boolean newWaypoint;
    private boolean wasCorrected;
}
