/*
 * Reads and writes the camera screen's saved settings through PrefStore, with one static getter
 * and setter pair per key. Each call passes the Context, a fixed key string and, on reads, a
 * default argument. Most values are int indexes; mirror, camera sound and video stabilization are
 * booleans, and facing is a String. Two methods derive a value instead of reading a key directly:
 * getHandDurationSeconds maps the stored hand-duration index to seconds, and isAspectRatioZero
 * compares the stored aspect ratio with 0. The class holds no state of its own, and every call
 * goes through PrefStore.
 */
package app.camera;

import android.content.Context;

import prefs.PrefStore;

public class CameraPrefs {

    /**
     * The string values are the storage keys that both getter and setter use, so changing one
     * makes the pair use a new key, and values written under the old string are no longer read.
     */
    private static final String KEY_MIRROR = "front_mirror";
    private static final String KEY_BEAUTY_FILTER = "beauty_filter";
    private static final String KEY_FACING = "facing";
    private static final String KEY_GRID_MODE = "grid_mode";
    private static final String KEY_CAMERA_SOUND = "camera_sound";
    private static final String KEY_ASPECT_RATIO = "aspect_ratio";
    private static final String KEY_MANUAL_SHUTTER = "manual_shutter";
    private static final String KEY_MANUAL_ISO = "manual_iso";

    /**
     * Hand duration holds an index, not a time; getHandDurationSeconds turns it into seconds.
     */
    private static final String KEY_HAND_DURATION = "hand_duration";
    private static final String KEY_TIME_COUNT = "time_count";
    private static final String KEY_CONTROL_TIME = "control_time";

    private static final String KEY_PANO_MODE = "pano_mode";
    private static final String KEY_TIMELAPSE_MODE = "timelapse_mode";
    private static final String KEY_PANO_QUALITY = "pano_quality";

    private static final String KEY_VIDEO_RESOLUTION = "video_resolution";
    private static final String KEY_VIDEO_STABILIZATION = "video_stabilization";
    
    private static final String KEY_TRACKING_POSITION = "tracking_position";


    public static boolean isMirror(Context context) {
        return PrefStore.getBoolean(context, KEY_MIRROR, false);
    }

    public static void setMirror(Context context, boolean isMirror) {
        PrefStore.putBoolean(context, KEY_MIRROR, isMirror);
    }

    public static int getBeautyFilter(Context context) {
        return PrefStore.getInt(context, KEY_BEAUTY_FILTER, 0);
    }
    public static void setBeautyFilter(Context context, int beautyFilter) {
        PrefStore.putInt(context, KEY_BEAUTY_FILTER, beautyFilter);
    }

    public static int getAspectRatio(Context context) {
        // The default argument here is 1, so when PrefStore returns the default, isAspectRatioZero
        // is false.
        return PrefStore.getInt(context, KEY_ASPECT_RATIO, 1);
    }

    /**
     * Manual shutter and ISO hold indexes with defaults 10 and 4, and the setters pass any int
     * through unchecked.
     */
    public static int getManualShutter(Context context) {
        return PrefStore.getInt(context, KEY_MANUAL_SHUTTER, 10);
    }
    public static void setManualShutter(Context context, int shutter) {
        PrefStore.putInt(context, KEY_MANUAL_SHUTTER, shutter);
    }

    public static int getManualIso(Context context) {
        return PrefStore.getInt(context, KEY_MANUAL_ISO, 4);
    }
    public static void setManualIso(Context context, int iso) {
        PrefStore.putInt(context, KEY_MANUAL_ISO, iso);
    }

    public static void setAspectRatio(Context context, int aspect) {
        PrefStore.putInt(context, KEY_ASPECT_RATIO, aspect);
    }

    /**
     * Facing is kept as a String with default "0", unlike the int-valued keys, so callers pass and
     * get back text rather than a number.
     */
    public static String getFacing(Context context) {
        return PrefStore.getString(context, KEY_FACING, "0");
    }
    public static void setFacing(Context context, String mFacing) {
        PrefStore.putString(context, KEY_FACING, mFacing);
    }

