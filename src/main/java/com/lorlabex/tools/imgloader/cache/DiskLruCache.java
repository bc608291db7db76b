/*
 * Wraps Glide's DiskLruCache with one file per entry. open maps a version string to the int
 * version Glide takes. Reads return the committed file, or null instead of throwing. Writes go
 * through the inner Editor in this order: edit, newOutputStream(0), write and close the stream,
 * then commit, or abort on failure. Only after commit does getFile return the new file.
 */
package com.lorlabex.tools.imgloader.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The image loader's disk cache: one file per key, handing on to Glide's DiskLruCache.
 */
public final class DiskLruCache {

    private final com.bumptech.glide.disklrucache.DiskLruCache cache;

    private DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache cache) {
        this.cache = cache;
    }

    /**
     * A new version drops what the directory held.
     */
    public static DiskLruCache open(File directory, String version, long maxSize) throws IOException {
        // The version string's hashCode becomes the int version. The 1 fixes one value per key, so
        // index 0 is the only file.
        return new DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache.open(directory, version.hashCode(), 1, maxSize));
    }

    /**
     * The cached file of key, or null.
     */
    public File getFile(String key) {
        try {
            com.bumptech.glide.disklrucache.DiskLruCache.Value value = cache.get(key);
            // A read failure is treated like a missing entry.
            return value == null ? null : value.getFile(0);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Null while another edit of key is open.
     */
    public Editor edit(String key) throws IOException {
        com.bumptech.glide.disklrucache.DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new Editor(key, editor);
    }

    public void flush() throws IOException {
        cache.flush();
    }

    public File getDirectory() {
        return cache.getDirectory();
    }

    /**
     * An inner class, so it can reach the outer cache's getFile for the committed result.
     */
    public final class Editor {
        private final String key;
        private final com.bumptech.glide.disklrucache.DiskLruCache.Editor editor;

        private Editor(String key, com.bumptech.glide.disklrucache.DiskLruCache.Editor editor) {
            this.key = key;
            this.editor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // Writes into the editor's pending file; the caller closes the stream before commit.
            return new FileOutputStream(editor.getFile(index));
        }

        public void commit() throws IOException {
            editor.commit();
        }

        public void abort() throws IOException {
            editor.abort();
        }

        /**
         * The committed file, or null.
         */
        public File getOutputFile(int index) {
            // Looks the key up in the cache, so after commit it gives the committed file, and
            // before commit null or the previous entry.
            return getFile(key);
        }
    }
}
