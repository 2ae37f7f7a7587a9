// Stand-in for the VTM map library class MarkerItem (org.oscim.layers.marker.MarkerItem): a
// position with a title, a description and a symbol.
package d.e.d.h;

public class c_2 implements b_2 {
    public final Object uid;
    public final String title;
    public final String description;
    private final d.e.b.c_2 point;
    private g marker;

    public c_2(Object uid, String title, String description, d.e.b.c_2 point) {
        this.uid = uid;
        this.title = title;
        this.description = description;
        this.point = point;
    }

    @Override
    public g a() {
        return marker;
    }

    @Override
    public d.e.b.c_2 b() {
        return point;
    }

    /** Sets the symbol. */
    public void c(g marker) {
        this.marker = marker;
    }
}
