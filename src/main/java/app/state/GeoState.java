package app.state;

/**
 * Adds no members; all behaviour is ChangeTracker's.
 */
public class GeoState extends ChangeTracker {
}
