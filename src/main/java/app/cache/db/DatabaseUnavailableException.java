package app.cache.db;

/**
 * Exception thrown by {@link DatabaseWrapper} when the database is not available.
 */
public class DatabaseUnavailableException extends Exception {

    /**
     * Thrown undeclared through DatabaseWrapper.sneakyThrow, even though this is a checked
     * exception.
     */
    public DatabaseUnavailableException(String message) {
        super(message);
    }
}
