package app.settings;

/**
 * What the gimbal last reported about itself: its kind, the firmware levels of its parts, its
 * settings and the BLE module revision. One instance, filled from the gimbal's state report (see
 * PacketBuilder) and posted on EventBus after each report.
 */
public class DeviceState {
    public static final DeviceState instance = new DeviceState();

    public int deviceKind;
    /**
     * Firmware levels of the gimbal's parts 1 to 4.
     */
    public int part1Level;
    public int part2Level;
    public int part3Level;
    public int part4Level;
    /**
     * Part ids of the boards behind levels 1 and 4 (for example 'Q' or 'U' for a board variant).
     */
    public byte part1Id;
    public byte part4Id;
    public boolean ready;
    public int followMode;
    public int channel;
    public int goMode;
    public int fpvMode;
    public String statusText;
    /**
     * BLE module firmware revision (a date such as 230414), from the firmware-revision query.
     */
    public int revision;
    public final Params params = new Params();
    public final Status status = new Status();

    public static DeviceState getInstance() {
        return instance;
    }

    public static class Params {
        public byte zoomSpeed;
        /**
         * 0 is lens zoom, 1 is crop zoom.
         */
        public int zoomMode;
        public byte offset;
        public boolean inverted;
        public byte gain;
    }

    public static class Status {
        public boolean followOff;
        public boolean follow4s;
        public int pitchSmoothing;
    }
}
