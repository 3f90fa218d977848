/*
 * loadImage first looks in the memory cache under the md5 key. On a miss it records that key as
 * pending for the view, shows the loading bitmap and runs an AsyncTask on the thread pool. The
 * background step calls the subclass's processBitmap, or download when refresh is set, and may
 * round the corners. onPostExecute then caches the result on the main thread and sets it only if
 * the view still waits for that key. Because md5 is both the cache key and the pending marker,
 * different images need different md5 values.
 */
package com.torrotor.mobile.scj.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.WeakHashMap;

/**
 * Loads the bitmap for a data string (a URL) into an ImageView: from the memory cache at once,
 * otherwise the loading image is shown while a background task makes the bitmap, which is set on
 * the main thread unless the view was given another image since.
 */
public abstract class ImageWorker {

    protected Context mContext;
    /**
     * Null until a setLoadingImage call succeeds, so until then a cache miss clears the view while
     * it loads.
     */
    private Bitmap mLoadingBitmap;
    private final ImageCache mImageCache;
    // The name each view is waiting for; a finished task only sets its bitmap if it still matches.
    private final WeakHashMap<ImageView, String> mPending = new WeakHashMap<ImageView, String>();

    protected ImageWorker(Context context) {
        mContext = context;
        // Every worker writes to the same temp directory on disk, but each gets its own memory
        // cache.
        mImageCache = new ImageCache(context, "temp");
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    /** The loading image is the file at path, if it decodes. */
    public void setLoadingImage(String path) {
        mLoadingBitmap = BitmapFactory.decodeFile(path);
    }

    public void loadImage(String data, String md5, ImageView imageView) {
        loadImage(data, md5, imageView, 0, false);
    }

    /** The bitmap gets round corners of corner dp; a corner of half the side or more makes a circle. */
    public void loadImage(String data, String md5, ImageView imageView, int corner) {
        loadImage(data, md5, imageView, corner, false);
    }

    /** With refresh true the caches are skipped and the image is downloaded again. */
    public void loadImage(String data, String md5, ImageView imageView, boolean refresh) {
        loadImage(data, md5, imageView, 0, refresh);
    }

    private void loadImage(final String data, final String md5, final ImageView imageView,
            int corner, final boolean refresh) {
        Bitmap bitmap = refresh ? null : mImageCache.getBitmapFromMemCache(md5);
        if (bitmap != null) {
            // Clearing the pending key stops an older task still running for this view from
            // replacing this image when it finishes.
            mPending.remove(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        mPending.put(imageView, md5);
        imageView.setImageBitmap(mLoadingBitmap);
        // Example: corner 8 on a density 2.0 screen gives 16 px; corner 0 gives 0, so the
        // background step skips rounding.
        final float roundPx = corner * mContext.getResources().getDisplayMetrics().density;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap b = refresh ? download(mContext, data, md5) : processBitmap(data, md5);
                if (b != null && roundPx > 0) {
                    b = cropToRoundCorner(b, roundPx);
                }
                return b;
            }

            @Override
            protected void onPostExecute(Bitmap b) {
                // The result is cached even when the view has moved on. Because the stored bitmap
                // is the rounded one, a later load of the same md5 gets this rounded copy from
                // memory whatever corner it asks for.
                mImageCache.addBitmapToCache(md5, b);
                // A view that was handed another md5 in the meantime fails this check, so a late
                // result cannot overwrite the newer request.
                if (md5.equals(mPending.get(imageView))) {
                    mPending.remove(imageView);
                    if (b != null) {
                        imageView.setImageBitmap(b);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Makes the bitmap for data, using the cached copy named md5 when there is one. */
    protected abstract Bitmap processBitmap(String data, String md5);

    /** Downloads data afresh into the cache as md5 and returns its bitmap. */
    protected abstract Bitmap download(Context context, String data, String md5);

    /** A copy of bitmap with corners rounded by roundPx pixels. */
    public static Bitmap cropToRoundCorner(Bitmap bitmap, float roundPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rounded rectangle is drawn first as a mask. SRC_IN then keeps only the bitmap pixels
        // inside it, which leaves the corners transparent in the ARGB_8888 output.
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /** The bitmap scaled to size by size and cut to a circle. */
    public static Bitmap createCircleImage(Bitmap source, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect with a square destination stretches the whole image to size x size,
        // so non-square sources are squeezed rather than cropped before the circle mask applies.
        canvas.drawBitmap(source, null, new Rect(0, 0, size, size), paint);
        return output;
    }
}
