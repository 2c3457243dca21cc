package remote;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import app.ble.BleSettings;
import app.settings.PacketBuilder;

/**
 * The app's handle on the remote-control link (BleSettings). The remote's key frames share the
 * gimbal's frame layout and go through the same parser; its connection changes are posted by
 * BleSettings itself.
 */
public class BleManager implements BleSettings.GattListener {
    public static final BleManager instance = new BleManager();

    public static void init(Context context) {
        BleSettings.init(context.getApplicationContext());
        getInstance().getSettings().attachListener(getInstance());
    }

    public static BleManager getInstance() {
        return instance;
    }

    public BleSettings getSettings() {
        return BleSettings.getInstance();
    }

    /**
     * Reconnects the remote used last, if there is one and Bluetooth is on.
     */
    public void connect() {
        String address = getSettings().loadLastAddress();
        if (isEnabled() && !address.isEmpty()) {
            connect(address);
        }
    }

    public boolean connect(String address) {
        return getSettings().connect(address);
    }

    public void startScan() {
        getSettings().startScan();
    }

    public void stopScan() {
        getSettings().stopScan();
    }

    public boolean isConnected() {
        return getSettings().isGattConnected();
    }

    public boolean isEnabled() {
        return getSettings().isBluetoothEnabled();
    }

    public void disconnect() {
        getSettings().disconnect();
    }

    @Override
    public void onConnectionChange(BluetoothGatt gatt, int status, int newState) {
    }

    @Override
    public void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        PacketBuilder.parse(characteristic.getValue());
    }
}
