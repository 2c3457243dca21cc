package app.util;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ble.gatt.CameraCommander;

/**
 * Whether the camera screen is linked to a gimbal: set when the gimbal connects while the screen
 * is attached, cleared by unlink(). alternateMode marks the gimbal's alternate mode list.
 */
public class DeviceFlags {
    public static boolean linked;
    public static boolean alternateMode;
    public void attach(Activity activity) {
        linked = gimbal.AppUtils.getInstance().isConnected();
        EventBus.getDefault().register(this);
    }

    public void detach() {
        EventBus.getDefault().unregister(this);
    }

    public void unlink() {
        linked = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionState(CameraCommander.BleConnectionState state) {
        if (state == CameraCommander.BleConnectionState.BLE_DEVICE_CONNECTED) linked = true;
    }
}
