package com.velnefen.velnefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.cache.model.Geocache;

import com.velnefen.velnefen.HostApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Import of a GPX file opened with the app (ImportActivity VIEW intent -> MainService import_url). */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnefen.velnefen", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static File copy(String resource) throws Exception {
        File dir = new File(MainApplication.storageDir, "test");
        dir.mkdirs();
        File file = new File(dir, new File(resource).getName());
        try (InputStream in = ImportTest.class.getResourceAsStream(resource);
             FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        return file;
    }

    @Test
    public void viewIntentImportsGpx() throws Exception {
        MainActivity activity = launch();
        File gpx = copy("/gpx/two-caches.gpx");
        Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx))).setup();
        HostApplication.runStartedServices();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Geocache cache = Geocache.findByGcCode(activity.getDatabase(), "GC1A2B3");
        assertNotNull(cache);
        assertTrue(shadowOf(nm).getAllNotifications().size() > 0);
    }
}
