/*
 * Callback interface that receives one key and its value per call.
 */
package app.cache.model2;

public interface KeyValueHandler<K, V> {
	void accept(K key, V value);
}
