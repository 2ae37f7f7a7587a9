/*
 * Images attached to a log, loaded as a list by log id or singly by id through LogImage queries
 * with the Log owner type.
 */
package app.cache.model;

import app.cache.db.DatabaseWrapper;

import java.util.ArrayList;

public class LogImage2 extends LogImage<LogImage2> {

    public LogImage2() {
        super(LogImage.OwnerType.Log, true);
    }

    /**
     * The limit is handed straight to getByLogId to cap the rows.
     */
    public static ArrayList<LogImage2> loadList(DatabaseWrapper db, int logId, int limit) {
        LogImage2 logi = new LogImage2();
        return logi.getByLogId(db, logId, limit);
    }

    public static LogImage2 loadById(DatabaseWrapper db, int id) {
        LogImage2 logi = new LogImage2();
        return logi.getById(db, id);
    }

    @Override
    protected LogImage2 create() {
        return new LogImage2();
    }

    public void setLogIdValue(int logId) {
        super.setLogId(logId);
    }
}
