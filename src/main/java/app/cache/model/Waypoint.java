/*
 * Maps waypoint rows, joined with their wptype, to Waypoint objects and writes them back. Every
 * finder goes through queryWaypoints, which builds the SQL, fills each object from fixed column
 * positions and drops non-user waypoints linked to a geocache that fails Geocache.passesFilter,
 * looking geocaches up through a small static LRU cache. Several list methods then compute
 * distance and bearing text against a given position, using the static distanceUnit set by
 * setDistanceUnit. save matches rows by the code column, updating an existing row or inserting a
 * new one with statically cached compiled statements, and finish clears an instance back to its
 * initial state.
 */
package app.cache.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model2.ResultTask;
import app.cache.util.DateUtils;
import app.cache.util.FileUtil;
import app.cache.util.GeoUtils;
import app.cache.util.LruCache;
import app.cache.util.ThemeUtils;
import app.cache.util.TileBounds;
import app.garmerel.ImportStats;

import com.velnefen.velnefen.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Waypoint implements ResultTask<Waypoint> {
	/**
	 * Holds up to 10 geocaches keyed by cache id, so filtering many waypoints of one cache does
	 * not load it from the database for every row.
	 */
	private static final LruCache<Integer, Geocache> cache = new LruCache<Integer, Geocache>(10);
	/**
	 * Records the night-mode state the current detailsTemplate was prepared for; buildDetailsHtml
	 * reloads the template when it no longer matches.
	 */
	private static boolean templateIsMetric;
	private static SQLiteStatement insertStatement, updateStatement;
	private int wpId, wptypeId, cacheId;
	private WayPointType wptype = new WayPointType();
	private String code = "";
	private User details = null;
	private String comment = "", description = "";
	private long coordinates, dateCreated = 0;
	private String icon, url = "";
	/**
	 * Long.MAX_VALUE in distance means no distance is known; hasDistance tests for it and
	 * sortByDistance places such waypoints last.
	 */
	private long dateInserted = 0, dateUpdated = 0, distance = Long.MAX_VALUE;
	private String distanceText = "";
	private String formula = "";
	private String formulaValues = "";
	private boolean isCorrection;
	private static String detailsTemplate;
	private static int distanceUnit;

	static {
		new Waypoint();
	}

	public static Waypoint fromBundle(DatabaseWrapper db, Bundle bundle) {
		if (bundle != null) {
			// Bundle.getInt returns 0 when wp_id is absent, so a missing key and an id of 0 both
			// give null.
			int wpId = bundle.getInt("wp_id");
			if (wpId == 0) {
				return null;
			} else {
				return Waypoint.findById(db, wpId);
			}
		} else {
			return null;
		}
	}

	public static void setDistanceUnit(Settings settings) {
		distanceUnit = settings.getDistanceUnit();
	}

	/**
	 * A position of 0 counts as unknown, and the waypoints then keep whatever distance they
	 * already had.
	 */
	private static void updateDistances(ArrayList<Waypoint> waypoints, long coordinates) {
		if (coordinates != 0) {
			for (Waypoint wp : waypoints) {
				wp.updateDistance(coordinates);
			}
		}
	}

	private static boolean isAllowedForCache(DatabaseWrapper db, int cacheId) {
		// Cache id 0 marks a waypoint with no geocache, which is never filtered out.
		if (cacheId == 0) {
			return true;
		} else {
			Geocache geocache = Waypoint.getCachedDetails(db, cacheId);
			return Geocache.passesFilter(geocache);
		}
	}

	public static int countWaypoints(DatabaseWrapper db) {
		SQLiteStatement stat = db.compileStatement("select count(*) from waypoint");
		int result = (int) stat.simpleQueryForLong();
		stat.close();
		return result;
	}

	private static ArrayList<Waypoint> sortByDistance(ArrayList<Waypoint> waypoints) {
		// Sorts the given list in place, ascending by distance; waypoints without a distance hold
		// Long.MAX_VALUE and end up last.
		Collections.sort(waypoints, (o1, o2) -> Long.compare(o1.distance, o2.distance));
		return waypoints;
	}

	public static void updateId(DatabaseWrapper db, String oldId, String newId) {
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("id", newId);
			db.update("waypoint", values, "id=?", new String[]{oldId});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static void deleteForCache(DatabaseWrapper db, int cacheId, boolean excludeUserWaypoints) {
		// Cache id 0 deletes nothing, so waypoints with no geocache are never removed here.
		if (cacheId != 0) {
			db.beginTransaction();
			try {
				// User waypoints are recognised by the id of the wptype named User; if that type
				// row is absent the id is 0, and every waypoint of the cache with a non-zero type
				// id is deleted.
				if (excludeUserWaypoints) {
					Cursor cursor = db.rawQuery("select wptype_id from wptype where type=?", new String[]{"User"});
					int userTypeId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
					cursor.close();
					db.delete("waypoint", "cache_id=? and wptype_id<>?",
							new String[]{Integer.toString(cacheId), Integer.toString(userTypeId)});
				} else {
					db.delete("waypoint", "cache_id=?", new String[]{Integer.toString(cacheId)});
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	private static ArrayList<Waypoint> queryWaypoints(DatabaseWrapper db, String join, String where, String orderBy, String[] args, int limit) {
		String select = "select c.wp_id, c.id, c.cache_id, c.comment, c.description, c.date_created, " +
				"c.latitude, c.longitude, c.icon, c.url, c.date_inserted, c.date_updated, t.wptype_id, " +
				"t.type, c.user_id, c.formula, c.formula_values, c.is_correction from waypoint c " +
				"inner join wptype t on t.wptype_id = c.wptype_id ";
		// The join text goes in before the where clause; where, orderBy and limit are each
		// optional, and a limit of 0 or less means no limit.
		if (join != null) select += join;
		if (where != null) select += "where " + where;
		if (orderBy != null) select += " order by " + orderBy;
		if (limit > 0) select += " limit " + limit;
		Cursor cursor = db.rawQuery(select, args);
		ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
		waypoints.ensureCapacity(cursor.getCount());
		while (cursor.moveToNext()) {
			// The column positions read below follow the select list, from 0 for wp_id to 17 for
			// is_correction.
			Waypoint waypoint = new Waypoint();
			waypoint.wpId = cursor.getInt(0);
			waypoint.code = cursor.getString(1);
			// A NULL cache_id is read as 0, the same value used for waypoints without a geocache.
			if (cursor.isNull(2)) {
				waypoint.cacheId = 0;
			} else {
				waypoint.cacheId = cursor.getInt(2);
			}
			waypoint.comment = cursor.getString(3);
			waypoint.description = cursor.getString(4);
			waypoint.dateCreated = cursor.getLong(5);
			waypoint.coordinates = GeoUtils.pack(cursor.getInt(6), cursor.getInt(7));
			if (!cursor.isNull(8)) waypoint.icon = cursor.getString(8);
			waypoint.url = cursor.getString(9);
			waypoint.dateInserted = cursor.getLong(10);
			waypoint.dateUpdated = cursor.getLong(11);
			waypoint.wptype.setTypeId(cursor.getInt(12));
			waypoint.wptype.setType(cursor.getString(13));
			// A NULL or 0 user_id leaves details empty; otherwise the user row is loaded
			// separately for this waypoint.
			if (!cursor.isNull(14)) {
				int userId = cursor.getInt(14);
				if (userId == 0) {
					waypoint.setDetails(null);
				} else {
					waypoint.setDetails(User.getUserById(db, userId));
				}
			} else {
				waypoint.setDetails(null);
			}
			if (!cursor.isNull(15)) {
				waypoint.formula = cursor.getString(15);
			}
			if (!cursor.isNull(16)) {
				waypoint.formulaValues = cursor.getString(16);
			}
			if (!cursor.isNull(17)) {
				waypoint.isCorrection = cursor.getInt(17) > 0;
			}
			// Non-user waypoints are only listed when their cache is allowed
			if (waypoint.getWptype().isUserType() || isAllowedForCache(db, waypoint.cacheId)) {
				waypoints.add(waypoint);
			}
		}
		cursor.close();
		return waypoints;
	}

	public static ArrayList<Waypoint> findByCache(DatabaseWrapper db, int cacheId, int limit) {
		return queryWaypoints(db, null, "c.cache_id = ?", "c.wptype_id, c.description, c.comment",
				new String[]{Integer.toString(cacheId)}, limit);
	}

	public static Waypoint findById(DatabaseWrapper db, int wpId) {
		ArrayList<Waypoint> wps = queryWaypoints(db, null, "c.wp_id = ?", null, new String[]{String.valueOf(wpId)}, 0);
		if (wps.size() > 0) {
			return wps.get(0);
		}
		return null;
	}

	public static Waypoint findByCode(DatabaseWrapper db, String code) {
		ArrayList<Waypoint> wps = queryWaypoints(db, null, "c.id = ?", null, new String[]{code}, 0);
		if (wps.size() > 0) {
			return wps.get(0);
		}
		return null;
	}

	public static ArrayList<Waypoint> listRecent(DatabaseWrapper db, long coordinates, int limit) {
		ArrayList<Waypoint> wps = queryWaypoints(db, null, null, "c.date_inserted desc", null, limit);
		updateDistances(wps, coordinates);
		return wps;
	}

	public static ArrayList<Waypoint> listUser(DatabaseWrapper db, long coordinates, int limit) {
		ArrayList<Waypoint> wps = queryWaypoints(db, null, "t.type = 'User'", "c.date_inserted desc", null, limit);
		updateDistances(wps, coordinates);
		return wps;
	}

	public static ArrayList<Waypoint> listUserWithCache(DatabaseWrapper db, long coordinates, int limit) {
		ArrayList<Waypoint> wps = queryWaypoints(db, null, "t.type = 'User' and c.cache_id <> 0",
				"c.date_inserted desc", null, limit);
		updateDistances(wps, coordinates);
		return wps;
	}

	public static ArrayList<Waypoint> listUserCodes(DatabaseWrapper db, long coordinates, int limit) {
		ArrayList<Waypoint> wps = queryWaypoints(db, null, "t.type = 'User' and c.cache_id <> 0 and " +
						"(c.id like 'CP%' or c.id like 'WP%')", "c.date_inserted asc",
				null, limit);
		updateDistances(wps, coordinates);
		return wps;
	}

	public static ArrayList<Waypoint> listByDistance(DatabaseWrapper db, long coordinates, int limit) {
		// The SQL ordering decides which rows survive the limit; the list is then re-sorted by the
		// distance computed in Java.
		ArrayList<Waypoint> wps = queryWaypoints(db, null, null,
				GeoUtils.nearestSqlExpression(coordinates), null, limit);
		updateDistances(wps, coordinates);
		return Waypoint.sortByDistance(wps);
	}

	/**
	 * The highest user code with this prefix is found by string max, which matches numeric order
	 * while codes keep five digits. With WP00041 stored the next code is WP00042; with none stored
	 * it is WP00001. The first two characters are dropped before parsing, so the prefix must be
	 * two letters.
	 */
	public static String nextCode(DatabaseWrapper db, boolean isBonus) {
		String prefix = isBonus ? "CP" : "WP";
		String lastCode = prefix + "00000";
		Cursor cursor = db.rawQuery("select max(id) from waypoint wp " +
				"inner join wptype t on t.wptype_id = wp.wptype_id where t.type = 'User' and id like ?",
				new String[]{prefix + "%"});
		if (cursor.moveToNext() && !cursor.isNull(0)) {
			lastCode = cursor.getString(0);
		}
		cursor.close();
		int seq = Integer.parseInt(lastCode.substring(2));
		seq++;
		return prefix + new DecimalFormat("00000").format(seq);
	}

	public static ArrayList<Waypoint> findInBounds(DatabaseWrapper db, TileBounds bounds, List<Integer> idNotIn, int limit) {
		// Four slots for the bounds plus one per excluded id. With idNotIn [7, 9] the clause ends
		// in "and c.wp_id not in (?,?)" and args becomes [minX, maxX, minY, maxY, 7, 9].
		String[] args = new String[idNotIn != null ? idNotIn.size() + 4 : 4];
		// The X bounds are compared against latitude and the Y bounds against longitude.
		args[0] = String.valueOf(bounds.getMinX());
		args[1] = String.valueOf(bounds.getMaxX());
		args[2] = String.valueOf(bounds.getMinY());
		args[3] = String.valueOf(bounds.getMaxY());
		StringBuilder where = new StringBuilder("c.latitude >= ? and c.latitude <= ? and " +
				"c.longitude >= ? and c.longitude <= ?");
		if (idNotIn != null && idNotIn.size() > 0) {
			where.append(" and c.wp_id not in (");
			int i = 4;
			for (Integer id : idNotIn) {
				if (i > 4) where.append(',');
				where.append('?');
				args[i++] = String.valueOf(id);
			}
			where.append(')');
		}
		return queryWaypoints(db, null, where.toString(), null, args, limit);
	}

	private static Geocache getCachedDetails(DatabaseWrapper db, int cacheId) {
		Geocache geocache;
		// A geocache is loaded from the database only on a miss and is then stored for later rows.
		if (cache.containsKey(cacheId)) {
			geocache = cache.get(cacheId);
		} else {
			geocache = Geocache.findById(db, cacheId);
			cache.put(cacheId, geocache);
		}
		return geocache;
	}

	public String getDistanceText() {
		return distanceText;
	}

	/**
	 * Writes description, icon, formula and formulaValues separated by tabs, with null fields left
	 * empty; the final trim drops trailing tabs, so a waypoint with only the description Parking
	 * exports as Parking.
	 */
	public String toExportLine() {
		StringBuilder builder = new StringBuilder();
		builder.append(getDescription()).append("\t");
		if (getIcon() != null) {
			builder.append(getIcon());
		}
		builder.append("\t");
		if (getFormula() != null) {
			builder.append(getFormula());
		}
		builder.append("\t");
		if (getFormulaValues() != null) {
			builder.append(getFormulaValues());
		}
		return builder.toString().trim();
	}

	public String getFormula() {
		return formula;
	}

	public String getFormulaValues() {
		return formulaValues;
	}

	public String buildDetailsHtml(Context context) throws IOException {
		// ensureDetails runs first so details.getName() below always has an object to call.
		ensureDetails();
		boolean isNightMode = ThemeUtils.isNightMode(context);
		// The raw template is read and styled once and kept statically; it is rebuilt only when
		// the night mode differs from the one it was built for.
		if (detailsTemplate == null || isNightMode != templateIsMetric) {
			templateIsMetric = isNightMode;
			detailsTemplate = FileUtil.readRawResource(context, R.raw.details_waypoint);
			detailsTemplate = ThemeUtils.injectStyles(context, detailsTemplate);
		}
		// Arguments must stay in the order of the template's format placeholders. User waypoints
		// show their description as the title and hide the separate description row, while other
		// waypoints show the type name. The comment row is hidden when the comment is empty.
		boolean isUser = wptype.isUserType();
		return String.format(detailsTemplate, htmlEncode(code), htmlEncode(wptype.getIconUrl(icon)),
				htmlEncode(isUser ? description : wptype.getType()),
				htmlEncode(code), htmlEncode(details.getName()), context.getText(R.string.label_distance),
				getDistanceText(), GeoUtils.formatCoordinates(coordinates),
				comment.length() > 0 ? "" : "style=\"display:none;\"", htmlEncode(comment),
				isUser || description.length() <= 0 ? "style=\"display:none;\"" : "", htmlEncode(description));
	}

	/**
	 * Passes null through unchanged instead of encoding it.
	 */
	private static String htmlEncode(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Creates an empty User on first use so callers can fill it in; the same object is returned on
	 * later calls.
	 */
	public User ensureDetails() {
		if (details == null) {
			details = new User();
		}
		return details;
	}

	public String getCode() {
		return code;
	}

	public WayPointType getWptype() {
		return wptype;
	}

	public String getUrl() {
		return url;
	}

	public int getWpId() {
		return wpId;
	}

	public boolean hasDistance() {
		return distance != Long.MAX_VALUE;
	}

	public boolean isCorrection() {
		return isCorrection;
	}

	@Override
	public void start2() {
	}

	/**
	 * Rows are matched by code, not by wpId, so saving a waypoint whose code already exists
	 * overwrites that row and takes over its wp_id.
	 */
	public synchronized void save(DatabaseWrapper db, ImportStats importStats) throws DatabaseUnavailableException {
		db.beginTransaction();
		try {
			wptypeId = wptype.getTypeId(db);
			// details is saved first so its id can be stored in user_id; with no details, 0 is
			// stored.
			int userId = details != null ? details.save(db) : 0;
			Cursor cursor = db.rawQuery("select wp_id, cache_id, date_inserted, date_created " +
							"from waypoint where id=?",
					new String[]{code});
			if (cursor.moveToFirst()) {
				wpId = cursor.getInt(0);
				// An existing link to a geocache is kept when this object has none, and the stored
				// insert time, plus the creation date if unset here, are carried over.
				if (cacheId == 0 && !cursor.isNull(1)) {
					cacheId = cursor.getInt(1);
				}
				dateInserted = cursor.getLong(2);
				if (dateCreated == 0) {
					dateCreated = cursor.getLong(3);
				}
				dateUpdated = System.currentTimeMillis();
				// The compiled statements are shared by all instances and reused across calls.
				// Android's bindString rejects null, so comment, description, url, formula and
				// formulaValues must be non-null here, while icon is bound as NULL explicitly.
				if (Waypoint.updateStatement == null) {
					Waypoint.updateStatement = db.compileStatement("update waypoint set wptype_id=?, user_id=?, " +
							"cache_id=?, comment=?, description=?, date_created=?, " +
							"latitude=?, longitude=?, icon=?, url=?, date_inserted=?, date_updated=?, formula=?, formula_values=?, is_correction=? " +
							"where id=?");
				}
				Waypoint.updateStatement.bindLong(1, wptypeId);
				Waypoint.updateStatement.bindLong(2, userId);
				Waypoint.updateStatement.bindLong(3, cacheId);
				Waypoint.updateStatement.bindString(4, comment);
				Waypoint.updateStatement.bindString(5, description);
				Waypoint.updateStatement.bindLong(6, dateCreated);
				Waypoint.updateStatement.bindLong(7, GeoUtils.latitudeOf(coordinates));
				Waypoint.updateStatement.bindLong(8, GeoUtils.longitudeOf(coordinates));
				if (icon == null) {
					Waypoint.updateStatement.bindNull(9);
				} else {
					Waypoint.updateStatement.bindString(9, icon);
				}
				Waypoint.updateStatement.bindString(10, url);
				Waypoint.updateStatement.bindLong(11, dateInserted);
				Waypoint.updateStatement.bindLong(12, dateUpdated);
				Waypoint.updateStatement.bindString(13, formula);
				Waypoint.updateStatement.bindString(14, formulaValues);
				Waypoint.updateStatement.bindLong(15, isCorrection ? 1 : 0);
				Waypoint.updateStatement.bindString(16, code);
				Waypoint.updateStatement.execute();
				Waypoint.updateStatement.clearBindings();
				// importStats is optional; the update path counts through addPhoto and the insert
				// path through addTrackable.
				if (importStats != null) {
					importStats.addPhoto();
				}
			} else {
				// New rows get the current time as date_inserted, while date_updated keeps its
				// current value, 0 for a fresh object.
				dateInserted = System.currentTimeMillis();
				if (Waypoint.insertStatement == null) {
					Waypoint.insertStatement = db.compileStatement(
							"insert into waypoint (wptype_id, user_id, " +
									"cache_id, id, comment, description, date_created, " +
									"latitude, longitude, icon, url, date_inserted, date_updated, formula, formula_values, is_correction) " +
									"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				}
				Waypoint.insertStatement.bindLong(1, wptypeId);
				Waypoint.insertStatement.bindLong(2, userId);
				Waypoint.insertStatement.bindLong(3, cacheId);
				Waypoint.insertStatement.bindString(4, code);
				Waypoint.insertStatement.bindString(5, comment);
				Waypoint.insertStatement.bindString(6, description);
				Waypoint.insertStatement.bindLong(7, dateCreated);
				Waypoint.insertStatement.bindLong(8, GeoUtils.latitudeOf(coordinates));
				Waypoint.insertStatement.bindLong(9, GeoUtils.longitudeOf(coordinates));
				if (icon == null) {
					Waypoint.insertStatement.bindNull(10);
				} else {
					Waypoint.insertStatement.bindString(10, icon);
				}
				Waypoint.insertStatement.bindString(11, url);
				Waypoint.insertStatement.bindLong(12, dateInserted);
				Waypoint.insertStatement.bindLong(13, dateUpdated);
				Waypoint.insertStatement.bindString(14, formula);
				Waypoint.insertStatement.bindString(15, formulaValues);
				Waypoint.insertStatement.bindLong(16, isCorrection ? 1 : 0);
				wpId = (int) Waypoint.insertStatement.executeInsert();
				Waypoint.insertStatement.clearBindings();
				// -1 from executeInsert means the row was not written; the exception skips
				// setTransactionSuccessful, so the transaction is rolled back.
				if (wpId == -1) {
					throw new DatabaseUnavailableException("insert waypoint failed");
				} else {
					if (importStats != null) {
						importStats.addTrackable();
					}
				}
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCoordinates(long coordinates) {
		this.coordinates = coordinates;
	}

	public void setCorrection(boolean isCorrection) {
		this.isCorrection = isCorrection;
	}

	public void setDateCreated(long dateLogged) {
		this.dateCreated = dateLogged;
	}

	public void updateDistance(long coordinates) {
		// If either position is 0 it counts as unknown, and distance and text are reset to their
		// empty state. Otherwise the text is the formatted distance followed by the bearing name
		// from the given position to this waypoint.
		if (coordinates != 0 && this.coordinates != 0) {
			long distance = GeoUtils.distance(this.coordinates, coordinates);
			this.distance = distance;
			String distanceFormatted = DateUtils.formatDistance(distance, distanceUnit);
			this.distanceText = distanceFormatted + " " + GeoUtils.bearingNameBetween(coordinates, this.coordinates);
		} else {
			this.distance = Long.MAX_VALUE;
			this.distanceText = "";
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public void setFormulaValues(String formulaValues) {
		this.formulaValues = formulaValues;
	}

	public void setIcon(String icon) {
		// An empty icon is stored as null so save binds NULL for it.
		if (icon != null && icon.length() == 0) {
			icon = null;
		}
		this.icon = icon;
	}

	public void setDetails(User details) {
		this.details = details;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public void finish() {
		// Restores each instance field to its initial value, with wptype reset in place, so the
		// instance can be filled again like a new one.
		this.wpId = 0;
		this.wptypeId = 0;
		this.wptype.reset();
		this.code = "";
		this.cacheId = 0;
		this.details = null;
		this.comment = "";
		this.description = "";
		this.coordinates = 0;
		this.dateCreated = 0;
		this.icon = null;
		this.url = "";
		this.dateInserted = 0;
		this.dateUpdated = 0;
		this.distance = Long.MAX_VALUE;
		this.distanceText = "";
		this.formula = "";
		this.formulaValues = "";
		this.isCorrection = false;
	}

	@Override
	public boolean equals(Object obj) {
		// Waypoints are equal when their wpId matches, and a waypoint also equals an Integer
		// holding its wpId; unsaved waypoints all have wpId 0 and so compare equal.
		if (this == obj) {
			return true;
		} else if (obj instanceof Integer) {
			return Integer.valueOf(wpId).equals(obj);
		} else if (obj instanceof Waypoint) {
			Waypoint wp = (Waypoint) obj;
			return this.wpId == wp.wpId;
		} else {
			return false;
		}
	}

	@Override
	public Waypoint take() {
		return new Waypoint();
	}

	/**
	 * Deletes by code, so this object's wpId is left unchanged after its row is gone.
	 */
	public void delete(DatabaseWrapper db) {
		db.beginTransaction();
		try {
			db.execSqlWithArgs("delete from waypoint where id=?", new String[]{code});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public int getCacheId() {
		return cacheId;
	}

	public String getComment() {
		return comment;
	}

	public long getCoordinates() {
		return coordinates;
	}

	public long getDateCreated() {
		return dateCreated;
	}

	public String getDescription() {
		return description;
	}

	public long getDistance() {
		return distance;
	}
}
