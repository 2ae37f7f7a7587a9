// Stand-in for the VTM map library interface ITileCache (org.oscim.tiling.ITileCache): stores
// downloaded tiles, with a reader and a writer per tile.
package d.e.h;

import java.io.InputStream;
import java.io.OutputStream;

import d.e.b.l;

public interface a {
    /** Stand-in for ITileCache.TileReader. */
    interface a_2 {
        InputStream a();
    }

    /** Stand-in for ITileCache.TileWriter. */
    interface b_2 {
        OutputStream a();

        /** Ends the write; true keeps the tile. */
        void b(boolean success);
    }

    /** Opens a writer for the tile. */
    b_2 a(l tile);

    /** Opens a reader for the tile, or null when the cache does not hold it. */
    a_2 b(l tile);
}
