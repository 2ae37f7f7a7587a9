// Stand-in for the VTM map library class Tile (org.oscim.core.Tile): a map tile's x, y and zoom
// level, and the tile size in pixels.
package d.e.b;

public class l {
    /** Tile size in pixels. */
    public static int f = 256;

    public final int a;
    public final int b;
    public final byte c;

    public l(int tileX, int tileY, byte zoomLevel) {
        this.a = tileX;
        this.b = tileY;
        this.c = zoomLevel;
    }
}
