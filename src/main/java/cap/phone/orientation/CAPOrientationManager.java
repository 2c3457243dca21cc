package cap.phone.orientation;

/**
 * The cap.* camera UI's current screen orientation in degrees (0, 90, 180 or 270).
 */
public class CAPOrientationManager {

    private static final CAPOrientationManager INSTANCE = new CAPOrientationManager();

    /**
     * Written by whoever follows the device rotation for that UI.
     */
    public volatile int orientation;

    public static CAPOrientationManager getInstance() {
        return INSTANCE;
    }

    public int getOrientation() {
        return orientation;
    }
}
