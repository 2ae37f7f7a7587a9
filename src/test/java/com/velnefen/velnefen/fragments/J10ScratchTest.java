package com.velnefen.velnefen.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.Waypoint;
import app.cache.util.GeoUtils;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.dialogs.WayPointEditDialog;
import com.velnefen.velnefen.dialogs.WayPointIconDialog;
import com.velnefen.velnefen.dialogs.WaypointTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class J10ScratchTest {
    @Test
    public void explore() throws Exception {
        MainActivity activity = WaypointTest.launchWithGpx("/gpx/two-caches.gpx").get();
        DatabaseWrapper db = activity.getDatabase();
        Fragment listHost = activity.getSupportFragmentManager().findFragmentById(R.id.tab_list);
        Fragment list = listHost.getChildFragmentManager().getPrimaryNavigationFragment();
        System.out.println("LIST " + list);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_list_select_waypoints));
        WaypointTest.waitFor(() -> listHost.getChildFragmentManager().getPrimaryNavigationFragment() instanceof WayPointListFragment);
        Fragment wl = listHost.getChildFragmentManager().getPrimaryNavigationFragment();
        System.out.println("WL " + wl);
        int[] modes = {R.id.menu_list_search_waypoints_latest, R.id.menu_list_search_waypoints_nearest, R.id.menu_list_search_waypoints_myown, R.id.menu_list_search_waypoints_myowncache};
        for (int m : modes) {
            wl.onOptionsItemSelected(new RoboMenuItem(m));
            WaypointTest.waitFor(() -> false, 10);
            ExpandableListView lv = wl.getView().findViewById(android.R.id.list);
            System.out.println("MODE " + activity.getResources().getResourceEntryName(m) + " header=" + ((TextView) wl.getView().findViewById(R.id.label_header)).getText()
                + " count=" + ((TextView) wl.getView().findViewById(R.id.label_count)).getText() + " adapter=" + (lv.getExpandableListAdapter() == null ? null : lv.getExpandableListAdapter().getGroupCount()));
        }
        Waypoint pk = null;
        for (Waypoint w : Waypoint.listRecent(db, ((com.velnefen.velnefen.activities.MainApplication) activity.getApplication()).getSyncTime(), 10)) pk = w;
        System.out.println("PK cache " + pk.getCacheId() + " gate " + Geocache.findByGcCode(db, "GC4D5E6").getCacheId());
        System.out.println("PK " + pk.getCode() + " " + pk.getWpId());
        activity.getMainController().showWaypointDetail(pk.getWpId(), true);
        WaypointTest.waitFor(() -> false, 10);
        Fragment dHost = activity.getSupportFragmentManager().findFragmentById(R.id.tab_details);
        Fragment det = dHost.getChildFragmentManager().getPrimaryNavigationFragment();
        System.out.println("DETAIL " + det + " html=" + (det.getView() instanceof android.webkit.WebView ? shadowOf((android.webkit.WebView) det.getView()).getLastLoadDataWithBaseURL() : null));
        activity.invalidateOptionsMenu();
        WaypointTest.waitFor(() -> false, 10);
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        System.out.println("MENU " + menu);
        if (menu != null) for (int i = 0; i < menu.size(); i++) System.out.println("  item " + menu.getItem(i).getTitle() + " vis=" + menu.getItem(i).isVisible());
        if (menu != null) System.out.println("MENU displaymap=" + menu.findItem(R.id.menu_details_displaymap) + " navigate=" + menu.findItem(R.id.menu_details_navigate));
        det.onOptionsItemSelected(new RoboMenuItem(R.id.menu_details_displaymap));
        WaypointTest.waitFor(() -> false, 10);
        System.out.println("TAB after map " + ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId() + " map=" + R.id.tab_map);

        // edit dialog for a new user waypoint of gate, projection
        Geocache gate = Geocache.findByGcCode(db, "GC4D5E6");
        activity.getMainController().showCacheDetail(gate.getCacheId());
        WaypointTest.waitFor(() -> false, 10);
        Fragment details = dHost.getChildFragmentManager().getPrimaryNavigationFragment();
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_details_add_waypoint));
        WaypointTest.waitFor(() -> WaypointTest.findFragment(activity, WayPointEditDialog.class) != null);
        WayPointEditDialog dialog = WaypointTest.findFragment(activity, WayPointEditDialog.class);
        View view = dialog.getView();
        ViewPager2 pager = view.findViewById(R.id.view_pager);
        pager.setCurrentItem(2, false);
        WaypointTest.waitFor(() -> view.findViewById(R.id.edit_azimuth) != null);
        ((EditText) view.findViewById(R.id.edit_azimuth)).setText("90");
        ((EditText) view.findViewById(R.id.edit_distance)).setText("2");
        ((Spinner) view.findViewById(R.id.spinner_unit)).setSelection(1);
        android.widget.RadioGroup rg = view.findViewById(R.id.radiogroup_project_from);
        System.out.println("FROM count=" + rg.getChildCount() + " label=" + ((TextView) view.findViewById(R.id.label_project_from)).getText());
        view.findViewById(R.id.button_project_calculate).performClick();
        System.out.println("PROJ " + ((TextView) view.findViewById(R.id.label_project_coordinate)).getText());
        System.out.println("CORR vis=" + view.findViewById(R.id.checkbox_correction).getVisibility());
        ((android.widget.CheckBox) view.findViewById(R.id.checkbox_correction)).setChecked(true);
        view.findViewById(R.id.button_icon).performClick();
        WaypointTest.waitFor(() -> WaypointTest.findFragment(activity, WayPointIconDialog.class) != null);
        WayPointIconDialog icons = WaypointTest.findFragment(activity, WayPointIconDialog.class);
        System.out.println("ICONS " + icons);
        if (icons != null) {
            com.google.android.material.tabs.TabLayout tl = icons.getView().findViewById(R.id.tab_layout);
            System.out.println("ICON TABS " + tl.getTabCount() + " icons=" + app.cache.model.WayPointType.awaitIcons());
            for (int t = 0; t < tl.getTabCount(); t++) System.out.println("  tab " + tl.getTabAt(t).getText());
            WaypointTest.waitFor(() -> false, 10);
            android.widget.GridView grid = findGrid(icons.getView());
            System.out.println("GRID " + grid + " " + (grid == null ? 0 : grid.getAdapter().getCount()));
            icons.dismiss();
            WaypointTest.waitFor(() -> false, 10);
            System.out.println("ICON picked " + icons.getSelectedIcon() + " added=" + icons.isAdded());
        }
        ((EditText) view.findViewById(R.id.edit_name)).setText("Projected");
        view.findViewById(R.id.button_ok).performClick();
        WaypointTest.waitFor(() -> !dialog.isAdded());
        for (Waypoint w : gate.getWaypoints(db)) System.out.println("WPT " + w.getDescription() + " " + GeoUtils.formatCoordinates(w.getCoordinates()) + " icon=" + w.getIcon() + " corr=" + w.isCorrection() + " user=" + w.getWptype().isUserType());
        System.out.println("GATE coords " + GeoUtils.formatCoordinates(Geocache.findByGcCode(db, "GC4D5E6").getCoordinates()));
    }

    static android.widget.GridView findGrid(View v) {
        if (v instanceof android.widget.GridView) return (android.widget.GridView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { android.widget.GridView r = findGrid(g.getChildAt(i)); if (r != null) return r; }
        }
        return null;
    }
}
