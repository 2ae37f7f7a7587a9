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

    /**
     * Also drops the built entries, so the next getEntries reflects the changes recorded after.
     */
    @Override
    public void clear() {
        super.clear();
        cache = null;
    }

    public ArrayList<CachedEntry> getEntries() {
        // Built on the first call after a clear from the changes present then.
        if (cache == null) {
            cache = new ArrayList<>();
            for (Change change : changes) {
                cache.add(new CachedEntry((change)));
            }
        }
        return cache;
    }
}
