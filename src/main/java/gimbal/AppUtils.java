/*
 * Keeps one AppUtils per application context; setup creates it and also hands that context to
 * CameraCommander. start then registers this object as the commander's GATT listener and, only if
 * that succeeds, registers a receiver for adapter on/off broadcasts. Connection changes are posted
 * on EventBus as ConnectState, and notified characteristic values go to PacketBuilder.parse. Most
 * other methods forward to the CameraCommander singleton. getInstance returns null until setup or
 * start has run.
 */
package gimbal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.greenrobot.eventbus.EventBus;

import app.conn.ConnectState;
import app.settings.PacketBuilder;
import ble.gatt.CameraCommander;

/**
 * The app's handle on the gimbal link (CameraCommander): it binds the link to the app, listens
 * to it (connection changes as ConnectState, notifications through PacketBuilder.parse) and posts
 * the adapter's on/off switches as BluetoothState.
 */
public class AppUtils implements CameraCommander.GattListener {
    /**
     * Null until setup runs.
     */
    public static AppUtils instance;
    public Context context;
    /**
     * Stays false when init refuses, so a later start call tries again.
     */
    public boolean started;

    public enum BluetoothState {
        ON, OFF
    }

    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A missing extra gives ERROR. That value, and the turning-on and turning-off states,
            // post nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                EventBus.getDefault().post(BluetoothState.ON);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                EventBus.getDefault().post(BluetoothState.OFF);
            }
        }
    };

    /**
     * One instance per application; the link itself is bound to the application context.
     */
    public static synchronized void setup(Context context) {
        Context app = context.getApplicationContext();
        // A new instance is made only on the first call or for a different application context,
        // and the new instance starts with started false.
        if (instance == null || instance.context != app) {
            instance = new AppUtils();
            instance.context = app;
        }
        // Runs on every call, even when the existing instance is kept.
        CameraCommander.setContext(app);
    }

    public static AppUtils getInstance() {
        return instance;
    }

    public static void start(Context context) {
        setup(context);
        getInstance().start();
    }

    /**
     * Attaches this listener to the link and registers the adapter-state receiver, once per
     * instance.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        // Stores init's result, so a failed init leaves the receiver unregistered.
        started = getCommander().init(this);
        if (started) {
            // Uses the application context, so the registration is not tied to any activity's
            // lifetime. Because started guards this method, the receiver is registered at most
            // once per instance.
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    public CameraCommander getCommander() {
        return CameraCommander.getInstance();
    }

    public boolean isConnected() {
        return getCommander().isConnected();
    }

    public boolean isBluetoothEnabled() {
        return getCommander().isBluetoothEnabled();
    }

    /**
     * Reports exactly the same value as isBluetoothEnabled.
     */
    public boolean isEnabled() {
        return isBluetoothEnabled();
    }

    public void enableBluetooth() {
        getCommander().enableAdapter();
    }

    public void startScan() {
        getCommander().restartScan();
    }

    public void stopScan() {
        getCommander().stopScan();
    }

    public boolean connect(String address) {
        return getCommander().connect(address);
    }

    public void release() {
        getCommander().release();
    }

    /**
     * Tells the gimbal the target is lost, so it stops following.
     */
    public void stopTracking() {
        PacketBuilder.sendJoystick(0, 0, 4, false, false);
    }

    @Override
    public void onConnectionChange(BluetoothGatt gatt, int status, int newState) {
        // Other states, such as connecting or disconnecting, post nothing.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            EventBus.getDefault().post(ConnectState.ConnectOK);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            EventBus.getDefault().post(ConnectState.ConnectLose);
        }
    }

    @Override
    public void onNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Each notification's raw value is handed to the parser as it arrives.
        PacketBuilder.parse(characteristic.getValue());
    }
}
