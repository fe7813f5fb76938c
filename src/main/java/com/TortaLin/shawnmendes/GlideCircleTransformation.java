/*
 * Glide bitmap transformation that cuts the largest centred square out of the decoded picture and
 * paints only the circle inside it onto a square ARGB_8888 bitmap. The bitmap comes from Glide's
 * pool when one of that size is free. The source is drawn through a clamped shader, so no copy of
 * its pixels is made.
 */
package com.TortaLin.shawnmendes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops the picture to the largest centred circle; outside it stays transparent
 */
public class GlideCircleTransformation extends BitmapTransformation {

    public GlideCircleTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        // For a 60×40 source, size is 40, x is 10 and y is 0, so the square starts 10 pixels in
        // from the left.
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        // A pooled bitmap can still hold an earlier image, so clearing it is what keeps the
        // corners outside the circle transparent.
        result.eraseColor(0);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        Canvas canvas = new Canvas(result);
        // The shader samples the source in canvas coordinates, so shifting by the offset and
        // drawing around x+r, y+r puts the centre square's circle at the result's origin.
        canvas.translate(-x, -y);
        float r = size / 2f;
        canvas.drawCircle(x + r, y + r, r, paint);
        return result;
    }

    @Override
    public String getId() {
        return getClass().getName();
    }
}
