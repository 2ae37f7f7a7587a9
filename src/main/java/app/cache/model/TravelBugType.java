package app.cache.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model2.ResultTask;
import app.cache.util.BitmapWrapper;
import app.cache.util.DebugLog;
import app.cache.util.FileUtil;
import app.cache.util.ImageCache;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a travel bug type with its icon.
 */
public class TravelBugType implements ResultTask<TravelBugType> {
    /**
     * Compiled once, on the first save, against whichever database is passed then, and shared by
     * all instances. Bindings are cleared after each use so no values carry over.
     */
    private static SQLiteStatement insertStatement = null;
    private static SQLiteStatement updateStatement = null;
    /**
     * Local row id. It stays 0 until save finds or inserts the row.
     */
    private int typeId;
    /**
     * Remote id, also used as the icon's file name. 0 means no icon path is resolved.
     */
    private int gsId;
    private String name;
    private String imageUrl;
    private Drawable icon;

    /**
     * Starts with the placeholder name and bundled asset URL set by finish.
     */
    public TravelBugType() {
        finish();
    }
    @Override
    public void start2() {
    };

    /**
     * Perform a query for Travel bug types from the database.
     *
     * @param db the database.
     * @param joinstr an optional join string
     * @param where an optional where clause
     * @param groupBy an optional ordering clause
     * @param whereArgs optional where arguments for the where clause
     * @param limit optional limit
     * @return a list of travel bug types.
     */
    private static ArrayList<TravelBugType> query(DatabaseWrapper db, String joinstr, String where, String groupBy, String[] whereArgs, int limit) {
        String query;
        Cursor cursor;
        
        // Parts are joined with no separator before "where", so a join string must end with a
        // space when a where clause follows. The order-by and limit parts add their own leading
        // space. A limit of 0 or less means no limit.
        query = "select travelbugtype_id, gs_id, name, image_url from travelbugtype ";
        if (joinstr != null) {
            query = query + joinstr;
        }
        if (where != null) {
            query = query + "where " + where;
        }
        if (groupBy != null) {
            query = query + " order by " + groupBy;
        }
        if (limit > 0) {
            query = query + " limit " + limit;
        }
        // whereArgs bind the ? placeholders in order, across both the join and the where text.
        cursor = db.rawQuery(query, whereArgs);
        ArrayList<TravelBugType> types = new ArrayList<TravelBugType>();
        types.ensureCapacity(cursor.getCount());
        while (cursor.moveToNext()) {
            TravelBugType type = new TravelBugType();
            type.typeId = cursor.getInt(0);
            type.gsId = cursor.getInt(1);
            type.name = cursor.getString(2);
            type.imageUrl = cursor.getString(3);
            types.add(type);
        }
        cursor.close();
        return types;
    }

    /**
     * Given a database and ID, return the travel bug type.
     *
     * @param db the database.
     * @param id the local database id of the travel bug type.
     * @return a Travel bug type, or null if it does not exist.
     */
    public static TravelBugType findById(DatabaseWrapper db, int id) {
        // Limit 0 means no limit. If several rows match, the first one returned wins.
        ArrayList<TravelBugType> types = query(db, null, "travelbugtype_id = ?", null, new String[] { Integer.toString(id) }, 0);
        if (types.size() > 0) {
            return types.get(0);
        }
        return null;
    }
    
    /**
     * Resolve the local storage path for the travelbug icon.
     * If the file is missing and createPath=false then null is returned; otherwise the required
     * directories are created if needed and the image is fetched through the image cache, which
     * receives the download flag.
     *
     * @param createPath true if the path should be created
     * @param download passed on to the image cache
     * @return the absolute local storage path or null if resolvement failed.
     */
    private String resolveImagePath(boolean createPath, boolean download) {
        String dir;
        String file;
        
        // Without a remote id there is no file name, so there is no path.
        if (gsId == 0) {
            return null;
        }
        
        dir = MainApplication.storageDir + "images" + File.separator + "travelbugs" + File.separator;
        file = String.valueOf(gsId);
        // An existing file is returned at once, whatever the flags.
        if (!new File(dir + file).exists()) {
            if (!createPath) {
                return null;
            }
            {
                File tempfile = new File(dir);
                if (!tempfile.exists()) {
                    try {
                        // .nomedia is written only when this call created the directory. A failure
                        // to write it is logged and the fetch still goes ahead.
                        if (tempfile.mkdirs()) {
                            FileUtil.writeText("", dir + ".nomedia");
                        }
                    } catch (IOException e) {
                        DebugLog.logException(this, e);
                    }
                }
            }
            // The fetch result is not checked; the path below is returned even if no file was
            // written.
            ImageCache.download(null, null, imageUrl, dir, file, LogImage.OwnerType.TravelBug, null, download, true);
        }
        return dir + file;
    }
    @Override
    public TravelBugType take() {
        return new TravelBugType();
    }
    @Override
    public void finish() {
        // typeId 0 marks an unsaved type. These values also act as the fallback name and icon URL.
        typeId = 0;
        gsId = 0;
        name = "Unknown travelbug type";
        imageUrl = "file:///android_asset/icon_travelbug.png";
    }


