package app.util;

/**
 * EventBus event with a short text for the camera screen: burst progress ("1".."15") and tips.
 * CameraControlActivity shows message for two seconds.
 */
public class BurstProgressEvent {
    public final String message;

    public BurstProgressEvent(String message) {
        this.message = message;
    }
}
