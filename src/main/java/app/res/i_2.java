package app.res;

import com.dy.capture.google.R;

/**
 * Titles of the camera settings rows (attrs.AttributeArrays.frameAttrs).
 */
public final class i_2 {
    public static final int A = R.string.cameraSetTitle1;
    public static final int T = R.string.cameraSetTitle2;
    public static final int W = R.string.cameraSetTitle3;
    public static final int B = R.string.cameraSetTitle4;
    public static final int x = R.string.cameraSetTitle5;
    public static final int y = R.string.cameraSetTitle6;
    public static final int z = R.string.cameraSetTitle7;
    public static final int t = R.string.cameraSetTitle8;
}
