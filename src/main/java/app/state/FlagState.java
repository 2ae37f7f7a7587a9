package app.state;

public class FlagState extends ChangeTracker {

    private boolean flag;

    /**
     * Resets flag along with the base change list and dirty flag.
     */
    public void clear() {
       super.clear();
       flag = false;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag() {
        flag = true;
    }
}
