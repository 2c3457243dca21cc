package mode;

/**
 * Asks the preview to switch to a mode ("TYPE_GYRO" gimbal calibration, "TYPE_HELP" help).
 */
public class ModeSwitchEvent {
    public final String type;
    public final Object extra;

    public ModeSwitchEvent(String type, Object extra) {
        this.type = type;
        this.extra = extra;
    }
}
