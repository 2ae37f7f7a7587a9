// Stand-in for the VTM map library class MarkerSymbol (org.oscim.layers.marker.MarkerSymbol): a
// bitmap with its hotspot.
package d.e.d.h;

import android.graphics.PointF;

import d.e.a.i.a;

public class g {
    /** Stand-in for MarkerSymbol.HotspotPlace. */
    public enum b_2 {
        CENTER
    }

    private final a bitmap;
    private final PointF offset;

    public g(a bitmap, b_2 hotspot) {
        this.bitmap = bitmap;
        // CENTER puts the bitmap's middle on the position.
        this.offset = new PointF(0.5f, 0.5f);
    }

    /** The bitmap. */
    public a a() {
        return bitmap;
    }

    /** Rotation in degrees. */
    public float b() {
        return 0f;
    }

    /** Hotspot as a fraction of the bitmap size. */
    public PointF c() {
        return offset;
    }

    /** Texture region; a symbol built from a bitmap has none. */
    public a d() {
        return null;
    }

    /** Billboard: kept upright when the map rotates. */
    public boolean e() {
        return true;
    }

    /** True when the symbol is a bitmap. */
    public boolean f() {
        return bitmap != null;
    }
}
