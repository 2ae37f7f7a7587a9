/*
 * Carries the targets, paging counts and results of one paged request run between the caller and
 * the parser. The parser treats each instance as its own run: pages that share a method and this
 * object are reported together, and a new object starts a new run. Answers to create calls come
 * back in createdLog and createdTrackableLog.
 */
package api.parser;

import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.Query;
import app.cache.model.TravelbugLog;
import app.cache.model.User;

import java.util.ArrayList;

/**
 * State of one request run, shared between RemoteSync, the client and the parser. The parser
 * counts the items read in favoritePoints, so RemoteSync can tell whether another page follows.
 */
public class GeocacheDetails {
    /**
     * The query the results are saved for, or null.
     */
    public Query location;
    public long timestamp;
    /**
     * Running count of the items read over all pages so far.
     */
    public int favoritePoints;
    /**
     * The total count from the x-total-count header; archived tells that it was sent.
     */
    public int endIndex;
    public boolean archived;
    /**
     * True for lite results, which carry no logs, descriptions or hints.
     */
    public boolean premium;
    /**
     * The most logs that are kept for a cache or trackable.
     */
    public int hintCount;
    public int position;
    public int logCount;
    /**
     * The cache the logs, images or trackables belong to.
     */
    public Geocache cacheType;
    /**
     * The user the souvenirs belong to.
     */
    public User details;
    /**
     * Logs read by GetUsersGeocacheLogs, with the cache code in the user name, and the cache
     * codes they name.
     */
    public ArrayList<LogEntry> waypoints;
    /**
     * Each code is listed once, in first-seen order. Both lists are rebuilt on every page, so they
     * hold only the latest page.
     */
    public ArrayList<String> attributes;
    public LogEntry createdLog;
    public TravelbugLog createdTrackableLog;
}
