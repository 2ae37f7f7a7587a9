/*
 * Represents one stop on a route, stored as a row of the leg table that points at a geocache, a
 * waypoint or a place by id. Static helpers read and delete rows. save inserts or updates through
 * compiled statements shared by all instances. The getters load the target object from the
 * database on first use and keep its location value. Distances between legs go through a static
 * matrix indexed by sort order, so initDistanceMatrix must be called, sized to cover every
 * sortOrder on the route, before getDistanceTo or calculateDistance.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import androidx.annotation.NonNull;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.GeoUtils;

import java.util.ArrayList;

public class Leg implements Comparable<Leg> {
    private int legId;
    private int routeId;
    private int cacheId;
    private int waypointId;
    private int placeId;
    private long dateInserted;
    private int sortOrder;
    private String name;
    private Geocache cache;
    private Waypoint trackable;
	private Place place;
	private Route route;
	private boolean routeFlag;
	/**
	 * Location value of the target geocache, waypoint or place, not a distance. Zero means not yet
	 * known, so getLocationValue looks it up again.
	 */
	private long cachedDistance;
	/**
	 * Compiled on the first save and shared by every Leg. They are rebound on each save, and their
	 * bindings are cleared after each execution.
	 */
	private static SQLiteStatement insertStatement,
			updateStatement;

	/**
	 * Upper triangle of pairwise distances keyed by sortOrder minus one; -1 marks a pair not yet
	 * computed.
	 */
	static long[][] distanceCache;
	
	/**
	 * Replaces the matrix with a fresh size by size one filled with -1, dropping every distance
	 * computed so far. Indices are sortOrder minus one, so size must be at least the highest
	 * sortOrder compared.
	 */
	public static synchronized void initDistanceMatrix(int size) {
		distanceCache = new long[size][size];
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				distanceCache[i][j] = -1;
			}
		}
	}
	
	/**
	 * Removes every leg of the route in one transaction; endTransaction in the finally block rolls
	 * back if the delete throws before it is marked successful.
	 */
	public static void deleteByRouteId(DatabaseWrapper db, int id) {
		db.beginTransaction();
		try {
			db.execSqlWithArgs("delete from leg where route_id=?", new String[]{String.valueOf(id)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public static void deleteByCacheId(DatabaseWrapper db, int id) {
		db.beginTransaction();
		try {
			db.execSqlWithArgs("delete from leg where cache_id=?", new String[]{String.valueOf(id)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Builds the select from optional parts: a null where reads every row, a null order keeps the
	 * database order, and a limit of 0 or less adds no limit clause. Only ids, date and sort order
	 * are read, so name stays empty and the linked objects stay unloaded until a getter asks for
	 * them.
	 */
	private static ArrayList<Leg> queryLegs(DatabaseWrapper db, String where, String order, String[] whereArgs, int limit) {
		String query = "select leg_id, route_id, cache_id, wp_id, place_id, date_inserted, sort_order from leg ";
		if (where != null)
			query = "select leg_id, route_id, cache_id, wp_id, place_id, date_inserted, sort_order from leg where " + where;
		if (order != null)
			query = query + " order by " + order;
		if (limit > 0)
			query = query + " limit " + limit;
		
		Cursor c = db.rawQuery(query, whereArgs);
		ArrayList<Leg> arr = new ArrayList<Leg>();
		arr.ensureCapacity(c.getCount());
		while (c.moveToNext()) {
			Leg leg = new Leg();
			leg.legId = c.getInt(0);
			leg.routeId = c.getInt(1);
			leg.cacheId = c.getInt(2);
			leg.waypointId = c.getInt(3);
			leg.placeId = c.getInt(4);
			leg.dateInserted = c.getLong(5);
			leg.sortOrder = c.getInt(6);
			arr.add(leg);
		}
		c.close();
		return arr;
	}
	
	public static ArrayList<Leg> listByCacheId(DatabaseWrapper db, int cacheId) {
		return queryLegs(db, "cache_id = ?", "date_inserted desc", new String[]{String.valueOf(cacheId)}, 0);
	}
	
	public static ArrayList<Leg> listByWaypointId(DatabaseWrapper db, int waypointId) {
		return queryLegs(db, "wp_id = ?", "date_inserted desc", new String[]{String.valueOf(waypointId)}, 0);
	}

    /**
     * Legs come back in route order, and all of them share one Route object, so isRouteFlag
     * reports that route's repeat setting.
     */
    public static ArrayList<Leg> listByRouteId(DatabaseWrapper db, int routeId) {
		ArrayList<Leg> legs = queryLegs(db, "route_id = ?", "sort_order", new String[]{String.valueOf(routeId)}, 0);
		Route route = Route.getRoute(db, routeId, false);
		for (Leg leg : legs) {
			leg.setRoute(route);
		}
		return legs;
	}
	
	public Leg() {
		name = "";
		dateInserted = 0;
	}
	
	/**
	 * Loads the waypoint once by id, where an id of 0 means the leg has none. A successful load
	 * also records the waypoint's coordinates as the location value.
	 */
	public Waypoint getTrackable(DatabaseWrapper db) {
		if (trackable == null && waypointId != 0) {
			trackable = Waypoint.findById(db, waypointId);
			if (trackable != null)
				cachedDistance = trackable.getCoordinates();
		}
		return trackable;
	}
	
	public int getWaypointId() { return waypointId; }
	
	/**
	 * A legId of 0 means the leg is not stored yet: the row is inserted, legId becomes the new row
	 * id, and true is returned. Otherwise the existing row is updated and false is returned.
	 * route_id is written only on insert.
	 */
	public synchronized boolean save(DatabaseWrapper db) throws DatabaseUnavailableException {
		boolean rc = false;
		db.beginTransaction();
		try {
			if (legId == 0) {
				// A sortOrder of 0 places the leg last. For example, if the route's highest
				// sort_order is 4 the new leg gets 5, and on an empty route the max is null, so it
				// gets 1.
				if (sortOrder == 0) {
					Cursor c = db.rawQuery("select max(sort_order) from leg where route_id=?", new String[]{ String.valueOf(routeId) });
					if (c.moveToNext()) {
						if (!c.isNull(0))
							sortOrder = c.getInt(0)  + 1;
						else
							sortOrder = 1;
					}
					c.close();
				}
				dateInserted = System.currentTimeMillis();
				
				if (insertStatement == null) {
					insertStatement = db.compileStatement("insert into leg (route_id, name, cache_id, wp_id, place_id, date_inserted, sort_order) values(?,?,?,?,?,?,?)");
				}
				
				insertStatement.bindLong(1, routeId);
				insertStatement.bindString(2, name);
				insertStatement.bindLong(3, cacheId);
				insertStatement.bindLong(4, waypointId);
				insertStatement.bindLong(5, placeId);
				insertStatement.bindLong(6, dateInserted);
				insertStatement.bindLong(7, sortOrder);
				legId = (int)insertStatement.executeInsert();
				insertStatement.clearBindings();				

				// executeInsert returns -1 on failure. Throwing skips setTransactionSuccessful, so
				// the transaction is rolled back.
				if (legId == -1) {
					throw new DatabaseUnavailableException("insert leg failed");
				}
				rc = true;
			} else {
				if (updateStatement == null) {
					updateStatement = db.compileStatement("update leg set name=?, cache_id=?, wp_id=?, place_id=?, date_inserted=?, sort_order=? where leg_id=?");
				}
				updateStatement.bindString(1, name);
				updateStatement.bindLong(2, cacheId);
				updateStatement.bindLong(3, waypointId);
				updateStatement.bindLong(4, placeId);
				updateStatement.bindLong(5, dateInserted);
				updateStatement.bindLong(6, sortOrder);
				updateStatement.bindLong(7, legId);
				updateStatement.execute();
				updateStatement.clearBindings();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}	
		
		return rc;
	}
	
	public void setCacheId(int cacheId) { this.cacheId = cacheId; }
	public void setRouteId(int routeId) { this.routeId = routeId; }
	/**
	 * route must not be null, because its repeat flag is copied into routeFlag straight away.
	 */
	public void setRoute(Route route) { 
		this.route = route;
		routeFlag = route.isRepeat();
	}
	public void setSortOrder(int sortOrder) { 
		this.sortOrder = sortOrder;
	}
	
	public void setWaypointId(int waypointId) { this.waypointId = waypointId; }

	@Override
	public int compareTo(@NonNull Leg another) {
		// Orders by database id, not by sortOrder.
		return this.legId - another.legId;
	}
	
	public long calculateDistance(DatabaseWrapper db, Leg previous) {
		return getDistanceTo(db, previous);
	}

	public void deleteRecord(DatabaseWrapper db) {
		db.beginTransaction();
		try {
			db.execSqlWithArgs("delete from leg where leg_id=?", new String[]{String.valueOf(legId)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public boolean equals(Object obj) {
		return (this == obj) || (obj instanceof Leg ? this.legId == ((Leg)obj).legId : false);
	}

	public long getDistanceTo(DatabaseWrapper db, Leg next) {
		return getDistanceBetween(db, next, true);
	}

	/**
	 * With cache false, the distance is always computed from both location values. Otherwise sort
	 * orders become matrix indices, swapped so the smaller comes first, and each pair is stored
	 * once: legs with sortOrder 5 and 2 both use distanceCache[1][4]. Equal sort orders give 0
	 * without a lookup.
	 */
	public long getDistanceBetween(DatabaseWrapper db, Leg next, boolean cache) {
		if (!cache) return GeoUtils.distance(this.getLocationValue(db), next.getLocationValue(db));
			
		int source = this.sortOrder - 1;
		int target = next.sortOrder - 1;
			
		if (source == target) return 0;
		
		if (source > target) {
			int tmp = source;
			source = target;
			target = tmp;
		}
			
		long value = distanceCache[source][target];
		if (value == -1) {
			value = GeoUtils.distance(this.getLocationValue(db), next.getLocationValue(db));
			distanceCache[source][target] = value;
		}
			
		return value;
	}

	public int getCacheId() {
		return cacheId;
	}

	public Geocache getCache(DatabaseWrapper db) {
		if (cache == null && cacheId != 0) {
			cache = Geocache.findById(db, cacheId);
			if (cache != null)
				cachedDistance = cache.getCoordinates();
		}

		return cache;
	}

	/**
	 * Returns the kept value if it is nonzero. Otherwise it tries the geocache, then the waypoint,
	 * then the place, and stores the first one found. Returns 0 if none resolves, and a target
	 * whose location is 0 is looked up again on every call.
	 */
	public long getLocationValue(DatabaseWrapper db) {
		if (cachedDistance != 0) return cachedDistance;

	      if (cache == null) cache = getCache(db);
			if (cache != null) {
				return (cachedDistance = cache.getCoordinates());
			}
			
			if (trackable == null) trackable = getTrackable(db);
			if (trackable != null) {
				return (cachedDistance = trackable.getCoordinates());
			}
			
			if (place == null) place = getPlace(db);
			if (place != null) {
				return (cachedDistance = place.getLocation());
			}
			
		return 0;
	}

	/**
	 * A nonempty stored name comes first. Otherwise the name comes from the first linked object
	 * found, in the same geocache, waypoint, place order, and the empty name is returned when none
	 * exists.
	 */
	public String getDisplayName(DatabaseWrapper db) {
		if (name.length() > 0) return name;
		Geocache c = getCache(db);
		if (c != null) return c.getName();
		Waypoint wp = getTrackable(db);
		if (wp != null) return wp.getDescription();
		Place p = getPlace(db);
		if (p != null) return p.getName();
		return name;
	}

	public Place getPlace(DatabaseWrapper db) {
		if (place == null && placeId != 0) {
			place = Place.getPlaceById(db, placeId);
			if (place != null)
				cachedDistance = place.getLocation();
		}
		return place;
	}

    public boolean isRouteFlag() {
		return routeFlag;
    }
    
	public int getRouteId() {
		return routeId;
	}

	public Route getRoute() {
		return route;
	}

	public int getSortOrder() {
		return sortOrder;
	}
}
