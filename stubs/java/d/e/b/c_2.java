// Stand-in for the VTM map library class GeoPoint (org.oscim.core.GeoPoint): a point in
// microdegrees.
package d.e.b;

public class c_2 {
    /** Latitude in microdegrees. */
    public final int a;
    /** Longitude in microdegrees. */
    public final int b;

    public c_2(int latitudeE6, int longitudeE6) {
        this.a = latitudeE6;
        this.b = longitudeE6;
    }
}
