package com.velnefen.velnefen.fragments;

import static com.velnefen.velnefen.dialogs.WaypointTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Trail;
import app.cache.model.TrailPoint;
import app.cache.util.GeoUtils;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.dialogs.WaypointTest;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class J10Scratch2Test {
    private static MenuItem contextItem(int id, ExpandableListView list) {
        ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(
                list, ExpandableListView.getPackedPositionForChild(0, 0), 0);
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> "getItemId".equals(method.getName()) ? id
                        : "getMenuInfo".equals(method.getName()) ? info : null);
    }

    @Test
    public void explore() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        MainActivity activity = WaypointTest.launchWithGpx("/gpx/two-caches.gpx").get();
        DatabaseWrapper db = activity.getDatabase();
        Trail trail = new Trail();
        trail.reset();
        trail.save(db);
        trail.setName("Walk");
        trail.save(db);
        long[] c = {GeoUtils.pack(52520000, 13405000), GeoUtils.pack(52520500, 13405600), GeoUtils.pack(52521000, 13406200)};
        for (long l : c) { TrailPoint p = new TrailPoint(l, 40); trail.addPoint(p); p.save(db); }
        Fragment listHost = activity.getSupportFragmentManager().findFragmentById(R.id.tab_list);
        listHost.getChildFragmentManager().getPrimaryNavigationFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_list_select_trails));
        waitFor(() -> listHost.getChildFragmentManager().getPrimaryNavigationFragment() instanceof TrailListFragment);
        TrailListFragment trails = (TrailListFragment) listHost.getChildFragmentManager().getPrimaryNavigationFragment();
        waitFor(() -> trails.getListAdapter() != null && trails.getListAdapter().getGroupCount() > 0);
        System.out.println("TRAILS groups=" + trails.getListAdapter().getGroupCount() + " child=" + ((Trail) trails.getListAdapter().getChild(0, 0)).getName());
        // KMZ
        shadowOf(app).clearNextStartedActivities();
        trails.onContextItemSelected(contextItem(18, trails.getListView()));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 30);
        Intent kmz = shadowOf(app).getNextStartedActivity();
        System.out.println("KMZ " + kmz + " " + new java.io.File(MainApplication.storageDir + "exports/track.kmz").length());
        // rename
        trails.onContextItemSelected(contextItem(16, trails.getListView()));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 30);
        System.out.println("LATEST " + ShadowDialog.getLatestDialog());
        androidx.appcompat.app.AlertDialog dlg = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("RENAME dialog " + dlg);
        android.widget.EditText edit = findEdit(dlg.getWindow().getDecorView());
        edit.setText("Evening walk");
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 10);
        System.out.println("RENAMED " + Trail.findById(db, trail.getId()).getName() + " list=" + ((Trail) trails.getListAdapter().getChild(0, 0)).getName());
        // points
        trails.onContextItemSelected(contextItem(15, trails.getListView()));
        waitFor(() -> listHost.getChildFragmentManager().getPrimaryNavigationFragment() instanceof PointListFragment);
        PointListFragment points = (PointListFragment) listHost.getChildFragmentManager().getPrimaryNavigationFragment();
        waitFor(() -> points.getView() != null && points.getListAdapter() != null, 30);
        System.out.println("POINTS " + points + " adapter=" + (points.getListAdapter() == null ? null : points.getListAdapter().getCount()) + " header=" + ((TextView) points.getView().findViewById(R.id.label_header)).getText());
        activity.getMainController().showTrailList();
        waitFor(() -> listHost.getChildFragmentManager().getPrimaryNavigationFragment() instanceof TrailListFragment);
        TrailListFragment trails2 = (TrailListFragment) listHost.getChildFragmentManager().getPrimaryNavigationFragment();
        waitFor(() -> trails2.getListAdapter() != null && trails2.getListAdapter().getGroupCount() > 0);
        // delete
        trails2.onContextItemSelected(contextItem(17, trails2.getListView()));
        waitFor(() -> ShadowDialog.getLatestDialog() != dlg && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 30);
        androidx.appcompat.app.AlertDialog del = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        del.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 10);
        System.out.println("DELETED " + Trail.findById(db, trail.getId()) + " groups=" + (trails2.getListAdapter() == null ? null : trails2.getListAdapter().getGroupCount()));
    }

    static android.widget.EditText findEdit(android.view.View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { android.widget.EditText r = findEdit(g.getChildAt(i)); if (r != null) return r; }
        }
        return null;
    }
}
