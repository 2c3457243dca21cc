/*
 * Glide bitmap transformation that center-crops an image to the target size, then draws it into a
 * same-size bitmap with rounded corners of a pixel radius and leaves the corners transparent.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.security.MessageDigest;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class RoundedCornersTransformation extends BitmapTransformation {


    // 圆角半径是静态字段，由所有实例共享
    public static float radius;

    /**
     * Per-instance radius used by transform. The static radius is overwritten by each construction
     * and is only read by the two-argument roundCorners.
     */
    private final float cornerRadius;

    public RoundedCornersTransformation(int radiusDP){
        radius = radiusDP;
        cornerRadius = radiusDP;
    }


    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth,int outHeight) {
        Bitmap bitmap = TransformationUtils.centerCrop(pool,toTransform,outWidth,outHeight);
        Bitmap roundedBitmap = roundCorners(pool,bitmap,cornerRadius);

        if(roundedBitmap == null){
            return bitmap;
        }else{
            return roundedBitmap;
        }
    }
    /**
     * Uses the static radius, that is, the value set by the most recently constructed instance.
     */
    public static Bitmap roundCorners(BitmapPool pool, Bitmap source) {
        return roundCorners(pool, source, radius);
    }

    private static Bitmap roundCorners(BitmapPool pool, Bitmap source, float radius) {
        if (source == null) return null;
        // ARGB_4444 keeps an alpha channel so pixels outside the rounded rectangle stay
        // transparent; a pooled bitmap of the same size is reused when one is available.
        Bitmap roundedImage =   pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_4444);
        if ( roundedImage == null){
            roundedImage = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Bitmap.Config.ARGB_4444);
        }
        Canvas canvas = new Canvas(roundedImage);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0, 0, source.getWidth(), source.getHeight());
        // The shader paints source pixels only inside the shape: a 200×200 source with radius 20
        // loses a 20-pixel quarter-circle at each corner.
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return roundedImage;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }
}