    /**
     * Return this travelbug type's icon (if it has been loaded).
     *
     * @return the icon or null if it was not loaded.
     */
    public Drawable getIcon() {
        return this.icon;
    }
    /**
     * Load the icon from the cache or return it if it had been loaded already.
     *
     * @param context the context used for resources.
     * @param download true if a download should be done.
     * @return the drawable or null if it could not be loaded.
     */
    public Drawable loadIcon(Context context, boolean download) {
        // The first successful result is cached, including the bundled fallback.
        if (icon != null) {
            return icon;
        }

        String path = resolveImagePath(download, false);

        // No remote id, or no file on disk: use the bundled travel bug drawable.
        if (path == null) {
            return this.icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_travelbug, null);
        }

        BitmapWrapper bitmap = new BitmapWrapper();
        // Nothing is cached when the bitmap fails to load, so a later call tries again.
        if (bitmap.load(path)) {
            this.icon = new BitmapDrawable(context.getResources(), bitmap.getBitmap());
            return icon;
        }
        return null;
    }

    public int getGsId() {
        return gsId;
    }

    /**
     * Return the Url to a version of the travelbug icon.
     *
     * @param download true if a download should be done.
     * @return the Uri path of the icon. Could be a file:// path.
     */
    public String getIconUrl(boolean download) {
        String path = resolveImagePath(download, false);
        if (path == null) {
            return "file:///android_asset/icon_travelbug.png";
        }
        return "file://" + path;
    }

    public String getName() {
        return name;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * Save this trackable type to the database. It first does a query to check if this type exists
     * in the database, if it does then an update of the record is done instead of an insert.
     *
     * @param db the database.
     * @throws DatabaseUnavailableException if the insert failed
     */
    public synchronized void save(DatabaseWrapper db) throws DatabaseUnavailableException {
        Cursor cursor;

        // The lookup and the write share one transaction. If anything throws before
        // setTransactionSuccessful, endTransaction rolls both back.
        db.beginTransaction();
        try {
            // Rows are matched by remote id, so saving the same type twice updates the row instead
            // of adding another.
            cursor = db.rawQuery("select travelbugtype_id from travelbugtype where gs_id=" + gsId, null);
            if (cursor.moveToFirst()) {
                // Adopt the existing row's local id.
                typeId = cursor.getInt(0);
                if (updateStatement == null) {
                    updateStatement = db.compileStatement("update travelbugtype set name=?, image_url=? where gs_id=?");
                }
                updateStatement.bindString(1, name);
                updateStatement.bindString(2, imageUrl);
                updateStatement.bindLong(3, gsId);
                updateStatement.execute();
                updateStatement.clearBindings();
            } else {
                if (insertStatement == null) {
                    insertStatement = db.compileStatement("insert into travelbugtype (gs_id, name, image_url) values(?,?,?)");
                }
                insertStatement.bindLong(1, gsId);
                insertStatement.bindString(2, name);
                insertStatement.bindString(3, imageUrl);
                // executeInsert returns -1 on failure. The exception below skips
                // setTransactionSuccessful, so the transaction is rolled back.
                typeId = (int) insertStatement.executeInsert();
                insertStatement.clearBindings();
                if (typeId == -1) {
                    throw new DatabaseUnavailableException("insert travelbugtype failed");
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setGsId(int gsId) {
        this.gsId = gsId;
    }

    /**
     * Setting the URL also resolves the path with createPath true. This creates the directory and
     * hands the fetch to the image cache.
     */
    public void setImageUrl(String imageUrl, boolean download) {
        this.imageUrl = imageUrl;
        resolveImagePath(true, download);
    }

    public void setName(String name) {
        this.name = name;
    }
} // class TravelBugType
