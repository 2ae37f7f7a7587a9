/*
 * Edits one search query in a three-tab dialog: general settings, search area type, and result
 * filters. Each tab fragment fills its widgets from the query held by the dialog when its view is
 * built, and copies them back when the user saves or runs. runOrSave calls the three tabs in order
 * and stops at the first failed check. Saving and deleting run as background tasks that hold the
 * dialog weakly, record the change in the application's change tracker and dismiss. While started,
 * the dialog observes the application's image state and applies each change on the UI thread,
 * copying map bounds and a thumbnail into the query.
 */
package com.velnefen.velnefen.dialogs;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.cache.model.CacheSize;
import app.cache.model.CacheType;
import app.cache.model.Query;
import app.cache.model.UserProfile;
import app.cache.util.BackgroundTask;
import app.cache.util.DateUtils;
import app.cache.util.ErrorReporter;
import app.state.ChangeTracker;
import app.state.ImageState;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainService;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

/**
 * Holds the state the three tab fragments share: the query being edited, whether it is new, the
 * run interval it had when opened, and the interval values parsed for the frequency spinner.
 * initialize sets the query before it shows the dialog, since every tab reads dialog.query while
 * building its view.
 */
public class QueryEditDialog extends BaseDialog implements View.OnClickListener, Observer {

    /**
     * The query.
     */
    private Query query;

    /**
     * Is this a new query?
     */
    private boolean isNew;

    /**
     * The previous frequency.
     */
    private int previousFrequency;

    /**
     * The values of the frequency selector.
     */
    private int[] frequencyValues;

    // =========================================================================
    // Inner classes - Pager Adapter
    // =========================================================================

    public static class QueryPagerAdapter extends FragmentStateAdapter {
        /**
         * Keeps the tabs in the order they were added. createFragment returns these exact
         * instances rather than new ones, so the dialog's tab fields point at the fragments the
         * pager displays.
         */
        private final java.util.ArrayList<Fragment> fragments = new java.util.ArrayList<>();

        public QueryPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        /**
         * The dialog adds all three tabs before it hands the adapter to the pager, so getItemCount
         * already reports three when the pager first asks.
         */
        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // position indexes the list directly. A position at or beyond the number of added
            // fragments makes ArrayList.get throw IndexOutOfBoundsException.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }

    // =========================================================================
    // Inner classes - Tab Fragment 1 (General)
    // =========================================================================

    /**
     * Tab 1 of query edit dialog: General Properties.
     */
    public static class TabFragment1 extends Fragment {

        /**
         * Owning dialog, whose query, activity, application and frequencyValues this tab reads and
         * writes. It is the only link between the tab and the query.
         */
        private final QueryEditDialog dialog;

        /**
         * Also acts as the marker save uses to tell whether onCreateView has run: it stays null
         * until the view is inflated.
         */
        private EditText nameInput;
        private Spinner frequencySpinner;
        private CheckBox fullCheck;
        private View logsLayout;
        private CheckBox logsCheck;
        private TextView logsCountLabel;
        private EditText logsCountInput;
        private View tbLogsLayout;
        private CheckBox tbLogsCheck;
        private TextView tbLogsCountLabel;
        private EditText tbLogsCountInput;

        // The fragment manager needs a no-argument constructor to recreate the tab.
        public TabFragment1() {
            this(null);
        }

        public TabFragment1(QueryEditDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the pager attaches the returned view itself.
            View view = inflater.inflate(R.layout.query_edit_dialog_tab1, container, false);

            nameInput = (EditText) view.findViewById(R.id.edit_name);

            // A new query starts with an empty name field. An existing one shows its stored name.
            if (dialog.isNew) {
                nameInput.setText("");
            } else {
                nameInput.setText(dialog.query.getName());
            }

            fullCheck = (CheckBox) view.findViewById(R.id.checkbox_full);

            logsLayout = view.findViewById(R.id.linear_logs);
            logsCheck = (CheckBox) view.findViewById(R.id.checkbox_logs);
            logsCountLabel = (TextView) view.findViewById(R.id.label_number_of_logs);
            logsCountInput = (EditText) view.findViewById(R.id.edit_number_of_logs);

            tbLogsLayout = view.findViewById(R.id.linear_tb_logs);
            tbLogsCheck = (CheckBox) view.findViewById(R.id.checkbox_tb_logs);
            tbLogsCountLabel = (TextView) view.findViewById(R.id.label_number_of_tb_logs);
            tbLogsCountInput = (EditText) view.findViewById(R.id.edit_number_of_tb_logs);

            // A limit of zero means logs are off. These values decide both the checkbox state and
            // whether the count field is shown and filled.
            int numberOfLogs = dialog.query.getMaxLogs();
            int numberOfTbLogs = dialog.query.getMaxTrackableLogs();

            // The listener is attached before the box is set, so the setChecked calls below run
            // onFullToggled and bring the log sections' visibility into line. Full mode is stored
            // in the query as the inverse of isLight.
            fullCheck.setOnCheckedChangeListener((v, checked) -> onFullToggled(v, checked));
            logsLayout.setVisibility(dialog.query.isLight() ? View.GONE : View.VISIBLE);
            tbLogsLayout.setVisibility(dialog.query.isLight() ? View.GONE : View.VISIBLE);
            // Setting the opposite value first makes the second call a real state change whatever
            // the box held from the layout. CompoundButton fires its listener only on a change, so
            // onFullToggled is certain to run with the final value, checked = not light.
            fullCheck.setChecked(dialog.query.isLight());
            fullCheck.setChecked(!dialog.query.isLight());

            logsCheck.setOnCheckedChangeListener((v, checked) -> onLogsToggled(v, checked));
            // With the listener attached, checking the box for a positive limit also runs
            // onLogsToggled, so the label and field show only for positive limits.
            logsCheck.setChecked(numberOfLogs > 0);
            logsCountInput.setVisibility(numberOfLogs > 0 ? View.VISIBLE : View.GONE);
            logsCountLabel.setVisibility(numberOfLogs > 0 ? View.VISIBLE : View.GONE);

            // A zero limit leaves the field empty rather than showing 0.
            if (numberOfLogs > 0) {
                logsCountInput.setText(String.valueOf(numberOfLogs));
            }

            // Same pattern as the log count: a positive trackable limit checks the box and shows
            // the label and field.
            tbLogsCheck.setOnCheckedChangeListener((v, checked) -> onTbLogsToggled(v, checked));
            tbLogsCheck.setChecked(numberOfTbLogs > 0);
            tbLogsCountInput.setVisibility(numberOfTbLogs > 0 ? View.VISIBLE : View.GONE);
            tbLogsCountLabel.setVisibility(numberOfTbLogs > 0 ? View.VISIBLE : View.GONE);

            if (numberOfTbLogs > 0) {
                tbLogsCountInput.setText(String.valueOf(numberOfTbLogs));
            }

            frequencySpinner = (Spinner) view.findViewById(R.id.spinner_query_frequency);

            // Parses each entry into the dialog's frequencyValues, which save later indexes by the
            // spinner's selected position. An entry that is not an integer makes Integer.parseInt
            // throw NumberFormatException.
            String[] values = dialog.activity.getResources().getStringArray(R.array.array_queryfreq_values);
            dialog.frequencyValues = new int[values.length];

            int found = 0;
            int selected = 0;

            int value = dialog.query.getRunInterval();

            // Picks the first entry at or above the stored interval, and found keeps later entries
            // from overriding it. With entries 0, 60, 1440 and an interval of 30, entry 0 fails
            // and entry 60 passes, so index 1 is selected. An interval above every entry leaves
            // the selection at 0.
            for (int i = 0; i < values.length; i++) {
                dialog.frequencyValues[i] = Integer.parseInt(values[i]);

                if (found == 0 && value <= dialog.frequencyValues[i]) {
                    selected = i;
                    found = 1;
                }
            }

            frequencySpinner.setSelection(selected);

            // Either check alone is enough to force light mode. Unchecking the box also runs
            // onFullToggled, which hides both log sections. A null profile skips only the second
            // check.
            if (!dialog.application.isPremiumUser()) {
                fullCheck.setChecked(false);
                fullCheck.setEnabled(false);
            }

            UserProfile user = dialog.application.getUserProfile();

            if (user != null && !user.isPremiumMember()) {
                fullCheck.setChecked(false);
                fullCheck.setEnabled(false);
            }

            return view;
        }

