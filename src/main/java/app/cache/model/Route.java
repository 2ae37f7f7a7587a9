/*
 * Keeps one route row and its ordered legs, and writes both through DatabaseWrapper, grouping
 * multi-row changes in transactions. Adding or removing a leg writes that leg's row at once, while
 * moving, reversing and optimizing only reorder the in-memory list until save is called with
 * points true. queryRoutes is the single reader behind getRecentRoutes and getRoute, and
 * findNextPoint uses it to walk a loaded route. A route must be saved before legs are added so
 * they carry its id, and the static statements are shared by every instance.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A stored route row plus its ordered legs. Each leg's sortOrder is kept 1-based in list order by
 * renumberPoints.
 */
public class Route {

	/**
	 * These are compiled on the first save and shared by every Route, so they stay bound to the
	 * DatabaseWrapper given on that first call.
	 */
	private static SQLiteStatement insertStatement;
	private static SQLiteStatement updateStatement;

	/**
	 * Zero until the first save and -1 after a failed insert; save inserts for both because it
	 * updates only when the id is positive.
	 */
	private int id;
	/**
	 * Must not be null when saving, because save binds it with the statement's own bindString
	 * rather than DatabaseEntity.bindString.
	 */
	private String name = "";
	/**
	 * Both dates are milliseconds from System.currentTimeMillis.
	 */
	private long dateInserted = 0;
	private long dateUpdated = 0;
	/**
	 * Stored as 1 or 0; when set, the route loops back to its first leg in computeLength, reverse
	 * and findNextPoint.
	 */
	private boolean repeat;
	private ArrayList<Leg> points = new ArrayList<Leg>();

	public int getId() {
		return id;
	}

	/**
	 * Returns the live list, so edits through it skip renumbering and the database; reverse and
	 * optimize replace the list, leaving an earlier reference with the old order.
	 */
	public ArrayList<Leg> getPoints() {
		return points;
	}

