/*
 * Gives ImageWorker subclasses a target size and a helper that decodes a file in two passes:
 * bounds first, then pixels at a reduced sample size. The one-size constructor uses that value for
 * both width and height. The context-only constructor passes the screen width as that size.
 */
package com.torrotor.mobile.scj.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker that decodes images sampled down to the requested width and height (by default
 * the screen width for both).
 */
public abstract class ImageResizer extends ImageWorker {

    protected int mImageWidth;
    protected int mImageHeight;

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        super(context);
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    public ImageResizer(Context context) {
        this(context, context.getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps it at least
     * reqWidth by reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight in options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        int inSampleSize = 1;
        // Example: a 4000 x 3000 image requested at 1000 x 750 passes the check at 2000 x 1500 and
        // again at 1000 x 750, then fails at 500 x 375, so inSampleSize ends at 4. Halving stops
        // as soon as either side would drop below the request.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }
}
