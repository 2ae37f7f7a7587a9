/*
 * Checks that an image link on a cache page opens the image viewer and that it draws the image. A
 * 40×40 red PNG is written into the images folder under storageDir. The cache page is opened and
 * its link is tapped, which leaves an intent for ImageActivity. The test starts that activity
 * itself from the intent, then keeps drawing its content view until the centre pixel turns red or
 * the tries run out.
 */
package com.velnefen.velnefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import app.cache.model.Geocache;

import com.velnefen.velnefen.fragments.AppDriver;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The image viewer: a cache image's link on the details page opens it in LargeImageView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActivityTest {

    @Test
    public void cacheImageOpensInTheViewer() throws Exception {
        MainActivity main = AppDriver.launch().get();
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        // storageDir ends in "/", so the file goes to the images folder inside app storage.
        File file = new File(MainApplication.storageDir + "images", "red.png");
        file.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The page wraps each cache image in a velnefen://image?name= link to its file
        AppDriver.openCachePage(main, Geocache.findByGcCode(main.getDatabase(), "GC1A2B3"));
        // The link carries the file's full path in single quotes. Tapping succeeds once an
        // activity start is queued.
        AppDriver.tapLink(main, "velnefen://image?name='" + file.getPath() + "'", "viewer started",
                () -> shadowOf(main).peekNextStartedActivity() != null);
        // This takes the intent off the queue; the activity is then built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().visible().get();
        View view = viewer.findViewById(android.R.id.content);
        int centre = 0;
        // At most 100 tries, each about 20 ms plus a full redraw, ending early once the centre is
        // red.
        for (int i = 0; i < 100 && centre != Color.RED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(screen));
            // The centre of a 1080×1920 view is pixel (540, 960).
            centre = screen.getPixel(view.getWidth() / 2, view.getHeight() / 2);
        }
        // The decoded image is drawn in the middle of the viewer
        assertEquals(Color.RED, centre);
    }
}
