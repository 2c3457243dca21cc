/*
 * Gives dimension resource ids from R local constant names. Each field holds the value of the
 * R.dimen field of the same name, so the resources hold pixel sizes, margins and radii, not these
 * ints.
 */
package app.res;

import com.dy.capture.google.R;

public final class DimenRes {
    /**
     * Three separate dimension resources: a plain bottom margin, plus one each for landscape and
     * portrait.
     */
    public static final int ROLL_BOTTOM_MARGIN = R.dimen.ROLL_BOTTOM_MARGIN;
    public static final int ROLL_BOTTOM_MARGIN_LANDSCAPE = R.dimen.ROLL_BOTTOM_MARGIN_LANDSCAPE;
    public static final int ROLL_BOTTOM_MARGIN_PORTRAIT = R.dimen.ROLL_BOTTOM_MARGIN_PORTRAIT;
    public static final int ROLL_LEFT_MARGIN = R.dimen.ROLL_LEFT_MARGIN;
    public static final int active_text_size = R.dimen.active_text_size;
    public static final int bottomMargin = R.dimen.bottomMargin;
    public static final int corner_length = R.dimen.corner_length;
    public static final int defaultWidth = R.dimen.defaultWidth;
    public static final int idle_text_size = R.dimen.idle_text_size;
    public static final int leftMargin = R.dimen.leftMargin;
    public static final int margin = R.dimen.margin;
    public static final int minCorner = R.dimen.minCorner;
    public static final int minWidth = R.dimen.minWidth;
    public static final int padding = R.dimen.padding;
    public static final int panelHeight = R.dimen.panelHeight;
    public static final int settingPanelHeight = R.dimen.settingPanelHeight;
    public static final int settingPanelWidth = R.dimen.settingPanelWidth;
    public static final int settings_margin_start = R.dimen.settings_margin_start;
    /**
     * strokeWidth and stroke_width name two different R.dimen fields, so they can hold different
     * sizes.
     */
    public static final int strokeWidth = R.dimen.strokeWidth;
    public static final int stroke_width = R.dimen.stroke_width;
    public static final int text_offset = R.dimen.text_offset;
    public static final int thumb_radius = R.dimen.thumb_radius;
    public static final int tick_radius = R.dimen.tick_radius;
    public static final int tick_spacing = R.dimen.tick_spacing;
    /**
     * Two separate minimum toast sizes, one of them named for use with an icon.
     */
    public static final int toast_min_size = R.dimen.toast_min_size;
    public static final int toast_min_size_icon = R.dimen.toast_min_size_icon;
}
