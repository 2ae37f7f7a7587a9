package app.cache.model2;

/**
 * Declares no methods, so any class may implement it.
 */
public interface MailMarker {
	// Marker interface

}
