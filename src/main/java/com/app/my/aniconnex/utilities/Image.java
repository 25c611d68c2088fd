package com.app.my.aniconnex.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes drawable resources scaled down to about the size they are shown at.
 */
public class Image {

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Largest power of two that keeps both sides at least the requested size
        int inSampleSize = 1;
        while ((options.outHeight / (inSampleSize * 2)) >= reqHeight
                && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
