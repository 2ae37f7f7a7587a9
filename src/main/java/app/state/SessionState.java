/*
 * Holds the current API phase, an HTTP status and the initialized and pending flags. Each mutator
 * first calls beginChange, which empties the change list and resets pending. It then sets its
 * fields and calls notifyChanged last, so observers read the new values.
 */
package app.state;

import api.parser.ApiMethod;
import api.parser.GeocacheDetails;
import api.parser.HttpStatus;

public class SessionState extends ChangeTracker {

    private ApiMethod phase;

    private HttpStatus status;

    private boolean initialized;

    private boolean pending;

    /**
     * Only pending is reset; phase, status and initialized keep their values.
     */
    public void clear() {
        super.clear();
        pending = false;
    }

    public ApiMethod getPhase() {
        return phase;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setPhase(ApiMethod command) {
        // beginChange resets pending first, and it is then set to true, so it ends up true.
        beginChange();
        this.phase = command;
        pending = true;
        notifyChanged();
    }

    public void setPhaseAndStatus(ApiMethod command, GeocacheDetails payload, HttpStatus status, boolean startup) {
        beginChange();
        this.phase = command;
        this.status = status;
        this.initialized = false;
        pending = false;
        notifyChanged();
    }

    /**
     * Sets the Startup phase and an OK status, and is the only method that sets initialized to
     * true.
     */
    public void reset() {
        beginChange();
        this.phase = ApiMethod.Startup;
        this.status = HttpStatus.OK;
        this.initialized = true;
        this.pending = false;
        notifyChanged();
    }
}
