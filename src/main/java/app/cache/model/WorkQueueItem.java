/*
 * Persists pending background jobs in the workqueue table, each a WorkQueueType stored by ordinal
 * plus one integer of data. Callers add work through enqueue or enqueueReplacing, read it back
 * oldest first with loadOldest, and remove a finished item with delete. save either inserts,
 * stamping the current time, or updates the row named by id, using compiled statements kept in
 * static fields and shared by all instances. Every write runs in its own transaction on the
 * DatabaseWrapper.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;

import java.util.ArrayList;

public class WorkQueueItem {

	private static SQLiteStatement insertStatement;
	private static SQLiteStatement updateStatement;

	/**
	 * Row id: 0 until the first save inserts the row, and the sole basis of equals.
	 */
	private int id;
	private long dateInserted = 0;
	private WorkQueueType type;
	private int data;

	// Static Methods **********************************************************

	public static void enqueue(DatabaseWrapper database, WorkQueueType type) throws DatabaseUnavailableException {
		// Data 0 is used for types that carry no value.
		enqueueReplacing(database, type, 0);
	}
	
	public static void enqueueReplacing(DatabaseWrapper database, WorkQueueType type, int data) throws DatabaseUnavailableException {
		database.beginTransaction();
		try {
			WorkQueueItem item = new WorkQueueItem();
			item.setType(type);
			item.setData(data);
			// Note updates and deletes for the same data replace each other: both kinds are
			// removed in the same transaction before the new item is saved, so it becomes the only
			// queued note job for that data value.
			switch (type) {
			case UpdateCacheNote:
			case DeleteCacheNote:
				deleteByTypeAndData(database, WorkQueueType.UpdateCacheNote, data);
				deleteByTypeAndData(database, WorkQueueType.DeleteCacheNote, data);
				break;
			default:
				// otherwise do nothing
				break;
			}
			item.save(database);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	public static void deleteByTypeAndData(DatabaseWrapper database, WorkQueueType type, int data) {
		database.beginTransaction();
		try {
			// type is matched by its ordinal, the same value save stores.
			database.execSqlWithArgs("delete from workqueue where type=? and data=?", new Object[] {type.ordinal(), data});
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	
	private static ArrayList<WorkQueueItem> queryItems(DatabaseWrapper database, String requestWhere, String order, String[] args,  int limit) {
		String request = "select workqueue_id, date_inserted, type, data from workqueue ";
		String where = requestWhere;
		if (where != null) {
			// Example: loadOldest(db, 10) passes no where, so the query is the plain select plus
			// order by date_inserted asc limit 10.
			request = "select workqueue_id, date_inserted, type, data from workqueue where " + where;
		}
		if (order != null) {
			request += " order by " + order;
		}
		final Cursor cursor = database.rawQuery(limit > 0 ? request + " limit " + limit : request, args);
		ArrayList<WorkQueueItem> result = new ArrayList<WorkQueueItem>();
		result.ensureCapacity(cursor.getCount());
		while (cursor.moveToNext()) {
			WorkQueueItem item = new WorkQueueItem();
			item.id = cursor.getInt(0);
			item.dateInserted = cursor.getLong(1);
			// An ordinal with no matching constant yields a null type.
			item.type = WorkQueueType.fromOrdinal(cursor.getInt(2));
			item.data = cursor.getInt(3);

			result.add(item);
		}
		cursor.close();
		return result;
	}

	public static ArrayList<WorkQueueItem> loadOldest(DatabaseWrapper database, int limit) {
		return queryItems(database, null, "date_inserted asc", null, limit);
	}
	
	// Instance Methods ********************************************************

	public void delete(DatabaseWrapper database) {
		database.beginTransaction();
		try {
			database.execSqlWithArgs("delete from workqueue where workqueue_id=?", new Object[]{id});
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public boolean equals(Object another) {
		if (this == another) return true;
		if (another instanceof WorkQueueItem) {
			return id == ((WorkQueueItem)another).id;
		}
		return false;
	}

	public int getData() {
		return data;
	}

	public WorkQueueType getType() {
		return type;
	}

	public synchronized boolean save(DatabaseWrapper database) throws DatabaseUnavailableException {
		boolean wasInsert = false;
		database.beginTransaction();
		try {
			// A positive id means the row exists and every field is written back; otherwise a new
			// row is inserted.
			if (id > 0) {
				if (updateStatement == null) {
					updateStatement = database.compileStatement("update workqueue set date_inserted=?, type=?, data=? where workqueue_id=?");
				}
				updateStatement.bindLong(1, dateInserted);
				updateStatement.bindLong(2, type.ordinal());
				updateStatement.bindLong(3, data);
				updateStatement.bindLong(4, id);
				updateStatement.execute();
				updateStatement.clearBindings();
			} else {
				wasInsert = true;
				// dateInserted is set only on insert, so updates keep the queue position used by
				// loadOldest.
				dateInserted = System.currentTimeMillis();
				if (insertStatement == null) {
					insertStatement = database.compileStatement("insert into workqueue (date_inserted, type, data) values(?,?,?)");
				}
				insertStatement.bindLong(1, dateInserted);
				insertStatement.bindLong(2, type.ordinal());
				insertStatement.bindLong(3, data);
				id = (int)insertStatement.executeInsert();
				insertStatement.clearBindings();
				// -1 from executeInsert means the insert failed; throwing skips
				// setTransactionSuccessful.
				if (id == -1) {
					throw new DatabaseUnavailableException("insert workqueue failed");
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// true only when this call inserted a new row.
		return wasInsert;
	}

	public void setData(int data) {
		this.data = data;
	}

	public void setType(WorkQueueType type) {
		this.type = type;
	}
}
