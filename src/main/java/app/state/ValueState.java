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
     * True when a notification carries nothing: no recorded change, no dirty flag and no value.
     */
    public boolean isSuspended() {
        return isEmpty() && !isDirty() && value == null;
    }

    /**
     * No notification is sent; clear sets the value back to null.
     */
    public void setValue(Query value) {
        this.value = value;
    }
}
