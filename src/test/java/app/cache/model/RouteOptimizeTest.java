/*
 * Imports five caches from a bundled GPX file and adds them to a repeating route in zig-zag order.
 * It then checks that every PopulationSolver variant and Route.optimize reach the length of the
 * plain ring tour. ringLength adds up the ring's closed-loop distances from the database, so the
 * expected length needs no hard-coded number. The fixture must be imported before the route is
 * built, because caches are looked up by their codes.
 */
package app.cache.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache.db.DatabaseWrapper;
import app.cache.util.GeoUtils;
import app.garmerel.GpxImporter;
import app.garmerel.ImportStats;

import com.velnefen.velnefen.HostApplication;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The route solvers on a known small case: five caches on a convex ring, added crosswise. */
@RunWith(RobolectricTestRunner.class)
public class RouteOptimizeTest {

    /** Codes in the order the fixture lists them: a zig-zag across the ring. */
    static final String[] FILE_ORDER = {"GC5R001", "GC5R003", "GC5R005", "GC5R002", "GC5R004"};
    /** The ring itself, the shortest round tour. */
    static final String[] RING = {"GC5R001", "GC5R002", "GC5R003", "GC5R004", "GC5R005"};

    static void importFiveCaches(DatabaseWrapper db) throws Exception {
        // The importer reads from a folder, so the resource is first copied into a file under the
        // app's storage directory.
        File dir = new File(MainApplication.storageDir, "routes");
        dir.mkdirs();
        try (InputStream in = RouteOptimizeTest.class.getResourceAsStream("/routes/five-caches.gpx");
             FileOutputStream out = new FileOutputStream(new File(dir, "five-caches.gpx"))) {
            in.transferTo(out);
        }
        new GpxImporter(HostApplication.service.get(), db, "Bob", System.currentTimeMillis(), new ImportStats())
                .importFile(dir.getPath(), false);
    }

    static long ringLength(DatabaseWrapper db) {
        long total = 0;
        for (int i = 0; i < RING.length; i++) {
            total += GeoUtils.distance(Geocache.findByGcCode(db, RING[i]).getCoordinates(),
                    Geocache.findByGcCode(db, RING[(i + 1) % RING.length]).getCoordinates());
        }
        return total;
    }

    @Test
    public void everySolverFindsTheRingAndOptimizeSavesIt() throws Exception {
        DatabaseWrapper db = ((MainApplication) RuntimeEnvironment.getApplication()).getDatabase();
        importFiveCaches(db);
        Route route = new Route();
        route.setName("Ring");
        route.setRepeat(true);
        route.save(db, false);
        for (String code : FILE_ORDER) {
            route.addCache(db, Geocache.findByGcCode(db, code));
        }
        Route loaded = Route.getRoute(db, route.getId(), true);
        long before = loaded.getLength(db);
        long ring = ringLength(db);
        // The file order must be longer than the ring, otherwise the solvers would have nothing to
        // shorten.
        assertTrue(before > ring);

        PopulationSolver[] solvers = {new PopulationSolver(db), new MutatingSolver(db), new CrossoverSolver(db), new TwoOptSolver(db)};
        for (PopulationSolver solver : solvers) {
            ArrayList<Leg> tour = solver.solve(loaded);
            assertEquals(5, tour.size());
            // Each solver must return all five legs at exactly the ring's length; the class name
            // in the message tells which solver failed.
            assertEquals(solver.getClass().getSimpleName(), ring, new RouteDistance(db, tour.toArray(new Leg[0])).getDistance());
        }

        loaded.optimize(db);
        assertEquals(ring, loaded.getLength(db));
        // With repeat the first leg stays the start.
        assertEquals(Geocache.findByGcCode(db, "GC5R001").getCacheId(), loaded.getPoints().get(0).getCacheId());
        // Saving and reloading the route shows that the optimized order was stored, not only held
        // in memory.
        loaded.save(db, true);
        assertEquals(ring, Route.getRoute(db, route.getId(), true).getLength(db));
    }
}
