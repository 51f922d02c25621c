package com.lannevik.SENKOM2;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Sets large background images, scaled down by powers of two to fit the canvas's maximum texture
 * size. A size of 0 means it is not known yet, and the image is loaded at full size.
 */
final class ImageLoader {

    static int maxTextureWidth;
    static int maxTextureHeight;

    static void loadImage(ImageView view, Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        int sampleSize = 1;
        while ((maxTextureWidth > 0 && options.outWidth / sampleSize > maxTextureWidth)
                || (maxTextureHeight > 0 && options.outHeight / sampleSize > maxTextureHeight)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        view.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
    }
}
