/*
 * One step of the device search, posted by CameraControlActivity.startDeviceSearch every 12 s.
 * Without a gimbal connection, it starts a gimbal scan whose results go to CloudSearchCallback,
 * unless the device dialog is already added. With a gimbal connected and
 * DeviceState.instance.deviceKind equal to 1, it starts a remote scan handled by
 * RemoteSearchCallback, unless a remote is connected or the control dialog is added.
 */
package com.dy.capture.activity;

import android.util.Log;

import app.dialog.BleControlFragment;
import app.dialog.BleDialogFragment;

import app.settings.DeviceState;

import remote.BleManager;
import app.ble.BleSettings;

import gimbal.AppUtils;
import ble.gatt.CameraCommander;

/**
 * 搜索设备任务
 */
final class SearchTask
        implements Runnable {
    /**
     * Package-visible; the callbacks reach the activity through it.
     */
    final CameraControlActivity activity;

    SearchTask(CameraControlActivity cameraControlActivity) {
        activity = cameraControlActivity;
    }

    @Override
    public void run() {
        final BleDialogFragment connDeviceDialog = BleDialogFragment.getInstance();
        final BleControlFragment controlFragment = BleControlFragment.getInstance();

        // This branch always returns, so a remote is searched only once a gimbal is connected.
        if (!AppUtils.getInstance().isConnected()) {
            if (!connDeviceDialog.isAdded()) {
                // The callback is set before the scan starts, so the first results reach it.
                CameraCommander.getInstance().setDeviceListCallback(new CloudSearchCallback(this, connDeviceDialog));
                Log.d("jdoe", "开始搜索云台:");

                AppUtils.getInstance().startScan();
            }
            return;
        }
        if (DeviceState.instance.deviceKind != 1) return;
        if (BleManager.getInstance().isConnected()) return;

        if (controlFragment.isAdded()) return;
        BleSettings.getInstance().setDeviceListener(new RemoteSearchCallback(this, controlFragment));
        BleManager.getInstance().startScan();
        Log.d("jdoe", "开始搜索遥控器:");
    }
}
