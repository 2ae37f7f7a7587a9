/*
 * Kinds of queued work, stored as ordinals, so constant order matters.
 */
package app.cache.model;

public enum WorkQueueType {

	UpdateCacheNote,
	DeleteCacheNote,
	GetAttributeTypes,
	GetCountries,
	GetStates;

	public static WorkQueueType fromOrdinal(int i) {
		for (WorkQueueType q: values()) {
			if (q.ordinal() == i) {
				return q;
			}
		}
		return null;
	}


}
