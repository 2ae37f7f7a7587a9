// Stand-in for the VTM map library class ItemizedLayer (org.oscim.layers.marker.ItemizedLayer):
// the list of markers of one map.
package d.e.d.h;

import java.util.ArrayList;
import java.util.List;

public class a {
    private final d.e.e.a map;
    private final List<b_2> items = new ArrayList<>();

    public a(d.e.e.a map) {
        this.map = map;
    }

    /** The map. */
    public d.e.e.a k() {
        return map;
    }

    /** Number of markers. */
    public int n() {
        return items.size();
    }

    /** The marker list itself. */
    public List<b_2> r() {
        return items;
    }
}
