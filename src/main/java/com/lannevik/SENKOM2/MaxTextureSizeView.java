package com.lannevik.SENKOM2;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * An empty view that records the maximum bitmap size of the canvas it is drawn on into ImageLoader.
 */
final class MaxTextureSizeView extends View {

    MaxTextureSizeView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ImageLoader.maxTextureWidth = canvas.getMaximumBitmapWidth();
        ImageLoader.maxTextureHeight = canvas.getMaximumBitmapHeight();
    }
}