	public long getDateUpdated() {
		return dateUpdated;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public String getName() {
		return name;
	}

	/**
	 * Kept in memory only until the next save.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	/**
	 * Updates the row when id is positive; otherwise inserts and takes the new row id. Returns
	 * true only for an insert. With points true, every leg is saved inside the same transaction.
	 */
	public synchronized boolean save(DatabaseWrapper db, boolean points) throws DatabaseUnavailableException {
		boolean inserted = false;
		// The finally block always ends the transaction, so any exception between here and
		// setTransactionSuccessful rolls back the route row and every leg written with it.
		db.beginTransaction();
		try {
			if (this.id > 0) {
				// dateInserted is written back unchanged; only dateUpdated moves.
				this.dateUpdated = System.currentTimeMillis();
				// Compiled lazily; both statements stay null until the first save that takes their
				// branch.
				if (updateStatement == null) {
					updateStatement = db.compileStatement("update route set name=?, date_inserted=?, date_updated=?, repeat=? where route_id=?");
				}
				updateStatement.bindString(1, this.name);
				updateStatement.bindLong(2, this.dateInserted);
				updateStatement.bindLong(3, this.dateUpdated);
				updateStatement.bindLong(4, this.repeat ? 1 : 0);
				updateStatement.bindLong(5, this.id);
				updateStatement.execute();
				// Bindings are cleared because later saves from any Route reuse this statement.
				updateStatement.clearBindings();
			} else {
				this.dateInserted = System.currentTimeMillis();
				this.dateUpdated = this.dateInserted;
				if (insertStatement == null) {
					insertStatement = db.compileStatement("insert into route (name, date_inserted, date_updated, repeat) values(?,?,?,?)");
				}
				insertStatement.bindString(1, this.name);
				insertStatement.bindLong(2, this.dateInserted);
				insertStatement.bindLong(3, this.dateUpdated);
				insertStatement.bindLong(4, this.repeat ? 1 : 0);
				// The row id from executeInsert is narrowed to int to fit the id field.
				this.id = (int) insertStatement.executeInsert();
				insertStatement.clearBindings();

				// executeInsert gives -1 on failure. Throwing skips setTransactionSuccessful, so
				// endTransaction rolls everything back. The id stays -1, so a later save inserts
				// again.
				if (this.id == -1) {
					throw new DatabaseUnavailableException("insert route failed");
				}
				inserted = true;
			}
			if (points) {
				for (Leg point : this.points) {
					point.save(db);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return inserted;
	}

	/**
	 * Positions become 1, 2, 3 and so on. This is in memory only until the legs are saved.
	 */
	private void renumberPoints() {
		int count = this.points.size();
		for (int inx = 0; inx < count; inx++) {
			this.points.get(inx).setSortOrder(inx + 1);
		}
	}

	/**
	 * The leg is saved at once under the current id, so the trip must already have been saved. The
	 * leg's sort order is left as it is.
	 */
	public void addCache(DatabaseWrapper db, Geocache geocache) throws DatabaseUnavailableException {
		Leg leg = new Leg();
		leg.setRouteId(this.id);
		leg.setCacheId(geocache.getCacheId());
		leg.save(db);
		// The leg joins the list only after its save succeeds, so a thrown exception leaves the
		// list unchanged.
		this.points.add(leg);
	}

	public void addWaypoint(DatabaseWrapper db, Waypoint waypoint) throws DatabaseUnavailableException {
		Leg leg = new Leg();
		leg.setRouteId(this.id);
		leg.setWaypointId(waypoint.getWpId());
		leg.save(db);
		this.points.add(leg);
	}

	public void removeCache(DatabaseWrapper db, Geocache geocache) {
		// Only the first match is removed, and the break stops iteration over a list that was just
		// modified. Sort orders are not renumbered here, unlike removePoint.
		for (Leg leg : this.points) {
			if (geocache.getCacheId() == leg.getCacheId()) {
				// The row is deleted before the list removal; a leg matched by cache id is removed
				// even if it also has a waypoint id.
				leg.deleteRecord(db);
				this.points.remove(leg);
				break;
			}
		}
	}

	public void removeWaypoint(DatabaseWrapper db, Waypoint waypoint) {
		for (Leg leg : this.points) {
			if (waypoint.getWpId() == leg.getWaypointId()) {
				leg.deleteRecord(db);
				this.points.remove(leg);
				break;
			}
		}
	}

	/**
	 * Renumbering after removal closes the gap, e.g. removing the middle of orders 1,2,3 leaves
	 * 1,2; the new orders of the remaining legs are written only when they are saved.
	 */
	public void removePoint(DatabaseWrapper db, Leg leg) {
		leg.deleteRecord(db);
		this.points.remove(leg);
		renumberPoints();
	}

	/**
	 * Swaps both list position and sortOrder with the neighbour above or below. Moving up from the
	 * first position or down from the last changes nothing. Changes are in memory only.
	 */
	public void movePoint(Leg leg, boolean up) {
		// indexOf matches by equals, so the leg must be an element of this route's list.
		int indexA = this.points.indexOf(leg);
		// For example, with three legs, moving index 2 down fails because 3 is not less than 3,
		// and moving index 0 up fails because 0 is not greater than 0.
		if ((up == true && indexA > 0) || (up == false && indexA + 1 < this.points.size())) {
			
			int indexB = indexA + (up ? -1 : 1); // Neighbour above or below
			Leg pt = this.points.get(indexB);

			// Swap sortOrder fields
			int ord = leg.getSortOrder();
			leg.setSortOrder(pt.getSortOrder());
			pt.setSortOrder(ord);

			// Swap list items
			Collections.swap(this.points, indexA, indexB);
		}
	}

	/**
	 * A linear scan that stops at the first leg with this cache id.
	 */
	public boolean hasCacheId(int cacheId) {
		boolean exists = false;
		for (Leg leg : this.points) {
			if (cacheId == leg.getCacheId()) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	public boolean hasCache(Geocache geocache) {
		return hasCacheId(geocache.getCacheId());
	}

	public boolean hasWaypointId(int wpId) {
		boolean exists = false;
		for (Leg leg : this.points) {
			if (wpId == leg.getWaypointId()) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	public boolean hasWaypoint(Waypoint wp) {
		return hasWaypointId(wp.getWpId());
	}

	/**
	 * Legs go first, then the route row, in one transaction, so both are removed or neither is.
	 */
	public void delete(DatabaseWrapper db) {
		db.beginTransaction();
		try {
			// Leg rows are deleted by route id, so legs missing from the in-memory list are
			// removed as well.
			Leg.deleteByRouteId(db, this.id);
			db.execSqlWithArgs("delete from route where route_id=?", new String[] { String.valueOf(this.id) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reverse the order of waypoints in this route.
	 */
	public void reverse() {
		// With repeat, the first leg stays as the start and the rest are reversed, e.g. A,B,C,D
		// becomes A,D,C,B. Otherwise the result is D,C,B,A.
		if (this.points.size() > 2) {
			ArrayList<Leg> reversed = new ArrayList<Leg>();
			if (this.repeat)
				reversed.add(this.points.get(0));
			int start = this.repeat ? 1 : 0;
			for (int inx = this.points.size() - 1; inx >= start; inx--) {
				reversed.add(this.points.get(inx));
			}
			// A new list replaces the old one, so lists obtained earlier from getPoints keep the
			// old order.
			this.points = reversed;
		} else if (this.points.size() == 2) {
			// Two legs are always swapped, whether repeat is set or not.
			Leg a = this.points.get(0);
			Leg b = this.points.get(1);
			this.points.clear();
			this.points.add(b);
			this.points.add(a);
		}
		// Runs for every size, so a single leg gets order 1 and an empty list is left as it is.
		renumberPoints();
	}

	/**
	 * Given a list of points, computes the length of the path between them.
	 */
	private long computeLength(DatabaseWrapper db, ArrayList<Leg> points) {
		// Sums consecutive distances, plus the way back to the first point when repeat is set. For
		// example, A,B,C with repeat gives AB+BC+CA. Zero or one point gives 0.
		long total = 0;
		if (points.size() > 1) {
			// getLocationValue is called once per leg, and once more for the first leg when repeat
			// is set.
			long lastPos = points.get(0).getLocationValue(db);
			for (int inx = 1; inx < points.size(); inx++) {
				long pos2 = points.get(inx).getLocationValue(db);
				total += GeoUtils.distance(lastPos, pos2);
				lastPos = pos2;
			}
			if (this.repeat) {
				long startPos = points.get(0).getLocationValue(db);
				total += GeoUtils.distance(lastPos, startPos);
			}
		}
		return total;
	}

	/**
	 * Runs several solvers and keeps whichever returns the shortest route.
	 */
	public void optimize(DatabaseWrapper db) {
		// With two legs or fewer there is only one distinct path, so the order is left alone.
		if (this.points.size() > 2) {
			PopulationSolver solver = null;
			// The current order is the baseline, so a solver's route is kept only if strictly
			// shorter. On ties the earlier route wins.
			ArrayList<Leg> bestRoute = this.points;
			long bestLength = getLength(db);

			for (int inx = 0; inx < 4; inx++) {
				switch (inx) {
				default:
				case 0:
					solver = new PopulationSolver(db);
					break;
				case 1:
					solver = new MutatingSolver(db);
					break;
				case 2:
					solver = new CrossoverSolver(db);
					break;
				case 3:
					solver = new TwoOptSolver(db);
					break;
				}
				// Sort orders are reset to list position before each solver runs.
				this.renumberPoints();
				// Each solver gets the whole route, so it sees the current points and the repeat
				// flag.
				ArrayList<Leg> tmpRoute = solver.solve(this);
				long tmpLength = computeLength(db, tmpRoute);
				if (tmpLength < bestLength) {
					bestRoute = tmpRoute;
					bestLength = tmpLength;
				}
			}

			// The winning order is in memory only; calling save with points true stores it, and
			// renumberPoints first makes sortOrder match the new positions.
			this.points = bestRoute;
			renumberPoints();
		}
	}

	/**
	 * This will return the length of this Route.
	 */
	public long getLength(DatabaseWrapper db) {
		return computeLength(db, this.points);
	}

	/**
	 * Queries for routes and finds all dependent references.
	 * 
	 * @param loadPoints
	 *            true to query and populate the dependent points list
	 */
	private static ArrayList<Route> queryRoutes(DatabaseWrapper db, String where, String sortColumn, String[] args,
			int limit, boolean loadPoints) {

		// where and sortColumn are pasted into the SQL text; values belong in args, bound to ?
		// placeholders. A limit of 0 or less adds no limit clause.
		String sql = "select route_id, name, date_inserted, date_updated, repeat from route ";

		// A where clause replaces the base select instead of being appended to it.
		if (where != null) {
			sql = "select route_id, name, date_inserted, date_updated, repeat from route where " + where;
		}

		if (sortColumn != null)
			sql += " order by " + sortColumn;

		if (limit > 0)
			sql += " limit " + limit;

		// args may be null when the SQL has no placeholders, as from getRecentRoutes.
		Cursor cursor = db.rawQuery(sql, args);

		ArrayList<Route> list = new ArrayList<Route>();
		// The cursor's row count pre-sizes the list so it does not grow while rows are added.
		list.ensureCapacity(cursor.getCount());
		while (cursor.moveToNext()) {
			Route trip = new Route();
			int param = 0;
			// Read order must follow the column order of the select.
			trip.id = cursor.getInt(param++);
			trip.name = cursor.getString(param++);
			trip.dateInserted = cursor.getLong(param++);
			trip.dateUpdated = cursor.getLong(param++);
			trip.repeat = cursor.getLong(param++) != 0;

			// Without loadPoints, the trip keeps an empty list.
			if (loadPoints)
				trip.points = Leg.listByRouteId(db, trip.id);

			list.add(trip);
		}
		cursor.close();
		return list;
	}

	/**
	 * Retrieves recently updated routes, by descending date_updated.
	 */
	public static ArrayList<Route> getRecentRoutes(DatabaseWrapper db, int limit) {
		// Every returned route also loads its legs; a limit of 0 returns all routes.
		return queryRoutes(db, null, "date_updated desc", null, limit, true);
	}

	/**
	 * This gets all the details for the specified route.
	 */
	public static Route getRoute(DatabaseWrapper db, int id, boolean loadPoints) {

		// The id is bound as a string argument to the single placeholder.
		ArrayList<Route> trips = queryRoutes(db, "route_id = ?", null,
				new String[]{String.valueOf(id)}, 0, loadPoints);

		// Returns null when no route has this id.
		return (trips.size() > 0) ? trips.get(0) : null;
	}

	/**
	 * Returns the next leg without a found cache in the route containing
	 * currentId, or null if none remaining.
	 */
	public static Leg findNextPoint(DatabaseWrapper db, int currentId) {

		// currentId is tried as a cache id first, then as a waypoint id. Only the route of the
		// first matching leg is searched.
		ArrayList<Leg> legs = Leg.listByCacheId(db, currentId);
		if (legs.size() == 0) {
			legs = Leg.listByWaypointId(db, currentId);
		}

		if (legs.size() > 0) {
			// When several legs match, only the route of the first listed leg is searched.
			int routeId = legs.get(0).getRouteId();
			Route trip = getRoute(db, routeId, true);
			if (trip != null) {
				Leg leg = null;

				ArrayList<Leg> points = trip.getPoints();
				int n = points.size();
				// If the current point appears more than once in the route, each occurrence starts
				// a new search, and the first leg still to visit after any of them is returned.
				for (int inx = 0; inx < n; inx++) {
					leg = points.get(inx);
					// A leg matches when either its cache id or its waypoint id equals currentId.
					// For example, with legs A, B (current), C found and D not found, the search
					// after B skips C and returns D.
					if (leg.getCacheId() == currentId || leg.getWaypointId() == currentId) {
						for (int linx = inx + 1; linx < n; linx++) {
							Leg candidate = points.get(linx);
							Geocache point = candidate.getCache(db);
							// A leg with no cache, or whose cache has no found date, counts as
							// still to visit.
							if (point == null || point.getDateFound() == 0)
								return candidate;
						}

						// On a loop, the search wraps to the first leg unless that leg is the
						// current point itself.
						if (trip.repeat) {
							Leg leg0 = points.get(0);
							Geocache point0 = leg0.getCache(db);
							if (point0 == null || point0.getDateFound() == 0) {
								if (leg0.getCacheId() != currentId && leg0.getWaypointId() != currentId) {
									return points.get(0);
								}
							}
						}
					}
				}
			}
		}
		// Also reached when the route id points to no route row, or when every later leg, and the
		// first one on a loop, is already found.
		return null;
	}

}
