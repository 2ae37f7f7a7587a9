/*
 * Runs the app once without assertions and leaves a screenshot and a text dump. An optional file
 * or link given in start.open first goes through ImportActivity. MainActivity is then launched
 * from its launcher intent. After each of these steps, queued service starts are delivered and
 * background work gets a fixed time to finish. The screen, with any open dialogs drawn over it, is
 * saved to target/start.png, and visible texts are printed as an indented tree.
 */
package com.velnefen.velnefen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velnefen.velnefen.activities.ImportActivity;
import com.velnefen.velnefen.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android would, in Robolectric (the README's start command):
 * {@code mvn -q test -Dtest=StartApp [-Dstart.open=FILE_OR_LINK]}. It launches MainActivity from
 * its launcher intent (a file or link is first handed to ImportActivity as a VIEW intent), lets
 * the app run, writes target/start.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String open = System.getProperty("start.open", "");
        if (!open.isEmpty()) {
            // A value containing "://" is taken as a link as it stands. Anything else is a path
            // made absolute, so "caches.gpx" becomes a file URI in the working directory.
            Uri uri = open.contains("://") ? Uri.parse(open) : Uri.fromFile(new File(open).getAbsoluteFile());
            // setup runs the activity through create, start and resume.
            Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
            HostApplication.runStartedServices();
            waitForWork();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // visible() attaches the window, so the decor view has a size for the bitmap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        HostApplication.runStartedServices();
        waitForWork();

        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the width or height is zero, so this needs a laid-out window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs have windows of their own: drawn over the screen, centred.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                View dialog = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
                // save and restore keep each dialog's shift from carrying over to the next dialog
                // or the later drawing.
                canvas.save();
                // A dialog is centred by half the size difference: on a 1080-wide screen, a
                // 900-wide dialog is shifted by 90.
                canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
                canvas.restore();
                System.out.println("Dialog:");
                printTexts(dialog, " ");
            }
        }
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value makes no difference here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        System.out.println("Title: " + activity.getTitle());
        // The tab printed is the title of the bottom bar's selected menu item.
        System.out.println("Tab: " + nav.getMenu().findItem(nav.getSelectedItemId()).getTitle());
        printTexts(root, "");
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /** Lets the app's background work finish, running the main looper meanwhile. */
    private static void waitForWork() throws InterruptedException {
        // A fixed pause of about two seconds, 20 rounds of 100 ms, that does not wait for any
        // particular condition.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view, String indent) {
        // An invisible or gone view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with non-empty text are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level down adds one space of indent.
                printTexts(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
