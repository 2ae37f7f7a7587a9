/*
 * Drives the compass tab the way a user would, on the two-cache fixture that
 * MapFragmentTest.startWithCaches imports before the activity starts. The first test sets a
 * navigation target, feeds location fixes through MapFragmentTest.feed and checks several things:
 * the distance text, a rendered bitmap of the needle and background, the log button, the cancel
 * and restart menu items, and the purchase gate on the satellite view. The target must be
 * confirmed, and the service's query text must have changed, before the tab's view is read. The
 * second test checks GeoUtils.bearingDegrees on its own, with coordinates in millionths of a
 * degree.
 */
package com.velnefen.velnefen.fragments;

import static com.velnefen.velnefen.fragments.AppDriver.idle;
import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static com.velnefen.velnefen.fragments.MapFragmentTest.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cache.model.Geocache;
import app.cache.util.GeoUtils;

import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.dialogs.LogEditDialog;
import com.velnefen.velnefen.dialogs.PurchaseDialog;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The compass tab from the app's start: distance and bearing to the target, navigation, log buttons, satellites. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassFragmentTest {

    @Test
    public void showsTheTargetAndItsDistanceFromTheFixes() throws Exception {
        ActivityController<MainActivity> controller = MapFragmentTest.startWithCaches();
        MainActivity activity = controller.get();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        MainService service = HostApplication.service.get();
        // a signed-in user, who may write logs
        app.getSettings().setUserReferenceCode("PR25A");
        Geocache tower = Geocache.findByGcCode(app.getDatabase(), "GC1A2B3");
        // Confirming navigation is what sets the target; the service's query text switching to the
        // cache code is the signal that it took effect, so the test waits for it before opening
        // the tab.
        activity.getMainController().confirmNavigateCache(tower);
        assertTrue(waitFor(() -> "GC1A2B3".equals(service.getQueryText())));
        // tabFragment selects the compass tab and idles first, so the view exists and has been
        // laid out when it is searched.
        View root = MapFragmentTest.tabFragment(activity, R.id.tab_compass).getView();
        assertTrue(waitFor(() -> root.findViewById(R.id.cache_info).getVisibility() == View.VISIBLE));
        assertEquals("Fernsehturm Cache", ((TextView) root.findViewById(R.id.cache_name)).getText().toString());

        // Each fix gives the distance and the direction (the tower lies east of the position).
        TextView distance = root.findViewById(R.id.text_distance);
        // The expected text is computed by giving the same fix to the model (updateDistance) and
        // reading its formatted distance. The view must match after each of the two fixes, not
        // only the first, which shows that it follows every update.
        for (long position : new long[]{MapFragmentTest.POSITION, GeoUtils.pack(52519000, 13400000)}) {
            feed(position);
            tower.updateDistance(position);
            assertTrue(waitFor(() -> tower.getDistanceText().equals(distance.getText().toString())));
        }
        // This is the second fix's text, since the loop leaves the last one shown.
        assertTrue(distance.getText().toString().endsWith(" E"));

        // Drawn: the needle points toward the target (north is up without a sensor), not away; the texts read on a dark ground.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The image is written relative to the working directory for a person to look at; no
        // assertion reads it back.
        try (FileOutputStream out = new FileOutputStream("target/compass.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        View dial = ((ViewGroup) root.findViewById(R.id.view_frame)).getChildAt(0);
        // The bearing is taken from the last fix fed, where the needle was last aimed, to the
        // tower, and is converted to radians for sin and cos.
        double bearing = Math.toRadians(GeoUtils.bearingDegrees(GeoUtils.pack(52519000, 13400000), tower.getCoordinates()));
        // The sample radius is 0.3 of the dial's shorter side, which keeps both sample points
        // inside the dial.
        float r = Math.min(dial.getWidth(), dial.getHeight()) * 0.3f;
        // Side 1 samples r pixels from the centre along the bearing, and side -1 samples the
        // opposite point. Screen y grows downward, so the cosine is subtracted. For example, a
        // bearing of 90° (east) gives sin 1 and cos 0, so the points are (cx + r, cy) and (cx - r,
        // cy). Only the forward point may be strongly blue, with blue at least 80 above red.
        for (int side : new int[]{1, -1}) {
            int pixel = screen.getPixel(Math.round(dial.getWidth() / 2f + side * r * (float) Math.sin(bearing)),
                    Math.round(dial.getHeight() / 2f - side * r * (float) Math.cos(bearing)));
            assertEquals(side == 1, Color.blue(pixel) > Color.red(pixel) + 80);
        }
        View coordinates = root.findViewById(R.id.text_coordinates);
        // The pixel one step inside the coordinates text's top-left corner must have luminance
        // under 0.2, which puts the text on a dark background.
        assertTrue(Color.luminance(screen.getPixel(coordinates.getLeft() + 1, coordinates.getTop() + 1)) < 0.2f);

        // The log buttons write a log for the target.
        root.findViewById(R.id.button_log1).performClick();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LogEditDialog") instanceof LogEditDialog));
        ((LogEditDialog) activity.getSupportFragmentManager().findFragmentByTag("LogEditDialog")).dismiss();
        idle();

        shadowOf(activity).clickMenuItem(R.id.menu_compass_cancelnavigation);
        // Cancel must both clear the query text and hide the info panel. Restart must bring back
        // the same code and the panel, with no target passed again.
        assertTrue(waitFor(() -> service.getQueryText().isEmpty() && root.findViewById(R.id.cache_info).getVisibility() != View.VISIBLE));
        shadowOf(activity).clickMenuItem(R.id.menu_compass_restartnavigation);
        assertTrue(waitFor(() -> "GC1A2B3".equals(service.getQueryText()) && root.findViewById(R.id.cache_info).getVisibility() == View.VISIBLE));

        // The satellite view is a purchase: unpaid, the purchase screen opens.
        shadowOf(activity).clickMenuItem(R.id.menu_compass_show_satellite);
        // getNextStartedActivity hands over the intent the unpaid click started. Its action and
        // title extra identify the purchase screen for this feature.
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals("purchase", gate.getAction());
        assertEquals("Satellites", gate.getStringExtra("title"));
        // The gate intent only reaches the app when it is handed back to the activity as a new
        // intent, which is what opens PurchaseDialog.
        controller.newIntent(gate);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PurchaseDialog") instanceof PurchaseDialog));
    }

    @Test
    public void bearingToKnownPoints() {
        // pack takes latitude then longitude in millionths of a degree, so this point is 52.5° N,
        // 13.4° E.
        long berlin = GeoUtils.pack(52500000, 13400000);
        // One degree due north gives 0°, within half a degree.
        assertEquals(0, GeoUtils.bearingDegrees(berlin, GeoUtils.pack(53500000, 13400000)), 0.5);
        // Due south may come back as 180 or -180, so the absolute value is compared.
        assertEquals(180, Math.abs(GeoUtils.bearingDegrees(berlin, GeoUtils.pack(51500000, 13400000))), 0.5);
        // East and west along a parallel: the great circle starts a little north of them.
        assertEquals(89.6, GeoUtils.bearingDegrees(berlin, GeoUtils.pack(52500000, 14400000)), 1);
        // Due west comes back negative, so bearings run from -180 to 180 rather than 0 to 360.
        assertEquals(-89.6, GeoUtils.bearingDegrees(berlin, GeoUtils.pack(52500000, 12400000)), 1);
        // At the equator, equal steps north and east, from (0, 0.001°) to (0.001°, 0.002°), give a
        // bearing of about 45°.
        assertEquals(45, GeoUtils.bearingDegrees(GeoUtils.pack(0, 1000), GeoUtils.pack(1000, 2000)), 1);
    }
}
