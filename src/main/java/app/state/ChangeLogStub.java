package app.state;

/**
 * Adds no members; all behaviour is ChangeTracker's.
 */
public class ChangeLogStub extends ChangeTracker {
}