        /**
         * Requests a fresh layout pass each time the tab becomes active in the pager. getView is
         * non-null here because onCreateView returned an inflated view.
         */
        @Override
        public void onResume() {
            super.onResume();
            getView().requestLayout();
        }

        /**
         * A count field is shown only when full mode and its own checkbox are both on. For
         * example, with full on, logs checked and trackable logs unchecked, only the log count
         * label and field become visible. Turning full off hides all four regardless of the inner
         * boxes.
         */
        private void onFullToggled(CompoundButton buttonView, boolean isChecked) {
            logsLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            tbLogsLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);

            boolean logsChecked = isChecked && logsCheck.isChecked();
            boolean tbLogsChecked = isChecked && tbLogsCheck.isChecked();

            logsCountLabel.setVisibility(logsChecked ? View.VISIBLE : View.GONE);
            logsCountInput.setVisibility(logsChecked ? View.VISIBLE : View.GONE);

            tbLogsCountLabel.setVisibility(tbLogsChecked ? View.VISIBLE : View.GONE);
            tbLogsCountInput.setVisibility(tbLogsChecked ? View.VISIBLE : View.GONE);
        }

        /**
         * Changes only visibility. The number itself is read from the field in save.
         */
        private void onLogsToggled(CompoundButton buttonView, boolean isChecked) {
            logsCountLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            logsCountInput.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        /**
         * Same as onLogsToggled, for the trackable log count.
         */
        private void onTbLogsToggled(CompoundButton buttonView, boolean isChecked) {
            tbLogsCountLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            tbLogsCountInput.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        /**
         * Copies this tab's inputs into the query. It returns early, leaving the remaining fields
         * untouched, when the view has not been created or an input fails a check; false means a
         * check failed.
         */
        public boolean save(boolean run) {
            // The pager may not have built this tab yet. In that case nothing is written and the
            // query keeps its earlier values for these fields.
            if (nameInput == null) {
                return true;
            }

            String name = nameInput.getText().toString();

            // A blank name blocks only a plain save. When running, the name is accepted even if it
            // is blank or made only of spaces, which trim to an empty string.
            if (!run && name.trim().length() == 0) {
                ErrorReporter.showError(getActivity(), getView(), R.string.error_name);
                dialog.selectTab(0);
                nameInput.requestFocus();
                return false;
            }

            // The name, interval and mode are written before the later checks. A failure further
            // down still leaves these three already changed in the query.
            dialog.query.setName(name);

            int index = frequencySpinner.getSelectedItemPosition();
            // Maps the spinner position to an interval through the array built in onCreateView.
            dialog.query.setRunInterval(dialog.frequencyValues[index]);
            dialog.query.setLight(!fullCheck.isChecked());

            // The profile is read after the mode is stored, so the quota check tests the mode the
            // user just chose.
            UserProfile user = dialog.application.getUserProfile();

            // The user's profile must allow the chosen mode, otherwise the limits are shown.
            if (user == null
                    || (dialog.query.isLight() && !user.hasLiteCallsLeft())
                    || (!dialog.query.isLight() && !user.hasFullCallsLeft())) {
                // A missing profile is handled like an exhausted quota. The limits dialog is shown
                // and save returns false before any log count is written.
                new LimitsDialog().show2(dialog.activity);
                return false;
            }

            // Only a checked box causes the count field to be parsed. An unchecked box stores 0,
            // which onCreateView reads back as off.
            if (logsCheck.isChecked()) {
                try {
                    // Empty or non-numeric text throws NumberFormatException, which the catch
                    // below turns into an error on this tab.
                    int logs = Integer.parseInt(logsCountInput.getText().toString());
                    dialog.query.setMaxLogs(logs);
                } catch (Exception e) {
                    // Brings the general tab to the front and focuses the field, so the error
                    // points at the input that caused it.
                    dialog.selectTab(0);
                    logsCountInput.requestFocus();
                    ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.label_query_number_of_logs, R.string.error_value);
                    return false;
                }
                // The limit check runs after setMaxLogs. A count of 51 or more is refused with a
                // message whose placeholder is filled with 50, and the refused number stays in the
                // query. The check needs a context to build that message.
                if (dialog.query.getMaxLogs() > 50 && getContext() != null) {
                    ErrorReporter.showErrorWithText(getActivity(), getView(), R.string.label_query_number_of_logs, String.format(getContext().getString(R.string.label_query_number_of_logs_big), Integer.toString(50)));
                    return false;
                }
            } else {
                // Zero is the value onCreateView treats as logs switched off.
                dialog.query.setMaxLogs(0);
            }

            // For trackable logs only a value that fails to parse is rejected here.
            if (tbLogsCheck.isChecked()) {
                try {
                    int logs = Integer.parseInt(tbLogsCountInput.getText().toString());
                    dialog.query.setMaxTrackableLogs(logs);
                } catch (Exception e) {
                    dialog.selectTab(0);
                    tbLogsCountInput.requestFocus();
                    ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.label_query_number_of_logs, R.string.error_value);
                    return false;
                }
            } else {
                // Zero switches trackable logs off, matching the check in onCreateView.
                dialog.query.setMaxTrackableLogs(0);
            }

            return true;
        }
    }

    // =========================================================================
    // Inner classes - Tab Fragment 2 (Type)
    // =========================================================================

    /**
     * Tab 2 of query edit dialog: Search Type.
     */
    public static class TabFragment2 extends Fragment {

        /**
         * Owning dialog, whose query this tab edits directly from its radio handlers as well as in
         * applyType.
         */
        private final QueryEditDialog dialog;

        /**
         * Doubles as the marker applyType uses to tell whether this tab's view has been built.
         */
        private RadioButton pointRadiusRadio;
        private RadioButton viewportRadio;
        private RadioButton cacheCodesRadio;
        private ViewGroup mapLayout;
        private ImageView mapImage;
        private ViewGroup cacheCodesLayout;
        private EditText cacheCodesInput;

        // The fragment manager needs a no-argument constructor to recreate the tab.
        public TabFragment2() {
            this(null);
        }