    public static int getGridMode(Context context) {
        return PrefStore.getInt(context, KEY_GRID_MODE, 0);
    }
    public static void setGridMode(Context context, int mode) {
        PrefStore.putInt(context, KEY_GRID_MODE, mode);
    }

    public static boolean isCameraSound(Context context) {
        // Camera sound is the only boolean read here with a default argument of true; mirror and
        // stabilization default to false.
        return PrefStore.getBoolean(context, KEY_CAMERA_SOUND, true);
    }
    public static void setCameraSound(Context context, boolean on) {
        PrefStore.putBoolean(context, KEY_CAMERA_SOUND, on);
    }

    public static int getHandDuration(Context context) {
        return PrefStore.getInt(context, KEY_HAND_DURATION, 0);
    }
    public static void setHandDuration(Context context, int handDuration) {
        PrefStore.putInt(context, KEY_HAND_DURATION, handDuration);
    }

    public static int getTimeCount(Context context) {
        return PrefStore.getInt(context, KEY_TIME_COUNT, 0);
    }
    public static void setTimeCount(Context context, int seconds) {
        PrefStore.putInt(context, KEY_TIME_COUNT, seconds);
    }

    public static int getControlTime(Context context) {
        return PrefStore.getInt(context, KEY_CONTROL_TIME, 0);
    }
    public static void setControlTime(Context context, int seconds) {
        PrefStore.putInt(context, KEY_CONTROL_TIME, seconds);
    }

    /**
     * Index 0, which is getHandDuration's default, and any value outside 1 to 7 fall through the
     * switch to 0.25 seconds. For example, setHandDuration(ctx, 4) makes this return 5f, and
     * setHandDuration(ctx, 9) makes it return 0.25f.
     */
    public static float getHandDurationSeconds(Context context) {
        switch (getHandDuration(context)) {
            case 1:
                return 0.5f;
            case 2:
                return 1f;
            case 3:
                return 3f;
            case 4:
                return 5f;
            case 5:
                return 10f;
            case 6:
                return 20f;
            case 7:
                return 30f;
        }
        return 0.25f;
    }

    public static int getPanoMode(Context context) {
        // The default argument is 4, unlike the 0 used by the timelapse and pano quality keys.
        return PrefStore.getInt(context, KEY_PANO_MODE, 4);
    }
    public static void setPanoMode(Context context, int i) {
        PrefStore.putInt(context, KEY_PANO_MODE, i);
    }

    public static int getTimelapseMode(Context context) {
        return PrefStore.getInt(context, KEY_TIMELAPSE_MODE, 0);
    }
    public static void setTimelapseMode(Context context, int i) {
        PrefStore.putInt(context, KEY_TIMELAPSE_MODE, i);
    }

    public static int getPanoQuality(Context context) {
        return PrefStore.getInt(context, KEY_PANO_QUALITY, 0);
    }
    public static void setPanoQuality(Context context, int i) {
        PrefStore.putInt(context, KEY_PANO_QUALITY, i);
    }

    /**
     * Reads through getAspectRatio, so it shares that default of 1 and is false unless 0 was
     * stored.
     */
    public static boolean isAspectRatioZero(Context context) {
        return getAspectRatio(context) == 0;
    }

    public static int getVideoResolution(Context context) {
        return PrefStore.getInt(context,KEY_VIDEO_RESOLUTION,2);
    }
    public static void setVideoResolution(Context context, int i) {
        PrefStore.putInt(context, KEY_VIDEO_RESOLUTION, i);
    }

    public static boolean isVideoStabilization(Context context) {
        return PrefStore.getBoolean(context,KEY_VIDEO_STABILIZATION, false);
    }
    public static void setVideoStabilization(Context context, boolean enabled) {
        PrefStore.putBoolean(context, KEY_VIDEO_STABILIZATION, enabled);
    }
    
    // Tracking position methods
    public static int getTrackingPosition(Context context) {
        return PrefStore.getInt(context, KEY_TRACKING_POSITION, 0);
    }
    
    public static void setTrackingPosition(Context context, int position) {
        PrefStore.putInt(context, KEY_TRACKING_POSITION, position);
    }
}
