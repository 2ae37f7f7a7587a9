package app.state;

import app.cache.model.Event;

import java.util.ArrayList;

public class CacheLog extends ChangeTracker {

    public static abstract class CacheTask extends ChangeTask {
        protected CacheTask(CacheLog owner) {
            super(owner);
            ArrayList<CachedEntry> entries = owner.cache;
        }
    }

    public class CachedEntry extends Change {
        public Event item;

        /**
         * Copies position, count and type; item starts null.
         */
        CachedEntry(Change change) {
            super(change);
        }
    }

    private ArrayList<CachedEntry> cache;

    public ArrayList<CachedEntry> getEntries() {
        // Built once on first call from the changes present then. cache is never reset, so later
        // recorded changes are not added.
        if (cache == null) {
            cache = new ArrayList<>();
            for (Change change : changes) {
                cache.add(new CachedEntry((change)));
            }
        }
        return cache;
    }
}
