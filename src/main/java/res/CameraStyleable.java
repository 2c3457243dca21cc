/*
 * Exposes the CameraView attribute set and the indexes of three of its attributes, for reading
 * view attributes with obtainStyledAttributes.
 */
package res;

import com.dy.capture.google.R;

public final class CameraStyleable {
    public static final int[] CameraView = R.styleable.CameraView;
    public static final int CameraView_adjustViewBounds = R.styleable.CameraView_android_adjustViewBounds;
    public static final int CameraView_flash = R.styleable.CameraView_flash;
    public static final int CameraView_zoom = R.styleable.CameraView_zoom;
}
