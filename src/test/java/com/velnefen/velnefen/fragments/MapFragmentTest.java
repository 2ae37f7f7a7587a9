package com.velnefen.velnefen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.garmerel.GpxImporter;
import app.garmerel.ImportStats;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Test
    public void explore() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DatabaseWrapper db = app.getDatabase();
        File dir = new File(MainApplication.storageDir, "gpx");
        dir.mkdirs();
        File file = new File(dir, "two-caches.gpx");
        try (InputStream in = getClass().getResourceAsStream("/gpx/two-caches.gpx");
             FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        new GpxImporter(HostApplication.service.get(), db, "Bob", System.currentTimeMillis(), new ImportStats())
                .importFile(dir.getPath(), false);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnefen.velnefen", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.tab_map);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.tab_map);
        Fragment map = host.getChildFragmentManager().getPrimaryNavigationFragment();
        System.out.println("MAP FRAGMENT " + map);
        View root = map.getView();
        System.out.println("ROOT " + root + " " + root.getWidth() + "x" + root.getHeight());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(52.5185);
        loc.setLongitude(13.39);
        loc.setAccuracy(5);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("LAST LOC " + HostApplication.service.get().getLastLocationCode());

        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        activity.getMainController().showCacheOnMap(tower);
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        TextView name = root.findViewById(R.id.cache_name);
        System.out.println("NAME " + name.getText() + " vis " + root.findViewById(R.id.cache_info).getVisibility());
    }
}
