// Stand-in for the VTM map library class Map (org.oscim.map.Map): holds the viewport.
package d.e.e;

public class a {
    private final b viewport = new b();

    /** The viewport. */
    public b D() {
        return viewport;
    }
}
