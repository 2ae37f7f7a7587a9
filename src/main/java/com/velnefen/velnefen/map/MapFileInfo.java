package com.velnefen.velnefen.map;

import app.cache.util.TileBounds;

/**
 * One offline map of the map index. The local fields come from the index line, the remote fields
 * from the map file on disk; as MapIndex and MapDownloader fill them, each Time field holds a byte
 * size and each Size field a date in ms.
 */
public class MapFileInfo {
    public String name;
    /** Path below the maps folder, the same on the server and on disk. */
    public String path;
    /** Full path of the map file on disk. */
    public String url;
    /** Byte size the index gives. */
    public long localTime;
    /** Date the index gives, in ms. */
    public long localSize;
    /** Byte size of the file on disk, 0 when there is none. */
    public long remoteTime;
    /** Date of the file on disk, in ms, 0 when there is none. */
    public long remoteSize;
    /** Area the map covers; null when the index line gave no valid boundary. */
    public TileBounds tileBox;

    /**
     * True when the map file is on disk.
     */
    public boolean isDownloaded() {
        return remoteTime != 0;
    }

    /**
     * True when the map file on disk is older than the one the index offers.
     */
    public boolean isUpdateAvailable() {
        return isDownloaded() && remoteSize < localSize;
    }
}
