/*
 * Declares a runnable task that can be paused, cancelled and reports a timeout in milliseconds.
 */
package app.cache.model2;

public interface CancellableTask extends Runnable {

	void pause();
	void cancel();
	long timeoutMillis();

}
