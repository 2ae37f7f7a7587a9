// Stand-in for the VTM map library interface MarkerInterface
// (org.oscim.layers.marker.MarkerInterface).
package d.e.d.h;

public interface b_2 {
    /** The marker's symbol. */
    g a();

    /** The marker's position. */
    d.e.b.c_2 b();
}
