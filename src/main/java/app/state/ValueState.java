package app.state;

import app.cache.model.Query;

public class ValueState extends ChangeTracker {

    private Query value;

    public void clear() {
        super.clear();
        value = null;
    }

    public Query getValue() {
        return value;
    }

    /**
     * No notification is sent; clear sets the value back to null.
     */
    public void setValue(Query value) {
        this.value = value;
    }
}
