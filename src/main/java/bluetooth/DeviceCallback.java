/*
 * Listener interface through which a single discovered Bluetooth device is delivered.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

public interface DeviceCallback {
    void onDeviceFound(BluetoothDevice device);
}
