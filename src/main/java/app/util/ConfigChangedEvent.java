package app.util;

/**
 * Posted when the device is turned: the angle the UI is turned by, as a view rotation (0, 90, 180
 * or -90) and as an orientation (0, 90, 180 or 270).
 */
public class ConfigChangedEvent {
    public final int orientation;

    public ConfigChangedEvent(int orientation) {
        this.orientation = orientation;
    }

    public float getRotation() {
        return orientation > 180 ? orientation - 360 : orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
