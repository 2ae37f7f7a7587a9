package com.velnefen.velnefen.fragments;

import app.cache.model.Geocache;
import app.cache.model.Waypoint;
import com.velnefen.velnefen.activities.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        MainActivity activity = AppDriver.launch().get();
        Waypoint w = Waypoint.findByCode(activity.getDatabase(), "PK4D5E6");
        Geocache g = Geocache.findByGcCode(activity.getDatabase(), "GC4D5E6");
        System.out.println("DBG wp cache=" + w.getCacheId() + " gate=" + g.getCacheId() + " list=" + Waypoint.findByCache(activity.getDatabase(), g.getCacheId(), 100).size() + " gw=" + g.getWaypoints(activity.getDatabase()).size());
    }
}
