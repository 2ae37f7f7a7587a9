/*
 * Stores sponsor records in the sponsor table. query() builds a select from optional join, filter,
 * order and limit parts and maps each row to a Sponsor, and the two lookups return its first row
 * or null. save() inserts when id is not positive and takes the new row id; otherwise it updates
 * every column of the existing row. Each save runs in one transaction and uses statements compiled
 * once and shared by all instances.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;

import java.util.ArrayList;

public class Sponsor extends DatabaseEntity {
	/**
	 * Compiled on the first save that needs them and reused by every later save.
	 */
	private static SQLiteStatement insertStmt, updateStmt;
	private int id;
    private long dateInserted;
    private long dateUpdated;
	private String referenceCode;
	private String name;
	private String relatedWebPage;
	private String relatedWebPageText;
	
	/**
	 * Raw SQL fragments are appended as given, so values belong in whereArgs. NULL web page
	 * columns become null, and a NULL date_updated becomes 0.
	 */
	private static ArrayList<Sponsor> query(DatabaseWrapper db, String tableJoin, String where, String orderBy,
      String[] whereArgs, int limit) {
    String sql = "select sponsor_id, referenceCode, name, relatedWebPage, relatedWebPageText, date_inserted, date_updated from sponsor ";
    if (tableJoin != null) {
      sql += tableJoin;
    }
    if (where != null) {
      sql += "where " + where;
    }
    if (orderBy != null) {
      sql += " order by " + orderBy;
    }
    if (limit > 0) {
      sql += " limit " + limit;
    }
    
    Cursor cursor = db.rawQuery(sql, whereArgs);
    ArrayList<Sponsor> list = new ArrayList<Sponsor>();
    list.ensureCapacity(cursor.getCount());
    while (cursor.moveToNext()) {
      Sponsor item = new Sponsor();
      item.id = cursor.getInt(0);
      item.referenceCode = cursor.getString(1);
      item.name = cursor.getString(2);
      item.relatedWebPage = cursor.isNull(3) ? null : cursor.getString(3);
      item.relatedWebPageText = cursor.isNull(4) ? null : cursor.getString(4);
      item.dateInserted = cursor.getLong(5);
      item.dateUpdated = cursor.isNull(6) ? 0 : cursor.getLong(6);
      list.add(item);
    }
    cursor.close();
    return list;
    
	}
	/**
	 * Returns the first matching row, or null when there is none.
	 */
	public static Sponsor getById(DatabaseWrapper db, int sponsorId) {
		ArrayList<Sponsor> list = query(db, null, "sponsor_id = ?", null, new String[] {String.valueOf(sponsorId)}, 0);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	public static Sponsor getByReferenceCode(DatabaseWrapper db, String referenceCode) {
		ArrayList<Sponsor> list = query(db, null, "referenceCode = ?", null, new String[] {referenceCode}, 0);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public String getName() { return name; }
	public String getRelatedWebPage() { return relatedWebPage; }
	public String getRelatedWebPageText() { return relatedWebPageText; }
	
	public int getId() { return id; }

	/**
	 * Returns true only when a new row was inserted; an update returns false. The update also
	 * rewrites date_inserted with the value this object holds. A new sponsor inserts its current
	 * dateUpdated, which is 0 unless it was set earlier.
	 */
	public synchronized boolean save(DatabaseWrapper db) {
		db.beginTransaction();
		try {
			boolean result = false;
			if (id > 0) {
				dateUpdated = System.currentTimeMillis();
				if (updateStmt == null) {
					updateStmt = db.compileStatement("update sponsor set " +
							"referenceCode=?, name=?, relatedWebPage=?, relatedWebPageText=?, date_inserted=?, date_updated=? where sponsor_id=?");
				}
				bindString(updateStmt, 1, referenceCode);
				bindString(updateStmt, 2, name);
				bindString(updateStmt, 3, relatedWebPage);
				bindString(updateStmt, 4, relatedWebPageText);				
				bindLong(updateStmt, 5, dateInserted);
				bindLong(updateStmt, 6, dateUpdated);
				bindLong(updateStmt, 7, id);
				updateStmt.execute();
				updateStmt.clearBindings();
			} else {
				dateInserted = System.currentTimeMillis();
				if (insertStmt == null) {
					insertStmt = db.compileStatement("insert into sponsor (" +
							"referenceCode, name, relatedWebPage, relatedWebPageText, date_inserted, date_updated) values(?,?,?,?,?,?)");
				}
				bindString(insertStmt, 1, referenceCode);
				bindString(insertStmt, 2, name);
				bindString(insertStmt, 3, relatedWebPage);
				bindString(insertStmt, 4, relatedWebPageText);
				bindLong(insertStmt, 5, dateInserted);
				bindLong(insertStmt, 6, dateUpdated);
				id = (int) insertStmt.executeInsert();
				insertStmt.clearBindings();
				// executeInsert() gives -1 on failure; throwing here skips
				// setTransactionSuccessful().
				if (id == -1) {
					throw new DatabaseUnavailableException("insert sponsor failed");
				}
				result = true;
			}
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();			
		}
	}

	/**
	 * The setters only change fields; nothing reaches the table until save().
	 */
	public void setName(String name) {
		this.name = name;
	}
	public void setReferenceCode(String referenceCode) {
		this.referenceCode = referenceCode;
	}
	public void setRelatedWebPage(String relatedWebPage) {
		this.relatedWebPage = relatedWebPage;
	}
	public void setRelatedWebPageText(String relatedWebPageText) {
		this.relatedWebPageText = relatedWebPageText;
	}
	

}
