/*
 * openCache checks the directory and trims it once. containsKey refreshes a file's modified time
 * on each hit, and put writes a PNG and then trims again. trim lists the directory, sums the file
 * sizes, sorts oldest first and deletes until the total is under the limit. Every file in the
 * directory therefore counts toward the limit, and each trim costs time in proportion to the
 * number of files.
 */
package com.torrotor.mobile.scj.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A journal-less disk LRU cache: each key is the file key + ".png" in one directory, a file's
 * last-modified time is its last use, and the oldest files go once the directory exceeds its size.
 * Files written straight to {@link #createFilePath} count as cached.
 */
public class DiskLruCache {

    private final File mDir;
    private final long mMaxSize;

    private DiskLruCache(File dir, long maxSize) {
        mDir = dir;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in dir, trimmed to maxSize bytes; null when the directory cannot be written.
     */
    public static DiskLruCache openCache(Context context, File dir, long maxSize) {
        // mkdirs runs only when the directory is missing. A failed mkdirs or a directory that
        // cannot be written returns null, so callers must handle a null cache.
        if ((!dir.exists() && !dir.mkdirs()) || !dir.canWrite()) {
            return null;
        }
        DiskLruCache cache = new DiskLruCache(dir, maxSize);
        cache.trim();
        return cache;
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    public String createFilePath(String key) {
        // The key becomes part of the file name unchanged and needs no separators in it; the same
        // key always maps to the same path.
        return mDir.getAbsolutePath() + File.separator + key + ".png";
    }

    /** True when the key's file exists; a hit counts as a use. */
    public boolean containsKey(String key) {
        File file = new File(createFilePath(key));
        if (file.exists()) {
            // Touching the file is what marks it as recently used; without this, trim would evict
            // files by write time alone.
            file.setLastModified(System.currentTimeMillis());
            return true;
        }
        return false;
    }

    /** Writes the bitmap as the key's PNG file. */
    public void put(String key, Bitmap bitmap) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(createFilePath(key));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // When the file cannot be opened, nothing is written and trimming is skipped.
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        trim();
    }

    /** Deletes the least recently used files until the directory fits in mMaxSize. */
    private void trim() {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Example: with a 10 MB limit and files of 4, 4 and 5 MB (oldest first, 13 MB in total),
        // deleting the oldest 4 MB file leaves 9 MB and the loop stops.
        for (int i = 0; i < files.length && size > mMaxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
