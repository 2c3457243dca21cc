/*
 * Handles remote scan updates for SearchTask and shares the 500 ms throttle with
 * CloudSearchCallback through the activity's lastSearchTime. When devices are found and template
 * mode is not paused, it stops the remote scan and first tries a bonded reconnect;
 * RemoteConnectCallback shows the device list only if that fails.
 */
package com.dy.capture.activity;

import android.util.Log;

import app.dialog.BleControlFragment;

import remote.BleManager;
import app.ble.BleSettings;

import java.util.ArrayList;

import ble.BleDevice;

final class RemoteSearchCallback
        implements BleSettings.ScanResultListener {
    /**
     * Package-visible so RemoteConnectCallback can reach the activity and the dialog.
     */
    final SearchTask searchTask;
    final BleControlFragment controlFragment;

    @Override
    public void onDevicesUpdated(final ArrayList<BleDevice> devices) {
        if (System.currentTimeMillis() - CameraControlActivity.getLastSearchTime(searchTask.activity) < 500) return;
        CameraControlActivity.setLastSearchTime(searchTask.activity, System.currentTimeMillis());

        Log.d("jdoe", "遥控器搜索到设备:" + devices.size());
        if (devices.size() > 0 && CameraControlActivity.isSearchAllowed(searchTask.activity)) {
            BleManager.getInstance().stopScan();
            BleSettings.getInstance().reconnectBonded(new RemoteConnectCallback(this, devices));
        }
    }

    RemoteSearchCallback(SearchTask searchTask1, BleControlFragment bleControlFragment) {
        searchTask = searchTask1;
        controlFragment = bleControlFragment;
    }
}
