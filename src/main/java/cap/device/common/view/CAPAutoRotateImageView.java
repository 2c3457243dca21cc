/*
 * Rotates the displayed bitmap by 90 degrees in portrait. Each rotate call builds a new bitmap
 * from whatever drawable is showing, so turns add up: a portrait configuration change after a
 * portrait updateRotation leaves the image 180 degrees from its source. setImageResource starts
 * again from a fresh bitmap and reapplies the turn.
 */
package cap.device.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CAPAutoRotateImageView extends ImageView {

    public Matrix matrix = new Matrix();

    public CAPAutoRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() != null) {
            updateRotation();
        }
    }

    /**
     * Outside portrait it turns the current bitmap back by 90 degrees, and rotate(0) then copies
     * it unchanged.
     */
    public final void rotateForOrientation(int orientation) {
        int degree = 0;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            degree = 90;
        } else {
            rotate(-90);
        }
        rotate(degree);
    }

    public final void updateRotation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rotate(90);
        } else {
            rotate(0);
        }
    }

    public final void rotate(int degree) {
        // The drawable must be a BitmapDrawable; any other kind fails this cast.
        Bitmap bmp = ((BitmapDrawable) getDrawable()).getBitmap();
        matrix.setRotate(degree);
        Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        setImageBitmap(newBmp);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        rotateForOrientation(newConfig.orientation);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateRotation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
