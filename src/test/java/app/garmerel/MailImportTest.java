/*
 * Runs the mail poll end to end against an in-process GreenMail POP3 server. Four mails are
 * delivered, the settings point the app at the server, and MainService's poll command fetches
 * them. A GPX attachment, a zipped GPX and a notification mail get imported, while the newsletter
 * is kept as a saved mail and then shown by MailListFragment. The test waits for an Import event
 * and checks the caches, the log and the emptied mailbox and mail folder. Finally it marks the
 * saved mail read through the list adapter.
 */
package app.garmerel;

import static com.velnefen.velnefen.fragments.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.EventType;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogType;
import app.cache.model.SavedMail;
import app.cache.model.Settings;
import app.cache.ui.MailAdapter;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.fragments.MailListFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** The mail import job: a poll of MainService fetches mails from a POP3 server and imports them. */
@RunWith(RobolectricTestRunner.class)
public class MailImportTest {

    private GreenMail greenMail;

    @After
    public void stopServer() {
        if (greenMail != null) greenMail.stop();
    }

    private static String mail(String id, String from, String subject, String contentType, String body) {
        // Mail text needs CRLF line ends, so every \n is replaced once the whole text is built.
        // The Message-ID without its brackets later names the saved-mail folder, as the header.txt
        // check shows.
        return ("From: " + from + "\nTo: geo@example.com\nSubject: " + subject + "\n"
                + "Message-ID: <" + id + "@example.com>\nDate: Mon, 15 Mar 2021 10:00:00 +0000\n"
                + "MIME-Version: 1.0\nContent-Type: " + contentType + "\n\n" + body).replace("\n", "\r\n");
    }

    /**
     * Wraps data as the base64 second part of a multipart/mixed mail. The MIME encoder's CRLF
     * breaks are turned back into \n, because mail() turns every \n into CRLF and would otherwise
     * leave a doubled CR.
     */
    private static String attachment(String name, String type, byte[] data) {
        return mail(name, "Geocaching <noreply@example.com>", "Caches " + name, "multipart/mixed; boundary=\"b1\"",
                "--b1\nContent-Type: text/plain; charset=us-ascii\n\nYour caches are attached.\n"
                        + "--b1\nContent-Type: " + type + "; name=\"" + name + "\"\n"
                        + "Content-Transfer-Encoding: base64\n"
                        + "Content-Disposition: attachment; filename=\"" + name + "\"\n\n"
                        + Base64.getMimeEncoder().encodeToString(data).replace("\r\n", "\n") + "\n--b1--\n");
    }

