// Stand-in for the VTM map library class MapPosition (org.oscim.core.MapPosition): the map
// centre in Mercator coordinates, the scale and the bearing.
package d.e.b;

public class f {
    /** Centre x, 0..1. */
    public double a;
    /** Centre y, 0..1. */
    public double b;
    /** Scale: 2 to the power of the zoom level. */
    public double c = 1;
    /** Bearing in degrees. */
    public float d_4;

    /** Copies the other position into this one. */
    public void a(f other) {
        a = other.a;
        b = other.b;
        c = other.c;
        d_4 = other.d_4;
    }
}
