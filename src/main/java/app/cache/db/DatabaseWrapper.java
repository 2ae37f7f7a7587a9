package app.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

/**
 * Wrapper class for {@link SQLiteDatabase} which checks the availability of the database before some calls
 * and adds some helper methods.
 */
public class DatabaseWrapper {

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and makes every
     * checked call fail.
     */
    public static boolean isStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean created;
    private boolean maintenance;

    private final SQLiteDatabase database;
    private int version;

    DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Checked in this order: storage, maintenance flag, then the reference. Calls that skip this
     * check (delete, update, execSql, endTransaction) run against the database regardless.
     */
    private void checkAvailable() {
        try {
            if(!isStorageMounted()) {
                throw new DatabaseUnavailableException("Datase not available!");
            }
            if (maintenance) {
                throw new DatabaseUnavailableException("Database not available due to maintenance!");
            }
            if (database == null) {
                throw new DatabaseUnavailableException("Database reference not available!");
            }
        } catch (DatabaseUnavailableException ex) {
            // DatabaseUnavailableException is unchecked, so callers need no throws clause and
            // catch it where they can handle it.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception leaves unchanged. The return type only
        // lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * @see SQLiteDatabase#beginTransaction()
     */
    public void beginTransaction() {
        checkAvailable();
        database.beginTransaction();
    }

    /**
     * @see SQLiteDatabase#close()
     */
    public void close() {
        database.close();
    }

    /**
     * @see SQLiteDatabase#compileStatement(String)
     */
    public SQLiteStatement compileStatement(String sql) {
        checkAvailable();
        return database.compileStatement(sql);
    }

    /**
     * @see SQLiteDatabase#delete(String, String, String[])
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    /**
     * @see SQLiteDatabase#endTransaction()
     */
    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * @see SQLiteDatabase#execSQL(String)
     */
    public void execSql(String sql) {
        database.execSQL(sql);
    }

    /**
     * @see SQLiteDatabase#execSQL(String, Object[])
     */
    public void execSqlWithArgs(String sql, Object[] args) {
        database.execSQL(sql, args);
    }

    /**
     * Gets the version the database file had when it was opened, as recorded by the {@link BaseDatabaseHelper}.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Reads the stored schema version live, unlike getVersion, which keeps the value from before
     * any upgrade.
     */
    public int getDatabaseVersion() {
        return database.getVersion();
    }

    /**
     * Gets whether the {@link DatabaseWrapper} was just created by the {@link BaseDatabaseHelper} before delivered to the
     * caller.
     */
    public boolean isCreated() {
        return created;
    }

    /**
     * @see SQLiteDatabase#rawQuery(String, String[])
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        checkAvailable();
        return database.rawQuery(sql, selectionArgs);
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    void setVersion(int version) {
        this.version = version;
    }

    /**
     * @see SQLiteDatabase#setTransactionSuccessful()
     */
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }
    public void setDatabaseVersion(int newVersion) {
        checkAvailable();
        database.setVersion(newVersion);
    }

    /**
     * @see SQLiteDatabase#update(String, ContentValues, String, String[])
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    boolean validateTable(String tableName, int columnCount, StringBuilder anomaly) {

        if (database != null) {
            try {
                try (Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null)) {
                    if (cursor == null || cursor.getCount() == 0) {
                        anomaly.append("Table '").append(tableName).append("' is missing\n");
                        return false;
                    } else {
                        int foundCount = cursor.getCount();
                        // Only too few columns are reported. Extra columns pass, and a columnCount
                        // of 0 checks existence alone. Example: 38 found against 34 expected
                        // passes.
                        if(columnCount>0 && columnCount>foundCount) {
                            anomaly.append("Table '").append(tableName).append("' contains ").append(foundCount).append(" columns (").append(columnCount).append(" expected)\n");
                            return false;
                        }
                    }
                }
                return true;
            } catch (Exception ex) {
                // Any error is written to the report and the method returns false. A null database
                // also returns false, but adds no text.
                anomaly.append(ex.getMessage()).append("\n");
            }
        }
        return false;
    }
}
