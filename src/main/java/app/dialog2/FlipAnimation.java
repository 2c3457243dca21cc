/*
 * Flips a view in 3D by rotating it around the Y axis while moving it along the camera's Z axis.
 * Each frame interpolates the angle between fromDegrees and toDegrees and sets the Z offset from
 * depth. It then copies the camera matrix into the transformation, divides its perspective term by
 * zoom, and moves the pivot to (centerX, centerY). initialize must run before the first frame,
 * because it creates the Camera that applyTransformation uses.
 */
package app.dialog2;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    public final float fromDegrees;
    public final float toDegrees;
    public final float centerX;
    public final float centerY;
    public final float depth;
    public final float zoom;
    public final boolean flipIn;
    public Camera camera;

    public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depth, float zoom, boolean flipIn) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = depth;
        this.zoom = zoom;
        this.flipIn = flipIn;
    }


    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation of the angle: for example, from 0 to 90 at interpolatedTime 0.5
        // gives 45 degrees.
        final float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;
        final Matrix matrix = t.getMatrix();

        // save and restore keep each frame's translate and rotate from piling onto the previous
        // frame's camera state.
        camera.save();
        if (flipIn) {
            // When flipping in, the Z offset grows from 0 to depth; otherwise it shrinks from
            // depth to 0.
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Scale the perspective component of the matrix
        final float[] mValues = new float[9];
        matrix.getValues(mValues);
        // Index 6 is the first perspective entry, so zoom 2 halves the perspective distortion.
        mValues[6] = mValues[6] / zoom;
        matrix.setValues(mValues);

        // Together with postTranslate, this makes the rotation happen around (centerX, centerY)
        // instead of the view's origin.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

}
