/*
 * Holds a Uri and a progress value; update stores both and then notifies observers on the calling
 * thread, so observers read the pair together.
 */
package app.state;

import android.net.Uri;

import java.util.Observable;

public class UriProgressModel extends Observable {

    private Uri uri;

    private int progress;

    public int getProgress() {
        return progress;
    }

    public Uri getUri() {
        return uri;
    }

    public void update(Uri uri, int progress) {
        this.uri = uri;
        this.progress = progress;
        super.setChanged();
        super.notifyObservers();
        super.clearChanged();
    }
}
