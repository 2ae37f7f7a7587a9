/*
 * Records entries in the event table and reads them back, filtered by per-type visibility flags.
 * Every logging helper ends in write. write trims trailing newlines and, when called on the main
 * thread, calls itself again on a new thread. It then builds an Event, inserts it through save and
 * reports the new row id to the application's change tracker. loadFilters fills the static show
 * flags, and isShown reads them when query is asked to drop hidden types. Loaded entries carry no
 * text until getText fetches it.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.state.ChangeTracker;
import app.cache.util.DebugLog;

import com.velnefen.velnefen.activities.MainApplication;

import java.util.ArrayList;

// An entry of the event log, stored in the event table.

public class Event {
    /**
     * Compiled on the first save against the database passed at that time, then reused for every
     * later insert by every instance.
     */
    private static SQLiteStatement insertStatement;
    /**
     * Visibility flags per type group. Java starts them all false, so until loadFilters runs,
     * isShown rejects every type, filtered queries return nothing and hasHiddenTypes reports true.
     */
    private static boolean showAppStart, showAppEnd, showEmailPoll, showDiscard,
            showError, showPublished, showInserted, showUpdated, showLogged, showNewMail,
            showImport, showDataDownloaded, showPurchase, showInfo, showDatabase,
            showApiCall, showTrail, showUnknown;

    /**
     * id comes from save or from a loaded row; number is an optional count shown by
     * getNumberLabel.
     */
    private int id, number;
    private long date, importId;
    private EventType type;
    private String text;

    {
        type = EventType.Unknown;
        date = 0;
        text = null;
    }

    /**
     * Compiles a fresh statement on every call and closes it, so it does not touch the shared
     * insert statement.
     */
    public static int count(DatabaseWrapper db) {
        SQLiteStatement s = db
                .compileStatement("select count(*) from event");
        int count = (int) s.simpleQueryForLong();
        s.close();
        return count;
    }

    public static void log(MainApplication application, DatabaseWrapper db, EventType type, String text) {
        write(application, db, type, text, 0, 0);
    }

    public static void logWithNumber(MainApplication application, DatabaseWrapper db, EventType type, String text, int number) {
        write(application, db, type, text, number, 0);
    }

    /**
     * Returns quietly when there is no database or storage is not mounted. Any exception from save
     * or the tracker is caught and sent to DebugLog, so logging never throws into the caller. A
     * null text is the exception: it fails at the trim loop, which sits before the try.
     */
    public static void write(MainApplication application, DatabaseWrapper db, EventType type, String text, int number, long importId) {
        DebugLog debugLog = null;
        debugLog.logMessage("[EventItem] " + text);

        if (db == null || !DatabaseWrapper.isStorageMounted()) {
            return;
        }

        while (text.length() > 1 && text.endsWith("\n")) text = text.substring(0, text.length() - 1);

        try {
            //if the thread runs on the main thread a new thread will be created.
            if (Looper.getMainLooper().isCurrentThread()) {
                final EventType eventType = type;
                final MainApplication globalState = application;
                final DatabaseWrapper db2 = db;
                final int num = number;
                final long forwardImportId = importId;
                final String msgText = text;

                new Thread() {
                    @Override
                    public void run() {
                        write(globalState, db2, eventType, msgText, num, forwardImportId);
                    }
                }.start();
            } else {
                // The date is taken here, so for main-thread callers it is the moment the
                // background thread runs, not the moment log was called.
                Event item = new Event();
                item.type = type;
                item.date = System.currentTimeMillis();
                item.text = text;
                item.number = number;
                item.importId = importId;
                item.save(db);

                // Without an application, the row is still saved but no change is announced. The
                // tracker is driven in the order begin, record, notify.
                if (application != null) {
                    ChangeTracker changeTracker = application.getLogStore();
                    changeTracker.beginChange();
                    changeTracker.recordInsert(item.getId());
                    changeTracker.notifyChanged();
                }
            }
        }catch (Exception ex) {
            DebugLog.logException(Event.class, ex);
        }
    }

    /**
     * The message is the fully qualified class name plus, when present, a newline and the
     * exception message, e.g. "java.io.IOException\ndisk full".
     */
    public static void logException(MainApplication application, DatabaseWrapper db, Exception e) {
        String message = e.getClass().getName();

        if (e.getMessage() != null) {
            message += "\n" + e.getMessage();
        }

        write(application, db, EventType.Error, message, 0, 0);
    }

    /**
     * Uses the simple class name and a space, e.g. "IOException disk full", or "IOException " when
     * there is no message.
     */
    public static void logThrowable(MainApplication application, DatabaseWrapper db, Throwable t) {
        String message = t.getClass().getSimpleName() + " " + (t.getMessage() == null ? "" : t.getMessage());
        Event.write(application, db, EventType.Error, message, 0, 0);
    }

    /**
     * Logs only the message text, or an empty string when there is none. Nothing is written when
     * the application has no database. application must not be null.
     */
    public static void logError(MainApplication application, Exception e) {
        DatabaseWrapper db = application.getDatabase();
        if (db != null) {
            String message = e.getMessage() == null ? "" : e.getMessage();
            write(application, db, EventType.Error, message, 0, 0);
        }
    }

    /**
     * Several types share one flag: AppStart and ServiceStart use showAppStart, Warning and Error
     * use showError, and Api, QueryStarted and QueryEnded use showApiCall. Any type not listed
     * falls to showUnknown.
     */
    private static boolean isShown(EventType type) {
        boolean result = false;

        switch (type) {
            case AppStart:
            case ServiceStart: {
                result = showAppStart;
                break;
            }

            case AppEnd:
            case ServiceEnd: {
                result = showAppEnd;
                break;
            }

            case EmailPoll:
                result = showEmailPoll;
                break;
            case Discard:
                result = showDiscard;
                break;
            case Warning:
            case Error:
                result = showError;
                break;
            case Published:
                result = showPublished;
                break;
            case Inserted:
                result = showInserted;
                break;
            case Updated:
                result = showUpdated;
                break;
            case Logged:
                result = showLogged;
                break;
            case NewMail:
                result = showNewMail;
                break;
            case Import:
                result = showImport;
                break;
            case DataDownloaded:
                result = showDataDownloaded;
                break;
            case Purchase:
                result = showPurchase;
                break;
            case Info:
                result = showInfo;
                break;
            case Database:
                result = showDatabase;
                break;
            case TrailStart:
            case TrailStop:
                result = showTrail;
                break;
            case Api:
            case QueryStarted:
            case QueryEnded:
                result = showApiCall;
                break;
            default:
                result = showUnknown;
                break;
        }

        return result;
    }

    /**
     * Selects every column but text, which getText loads on demand. A where clause is appended
     * straight after the select text, so a joinExpr must end with a space. The limit is applied
     * here in Java rather than in SQL, and it also sizes the list, so it must not be negative.
     */
    private static ArrayList<Event> query(DatabaseWrapper db, String joinExpr, String whereExpr,
                                          String orderExpr, String[] args, int limit, boolean hiddenFilteredOut) {
        String selectFromExpr = "select "
                + "e.event_id, e.type, e.date, e.number, e.import_id from event e ";

        if (joinExpr != null) {
            selectFromExpr = "select "
                    + "e.event_id, e.type, e.date, e.number, e.import_id from event e ";
            selectFromExpr += joinExpr;
        }

        String sql = selectFromExpr;

        if (whereExpr != null) {
            sql += "where " + whereExpr;
        }

        if (orderExpr != null) {
            sql += " order by " + orderExpr;
        }

        Cursor cursor = db.rawQuery(sql, args);

        ArrayList<Event> items = new ArrayList<>();
        items.ensureCapacity(limit);
        int count = 0;

        // Rows dropped by the filter do not count toward the limit. With limit 10 and every other
        // row hidden, about 20 rows are read to return 10.
        while (cursor.moveToNext() && count < limit) {
            EventType type = EventType.fromOrdinal(cursor.getInt(1));

            // A stored ordinal with no matching type comes back null; it is dropped only when
            // filtering is on.
            if (hiddenFilteredOut && (type == null || !isShown(type))) {
                continue;
            }

            Event item = new Event();
            item.id = cursor.getInt(0);
            item.type = type;
            item.date = cursor.getLong(2);
            item.number = cursor.getInt(3);
            item.importId = cursor.getLong(4);
            items.add(item);
            count++;
        }

        cursor.close();
        return items;
    }

    /**
     * Uses the type filter, so this returns null for an existing row whose type is currently
     * hidden.
     */
    public static Event findById(DatabaseWrapper db, int id) {
        ArrayList<Event> items = query(db, null, "e.event_id = ?",
                "e.date desc", new String[] { String.valueOf(id) }, 1, true);

        if (items.size() > 0) {
            return items.get(0);
        }

        return null;
    }

    public static ArrayList<Event> getLatest(DatabaseWrapper db, int limit) {
        return query(db, null, null, "e.date desc", null, limit, true);
    }

    /**
     * True as soon as any single flag is off.
     */
    public static boolean hasHiddenTypes() {
        return !showAppStart || !showAppEnd || !showEmailPoll || !showDiscard ||
                !showError || !showPublished || !showInserted || !showUpdated ||
                !showLogged || !showNewMail || !showImport || !showDataDownloaded ||
                !showPurchase || !showInfo || !showApiCall || !showDatabase || !showTrail || !showUnknown;
    }

    /**
     * Every flag defaults to true when its preference is missing, so with no saved preferences
     * nothing is hidden. The appstart key also governs service starts, and the error key also
     * governs warnings.
     */
    public static void loadFilters(Settings settings) {
        showAppStart = settings.getBooleanPref("eventfilter_type_appstart", true);
        showAppEnd = settings.getBooleanPref("eventfilter_type_append", true);
        showEmailPoll = settings.getBooleanPref("eventfilter_type_poll", true);
        showNewMail = settings.getBooleanPref("eventfilter_type_newmail", true);
        showDiscard = settings.getBooleanPref("eventfilter_type_discard", true);
        showError = settings.getBooleanPref("eventfilter_type_error", true);
        showPublished = settings.getBooleanPref("eventfilter_type_published", true);
        showInserted = settings.getBooleanPref("eventfilter_type_inserted", true);
        showUpdated = settings.getBooleanPref("eventfilter_type_updated", true);
        showLogged = settings.getBooleanPref("eventfilter_type_logged", true);
        showImport = settings.getBooleanPref("eventfilter_type_import", true);
        showDataDownloaded = settings.getBooleanPref("eventfilter_type_datadownloaded", true);
        showPurchase = settings.getBooleanPref("eventfilter_type_purchase", true);
        showInfo = settings.getBooleanPref("eventfilter_type_info", true);
        showDatabase = settings.getBooleanPref("eventfilter_type_db", true);
        showApiCall = settings.getBooleanPref("eventfilter_type_apicall", true);
        showTrail = settings.getBooleanPref("eventfilter_type_trail", true);
        showUnknown = settings.getBooleanPref("eventfilter_type_unknown", true);
    }

    public long getDate() {
        return date;
    }

    /**
     * Text is loaded by id on first use and kept. Events from query start with null text, so the
     * first call hits the database. If the row is gone, text stays null and the lookup repeats on
     * each call.
     */
    public String getText(DatabaseWrapper db) {
        if (text == null) {
            Cursor c = db.rawQuery(
                    "select text from event where event_id=?",
                    new String[] { String.valueOf(id) });

            if (c.moveToNext()) {
                text = c.getString(0);
            }

            c.close();
        }

        return text;
    }

    public int getId() {
        return id;
    }

    public long getImportId() {
        return importId;
    }

    /**
     * A number of 3 gives " (3)"; 0 or a negative number gives "".
     */
    public String getNumberLabel() {
        return number > 0 ? " (" + number + ")" : "";
    }

    public EventType getType() {
        return type;
    }

    /**
     * Inserts inside its own transaction. executeInsert returns -1 on failure, which is turned
     * into an exception. The transaction then ends without being marked successful, so nothing is
     * committed. type must be set before calling.
     */
    public synchronized int save(DatabaseWrapper db) throws DatabaseUnavailableException {
        db.beginTransaction();

        try {
            if (insertStatement == null) {
                insertStatement = db
                        .compileStatement("insert into event (type, date, text, number, import_id) values(?,?,?,?,?)");
            }

            insertStatement.bindLong(1, type.ordinal());
            insertStatement.bindLong(2, date);
            insertStatement.bindString(3, text);
            insertStatement.bindLong(4, number);
            insertStatement.bindLong(5, importId);
            id = (int)insertStatement.executeInsert();
            // Clears the bound values so the shared statement carries none of them into the next
            // save.
            insertStatement.clearBindings();

            if (id == -1) {
                throw new DatabaseUnavailableException("insert event failed");
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return id;
    }
}
