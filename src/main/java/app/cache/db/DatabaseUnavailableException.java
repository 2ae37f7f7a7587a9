package app.cache.db;

/**
 * Exception thrown by {@link DatabaseWrapper} when the database is not available.
 */
public class DatabaseUnavailableException extends RuntimeException {

    /**
     * Unchecked, so it may be thrown from any database call and caught where a caller can act on
     * it.
     */
    public DatabaseUnavailableException(String message) {
        super(message);
    }
}
