/*
 * An Observable whose setChanged notifies every observer at once and then resets the changed flag.
 */
package app.state;

import java.util.Observable;

public class NotifyingObservable extends Observable {

    @Override
    public void setChanged() {
        super.setChanged();
        super.notifyObservers();
        super.clearChanged();
    }
}
