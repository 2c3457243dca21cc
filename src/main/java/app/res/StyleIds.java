/*
 * Local constant for the dialogStyle style resource id.
 */
package app.res;

import com.dy.capture.google.R;

public final class StyleIds {
    public static final int dialogStyle = R.style.dialogStyle;
}
