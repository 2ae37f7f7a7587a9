/*
 * Loads rows of the place table into Place objects that keep only a name and a packed location.
 * getPlaceById binds the id as a parameter and passes a where clause to the private query helper.
 * The helper builds the SQL, maps each cursor row by column position and closes the cursor before
 * returning the list.
 */
package app.cache.model;

import android.database.Cursor;

import app.cache.db.DatabaseWrapper;
import app.cache.util.GeoUtils;

import java.util.ArrayList;

public class Place
{
	private String name = "";
	private long location;

	private static ArrayList<Place> queryPlaces(DatabaseWrapper db,
			String whereClause, String orderByClause, String[] selectionArgs,
			int limit)
	{
		String sql = "select place_id, shortname, longname, latitude, longitude, "
				+ "date_inserted, date_updated from place ";

		// The clause is placed into the SQL text as given; only selectionArgs are bound as
		// parameters.
		if (whereClause != null)
			sql = "select place_id, shortname, longname, latitude, longitude, "
					+ "date_inserted, date_updated from place where "
					+ whereClause;
		if (orderByClause != null)
			sql += " order by " + orderByClause;
		// A limit of zero or less adds no limit clause, so every matching row is read.
		if (limit > 0)
			sql += " limit " + limit;

		Cursor cursor = db.rawQuery(sql, selectionArgs);
		ArrayList<Place> places = new ArrayList<Place>();

		places.ensureCapacity(cursor.getCount());
		while (cursor.moveToNext())
		{
			Place place = new Place();

			// Columns 0, 2, 5 and 6 are read but not kept; each read position must follow the
			// order of the select list.
			@SuppressWarnings("unused")
			int id = cursor.getInt(0);
			place.name = cursor.getString(1);
			@SuppressWarnings("unused")
			String description = cursor.getString(2);
			place.setLocation(GeoUtils.pack(cursor.getInt(3), cursor.getInt(4)));
			@SuppressWarnings("unused")
			long dateInserted = cursor.getLong(5);
			@SuppressWarnings("unused")
			long dateUpdated = cursor.getLong(6);
			places.add(place);
		}
		cursor.close();
		return places;
	}

	public static Place getPlaceById(DatabaseWrapper db, int id)
	{
		Place place = null;
		ArrayList<Place> places = queryPlaces(db, "place_id = ?", null,
				new String[] { String.valueOf(id) }, 0);

		// Returns null when no row matches.
		if (places.size() > 0)
			place = places.get(0);
	return place;
	}

	public long getLocation()
	{
		return location;
	}

	public String getName()
	{
		return name;
	}

	public void setLocation(long l)
	{
		location = l;
	}
}
