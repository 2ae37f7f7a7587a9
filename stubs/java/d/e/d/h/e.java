// Stand-in for the VTM map library class MarkerRenderer (org.oscim.layers.marker.MarkerRenderer,
// a BucketRenderer): keeps the map position and the buckets a marker pass fills. Nothing is
// rendered; the buckets are only held.
package d.e.d.h;

import org.oscim.renderer.o.k;

public abstract class e {
    /** Map position of the last pass. */
    protected final d.e.b.f c = new d.e.b.f();
    /** Buckets of the last pass. */
    protected final k e_2 = new k();

    /**
     * Both arguments are dropped; the library's renderer keeps the layer and the default symbol.
     */
    protected e(a markerLayer, g defaultSymbol) {
    }

    /** Runs one pass for the viewport. */
    public abstract void e(org.oscim.renderer.h viewport);

    /** Called when the marker list has been filled with the given count. */
    protected abstract void j(int count);

    /** Asks for a new pass. */
    public abstract void k();

    /** Ends the pass; the stand-in uploads nothing. */
    protected void f() {
    }
}
