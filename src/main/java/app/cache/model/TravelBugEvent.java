/*
 * Specialises LogImage for the TravelBug owner type, with static helpers that build a throwaway
 * instance to run the inherited lookups.
 */
package app.cache.model;

import app.cache.db.DatabaseWrapper;

import java.util.ArrayList;

public class TravelBugEvent extends LogImage<TravelBugEvent> {

    public TravelBugEvent() {
        super(LogImage.OwnerType.TravelBug, true);
    }

    public static ArrayList<TravelBugEvent> createList(DatabaseWrapper da, int id, int state) {
        return new TravelBugEvent().getByLogId(da, id, state);
    }

    public static TravelBugEvent create(DatabaseWrapper da, int id) {
        return new TravelBugEvent().getById(da, id);
    }

    @Override
    protected TravelBugEvent create() {
        return new TravelBugEvent();
    }

    public void assignLogId(int id) {
        setLogId(id);
    }
}
