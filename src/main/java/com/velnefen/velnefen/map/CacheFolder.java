package com.velnefen.velnefen.map;

import java.util.ArrayList;

/**
 * One folder of the offline map index, holding sub folders and maps. The root has a null parent
 * and an empty name and path.
 */
public class CacheFolder {
    public CacheFolder parent;
    public String name;
    /** Path below the maps folder, "" for the root. */
    public String path;
    public final ArrayList<CacheFolder> subFolders = new ArrayList<>();
    public final ArrayList<MapFileInfo> files = new ArrayList<>();

    /**
     * True when a map in this folder or below is not on disk.
     */
    public boolean hasUnavailableFiles() {
        for (MapFileInfo file : files) {
            if (!file.isDownloaded()) return true;
        }
        for (CacheFolder folder : subFolders) {
            if (folder.hasUnavailableFiles()) return true;
        }
        return false;
    }

    /**
     * True when a map in this folder or below is on disk.
     */
    public boolean hasAvailableFiles() {
        for (MapFileInfo file : files) {
            if (file.isDownloaded()) return true;
        }
        for (CacheFolder folder : subFolders) {
            if (folder.hasAvailableFiles()) return true;
        }
        return false;
    }

    /**
     * True when a map in this folder or below has an update.
     */
    public boolean hasUpdates() {
        for (MapFileInfo file : files) {
            if (file.isUpdateAvailable()) return true;
        }
        for (CacheFolder folder : subFolders) {
            if (folder.hasUpdates()) return true;
        }
        return false;
    }

    /**
     * Folder names from the root down, for example "/Europe/Germany"; "/" for the root.
     */
    public String getFullPath() {
        if (parent == null) return "/";
        String parentPath = parent.getFullPath();
        return (parentPath.endsWith("/") ? parentPath : parentPath + "/") + name;
    }
}