    /**
     * Events store their type as the enum's ordinal, which is passed as a string parameter.
     */
    private static int events(DatabaseWrapper db, EventType type) {
        try (Cursor c = db.rawQuery("select count(*) from event where type=?",
                new String[]{String.valueOf(type.ordinal())})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void pollImportsGpxZipAndNotificationMails() throws Exception {
        int port;
        // A ServerSocket on port 0 gets a free port from the system. It is closed again right away
        // so GreenMail can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
        greenMail.start();
        com.icegreen.greenmail.user.GreenMailUser user = greenMail.setUser("geo@example.com", "geo", "secret");

        byte[] gpx;
        try (InputStream in = MailImportTest.class.getResourceAsStream("/gpx/two-caches.gpx")) {
            gpx = in.readAllBytes();
        }
        // The second GPX copy renames the cache codes and changes the id prefixes, so its caches
        // are new ones and not updates of the first file's caches.
        String otherGpx = new String(gpx, StandardCharsets.UTF_8).replace("GC1A2B3", "GC7K7K1")
                .replace("GC4D5E6", "GC7K7K2").replace("id=\"900000", "id=\"800000").replace("id=\"100000", "id=\"200000");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("more-caches.gpx"));
            out.write(otherGpx.getBytes(StandardCharsets.UTF_8));
        }
        user.deliver(GreenMailUtil.newMimeMessage(attachment("two-caches.gpx", "application/gpx+xml", gpx)));
        user.deliver(GreenMailUtil.newMimeMessage(attachment("caches.zip", "application/zip", zip.toByteArray())));
        // The notification is reused with other names so that owner and finder are both new users.
        // The line that starts with a dot checks that POP3 dot-stuffing is undone on reading.
        user.deliver(GreenMailUtil.newMimeMessage(mail("log1", "Geocaching <noreply@example.com>",
                "[LOG] Owner: Found it", "text/plain; charset=us-ascii",
                CacheLogParserTest.notification("GC9M9M9", "Found it", "3/14/2021", "Lovely spot.\n.Dots lead this line.")
                        .replace("Alice", "Dora").replace("Bob", "Emil"))));
        // Not importable: kept in the saved-mail folder for the mail list
        user.deliver(GreenMailUtil.newMimeMessage(mail("news1", "Newsletter <news@example.com>",
                "Weekly newsletter", "text/html; charset=us-ascii", "<html><body><p>News of the week</p></body></html>\n")));

        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Gives the storage folder 100000 blocks, 50000 of them free and available, as seen
        // through StatFs.
        ShadowStatFs.registerStats(MainApplication.storageDir, 100000, 50000, 50000);
        Settings settings = app.getSettings();
        settings.setStringPref("emailhost", "127.0.0.1");
        settings.setIntPref("emailport", port);
        settings.setBooleanPref("emailssl", false);
        settings.setStringPref("emailuser", "geo");
        settings.setStringPref("emailpswd", "secret");
        // With emaildelete on, the server's mailbox is expected to be empty after the poll.
        settings.setBooleanPref("emaildelete", true);

        // The poll action starts the fetch; the work finishes off the test thread, hence the
        // waitFor on the Import event.
        Robolectric.buildService(MainService.class, new Intent(app, MainService.class).putExtra("action", "poll"))
                .create().startCommand(0, 1);
        DatabaseWrapper db = app.getDatabase();
        waitFor(() -> events(db, EventType.Import) > 0);

        for (String code : new String[]{"GC1A2B3", "GC4D5E6", "GC7K7K1", "GC7K7K2"}) {
            assertNotNull(code, Geocache.findByGcCode(db, code));
        }
        Geocache mill = Geocache.findByGcCode(db, "GC9M9M9");
        assertNotNull(mill);
        // Owner and finder are new users: the owner is the name after "Created by:"
        assertEquals("Dora", mill.getOwner().getName());
        ArrayList<LogEntry> logs = LogEntry.loadForCache(db, 0L, mill.getCacheId(), 10);
        assertEquals(1, logs.size());
        assertEquals(LogType.FoundIt, logs.get(0).getType());
        assertEquals("Lovely spot.\n.Dots lead this line.", logs.get(0).getText());
        // Four mails were fetched but only one NewMail event was written, so the event is per
        // poll.
        assertEquals(1, events(db, EventType.NewMail));
        assertEquals(0, greenMail.getReceivedMessages().length);

        // Imported folders are gone, the newsletter was moved to the saved mails
        String[] left = new File(MainApplication.storageDir + "mail").list((dir, name) -> !name.startsWith("."));
        assertEquals(0, left.length);
        assertTrue(new File(SavedMail.savedMailDir + "news1@example.com/header.txt").exists());

        // The show_mail_list intent opens the mail list in the list tab, where the list is the tab
        // host's primary navigation fragment.
        controller.newIntent(new Intent(app, MainActivity.class).setAction("show_mail_list"));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = controller.get().getSupportFragmentManager().findFragmentById(R.id.tab_list);
        MailListFragment list = (MailListFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        // The adapter is set asynchronously, so the test waits until it is a MailAdapter before
        // reading from it.
        waitFor(() -> list.getListAdapter() instanceof MailAdapter);
        MailAdapter adapter = (MailAdapter) list.getListAdapter();
        assertEquals(1, adapter.getItemCount());
        // Group 0, child 0 is the one saved mail.
        SavedMail saved = (SavedMail) adapter.getChild(0, 0);
        assertEquals("Weekly newsletter", saved.getSubject());
        assertEquals("Newsletter <news@example.com>", saved.getFrom());
        assertFalse(saved.isRead());
        saved.markRead();
        // Reloading the mails from disk shows that markRead stored the flag and did not only
        // change the object.
        assertTrue(SavedMail.loadMails(10).get(0).isRead());
    }
}
