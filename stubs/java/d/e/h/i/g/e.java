// Stand-in for the VTM map library class MapFileTileSource
// (org.oscim.tiling.source.mapfile.MapFileTileSource): opens a map file and reads its header
// (the mapsforge binary map format); no tile is decoded.
package d.e.h.i.g;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class e {
    private static final String MAGIC = "mapsforge binary OSM";

    private String path;
    private DataInputStream input;
    private g info;

    public e() {
    }

    /** Sets the map file; false for a null path. */
    public boolean l(String path) {
        this.path = path;
        // Only a null path fails here; the library's setMapFile also returns false when the file
        // is missing, not a file, or unreadable.
        return path != null;
    }

    /** Opens the file and reads its header; false when it is no map file. */
    public boolean g() {
        a();
        try {
            input = new DataInputStream(new FileInputStream(path));
            info = readHeader(input);
        } catch (IOException | RuntimeException ex) {
            info = null;
        }
        return info != null;
    }

    /** The header read by g(), or null. */
    public g k() {
        return info;
    }

    /** Closes the file. */
    public void a() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
            input = null;
        }
    }

    private static g readHeader(DataInputStream in) throws IOException {
        byte[] magic = new byte[MAGIC.length()];
        in.readFully(magic);
        if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
            return null;
        }
        int headerSize = in.readInt();
        if (headerSize < 70 || headerSize > 1000000) {
            return null;
        }
        byte[] header = new byte[headerSize];
        in.readFully(header);
        DataInputStream h = new DataInputStream(new java.io.ByteArrayInputStream(header));
        // The version is read but never checked, while the library rejects versions outside the
        // range it supports; the projection and tile size below are skipped without the library's
        // checks too.
        int fileVersion = h.readInt();
        long fileSize = h.readLong();
        long mapDate = h.readLong();
        // bounding box: min latitude, min longitude, max latitude, max longitude
        for (int i = 0; i < 4; i++) {
            h.readInt();
        }
        h.readUnsignedShort(); // tile size
        readString(h); // projection
        int flags = h.readUnsignedByte();
        if ((flags & 0x40) != 0) { // start position
            h.readInt();
            h.readInt();
        }
        if ((flags & 0x20) != 0) { // start zoom level
            h.readUnsignedByte();
        }
        if ((flags & 0x10) != 0) { // language preference
            readString(h);
        }
        if ((flags & 0x08) != 0) { // comment
            readString(h);
        }
        if ((flags & 0x04) != 0) { // created by
            readString(h);
        }
        for (int t = 0; t < 2; t++) { // POI tags, then way tags
            int count = h.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                readString(h);
            }
        }
        int intervals = h.readUnsignedByte();
        if (intervals < 1) {
            return null;
        }
        int minZoom = Integer.MAX_VALUE, maxZoom = Integer.MIN_VALUE;
        for (int i = 0; i < intervals; i++) {
            h.readUnsignedByte(); // base zoom level
            minZoom = Math.min(minZoom, h.readUnsignedByte());
            maxZoom = Math.max(maxZoom, h.readUnsignedByte());
            h.readLong(); // sub-file start
            h.readLong(); // sub-file size
        }
        if (minZoom > maxZoom) {
            return null;
        }
        int[] zoomLevels = new int[maxZoom - minZoom + 1];
        for (int i = 0; i < zoomLevels.length; i++) {
            zoomLevels[i] = minZoom + i;
        }
        return new g(mapDate, fileSize, fileVersion, zoomLevels);
    }

    /** Reads a string: its byte length as a variable-byte number, then UTF-8. */
    private static String readString(DataInputStream in) throws IOException {
        int length = 0;
        int shift = 0;
        int b;
        do {
            b = in.readUnsignedByte();
            length |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0 && shift < 35);
        if (length < 0 || length > in.available()) {
            throw new EOFException("string length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
