/*
 * Local constants for three color resource ids from R.
 */
package app.res;

import com.dy.capture.google.R;

public final class ColorResources {
    public static final int GRID_LINE = R.color.GRID_LINE;
    public static final int shadowColor = R.color.shadowColor;
    public static final int tipText = R.color.tipText;
}