        public TabFragment2(QueryEditDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the pager attaches the returned view itself.
            View view = inflater.inflate(R.layout.query_edit_dialog_tab2, container, false);

            pointRadiusRadio = (RadioButton) view.findViewById(R.id.radiobutton_pointradius);
            viewportRadio = (RadioButton) view.findViewById(R.id.radiobutton_viewport);
            cacheCodesRadio = (RadioButton) view.findViewById(R.id.radiobutton_cachecodes);

            mapLayout = (ViewGroup) view.findViewById(R.id.layout_map);
            mapImage = (ImageView) view.findViewById(R.id.image_map);
            Button map = (Button) view.findViewById(R.id.button_map);

            cacheCodesLayout = (ViewGroup) view.findViewById(R.id.layout_cachecodes);
            cacheCodesInput = (EditText) view.findViewById(R.id.edit_query_cachecodes);

            // Listeners are attached before the stored type is checked, so that setChecked runs
            // the matching handler. The handler writes the type back and sets the map or code
            // section visibility.
            pointRadiusRadio.setOnCheckedChangeListener((v, checked) -> onPointRadiusChecked(v, checked));
            viewportRadio.setOnCheckedChangeListener((v, checked) -> onViewportChecked(v, checked));
            cacheCodesRadio.setOnCheckedChangeListener((v, checked) -> onCacheCodesChecked(v, checked));

            // The map button only signals the shared image state. The dialog, as its observer,
            // then picks up the new bounds in update.
            map.setOnClickListener(v -> refreshMap(v));

            // For the two map-based types, loadMap runs on a new thread and posts the bitmap back
            // to the UI thread. A code list needs no map. Any other type leaves every radio
            // unchecked.
            switch (dialog.query.getSearchType()) {
                case PointRadius:
                    pointRadiusRadio.setChecked(true);
                    new Thread(() -> loadMap()).start();
                    break;

                case Viewport:
                    viewportRadio.setChecked(true);
                    new Thread(() -> loadMap()).start();
                    break;

                case CacheCodes:
                    cacheCodesRadio.setChecked(true);
                    break;

                default:
                    break;
            }

            // The stored code list is shown whatever the type, so switching to the code list later
            // shows what the query already held.
            String value = dialog.query.getCacheCodes();
            cacheCodesInput.setText(value);

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Requests a fresh layout pass each time the tab becomes active in the pager.
            getView().requestLayout();
        }

        /**
         * Checking a radio also unchecks its sibling in the group, which fires this handler with
         * false; only the true call acts. The search type goes into the query at once, not at
         * save.
         */
        private void onPointRadiusChecked(CompoundButton button, boolean isChecked) {
            if (isChecked) {
                dialog.query.setSearchType(Query.SearchType.PointRadius);
                new Thread(() -> loadMap()).start();
                mapLayout.setVisibility(View.VISIBLE);
                cacheCodesLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Same as the point-radius handler, for the viewport type. The map is reloaded for the new
         * type.
         */
        private void onViewportChecked(CompoundButton button, boolean isChecked) {
            if (isChecked) {
                dialog.query.setSearchType(Query.SearchType.Viewport);
                new Thread(() -> loadMap()).start();
                mapLayout.setVisibility(View.VISIBLE);
                cacheCodesLayout.setVisibility(View.GONE);
            }
        }

        /**
         * A code list has no map, so the map section is hidden and no thumbnail is loaded.
         */
        private void onCacheCodesChecked(CompoundButton button, boolean isChecked) {
            if (isChecked) {
                dialog.query.setSearchType(Query.SearchType.CacheCodes);
                mapLayout.setVisibility(View.GONE);
                cacheCodesLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Runs the same begin, mark, notify sequence as initialize. Observers of the image state,
         * this dialog among them while started, receive the change through update.
         */
        private void refreshMap(View v) {
            ImageState state = dialog.application.getSharingStore();
            state.beginChange();
            state.markLoaded();
            state.notifyChanged();
        }

        /**
         * Runs on its own thread, started from applyType, so deleting the thumbnail stays off the
         * UI thread.
         */
        private void refreshCaches() {
            dialog.query.deleteThumbnail();
        }

        /**
         * Checks that the chosen search type has its data and stores the code list. Does nothing
         * before this tab's view exists; when a check fails it switches to this tab and returns
         * false.
         */
        public boolean applyType() {
            // If the view was never built, this returns true and leaves the query's type data as
            // it was.
            if (pointRadiusRadio == null) {
                return true;
            }

            // A center or radius of 0 counts as no area chosen. For example, center 0 with radius
            // 500 fails, and the user is sent to this tab with an error.
            if (pointRadiusRadio.isChecked() && (dialog.query.getCenter() == 0 || dialog.query.getRadius() == 0)) {
                dialog.selectTab(1);
                ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.error_coordinate, R.string.label_query_copymap);
                return false;
            }

            // A viewport needs both corners non-zero.
            if (viewportRadio.isChecked() && (dialog.query.getLeftTop() == 0 || dialog.query.getRightBottom() == 0)) {
                dialog.selectTab(1);
                ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.error_coordinate, R.string.label_query_copymap);
                return false;
            }

            // The text is stored before the check, so a blank list is written into the query even
            // when the method returns false. Text of spaces only trims to length 0 and is
            // rejected.
            if (cacheCodesRadio.isChecked()) {
                dialog.query.setCacheCodes(cacheCodesInput.getText().toString());

                if (dialog.query.getCacheCodes().trim().length() == 0) {
                    dialog.selectTab(1);
                    cacheCodesInput.requestFocus();
                    ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.error_value, R.string.label_query_cachecodes);
                    return false;
                }

                // The thumbnail is deleted on a separate thread after a valid code list has been
                // stored.
                new Thread(() -> refreshCaches()).start();
            } else {
                // Types other than a code list clear any stored codes.
                dialog.query.setCacheCodes("");
            }

            return true;
        }

        /**
         * Called on a worker thread. A thumbnail is fetched only if the query has both viewport
         * corners or both center and radius set. Otherwise nothing happens and the image keeps
         * what it showed. The bitmap is handed to showMap through runOnUiThread, because views may
         * be touched only on the UI thread.
         */
        private void loadMap() {
            if ((dialog.query.getLeftTop() != 0 && dialog.query.getRightBottom() != 0) || ((dialog.query.getCenter() != 0) && (dialog.query.getRadius() != 0))) {
                try {
                    android.graphics.Bitmap image = dialog.query.getThumbnail();
                    dialog.activity.runOnUiThread(() -> showMap(image));
                } catch (Throwable e) {
                    // Errors are reported only when editing an existing query. For a new query
                    // they are dropped.
                    if (!dialog.isNew) {
                        ErrorReporter.showThrowable(getActivity(), getView(), e);
                    }
                }
            }
        }

        /**
         * A point-radius thumbnail is drawn as a circle through a rounded drawable. A viewport
         * thumbnail is shown as the plain bitmap.
         */
        private void showMap(android.graphics.Bitmap image) {
            if (dialog.query.getSearchType() == Query.SearchType.PointRadius) {
                RoundedBitmapDrawable img = RoundedBitmapDrawableFactory.create(getResources(), image);
                img.setCircular(true);
                mapImage.setImageDrawable(img);
            } else {
                mapImage.setImageBitmap(image);
            }
        }
    }

    // =========================================================================
    // Inner classes - Tab Fragment 3 (Filters)
    // =========================================================================

    /**
     * Tab 3 of query edit dialog: Filter Settings.
     */
    public static class TabFragment3 extends Fragment {

        /**
         * Owning dialog, whose query this tab edits directly from the published-date handlers as
         * well as in saveFilters.
         */
        private final QueryEditDialog dialog;

