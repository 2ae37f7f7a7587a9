package com.velnefen.velnefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The image viewer: an image file opened through MainNavigator is drawn in LargeImageView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageActivityTest {

    @Test
    public void imageFileOpensInTheViewer() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnefen.velnefen", MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        File file = new File(MainApplication.storageDir + "images", "red.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        main.getMainController().openImageByName(file.getPath());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().visible().get();
        View view = viewer.findViewById(android.R.id.content);
        String drawn = "";
        for (int i = 0; i < 100 && !drawn.contains(file.getPath()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(canvas);
            drawn = shadowOf(canvas).getDescription();
        }
        // The image file is drawn on the viewer's canvas
        assertTrue(drawn, drawn.contains(file.getPath()));
    }
}
