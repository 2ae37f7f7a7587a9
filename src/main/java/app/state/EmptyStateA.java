package app.state;

/**
 * Adds no members; all behaviour is ChangeTracker's.
 */
public class EmptyStateA extends ChangeTracker {
}
