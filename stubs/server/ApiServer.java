/*
 * Stands in for the geocaching web API (https://api.groundspeak.com/v1/...) and its OAuth2 sign-in
 * (the authorize page and the token endpoint), for local runs and tests of api.parser on this
 * machine. It binds to the loopback address only and serves the caches, logs, users, trackables,
 * lists and geotours of a data set it loads at start: a GPX 1.0 file with Groundspeak cache
 * extensions (as the app imports them) plus a companion JSON file of the same name (data.gpx ->
 * data.json) with what GPX cannot hold (user profiles, souvenirs, trackable details and logs,
 * favourites, lists, geotours, countries and states). Every answer is computed from that data;
 * logs, images, notes, favourites and user waypoints that clients create are kept in memory, so
 * later reads show them.
 *
 * Start:  java stubs/server/ApiServer.java stubs/server/data.gpx [PORT]   (default port 8765)
 * Tests:  int port = ApiServer.start("stubs/server/data.gpx", 0); ... ApiServer.stop();
 * The app is pointed at it with the shared preference api_server = http://127.0.0.1:PORT.
 * JDK only: com.sun.net.httpserver, javax.xml; JSON is written and read by hand here.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

public class ApiServer {

    /**
     * The one instance being served. start replaces it and stop shuts it down, and both lock the
     * class so that calls from test threads cannot interleave.
     */
    private static ApiServer running;

    /** Starts the server on the loopback address; port 0 picks a free port. Returns the port. */
    public static synchronized int start(String dataFile, int port) throws Exception {
        // Any earlier server is stopped first, so a test that starts twice does not leave the old
        // listener bound. The data is loaded in the constructor before anything is bound, so a
        // broken data file throws before a port is taken.
        stop();
        running = new ApiServer(new File(dataFile));
        // listen reports the port actually bound, which for port 0 is the free one the system
        // picked. This is the number a test must use.
        return running.listen(port);
    }

    public static synchronized void stop() {
        if (running != null) {
            // A delay of 0 closes the listener without waiting for exchanges still in progress.
            running.http.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/ApiServer.java DATAFILE.gpx [PORT]");
            System.exit(2);
        }
        // Without a second argument the port is 8765. A second argument that is not a number
        // throws NumberFormatException and the server does not start.
        int port = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("ApiServer listening on http://127.0.0.1:" + port + " (set api_server to this)");
    }

    // ---------------------------------------------------------------- data

    static final class User {
        /**
         * code is the PR reference code and the key in users. name comes from the owner or finder
         * text in the GPX, or from username in the JSON. level defaults to 1, and userJson allows
         * only 3 full calls below level 2. souvenirs holds the raw JSON maps, passed through pick
         * unchanged.
         */
        String code, name, joined, profileText;
        int level = 1, favoritePoints;
        List<Object> souvenirs = new ArrayList<>();
    }

    static final class Cache {
        /**
         * code is the key in caches, and cache() looks it up upper-cased. gpxBytes is the UTF-8
         * size of the cache's serialized wpt element, and userLists sums it into sizeInBytes.
         * placed is in milliseconds, UTC.
         */
        String code, name, ownerCode, ownerAlias, country, state, shortDesc, longDesc, hints, note;
        int typeId, sizeId, gpxBytes;
        double difficulty, terrain, lat, lon;
        long placed;
        boolean available = true, archived, premium;
        /**
         * Each attribute is a pair {id, 1 when inc="1" else 0}. attributeNames maps the id to its
         * text and also feeds attributeTypes.
         */
        List<int[]> attributes = new ArrayList<>();
        Map<Integer, String> attributeNames = new LinkedHashMap<>();
        List<Wpt> waypoints = new ArrayList<>();
        /**
         * Holds user codes. Its size is the cache's favoritePoints. The set ignores a second add
         * by the same user and lists users in the order they were added.
         */
        Set<String> favoritedBy = new LinkedHashSet<>();
    }

    static final class Wpt {
        /**
         * An additional waypoint: a GPX wpt element without a cache child. typeName is the part of
         * the GPX type after "|".
         */
        String code, name, comment, typeName;
        double lat, lon;
    }

    static final class Log {
        /**
         * code is the GPX log id for loaded logs, or GL plus hex for logs created through the API.
         * encoded comes from the text element's encoded attribute.
         */
        String code, cacheCode, text, ownerCode;
        int typeId;
        boolean encoded;
        long date;
        List<Image> images = new ArrayList<>();
    }

    static final class Image {
        /**
         * data is set only for uploaded images, whose url is the relative /images/CODE.jpg path.
         * Images read from the GPX keep their url as written and have no data, so image() answers
         * 404 for them.
         */
        String code, description, url;
        long created;
        byte[] data;
    }

    static final class Trackable {
        String code, name, description, goal, ownerCode;
        long released;
        List<TbLog> logs = new ArrayList<>();
    }

    static final class TbLog {
        /**
         * cacheCode is null for a log that names no cache. typeId decides where whereabouts places
         * the trackable.
         */
        String code, trackableCode, cacheCode, text, ownerCode;
        int typeId;
        long date;
        List<Image> images = new ArrayList<>();
    }

    static final class UserWaypoint {
        /**
         * A corrected waypoint supplies correctedCoordinates to cacheJson, but only for its owner.
         */
        String code, cacheCode, description, ownerCode;
        boolean corrected;
        double lat, lon;
    }

    static final class Grant {
        /**
         * One pending authorization code. It holds the PKCE challenge and method, the state and
         * redirect URI to compare at the token exchange, the user to sign in, and an expiry in
         * milliseconds ten minutes after issue.
         */
        String challenge, method, state, redirectUri, user;
        long expires;
    }

    /**
     * handle calls route while holding this monitor, so every read and write of the maps and lists
     * below happens for one request at a time.
     */
    private final Object lock = new Object();
    private HttpServer http;
    /**
     * The signed-in user: the JSON member "me", or else the first user registered while loading.
     * Every sign-in grants this user, and only this user's cache calls are counted against the
     * daily limits.
     */
    private final String me;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Cache> caches = new LinkedHashMap<>();
    private final List<Log> logs = new ArrayList<>();
    private final Map<String, Trackable> trackables = new LinkedHashMap<>();
    private final Map<String, UserWaypoint> userWaypoints = new LinkedHashMap<>();
    private final Map<String, Image> images = new HashMap<>();
    private final List<Map<String, Object>> countries = new ArrayList<>();
    private final List<Map<String, Object>> states = new ArrayList<>();
    private final List<Map<String, Object>> geotours = new ArrayList<>();
    private final List<Map<String, Object>> lists = new ArrayList<>();
    /**
     * Every reference code seen while loading or created since: caches, logs, users, trackables,
     * trackable logs and images. newCode checks this set so it never hands out a code already in
     * use.
     */
    private final Set<String> codes = new HashSet<>();
    private final Map<String, Grant> grants = new HashMap<>();
    /**
     * The expiry is in milliseconds since the epoch. route compares it with the clock on every
     * /v1/ request.
     */
    private final Map<String, Object[]> accessTokens = new HashMap<>(); // token -> {user, expiry}
    /**
     * Each refresh token is single use: token() removes it and issues a new pair.
     */
    private final Map<String, String> refreshTokens = new HashMap<>();   // token -> user
    /**
     * Reported as lastUpdatedDateUtc of every list.
     */
    private final long loadedAt = System.currentTimeMillis();
    /**
     * How many caches me had favourited at load. userJson subtracts favourites added since then
     * from the stored points. For example, 10 points with 3 favourites at load and 5 now gives 8.
     */
    private int favouritesAtLoad;
    /**
     * The UTC day number (milliseconds / 86400000) that liteUsed and fullUsed belong to. newDay
     * resets both counters when the day changes.
     */
    private long limitsDay;
    private int liteUsed, fullUsed;
    private final SecureRandom random = new SecureRandom();

    /**
     * Log types that count as a find: 2, 10 and 11, which the LOG_TYPES table below names Found
     * it, Attended and Webcam Photo Taken.
     */
    private static final int[] FIND_TYPES = {2, 10, 11};
    /**
     * Maps a lower-cased log type name to its id, for GPX logs whose type element has no id
     * attribute.
     */
    private static final Map<String, Integer> LOG_TYPES = new HashMap<>();
    private static final Map<Integer, String> TYPE_NAMES = new HashMap<>();
    private static final Map<Integer, String> SIZE_NAMES = new HashMap<>();

    static {
        // Each entry is "name:id", split at the last colon, so the id is the text after it. Both
        // "Archive" and "Archived" map to 5.
        String[] logTypes = {"Found it:2", "Didn't find it:3", "Write note:4", "Archive:5", "Archived:5",
                "Needs Archived:7", "Will Attend:9", "Attended:10", "Webcam Photo Taken:11", "Unarchive:12",
                "Retrieve It from a Cache:13", "Dropped Off:14", "Transfer:15", "Mark Missing:16",
                "Grab It (Not from a Cache):19", "Temporarily Disable Listing:22", "Enable Listing:23",
                "Publish Listing:24", "Needs Maintenance:45", "Owner Maintenance:46", "Update Coordinates:47",
                "Discovered It:48", "Post Reviewer Note:68", "Announcement:74", "Visited:75"};
        for (String t : logTypes) {
            int i = t.lastIndexOf(':');
            LOG_TYPES.put(t.substring(0, i).toLowerCase(Locale.ROOT), Integer.parseInt(t.substring(i + 1)));
        }
        // Split at the first colon: the id is the leading number and the rest is the display name,
        // so a name may contain "/".
        String[] types = {"2:Traditional", "3:Multi-cache", "4:Virtual", "5:Letterbox Hybrid", "6:Event",
                "8:Mystery/Unknown", "9:Project APE", "11:Webcam", "12:Locationless (Reverse)", "13:CITO",
                "137:Earthcache", "453:Mega-Event", "1304:GPS Adventures Exhibit", "1858:Wherigo",
                "3653:Community Celebration Event", "3773:Geocaching HQ", "3774:Geocaching HQ Celebration",
                "4738:Geocaching HQ Block Party", "7005:Giga-Event"};
        for (String t : types) {
            int i = t.indexOf(':');
            TYPE_NAMES.put(Integer.parseInt(t.substring(0, i)), t.substring(i + 1));
        }
        String[] sizes = {"1:Not chosen", "2:Micro", "3:Regular", "4:Large", "5:Virtual", "6:Other", "8:Small"};
        for (String t : sizes) {
            int i = t.indexOf(':');
            SIZE_NAMES.put(Integer.parseInt(t.substring(0, i)), t.substring(i + 1));
        }
    }

    private ApiServer(File gpx) throws Exception {
        // The GPX is read first so that the caches exist when loadJson attaches favourites by
        // cache code. The JSON then adds to or overwrites the users that the GPX registered.
        loadGpx(gpx);
        String name = gpx.getName();
        // data.gpx gives data.json in the same folder. A name with no dot, or only a leading one,
        // keeps the whole name, so ".gpx" gives ".gpx.json".
        File json = new File(gpx.getAbsoluteFile().getParentFile(),
                (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + ".json");
        // When the companion file is missing, an empty map stands in and every JSON section comes
        // out empty.
        Map<String, Object> extra = json.exists()
                ? asMap(new JsonIn(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).value())
                : new HashMap<>();
        String signedIn = loadJson(extra);
        // If the data has neither a "me" member nor any user, next() throws NoSuchElementException
        // and the server does not start.
        me = signedIn != null ? signedIn : users.keySet().iterator().next();
        // Taken after both files are loaded, as the baseline for the favoritePoints that userJson
        // reports.
        favouritesAtLoad = favouritesBy(me);
    }

    private int listen(int port) throws IOException {
        // Binds the loopback address only. A backlog of 0 leaves the queue length to the system
        // default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A single context on "/" sends every path to handle. All routing happens in route.
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    // ---------------------------------------------------------------- loading

    private void loadGpx(File file) throws Exception {
        // Namespace awareness makes getLocalName work in children(), so elements match by local
        // name whatever namespace prefix the file uses.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(file);
        // Waypoints without a cache element are collected here and attached only after every cache
        // is read, because a waypoint may come before its cache in the file.
        List<Wpt> children = new ArrayList<>();
        // The XML declaration is turned off so that gpxBytes counts only the wpt element itself.
        LSSerializer xml = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
        xml.getDomConfig().setParameter("xml-declaration", false);
        for (Element wpt : children(doc.getDocumentElement(), "wpt")) {
            double lat = Double.parseDouble(wpt.getAttribute("lat"));
            double lon = Double.parseDouble(wpt.getAttribute("lon"));
            Element gc = child(wpt, "cache");
            if (gc == null) {
                Wpt w = new Wpt();
                w.code = text(wpt, "name");
                w.name = text(wpt, "desc");
                w.comment = text(wpt, "cmt");
                String type = text(wpt, "type");
                // A type like "Waypoint|Parking Area" keeps "Parking Area". A type without "|" is
                // kept whole, and a missing type stays null.
                w.typeName = type != null && type.contains("|") ? type.substring(type.indexOf('|') + 1) : type;
                w.lat = lat;
                w.lon = lon;
                children.add(w);
                continue;
            }
            Cache c = new Cache();
            c.code = text(wpt, "name");
            // When the wpt name is missing or empty, the code falls back to the cache element's id
            // attribute.
            if (c.code == null || c.code.isEmpty()) {
                c.code = gc.getAttribute("id");
            }
            c.lat = lat;
            c.lon = lon;
            c.gpxBytes = xml.writeToString(wpt).getBytes(StandardCharsets.UTF_8).length;
            c.placed = parseDate(text(wpt, "time"));
            // A cache is available unless the attribute is exactly "false", ignoring case, so a
            // missing attribute means available. archived and premium are set only by "true".
            c.available = !"false".equalsIgnoreCase(gc.getAttribute("available"));
            c.archived = "true".equalsIgnoreCase(gc.getAttribute("archived"));
            c.premium = "true".equalsIgnoreCase(gc.getAttribute("memberonly"));
            c.name = text(gc, "name");
            c.ownerAlias = text(gc, "placed_by");
            // Registers the owner in users and codes as a side effect. ownerCode is null when
            // there is no owner element.
            c.ownerCode = user(child(gc, "owner"));
            c.typeId = intAttr(child(gc, "type"), "id");
            c.sizeId = intAttr(child(gc, "container"), "id");
            // Difficulty and terrain are required. A missing element passes null to parseDouble,
            // which throws, and loading fails.
            c.difficulty = Double.parseDouble(text(gc, "difficulty"));
            c.terrain = Double.parseDouble(text(gc, "terrain"));
            c.country = text(gc, "country");
            c.state = text(gc, "state");
            c.shortDesc = text(gc, "short_description");
            c.longDesc = text(gc, "long_description");
            c.hints = text(gc, "encoded_hints");
            c.note = text(gc, "personal_note");
            Element attrs = child(gc, "attributes");
            if (attrs != null) {
                for (Element a : children(attrs, "attribute")) {
                    int id = Integer.parseInt(a.getAttribute("id"));
                    // Only inc="1" marks an attribute as on. Any other value, or a missing inc,
                    // stores 0.
                    c.attributes.add(new int[]{id, "1".equals(a.getAttribute("inc")) ? 1 : 0});
                    c.attributeNames.put(id, a.getTextContent().trim());
                }
            }
            Element logList = child(gc, "logs");
            if (logList != null) {
                for (Element l : children(logList, "log")) {
                    Log log = new Log();
                    log.code = l.getAttribute("id");
                    log.cacheCode = c.code;
                    log.date = parseDate(text(l, "date"));
                    Element type = child(l, "type");
                    // An id attribute on the type wins. Otherwise the lower-cased text is looked
                    // up in LOG_TYPES, and unknown text becomes 4, Write note.
                    log.typeId = type.hasAttribute("id") ? intAttr(type, "id")
                            : LOG_TYPES.getOrDefault(type.getTextContent().trim().toLowerCase(Locale.ROOT), 4);
                    log.ownerCode = user(child(l, "finder"));
                    Element text = child(l, "text");
                    log.text = text == null ? "" : text.getTextContent().trim();
                    log.encoded = text != null && "true".equalsIgnoreCase(text.getAttribute("encoded"));
                    Element imageList = child(l, "images");
                    if (imageList != null) {
                        for (Element i : children(imageList, "image")) {
                            Image image = new Image();
                            // Images read from the GPX get fresh IM codes. These are reserved
                            // before any upload, so uploaded images continue the numbering after
                            // them.
                            image.code = newCode("IM");
                            image.description = text(i, "name");
                            image.url = text(i, "url");
                            image.created = log.date;
                            log.images.add(image);
                            images.put(image.code, image);
                        }
                    }
                    logs.add(log);
                    // Loaded log codes are reserved so that newCode never reuses one for a created
                    // log.
                    codes.add(log.code);
                }
            }
            caches.put(c.code, c);
            codes.add(c.code);
        }
        // Additional waypoints share the cache code after their two-letter prefix (PK1A002 -> GC1A002)
        for (Wpt w : children) {
            for (Cache c : caches.values()) {
                // Compares everything after the first two characters. For example, PK1A002 joins
                // the cache GC1A002 because both end in "1A002".
                if (w.code != null && w.code.length() > 2 && w.code.substring(2).equals(c.code.substring(2))) {
                    c.waypoints.add(w);
                }
            }
        }
    }

    /** A user element (owner or finder) with a PR code in its id attribute; the user is registered. */
    private String user(Element e) {
        // Returns null for a missing element, which leaves ownerCode null.
        if (e == null) {
            return null;
        }
        String code = e.getAttribute("id");
        // A user named in many logs gets one entry. The name is overwritten by each occurrence, so
        // the last one read stands.
        User u = users.computeIfAbsent(code, k -> new User());
        u.code = code;
        u.name = e.getTextContent().trim();
        codes.add(code);
        return code;
    }

    /**
     * Every section is optional: asList and asMap turn a missing member into an empty collection.
     * Returns the "me" member, or null. A non-string "me" makes the cast throw.
     */
    @SuppressWarnings("unchecked")
    private String loadJson(Map<String, Object> data) {
        for (Object o : asList(data.get("users"))) {
            Map<String, Object> m = asMap(o);
            User u = users.computeIfAbsent(str(m, "referenceCode"), k -> new User());
            u.code = str(m, "referenceCode");
            u.name = str(m, "username");
            // JsonIn gives whole numbers as Long, so num reads them through Number and the cast
            // truncates to int.
            u.level = (int) num(m, "membershipLevelId", 1);
            u.joined = str(m, "joinedDateUtc");
            u.profileText = str(m, "profileText");
            u.favoritePoints = (int) num(m, "favoritePoints", 0);
            u.souvenirs = asList(m.get("souvenirs"));
            codes.add(u.code);
        }
        for (Object o : asList(data.get("countries"))) {
            countries.add(asMap(o));
        }
        for (Object o : asList(data.get("states"))) {
            states.add(asMap(o));
        }
        // favorites maps a cache code to an array of user codes. Codes of caches that are not
        // loaded are skipped without error.
        for (Map.Entry<String, Object> e : asMap(data.get("favorites")).entrySet()) {
            Cache c = caches.get(e.getKey());
            if (c != null) {
                for (Object u : asList(e.getValue())) {
                    c.favoritedBy.add((String) u);
                }
            }
        }
        for (Object o : asList(data.get("trackables"))) {
            Map<String, Object> m = asMap(o);
            Trackable t = new Trackable();
            t.code = str(m, "referenceCode");
            t.name = str(m, "name");
            t.description = str(m, "description");
            t.goal = str(m, "goal");
            t.ownerCode = str(m, "owner");
            // A missing date gives 0, the epoch, because parseDate returns 0 for null.
            t.released = parseDate(str(m, "releasedDate"));
            for (Object lo : asList(m.get("logs"))) {
                Map<String, Object> lm = asMap(lo);
                TbLog l = new TbLog();
                l.code = str(lm, "referenceCode");
                l.trackableCode = t.code;
                l.cacheCode = str(lm, "geocacheCode");
                l.text = str(lm, "text");
                l.ownerCode = str(lm, "owner");
                // A log without trackableLogType counts as type 4.
                l.typeId = (int) num(lm, "trackableLogType", 4);
                l.date = parseDate(str(lm, "loggedDate"));
                t.logs.add(l);
                codes.add(l.code);
            }
            trackables.put(t.code, t);
            codes.add(t.code);
        }
        for (Object o : asList(data.get("geotours"))) {
            geotours.add(asMap(o));
        }
        for (Object o : asList(data.get("lists"))) {
            lists.add(asMap(o));
        }
        return (String) data.get("me");
    }

    // ---------------------------------------------------------------- HTTP

    static final class Req {
        /**
         * Per-request state, filled by handle and route. seg holds the path after "/v1/", split at
         * "/" and URL-decoded. fields holds the lower-cased names from the fields parameter, or
         * null when it is absent, in which case pick keeps everything. expand maps a name to a
         * count, so "geocachelogs:5,trackables" gives {geocachelogs=5, trackables=10}. total is
         * set by page and attributeTypes and becomes x-total-count; -1 means no header.
         */
        String method, path, base, user;
        String[] seg;
        Map<String, String> query = new HashMap<>();
        Map<String, Object> body;
        byte[] raw;
        Set<String> fields;
        Map<String, Integer> expand = new HashMap<>();
        int total = -1;

        /**
         * Returns -1 when the name was not expanded. 0 means it was expanded with room for no
         * items.
         */
        int expansion(String name) {
            return expand.getOrDefault(name.toLowerCase(Locale.ROOT), -1);
        }

        /**
         * A missing or empty parameter gives def. A value that is not a number throws
         * NumberFormatException, which handle answers with 400.
         */
        int intParam(String name, int def) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }
    }

    /** An answer other than 200 with a JSON body. */
    static final class Answer extends RuntimeException {
        /**
         * Thrown as control flow out of route and the lock. The four-argument super call turns off
         * suppression and the stack trace, so throwing one costs little. handle catches it before
         * its generic RuntimeException clause; the order of those clauses matters because Answer
         * is itself a RuntimeException.
         */
        final int status;
        final String body;
        final String type;

        Answer(int status, String body, String type) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    static Answer error(int status, String message) {
        // The body has the form {"statusCode":404,"errorMessage":"..."}.
        return new Answer(status, json(obj("statusCode", status, "errorMessage", message)), "application/json");
    }

    private void handle(HttpExchange ex) throws IOException {
        // The request body is read in full before the lock is taken, so route works only on bytes
        // already in memory. The result decides the answer: a byte array is an image, typed png or
        // jpeg by the path's extension; null is 204 with no body; anything else is JSON, with 201
        // for every POST and 200 otherwise.
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            // The base comes from the Host header, so image URLs built from it point back at
            // whatever address the client used.
            r.base = "http://" + ex.getRequestHeaders().getFirst("Host");
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                r.query = form(rawQuery);
            }
            try (InputStream in = ex.getRequestBody()) {
                r.raw = in.readAllBytes();
            }
            Object result;
            synchronized (lock) {
                result = route(ex, r);
            }
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = r.path.endsWith(".png") ? "image/png" : "image/jpeg";
            } else if (result == null) {
                status = 204;
                out = null;
            } else {
                status = "POST".equals(r.method) ? 201 : 200;
                out = json(result).getBytes(StandardCharsets.UTF_8);
            }
            // Only list answers built by page or attributeTypes set total, so only they carry
            // x-total-count.
            if (r.total >= 0) {
                ex.getResponseHeaders().add("x-total-count", String.valueOf(r.total));
            }
        } catch (Answer a) {
            status = a.status;
            out = a.body.getBytes(StandardCharsets.UTF_8);
            type = a.type;
            // Every 401 also carries WWW-Authenticate: Bearer.
            if (status == 401) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Bearer");
            }
        } catch (RuntimeException e) {
            status = 400;
            out = json(obj("statusCode", 400, "errorMessage", "Bad request: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", type);
        if (out == null) {
            // A length of -1 tells HttpExchange that no body follows, which a 204 needs.
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Object route(HttpExchange ex, Req r) {
        // Three paths need no token: the sign-in page, the token endpoint and image files.
        // Everything under /v1/ needs a live bearer token.
        if (r.path.equals("/oauth/authorize.aspx") && r.method.equals("GET")) {
            // authorize returns an Answer that is thrown, so the HTML page goes out with its own
            // status and content type.
            throw authorize(r);
        }
        if (r.path.equals("/token") && r.method.equals("POST")) {
            return token(form(new String(r.raw, StandardCharsets.UTF_8)));
        }
        if (r.path.startsWith("/images/") && r.method.equals("GET")) {
            return image(r.path.substring(8));
        }
        if (!r.path.startsWith("/v1/")) {
            throw error(404, "No such endpoint " + r.path);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // The "Bearer " prefix is matched without regard to case over seven characters, and the
        // rest is trimmed before lookup. An unknown token gives null.
        Object[] token = auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7)
                ? accessTokens.get(auth.substring(7).trim()) : null;
        if (token == null || (long) token[1] < System.currentTimeMillis()) {
            throw error(401, "Unauthorized: missing, unknown or expired bearer token");
        }
        r.user = (String) token[0];
        // "/v1/geocaches/GC1/geocachelogs" becomes ["geocaches", "GC1", "geocachelogs"]. Splitting
        // before decoding keeps an encoded "/" inside its segment.
        r.seg = r.path.substring(4).split("/");
        for (int i = 0; i < r.seg.length; i++) {
            r.seg[i] = URLDecoder.decode(r.seg[i], StandardCharsets.UTF_8);
        }
        if (r.query.containsKey("fields")) {
            r.fields = new HashSet<>();
            for (String f : r.query.get("fields").split(",")) {
                r.fields.add(f.trim().toLowerCase(Locale.ROOT));
            }
        }
        if (r.query.containsKey("expand")) {
            for (String e : r.query.get("expand").split(",")) {
                String[] p = e.trim().toLowerCase(Locale.ROOT).split(":");
                // An expansion without a count gets 10.
                r.expand.put(p[0], p.length > 1 ? Integer.parseInt(p[1]) : 10);
            }
        }
        // The body is parsed for every method except GET. A JSON body that is not an object
        // becomes an empty map, and text that is not JSON throws, giving 400.
        if (r.raw.length > 0 && !r.method.equals("GET")) {
            r.body = asMap(new JsonIn(new String(r.raw, StandardCharsets.UTF_8)).value());
        }
        String key = r.method + " " + r.seg[0] + (r.seg.length > 2 ? "/*/" + r.seg[2]
                : r.seg.length > 1 ? (r.seg[1].equals("search") ? "/search" : "/*") : "");
        switch (key) {
            case "GET countries":
                return page(r, countries, m -> m);
            case "GET states":
                return page(r, states, m -> m);
            case "GET attributes":
                return attributeTypes(r);
            case "GET users/*":
                return userJson(r, userArg(r));
            case "GET users/*/souvenirs":
                return page(r, users.get(userArg(r)).souvenirs, s -> pick(r, asMap(s)));
            case "GET users/*/images":
                return gallery(r, userArg(r));
            case "GET users/*/geocachelogs":
                return usersLogs(r, userArg(r));
            case "GET users/*/lists":
                return userLists(r);
            case "GET lists/*/geocaches":
                return listCaches(r);
            case "GET geocaches/search":
                // Every cache placed on the page goes through cacheJson and so counts against the
                // daily limits.
                return cacheList(r, search(r.query.get("q")));
            case "GET geocaches/*":
                return cacheJson(r, cache(r.seg[1]), false);
            case "GET geocaches/*/geocachelogs":
                // Logs come newest first. images:N in expand adds up to N images to each log.
                return page(r, logsOf(cache(r.seg[1]).code), l -> logJson(r, l, r.expansion("images"), true));
            case "GET geocaches/*/images":
                return page(r, cacheImages(cache(r.seg[1]).code), i -> pick(r, imageJson(r, i, false)));
            case "GET geocaches/*/favoritedby":
                return page(r, new ArrayList<>(cache(r.seg[1]).favoritedBy), u -> pick(r, userRef(u)));
            case "GET geocaches/*/trackables":
                return page(r, trackablesIn(cache(r.seg[1]).code), t -> trackableJson(r, t, "", true));
            case "GET trackables":
                return page(r, usersTrackables(r), t -> trackableJson(r, t, "", true));
            case "GET trackables/*/trackablelogs":
                return page(r, newestFirst(trackable(r.seg[1]).logs), l -> tbLogJson(r, l, r.expansion("images"), true));
            case "GET geotours":
                return page(r, geotours, g -> geotourJson(r, g));
            case "GET geotours/*":
                return geotourJson(r, geotour(r.seg[1]));
            case "GET geotours/*/geocaches":
                return cacheList(r, cachesOf(asList(geotour(r.seg[1]).get("geocaches"))));
            case "GET userwaypoints":
                return page(r, usersWaypoints(r), w -> pick(r, waypointJson(w)));
            case "POST geocachelogs":
                return createLog(r);
            case "POST geocachelogs/*/images":
                return addImage(r, logByCode(r.seg[1]).images);
            case "POST trackablelogs":
                return createTrackableLog(r);
            case "POST trackablelogs/*/images":
                return addImage(r, tbLogByCode(r.seg[1]).images);
            case "POST userwaypoints":
                return saveWaypoint(r, new UserWaypoint());
            case "PUT userwaypoints/*":
                return saveWaypoint(r, userWaypoint(r.seg[1]));
            case "DELETE userwaypoints/*":
                userWaypoints.remove(userWaypoint(r.seg[1]).code);
                return null;
            case "PUT geocaches/*/notes": {
                Cache c = cache(r.seg[1]);
                // With no body the note is cleared, and the answer echoes it as null.
                c.note = r.body == null ? null : str(r.body, "note");
                return obj("note", c.note);
            }
            case "DELETE geocaches/*/notes":
                cache(r.seg[1]).note = null;
                return null;
            case "POST lists/*/geocaches":
                // Of all lists, only "favorites" can be changed. Any other list code breaks out of
                // the switch and gets the 404 below.
                if (r.seg[1].equals("favorites")) {
                    cache(str(r.body, "referenceCode")).favoritedBy.add(r.user);
                    return null;
                }
                break;
            case "DELETE lists/*/geocaches":
                if (r.seg[1].equals("favorites")) {
                    cache(r.query.get("geocacheCode")).favoritedBy.remove(r.user);
                    return null;
                }
                break;
            default:
                break;
        }
        throw error(404, "No such endpoint " + r.method + " " + r.path);
    }

    // ---------------------------------------------------------------- sign-in

    /** The sign-in page: signs the data set's user in and sends the browser on to the redirect URI. */
    private Answer authorize(Req r) {
        // No login form is shown: any well-formed request signs in me at once. response_type=code,
        // redirect_uri and code_challenge are required, and the method defaults to plain.
        Map<String, String> q = r.query;
        String redirect = q.get("redirect_uri");
        if (!"code".equals(q.get("response_type")) || redirect == null || q.get("code_challenge") == null) {
            return new Answer(400, "<html><body><p>Bad sign-in request: response_type=code, redirect_uri and "
                    + "code_challenge are required.</p></body></html>", "text/html; charset=utf-8");
        }
        Grant g = new Grant();
        g.challenge = q.get("code_challenge");
        g.method = q.getOrDefault("code_challenge_method", "plain");
        g.state = q.get("state");
        g.redirectUri = redirect;
        g.user = me;
        // The code stays valid for ten minutes.
        g.expires = System.currentTimeMillis() + 10 * 60 * 1000;
        String code = randomToken();
        grants.put(code, g);
        String target = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                + (g.state != null ? "&state=" + enc(g.state) : "");
        // The "&" signs are escaped for use in HTML attributes. The refresh of 0 seconds sends a
        // browser on at once, and the link serves clients that do not follow a meta refresh.
        String href = target.replace("&", "&amp;");
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title>"
                + "<meta http-equiv=\"refresh\" content=\"0;url=" + href + "\"></head><body>"
                + "<h1>Sign in</h1><p>Signed in as " + users.get(me).name + ".</p>"
                + "<p><a id=\"continue\" href=\"" + href + "\">Continue</a></p></body></html>";
        return new Answer(200, page, "text/html; charset=utf-8");
    }

    private Map<String, Object> token(Map<String, String> f) {
        // Reads form fields from the POST body. For an authorization_code grant, the code is
        // removed before any check, so a code works only once even when the exchange fails. The
        // redirect_uri must match exactly, the state is compared only when sent, and the verifier
        // must reproduce the challenge. A refresh token is consumed and replaced. Each success
        // issues a new access token valid for one hour, which matches expires_in of 3600 seconds.
        String user;
        if ("authorization_code".equals(f.get("grant_type"))) {
            Grant g = grants.remove(f.getOrDefault("code", ""));
            if (g == null || g.expires < System.currentTimeMillis()) {
                throw tokenError("invalid_grant", "Unknown, used or expired code");
            }
            if (!g.redirectUri.equals(f.get("redirect_uri"))) {
                throw tokenError("invalid_grant", "redirect_uri differs from the sign-in request");
            }
            if (f.containsKey("state") && !f.get("state").equals(g.state)) {
                throw tokenError("invalid_grant", "state differs from the sign-in request");
            }
            String verifier = f.get("code_verifier");
            if (verifier == null || !g.challenge.equals(challenge(verifier, g.method))) {
                throw tokenError("invalid_grant", "code_verifier does not match the code_challenge");
            }
            user = g.user;
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            user = refreshTokens.get(f.getOrDefault("refresh_token", ""));
            if (user == null) {
                throw tokenError("invalid_grant", "Unknown refresh_token");
            }
            refreshTokens.remove(f.get("refresh_token"));
        } else {
            throw tokenError("unsupported_grant_type", "grant_type must be authorization_code or refresh_token");
        }
        String access = randomToken();
        String refresh = randomToken();
        accessTokens.put(access, new Object[]{user, System.currentTimeMillis() + 3600 * 1000L});
        refreshTokens.put(refresh, user);
        return obj("access_token", access, "token_type", "bearer", "refresh_token", refresh, "expires_in", 3600);
    }

    private static Answer tokenError(String error, String description) {
        return new Answer(400, json(obj("error", error, "error_description", description)), "application/json");
    }

    static String challenge(String verifier, String method) {
        // Any method other than "plain" is treated as S256: the URL-safe Base64, without padding,
        // of the SHA-256 hash of the ASCII verifier.
        if ("plain".equals(method)) {
            return verifier;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomToken() {
        // 24 random bytes give a 32-character URL-safe token with no padding, so it can go into a
        // query string unescaped.
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---------------------------------------------------------------- lookups

    private Cache cache(String code) {
        // The code is upper-cased before lookup, so only caches stored with upper-case codes can
        // be found. A null code gets the same 404 as an unknown one.
        Cache c = code == null ? null : caches.get(code.toUpperCase(Locale.ROOT));
        if (c == null) {
            throw error(404, "Geocache " + code + " not found");
        }
        return c;
    }

    private Trackable trackable(String code) {
        Trackable t = trackables.get(code.toUpperCase(Locale.ROOT));
        if (t == null) {
            throw error(404, "Trackable " + code + " not found");
        }
        return t;
    }

    private Map<String, Object> geotour(String code) {
        // A linear scan comparing reference codes without regard to case.
        for (Map<String, Object> g : geotours) {
            if (code.equalsIgnoreCase(str(g, "referenceCode"))) {
                return g;
            }
        }
        throw error(404, "Geotour " + code + " not found");
    }

    private Log logByCode(String code) {
        for (Log l : logs) {
            if (l.code.equalsIgnoreCase(code)) {
                return l;
            }
        }
        throw error(404, "Geocache log " + code + " not found");
    }

    private TbLog tbLogByCode(String code) {
        for (Trackable t : trackables.values()) {
            for (TbLog l : t.logs) {
                if (l.code.equalsIgnoreCase(code)) {
                    return l;
                }
            }
        }
        throw error(404, "Trackable log " + code + " not found");
    }

    private UserWaypoint userWaypoint(String code) {
        UserWaypoint w = userWaypoints.get(code.toUpperCase(Locale.ROOT));
        if (w == null) {
            throw error(404, "User waypoint " + code + " not found");
        }
        return w;
    }

    /** The user named in the path: "me", a PR code or a user name. */
    private String userArg(Req r) {
        // "me" in any case means the token's user. Otherwise the first user whose code or name
        // matches without regard to case is chosen.
        String arg = r.seg[1];
        if (arg.equalsIgnoreCase("me")) {
            return r.user;
        }
        for (User u : users.values()) {
            if (u.code.equalsIgnoreCase(arg) || arg.equalsIgnoreCase(u.name)) {
                return u.code;
            }
        }
        throw error(404, "User " + arg + " not found");
    }

    private List<Log> logsOf(String cacheCode) {
        // Returns newest first. The sort is stable, so logs with the same date keep their order in
        // the data.
        List<Log> result = new ArrayList<>();
        for (Log l : logs) {
            if (l.cacheCode.equals(cacheCode)) {
                result.add(l);
            }
        }
        result.sort(Comparator.comparingLong((Log l) -> l.date).reversed());
        return result;
    }

    private List<Image> cacheImages(String cacheCode) {
        List<Image> result = new ArrayList<>();
        for (Log l : logsOf(cacheCode)) {
            result.addAll(l.images);
        }
        return result;
    }

    private static List<TbLog> newestFirst(List<TbLog> list) {
        // Sorts a copy, so the trackable's own list keeps its order.
        List<TbLog> result = new ArrayList<>(list);
        result.sort(Comparator.comparingLong((TbLog l) -> l.date).reversed());
        return result;
    }

    /** Where a trackable is now, replayed from its logs: {cache code or null, holder code or null}. */
    private String[] whereabouts(Trackable t) {
        // Replays the logs oldest first, starting with the owner as holder. Dropped Off (14) with
        // a cache puts the trackable in that cache with no holder. Retrieve (13), Grab (19) and
        // Transfer (15) hand it to the log's author. Other types leave it where it is. For
        // example, the owner drops it in GC1 and later user U retrieves it, which gives {null, U}.
        String cacheCode = null;
        String holder = t.ownerCode;
        List<TbLog> list = new ArrayList<>(t.logs);
        list.sort(Comparator.comparingLong(l -> l.date));
        for (TbLog l : list) {
            if (l.typeId == 14 && l.cacheCode != null) {
                cacheCode = l.cacheCode;
                holder = null;
            } else if (l.typeId == 13 || l.typeId == 19 || l.typeId == 15) {
                cacheCode = null;
                holder = l.ownerCode;
            }
        }
        return new String[]{cacheCode, holder};
    }

    private List<Trackable> trackablesIn(String cacheCode) {
        List<Trackable> result = new ArrayList<>();
        for (Trackable t : trackables.values()) {
            if (cacheCode.equals(whereabouts(t)[0])) {
                result.add(t);
            }
        }
        return result;
    }

    /** type 1: in the user's inventory, 2: in the collection (none here), 3: owned by the user. */
    private List<Trackable> usersTrackables(Req r) {
        // type comes from the query and defaults to 1. Type 2, or any other value, matches no
        // trackable.
        int type = r.intParam("type", 1);
        List<Trackable> result = new ArrayList<>();
        for (Trackable t : trackables.values()) {
            if ((type == 1 && r.user.equals(whereabouts(t)[1])) || (type == 3 && r.user.equals(t.ownerCode))) {
                result.add(t);
            }
        }
        return result;
    }

    private List<UserWaypoint> usersWaypoints(Req r) {
        List<UserWaypoint> result = new ArrayList<>();
        String cacheCode = r.query.get("geocacheCode");
        for (UserWaypoint w : userWaypoints.values()) {
            // Keeps only the caller's waypoints. The optional geocacheCode is compared without
            // regard to case.
            if (w.ownerCode.equals(r.user) && (cacheCode == null || cacheCode.equalsIgnoreCase(w.cacheCode))) {
                result.add(w);
            }
        }
        return result;
    }

    private List<Cache> cachesOf(List<Object> codeList) {
        List<Cache> result = new ArrayList<>();
        for (Object code : codeList) {
            // Codes are looked up exactly as given, and codes of caches that are not loaded are
            // skipped.
            if (caches.containsKey(code)) {
                result.add(caches.get(code));
            }
        }
        return result;
    }

    private boolean found(String cacheCode, String user) {
        return foundDate(cacheCode, user) != 0;
    }

    private long foundDate(String cacheCode, String user) {
        // Returns the latest date among the user's find logs on the cache. 0 means no find, which
        // is how found() decides.
        long date = 0;
        for (Log l : logs) {
            if (l.cacheCode.equals(cacheCode) && l.ownerCode.equals(user) && isFind(l.typeId)) {
                date = Math.max(date, l.date);
            }
        }
        return date;
    }

    private static boolean isFind(int typeId) {
        for (int t : FIND_TYPES) {
            if (t == typeId) {
                return true;
            }
        }
        return false;
    }

    private int favouritesBy(String user) {
        int n = 0;
        for (Cache c : caches.values()) {
            n += c.favoritedBy.contains(user) ? 1 : 0;
        }
        return n;
    }

    private String newCode(String prefix) {
        // Counts up in hex from 0x2000 and takes the first code not yet in codes. The add both
        // tests and reserves it, so the first created log is "GL2000" and the next "GL2001".
        for (int id = 0x2000; ; id++) {
            String code = prefix + Integer.toHexString(id).toUpperCase(Locale.ROOT);
            if (codes.add(code)) {
                return code;
            }
        }
    }

    // ---------------------------------------------------------------- search

    /** Applies the q terms ("name:value" or "!name:value", space separated) to every cache. */
    private List<Cache> search(String q) {
        // Terms are split before each word that starts with an optional "!", then letters and a
        // colon, so a value may hold spaces. "type:2,3 location:[47.1,8.2]+radius:5km" gives two
        // terms. Each term removes the caches that fail it, so terms combine as AND, and "!"
        // negates a term. With a location term the result is sorted by distance from the last
        // centre given; otherwise it keeps data order.
        List<Cache> result = new ArrayList<>(caches.values());
        double[] centre = null;
        if (q == null || q.trim().isEmpty()) {
            return result;
        }
        for (String term : q.trim().split(" +(?=!?[A-Za-z]+:)")) {
            boolean not = term.startsWith("!");
            String t = not ? term.substring(1) : term;
            int colon = t.indexOf(':');
            // A term without a colon gives an index of -1, the substring throws, and the request
            // becomes 400. Lower-casing lets "isActive" match "isactive".
            String name = t.substring(0, colon).toLowerCase(Locale.ROOT);
            String value = t.substring(colon + 1).trim();
            java.util.function.Predicate<Cache> p;
            switch (name) {
                case "codes": {
                    Set<String> set = new HashSet<>();
                    for (String s : value.split(",")) {
                        set.add(s.trim().toUpperCase(Locale.ROOT));
                    }
                    // Requested codes are upper-cased and compared exactly with the stored cache
                    // codes.
                    p = c -> set.contains(c.code);
                    break;
                }
                case "location": {
                    // [lat,lng]+radius:<n>m|km|mi
                    String[] parts = value.split("\\+radius:");
                    double[] ll = numbers(parts[0]);
                    // Without a radius, 16093 m (about 10 miles) is used.
                    double radius = parts.length > 1 ? meters(parts[1]) : 16093;
                    centre = ll;
                    p = c -> distance(ll[0], ll[1], c.lat, c.lon) <= radius;
                    break;
                }
                case "box": {
                    double[] b = numbers(value);
                    double minLat = Math.min(b[0], b[2]), maxLat = Math.max(b[0], b[2]);
                    double minLon = Math.min(b[1], b[3]), maxLon = Math.max(b[1], b[3]);
                    p = c -> c.lat >= minLat && c.lat <= maxLat && c.lon >= minLon && c.lon <= maxLon;
                    break;
                }
                case "isactive": {
                    boolean active = Boolean.parseBoolean(value);
                    // true keeps Active caches. false keeps both Disabled and Archived ones.
                    p = c -> "Active".equals(status(c)) == active;
                    break;
                }
                case "level": {
                    // "premium" keeps premium-only caches, and any other value keeps the rest.
                    boolean premium = value.equalsIgnoreCase("premium");
                    p = c -> c.premium == premium;
                    break;
                }
                case "publisheddate": {
                    // Splitting with -1 keeps an empty end, so "[,x]" has no lower bound and
                    // "[x,]" none above. A date-only upper bound is moved to the last millisecond
                    // of that day, 86399999 ms after its midnight.
                    String[] range = value.replace("[", "").replace("]", "").split(",", -1);
                    long from = range[0].trim().isEmpty() ? Long.MIN_VALUE : parseDate(range[0].trim());
                    long to = range.length < 2 || range[1].trim().isEmpty() ? Long.MAX_VALUE
                            : parseDate(range[1].trim()) + (range[1].contains("T") ? 0 : 24 * 3600 * 1000L - 1);
                    p = c -> c.placed >= from && c.placed <= to;
                    break;
                }
                case "type": {
                    Set<String> set = set(value);
                    p = c -> set.contains(String.valueOf(c.typeId));
                    break;
                }
                case "size": {
                    Set<String> set = set(value);
                    p = c -> set.contains(String.valueOf(c.sizeId));
                    break;
                }
                case "difficulty":
                case "terrain": {
                    double[] wanted = numbers(value);
                    boolean difficulty = name.equals("difficulty");
                    p = c -> {
                        for (double w : wanted) {
                            // A tolerance of 0.01 lets 1.5 in the query match a stored 1.5 despite
                            // rounding.
                            if (Math.abs(w - (difficulty ? c.difficulty : c.terrain)) < 0.01) {
                                return true;
                            }
                        }
                        return false;
                    };
                    break;
                }
                case "minfav": {
                    int min = Integer.parseInt(value);
                    p = c -> c.favoritedBy.size() >= min;
                    break;
                }
                case "foundby": {
                    Set<String> who = userCodes(value);
                    // Values may be user names or codes. A value that matches no user gives an
                    // empty set, which keeps no cache.
                    p = c -> who.stream().anyMatch(u -> found(c.code, u));
                    break;
                }
                case "hiddenby": {
                    Set<String> who = userCodes(value);
                    p = c -> who.contains(c.ownerCode);
                    break;
                }
                default:
                    // An unknown term name fails the whole request with 400 rather than being
                    // ignored.
                    throw error(400, "Unknown search term " + name);
            }
            java.util.function.Predicate<Cache> keep = not ? p.negate() : p;
            // Removing the caches for which the kept predicate is false leaves only the matches.
            result.removeIf(keep.negate());
        }
        if (centre != null) {
            double[] ll = centre;
            result.sort(Comparator.comparingDouble(c -> distance(ll[0], ll[1], c.lat, c.lon)));
        }
        return result;
    }

    private Set<String> userCodes(String value) {
        // Each comma-separated part is matched, without regard to case, against the name and the
        // code of every user.
        Set<String> result = new HashSet<>();
        for (String s : value.split(",")) {
            for (User u : users.values()) {
                if (s.trim().equalsIgnoreCase(u.name) || s.trim().equalsIgnoreCase(u.code)) {
                    result.add(u.code);
                }
            }
        }
        return result;
    }

    private static Set<String> set(String value) {
        Set<String> result = new HashSet<>();
        for (String s : value.split(",")) {
            result.add(s.trim());
        }
        return result;
    }

    private static double[] numbers(String s) {
        // Brackets are stripped, so "[47.1,8.2]" gives {47.1, 8.2}. box reads four numbers and
        // location two, and fewer throws, giving 400.
        String[] parts = s.replace("[", "").replace("]", "").split(",");
        double[] result = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Double.parseDouble(parts[i].trim());
        }
        return result;
    }

    private static double meters(String s) {
        // "5km" gives 5000, "2mi" gives 3218.688, and "300m" or "300" gives 300. km is tested
        // before the bare m because "km" also ends in "m".
        s = s.trim().toLowerCase(Locale.ROOT);
        if (s.endsWith("km")) {
            return Double.parseDouble(s.substring(0, s.length() - 2)) * 1000;
        }
        if (s.endsWith("mi")) {
            return Double.parseDouble(s.substring(0, s.length() - 2)) * 1609.344;
        }
        return Double.parseDouble(s.endsWith("m") ? s.substring(0, s.length() - 1) : s);
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine great-circle distance on a sphere of radius 6371000 m. The result is in
        // metres.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- answers

    /** One page (skip, take) of the items, with the total in the x-total-count header. */
    private <T> List<Object> page(Req r, List<T> items, Function<T, Object> toJson) {
        // skip defaults to 0 and take to 50. total is the full count before paging, and a skip
        // past the end gives an empty list. toJson runs only for items on the page, so only those
        // caches count against the limits.
        int skip = r.intParam("skip", 0);
        int take = r.intParam("take", 50);
        r.total = items.size();
        List<Object> result = new ArrayList<>();
        for (int i = skip; i < items.size() && i < skip + take; i++) {
            result.add(toJson.apply(items.get(i)));
        }
        return result;
    }

    private List<Object> cacheList(Req r, List<Cache> list) {
        // lite=true drops the long members and the expansions from every cache.
        boolean lite = Boolean.parseBoolean(r.query.getOrDefault("lite", "false"));
        return page(r, list, c -> cacheJson(r, c, lite));
    }

    private static String status(Cache c) {
        // Archived takes precedence over disabled.
        return c.archived ? "Archived" : c.available ? "Active" : "Disabled";
    }

    private Map<String, Object> cacheJson(Req r, Cache c, boolean lite) {
        // Counts the call first, for every cache rendered, including caches listed through lists,
        // geotours and search.
        countLimits(r.user, lite);
        Map<String, Object> m = obj("referenceCode", c.code, "name", c.name, "difficulty", c.difficulty,
                "terrain", c.terrain, "favoritePoints", c.favoritedBy.size(), "placedDate", date(c.placed),
                "geocacheType", obj("id", c.typeId, "name", TYPE_NAMES.get(c.typeId)),
                "geocacheSize", obj("id", c.sizeId, "name", SIZE_NAMES.get(c.sizeId)),
                "status", status(c), "postedCoordinates", coords(c.lat, c.lon),
                "owner", userRef(c.ownerCode), "ownerAlias", c.ownerAlias);
        Map<String, Object> location = obj("country", c.country, "countryId", 0, "state", c.state, "stateId", 0);
        // countryId and stateId come from a case-insensitive match on name. They are 0 when none
        // matches, and the last match wins.
        for (Map<String, Object> country : countries) {
            if (str(country, "name").equalsIgnoreCase(c.country)) {
                location.put("countryId", country.get("id"));
            }
        }
        for (Map<String, Object> state : states) {
            if (str(state, "name").equalsIgnoreCase(c.state)) {
                location.put("stateId", state.get("id"));
            }
        }
        m.put("location", location);
        m.put("isPremiumOnly", c.premium);
        Object corrected = null;
        for (UserWaypoint w : userWaypoints.values()) {
            // correctedCoordinates comes from the caller's own corrected waypoint for this cache.
            // With several, the last one in map order wins.
            if (w.corrected && w.cacheCode.equals(c.code) && w.ownerCode.equals(r.user)) {
                corrected = coords(w.lat, w.lon);
            }
        }
        long foundDate = foundDate(c.code, r.user);
        m.put("userData", obj("foundDate", foundDate == 0 ? null : date(foundDate), "correctedCoordinates", corrected,
                "isFavorited", c.favoritedBy.contains(r.user), "note", c.note));
        if (!lite) {
            m.put("shortDescription", c.shortDesc);
            m.put("longDescription", c.longDesc);
            m.put("hints", c.hints);
            List<Object> attributes = new ArrayList<>();
            for (int[] a : c.attributes) {
                attributes.add(obj("id", a[0], "name", c.attributeNames.get(a[0]), "isOn", a[1] == 1));
            }
            m.put("attributes", attributes);
            List<Object> waypoints = new ArrayList<>();
            for (Wpt w : c.waypoints) {
                waypoints.add(obj("referenceCode", w.code, "name", w.name, "description", w.comment,
                        "typeName", w.typeName, "coordinates", coords(w.lat, w.lon)));
            }
            m.put("additionalWaypoints", waypoints);
        }
        // pick runs before the expansions are added, so geocacheLogs and trackables survive even
        // when the fields parameter leaves them out.
        m = pick(r, m);
        if (!lite) {
            int n = r.expansion("geocachelogs");
            if (n >= 0) {
                List<Object> list = new ArrayList<>();
                for (Log l : logsOf(c.code)) {
                    // Keeps the first n of the newest-first logs. expand=geocachelogs.images:K
                    // adds up to K images to each.
                    if (list.size() < n) {
                        list.add(logJson(r, l, r.expansion("geocachelogs.images"), false));
                    }
                }
                m.put("geocacheLogs", list);
            }
            n = r.expansion("trackables");
            if (n >= 0) {
                List<Object> list = new ArrayList<>();
                for (Trackable t : trackablesIn(c.code)) {
                    if (list.size() < n) {
                        // The prefix "trackables." makes nested expansions such as
                        // "trackables.trackablelogs:3" apply inside the cache.
                        list.add(trackableJson(r, t, "trackables.", false));
                    }
                }
                m.put("trackables", list);
            }
        }
        return m;
    }

    /** Counts one lite or full cache against the signed-in user's daily limits. */
    private void countLimits(String user, boolean lite) {
        // Only calls made as me count. The day is rolled over first, so the first call after UTC
        // midnight starts from zero.
        newDay();
        if (user.equals(me)) {
            if (lite) {
                liteUsed++;
            } else {
                fullUsed++;
            }
        }
    }

    private void newDay() {
        // The day number is UTC-based, since it divides epoch milliseconds by the length of a day.
        long day = System.currentTimeMillis() / (24 * 3600 * 1000L);
        if (day != limitsDay) {
            limitsDay = day;
            liteUsed = 0;
            fullUsed = 0;
        }
    }

    /** Adds up to images of a log's images (all for -1; asked for by the fields at the top level). */
    private Map<String, Object> withImages(Req r, Map<String, Object> m, List<Image> all, int images, boolean top) {
        // Images are added when they were expanded, up to that many, or at the top level when
        // fields names "images", in which case all are added because images is -1. For example,
        // images:2 on a log with five images gives the first two. The top level is filtered with
        // "images" kept, so the expansion survives the fields filter. Nested logs are left
        // unfiltered.
        if (images >= 0 || (top && r.fields != null && r.fields.contains("images"))) {
            List<Object> list = new ArrayList<>();
            for (Image i : all) {
                if (images < 0 || list.size() < images) {
                    list.add(imageJson(r, i, false));
                }
            }
            m.put("images", list);
        }
        return top ? pick(r, m, "images") : m;
    }

    private Map<String, Object> logJson(Req r, Log l, int images, boolean top) {
        Map<String, Object> m = obj("referenceCode", l.code, "geocacheCode", l.cacheCode, "text", l.text,
                "isEncoded", l.encoded, "loggedDate", date(l.date),
                "geocacheLogType", obj("id", l.typeId), "owner", userRef(l.ownerCode), "updatedCoordinates", null);
        return withImages(r, m, l.images, images, top);
    }

    private Map<String, Object> imageJson(Req r, Image i, boolean created) {
        // An uploaded image, which has data, gets the request's base before its relative path. An
        // image read from the GPX keeps its url unchanged.
        String url = i.data != null ? r.base + i.url : i.url;
        Map<String, Object> m = obj("referenceCode", i.code, "description", i.description, "url", url,
                "thumbnailUrl", url, "largeUrl", url);
        if (created) {
            m.put("createdDate", date(i.created));
        }
        return m;
    }

    private Map<String, Object> userRef(String code) {
        // Returns null for an unknown or null code, so owner or holder is written as JSON null.
        User u = users.get(code);
        return u == null ? null : obj("referenceCode", u.code, "username", u.name);
    }

    private Map<String, Object> userJson(Req r, String code) {
        // Find and hide counts are worked out from the logs and caches at each call, so created
        // logs show at once. The TreeMaps list cache types by ascending id. Favourite points and
        // limits are added only when callers ask about themselves.
        User u = users.get(code);
        int finds = 0;
        Map<Integer, Integer> findsByType = new java.util.TreeMap<>();
        for (Log l : logs) {
            if (l.ownerCode.equals(code) && isFind(l.typeId)) {
                finds++;
                findsByType.merge(caches.get(l.cacheCode).typeId, 1, Integer::sum);
            }
        }
        int hides = 0;
        Map<Integer, Integer> hidesByType = new java.util.TreeMap<>();
        for (Cache c : caches.values()) {
            if (code.equals(c.ownerCode)) {
                hides++;
                hidesByType.merge(c.typeId, 1, Integer::sum);
            }
        }
        Map<String, Object> m = obj("referenceCode", u.code, "username", u.name, "findCount", finds,
                "hideCount", hides, "membershipLevelId", u.level, "joinedDateUtc", u.joined, "profileText", u.profileText,
                "geocacheFindCounts", typeCounts(findsByType), "geocacheHideCounts", typeCounts(hidesByType));
        if (code.equals(r.user)) {
            newDay();
            // The points stored at load, less the favourites added since. Removing a favourite
            // gives a point back, even past the stored value.
            m.put("favoritePoints", u.favoritePoints - (favouritesBy(code) - favouritesAtLoad));
            long now = System.currentTimeMillis();
            // Seconds until the next UTC midnight, when newDay resets the counters. At 23:00 UTC
            // this gives 3600.
            int toLive = (int) ((24 * 3600 * 1000L - now % (24 * 3600 * 1000L)) / 1000);
            // Full calls allow 16000 from level 2 up and 3 below it. Lite calls allow 10000 for
            // everyone. The remaining counts never drop below 0.
            int fullLimit = u.level >= 2 ? 16000 : 3;
            m.put("geocacheLimits", obj("liteCallsRemaining", Math.max(0, 10000 - liteUsed), "liteCallsSecondsToLive",
                    toLive, "fullCallsRemaining", Math.max(0, fullLimit - fullUsed), "fullCallsSecondsToLive", toLive));
        }
        return pick(r, m);
    }

    private static List<Object> typeCounts(Map<Integer, Integer> byType) {
        List<Object> counts = new ArrayList<>();
        byType.forEach((type, count) -> counts.add(
                obj("geocacheType", obj("id", type, "name", TYPE_NAMES.get(type)), "count", count)));
        return counts;
    }

    private List<Object> gallery(Req r, String user) {
        // Gathers the images of every log the user wrote, newest first by their creation time.
        List<Image> list = new ArrayList<>();
        for (Log l : logs) {
            if (l.ownerCode.equals(user)) {
                list.addAll(l.images);
            }
        }
        list.sort(Comparator.comparingLong((Image i) -> i.created).reversed());
        return page(r, list, i -> pick(r, imageJson(r, i, true)));
    }

    private List<Object> usersLogs(Req r, String user) {
        // afterDate and beforeDate are inclusive. A date-only beforeDate is moved to the end of
        // its day. Logs on archived caches are left out unless includeArchived=true.
        long after = r.query.containsKey("afterDate") ? parseDate(r.query.get("afterDate")) : Long.MIN_VALUE;
        long before = r.query.containsKey("beforeDate") ? parseDate(r.query.get("beforeDate")) : Long.MAX_VALUE;
        if (r.query.containsKey("beforeDate") && !r.query.get("beforeDate").contains("T")) {
            before += 24 * 3600 * 1000L - 1;
        }
        boolean archived = Boolean.parseBoolean(r.query.getOrDefault("includeArchived", "false"));
        List<Log> list = new ArrayList<>();
        for (Log l : logs) {
            if (l.ownerCode.equals(user) && l.date >= after && l.date <= before
                    && (archived || !caches.get(l.cacheCode).archived)) {
                list.add(l);
            }
        }
        list.sort(Comparator.comparingLong((Log l) -> l.date).reversed());
        return page(r, list, l -> logJson(r, l, r.expansion("images"), true));
    }

    /** A trackable; top is false inside a cache, where the fields parameter names the cache's members. */
    private Map<String, Object> trackableJson(Req r, Trackable t, String prefix, boolean top) {
        // Distance is summed between the caches of successive logs of types 13, 14 and 75 that
        // name a known cache, in date order, and rounded to two decimals. For example, a drop in
        // GC1, a retrieve from GC1 (0 km) and a drop in GC2 5.2 km away give 5.2.
        String[] where = whereabouts(t);
        double km = 0;
        Cache last = null;
        List<TbLog> list = new ArrayList<>(t.logs);
        list.sort(Comparator.comparingLong(l -> l.date));
        for (TbLog l : list) {
            Cache c = l.cacheCode == null ? null : caches.get(l.cacheCode);
            if (c != null && (l.typeId == 13 || l.typeId == 14 || l.typeId == 75)) {
                if (last != null) {
                    km += distance(last.lat, last.lon, c.lat, c.lon) / 1000;
                }
                last = c;
            }
        }
        Map<String, Object> m = obj("referenceCode", t.code, "name", t.name, "description", t.description,
                "goal", t.goal, "trackableType", obj("id", 1, "name", "Travel Bug Dog Tag"), "isMissing", false,
                "inHolderCollection", false, "kilometersTraveled", Math.round(km * 100) / 100.0,
                "releasedDate", date(t.released), "currentGeocacheCode", where[0],
                "owner", userRef(t.ownerCode), "holder", where[1] == null ? null : userRef(where[1]));
        if (top) {
            m = pick(r, m);
        }
        // An images expansion always yields an empty list here.
        if (r.expansion(prefix + "images") >= 0) {
            m.put("images", new ArrayList<>());
        }
        int n = r.expansion(prefix + "trackablelogs");
        if (n >= 0) {
            List<Object> logList = new ArrayList<>();
            for (TbLog l : newestFirst(t.logs)) {
                if (logList.size() < n) {
                    logList.add(tbLogJson(r, l, r.expansion(prefix + "trackablelogs.images"), false));
                }
            }
            m.put("trackableLogs", logList);
        }
        return m;
    }

    private Map<String, Object> tbLogJson(Req r, TbLog l, int images, boolean top) {
        Cache c = l.cacheCode == null ? null : caches.get(l.cacheCode);
        Map<String, Object> m = obj("referenceCode", l.code, "geocacheCode", l.cacheCode, "text", l.text,
                "isRot13Encoded", false, "owner", userRef(l.ownerCode), "trackableLogType", obj("id", l.typeId),
                "loggedDate", date(l.date), "coordinates", c == null ? null : coords(c.lat, c.lon));
        return withImages(r, m, l.images, images, top);
    }

    private Map<String, Object> geotourJson(Req r, Map<String, Object> g) {
        // The position is the average of the listed caches' coordinates, rounded to six decimals,
        // and null when no listed cache is loaded. favoritePoints is the sum over those caches.
        List<Cache> list = cachesOf(asList(g.get("geocaches")));
        double lat = 0, lon = 0;
        int favourites = 0;
        for (Cache c : list) {
            // Dividing each term by the count keeps the running sum at the scale of a single
            // coordinate.
            lat += c.lat / list.size();
            lon += c.lon / list.size();
            favourites += c.favoritedBy.size();
        }
        Map<String, Object> m = obj("referenceCode", g.get("referenceCode"), "name", g.get("name"),
                "description", g.get("description"),
                "postedCoordinates", list.isEmpty() ? null : coords(Math.round(lat * 1e6) / 1e6, Math.round(lon * 1e6) / 1e6),
                "geocacheCount", list.size(), "url", g.get("url"), "coverImageUrl", g.get("coverImageUrl"),
                "logoImageUrl", g.get("logoImageUrl"), "favoritePoints", favourites, "sponsor", g.get("sponsor"));
        return pick(r, m);
    }

    private List<Object> attributeTypes(Req r) {
        // The union of attribute names found in all caches, by ascending id. A later cache
        // overwrites the name for the same id. The icon URLs point at /images/attributes/...,
        // which image() serves.
        Map<Integer, String> names = new java.util.TreeMap<>();
        for (Cache c : caches.values()) {
            names.putAll(c.attributeNames);
        }
        List<Object> result = new ArrayList<>();
        for (Map.Entry<Integer, String> e : names.entrySet()) {
            String icon = r.base + "/images/attributes/" + e.getKey();
            result.add(obj("id", e.getKey(), "name", e.getValue(), "hasYesOption", true, "hasNoOption", true,
                    "yesIconUrl", icon + "-yes.png", "noIconUrl", icon + "-no.png",
                    "notChosenIconUrl", icon + "-blank.png"));
        }
        // Every attribute is returned, with no skip or take applied.
        r.total = result.size();
        return result;
    }

    /** The user's lists of the given types; sizeInBytes is that of its caches' wpt elements in the data file. */
    private List<Object> userLists(Req r) {
        // types defaults to "bm" and is compared exactly with each list's type. listContent runs
        // twice per list, for count and size, so a pocket query runs its search twice and each run
        // reflects the current data.
        Set<String> types = set(r.query.getOrDefault("types", "bm"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> l : lists) {
            if (types.contains(str(l, "type"))) {
                list.add(l);
            }
        }
        return page(r, list, l -> pick(r, obj("referenceCode", l.get("referenceCode"), "name", l.get("name"),
                "description", l.get("description"), "type", l.get("type"), "isShared", l.get("isShared"),
                "isPublic", l.get("isPublic"), "count", listContent(l).size(),
                "sizeInBytes", listContent(l).stream().mapToInt(c -> c.gpxBytes).sum(),
                "lastUpdatedDateUtc", date(loadedAt))));
    }

    /** A bookmark list holds cache codes; a pocket query holds a search (q) run when read. */
    private List<Cache> listContent(Map<String, Object> l) {
        // A list with a "q" member is searched at every read. Otherwise its geocaches array is
        // read, and unknown codes are skipped.
        return l.containsKey("q") ? search(str(l, "q")) : cachesOf(asList(l.get("geocaches")));
    }

    private List<Object> listCaches(Req r) {
        for (Map<String, Object> l : lists) {
            if (r.seg[1].equalsIgnoreCase(str(l, "referenceCode"))) {
                return cacheList(r, listContent(l));
            }
        }
        throw error(404, "List " + r.seg[1] + " not found");
    }

    private byte[] image(String name) {
        // Every attribute icon gets the same embedded image. handle types it as png because those
        // paths end in ".png".
        if (name.startsWith("attributes/")) {
            return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        }
        // Everything from the first dot on is dropped, so "IM2000.jpg" looks up "IM2000".
        Image i = images.get(name.replaceAll("\\..*$", ""));
        if (i == null || i.data == null) {
            throw error(404, "Image " + name + " not found");
        }
        return i.data;
    }

    // ---------------------------------------------------------------- writes

    private Map<String, Object> createLog(Req r) {
        // geocacheCode must name a loaded cache. The type defaults to 4, CRLF becomes LF, and a
        // missing loggedDate means now. usedFavoritePoint adds the caller as a favouriter, which
        // lowers the points that userJson reports.
        Cache c = cache(str(r.body, "geocacheCode"));
        Log l = new Log();
        l.code = newCode("GL");
        l.cacheCode = c.code;
        l.ownerCode = r.user;
        l.text = str(r.body, "text") == null ? "" : str(r.body, "text").replace("\r\n", "\n");
        l.typeId = (int) num(asMap(r.body.get("geocacheLogType")), "id", 4);
        l.encoded = Boolean.TRUE.equals(r.body.get("isEncoded"));
        l.date = r.body.get("loggedDate") == null ? System.currentTimeMillis() : parseDate(str(r.body, "loggedDate"));
        if (Boolean.TRUE.equals(r.body.get("usedFavoritePoint"))) {
            c.favoritedBy.add(r.user);
        }
        logs.add(l);
        return logJson(r, l, r.expansion("images"), true);
    }

    private Map<String, Object> createTrackableLog(Req r) {
        // An empty or missing geocacheCode leaves the log without a cache. A given one must exist.
        // The log is stored at once, so whereabouts and kilometersTraveled reflect it on the next
        // read.
        Trackable t = trackable(str(r.body, "trackableCode"));
        TbLog l = new TbLog();
        l.code = newCode("TL");
        l.trackableCode = t.code;
        String cacheCode = str(r.body, "geocacheCode");
        l.cacheCode = cacheCode == null || cacheCode.isEmpty() ? null : cache(cacheCode).code;
        l.ownerCode = r.user;
        l.text = str(r.body, "text") == null ? "" : str(r.body, "text").replace("\r\n", "\n");
        l.typeId = (int) num(asMap(r.body.get("trackableLogType")), "id", 4);
        l.date = r.body.get("loggedDate") == null ? System.currentTimeMillis() : parseDate(str(r.body, "loggedDate"));
        t.logs.add(l);
        return tbLogJson(r, l, r.expansion("images"), true);
    }

    private Map<String, Object> addImage(Req r, List<Image> to) {
        // The MIME decoder accepts Base64 with line breaks. The relative url ends in ".jpg", so
        // image() later serves it as image/jpeg.
        Image i = new Image();
        i.code = newCode("IM");
        i.description = str(r.body, "description");
        i.data = Base64.getMimeDecoder().decode(str(r.body, "base64ImageData"));
        i.url = "/images/" + i.code + ".jpg";
        i.created = System.currentTimeMillis();
        to.add(i);
        images.put(i.code, i);
        return pick(r, imageJson(r, i, true));
    }

    private Map<String, Object> saveWaypoint(Req r, UserWaypoint w) {
        // A new waypoint, with no code yet, gets a UW code and the caller as owner. A PUT keeps
        // the existing code and owner and overwrites everything else. Missing coordinates become
        // 0, 0.
        if (w.code == null) {
            w.code = newCode("UW");
            w.ownerCode = r.user;
        }
        w.cacheCode = cache(str(r.body, "geocacheCode")).code;
        w.description = str(r.body, "description");
        w.corrected = Boolean.TRUE.equals(r.body.get("isCorrectedCoordinates"));
        Map<String, Object> c = asMap(r.body.get("coordinates"));
        w.lat = num(c, "latitude", 0);
        w.lon = num(c, "longitude", 0);
        userWaypoints.put(w.code, w);
        return pick(r, waypointJson(w));
    }

    private Map<String, Object> waypointJson(UserWaypoint w) {
        return obj("referenceCode", w.code, "description", w.description, "isCorrectedCoordinates", w.corrected,
                "geocacheCode", w.cacheCode, "coordinates", coords(w.lat, w.lon));
    }

    // ---------------------------------------------------------------- helpers

    /** Keeps the members named in the fields parameter (all when none was given) and the listed ones. */
    private static Map<String, Object> pick(Req r, Map<String, Object> m, String... keep) {
        // Requested names are compared lower-cased, so "referenceCode" and "referencecode" both
        // select referenceCode. Names in keep are compared exactly and always kept. Member order
        // is preserved.
        if (r == null || r.fields == null) {
            return m;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            String k = e.getKey();
            if (r.fields.contains(k.toLowerCase(Locale.ROOT)) || List.of(keep).contains(k)) {
                result.put(k, e.getValue());
            }
        }
        return result;
    }

    static Map<String, Object> obj(Object... kv) {
        // Takes alternating keys and values. The LinkedHashMap keeps their order in the JSON, and
        // null values stay as members written as null. An odd number of arguments throws.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> coords(double lat, double lon) {
        return obj("latitude", lat, "longitude", lon);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        // Anything that is not a map gives a new empty map, which is not stored anywhere.
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : v.toString();
    }

    private static double num(Map<String, Object> m, String key, double def) {
        // Accepts a Number or a numeric string, and gives def for anything else. A string that is
        // not a number throws.
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : v instanceof String ? Double.parseDouble((String) v) : def;
    }

    private static List<Element> children(Element parent, String localName) {
        // Looks only at direct children and matches the local name, ignoring the namespace.
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element child(Element parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    private static int intAttr(Element e, String name) {
        // A missing element or attribute gives 0.
        return e == null || !e.hasAttribute(name) ? 0 : Integer.parseInt(e.getAttribute(name));
    }

    private static Map<String, String> form(String s) {
        // "a=1&b" gives {a="1", b=""}. URLDecoder turns "+" into a space, and a repeated key keeps
        // its last value.
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Dates out: "yyyy-MM-ddTHH:mm:ss", UTC. */
    private static String date(long time) {
        // A new formatter is made for every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(time);
    }

    /**
     * Dates in: ISO only, as the real API takes them (with or without time, fraction and zone, read
     * as UTC without a zone). Anything else is a bad request.
     */
    static long parseDate(String s) {
        // Null or empty gives 0. The patterns are tried in order without leniency, and a pattern
        // wins only if it consumes the whole string. The X patterns take a zone such as "Z" or
        // "+02:00", and the others read the time as UTC. If nothing matches, the
        // IllegalArgumentException becomes 400 through handle.
        if (s == null || s.isEmpty()) {
            return 0;
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                java.util.Date d = f.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) {
                    return d.getTime();
                }
            } catch (RuntimeException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Unreadable date " + s);
    }

    // ---------------------------------------------------------------- JSON

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                sb.append(first ? "" : ",");
                first = false;
                write(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<Object>) v) {
                sb.append(first ? "" : ",");
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !Double.isInfinite((Double) v)) {
            sb.append(String.format(Locale.ROOT, "%.1f", (Double) v));
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char ch : v.toString().toCharArray()) {
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (ch < 0x20) {
                            sb.append(String.format("\\u%04x", (int) ch));
                        } else {
                            sb.append(ch);
                        }
                }
            }
            sb.append('"');
        }
    }

    /** A minimal JSON reader: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Double), booleans, null. */
    static final class JsonIn {
        /**
         * A recursive-descent reader with a single cursor i over s. Whole numbers without a
         * fraction or exponent come back as Long and others as Double. Running past the end throws
         * an index exception, which handle turns into 400.
         */
        private final String s;
        private int i;

        JsonIn(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            if (i >= s.length()) {
                throw new IllegalArgumentException("JSON ends early");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    skip();
                    // Keys must be strings. Any other value fails the cast.
                    String key = (String) value();
                    skip();
                    expect(':');
                    m.put(key, value());
                    skip();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        switch (e) {
                            case 'n': sb.append('\n'); break;
                            case 'r': sb.append('\r'); break;
                            case 't': sb.append('\t'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            // Any other escape, such as \" or \/, yields the escaped character
                            // itself.
                            default: sb.append(e);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            // Number characters are collected loosely. Double.valueOf or Long.valueOf then rejects
            // a malformed number by throwing NumberFormatException.
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            if (start == i) {
                throw new IllegalArgumentException("Unexpected '" + c + "' at " + i);
            }
            String number = s.substring(start, i);
            // "12" gives Long 12 and "12.0" gives Double 12.0. A whole number beyond the range of
            // long throws.
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + i);
            }
            i++;
        }
    }
}
