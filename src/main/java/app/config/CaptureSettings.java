package app.config;

/**
 * The gimbal model picked when the camera screen opens (DeviceFragment.connectToCamera from the
 * device name, or DeviceDialog by hand), and the static predicates the screens ask about it.
 * Predicates named after a model family look at {@link #quality}; the others are switches of
 * other product builds and are off in this one.
 */
public final class CaptureSettings {

    public enum CaptureQuality {
        NONE, CAPURE_1, CAPTURE_2, CAPTURE_PI, CAPTURE_5, CM8, CM9, CAPTURE_Q
    }

    /** The chosen model; NONE until a device is chosen. */
    public static CaptureQuality quality = CaptureQuality.NONE;

    private CaptureSettings() {
    }

    /** The simpler gimbals (Capture 1/2): guides skip the steps they have no control for. */
    public static boolean isSimpleMode() {
        return quality == CaptureQuality.CAPTURE_2 || quality == CaptureQuality.CAPURE_1;
    }

    public static boolean isBasicDevice() {
        return quality == CaptureQuality.CAPTURE_2;
    }

    public static boolean isCompactDevice() {
        return quality == CaptureQuality.CAPTURE_PI;
    }

    public static boolean isClassicDevice() {
        return quality == CaptureQuality.CM8;
    }

    public static boolean isLiteDevice() {
        return quality == CaptureQuality.CM9;
    }

    /** Capture 5: no hand mode while connected (as the CaptureQuality handlers do). */
    public static boolean isFeatureLocked() {
        return quality == CaptureQuality.CAPTURE_5;
    }

    public static boolean isPrimaryMode() {
        return quality == CaptureQuality.CAPTURE_5;
    }

    public static boolean isSecondaryMode() {
        return quality == CaptureQuality.CM8;
    }

    public static boolean isTertiaryMode() {
        return quality == CaptureQuality.CM9;
    }

    /** Capture Q is only ever chosen by hand, so the camera screen finds the gimbal itself. */
    public static boolean useBleScanner() {
        return quality == CaptureQuality.CAPTURE_Q;
    }

    public static boolean supportsTracking() {
        return quality != CaptureQuality.NONE;
    }

    // Switches of other product builds: off in this build.

    public static boolean supportsAiTracking() {
        return false;
    }

    public static boolean isKeyShutterDisabled() {
        return false;
    }

    public static boolean isGuideEnabled() {
        return false;
    }

    public static boolean isAlternateLayout() {
        return false;
    }

    public static boolean isGimbalBusy() {
        return false;
    }

    public static boolean isTrackingBusy() {
        return false;
    }

    public static boolean isSpecialTypeOne() {
        return false;
    }

    public static boolean isSpecialTypeTwo() {
        return false;
    }

    public static boolean isSpecialTypeThree() {
        return false;
    }

    public static boolean hidesGimbalControls() {
        return false;
    }

    public static boolean hasDebugPanel() {
        return false;
    }

    public static boolean hasGimbalPanel() {
        return false;
    }

    public static boolean hasStatusNotice() {
        return false;
    }

    public static boolean hasExtendedStatus() {
        return false;
    }

    public static boolean shouldSkipPanoTip() {
        return false;
    }

    public static boolean shouldHideDeviceTabs() {
        return false;
    }

    public static boolean isVariantB() {
        return false;
    }

    public static boolean isVariantC() {
        return false;
    }

    public static boolean isModeA() {
        return false;
    }

    public static boolean isModeB() {
        return false;
    }

    public static boolean isModeC() {
        return false;
    }

    public static boolean isModeD() {
        return false;
    }
}
