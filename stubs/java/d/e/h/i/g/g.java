// Stand-in for the VTM map library class MapInfo (org.oscim.tiling.source.mapfile.MapInfo):
// what the header of a map file tells.
package d.e.h.i.g;

public class g {
    /** Date the map was made, in ms since 1970. */
    public final long b;
    /** File size in bytes. */
    public final long d;
    /** Version of the file format. */
    public final int e;
    /** Zoom levels the file holds, lowest first. */
    public final int[] f;

    g(long mapDate, long fileSize, int fileVersion, int[] zoomLevels) {
        this.b = mapDate;
        this.d = fileSize;
        this.e = fileVersion;
        this.f = zoomLevels;
    }
}
