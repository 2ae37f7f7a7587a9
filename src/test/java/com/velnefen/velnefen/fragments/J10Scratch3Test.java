package com.velnefen.velnefen.fragments;

import static com.velnefen.velnefen.dialogs.WaypointTest.findFragment;
import static com.velnefen.velnefen.dialogs.WaypointTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.Route;
import app.cache.model.Waypoint;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.dialogs.RouteEditDialog;
import com.velnefen.velnefen.dialogs.RouteListDialog;
import com.velnefen.velnefen.dialogs.WayPointEditDialog;
import com.velnefen.velnefen.dialogs.WaypointTest;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class J10Scratch3Test {
    @Test
    public void explore() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        BillingClient.setOwnedPurchases(Collections.singletonList(new Purchase("routes", "t", Purchase.PurchaseState.PURCHASED, 1L, true)));
        app.startSessionRefresh();
        MainActivity activity = WaypointTest.launchWithGpx("/routes/five-caches.gpx").get();
        DatabaseWrapper db = activity.getDatabase();
        Route route = new Route();
        route.setName("R1");
        route.save(db, false);
        for (String code : new String[]{"GC5R001", "GC5R003", "GC5R005"}) route.addCache(db, Geocache.findByGcCode(db, code));
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_map);
        waitFor(() -> false, 3);
        Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.tab_map).getChildFragmentManager().getPrimaryNavigationFragment();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_routes));
        waitFor(() -> findFragment(activity, RouteListDialog.class) != null);
        RouteListDialog list = findFragment(activity, RouteListDialog.class);
        ListView lv = list.getView().findViewById(R.id.list_route);
        waitFor(() -> lv.getChildCount() > 0, 20);
        System.out.println("ROUTELIST count=" + lv.getAdapter().getCount() + " children=" + lv.getChildCount());
        // context menu edit
        RoboMenu menu = new RoboMenu(activity);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv.getChildAt(0), 0, 0);
        java.lang.reflect.Field f = View.class.getDeclaredField("mListenerInfo"); f.setAccessible(true);
        ContextMenu cm = (ContextMenu) java.lang.reflect.Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class}, (p, m, a) -> {
            if (m.getName().equals("add") && a.length == 4) { RoboMenuItem it = (RoboMenuItem) menu.add((Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]); return it; }
            return p;
        });
        // get listener through reflection
        Object li = f.get(lv) == null ? null : f.get(lv);
        java.lang.reflect.Field cl = li.getClass().getDeclaredField("mOnCreateContextMenuListener");
        cl.setAccessible(true);
        ((View.OnCreateContextMenuListener) cl.get(li)).onCreateContextMenu(cm, lv, info);
        System.out.println("CTX items=" + menu.size());
        RoboMenuItem edit = (RoboMenuItem) menu.findItem(2);
        edit.click();
        waitFor(() -> findFragment(activity, RouteEditDialog.class) != null);
        RouteEditDialog ed = findFragment(activity, RouteEditDialog.class);
        ListView legs = ed.getView().findViewById(R.id.list_route_legs);
        waitFor(() -> legs.getChildCount() > 0, 20);
        System.out.println("LEGS " + legs.getAdapter().getCount() + " dist=" + ((TextView) ed.getView().findViewById(R.id.text_distance)).getText());
        ed.getView().findViewById(R.id.button_reverse).performClick();
        waitFor(() -> false, 5);
        System.out.println("REVERSED dist=" + ((TextView) ed.getView().findViewById(R.id.text_distance)).getText());
        ed.getView().findViewById(R.id.button_save).performClick();
        waitFor(() -> !ed.isAdded());
        Route saved = Route.getRoute(db, route.getId(), true);
        StringBuilder sb = new StringBuilder();
        for (app.cache.model.Leg l : saved.getPoints()) sb.append(l.getCache(db).getCode()).append(' ');
        System.out.println("SAVED order " + sb);
        // select route from list -> map shows it
        System.out.println("LIST still? " + findFragment(activity, RouteListDialog.class));
        if (findFragment(activity, RouteListDialog.class) == null) {
            map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map_routes));
            waitFor(() -> findFragment(activity, RouteListDialog.class) != null);
        }
        RouteListDialog list2 = findFragment(activity, RouteListDialog.class);
        ListView lv2 = list2.getView().findViewById(R.id.list_route);
        waitFor(() -> lv2.getChildCount() > 0, 20);
        lv2.performItemClick(lv2.getChildAt(0), 0, 0);
        waitFor(() -> findFragment(activity, RouteListDialog.class) == null);
        View routeInfo = map.getView().findViewById(R.id.route_info);
        System.out.println("MAP route vis=" + routeInfo.getVisibility() + " name=" + ((TextView) routeInfo.findViewById(R.id.route_name)).getText() + " lastRoute=" + app.getSettings().getMapLastRouteId());

        // waypoint edit + delete via WayPointEditDialog
        Waypoint w = new Waypoint();
        w.setCode(Waypoint.nextCode(db, true));
        w.getWptype().setUserType();
        w.setCacheId(Geocache.findByGcCode(db, "GC5R001").getCacheId());
        w.setCoordinates(Geocache.findByGcCode(db, "GC5R001").getCoordinates());
        w.setDateCreated(System.currentTimeMillis());
        w.setComment("");
        w.setDescription("ToDelete");
        w.save(db, null);
        new WayPointEditDialog().initialize(activity, w, 0L, false);
        waitFor(() -> findFragment(activity, WayPointEditDialog.class) != null);
        WayPointEditDialog wd = findFragment(activity, WayPointEditDialog.class);
        System.out.println("DEL vis=" + wd.getView().findViewById(R.id.button_delete).getVisibility());
        wd.getView().findViewById(R.id.button_delete).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 30);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !wd.isAdded());
        System.out.println("WPT after delete " + Waypoint.findById(db, w.getWpId()));
        BillingClient.setOwnedPurchases(null);
    }
}
