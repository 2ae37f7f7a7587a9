/*
 * Opens one SQLite database file at the path given as its name, creating missing parent folders
 * and the file, and caches the resulting DatabaseWrapper until close. The first successful open
 * takes one of three paths. A new file runs onCreate. An existing file whose stored version is
 * below 138 is deleted and rebuilt through onCreate. Any other existing file runs onUpgrade when
 * its stored version is below the helper's version. The synchronized getters and close serialize
 * access to the cached wrapper.
 */
package app.cache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.cache.util.ResourceException;

import java.io.File;

/**
 * Base class that opens, creates and upgrades the application's SQLite database file and keeps the opened
 * {@link DatabaseWrapper} until {@link #close()} is called.
 */
public abstract class BaseDatabaseHelper {

    private final Context context;

    private final SQLiteDatabase.CursorFactory cursorFactory;
    private final String databaseName;
    /**
     * Set by the first successful open and reused by later calls; close resets it to null, so the
     * next getter opens the file again.
     */
    private DatabaseWrapper cachedDatabase;
    private final int version;
    private File databaseFile;

    BaseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.databaseName = name;
        this.cursorFactory = factory;
        this.version = version;
    }

    private DatabaseWrapper openDatabase(int flags) throws ResourceException {

        // While external storage is unmounted nothing is opened, and the current cached value is
        // returned, which may be null.
        if (cachedDatabase == null && DatabaseWrapper.isStorageMounted()) {

            databaseFile = new File(databaseName);

            File parentFolder = databaseFile.getParentFile();
            if (parentFolder != null && !parentFolder.exists()) {
                if (!parentFolder.mkdirs()) {
                    throw new ResourceException("Can npt create folder " + parentFolder.getPath());
                }
            }

            // Read before openDatabase because CREATE_IF_NECESSARY makes the file exist
            // afterwards, which would hide a first run.
            boolean preExists = databaseFile.exists();
            SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseName, cursorFactory, flags | SQLiteDatabase.CREATE_IF_NECESSARY);

            cachedDatabase = new DatabaseWrapper(database);
            try {
            if (preExists) {
                onOpen(cachedDatabase);
                cachedDatabase.setCreated(false);

                // databases older than version 138 are deleted and created again
                if (cachedDatabase.getDatabaseVersion() < 138) {
                    // The old file is closed before it is deleted; the new wrapper is then marked
                    // created and stamped with the helper's version, as for a new file.
                    database.close();

                    if (databaseFile.delete())
                    {
                        database = SQLiteDatabase.openDatabase(databaseName, cursorFactory, flags | SQLiteDatabase.CREATE_IF_NECESSARY);
                        cachedDatabase = new DatabaseWrapper(database);

                        onCreate(cachedDatabase);

                        cachedDatabase.setCreated(true);
                        cachedDatabase.setDatabaseVersion(version);
                    }
                } else {
                    // Example: a file stored at version 150, opened by a helper with version 164,
                    // records 150 in the wrapper, runs onUpgrade(150, 164), then stores 164.
                    int currentVersion = cachedDatabase.getDatabaseVersion();
                    cachedDatabase.setVersion(currentVersion);

                    if (currentVersion < version) {
                        onUpgrade(cachedDatabase, currentVersion, version);

                        cachedDatabase.setDatabaseVersion(version);
                    }
                }
            } else {
                onCreate(cachedDatabase);
                cachedDatabase.setCreated(true);
                cachedDatabase.setDatabaseVersion(version);
            }
            } catch (RuntimeException e) {
                // A runtime failure in a hook closes the file and clears the cache, so the next
                // call retries the whole open instead of returning a half-initialized wrapper.
                cachedDatabase.close();
                cachedDatabase = null;
                throw e;
            }
        }

        return cachedDatabase;
    }

    /**
     * Closes the opened database, if any.
     */
    public synchronized void close() {
        if (this.cachedDatabase != null) {
            cachedDatabase.close();
            cachedDatabase = null;
        }
    }

    /**
     * Gets the {@link Context} this helper was created with.
     */
    protected Context getContext() {
        return context;
    }

    /** @return The name of the database file container */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Opens the database with {@link SQLiteDatabase#OPEN_READWRITE}, creating it if necessary.
     */
    synchronized DatabaseWrapper getWritableDatabase() throws ResourceException {
        return openDatabase(SQLiteDatabase.OPEN_READWRITE);
    }

    public long getDatabaseSize() {
        return databaseFile == null ? 0 : databaseFile.length();
    }

    /**
     * Opens the database with {@link SQLiteDatabase#OPEN_READWRITE}, creating it if necessary.
     */
    synchronized DatabaseWrapper getReadableDatabase() throws ResourceException {
        // Both getters open with OPEN_READWRITE, so a readable and a writable request return the
        // same cached wrapper.
        return openDatabase(SQLiteDatabase.OPEN_READWRITE);
    }

    public abstract void onCreate(DatabaseWrapper db);

    public abstract void onOpen(DatabaseWrapper db);

    public abstract void onUpgrade(DatabaseWrapper db, int oldVersion, int newVersion);
}
