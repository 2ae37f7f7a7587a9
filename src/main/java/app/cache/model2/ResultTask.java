/*
 * Generic interface declaring start2, a take returning T, and finish.
 */
package app.cache.model2;

public interface ResultTask<T> {
	void start2();
	T take();
	void finish();
}
