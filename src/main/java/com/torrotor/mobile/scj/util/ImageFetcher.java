/*
 * Fetches images from URLs into an md5-keyed disk cache and decodes them scaled to mImageWidth and
 * mImageHeight through ImageResizer. processBitmap goes through downloadBitmap, which returns an
 * already-cached file without using the network. download always refetches over the same path and
 * then decodes the result. Both open the cache in the "temp" directory on every call. When the
 * cache cannot be opened, both fall back to an md5.png file under the DataUtils cache directory.
 */
package com.torrotor.mobile.scj.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.torrotor.mobile.scj.utils.DataUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFetcher extends ImageResizer {

    private static final String TAG = "ImageFetcher";
    /**
     * Used both as the DiskLruCache directory name and in the fallback path.
     */
    public static final String HTTP_CACHE_DIR = "temp";
    /**
     * 10 × 1024 × 1024 = 10485760 bytes, passed to openCache as the size limit.
     */
    public static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
    }

    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    public ImageFetcher(Context context) {
        super(context);
    }

    private void init(Context context) {

    }

    @Override
    protected Bitmap processBitmap(String data, String md5) {
        // Returns null when no file could be obtained, so the caller gets no bitmap.
        final File f = downloadBitmap(mContext, data, md5);
        if (f != null) {
            return decodeSampledBitmapFromFile(f.toString(), mImageWidth, mImageHeight);
        }

        return null;
    }

    /**
     * Static, so it can be called without a fetcher instance. It returns the cached file, a
     * freshly downloaded file, or null if any exception occurs.
     */
    public static File downloadBitmap(Context context, String data, String md5) {
        final DiskLruCache diskCache = DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
        File cacheFile = null;
        if (diskCache != null) {
            String path = diskCache.createFilePath(md5);
            cacheFile = new File(path);
            // A cache hit returns before any connection is made, and it returns the same path a
            // download would write to.
            if (diskCache.containsKey(md5)) {
                return cacheFile;
            }
        } else {
            // For md5 "abc" this gives the cache directory followed by "temp/abc.png". No
            // separator is inserted after the directory string, so that string must already end in
            // one.
            cacheFile = new File(DataUtils.getCacheDirectory(context) + HTTP_CACHE_DIR + File.separator + md5 + ".png");
        }

        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;

        try {
            final URL url = new URL(data);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Copies byte by byte, so the 8 KB buffers on both streams keep most reads and writes
            // in memory.
            final InputStream in = new BufferedInputStream(urlConnection.getInputStream(),
                    8 * 1024);
            out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8 * 1024);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return cacheFile;
        } catch (final Exception e) {
            Log.e(TAG, "Error in downloadBitmap - " + e);
            // out is set only after the file has been opened, so the partial file is deleted only
            // if this call created it.
            if (out != null) {
                cacheFile.delete();
            }
        } finally {
            // Runs on every path, including the return above, so the returned file is flushed and
            // closed before the caller reads it.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    Log.e(TAG, "Error in downloadBitmap - " + e);
                }
            }
        }
        return null;
    }

    @Override
    protected Bitmap download(Context context, String data, String md5) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;

        final DiskLruCache diskCache = DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
        // The same path choice as in downloadBitmap, written as one conditional.
        final String path = diskCache != null ? diskCache.createFilePath(md5)
                : DataUtils.getCacheDirectory(context) + HTTP_CACHE_DIR + File.separator + md5 + ".png";
        final File cacheFile = new File(path);
        try {
            final URL url = new URL(data);
            urlConnection = (HttpURLConnection) url.openConnection();
            final InputStream in = new BufferedInputStream(urlConnection.getInputStream(),
                    8 * 1024);
            out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8 * 1024);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
        } catch (final Exception e) {
            Log.e(TAG, "Error in downloadBitmap - " + e);
            if (out != null) {
                cacheFile.delete();
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    Log.e(TAG, "Error in downloadBitmap - " + e);
                    // Deleting here means a file whose buffered bytes failed to flush is not
                    // decoded below.
                    cacheFile.delete();
                }
            }
        }

        // Decode the file if the download completed
        if (cacheFile.exists()) {
            // Reached whenever a file exists at the path. This includes an older file left in
            // place if the connection failed before the output stream was opened.
            return decodeSampledBitmapFromFile(cacheFile.getAbsolutePath(), mImageWidth, mImageHeight);
        }

        return null;
    }

}
