/*
 * Glide transformation that paints the source bitmap through a shader onto a square ARGB_8888
 * bitmap. The square's side is the shorter side of the source, and only an inscribed circle is
 * painted. A pooled bitmap is reused when one is available. getId supplies the key Glide uses to
 * tell this transformation's results apart in its cache.
 */
package net.norvito.waple;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation: the centre square of the image, cut to a circle.
 */
public class CropCircleTransform extends BitmapTransformation {
    public CropCircleTransform(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            // The pool returns null when it has no bitmap of that size, so a new one is made.
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        // CLAMP would repeat edge pixels, but the circle always lies inside the source after the
        // shift, so none show.
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Moves the source so its centre lands on the square's centre; e.g. a 200x100 image gives
        // size 100 and a shift of (-50, 0), cutting 50 pixels off each side.
        matrix.setTranslate((size - toTransform.getWidth()) / 2f, (size - toTransform.getHeight()) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    @Override
    public String getId() {
        return "CropCircleTransform";
    }
}
