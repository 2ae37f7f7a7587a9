/*
 * Stores byte payloads as files at cacheDir/(int)key.c/key.a/key.b and returns them only while
 * they are fresh. a() gives a CacheWriter that buffers bytes in memory and writes the file only on
 * b(true). b(key) opens the file for a CacheReader and returns null on a miss, on a stale file or
 * on any exception. Both sides build paths with the same two helpers.
 */
package com.velnefen.velnefen.map;

import d.e.b.l;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class FileTileCache implements d.e.h.a {

    private final String cacheDir;
    /**
     * Files older than this many days read as misses, and nothing here deletes them; for 7 the
     * limit is 604,800,000 ms.
     */
    private final int maxAgeDays;

    FileTileCache(String cacheDir, int maxAgeDays) {
        this.cacheDir = cacheDir;
        this.maxAgeDays = maxAgeDays;
    }

    private String buildFilePath(l key, String cacheDir) {
        return cacheDir + File.separator + key.b;
    }

    private String buildDirectory(l key) {
        return cacheDir + File.separator + (int) key.c + File.separator + key.a;
    }

    @Override
    public d.e.h.a.b_2 a(l key) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(32 * 1024);
        return new CacheWriter(key, outputStream);
    }

    @Override
    public d.e.h.a.a_2 b(l key) {
        InputStream inputStream;
        try {
            String cacheDir = buildDirectory(key);
            String cachePath = buildFilePath(key, cacheDir);
            File cacheFile = new File(cachePath);

            if (cacheFile.exists()) {
                long diffMillis = System.currentTimeMillis() - cacheFile.lastModified();
                // Age comes from the file's modification time, which each rewrite resets; with
                // maxAgeDays 0 only a diff of 0 ms or less passes.
                if (diffMillis <= TimeUnit.DAYS.toMillis(maxAgeDays)) {
                    // The open stream goes to the caller inside CacheReader, and nothing in this
                    // file closes it.
                    inputStream = new FileInputStream(cachePath);
                    return new CacheReader(key, inputStream);
                }
            }
        }
        catch (Exception ignored) {
        }
        return null;
    }

    class CacheReader implements d.e.h.a.a_2 {

        final InputStream input;

        CacheReader(l tile, InputStream input) {
            this.input = input;
        }

        @Override
        public InputStream a() {
            return input;
        }
    }

    class CacheWriter implements d.e.h.a.b_2 {

        private final l key;
        private final ByteArrayOutputStream buffer;

        CacheWriter(l tile, ByteArrayOutputStream buffer) {
            this.key = tile;
            this.buffer = buffer;
        }

        @Override
        public OutputStream a() {
            return buffer;
        }

        @Override
        public void b(boolean store) {
            if (store) {
                String cacheDir = buildDirectory(key);
                File dir = new File(cacheDir);

                // mkdirs returns false for a directory that already exists, so exists() is checked
                // first; if creation fails the buffered bytes are dropped without an error.
                if (dir.exists() || dir.mkdirs()) {
                    String cachePath = buildFilePath(key, cacheDir);

                    try (FileOutputStream w = new FileOutputStream(cachePath)) {
                        w.write(buffer.toByteArray());
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }
}