        private RadioButton archivedYesRadio;
        private RadioButton archivedNoRadio;
        private RadioButton archivedIgnoreRadio;
        private RadioButton availableYesRadio;
        private RadioButton availableNoRadio;
        private RadioButton availableIgnoreRadio;
        private RadioButton premiumYesRadio;
        private RadioButton premiumNoRadio;
        private RadioButton premiumIgnoreRadio;
        private CheckBox publishedDateBox;
        private RadioGroup publishedDateGroup;
        private RadioButton lastRunRadio;
        private RadioButton betweenDatesRadio;
        private TableRow betweenDatesHeaderRow;
        private TableRow betweenDatesButtonRow;
        private Button dateFromButton;
        private Button dateToButton;
        private CheckBox cacheTypeBox;
        private ViewGroup cacheTypeLayout;
        private CheckBox containerSizeBox;
        private ViewGroup containerSizeLayout;
        private CheckBox terrainBox;
        private ViewGroup terrainLayout;
        private CheckBox difficultyBox;
        private ViewGroup difficultyLayout;
        private CheckBox trackableCountBox;
        private ViewGroup trackableCountTable;
        private EditText trackableMinInput;
        private EditText trackableMaxInput;
        private CheckBox favoritePointsBox;
        private ViewGroup favoritePointsTable;
        private EditText favoritePointsMinInput;
        private EditText favoritePointsMaxInput;
        private CheckBox notFoundByUsersBox;
        private ViewGroup notFoundByUsersTable;
        private EditText notFoundByUsersInput;
        private CheckBox hiddenByUsersBox;
        private ViewGroup hiddenByUsersTable;
        private EditText hiddenByUsersInput;
        private CheckBox notHiddenByUsersBox;
        private ViewGroup notHiddenByUsersTable;
        private EditText notHiddenByUsersInput;

        // The fragment manager needs a no-argument constructor to recreate the tab.
        public TabFragment3() {
            this(null);
        }

        public TabFragment3(QueryEditDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Writes the filter inputs into the query section by section. Does nothing before this
         * tab's view exists. A failed check switches to the filters tab and returns false, leaving
         * later sections unchanged.
         */
        public boolean saveFilters() {
            // archivedIgnoreRadio stays null until onCreateView has run. Before that, the filters
            // are left as the query held them.
            if (archivedIgnoreRadio == null) {
                return true;
            }

            // Each three-way filter is encoded as 0 for ignore, 1 for yes and 2 for no, the same
            // codes onCreateView switches on. With none of the three checked, the value falls
            // through to 0.
            dialog.query.setArchived(archivedIgnoreRadio.isChecked() ? 0 : (archivedYesRadio.isChecked() ? 1 : (archivedNoRadio.isChecked() ? 2 : 0)));
            dialog.query.setAvailable(availableIgnoreRadio.isChecked() ? 0 : (availableYesRadio.isChecked() ? 1 : (availableNoRadio.isChecked() ? 2 : 0)));
            dialog.query.setPremium(premiumIgnoreRadio.isChecked() ? 0 : (premiumYesRadio.isChecked() ? 1 : (premiumNoRadio.isChecked() ? 2 : 0)));

            // With the box off, both published modes are cleared. With it on, the two radios give
            // the modes, and at most one of them is checked.
            if (publishedDateBox.isChecked()) {
                dialog.query.setPublishedLastRun(lastRunRadio.isChecked());
                dialog.query.setPublishedBetween(betweenDatesRadio.isChecked());
            } else {
                dialog.query.setPublishedLastRun(false);
                dialog.query.setPublishedBetween(false);
            }

            // Each list is cleared before boxes are read again, so a box the user unchecked drops
            // out. A section whose box is off ends up empty.
            dialog.query.clearCacheTypes();

            if (cacheTypeBox.isChecked()) {
                for (int i = 0; i < cacheTypeLayout.getChildCount(); i++) {
                    // The casts rely on onCreateView having filled the layout with one CheckBox
                    // per CacheType, each tagged with its type.
                    CheckBox box = (CheckBox) cacheTypeLayout.getChildAt(i);
                    if (box.isChecked()) {
                        CacheType type = (CacheType) box.getTag();
                        dialog.query.addCacheType(type);
                    }
                }
            }

            // Size boxes carry an Integer size code as their tag, set in onCreateView.
            dialog.query.clearSize();

            if (containerSizeBox.isChecked()) {
                for (int i = 0; i < containerSizeLayout.getChildCount(); i++) {
                    CheckBox box = (CheckBox) containerSizeLayout.getChildAt(i);
                    if (box.isChecked()) {
                        dialog.query.addSize((Integer) box.getTag());
                    }
                }
            }

            // Terrain and difficulty boxes carry Double ratings from 1.0 to 5.0 as their tags, set
            // in onCreateView.
            dialog.query.clearTerrain();

            if (terrainBox.isChecked()) {
                for (int i = 0; i < terrainLayout.getChildCount(); i++) {
                    CheckBox box = (CheckBox) terrainLayout.getChildAt(i);
                    if (box.isChecked()) {
                        dialog.query.addTerrain((Double) box.getTag());
                    }
                }
            }

            dialog.query.clearDifficulty();

            if (difficultyBox.isChecked()) {
                for (int i = 0; i < difficultyLayout.getChildCount(); i++) {
                    CheckBox box = (CheckBox) difficultyLayout.getChildAt(i);
                    if (box.isChecked()) {
                        dialog.query.addDifficulty((Double) box.getTag());
                    }
                }
            }

            // Both bounds are parsed and stored before they are compared. Min 5 with max 2 is
            // rejected, but both numbers stay in the query. An empty field throws
            // NumberFormatException and takes the same error path.
            if (trackableCountBox.isChecked()) {
                try {
                    dialog.query.setMinTrackables(Integer.parseInt(trackableMinInput.getText().toString()));
                    dialog.query.setMaxTrackables(Integer.parseInt(trackableMaxInput.getText().toString()));
                    if (dialog.query.getMinTrackables() > dialog.query.getMaxTrackables()) {
                        dialog.selectTab(2);
                        trackableMinInput.requestFocus();
                        ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.error_value, R.string.label_query_filter_trackable_count);
                        return false;
                    }
                } catch (Exception e) {
                    dialog.selectTab(2);
                    trackableMinInput.requestFocus();
                    ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.error_value, R.string.label_query_filter_trackable_count);
                    return false;
                }
            } else {
                dialog.query.setMinTrackables(0);
                dialog.query.setMaxTrackables(0);
            }

            // Favorite points are checked only for numbers that parse. No ordering of min and max
            // is tested here.
            if (favoritePointsBox.isChecked()) {
                try {
                    dialog.query.setMinFavPoints(Integer.parseInt(favoritePointsMinInput.getText().toString()));
                    dialog.query.setMaxFavPoints(Integer.parseInt(favoritePointsMaxInput.getText().toString()));
                } catch (Exception e) {
                    dialog.selectTab(2);
                    favoritePointsMinInput.requestFocus();
                    ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.error_value, R.string.label_query_filter_favorite_points);
                    return false;
                }
            } else {
                dialog.query.setMinFavPoints(0);
                dialog.query.setMaxFavPoints(0);
            }

            // Each user filter stores the raw text first and then rejects it if trim leaves
            // nothing. A box that is off stores an empty string, which onCreateView reads back as
            // off.
            if (notFoundByUsersBox.isChecked()) {
                dialog.query.setNotFoundByUser(notFoundByUsersInput.getText().toString());
                if (dialog.query.getNotFoundByUser().trim().length() == 0) {
                    dialog.selectTab(2);
                    notFoundByUsersInput.requestFocus();
                    ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.label_query_filter_notfoundbyusers, R.string.error_value);
                    return false;
                }
            } else {
                dialog.query.setNotFoundByUser("");
            }

