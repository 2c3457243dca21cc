package peer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import ble.gatt.CameraCommander.BleConnectionState;
import gimbal.AppUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up for the link tests: Bluetooth on with its permissions, and every event the link
 * posts collected in order.
 */
public abstract class LinkTest {
    public final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void enableBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    public <T> T last(Class<T> type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.isInstance(events.get(i))) {
                return type.cast(events.get(i));
            }
        }
        return null;
    }

    /** The stand-in gimbal advertises and the link connects to it. */
    public BlePeer connectGimbal() throws InterruptedException {
        Thread.sleep(1100); // the link ignores a service discovery within 1 s of the last one
        BlePeer gimbal = new BlePeer("00:11:22:33:44:55", "ZX-Gimbal", false);
        gimbal.advertise();
        AppUtils.getInstance().startScan();
        AppUtils.getInstance().connect(gimbal.device.getAddress());
        await(() -> events.contains(BleConnectionState.BLE_DEVICE_CONNECTED));
        return gimbal;
    }

    /** Runs the main looper until the condition holds (the link's own threads run meanwhile). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }
}
