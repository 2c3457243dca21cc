/*
 * Receives the result of reconnecting a bonded remote after a remote scan found devices. On
 * failure, and only if the control dialog is not already added, it shows that dialog filled with
 * the scanned devices; success needs nothing further.
 */
package com.dy.capture.activity;

import app.ble.BleSettings;

import java.util.ArrayList;

final class RemoteConnectCallback
        implements BleSettings.ResultCallback {
    private final RemoteSearchCallback remoteSearchCallback;
    /**
     * Scanned devices as received, passed through to the dialog.
     */
    private final ArrayList devices;

    @Override
    public void onResult(boolean connected) {
        if (!connected && !remoteSearchCallback.controlFragment.isAdded()) {
            remoteSearchCallback.controlFragment.show(remoteSearchCallback.searchTask.activity.getSupportFragmentManager(), "");
            remoteSearchCallback.controlFragment.setDatas(devices);
        }
    }

    RemoteConnectCallback(RemoteSearchCallback remoteSearchCallback1, ArrayList arrayList) {
        remoteSearchCallback = remoteSearchCallback1;
        devices = arrayList;
    }
}
