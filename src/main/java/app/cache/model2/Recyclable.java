/*
 * A one-method contract that an owner calls when it discards a value so the value can release what
 * it holds.
 */
package app.cache.model2;

/**
 * A value that frees what it holds when its owner drops it, e.g. a cache evicting it.
 */
public interface Recyclable {
	void recycle();
}
