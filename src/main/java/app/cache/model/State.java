/*
 * Loads, caches and saves rows of the state table, each linked to a country and a gs id. Lookups
 * go through query, which builds the select and resolves each row's Country. findById and
 * findByName keep their results in two static tables, which save also updates after each write.
 * Setters mark an object modified, and save, called directly or through saveAll, writes only
 * modified objects. query leaves the cache counts at -1; loadCounts fills them for a batch.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseIntArray;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public class State {
    /**
     * Nothing in this class removes entries, so later lookups return the same cached instance and
     * edits to it are seen by every holder.
     */
    private static final Hashtable<Integer, State> byIdCache = new Hashtable<>();
    private static final Hashtable<String, State> byNameCache = new Hashtable<>();
    /**
     * A value of -1 means the count is not loaded; clearCounts resets to it.
     */
    private int cacheCount = -1, countryId, foundCacheCount = -1, gsId, id, pendingCount = -1;
    private long dateInserted = 0, dateUpdated = 0;
    private Country country = null;
    private String name = "";
    private boolean modified = false;
    private static SQLiteStatement insertStatement;
    private static SQLiteStatement updateStatement;

    /**
     * Prefers a match on gs id. Otherwise it looks up by name or builds a new unsaved State, then
     * stamps the gs id on it. A state found by gs id is renamed only when the name differs, so an
     * unchanged state stays unmodified. Nothing is saved here. stateName must not be null.
     */
    public static State findOrCreate(DatabaseWrapper db2, int stateGsId, String stateName) {
        State state = State.findByGsId(db2, stateGsId);
        if (state == null) {
            state = State.getOrCreateByName(db2, stateName);
            state.setGsId(stateGsId);
        } else {
            if (!stateName.equals(state.getName())) {
                state.setName(stateName);
            }
        }

        return state;
    }

    /**
     * Expects rows of (state id, count). append is cheapest when keys arrive in ascending order,
     * which the callers' order by provides.
     */
    private static SparseIntArray queryCounts(DatabaseWrapper db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        SparseIntArray countMap = new SparseIntArray(cursor.getCount());

        while (cursor.moveToNext()) {
            countMap.append(cursor.getInt(0), cursor.getInt(1));
        }

        cursor.close();
        return countMap;
    }

    /**
     * Ids are joined into an in-list; ids 4 and 9 give "in (4,9)". The outer join gives 0 for a
     * state with no caches. The found query filters date_found in its where clause, so such states
     * return no row at all, and SparseIntArray.get supplies 0 for them.
     */
    public static void loadCounts(DatabaseWrapper db, ArrayList<State> desiredStates) {
        if (desiredStates.size() == 0) {
            return;
        }

        String stateIdList = desiredStates.stream().map(state -> state.id)
                .collect(Collectors.toList()).stream().map(String::valueOf)
                .collect(Collectors.joining(","));

        String cacheCountStatement = "select state.state_id, count(cache.cache_id) from state left outer join cache on cache.state_id = " +
                "state.state_id where state.state_id in (" + stateIdList +
                ") group by state.state_id order by state.state_id";

        String foundCountStatement = "select state.state_id, count(cache.cache_id) from state left outer join cache on cache.state_id = " +
                "state.state_id where state.state_id in (" + stateIdList +
                ") and cache.date_found > 0 group by state.state_id order by state.state_id";

        SparseIntArray caches = queryCounts(db, cacheCountStatement);
        SparseIntArray found = queryCounts(db, foundCountStatement);

        for (State state : desiredStates) {
            state.cacheCount = caches.get(state.id);
            state.foundCacheCount = found.get(state.id);
        }
    }

    /**
     * Compiles and closes a fresh statement on each call.
     */
    @SuppressWarnings("WeakerAccess")
    public static int count2(DatabaseWrapper db) {
        SQLiteStatement s = db
                .compileStatement("select count(*) from state");
        int count = (int) s.simpleQueryForLong();
        s.close();
        return count;
    }

    /**
     * A limit of 0 or less adds no limit clause. where is appended straight after "from state s ",
     * so a joinExpr must end with a space. Each row also runs one Country.findById lookup.
     */
    private static ArrayList<State> query(DatabaseWrapper db, String joinExpr, String whereExpr,
                                         String orderExpr, String[] args, int limit) {
        String selectFromExpr = "select "
                + "s.state_id, s.date_inserted, s.date_updated, s.name, s.gs_id, s.country_id "
                + "from state s ";

        if (joinExpr != null) {
            selectFromExpr = "select "
                    + "s.state_id, s.date_inserted, s.date_updated, s.name, s.gs_id, s.country_id "
                    + "from state s ";
            selectFromExpr += joinExpr;
        }

        String sql = selectFromExpr;

        if (whereExpr != null) {
            sql += "where " + whereExpr;
        }

        if (orderExpr != null) {
            sql += " order by " + orderExpr;
        }

        if (limit > 0) {
            sql += " limit " + limit;
        }

        Cursor cursor = db.rawQuery(sql, args);
        ArrayList<State> statesList = new ArrayList<>();
        statesList.ensureCapacity(cursor.getCount());

        while (cursor.moveToNext()) {
            State state = new State();
            state.id = cursor.getInt(0);
            state.dateInserted = cursor.getLong(1);
            state.dateUpdated = cursor.getLong(2);
            state.name = cursor.getString(3);
            state.gsId = cursor.getInt(4);
            state.countryId = cursor.getInt(5);
            state.country = Country.findById(db, state.countryId);
            statesList.add(state);
        }

        cursor.close();
        return statesList;
    }

    public static ArrayList<State> getAll(DatabaseWrapper db, int limit) {
        return query(db, null, null, "s.name", null, limit);
    }

    /**
     * Only states with at least one found cache (date_found != 0), unlike getWithAnyCache, which
     * accepts any cache.
     */
    public static ArrayList<State> getWithCaches(DatabaseWrapper db, int limit) {
        return query(db, null, "exists(select * from cache where cache.state_id = " +
                "s.state_id and cache.date_found != 0)", "s.name", null, limit);
    }

    /**
     * Skips both caches and returns a new instance. If several rows share a gs id, the first in
     * database order wins.
     */
    public static State findByGsId(DatabaseWrapper db, int stateGsId) {
        ArrayList<State> states = query(db, null, "s.gs_id = ?", null,
                new String[] { String.valueOf(stateGsId) }, 0);
        return states.size() == 0 ? null : states.get(0);
    }

    /**
     * Id 0 yields a blank State, cached without a query. A missing row returns null and is not
     * cached, so it is queried again on the next call.
     */
    public static State findById(DatabaseWrapper db, int id) {
        State cached = byIdCache.get(id);

        if (cached != null) {
            return cached;
        }

        if (id == 0) {
            cached = new State();
        } else {
            ArrayList<State> res = query(db, null, "s.state_id = ?", null,
                    new String[] { String.valueOf(id) }, 0);
            if (res.size() == 0) return null;
            cached = res.get(0);
        }

        byIdCache.put(id, cached);
        return cached;
    }

    /**
     * Misses are not cached, so an unknown name hits the database on every call.
     */
    public static State findByName(DatabaseWrapper db, String name) {
        State cached = byNameCache.get(name);

        if (cached != null) {
            return cached;
        }

        ArrayList<State> states = query(db, null, "s.name = ?", null,
                new String[] { String.valueOf(name) }, 0);

        if (states.size() == 0) {
            return null;
        }

        cached = states.get(0);
        byNameCache.put(name, cached);
        return cached;
    }

    /**
     * A new state has id 0 and is marked modified by setName, so its first save inserts it.
     */
    public static State getOrCreateByName(DatabaseWrapper db, String name) {
        State state = State.findByName(db, name);

        if (state == null) {
            state = new State();
            state.setName(name);
        }

        return state;
    }

    public static ArrayList<State> getWithAnyCache(DatabaseWrapper db, int limit) {
        return query(db, null, "exists(select * from cache where cache.state_id = s.state_id)",
                     "s.name", null, limit);
    }

    /**
     * Saves every modified state under one outer transaction, with each save's own transaction
     * nested inside it. Returns true whenever it finishes; failures surface as exceptions.
     */
    public static boolean saveAll(DatabaseWrapper db, ArrayList<State> states) {
        db.beginTransaction();

        try {
            for (State state: states) {
                if (state.modified) {
                    state.save(db);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Equality is by id alone, so any two unsaved states (id 0) compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof State) {
            State other = (State) obj;
            return id == other.id;
        }

        return false;
    }

    public int getCacheCount() {
        return cacheCount;
    }

    /**
     * Falls back to Country.getInstance() when no country was resolved; countryId is left
     * unchanged.
     */
    public Country getCountry() {
        if (country == null) {
            country = Country.getInstance();
        }

        return country;
    }

    public int getFoundCacheCount() {
        return foundCacheCount;
    }

    /**
     * A stored "None" or null name is shown as empty.
     */
    public String getName() {
        return name == null || name.equals("None") ? "" : name;
    }

    public int getId() {
        return id;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public boolean isModified() {
        return modified;
    }

    public void clearCounts() {
        cacheCount = -1;
        foundCacheCount = -1;
        pendingCount = -1;
    }

    /**
     * Unmodified objects return at once. An existing row with this id is updated; otherwise a new
     * row is inserted and its id adopted. SneakyThrows lets DatabaseUnavailableException escape
     * unchecked.
     */
    @SneakyThrows
    public synchronized int save(DatabaseWrapper db) {
        if (!modified) {
            return id;
        }

        db.beginTransaction();

        try {
            Cursor c = db
                    .rawQuery(
                            "select state_id from state where state_id=?",
                            new String[] { String.valueOf(id) });
            boolean exists = c.moveToFirst();

            if (exists) {
                // An update stamps dateUpdated; an insert stamps dateInserted.
                dateUpdated = System.currentTimeMillis();

                if (updateStatement == null) {
                    updateStatement = db.compileStatement(
                            "update state set gs_id=?, country_id=?, date_updated=?, name=? where state_id=?");
                }

                updateStatement.bindLong(1, gsId);
                updateStatement.bindLong(2, countryId);
                updateStatement.bindLong(3, dateUpdated);
                updateStatement.bindString(4, name);
                updateStatement.bindLong(5, id);
                updateStatement.execute();
                updateStatement.clearBindings();
            } else {
                dateInserted = System.currentTimeMillis();

                if (insertStatement == null) {
                    insertStatement = db
                            .compileStatement("insert into state (country_id, date_inserted, name, gs_id) "
                                    + "values(?,?,?,?)");
                }

                insertStatement.bindLong(1, countryId);
                insertStatement.bindLong(2, dateInserted);
                insertStatement.bindString(3, name);
                insertStatement.bindLong(4, gsId);
                id = (int) insertStatement.executeInsert();
                insertStatement.clearBindings();

                if (id == -1) {
                    throw new DatabaseUnavailableException("insert state failed");
                }
            }

            c.close();
            db.setTransactionSuccessful();
            // modified is cleared and the caches are refreshed only after the transaction is
            // marked successful. If the write throws, modified stays true and a retry writes
            // again. The name cache is keyed by the current name, so entries under earlier names
            // still point here.
            modified = false;
            byIdCache.put(id, this);
            byNameCache.put(name, this);
        } finally {
            db.endTransaction();
        }

        return id;
    }

    public void setCountry(Country country) {
        this.country = country;
        // Keeps the object and its id in step; country must not be null.
        countryId = country.getCountryId();
        modified = true;
    }

    public void setGsId(int stateGsId) {
        // Marks modified even when the value is unchanged.
        gsId = stateGsId;
        modified = true;
    }

    public void setName(String name) {
        // The name is trimmed before storing, so " Ohio " is saved as "Ohio". A null name throws.
        this.name = name.trim();
        modified = true;
    }
}
