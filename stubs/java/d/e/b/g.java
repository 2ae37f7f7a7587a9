// Stand-in for the VTM map library class MercatorProjection (org.oscim.core.MercatorProjection):
// projects a GeoPoint to Web Mercator map coordinates between 0 and 1.
package d.e.b;

public final class g {
    /** Latitudes beyond this cannot be projected (Web Mercator's limit). */
    private static final double LATITUDE_MAX = 85.05112877980659;

    private g() {
    }

    /**
     * Projects the point: out.a = x (0 at 180 W, 1 at 180 E), out.b = y (0 at the north limit,
     * 1 at the south limit).
     */
    public static h j(c_2 point, h out) {
        double latitude = Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, point.a / 1E6));
        double longitude = point.b / 1E6;
        double sinLatitude = Math.sin(Math.toRadians(latitude));
        out.a = (longitude + 180.0) / 360.0;
        out.b = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
        return out;
    }
}
