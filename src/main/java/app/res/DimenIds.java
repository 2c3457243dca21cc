/*
 * Local constant for the dialogSize dimension resource id.
 */
package app.res;

import com.dy.capture.google.R;

public final class DimenIds {
    public static final int dialogSize = R.dimen.dialogSize;
}
