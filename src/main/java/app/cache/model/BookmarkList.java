/*
 * Maps rows of the bookmarklist table to objects and back through a DatabaseWrapper. query builds
 * a select from optional where, order and limit parts and reads each cursor row by fixed column
 * position, and queryLimited is its name-ordered entry point. saveAll replaces the whole table
 * inside one transaction by deleting every row and calling insert on each list item. insert binds
 * the fields to a statement compiled once and shared by all instances, then keeps the new row id
 * in bookmarklistId.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;

import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})

public class BookmarkList
{
	// Compiled on the first insert and reused afterwards; bindings are cleared after each
	// execution so no value carries into the next insert.
	private static SQLiteStatement insertStatement;

	private int id;
	private String guid;
	private String description;
	private String name;
	private boolean isShared;
	private boolean isPublic;
	private boolean isArchived;
	private boolean isSpecial;
	private int typeId;
	private int bookmarklistId;

	// The column order in the select string must match the read order below: index 0 is
	// bookmarklist_id, then id, guid and so on up to typeid at index 9. A max of zero or less adds
	// no limit clause, and args fill the ? placeholders in selection.
	private static ArrayList<BookmarkList> query(DatabaseWrapper db, String selection, String orderBy, String[] args, int max)
	{
		String query = "select bookmarklist_id, id, guid, name, description, isshared, ispublic, isarchived, isspecial, typeid from bookmarklist";
		if ( selection != null)
			query = query + " where " + selection;
		if ( orderBy != null)
			query = query + " order by " + orderBy;
		if ( max > 0)
			query = query + " limit " + max;

		Cursor cursor = db.rawQuery(query, args);
		ArrayList<BookmarkList> logfilters = new ArrayList<>();
		logfilters.ensureCapacity(cursor.getCount());
		while (cursor.moveToNext())
		{
			BookmarkList note = new BookmarkList();
			int x = 0;
			note.bookmarklistId = cursor.getInt(x++);
			note.id = cursor.getInt(x++);
			note.guid = cursor.getString(x++);
			note.name = cursor.getString(x++);
			note.description = cursor.getString(x++);
			// Flags are stored as 1 or 0; any positive value reads as true.
			note.isShared = cursor.getInt(x++) > 0;
			note.isPublic = cursor.getInt(x++) > 0;
			note.isArchived = cursor.getInt(x++) > 0;
			note.isSpecial = cursor.getInt(x++) > 0;
			note.typeId = cursor.getInt(x++);
			logfilters.add(note);
		}
		cursor.close();
		return logfilters;
	}

	public static ArrayList<BookmarkList> queryLimited(DatabaseWrapper db, int limit)
	{
		return query(db, null, "name", null, limit);
	}

	// Returns true whenever it completes; an exception from any insert skips
	// setTransactionSuccessful, so the delete and the earlier inserts are rolled back together.
	public static boolean saveAll(DatabaseWrapper db, ArrayList<BookmarkList> filters)
	{
		db.beginTransaction();
		try
		{
			db.delete("bookmarklist", null, null);
			for( BookmarkList filter : filters)
				filter.insert(db);
			db.setTransactionSuccessful();
			return true;
		}
		finally
		{
			db.endTransaction();
		}
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public synchronized boolean insert(DatabaseWrapper db)
	{
		db.beginTransaction();
		try
		{
			if (insertStatement == null)
				insertStatement = db.compileStatement("insert into bookmarklist (id, guid, name, description, isshared, ispublic, isarchived, isspecial, typeid) values(?,?,?,?,?,?,?,?,?)");

	  		// A null description is stored as an empty string and is also written back to this
	  		// object.
	  		if ( description == null)
				description = "";

			int x = 1;
			insertStatement.bindLong(x++, id);
			insertStatement.bindString(x++, guid);
			insertStatement.bindString(x++, name);
			insertStatement.bindString(x++, description);
			insertStatement.bindLong(x++, isShared ? 1 : 0);
			insertStatement.bindLong(x++, isPublic ? 1 : 0);
			insertStatement.bindLong(x++, isArchived ? 1 : 0);
			insertStatement.bindLong(x++, isSpecial ? 1 : 0);
			insertStatement.bindLong(x++, typeId);
			bookmarklistId = (int)insertStatement.executeInsert();
			insertStatement.clearBindings();
			// executeInsert gives -1 when no row was inserted; throwing skips
			// setTransactionSuccessful, so endTransaction rolls this insert back.
			if (bookmarklistId == -1)
				throw new DatabaseUnavailableException("insert bookmarklist failed");
			db.setTransactionSuccessful();
			return true;
		}
		finally
		{
			db.endTransaction();
		}
	}

	@SuppressWarnings("unused")
	public void setDescription(String description)
	{
		this.description = description;
	}

	@SuppressWarnings("unused")
	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	@SuppressWarnings("unused")
	public void setId(int id)
	{
		this.id = id;
	}

	@SuppressWarnings("unused")
	public void setPublic(boolean aPublic)
	{
		isPublic = aPublic;
	}

	@SuppressWarnings("unused")
	public void setShared(boolean shared)
	{
		isShared = shared;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
