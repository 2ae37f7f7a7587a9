package app.garmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.Travelbug;
import app.cache.model.Waypoint;

import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The database schema and the GPX import, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class GpxImportTest {

    static File copyResource(String name, File dir) throws Exception {
        dir.mkdirs();
        File file = new File(dir, new File(name).getName());
        try (InputStream in = GpxImportTest.class.getResourceAsStream(name);
             FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        return file;
    }

    @Test
    public void databaseHelperCreatesTheSchema() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        DatabaseWrapper db = app.getDatabase();
        HashSet<String> tables = new HashSet<>();
        try (Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String table : new String[]{"cache", "waypoint", "log", "travelbug", "user", "country", "route", "leg",
                "trail", "point", "event", "query", "queryresult", "geotour", "workqueue"}) {
            assertTrue(table, tables.contains(table));
        }
        assertEquals(164, db.getDatabaseVersion());
    }

    @Test
    public void importsCachesWaypointLogsAndTrackables() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        MainService service = HostApplication.service.get();
        DatabaseWrapper db = app.getDatabase();
        ImportStats stats = new ImportStats();
        new GpxImporter(service, db, "Bob", System.currentTimeMillis(), stats)
                .importFile(copyResource("/gpx/two-caches.gpx", new File(MainApplication.storageDir, "gpx")).getParent(), false);

        Geocache tower = Geocache.findByGcCode(db, "GC1A2B3");
        assertNotNull(tower);
        assertEquals("Fernsehturm Cache", tower.getName());
        assertEquals("Under the bench", tower.getNoteHtml(true));
        Geocache gate = Geocache.findByGcCode(db, "GC4D5E6");
        assertNotNull(gate);
        assertEquals(15, tower.getDifficulty().getRate());
        assertEquals(20, tower.getTerrain().getValue());
        assertEquals(30, gate.getDifficulty().getRate());
        assertEquals(25, gate.getTerrain().getValue());

        ArrayList<LogEntry> logs = LogEntry.loadForCache(db, 0L, tower.getCacheId(), 10);
        assertEquals(2, logs.size());
        assertEquals(1, LogEntry.loadForCache(db, 0L, gate.getCacheId(), 10).size());

        ArrayList<Travelbug> bugs = Travelbug.findByCacheId(db, tower.getCacheId(), 10);
        assertEquals(1, bugs.size());
        assertEquals("TB12AB3", bugs.get(0).getRef());

        Waypoint parking = Waypoint.findByCode(db, "PK4D5E6");
        assertNotNull(parking);
        assertEquals("Park here", parking.getComment());
        assertEquals(gate.getCacheId(), parking.getCacheId());
    }
}
