/*
 * Holds one souvenir record and moves it between memory, the SQLite souvenir table and local image
 * files. save looks up the row by gs_souvenirid inside a transaction and inserts or updates it
 * through two compiled statements cached in static fields. query reads rows back in a fixed column
 * order and turns NULL text into "". downloadImages fetches the image, lua and thumb URLs into a
 * shared souvenirs directory under names built from souvenirGuid and the suffixes _1, _2 and _3,
 * and getThumbFileUri points at the _3 file.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.DebugLog;
import app.cache.util.FileUtil;
import app.cache.util.ImageCache;

import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Souvenir {
	/**
	 * Local row id, set only by save or query; private so callers cannot change which row an
	 * update targets.
	 */
	private int souvenirId;
	public String aboutTheArtist;
	public String artistName;
	public String artistUrl;
	public int cacheId;
	public String coordinates;
	public int countryId;
	public String creatorGuid;
	public int creatorId;
	public String creatorName;
	public String creatorUrl;
	public long dateRangeEnd;
	public long dateRangeStart;
	public String feedback;
	public boolean ignoreLocation;
	public String imagePath;
	public String description;
	public boolean isActive;
	/**
	 * Stored as an integer rather than a boolean, so values other than 0 and 1 are kept.
	 */
	public int isApproved;
	public String luaPath;
	public String souvenirGuid;
	public int gsSouvenirId;
	public int stateId;
	public String thumbPath;
	public String title;
	
	/**
	 * Neither save nor query touches these two fields, so they live only in memory.
	 */
	public int howFound;
	public long dateDiscovered;

	
	/**
	 * Each file is named from souvenirGuid, its suffix and what FileUtil.getFileExtension returns
	 * for the path, so the same guid always maps to the same three file names.
	 */
	public void downloadImages() {
		if (imagePath != null && imagePath.length() > 0) {
			String filename = souvenirGuid + "_1" + FileUtil.getFileExtension(imagePath);
			downloadImageIfMissing(imagePath, getImageDirectory(), filename, true);
		}
		if (luaPath != null && luaPath.length() > 0) {
			String filename = souvenirGuid + "_2" + FileUtil.getFileExtension(luaPath);
			downloadImageIfMissing(luaPath, getImageDirectory(), filename, true);
		}
		if (thumbPath != null && thumbPath.length() > 0) {
			String filename = souvenirGuid + "_3" + FileUtil.getFileExtension(thumbPath);
			downloadImageIfMissing(thumbPath, getImageDirectory(), filename, true);
		}
	}
	
	public int getSouvenirId() {
		return souvenirId;
	}

	/**
	 * Only checks thumbPath for null; the returned URI is not checked against the disk, and
	 * downloadImages writes the file only for a non-empty http thumbPath.
	 */
	public String getThumbFileUri() {
			if (thumbPath != null) {
				return "file://" + getImageDirectory() + souvenirGuid + "_3" + FileUtil.getFileExtension(thumbPath);
			}
		return "";
	}

	// Inserts the souvenir or updates the existing row with the same gs_souvenirid; returns true on insert.
	public boolean save(DatabaseWrapper db) {
		// The lookup and the write share one transaction; any exception before
		// setTransactionSuccessful makes endTransaction in finally roll back.
		db.beginTransaction();
		try {
			boolean insert = true;
			// Existing rows are matched on gs_souvenirid, and their local id is copied into
			// souvenirId so the update below targets that row.
			Cursor cursor = db.rawQuery("select souvenir_id from souvenir where gs_souvenirid=?", new String[] {  String.valueOf(gsSouvenirId) });
			if (cursor.moveToFirst()) {
				souvenirId = cursor.getInt(0);
				insert = false;
			}
			
			if (insert) {
				
				// Compiled once and kept in a static field, so every Souvenir reuses the statement
				// compiled against the first database passed in.
				if (insertStatement == null)  {
					insertStatement = db.compileStatement("insert into souvenir (abouttheartist, artistname, artisturl, cacheid, coordinates, countryid, creatorguid, creatorid, creatorname, creatorurl, daterangeend, daterangestart, feedback, ignorelocation, imagepath, information, isactive, isapproved, luapath, souvenirguid, gs_souvenirid, stateid, thumbpath, title" + ")" +
							"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				}
				
				
				bindNullableString(insertStatement, 1, aboutTheArtist);
				bindNullableString(insertStatement, 2, artistName);
				bindNullableString(insertStatement, 3, artistUrl);
				insertStatement.bindLong(4, cacheId);
				bindNullableString(insertStatement, 5, coordinates);
				insertStatement.bindLong(6, countryId);
				bindNullableString(insertStatement, 7, creatorGuid);
				insertStatement.bindLong(8, creatorId);
				bindNullableString(insertStatement, 9, creatorName);
				bindNullableString(insertStatement, 10, creatorUrl);
				insertStatement.bindLong(11, dateRangeEnd);
				insertStatement.bindLong(12, dateRangeStart);
				bindNullableString(insertStatement, 13, feedback);
				insertStatement.bindLong(14, ignoreLocation ? 1 : 0);
				bindNullableString(insertStatement, 15, imagePath);
				// The description field goes into the information column; bind positions must
				// match the column list above.
				bindNullableString(insertStatement, 16, description);
				insertStatement.bindLong(17, isActive ? 1 : 0);
				insertStatement.bindLong(18, isApproved);
				bindNullableString(insertStatement, 19, luaPath);
				bindNullableString(insertStatement, 20, souvenirGuid);
				insertStatement.bindLong(21, gsSouvenirId);
				insertStatement.bindLong(22, stateId);
				bindNullableString(insertStatement, 23, thumbPath);
				bindNullableString(insertStatement, 24, title);

				// executeInsert returns the new row id, or -1 on failure, which is checked below.
				souvenirId = (int) insertStatement.executeInsert();
				// Clears the values so the next save through this shared statement starts unbound.
				insertStatement.clearBindings();

				if (souvenirId == -1) {
					// Thrown inside the try, so the transaction is rolled back.
					throw new DatabaseUnavailableException("insert upsouvenir failed");
				}
			} else {
				
				if (updateStatement == null) {
					// Only these five columns are rewritten; every other field of an existing row
					// keeps its stored value.
					updateStatement = db.compileStatement("update souvenir set information=?, gs_souvenirid=?, souvenirguid=?, imagepath=?, thumbpath=? where souvenir_id=?");
				}
				
				// bindString rejects null, so souvenirGuid must be non-null on the update
				// path. Souvenirs loaded by query already hold "" in place of null.
				bindNullableString(updateStatement, 1, description);
				updateStatement.bindLong(2, gsSouvenirId);
				updateStatement.bindString(3, souvenirGuid);
				bindNullableString(updateStatement, 4, imagePath);
				bindNullableString(updateStatement, 5, thumbPath);
				updateStatement.bindLong(6, souvenirId);

				updateStatement.execute();
				updateStatement.clearBindings();
				
			}
			
			cursor.close();
			db.setTransactionSuccessful();
			
			// true means a new row was inserted; false means an existing row was updated.
			return insert;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Lets the optional text fields be written as SQL NULL instead of being passed to bindString.
	 */
	private void bindNullableString(SQLiteStatement statement, int field, String value) {
		if (value == null) {
			statement.bindNull(field);
		} else {
			statement.bindString(field, value);
		}
	}
	
	private void downloadImageIfMissing(String sourceUrl, String directory, String filename, boolean overwrite) {
		// Only sources starting with "http", which includes https, are fetched; other paths are
		// ignored.
		if (sourceUrl.startsWith("http") || sourceUrl.startsWith("https")) {
			File file = new File(directory + filename);
			// An existing file is never fetched again, even when the URL has changed for the same
			// guid and suffix.
			if (!file.exists()) {
				ImageCache.download(null, null, sourceUrl, directory, filename, LogImage.OwnerType.UserAvatar, null, overwrite, true);
			}
		}
	}
	
	private String getImageDirectory() {
		// Ends with a separator because callers append a file name directly.
		String directory = MainApplication.storageDir + "images" + File.separator + "souvenirs" + File.separator;
		File file = new File(directory);
		if (!file.exists()) {
			try {
				if (file.mkdirs()) {
					// Android's media scanner skips a folder containing .nomedia; it is written
					// only when mkdirs created the folder.
					FileUtil.writeText("", directory + ".nomedia");
				}
			} catch (IOException e) {
				// A failed .nomedia write is only logged, and the directory is still returned.
				DebugLog.logException(this, e);
			}
		}
		return directory;
	}
	
	/**
	 * filter and order are pasted into the SQL as text, with values passed through the ?
	 * placeholders in parms; a limit of 0 or less adds no limit clause.
	 */
	private static ArrayList<Souvenir> query(DatabaseWrapper db, String filter, String order, String[] parms, int limit) {
		String querystring = "select souvenir_id, abouttheartist, artistname, artisturl, cacheid, coordinates, " +
				"countryid, creatorguid, creatorid, creatorname, creatorurl, daterangeend, daterangestart, feedback, ignorelocation, " +
				"imagepath, information, isactive, isapproved, luapath, souvenirguid, gs_Souvenirid, " +
				"stateid, thumbpath, title from souvenir";
		
		if (filter != null) {
			querystring += " where " + filter; 
		} 
		if (order != null) {
			querystring += " order by " + order;
		}
		if (limit > 0) {
			querystring += " limit " + limit;
		}
		
		Cursor cursor = db.rawQuery(querystring, parms);
		ArrayList<Souvenir> results = new ArrayList<Souvenir>();
		results.ensureCapacity(cursor.getCount());
		
		while (cursor.moveToNext()) {
			Souvenir result = new Souvenir();
			
			result.souvenirId = cursor.getInt(0);
			// Every nullable text column comes back as "", never null, which the update path in
			// save depends on for souvenirGuid.
			result.aboutTheArtist = cursor.isNull(1) ? "" : cursor.getString(1);
			result.artistName = cursor.isNull(2) ? "" : cursor.getString(2);
			result.artistUrl = cursor.isNull(3) ? "" : cursor.getString(3);
			result.cacheId = cursor.getInt(4);
			result.coordinates = cursor.isNull(5) ? "" : cursor.getString(5);
			result.countryId = cursor.getInt(6);
			result.creatorGuid = cursor.isNull(7) ? "" : cursor.getString(7); 
			result.creatorId = cursor.getInt(8);
			result.creatorName = cursor.isNull(9) ? "" : cursor.getString(9);
			result.creatorUrl = cursor.isNull(10) ? "" : cursor.getString(10);
			result.dateRangeEnd = cursor.getLong(11);
			result.dateRangeStart = cursor.getLong(12);
			result.feedback = cursor.isNull(13) ? "" : cursor.getString(13);
			result.ignoreLocation = cursor.getInt(14) != 0;
			result.imagePath = cursor.isNull(15) ? "" : cursor.getString(15);
			result.description = cursor.isNull(16) ? "" : cursor.getString(16); 
			result.isActive = cursor.getInt(17) != 0;
			result.isApproved = cursor.getInt(18);
			result.luaPath = cursor.isNull(19) ? "" : cursor.getString(19);
			result.souvenirGuid = cursor.isNull(20) ? "" : cursor.getString(20);
			result.gsSouvenirId = cursor.getInt(21);
			result.stateId = cursor.getInt(22);
			result.thumbPath = cursor.isNull(23) ? "" : cursor.getString(23);
			result.title = cursor.isNull(24) ? "" : cursor.getString(24);
			results.add(result);
		}

		cursor.close();
		return results;
	}
	
	public static Souvenir findById(DatabaseWrapper db, int id) {
		// Integer.MAX_VALUE adds a limit clause that caps nothing; the first row is returned, or
		// null when there is none.
		ArrayList<Souvenir> results = query(db, "souvenir_id = ?", null, new String[] { String.valueOf(id) }, Integer.MAX_VALUE);
		if (results.size() > 0) {
			return results.get(0);
		}
		return null;
	}

	/**
	 * Shared by all instances and created lazily in save; no code here closes or resets them.
	 */
	private static SQLiteStatement insertStatement;
	private static SQLiteStatement updateStatement;
}
