package api.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.util.GeoUtils;

import com.sun.net.httpserver.HttpServer;
import com.velnefen.velnefen.activities.MainApplication;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ApiServer;

/** The rules of the query builder and the parser, and the client's error paths. */
@RunWith(RobolectricTestRunner.class)
public class GeocachingParserTest {

    private MainApplication app;
    private RemoteSync sync;
    private DatabaseWrapper db;

    @Before
    public void startAppAndServer() throws Exception {
        app = RemoteSyncTest.startWithServer();
        sync = app.getDownloadManager();
        db = app.getDatabase();
        RemoteSyncTest.signIn(app);
    }

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    private static Query codes(String codes) {
        Query query = new Query(QueryType.RefreshCache);
        query.setSearchType(Query.SearchType.CacheCodes);
        query.setCacheCodes(codes);
        return query;
    }

    @Test
    public void buildsQueryStringsAndReadsDates() {
        GeocacheQuery filters = GeocacheQuery.create();
        filters.addFilter("codes", "GC1A001,GC1A002");
        filters.addNotFilter("foundBy", "Bob & Ann");
        filters.addFilterInt("minFav:", 5);
        GeocacheQuery page = GeocacheQuery.create();
        page.merge(filters);
        page.setPaging(50, 50);
        page.addField("name");
        page.addField("name");
        page.addExpansion("geocachelogs", 30);
        StringBuilder url = new StringBuilder("/v1/geocaches/search");
        page.appendTo(url);
        assertEquals("/v1/geocaches/search?skip=50&take=50&fields=name&expand=geocachelogs%3A30"
                + "&q=codes%3AGC1A001%2CGC1A002+%21foundBy%3ABob+%26+Ann+minFav%3A5", url.toString());
        StringBuilder plain = new StringBuilder("/v1/countries");
        GeocacheQuery.create().appendTo(plain);
        assertEquals("/v1/countries", plain.toString());

        long time = Date.UTC(111, 2, 5, 14, 7, 9);
        assertEquals(time, GeocachingParser.parseDate("2011-03-05T14:07:09.123Z"));
        assertEquals(time, GeocachingParser.parseDate("2011-03-05T14:07:09"));
        assertEquals(Date.UTC(111, 2, 5, 0, 0, 0), GeocachingParser.parseDate("2011-03-05"));
        assertEquals(0L, GeocachingParser.parseDate(null));
    }

    /** Status decides available and archived; a lite result keeps what a full one stored. */
    @Test
    public void readsStatusAndKeepsFullDetailsOnLiteResults() {
        Query area = new Query(QueryType.MapPointRadius);
        area.setSearchType(Query.SearchType.PointRadius);
        area.setCenter(GeoUtils.pack(52516270, 13377700));
        area.setRadius(20000);
        assertTrue(sync.getErrorMessage(), sync.searchGeocaches(area, null, System.currentTimeMillis()));
        Geocache disabled = Geocache.findByGcCode(db, "GC1A003");
        assertFalse(disabled.isAvailable());
        assertFalse(disabled.isArchived());
        Geocache archived = Geocache.findByGcCode(db, "GC1A006");
        assertFalse(archived.isAvailable());
        assertTrue(archived.isArchived());
        assertTrue(Geocache.findByGcCode(db, "GC1A001").isAvailable());

        assertTrue(sync.refreshGeocache(codes("GC1A001"), null, System.currentTimeMillis()));
        Query lite = codes("GC1A001");
        lite.setLight(true);
        assertTrue(sync.searchGeocaches(lite, null, System.currentTimeMillis()));
        Geocache gate = Geocache.findByGcCode(db, "GC1A001");
        assertTrue(gate.getLongDesc(), gate.getLongDesc().contains("Bring a pen"));
        assertEquals(3, LogEntry.loadForCache(db, 0L, gate.getCacheId(), 10).size());
        assertEquals("Found on a sunny morning. TFTC!", LogEntry.loadForCache(db, 0L, gate.getCacheId(), 10).get(0).getText());
    }

    /** An error body ends the call with its message; a 401 the refresh cannot mend leaves the session unauthorized. */
    @Test
    public void errorAnswersEndTheCall() throws Exception {
        assertFalse(sync.refreshGeocache(codes("GC0000"), null, 0));
        assertTrue(sync.getErrorMessage(), sync.getErrorMessage().contains("HTTP status code 404"));
        assertTrue(sync.getErrorMessage(), sync.getErrorMessage().contains("Geocache GC0000 not found"));
        assertEquals(HttpStatus.Error, app.getTrackableStore().getStatus());
        assertTrue(sync.checkSession());

        // A restarted server knows neither the access token nor the refresh token
        RemoteSyncTest.pointAt(app, ApiServer.start("stubs/server/data.gpx", 0));
        assertFalse(sync.refreshGeocache(codes("GC1A001"), null, 0));
        assertFalse(sync.checkSession());
    }

    @Test
    public void tooManyRequestsIsRetriedFiveTimesThenFails() throws Exception {
        assertRetriedFiveTimesThenFails(null);
    }

    @Test
    public void tooManyRequestsWithAnErrorBodyIsRetriedAfterTheResetWait() throws Exception {
        assertRetriedFiveTimesThenFails("{\"statusCode\":429,\"errorMessage\":\"Too many requests\"}");
    }

    private void assertRetriedFiveTimesThenFails(String body) throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer limited = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        limited.createContext("/", exchange -> {
            calls.incrementAndGet();
            exchange.getResponseHeaders().add("x-rate-limit-reset", "1");
            if (body == null) {
                exchange.sendResponseHeaders(429, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(429, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        limited.start();
        try {
            RemoteSyncTest.pointAt(app, limited.getAddress().getPort());
            assertFalse(sync.refreshGeocache(codes("GC1A001"), null, 0));
            assertEquals(5, calls.get());
            assertEquals(HttpStatus.Error, app.getTrackableStore().getStatus());
            assertTrue(sync.checkSession());
        } finally {
            limited.stop(0);
        }
    }
}
