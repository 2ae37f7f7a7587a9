/*
 * Holds a ready flag and an ImportStats owner. markReady sets the flag and then notifies observers
 * on the calling thread, while clearReady resets it without notifying. setOwner does not notify
 * either.
 */
package app.state;

import app.garmerel.ImportStats;

import java.util.Observable;

public class ReadyNotifier extends Observable {

    private ImportStats owner;

    private boolean ready;

    public void clearReady() {
        ready = false;
    }

    public ImportStats getOwner() {
        return owner;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The flag is set before notifying, so observers see isReady true.
     */
    public void markReady() {
        ready = true;
        super.setChanged();
        super.notifyObservers();
        super.clearChanged();
    }

    public void setOwner(ImportStats owner) {
        this.owner = owner;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        super.notifyObservers();
        super.clearChanged();
    }
}
