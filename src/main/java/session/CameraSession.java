package session;

/**
 * Set once the devices tab has sent the user on to a camera screen.
 */
public class CameraSession {
    public static boolean cameraLaunched;
}
