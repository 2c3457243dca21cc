/*
 * Keeps a receiver for bond-state broadcasts from init until release. Every broadcast that carries
 * a device, whatever its new state, goes to the callback's onDeviceFound, so the result of
 * createBond arrives there rather than as a return value. release unregisters once and clears the
 * context, so a repeated release, or one before init, does nothing.
 */
package bond;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.Set;

import bluetooth.DeviceCallback;

/**
 * Bonding for the gimbal link: the bonded devices, bond requests, and a bond-state receiver that
 * hands each changed device to the callback.
 */
public class DeviceBondHelper {
    public Context context;
    public DeviceCallback callback;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A broadcast that arrives before setCallback is dropped.
            if (device != null && callback != null) {
                callback.onDeviceFound(device);
            }
        }
    };

    public void init(Context context) {
        this.context = context;
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    public void setCallback(DeviceCallback callback) {
        this.callback = callback;
    }

    @SuppressLint("MissingPermission")
    public Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        // There is no adapter on devices without Bluetooth; callers then get an empty set, never
        // null.
        return devices == null ? Collections.<BluetoothDevice>emptySet() : devices;
    }

    @SuppressLint("MissingPermission")
    public void createBond(BluetoothDevice device) {
        device.createBond();
    }

    public void release() {
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
    }
}
