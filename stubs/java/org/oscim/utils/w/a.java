// Stand-in for the VTM map library class GeometryUtils (org.oscim.utils.geom.GeometryUtils).
package org.oscim.utils.w;

public final class a {
    private a() {
    }

    /**
     * Point in polygon by ray casting: poly holds len floats (x/y pairs) from offset.
     */
    public static boolean f(float x, float y, float[] poly, int len, int offset) {
        boolean inside = false;
        int points = len / 2;
        for (int i = 0, j = points - 1; i < points; j = i++) {
            float xi = poly[offset + i * 2], yi = poly[offset + i * 2 + 1];
            float xj = poly[offset + j * 2], yj = poly[offset + j * 2 + 1];
            if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) {
                inside = !inside;
            }
        }
        return inside;
    }
}
