/*
 * Adds nothing to ChangeTracker; its list, dirty flag and notification are inherited.
 */
package app.state;

public class EmptyStateB extends ChangeTracker {
}
