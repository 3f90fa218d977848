/*
 * Two-level bitmap store in which both levels use the same string key. addBitmapToCache always
 * fills memory and writes to disk only when no file exists yet, while reads here come from memory
 * alone. The disk level is null when its directory cannot be used, and memory caching still works
 * in that case.
 */
package com.torrotor.mobile.scj.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmap cache: an LruCache in memory (an eighth of the heap) over a DiskLruCache directory named
 * uniqueName.
 */
public class ImageCache {

    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

    private final LruCache<String, Bitmap> mMemoryCache;
    private final DiskLruCache mDiskCache;

    public ImageCache(Context context, String uniqueName) {
        // Sizes in KB
        mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // sizeOf must use the same unit as the maximum (KB); otherwise eviction would
                // happen at the wrong size.
                return bitmap.getByteCount() / 1024;
            }
        };
        mDiskCache = DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, uniqueName), DISK_CACHE_SIZE);
    }

    /** Keeps the bitmap in memory, and on disk when the disk cache has no file for the key yet. */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(key, bitmap);
        // Checking first also refreshes the use time of an existing file instead of rewriting it.
        if (mDiskCache != null && !mDiskCache.containsKey(key)) {
            mDiskCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
}
