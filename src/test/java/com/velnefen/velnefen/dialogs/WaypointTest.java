/*
 * Tests adding a user waypoint to an imported cache through the waypoint dialog, on its formula
 * page and its projection page. Each test imports a GPX resource, launches the main activity and
 * opens the dialog from the cache's details page. The tests then drive the dialog's views the way
 * a user would. The formula test also checks the stored waypoint, the query left with the service,
 * and the dialog reopened for editing. The projection test compares each computed point with what
 * GeoUtils gives for the same start, azimuth and metre distance.
 */
package com.velnefen.velnefen.dialogs;

import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Waypoint;
import app.cache.util.GeoUtils;
import app.garmerel.GpxImporter;
import app.garmerel.ImportStats;

import com.google.android.material.tabs.TabLayout;
import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Waypoints: a user waypoint of a cache made from the details page through the formula tab. */
@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

    /**
     * Searches only the activity's top-level fragments, not child fragments, and returns the first
     * one of the type, or null when none is attached yet; callers poll it inside waitFor.
     */
    public static <T extends Fragment> T findFragment(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * The GPX resource is copied to its own storage folder and imported before the activity is
     * built, so the cache list already holds the caches when the app starts.
     */
    public static ActivityController<MainActivity> launchWithGpx(String resource) throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        File dir = new File(MainApplication.storageDir, "test-import");
        dir.mkdirs();
        try (InputStream in = WaypointTest.class.getResourceAsStream(resource);
             FileOutputStream out = new FileOutputStream(new File(dir, new File(resource).getName()))) {
            in.transferTo(out);
        }
        // importFile is given the folder, not the file, so it reads whatever that folder holds.
        // The importing user name is passed to the importer.
        new GpxImporter(HostApplication.service.get(), app.getDatabase(), "Bob", System.currentTimeMillis(), new ImportStats())
                .importFile(dir.getPath(), false);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnefen.velnefen", MainActivity.class.getName());
        // setup() takes the activity through create, start and resume. The idle after it runs what
        // those steps posted to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens the details page of the cache and its "add waypoint" item: the waypoint dialog. */
    static WayPointEditDialog addWaypointFromDetails(MainActivity activity, Geocache cache) throws Exception {
        activity.getMainController().showCacheDetail(cache.getCacheId());
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.tab_details);
        // The details tab's host fragment shows the cache page as its child manager's primary
        // navigation fragment; its view is the WebView polled below.
        Fragment details = host.getChildFragmentManager().getPrimaryNavigationFragment();
        // The page shows once the cache has been loaded.
        waitFor(() -> details.getView() instanceof WebView && shadowOf((WebView) details.getView()).getLastLoadDataWithBaseURL() != null
                && shadowOf((WebView) details.getView()).getLastLoadDataWithBaseURL().data.contains(cache.getName()));
        // The menu item is handed straight to the details fragment rather than built through the
        // activity's options menu.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_details_add_waypoint));
        waitFor(() -> findFragment(activity, WayPointEditDialog.class) != null);
        // The dialog is looked up again after the wait because it is added asynchronously; null
        // here makes the caller's assertNotNull fail.
        return findFragment(activity, WayPointEditDialog.class);
    }

    @Test
    public void formulaWaypointOfACacheLandsAtTheComputedCoordinates() throws Exception {
        MainActivity activity = launchWithGpx("/gpx/two-caches.gpx").get();
        DatabaseWrapper db = activity.getDatabase();
        Geocache gate = Geocache.findByGcCode(db, "GC4D5E6");
        WayPointEditDialog dialog = addWaypointFromDetails(activity, gate);
        assertNotNull(dialog);
        View view = dialog.getView();

        ViewPager2 pager = view.findViewById(R.id.view_pager);
        // Page 1 is the formula page. Passing false skips the scroll animation, and the wait is
        // needed because ViewPager2 creates a page's views only when it is shown.
        pager.setCurrentItem(1, false);
        waitFor(() -> view.findViewById(R.id.edit_formula) != null);
        ((EditText) view.findViewById(R.id.edit_formula)).setText("N 52° 3A.B00 E 013° 2B.A45");
        // Parsing finds the letters A and B, one table row each, with the value field as the row's
        // second child; row 0 gets 1 and row 1 gets 5.
        view.findViewById(R.id.button_formula_parse).performClick();
        TableLayout variables = view.findViewById(R.id.table_variables);
        assertEquals(2, variables.getChildCount());
        ((EditText) ((TableRow) variables.getChildAt(0)).getChildAt(1)).setText("1");
        ((EditText) ((TableRow) variables.getChildAt(1)).getChildAt(1)).setText("5");
        // Calculate fills the coordinates from the formula and the values; the name below becomes
        // the waypoint's description, which is how the saved waypoint is found.
        view.findViewById(R.id.button_formula_calculate).performClick();
        ((EditText) view.findViewById(R.id.edit_name)).setText("Final");
        // The icon picker shows a tab with its icon per icon folder; a tapped icon is taken
        view.findViewById(R.id.button_icon).performClick();
        waitFor(() -> findFragment(activity, WayPointIconDialog.class) != null);
        WayPointIconDialog icons = findFragment(activity, WayPointIconDialog.class);
        TabLayout tabs = icons.getView().findViewById(R.id.tab_layout);
        // Three icon folders give three tabs, and each tab must carry an icon.
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        // The grid is the first child of the first page fragment's view inside the icon dialog.
        GridView grid = (GridView) ((ViewGroup) icons.getChildFragmentManager().getFragments().get(0).getView()).getChildAt(0);
        String picked = (String) grid.getAdapter().getItem(1);
        // Item 1 is tapped; its adapter value is kept as the icon name the saved waypoint must
        // carry.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        // The icon dialog removes itself after a pick; OK is pressed only once it is gone.
        waitFor(() -> !icons.isAdded());
        view.findViewById(R.id.button_ok).performClick();
        waitFor(() -> !dialog.isAdded());

        Waypoint saved = null;
        // If several waypoints are named Final, the last one in the list is kept.
        for (Waypoint waypoint : gate.getWaypoints(db)) {
            if ("Final".equals(waypoint.getDescription())) {
                saved = waypoint;
            }
        }
        assertNotNull(saved);
        // N 52° 31.500 E 013° 25.145: the digits after B stay as written
        assertEquals((int) Math.round((52 + 31.5 / 60) * 1E6), GeoUtils.latitudeOf(saved.getCoordinates()));
        assertEquals((int) Math.round((13 + 25.145 / 60) * 1E6), GeoUtils.longitudeOf(saved.getCoordinates()));
        // The formula is stored as typed, letters included, so it can be evaluated again later.
        assertEquals("N 52° 3A.B00 E 013° 2B.A45", saved.getFormula());
        assertEquals(picked, saved.getIcon());

        // The user waypoint of a cache goes to the web API as a CreateUserWaypoint query.
        Field pending = HostApplication.service.get().getClass().getDeclaredField("pendingQuery");
        // pendingQuery is a private field of the service, so it is read by reflection after
        // setAccessible.
        pending.setAccessible(true);
        assertEquals(QueryType.CreateUserWaypoint, ((Query) pending.get(HostApplication.service.get())).getType());

        // Opened again for editing, the formula tab shows the saved formula with its variables
        WayPointEditDialog edit = new WayPointEditDialog();
        // A new dialog is built for the saved waypoint; the wait below lets its view be created
        // before its pager is used.
        edit.initialize(activity, saved, 0L, false);
        waitFor(() -> edit.getView() != null);
        ((ViewPager2) edit.getView().findViewById(R.id.view_pager)).setCurrentItem(1, false);
        waitFor(() -> edit.getView().findViewById(R.id.table_variables) != null);
        // The formula page parses the stored formula again, so the two variable rows appear
        // without a parse click.
        assertEquals(2, ((TableLayout) edit.getView().findViewById(R.id.table_variables)).getChildCount());
    }

    @Test
    public void projectionTakesAzimuthAndDistanceInMetresMilesOrFeet() throws Exception {
        MainActivity activity = launchWithGpx("/gpx/two-caches.gpx").get();
        Geocache gate = Geocache.findByGcCode(activity.getDatabase(), "GC4D5E6");
        View view = addWaypointFromDetails(activity, gate).getView();
        ((ViewPager2) view.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        waitFor(() -> view.findViewById(R.id.edit_azimuth) != null);
        TextView result = view.findViewById(R.id.label_project_coordinate);
        // The cache is the starting point; units in spinner order: m, mi, ft.
        String[][] cases = {{"90", "1609", "0"}, {"90", "1", "1"}, {"90", "5279", "2"}};
        for (String[] input : cases) {
            ((EditText) view.findViewById(R.id.edit_azimuth)).setText(input[0]);
            ((EditText) view.findViewById(R.id.edit_distance)).setText(input[1]);
            ((Spinner) view.findViewById(R.id.spinner_unit)).setSelection(Integer.parseInt(input[2]));
            // The result is cleared before each click. Without this, a click that wrote nothing
            // would still pass on the previous row's equal text.
            result.setText("");
            view.findViewById(R.id.button_project_calculate).performClick();
            assertEquals(GeoUtils.formatCoordinates(GeoUtils.destination(gate.getCoordinates(), 90, 1609)), result.getText().toString());
        }
        // A fraction of a mile is converted before it is rounded: 0.3 mi is 482 m
        ((EditText) view.findViewById(R.id.edit_distance)).setText("0.3");
        ((Spinner) view.findViewById(R.id.spinner_unit)).setSelection(1);
        view.findViewById(R.id.button_project_calculate).performClick();
        // 0.3 mi × 1609.344 m gives 482.8 m, and the expected point is taken at 482 m.
        assertEquals(GeoUtils.formatCoordinates(GeoUtils.destination(gate.getCoordinates(), 90, 482)), result.getText().toString());
        // An azimuth outside 0..360 is refused and leaves the result as it was.
        ((EditText) view.findViewById(R.id.edit_azimuth)).setText("400");
        result.setText("");
        view.findViewById(R.id.button_project_calculate).performClick();
        // A click that refuses the azimuth leaves the label empty, because it was cleared just
        // before.
        assertEquals("", result.getText().toString());
    }
}
