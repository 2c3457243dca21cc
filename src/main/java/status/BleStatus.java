package status;

/** Gimbal link as the camera screen's status icon shows it. */
public enum BleStatus {
    CONNECTED,
    NOTCONNECTED
}
