package com.velnefen.velnefen.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.cache.util.GeoUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CacheMapView's projection, on the map view the map tab made. */
@RunWith(RobolectricTestRunner.class)
public class CacheMapViewTest {

    private static final long BERLIN = GeoUtils.pack(52516300, 13377700);

    private CacheMapView map;

    @Before
    public void openTheMapTab() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_map);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.tab_map)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        map = (CacheMapView) ((ViewGroup) fragment.getView().findViewById(R.id.view_frame)).getChildAt(0);
        map.moveTo(BERLIN, 0, true);
    }

    @Test
    public void pixelsAndCoordinatesRoundTripAtAnyBearing() {
        assertTrue(map.getWidth() > 0 && map.getHeight() > 0);
        for (double bearing : new double[]{0, 30, 200}) {
            map.setMapBearing(bearing);
            assertTrue(GeoUtils.distance(map.getCenterCoordinate(), BERLIN) < 1);
            Pair<Float, Float> centre = map.getScreenPixels(BERLIN);
            assertEquals(map.getWidth() / 2f, centre.first, 0.5);
            assertEquals(map.getHeight() / 2f, centre.second, 0.5);
            for (int[] pixel : new int[][]{{0, 0}, {map.getHeight(), map.getWidth()}, {17, 250}, {300, 5}}) {
                Pair<Float, Float> back = map.getScreenPixels(map.getCoordinateAt(pixel[0], pixel[1]));
                assertEquals(pixel[1], back.first, 0.5);
                assertEquals(pixel[0], back.second, 0.5);
            }
        }
    }

    @Test
    public void theVisibleBoxFollowsZoomAndBearing() {
        // North up: the top left corner lies north-west of the centre, the bottom right south-east.
        long topLeft = map.getTopLeftCoordinate();
        long bottomRight = map.getBottomRightCoordinate();
        assertTrue(GeoUtils.latitudeOf(topLeft) > GeoUtils.latitudeOf(BERLIN));
        assertTrue(GeoUtils.longitudeOf(topLeft) < GeoUtils.longitudeOf(BERLIN));
        assertTrue(GeoUtils.latitudeOf(bottomRight) < GeoUtils.latitudeOf(BERLIN));
        assertTrue(GeoUtils.longitudeOf(bottomRight) > GeoUtils.longitudeOf(BERLIN));
        // Web Mercator at zoom 16: 256 * 2^16 pixels round the world, shrunk by cos(latitude).
        double metresPerPixel = 40075016.686 * Math.cos(Math.toRadians(52.5163)) / (256 * Math.pow(2, 16));
        assertEquals(16, map.getZoomLevel());
        assertEquals(Math.min(map.getWidth(), map.getHeight()) / 2 * metresPerPixel, map.getRadius(), 2);
        assertTrue(map.isCoordinateVisible(BERLIN));
        assertTrue(map.isCoordinateVisible(GeoUtils.destination(BERLIN, 0, (long) (map.getHeight() / 2 * metresPerPixel) - 5)));
        assertFalse(map.isCoordinateVisible(GeoUtils.destination(BERLIN, 0, (long) (map.getHeight() / 2 * metresPerPixel) + 5)));
        map.animateRotation(0.5);
        assertEquals(15, map.getZoomLevel());
        assertEquals(2 * Math.min(map.getWidth(), map.getHeight()) / 2 * metresPerPixel, map.getRadius(), 4);

        // The map turns clockwise by its bearing, as the position pointer and the direction-up
        // mode take it: at bearing 90 north points right, at 360 - 60 a point at 60 degrees is up.
        long north = GeoUtils.destination(map.getCenterCoordinate(), 0, 500);
        map.setMapBearing(90);
        Pair<Float, Float> p = map.getScreenPixels(north);
        assertTrue(p.first > map.getWidth() / 2f + 20);
        assertEquals(map.getHeight() / 2f, p.second, 1);
        long ahead = GeoUtils.pack(52520000, 13386000);
        map.setMapBearing(360 - GeoUtils.distanceMeters(map.getCenterCoordinate(), ahead));
        p = map.getScreenPixels(ahead);
        // the bearing comes in whole degrees
        assertEquals(map.getWidth() / 2f, p.first, 6);
        assertTrue(p.second < map.getHeight() / 2f - 20);
    }
}
