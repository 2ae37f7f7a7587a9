package app.state;

public class OutcomeState extends ChangeTracker {

    public enum Outcome { Ok, Cancelled, Failed, Pending }
    private String label;
    private Outcome result;
    private String message;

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

    public String getMessage() {
        return message;
    }

    public void update(String label, Outcome result, String message) {
        // beginChange discards earlier recorded changes, and observers are told only after all
        // fields are set.
        beginChange();
        this.label = label;
        this.result = result;
        this.message = message;
        notifyChanged();
    }
}
