package geometry;

/**
 * Brings an angle in degrees into 0..360, so callers can compare it with 90 and 270.
 */
public final class RotationUtils {

    private RotationUtils() {
    }

    public static float normalizeAngle(float degrees) {
        float angle = degrees % 360f;
        return angle < 0 ? angle + 360f : angle;
    }
}
