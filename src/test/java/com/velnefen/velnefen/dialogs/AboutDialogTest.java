package com.velnefen.velnefen.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** About pages with their about:// links, statistics, the error dialog and crash files. */
@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

    /**
     * Returns the HTML last passed to loadDataWithBaseURL, which is how each page reaches the
     * WebView here.
     */
    private static String page(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aboutStatisticsErrorsAndCrashFiles() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velnefen.velnefen", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();

        // The about page renders, and an about:// link loads another page in place
        shadowOf(activity).clickMenuItem(R.id.menu_more_about);
        shadowOf(Looper.getMainLooper()).idle();
        AboutDialog about = (AboutDialog) activity.getSupportFragmentManager().findFragmentByTag("AboutDialog");
        WebView webView = about.getView().findViewById(R.id.webview);
        assertTrue(page(webView).contains("geocaching app for Android"));
        Uri link = Uri.parse("about://privacy_policy");
        // The request is built by hand and handed straight to the page's WebViewClient, since
        // Robolectric does not follow links. True means the client handled the link itself, and
        // the page shown afterwards must then be the privacy text.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return link; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        });
        assertTrue(handled);
        assertTrue(page(webView), page(webView).contains("stored on this device only"));
        about.dismiss();

        // Statistics: the counts from the database fill the table
        shadowOf(activity).clickMenuItem(R.id.menu_more_statistics);
        shadowOf(Looper.getMainLooper()).idle();
        StatisticsDialog statistics = (StatisticsDialog) activity.getSupportFragmentManager().findFragmentByTag("StatisticsDialog");
        TableLayout table = null;
        // The table fills later, so the loop idles and sleeps up to 100 times for 50 ms each,
        // about five seconds, until rows appear; if it never fills, the count assert below fails.
        for (int i = 0; i < 100 && (table == null || table.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            table = statistics.getView().findViewById(R.id.table_statistics);
        }
        assertEquals(22, table.getChildCount());

        // An error handed to the activity is shown in the error dialog
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("errorhdr", "Import")
                .putExtra("errortext", "File not readable"));
        shadowOf(Looper.getMainLooper()).idle();
        ErrorDialog error = (ErrorDialog) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialog");
        assertEquals("File not readable", ((TextView) error.getView().findViewById(R.id.label_errortext)).getText().toString());
        // Dismissing and idling removes the dialog, so the next lookup by the same tag finds the
        // new one and not this one.
        error.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // The database health report comes the same way and is shown as a warning
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("healthtext", "Table log: column missing"));
        shadowOf(Looper.getMainLooper()).idle();
        error = (ErrorDialog) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialog");
        assertEquals("Table log: column missing", ((TextView) error.getView().findViewById(R.id.label_errortext)).getText().toString());

        // An uncaught exception leaves a crash file under storageDir/errors
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash for the test");
        });
        crash.start();
        crash.join();
        File[] files = new File(MainApplication.storageDir, "errors").listFiles((dir, name) -> name.endsWith(".txt"));
        // Any .txt file in the folder may match, since older crash files can sit beside the new
        // one.
        boolean written = false;
        for (File file : files) {
            written |= new String(Files.readAllBytes(file.toPath())).contains("crash for the test");
        }
        assertTrue(written);
    }
}
