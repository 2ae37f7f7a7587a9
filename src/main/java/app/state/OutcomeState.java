package app.state;

public class OutcomeState extends ChangeTracker {

    public enum Outcome { Ok, Cancelled, Failed, Pending }
    private String label;
    private Outcome result;

    /**
     * Adds nothing to the base reset, so label and result survive clear.
     */
    public void clear() {
        super.clear();
    }

    public String getLabel() {
        return label;
    }

    public Outcome getResult() {
        return result;
    }

    public void update(String label, Outcome result, String actionKey) {
        // beginChange discards earlier recorded changes, and observers are told only after both
        // fields are set.
        beginChange();
        this.label = label;
        this.result = result;
        notifyChanged();
    }
}
