/*
 * Gives the color resource ids of the generated R class of com.dy.capture.google as constants
 * under the res package, each field holding the same int as its R.color entry.
 */
package res;

import com.dy.capture.google.R;

public final class ColorRes {
    public static final int face_filter_off_text = R.color.face_filter_off_text;
    public static final int face_filter_on_text = R.color.face_filter_on_text;
    public static final int panel_background = R.color.panel_background;
    public static final int settings_panel_background = R.color.settings_panel_background;
    public static final int wheel_text = R.color.wheel_text;
    public static final int wheel_text_color = R.color.wheel_text_color;
}
