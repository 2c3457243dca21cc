/*
 * Local name for the grid border drawable's resource id.
 */
package app.res;

import com.dy.capture.google.R;

public final class AttrGroup {
    public static final int BORDER_DRAWABLE = R.drawable.grid_border;
}
