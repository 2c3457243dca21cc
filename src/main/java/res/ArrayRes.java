/*
 * Holds ids of further array resources from the generated R class, each field named exactly like
 * its resource. Code reads the arrays through these fields, so renaming or deleting a resource
 * breaks compilation here rather than at its uses.
 */
package res;

import com.dy.capture.google.R;

public final class ArrayRes {
    public static final int cap_aspect_ratio = R.array.cap_aspect_ratio;
    public static final int cap_direction_mode = R.array.cap_direction_mode;
    public static final int cap_filter = R.array.cap_filter;
    public static final int cap_follow_mode = R.array.cap_follow_mode;
    public static final int cap_follow_smoothing = R.array.cap_follow_smoothing;
    public static final int cap_format = R.array.cap_format;
    public static final int cap_handtime = R.array.cap_handtime;
    public static final int cap_mode = R.array.cap_mode;
    public static final int cap_mode_light = R.array.cap_mode_light;
    public static final int cap_orientation_mode = R.array.cap_orientation_mode;
    public static final int cap_ratio = R.array.cap_ratio;
    public static final int capture_modes = R.array.capture_modes;
    public static final int capture_modes_alternate = R.array.capture_modes_alternate;
    public static final int capture_modes_alternate_video = R.array.capture_modes_alternate_video;
    public static final int capture_modes_video = R.array.capture_modes_video;
    public static final int format_items = R.array.format_items;
    /**
     * modeItems and mode_items are two distinct resources despite the near-identical names; each
     * field points to its own array.
     */
    public static final int modeItems = R.array.modeItems;
    public static final int mode_items = R.array.mode_items;
    public static final int primary_wheel_items = R.array.primary_wheel_items;
    public static final int rangeItems = R.array.rangeItems;
    public static final int secondary_wheel_items = R.array.secondary_wheel_items;
    public static final int specialModeItems = R.array.specialModeItems;
}
