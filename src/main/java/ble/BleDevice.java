package ble;

import ble.gatt.CameraCommander.BleConnectionState;

/**
 * One device found by a scan, for the gimbal list (CameraCommander) and the remote list
 * (BleSettings). Two entries are the same device when their addresses match; lists sort with the
 * strongest signal first, so bonded links listed with rssi 0 come on top.
 */
public class BleDevice implements Comparable<BleDevice> {
    public String address;
    public String name;
    public int rssi;
    public boolean bonded;
    /**
     * Set when the manufacturer data marks the device (a preferred gimbal, a remote's control
     * board).
     */
    public boolean preferred;
    public BleConnectionState state;

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && address != null && address.equals(((BleDevice) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }

    @Override
    public int compareTo(BleDevice other) {
        return Integer.compare(other.rssi, rssi);
    }
}
