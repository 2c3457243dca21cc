/*
 * Receives gimbal scan results from CameraCommander on behalf of SearchTask. Results are throttled
 * to one per 500 ms through the activity's shared lastSearchTime. A non-empty list, when template
 * mode is not paused, stops the gimbal scan and shows the device list dialog, unless that dialog
 * is already added.
 */
package com.dy.capture.activity;

import android.util.Log;

import app.dialog.BleDialogFragment;

import java.util.ArrayList;

import gimbal.AppUtils;
import ble.BleDevice;
import ble.gatt.CameraCommander;

final class CloudSearchCallback
        implements CameraCommander.DeviceListCallback {
    private final SearchTask searchTask;
    private final BleDialogFragment dialog;

    @Override
    public void onDevicesFound(ArrayList<BleDevice> devices) {
        Log.d("jdoe", "" + devices.size());
        // E.g. results at 1000 ms and 1300 ms: the second is dropped. The timestamp advances even
        // for an empty list.
        if (System.currentTimeMillis() - CameraControlActivity.getLastSearchTime(searchTask.activity) < 500) return;
        CameraControlActivity.setLastSearchTime(searchTask.activity, System.currentTimeMillis());

        if (devices.size() > 0 && CameraControlActivity.isSearchAllowed(searchTask.activity)) {
            AppUtils.getInstance().stopScan();
            // Keeps the dialog from being added twice when results arrive while it is open.
            if (!dialog.isAdded()) {
                dialog.setDatas(devices);
                dialog.show(searchTask.activity.getSupportFragmentManager(), "");
            }
        }
    }

    CloudSearchCallback(SearchTask searchTask1, BleDialogFragment bleDialogFragment) {
        searchTask = searchTask1;
        dialog = bleDialogFragment;
    }
}