            if (hiddenByUsersBox.isChecked()) {
                dialog.query.setHiddenByUser(hiddenByUsersInput.getText().toString());
                if (dialog.query.getHiddenByUser().trim().length() == 0) {
                    dialog.selectTab(2);
                    hiddenByUsersInput.requestFocus();
                    ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.label_query_filter_hiddenbyusers, R.string.error_value);
                    return false;
                }
            } else {
                dialog.query.setHiddenByUser("");
            }

            if (notHiddenByUsersBox.isChecked()) {
                dialog.query.setNotHiddenByUser(notHiddenByUsersInput.getText().toString());
                if (dialog.query.getNotHiddenByUser().trim().length() == 0) {
                    dialog.selectTab(2);
                    notHiddenByUsersInput.requestFocus();
                    ErrorReporter.showErrorWithTitle(getActivity(), getView(), R.string.label_query_filter_nothiddenbyusers, R.string.error_value);
                    return false;
                }
            } else {
                dialog.query.setNotHiddenByUser("");
            }

            // Runs only when every section above has passed, on each successful pass.
            dialog.query.clearBookmarks();

            return true;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the pager attaches the returned view itself.
            View view = inflater.inflate(R.layout.query_edit_dialog_tab3, container, false);

            // The three groups reuse the same ids for yes, no and ignore, so each lookup goes
            // through its own parent layout to find the right button.
            ViewGroup archivedLayout = (ViewGroup) view.findViewById(R.id.linear_archived);
            archivedYesRadio = (RadioButton) archivedLayout.findViewById(R.id.radiobutton_yes);
            archivedNoRadio = (RadioButton) archivedLayout.findViewById(R.id.radiobutton_no);
            archivedIgnoreRadio = (RadioButton) archivedLayout.findViewById(R.id.radiobutton_ignore);

            ViewGroup availableLayout = (ViewGroup) view.findViewById(R.id.linear_available);
            availableYesRadio = (RadioButton) availableLayout.findViewById(R.id.radiobutton_yes);
            availableNoRadio = (RadioButton) availableLayout.findViewById(R.id.radiobutton_no);
            availableIgnoreRadio = (RadioButton) availableLayout.findViewById(R.id.radiobutton_ignore);

            ViewGroup premiumLayout = (ViewGroup) view.findViewById(R.id.linear_premium);
            premiumYesRadio = (RadioButton) premiumLayout.findViewById(R.id.radiobutton_yes);
            premiumNoRadio = (RadioButton) premiumLayout.findViewById(R.id.radiobutton_no);
            premiumIgnoreRadio = (RadioButton) premiumLayout.findViewById(R.id.radiobutton_ignore);

            // A stored value outside 0 to 2 leaves all three buttons as the layout set them.
            switch (dialog.query.getArchived()) {
                case 0:
                    archivedIgnoreRadio.setChecked(true);
                    break;
                case 1:
                    archivedYesRadio.setChecked(true);
                    break;
                case 2:
                    archivedNoRadio.setChecked(true);
                    break;
            }

            switch (dialog.query.getAvailable()) {
                case 0:
                    availableIgnoreRadio.setChecked(true);
                    break;
                case 1:
                    availableYesRadio.setChecked(true);
                    break;
                case 2:
                    availableNoRadio.setChecked(true);
                    break;
            }

            switch (dialog.query.getPremium()) {
                case 0:
                    premiumIgnoreRadio.setChecked(true);
                    break;
                case 1:
                    premiumYesRadio.setChecked(true);
                    break;
                case 2:
                    premiumNoRadio.setChecked(true);
                    break;
            }

            publishedDateBox = (CheckBox) view.findViewById(R.id.checkbox_published_date);
            publishedDateGroup = (RadioGroup) view.findViewById(R.id.radiogroup_published_date);
            betweenDatesHeaderRow = (TableRow) view.findViewById(R.id.tablerow_between_dates_headers);
            betweenDatesButtonRow = (TableRow) view.findViewById(R.id.tablerow_between_dates_buttons);
            lastRunRadio = (RadioButton) view.findViewById(R.id.radiobutton_from_last_run);
            betweenDatesRadio = (RadioButton) view.findViewById(R.id.radiobutton_between_dates);
            dateFromButton = (Button) view.findViewById(R.id.button_date_from);
            dateToButton = (Button) view.findViewById(R.id.button_date_to);

            // Listeners are attached before the stored state is applied, so the setChecked calls
            // below may run them.
            publishedDateBox.setOnCheckedChangeListener((v, checked) -> onPublishedToggled(v, checked));
            lastRunRadio.setOnCheckedChangeListener((v, checked) -> onLastRunToggled(v, checked));
            betweenDatesRadio.setOnCheckedChangeListener((v, checked) -> setBetweenDatesMode(v, checked));
            dateFromButton.setOnClickListener(v -> pickFromDate(v));
            dateToButton.setOnClickListener(v -> pickToDate(v));

            boolean lastRun = dialog.query.isPublishedLastRun();
            boolean between = dialog.query.isPublishedBetween();

            // The published section counts as on when either mode is stored.
            publishedDateBox.setChecked(lastRun || between);
            publishedDateGroup.setVisibility(lastRun || between ? View.VISIBLE : View.GONE);

            // When neither mode is stored, lastRun defaults to true so the radio group has a
            // selection if the user turns the section on. The query itself is not changed here.
            if (!lastRun && !between) {
                lastRun = true;
            }

            betweenDatesHeaderRow.setVisibility(between ? View.VISIBLE : View.GONE);
            betweenDatesButtonRow.setVisibility(between ? View.VISIBLE : View.GONE);

            // A change of state here runs the listeners attached above. They set row visibility,
            // and for the between radio they also write the mode back into the query.
            lastRunRadio.setChecked(lastRun);
            betweenDatesRadio.setChecked(between);

            // Both dates are kept in the query as millisecond times and shown through
            // DateUtils.formatDate.
            dateFromButton.setText(DateUtils.formatDate(dialog.query.getPublishedFrom()));
            dateToButton.setText(DateUtils.formatDate(dialog.query.getPublishedTo()));

            cacheTypeBox = (CheckBox) view.findViewById(R.id.checkbox_cachetype);
            cacheTypeBox.setOnCheckedChangeListener((v, checked) -> setCacheTypeVisible(v, checked));
            cacheTypeLayout = (ViewGroup) view.findViewById(R.id.layout_cachetype2);

            // Used only to decide which boxes start checked and whether the section is shown.
            ArrayList<CacheType> types = dialog.query.getCacheTypes();

            // Drops any children the layout declares, so the section holds exactly one box per
            // CacheType, the shape saveFilters casts.
            cacheTypeLayout.removeAllViews();

            int count = 0;

            // count is how many stored types matched a box. For example, two stored types give
            // count 2, so the section starts checked and visible.
            for (CacheType type : CacheType.values()) {
                CheckBox box = new CheckBox(getContext());
                box.setTag(type);
                box.setText(type.getName());

                if (types.contains(type)) {
                    count++;
                    box.setChecked(true);
                }

                cacheTypeLayout.addView(box);
            }

            cacheTypeBox.setChecked(count > 0);
            cacheTypeLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

            containerSizeBox = (CheckBox) view.findViewById(R.id.checkbox_containersize);
            containerSizeLayout = (ViewGroup) view.findViewById(R.id.layout_containersize2);
            containerSizeBox.setOnCheckedChangeListener((v, checked) -> setContainerSizeVisible(v, checked));

            // Drops any children the layout declares, so the section holds exactly one tagged box
            // per CacheSize.
            containerSizeLayout.removeAllViews();

            for (CacheSize size : CacheSize.values()) {
                CheckBox box = new CheckBox(getContext());
                // The tag is the size's integer code, which saveFilters passes back to addSize.
                box.setTag(size.getCode());
                box.setText(size.getName());
                box.setChecked(dialog.query.hasSize(size.getCode()));
                containerSizeLayout.addView(box);
            }

            containerSizeBox.setChecked(dialog.query.hasAnySize());
            containerSizeLayout.setVisibility(dialog.query.hasAnySize() ? View.VISIBLE : View.GONE);

            terrainBox = (CheckBox) view.findViewById(R.id.checkbox_terrain);
            terrainBox.setOnCheckedChangeListener((v, checked) -> setTerrainVisible(v, checked));
            terrainLayout = (ViewGroup) view.findViewById(R.id.linear_terrain2);

            // The loop makes nine boxes: 1.0, 1.5, and so on up to 5.0. Steps of 0.5 are exact in
            // binary floating point, so i reaches exactly 5.0 and each tag equals its rating for
            // hasTerrain and addTerrain.
            for (double i = 1; i <= 5; i += 0.5) {
                CheckBox box = new CheckBox(getContext());
                box.setTag(i);
                box.setText(String.valueOf(i));
                box.setChecked(dialog.query.hasTerrain(i));
                terrainLayout.addView(box);
            }

            terrainBox.setChecked(dialog.query.hasAnyTerrain());
            terrainLayout.setVisibility(dialog.query.hasAnyTerrain() ? View.VISIBLE : View.GONE);

            difficultyBox = (CheckBox) view.findViewById(R.id.checkbox_difficulty);
            difficultyBox.setOnCheckedChangeListener((v, checked) -> setDifficultyVisible(v, checked));
            difficultyLayout = (ViewGroup) view.findViewById(R.id.linear_difficulty2);

            // Same nine ratings as terrain, from 1.0 to 5.0 in steps of 0.5.
            for (double i = 1; i <= 5; i += 0.5) {
                CheckBox box = new CheckBox(getContext());
                box.setTag(i);
                box.setText(String.valueOf(i));
                box.setChecked(dialog.query.hasDifficulty(i));
                difficultyLayout.addView(box);
            }

            difficultyBox.setChecked(dialog.query.hasAnyDifficulty());
            difficultyLayout.setVisibility(dialog.query.hasAnyDifficulty() ? View.VISIBLE : View.GONE);

            trackableCountBox = (CheckBox) view.findViewById(R.id.checkbox_trackable_count);
            trackableCountBox.setOnCheckedChangeListener((v, checked) -> setTrackableCountVisible(v, checked));
            trackableCountTable = (ViewGroup) view.findViewById(R.id.table_trackable_count);
            trackableMinInput = (EditText) view.findViewById(R.id.edit_query_trackable_count_min);
            trackableMaxInput = (EditText) view.findViewById(R.id.edit_query_trackable_count_max);

            int minValue = dialog.query.getMinTrackables();
            int maxValue = dialog.query.getMaxTrackables();

            // The range counts as set only when both bounds are positive. For example, min 0 with
            // max 3 leaves the box off and both fields empty.
            if (minValue > 0 && maxValue > 0) {
                trackableCountBox.setChecked(true);
                trackableCountTable.setVisibility(View.VISIBLE);
                trackableMinInput.setText(String.valueOf(minValue));
                trackableMaxInput.setText(String.valueOf(maxValue));
            } else {
                trackableCountBox.setChecked(false);
                trackableCountTable.setVisibility(View.GONE);
            }

            favoritePointsBox = (CheckBox) view.findViewById(R.id.checkbox_favorite_points);
            favoritePointsBox.setOnCheckedChangeListener((v, checked) -> setFavoritePointsVisible(v, checked));
            favoritePointsTable = (ViewGroup) view.findViewById(R.id.table_favorite_points);
            favoritePointsMinInput = (EditText) view.findViewById(R.id.edit_query_favorite_points_min);
            favoritePointsMaxInput = (EditText) view.findViewById(R.id.edit_query_favorite_points_max);

            int minFav = dialog.query.getMinFavPoints();
            int maxFav = dialog.query.getMaxFavPoints();

            // Favorite points count as set when the minimum alone is positive. The maximum is
            // shown as stored, even when it is 0.
            if (minFav > 0) {
                favoritePointsBox.setChecked(true);
                favoritePointsTable.setVisibility(View.VISIBLE);
                favoritePointsMinInput.setText(String.valueOf(minFav));
                favoritePointsMaxInput.setText(String.valueOf(maxFav));
            } else {
                favoritePointsBox.setChecked(false);
                favoritePointsTable.setVisibility(View.GONE);
            }

            notFoundByUsersBox = (CheckBox) view.findViewById(R.id.checkbox_notfoundbyusers);
            notFoundByUsersBox.setOnCheckedChangeListener((v, checked) -> setNotFoundByUsersVisible(v, checked));
            notFoundByUsersTable = (ViewGroup) view.findViewById(R.id.layout_notfoundbyusers2);
            notFoundByUsersInput = (EditText) view.findViewById(R.id.edit_query_notfoundbyusers);

            // A null or empty name turns the filter off. The field is filled either way, and
            // setText with null gives an empty field.
            String value = dialog.query.getNotFoundByUser();
            if (value == null || value.length() == 0) {
                notFoundByUsersBox.setChecked(false);
                notFoundByUsersTable.setVisibility(View.GONE);
            } else {
                notFoundByUsersBox.setChecked(true);
                notFoundByUsersTable.setVisibility(View.VISIBLE);
            }
            notFoundByUsersInput.setText(value);

            hiddenByUsersBox = (CheckBox) view.findViewById(R.id.checkbox_hiddenbyusers);
            hiddenByUsersBox.setOnCheckedChangeListener((v, checked) -> setHiddenByUsersVisible(v, checked));
            hiddenByUsersTable = (ViewGroup) view.findViewById(R.id.layout_hiddenbyusers2);
            hiddenByUsersInput = (EditText) view.findViewById(R.id.edit_query_hiddenbyusers);

            value = dialog.query.getHiddenByUser();
            if (value == null || value.length() == 0) {
                hiddenByUsersBox.setChecked(false);
                hiddenByUsersTable.setVisibility(View.GONE);
            } else {
                hiddenByUsersBox.setChecked(true);
                hiddenByUsersTable.setVisibility(View.VISIBLE);
            }
            hiddenByUsersInput.setText(value);

            notHiddenByUsersBox = (CheckBox) view.findViewById(R.id.checkbox_nothiddenbyusers);
            notHiddenByUsersBox.setOnCheckedChangeListener((v, checked) -> setNotHiddenByUsersVisible(v, checked));
            notHiddenByUsersTable = (ViewGroup) view.findViewById(R.id.layout_nothiddenbyusers2);
            notHiddenByUsersInput = (EditText) view.findViewById(R.id.edit_query_nothiddenbyusers);

            value = dialog.query.getNotHiddenByUser();
            if (value == null || value.length() == 0) {
                notHiddenByUsersBox.setChecked(false);
                notHiddenByUsersTable.setVisibility(View.GONE);
            } else {
                notHiddenByUsersBox.setChecked(true);
                notHiddenByUsersTable.setVisibility(View.VISIBLE);
            }
            notHiddenByUsersInput.setText(value);

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Requests a fresh layout pass each time the tab becomes active in the pager.
            getView().requestLayout();
        }

        /**
         * The date rows follow the between flag stored in the query, which setBetweenDatesMode
         * writes whenever the radio changes.
         */
        private void onPublishedToggled(CompoundButton buttonView, boolean isChecked) {
            publishedDateGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            betweenDatesHeaderRow.setVisibility(isChecked && dialog.query.isPublishedBetween() ? View.VISIBLE : View.GONE);
            betweenDatesButtonRow.setVisibility(isChecked && dialog.query.isPublishedBetween() ? View.VISIBLE : View.GONE);
        }

        /**
         * Checking last run hides the date rows. Unchecking it shows them.
         */
        private void onLastRunToggled(CompoundButton buttonView, boolean isChecked) {
            betweenDatesHeaderRow.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            betweenDatesButtonRow.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        }

        /**
         * Writes both published flags at once as opposites, so the query holds exactly one mode
         * whenever this radio changes.
         */
        private void setBetweenDatesMode(CompoundButton buttonView, boolean isChecked) {
            dialog.query.setPublishedLastRun(!isChecked);
            dialog.query.setPublishedBetween(isChecked);
            betweenDatesHeaderRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            betweenDatesButtonRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        /**
         * The picker opens on the stored start date, or on today when none is stored (zero or
         * less). It returns immediately without a context.
         */
        private void pickFromDate(View v) {
            if (getContext() == null) {
                return;
            }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dialog.query.getPublishedFrom() > 0 ? dialog.query.getPublishedFrom() : System.currentTimeMillis());

            // Calendar months start at 0, which is also what DatePickerDialog expects, so the
            // month passes through unchanged.
            DatePickerDialog picker = new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> onFromDateSet(view, year, month, dayOfMonth), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

            picker.show();
        }

        /**
         * Same as pickFromDate, for the end date.
         */
        private void pickToDate(View v) {
            if (getContext() == null) {
                return;
            }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dialog.query.getPublishedTo() > 0 ? dialog.query.getPublishedTo() : System.currentTimeMillis());

            DatePickerDialog picker = new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> onToDateSet(view, year, month, dayOfMonth), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

            picker.show();
        }

        /**
         * Calendar.getInstance holds the current time, and set changes only year, month and day.
         * The stored millis therefore carry the clock time of the moment the date was picked.
         */
        private void onFromDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, dayOfMonth);

            dialog.query.setPublishedFrom(cal.getTimeInMillis());

            dateFromButton.setText(DateUtils.formatDate(dialog.query.getPublishedFrom()));
        }

        /**
         * Same as onFromDateSet, for the end date. The button text is refreshed from the stored
         * value.
         */
        private void onToDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, dayOfMonth);

            dialog.query.setPublishedTo(cal.getTimeInMillis());

            dateToButton.setText(DateUtils.formatDate(dialog.query.getPublishedTo()));
        }

        /**
         * These section toggles change only visibility. saveFilters reads the section checkboxes
         * themselves.
         */
        private void setCacheTypeVisible(CompoundButton v, boolean isChecked) {
            cacheTypeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        private void setContainerSizeVisible(CompoundButton v, boolean isChecked) {
            containerSizeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        private void setTerrainVisible(CompoundButton v, boolean isChecked) {
            terrainLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        private void setDifficultyVisible(CompoundButton v, boolean isChecked) {
            difficultyLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        private void setTrackableCountVisible(CompoundButton v, boolean isChecked) {
            trackableCountTable.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        private void setFavoritePointsVisible(CompoundButton v, boolean isChecked) {
            favoritePointsTable.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        private void setNotFoundByUsersVisible(CompoundButton v, boolean isChecked) {
            notFoundByUsersTable.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        private void setHiddenByUsersVisible(CompoundButton v, boolean isChecked) {
            hiddenByUsersTable.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        private void setNotHiddenByUsersVisible(CompoundButton v, boolean isChecked) {
            notHiddenByUsersTable.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    }

    // =========================================================================
    // QueryEditDialog main methods
    // =========================================================================

    /**
     * The view pager.
     */
    private ViewPager2 viewPager;

    /**
     * All three tabs are created in onCreateView and given to the pager as the same instances, so
     * runOrSave reads the fragments the user sees.
     */
    private TabFragment1 generalTab;
    private TabFragment2 typeTab;
    private TabFragment3 filterTab;

    /**
     * Copies the tabs' inputs into the query in tab order, then either asks whether to run or
     * saves in the background. A tab whose check fails stops both.
     */
    private void runOrSave(boolean run) {
        // The tabs are called left to right and the chain stops at the first false. If the type
        // check fails, saveFilters is not called, but the general tab's values are already in the
        // query.
        if (!generalTab.save(run) || !typeTab.applyType() || !filterTab.saveFilters()) {
            return;
        }

        if (run) {
            // Both the confirmation and the service need a context, so a detached dialog does
            // nothing.
            if (getContext() == null) {
                return;
            }

            StyledAlertDialogBuilder alert = new StyledAlertDialogBuilder(getContext());

            alert.setIcon(R.drawable.icon_query);
            alert.setTitle(query.getName());
            alert.setMessage(R.string.label_query_confirm_run);
            // The alert cannot be dismissed by back or outside touch. OK goes to confirmRun, and
            // Cancel closes only the alert.
            alert.setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, which) -> confirmRun(dialog, which));
            alert.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());

            alert.show();
        } else {
            // The save task gets the activity and query. It writes to the database off the UI
            // thread and dismisses the dialog afterwards.
            new SaveQueryTask(this).execute(getActivity(), query);
        }
    }

    /**
     * If the application reports the query as blocked, this returns and the dialog stays open.
     * Without a service the dialog still closes, but no query is started.
     */
    private void confirmRun(DialogInterface dialog, int which) {
        if (application.isQueryBlocked(getActivity())) {
            return;
        }

        MainService service = getService();
        if (service != null) {
            service.startQuery(query);
        }
        dismiss();
    }

    /**
     * Holds the dialog through a WeakReference, so the task does not keep it reachable. Each step
     * checks the reference and does nothing if it has been cleared.
     */
    private static class SaveQueryTask extends BackgroundTask<Query, Integer, Integer> {
        private final WeakReference<QueryEditDialog> dialogRef;

        SaveQueryTask(QueryEditDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Query... arg0) {
            // A cleared reference means no save is done at all.
            QueryEditDialog dialog = dialogRef.get();
            if (dialog == null) return 0;

            try {
                // Failures are passed to ErrorReporter, and the method returns 0 either way.
                dialog.query.save(dialog.database);
            } catch (Exception e) {
                ErrorReporter.reportException(dialog.activity, dialog.application, e);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer unused) {
            QueryEditDialog dialog = dialogRef.get();
            if (dialog == null) return;

            // beginChange, the record call and notifyChanged run in that order, so observers are
            // notified once about the inserted or updated query id.
            ChangeTracker changeTracker = dialog.application.getFriendStore();
            changeTracker.beginChange();

            if (dialog.isNew) {
                changeTracker.recordInsert(dialog.query.getQueryId());
            } else {
                changeTracker.recordUpdate(dialog.query.getQueryId());
            }

            changeTracker.notifyChanged();

            // The service is told to reload polling only when the interval differs from the one
            // captured in initialize. For example, an existing query moved from 60 to 120 sends
            // poll_changed. A new query starts from 0, so any non-zero interval sends it.
            if (dialog.query.getRunInterval() != dialog.previousFrequency && dialog.getContext() != null) {
                Intent intent = new Intent(dialog.getContext().getApplicationContext(), MainService.class);
                intent.putExtra("action", "poll_changed");
                dialog.getContext().startService(intent);
            }

            // Dismiss comes first. The battery check below uses the activity, not the dialog's
            // views.
            dialog.dismiss();

            // The battery check is offered only for queries with an interval above 0, and only
            // while query polling is switched on in the settings.
            if (dialog.query.getRunInterval() > 0 && dialog.settings.isQueryPoll()) {
                dialog.activity.checkBatteryOptimization();
            }
        }
    }

    /**
     * Index 0 is general, 1 is type and 2 is filters. The tab checks call this to bring the tab
     * with the failing input into view.
     */
    private void selectTab(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * Runs only from the OK button of the delete confirmation in onClick.
     */
    private void confirmDelete(DialogInterface dialog, int which) {
        new DeleteQueryTask(this).execute(getActivity(), query);
    }

    /**
     * Mirrors SaveQueryTask: the dialog is held weakly, the delete runs in the background and the
     * tracker is updated afterwards.
     */
    private static class DeleteQueryTask extends BackgroundTask<Query, Integer, Integer> {
        private final WeakReference<QueryEditDialog> dialogRef;

        DeleteQueryTask(QueryEditDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Query... arg0) {
            QueryEditDialog dialog = dialogRef.get();
            if (dialog == null) return 0;

            try {
                // Failures are passed to ErrorReporter, and the method returns 0 either way.
                dialog.query.delete2(dialog.database);
            } catch (Exception e) {
                ErrorReporter.reportException(dialog.activity, dialog.application, e);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer unused) {
            QueryEditDialog dialog = dialogRef.get();
            if (dialog == null) return;

            ChangeTracker changeTracker = dialog.application.getFriendStore();
            changeTracker.beginChange();
            // Records the query id as deleted between beginChange and notifyChanged, then closes
            // the dialog.
            changeTracker.recordDelete(dialog.query.getQueryId());
            changeTracker.notifyChanged();

            dialog.dismiss();
        }
    }

    /**
     * Runs on the worker thread started in applyMapState. It stores the thumbnail and then calls
     * loadMap directly, which posts the display back to the UI thread.
     */
    private void setMapBitmap(android.graphics.Bitmap image) {
        try {
            query.setThumbnail(image);

            typeTab.loadMap();
        } catch (Exception e) {
            ErrorReporter.reportExceptionSimple(activity, e);
        }
    }

    /**
     * Runs on the UI thread from update. When the state reports done, an error dialog is shown and
     * nothing is copied. Otherwise, if a bitmap is present, the query's radius, center and corners
     * are set from the state. The position is cast to int, so 1500.9 becomes 1500. With no bitmap,
     * nothing happens.
     */
    private void applyMapState(ImageState state) {
        if (state.isDone()) {
            ErrorDialog.showErrorRes(activity, R.string.label_query_copymap, R.string.error_map_notready);
        } else if (state.getBitmap() != null) {
            query.setRadius((int) state.getPosition());
            query.setCenter(state.getDuration());
            query.setLeftTop(state.getStartTime());
            query.setRightBottom(state.getEndTime());

            final android.graphics.Bitmap bitmap = state.getBitmap();

            // Storing the thumbnail runs on its own thread, off the UI thread.
            new Thread(() -> {
                setMapBitmap(bitmap);
            }).start();
        }
    }

    /**
     * Initialize this dialog.
     *
     * @param activity
     *            Parent activity.
     * @param queryData
     *            The query, or null for a new one.
     * @param isNewQuery
     *            Is this a new query?
     * @param getInitialMap
     *            Refresh the map state after showing.
     */
    public void initialize(MainActivity activity, Query queryData, boolean isNewQuery, boolean getInitialMap) {
        // A null query is replaced by an empty new Query, so the tabs always have an object to
        // read.
        if (queryData == null) {
            query = new Query();
        } else {
            query = queryData;
        }
        isNew = isNewQuery;

        // A new or null query starts from 0, so the save task treats any non-zero interval as a
        // change and notifies the service.
        if (isNewQuery || queryData == null) {
            previousFrequency = 0;
        } else {
            previousFrequency = query.getRunInterval();
        }

        // Shown only after the fields are set, because every tab reads them as its view is built.
        show2(activity);

        // Runs the same begin, mark, notify sequence as the map button in the type tab.
        if (getInitialMap) {
            ImageState mapState = application.getSharingStore();
            mapState.beginChange();
            mapState.markLoaded();
            mapState.notifyChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the four buttons registered in onStart. Run and save share runOrSave, and
        // only the flag differs.
        int id = v.getId();

        if (id == R.id.button_run) {
            runOrSave(true);
        } else if (id == R.id.button_save) {
            runOrSave(false);
        } else if (id == R.id.button_delete) {
            // The delete confirmation needs a context, so a detached dialog ignores the click.
            if (getContext() == null) {
                return;
            }

            StyledAlertDialogBuilder alert = new StyledAlertDialogBuilder(getContext());

            alert.setIcon(R.drawable.icon_query);
            alert.setTitle(query.getName());
            alert.setMessage(R.string.label_query_confirm_delete);
            alert.setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, which) -> confirmDelete(dialog, which));
            alert.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());

            alert.show();
        } else if (id == R.id.button_cancel) {
            // Closes without reading the tabs. Changes the radio handlers already made to the
            // query object stay in it.
            dismiss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the dialog icon and title, then builds the three tabs around this dialog.
        View view = inflater.inflate(R.layout.query_edit_dialog, container, false);
        setIconAndTitleRes(R.drawable.icon_query, R.string.label_query_dialog_title);

        generalTab = new TabFragment1(this);
        typeTab = new TabFragment2(this);
        filterTab = new TabFragment3(this);

        // The adapter is built on the hosting activity, and each tab is added once in display
        // order.
        QueryPagerAdapter pagerAdapter = new QueryPagerAdapter(getActivity());
        pagerAdapter.addFragment(generalTab);
        pagerAdapter.addFragment(typeTab);
        pagerAdapter.addFragment(filterTab);

        viewPager = view.findViewById(R.id.view_pager);
        // The pager shows the tabs through the adapter, and the tab strip is linked to it in
        // onStart.
        viewPager.setAdapter(pagerAdapter);

        return view;
    }

    @Override
    public void onDestroy() {
        // Removes the observer added in onStart, so image state changes no longer reach a
        // destroyed dialog.
        application.getSharingStore().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        View v = getView();

        TabLayout tabLayout = v.findViewById(R.id.tab_layout);

        // The mediator links the tab strip to the pager, with automatic refresh and smooth
        // scrolling both on. The positions map to the titles in the same order the tabs were
        // added.
        new TabLayoutMediator(tabLayout, viewPager, true, true, (tab, position) -> {
            switch (position) {
                case 0:
                    tab.setText(R.string.label_tab_query_general);
                    break;
                case 1:
                    tab.setText(R.string.label_tab_query_type);
                    break;
                case 2:
                    tab.setText(R.string.label_tab_query_search);
                    break;
            }
        }).attach();

        Button save = (Button) v.findViewById(R.id.button_save);
        Button run = (Button) v.findViewById(R.id.button_run);
        Button delete = (Button) v.findViewById(R.id.button_delete);
        Button cancel = (Button) v.findViewById(R.id.button_cancel);

        save.setOnClickListener(this);
        run.setOnClickListener(this);
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // A new query can be run but not deleted. An existing query can be deleted but its run
        // button is hidden.
        if (isNew) {
            delete.setVisibility(View.GONE);
        } else {
            run.setVisibility(View.GONE);
        }

        // From here on, changes to the shared image state call update until onDestroy removes this
        // observer.
        application.getSharingStore().addObserver(this);
    }

    @Override
    protected boolean useLargeWindow() {
        // Always asks the base dialog for the large window.
        return true;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Ignores notifications once the dialog is no longer attached to an activity. Other
        // observable types are ignored too.
        if (o == null || getActivity() == null) {
            return;
        }

        if (o instanceof ImageState) {
            final ImageState state = (ImageState) o;

            // notifyObservers may be called from any thread, so the state is applied on the UI
            // thread.
            activity.runOnUiThread(() -> applyMapState(state));
        }
    }
}
