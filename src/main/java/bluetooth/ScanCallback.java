/*
 * Listener for scan events: one added device, a list of found devices, and the end of the scan.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface ScanCallback {
    void onDeviceAdded(BluetoothDevice device);
    void onDevicesFound(List<BluetoothDevice> devices);
    void onScanStopped();
}
