/*
 * Stores and reads the points of a trail in the point table through a DatabaseWrapper. queryPoints
 * turns rows into TrailPoint objects whose latitude and longitude are packed into one long by
 * GeoUtils, and save unpacks them again when inserting. A point is inserted at most once: save
 * writes only while pointId is 0 and then keeps the id returned by the insert. The compiled insert
 * statement is held in a static field and shared by all instances.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.DateUtils;
import app.cache.util.GeoUtils;

import java.util.ArrayList;

public class TrailPoint {
	/**
	 * Compiled on the first save and reused afterwards; bindings are cleared after each insert so
	 * no value carries over to the next one.
	 */
	private static SQLiteStatement insertStatement;
	private int pointId, trailId, altitude;
	private long coordinates, dateInserted = 0;
	public static int countPoints(DatabaseWrapper db) {
		SQLiteStatement stat = db.compileStatement("select count(*) from point");
		int result = (int)stat.simpleQueryForLong();
		stat.close();
		return result;
	}
	public static void deleteForTrail(DatabaseWrapper db, int trailId) {
		db.beginTransaction();
		try {
			db.execSqlWithArgs("delete from point where trail_id = ?", new Object[] {
					trailId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	private static ArrayList<TrailPoint> queryPoints(DatabaseWrapper db, String where,
													 String orderBy, String[] args, int limit) {
		String select = "select point_id, trail_id, latitude, longitude, altitude, date_inserted from point ";
		// A non-null where replaces the base query rather than extending it, and args must hold
		// one value per ? in it.
		if (where != null)
			select = "select point_id, trail_id, latitude, longitude, altitude, date_inserted from point where " + where;
		if (orderBy != null) {
			select += " order by " + orderBy;
		}
		// A limit of 0 or less leaves the result unbounded.
		if (limit > 0) {
			select += " limit " + limit;
		}
		Cursor cursor = db.rawQuery(select, args);
		ArrayList<TrailPoint> points = new ArrayList<TrailPoint>();
		points.ensureCapacity(cursor.getCount());
		while (cursor.moveToNext()) {
			TrailPoint point = new TrailPoint();
			point.pointId = cursor.getInt(0);
			point.trailId = cursor.getInt(1);
			point.coordinates = GeoUtils.pack(cursor.getInt(2),	cursor.getInt(3));
			point.altitude = cursor.getInt(4);
			point.dateInserted = cursor.getLong(5);
			points.add(point);
		}
		cursor.close();
		return points;
	}
	public static ArrayList<TrailPoint> findByTrail(DatabaseWrapper db, int trailId, int limit) {
		return queryPoints(db, "trail_id = ?", "point_id ", new String[] {
				String.valueOf(trailId) }, limit);
	}
	public TrailPoint() {
	}
	public TrailPoint(long coordinates, int altitude) {
		this.coordinates = coordinates;
		this.altitude = altitude;
		this.dateInserted = System.currentTimeMillis();
	}
	public long getAltitude() {
		return altitude;
	}
	public long getCoordinates() {
		return coordinates;
	}
	public long getDateInserted() {
		return dateInserted;
	}
	public long getInsertTime() {
		return dateInserted;
	}
	public String getDateText() {
		return DateUtils.formatDateTime(dateInserted);
	}
	public synchronized boolean save(DatabaseWrapper db) throws DatabaseUnavailableException {
		boolean inserted = false;
		db.beginTransaction();
		try {
			// Only unsaved points are inserted; a point that already has an id commits an empty
			// transaction and save returns false.
			if (pointId == 0) {
				// The time set by the constructor is replaced by the moment of insertion.
				dateInserted = System.currentTimeMillis();
				if (insertStatement == null) {
					insertStatement = db.compileStatement(
									"insert into point (trail_id, latitude, longitude, altitude, date_inserted) " +
									"values(?,?,?,?,?)");
				}
				// trailId must be set with setTrailId beforehand, or the point is stored with
				// trail id 0.
				insertStatement.bindLong(1, trailId);
				insertStatement.bindLong(2, GeoUtils.latitudeOf(coordinates));
				insertStatement.bindLong(3, GeoUtils.longitudeOf(coordinates));
				insertStatement.bindLong(4, altitude);
				insertStatement.bindLong(5, dateInserted);
				pointId = (int)insertStatement.executeInsert();
				insertStatement.clearBindings();
				// executeInsert yields -1 when the row was not written; throwing here skips
				// setTransactionSuccessful, so endTransaction rolls the transaction back.
				if (pointId == -1) {
					throw new DatabaseUnavailableException("insert point failed");
				} else {
					inserted = true;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return inserted;
	}

	public void setTrailId(int trailId) {
		this.trailId = trailId;
	}
}
