/*
 * Owns one CacheDatabaseHelper and forwards open, close, size and report calls to it. init must
 * run first, because every method except releaseMemory dereferences helper, which stays null until
 * then.
 */
package app.cache.db;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import app.cache.util.ResourceException;

public class CacheDatabaseManager {
    private CacheDatabaseHelper helper;

    public void close() {
        helper.close();
    }

    public void init(Context context) throws PackageManager.NameNotFoundException {
        this.helper = new CacheDatabaseHelper(context);
    }

    public void releaseMemory() {
        // Static SQLite call that asks the library to free memory it does not need; it does not
        // use helper.
        SQLiteDatabase.releaseMemory();
    }

    public DatabaseWrapper getWritableDatabase() throws ResourceException {
        return helper.getWritableDatabase();
    }

    public long getDatabaseSize() {
        return helper.getDatabaseSize();
    }

    public DatabaseWrapper getReadableDatabase() throws ResourceException {
        return helper.getReadableDatabase();
    }

    public String getDatabaseReport() {
        try {
            // An Exception from opening or validating is returned as its text instead of
            // propagating.
            return helper.getSchemaReport(getReadableDatabase());
        } catch (Exception ex) {
            return ex.toString();
        }
    }
}
