package app.state;

public class FlagState extends ChangeTracker {

    private boolean flag;

    /**
     * Resets only flag, leaving the base change list and dirty flag as they are.
     */
    public void clear() {
       flag = false;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag() {
        flag = true;
    }
}
