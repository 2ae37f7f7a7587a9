/*
 * Maps rows of the attribute table, optionally joined with the per-cache cache_attribute link
 * table, to CacheAttribute objects and writes them back. Reads go through queryAttributes, which
 * builds the SQL and copies each cursor row into a new instance. Writes use two compiled insert
 * statements held in static fields and shared by every caller. Each write runs in its own
 * transaction on the DatabaseWrapper and reaches setTransactionSuccessful only when no step threw.
 * The icon setters and getIconUri keep local copies of icon images in a storage folder, starting a
 * download through ImageCache when a file is missing.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model2.ResultTask;
import app.cache.util.DebugLog;
import app.cache.util.FileUtil;
import app.cache.util.ImageCache;

import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CacheAttribute implements ResultTask<CacheAttribute> {

	/**
	 * Compiled on first use against the database passed at that time, then reused by every later
	 * call and instance.
	 */
	private static SQLiteStatement insertAttributeStatement;
	private static SQLiteStatement insertCacheAttributeStatement;

	// Static Methods **********************************************************

	public static void deleteForCache(DatabaseWrapper database, int cacheId) {
		// A cache id of 0 is skipped, so no rows are deleted for it.
		if (cacheId != 0) {
			database.beginTransaction();
			try {
				database.delete("cache_attribute","cache_id=?",  new String[]{Integer.toString(cacheId)});
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	private static ArrayList<CacheAttribute> queryAttributes(DatabaseWrapper database, String requestWhere, String order, String[] args, boolean forCache, int limit) {
		// Column order matters: the cursor reads below use fixed indexes, and ison exists as index
		// 11 only when forCache adds the joins.
		String request = forCache ?
				"select a.attribute_id, a.id, a.categoryid, a.name, a.description, a.icon, a.icon_no, a.icon_notchosen, a.icon_yes, a.hasnooption, a.hasyesoption " +
				", ca.ison " :
				"select a.attribute_id, a.id, a.categoryid, a.name, a.description, a.icon, a.icon_no, a.icon_notchosen, a.icon_yes, a.hasnooption, a.hasyesoption ";
		request += "from attribute a";
		if (forCache) request += " inner join cache_attribute ca on ca.attribute_id = a.attribute_id inner join cache c on c.cache_id = ca.cache_id";
		String where = requestWhere;
		// where and order are pasted into the SQL as given; only args are bound as parameters.
		if (where != null) {
			request += " where " + where;
		}
		if (order != null) {
			request += " order by " + order;
		}
		// A limit of 0 or less adds no limit clause. Example: getForCache(db, 42, 0) runs the
		// joined select with where ca.cache_id = ? order by a.name and args {"42"}.
		final Cursor cursor = database.rawQuery(limit > 0 ? request + " limit " + limit : request, args);
		ArrayList<CacheAttribute> result = new ArrayList<CacheAttribute>();
		result.ensureCapacity(cursor.getCount());
		while (cursor.moveToNext()) {
			CacheAttribute a = new CacheAttribute();
			a.attributeId = cursor.getInt(0);
			a.id = cursor.getInt(1);
			a.categoryId = cursor.getInt(2);
			a.name = cursor.getString(3);
			a.description = cursor.getString(4);
			a.icon = cursor.getString(5);
			a.iconNo = cursor.getString(6);
			a.iconNotChosen = cursor.getString(7);
			a.iconYes = cursor.getString(8);
			a.hasNoOption = cursor.getInt(9) > 0;
			a.hasYesOption = cursor.getInt(10) > 0;
			// Without the join there is no ison column, so isOn stays false.
			if (forCache) a.isOn = cursor.getInt(11) > 0;
			result.add(a);
		}
		cursor.close();
		return result;
	}

	public static ArrayList<CacheAttribute> getForCache(DatabaseWrapper database, int cache_id, int limit) {
		return queryAttributes(database, "ca.cache_id = ?", "a.name", new String[] { String.valueOf(cache_id) }, true, limit);
	}

	private String getIconDirectory() {
		// The path ends with a separator, so callers append a file name directly.
		String imageDir = MainApplication.storageDir + "images" + File.separator + "attributes" + File.separator;
		{
			File f = new File(imageDir);
			if (!f.exists()) {
				try {
					// The .nomedia marker is written only when this call created the folder; a
					// failed write is logged and the path is still returned.
					if (f.mkdirs()) {
						FileUtil.writeText("", imageDir + ".nomedia");
					}
				} catch (IOException e) {
					DebugLog.logException(this, e);
				}
			}
		}
		return imageDir;
	}

	public static boolean deleteAll(DatabaseWrapper database, ArrayList<CacheAttribute> items) {
		// Empties the whole attribute table and inserts every item again in one transaction; each
		// insert opens its own nested transaction, and a failed insert throws before
		// setTransactionSuccessful here.
		database.beginTransaction();
		try {
			database.delete("attribute", null, null);
			for (CacheAttribute a: items) {
				a.insert(database);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return true;
	}

	public static boolean saveForCache(DatabaseWrapper database, ArrayList<CacheAttribute> items, int cacheId) throws DatabaseUnavailableException {
		database.beginTransaction();
		boolean result = false;
		try {
			// Existing links for this cache are removed first, so the list fully replaces them.
			database.delete("cache_attribute", "cache_id = ?", new String[]{ String.valueOf(cacheId) });
			for (CacheAttribute a: items) {
				if (insertCacheAttributeStatement == null) {
					insertCacheAttributeStatement = database.compileStatement("insert into cache_attribute (cache_id, attribute_id, ison) values(?,?,?)");
				}
				insertCacheAttributeStatement.bindLong(1, cacheId);
				insertCacheAttributeStatement.bindLong(2, a.attributeId);
				insertCacheAttributeStatement.bindLong(3, a.isOn ? 1 : 0);
				int id = (int)insertCacheAttributeStatement.executeInsert();
				// Bindings are cleared so the shared statement carries nothing into the next call.
				insertCacheAttributeStatement.clearBindings();
				if (id == -1) {
					throw new DatabaseUnavailableException("insert cache_attribute failed");
				}
				// true only once at least one link was inserted; an empty list still commits the
				// delete and returns false.
				result = true;
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return result;
	}

	// Instance Variables ******************************************************

	private int attributeId;
	// ---------------------------------------
	private int id;
	private int categoryId;
	private String name;
	private String description;
	private String icon;
	private String iconNo;
	private String iconNotChosen;
	private String iconYes;
	private boolean hasNoOption;
	private boolean hasYesOption;
	/**
	 * Set only by queries with forCache; chooses between iconYes and iconNo in getIconUri.
	 */
	private boolean isOn;

	// Instance Methods ********************************************************
	private void downloadIcon(String url, boolean notify) {
		final String filename = FileUtil.getFileName(url);

		// Only http(s) URLs are fetched, and only when no file of that name is in the icon folder
		// yet.
		if (url.startsWith("http") || url.startsWith("https")) {
			final String dir = getIconDirectory();
			File iconFile = new File(dir+filename);
			if (!iconFile.exists()) {
				ImageCache.download(null, null, url, dir, filename, LogImage.OwnerType.Attributes, null, notify, false);
			}
		}
	}

	@Override
	public CacheAttribute take() {
		return new CacheAttribute();
	}

	@Override
	public void finish() {
		// Resets every field so the instance can be reused; strings become empty rather than null.
		attributeId = id = categoryId = 0;
		name = description = icon = iconNo = iconNotChosen = iconYes = "";
		hasNoOption = hasYesOption = isOn = false;
	}

	@Override
	public void start2() {
		// we ignore this
	}

	public String getIconUri(boolean downloadOnMiss) {
		final String dir = getIconDirectory();
		String url = isOn ? iconYes : iconNo;
		final String filename = FileUtil.getFileName(url);
		File iconFile = new File(dir + filename);
		if (iconFile.exists()) {
			return "file://"+iconFile.getAbsolutePath();
		} else {
			if (downloadOnMiss) {
				downloadIcon(url, true);
			}
			return url;
		}
	}

	public String getName() {
		return name;
	}

	public synchronized boolean insert(DatabaseWrapper database) {
		database.beginTransaction();
		try {
			if (insertAttributeStatement == null) {
				String query = "insert into attribute (id, categoryid, name, description, icon, icon_no, icon_notchosen, icon_yes, hasnooption, hasyesoption) values(?,?,?,?,?,?,?,?,?,?)";
				insertAttributeStatement = database.compileStatement(query);
			}
			insertAttributeStatement.bindLong(1, id);
			insertAttributeStatement.bindLong(2, categoryId);
			insertAttributeStatement.bindString(3, name);
			insertAttributeStatement.bindString(4, description);
			insertAttributeStatement.bindString(5, icon);
			insertAttributeStatement.bindString(6, iconNo);
			insertAttributeStatement.bindString(7, iconNotChosen);
			insertAttributeStatement.bindString(8, iconYes);
			insertAttributeStatement.bindLong(9, hasNoOption ? 1 : 0);
			insertAttributeStatement.bindLong(10, hasYesOption ? 1 : 0);
			// The new row id becomes attributeId; -1 means the insert failed and ends the
			// transaction by throwing.
			attributeId = (int)insertAttributeStatement.executeInsert();
			insertAttributeStatement.clearBindings();
			if (attributeId == -1) {
				throw new DatabaseUnavailableException("insert attribute failed");
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// true on every path that does not throw.
		return true;
	}	

	public void setAttributeId(int attributeId) {
		this.attributeId = attributeId;
	}	

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHasNoOption(boolean hasNoOption) {
		this.hasNoOption = hasNoOption;
	}
	public void setHasYesOption(boolean hasYesOption) {
		this.hasYesOption = hasYesOption;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setIconNo(String iconNo) {
		this.iconNo = iconNo;
		// Setting an icon URL starts its download at once when that file is not stored yet.
		downloadIcon(iconNo, true); 
	}

	public void setIconNotChosen(String iconNotChosen) {
		this.iconNotChosen = iconNotChosen;
		downloadIcon(iconNotChosen, true);
	}

	public void setIconYes(String iconYes) {
		this.iconYes = iconYes;
		downloadIcon(iconYes, true);
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setOn(boolean isOn) {
		this.isOn = isOn;
	}


	public void setName(String name) {
		this.name = name;
	}

}
