/*
 * Gives the CameraView style id of the generated R class as a constant.
 */
package res;

import com.dy.capture.google.R;

public final class DefaultStyles {
    public static final int CameraView = R.style.CameraView;
}
