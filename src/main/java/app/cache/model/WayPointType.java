/*
 * Describes a waypoint's type and maps it to drawables, asset icon paths and a row in the wptype
 * table. A background IconLoader started by init scans the pointers asset folder into two static
 * maps and then opens initLatch; iconPath answers with a default icon until then, and awaitIcons
 * blocks until it happens. getTypeId resolves the type name and gs_id to a wptype row, creating or
 * correcting that row as needed, and keeps the result in a small LRU cache shared by all
 * instances. Methods that switch on or compare type need it set first.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Process;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.DebugLog;
import app.cache.util.LruCache;
import app.state.ChangeTracker;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class WayPointType {

	/**
	 * Type name to wptype_id, at most 30 entries, filled by getTypeId.
	 */
	private static final LruCache<String, Integer> typeCache = new LruCache<String, Integer>(30);
	/**
	 * Icon file name to its subfolder under pointers; when two folders hold the same name, the
	 * later one scanned wins.
	 */
	private static HashMap<String, String> iconFolders;

	private static HashMap<String, ArrayList<String>> iconsByFolder;
	private static SQLiteStatement insertStatement;
	/**
	 * Counted down once by IconLoader, whether or not its scan succeeded.
	 */
	private static final CountDownLatch initLatch = new CountDownLatch(1);

	public static HashMap<String, ArrayList<String>> awaitIcons() {
		// An interrupt is swallowed and the wait restarted, so this returns only once loading has
		// ended.
		while (true) {
			try {
				initLatch.await();
				return iconsByFolder;
			} catch (InterruptedException e) {
			}
		}
	}

	public static String iconPath(String name) {
		// Until the scan has ended the folder map may be incomplete, so a fixed default icon is
		// returned.
		if (initLatch.getCount() > 0) {
			return "pointer_user.png";
		}
		String path = iconFolders.get(name);
		// Example: if the scan found a.png in folder x, iconPath("a.png") gives pointers/x/a.png;
		// a name not found gives pointers/ plus the name.
		return path != null ? "pointers/" + path + "/" + name : "pointers/" + name;
	}

	public static void init(MainApplication app) {
		new Thread(new IconLoader(app)).start();
	}

	private String type;
	private int gsId;
	private int typeId;

	public void reset() {
		type = null;
		gsId = 0;
		typeId = 0;
	}
	
	public int getIconResource() {
		// A switch on a null String throws NullPointerException, so setType or setUserType must
		// run first.
		switch (type) {
		case "Parking Area":
			return R.drawable.pointer_parking;
		case "Trailhead":
			return R.drawable.pointer_trailhead;
		case "Question to Answer":
			return R.drawable.pointer_question;
		case "User":
			return R.drawable.pointer_user;
		case "Stages of a Multicache":
		case "Virtual Stage":
		case "Physical Stage":
			return R.drawable.pointer_stage;
		case "Final Location":
			return R.drawable.pointer_final;
		default:
			return R.drawable.pointer_reference;
		}
	}
	

	public int getSmallIconResource() {
		if (type.equals("Parking Area")) {
			return R.drawable.pointer_parking_small;
		}
		return R.drawable.pointer_reference_small;
	}
	
	public String getType() {
		return type;
	}
	
	public String getIconUrl(String icon) {
		String iconString;
		switch (type) {
		case "Parking Area":
			iconString = "pointer_parking";
			break;
		case "Trailhead":
			iconString = "pointer_trailhead";
			break;
		case "Question to Answer":
			iconString = "pointer_question";
			break;
		case "Stages of a Multicache":
			iconString = "pointer_stage";
			break;
		case "User":
			// Only user waypoints with a chosen icon get a per-icon asset path; every other case
			// uses a fixed file named after the type.
			if (icon != null) {
				return "file:///android_asset/" + iconPath(icon);
			}
			iconString = "pointer_user";
			break;
		case "Final Location":
			iconString = "pointer_final";
			break;
		default:
			iconString = "pointer_reference";
			break;
		}
		return "file:///android_asset/" + iconString + ".png";
	}
	
	public boolean isUserType() {
		return type.equals("User");
	}

	public synchronized int getTypeId(DatabaseWrapper database) throws DatabaseUnavailableException {
		// A cache hit returns without touching the database or reading gsId.
		if (typeCache.containsKey(type)) {
			typeId = typeCache.get(type);
			return typeId;
		}
		database.beginTransaction();
		try {
			final int WPTYPE_ID_INDEX = 0;
			final int TYPE_INDEX = 1;
			Cursor cursor;
			boolean found = false;
			boolean changed = false;
			// Lookup by gs_id comes first; a row found that way keeps its id and has its type text
			// overwritten when the name differs.
			if (gsId > 0) {
				cursor = database.rawQuery("select wptype_id, type from wptype where gs_id=?", new String[] {String.valueOf(gsId)});
				if (cursor.moveToFirst()) {
					found = true;
					typeId = cursor.getInt(WPTYPE_ID_INDEX);
					if (!type.equals(cursor.getString(TYPE_INDEX))) {
						changed = true;
					}
				}
				cursor.close();
			}
			if (found) {
				if (changed) {
					typeCache.remove(type);
					database.execSqlWithArgs("update wptype set type=? where wptype_id=?", new String[] { String.valueOf(type), String.valueOf(typeId) });
				}
			} else {
				// Otherwise the row is matched by type name, and a gs_id of 0 in that row is
				// replaced by this instance's positive gsId.
				cursor = database.rawQuery("select wptype_id, gs_id, type from wptype where type=?", new String[] { type });
				if (cursor.moveToFirst()) {
					// entry found by type
					typeId = cursor.getInt(0);
					if (cursor.getInt(1)==0 && gsId > 0) {
						database.execSqlWithArgs("update wptype set gs_id=? where wptype_id=?", 
												 new String[] {String.valueOf(gsId), String.valueOf(typeId)});
					}
				} else {
					// No row matched, so a new one is inserted; -1 from executeInsert throws
					// before the transaction is marked successful.
					if (insertStatement == null) {
						insertStatement = database.compileStatement("insert into wptype (gs_id, type) values(?,?)");
					}
					insertStatement.bindLong(1, gsId);
					insertStatement.bindString(2, type);
					typeId = (int)insertStatement.executeInsert();
					insertStatement.clearBindings();
					if (typeId == -1) {
						throw new DatabaseUnavailableException("insert wptype failed");
					}
				}
				cursor.close();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// Cached only after the transaction ended without throwing.
		typeCache.put(type, typeId);
		return typeId;
	}


	//---- setters -----------------------------------------------------------------------
	
	public void setGsId(int gsId) {
		this.gsId = gsId;
	}

	public void setType(String type) {
		// Text before a '|' is dropped. Example: "x|Trailhead" becomes "Trailhead", while "|x"
		// (bar at index 0) is kept whole.
		int ndx = type.indexOf('|');
		if (ndx > 0) {
			type = type.substring(ndx+1);
		}
		this.type = type;
	}
	
	public void setUserType() {
		type = "User";
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	private static class IconLoader implements Runnable {
		private final MainApplication application;

		public IconLoader(MainApplication application) {
			this.application = application;
		}

		@Override
		public void run() {
			DebugLog.log(this, "[WayPointTypeItem] Init started");
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			try {
				iconFolders = new HashMap<String, String>();
				iconsByFolder = new HashMap<String, ArrayList<String>>();
				// Each subfolder of pointers becomes a group; its _index.png entry is left out of
				// both maps.
				String folders[] = application.getAssets().list("pointers");
				if (folders != null) {
					final String indexFilename = "_index.png";
					for (String folder: folders) {
						String[] items = application.getAssets().list("pointers/"+folder);
						if (items != null) {
							ArrayList<String> icons = new ArrayList<String>();
							for (String icon: items) {
								if (!icon.equals(indexFilename)) {
									iconFolders.put(icon, folder);
									icons.add(icon);
								}
							}
							iconsByFolder.put(folder, icons);
						}
					}
				}
				ChangeTracker changeTracker = application.getWaypointStore();
				{
					changeTracker.beginChange();
					changeTracker.markDirty();
					changeTracker.notifyChanged();
				}
			} catch (Exception e) {
				DebugLog.logException(this, e);
			} finally {
				// Opened after a failed scan too, so awaitIcons never waits forever.
				initLatch.countDown();
				// The count is of distinct icon names, since duplicates across folders share one
				// key.
				DebugLog.log(this, "[WayPointTypeItem] Init ended (" + iconFolders.size() + " icons found)");
			}
		} // end <run>
	} // end IconLoader
}
