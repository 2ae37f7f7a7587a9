/*
 * Feeds CacheLogParser with notification bodies built by notification and checks what it writes to
 * the database. That covers the cache's name, type, state and country; the log's type, finder,
 * text and date; and coordinate updates. Each call also passes the mail's date and subject, which
 * decide the stored time and whether the mail is imported at all. MailImportTest reuses the same
 * body text, sent through a mail server.
 */
package app.garmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.CacheType;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogType;
import app.cache.util.GeoUtils;

import com.velnefen.velnefen.activities.MainApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fields CacheLogParser reads from notification mails. */
@RunWith(RobolectricTestRunner.class)
public class CacheLogParserTest {

    /**
     * Builds the body in the key: value line form the parser reads. The expected texts below show
     * that the log is the part between Log: and Questions:, without the surrounding blank lines.
     */
    static String notification(String code, String logType, String date, String log) {
        return "Hello,\n"
                + "Logged by: Bob\n"
                + "Name: Old Mill (" + code + ")\n"
                + "Created by: Alice <a>\n"
                + "Type: Traditional Cache\n"
                + "Log Type: " + logType + "\n"
                + "Date: " + date + "\n"
                + "Location: Bavaria, Germany\n"
                + "Log:\n" + log + "\n"
                + "Questions: ask us\n";
    }

    /**
     * Calendar counts months from zero, hence month - 1. clear() zeroes the seconds and
     * milliseconds so the dates compare exactly; the time is local.
     */
    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }

    /**
     * Fails unless the cache has exactly one log, so a duplicated import would show up here.
     */
    private static LogEntry onlyLog(DatabaseWrapper db, Geocache cache) {
        ArrayList<LogEntry> logs = LogEntry.loadForCache(db, 0L, cache.getCacheId(), 10);
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    @Test
    public void readsCacheLogAndDateFields() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        DatabaseWrapper db = app.getDatabase();
        CacheLogParser parser = new CacheLogParser(db, "bob", 1L);
        ImportStats stats = new ImportStats();

        // The "Date:" line gives the log's day; the mail's date only when on the same day
        assertTrue(parser.parseLogEntry(date(2021, 3, 20, 12, 34), "[LOG] Owner: Found it",
                notification("GC1M1M1", "Found it", "3/14/2021", "\nFound it\nafter a while.\n"), stats));
        Geocache mill = Geocache.findByGcCode(db, "GC1M1M1");
        assertNotNull(mill);
        assertEquals("Old Mill", mill.getName());
        assertEquals(CacheType.Traditional, mill.getType());
        assertEquals("Bavaria", mill.getState().getName());
        assertEquals("Germany", mill.getCountry().getName());
        LogEntry found = onlyLog(db, mill);
        assertEquals(LogType.FoundIt, found.getType());
        assertEquals("Bob", found.getFinder().getName());
        assertEquals("Found it\nafter a while.", found.getText());
        // The mail is dated six days after the Date line, so the log gets the Date line's day at
        // midnight and not the mail's time.
        assertEquals(date(2021, 3, 14, 0, 0).getTime(), found.getDate());
        // A found-it log also sets the cache's found date.
        assertEquals(found.getDate(), Geocache.findByGcCode(db, "GC1M1M1").getDateFound());

        assertTrue(parser.parseLogEntry(date(2021, 3, 14, 15, 30), "Fwd: [LOG] Watchlist: Published",
                notification("GC2P2P2", "Publish Listing", "3/14/2021", "Published"), stats));
        Geocache published = Geocache.findByGcCode(db, "GC2P2P2");
        // Here the mail and the Date line fall on the same day, so the mail's time of day is kept.
        // A publish log also sets the cache's creation date.
        assertEquals(date(2021, 3, 14, 15, 30).getTime(), onlyLog(db, published).getDate());
        assertEquals(date(2021, 3, 14, 15, 30).getTime(), published.getCreatedDate());

        // The line after "Coordinates changed to:" moves the cache
        assertTrue(parser.parseLogEntry(null, "[LOG] Watchlist: Update Coordinates",
                notification("GC3C3C3", "Update Coordinates", "3/15/2021",
                        "Coordinates changed to:\nN 52° 30.000 W 013° 15.000"), stats));
        Geocache moved = Geocache.findByGcCode(db, "GC3C3C3");
        // 30 minutes is half a degree and W negates, giving 52.5 and -13.25 degrees in millionths.
        assertEquals(52500000, GeoUtils.latitudeOf(moved.getCoordinates()));
        assertEquals(-13250000, GeoUtils.longitudeOf(moved.getCoordinates()));

        // Other subjects and unknown log types are not imported
        assertFalse(parser.parseLogEntry(null, "Weekly newsletter",
                notification("GC4N4N4", "Found it", "3/15/2021", "x"), stats));
        assertFalse(parser.parseLogEntry(null, "[LOG] Owner: Something",
                notification("GC5V5V5", "Something", "3/15/2021", "x"), stats));
        // The false results mean the parser reported the mails as not imported, and this lookup
        // shows it created no cache either.
        assertEquals(null, Geocache.findByGcCode(db, "GC4N4N4"));
    }
}
