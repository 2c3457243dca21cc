/*
 * Runs one LE scan at a time on the default adapter's scanner. startScan clears the device list,
 * sets scanning, starts the platform scan with leCallback and posts timeoutTask on the main-thread
 * handler. Each result whose device is not yet listed is added and reported to the callback.
 * stopScan, from the timeout or from a caller, cancels the pending timeout, stops the platform
 * scan, then reports a copy of the list and the end. init and setScanCallback should come before
 * startScan.
 */
package ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import bluetooth.ScanCallback;
import ble.gatt.CameraCommander;

/**
 * A timed LE scan reporting every device it sees (the camera screen's own search for a gimbal
 * named "Gimbal"): each new device as it appears, the whole list and the end when the timeout
 * stops the scan. A chosen device is connected through the gimbal link.
 */
public class BleScanner {
    public Context context;
    public ScanCallback callback;
    /**
     * Scan length in milliseconds; startScan reads it when it posts the timeout, so a change
     * applies to the next scan.
     */
    public int timeout = 10000;
    public boolean scanning;
    public final List<BluetoothDevice> devices = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (!devices.contains(device)) {
                devices.add(device);
                if (callback != null) {
                    callback.onDeviceAdded(device);
                }
            }
        }
    };

    public final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setScanCallback(ScanCallback callback) {
        this.callback = callback;
    }

    public void setScanTimeout(int timeout) {
        this.timeout = timeout;
    }

    public BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Null when there is no adapter or Bluetooth is off; startScan then does nothing.
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    @SuppressLint("MissingPermission")
    public void startScan() {
        BluetoothLeScanner scanner = scanner();
        // A start while a scan runs is ignored, so the running timeout and device list stay as
        // they are.
        if (scanner == null || scanning) {
            return;
        }
        devices.clear();
        scanning = true;
        scanner.startScan(leCallback);
        handler.postDelayed(timeoutTask, timeout);
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        // Removed before the scanning check so a manual stop leaves no timeout to fire later.
        handler.removeCallbacks(timeoutTask);
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(leCallback);
        }
        if (callback != null) {
            // A copy, so the next startScan clearing devices does not empty the list the callback
            // was given.
            callback.onDevicesFound(new ArrayList<>(devices));
            callback.onScanStopped();
        }
    }

    public boolean connect(BluetoothDevice device) {
        return CameraCommander.getInstance().connect(device.getAddress());
    }
}
