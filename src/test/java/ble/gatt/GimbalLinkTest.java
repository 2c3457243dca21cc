/*
 * Robolectric tests of the Bluetooth link to a BlePeer named "ZX-Gimbal". setUp() waits out the
 * discovery window, advertises the peer, registers listCallback, starts a scan and connects by
 * ADDRESS. It blocks until the inherited events list holds BLE_DEVICE_CONNECTED, so every test
 * begins connected. The tests cover frames the app sends, notifications turned into DeviceState,
 * CommandMessage and Payload objects, the revision query, a module update with and without an
 * image file, and reconnection after a drop. tearDown() disconnects the singleton CameraCommander.
 */
package ble.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import app.command.CameraAction;
import app.command.CommandMessage;
import app.settings.DeviceState;
import app.settings.PacketBuilder;
import app.settings.Payload;
import ble.BleDevice;
import ble.gatt.CameraCommander.BleConnectionState;
import gimbal.AppUtils;
import peer.BlePeer;
import peer.LinkTest;

@RunWith(RobolectricTestRunner.class)
public class GimbalLinkTest extends LinkTest {
    /**
     * Used to advertise, to connect and as the address the commander is expected to save.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    BlePeer gimbal;
    /**
     * listCallback adds each list the scan delivers, so entries build up across callbacks; the
     * test reads index 0.
     */
    final List<BleDevice> found = new ArrayList<>();
    final CameraCommander.DeviceListCallback listCallback = found::addAll;

    /**
     * The link ignores a service discovery within 1 s of the last one it handled.
     */
    static void waitOutDiscoveryWindow() throws InterruptedException {
        Thread.sleep(1100);
    }

    @Before
    public void setUp() throws Exception {
        // Tests run back to back, so without this pause each test's connection could fall within a
        // second of the previous test's discovery and be ignored.
        waitOutDiscoveryWindow();
        gimbal = new BlePeer(ADDRESS, "ZX-Gimbal", false);
        gimbal.advertise();
        AppUtils.getInstance().getCommander().setDeviceListCallback(listCallback);
        AppUtils.getInstance().startScan();
        // Connects by address once the scan has started.
        AppUtils.getInstance().connect(ADDRESS);
        await(() -> events.contains(BleConnectionState.BLE_DEVICE_CONNECTED));
    }

    @After
    public void tearDown() {
        CameraCommander.getInstance().disconnect();
    }

    @Test
    public void scanListsTheGimbalAndConnects() {
        assertEquals("ZX-Gimbal", found.get(0).name);
        assertTrue(events.contains(BleConnectionState.BLE_DEVICE_CONNECTED));
        assertEquals(ADDRESS, CameraCommander.getInstance().getSavedAddress());
    }

    @Test
    public void commandReachesTheGimbalAsItsFrame() throws Exception {
        // assertArrayEquals compares signed Java bytes, so 0xA9 appears in the expected frame as
        // -87.
        PacketBuilder.sendStatusFrame((byte) 0xA9, (byte) 0x61);
        // received holds each frame the peer was sent, in order.
        await(() -> !gimbal.received.isEmpty());
        assertArrayEquals(new byte[]{-86, -86, -87, 0, 0x61, 0x5E}, gimbal.received.get(0));
    }

    @Test
    public void notificationsBecomeTheEventsScreensRead() throws Exception {
        // The query's answer arrives as a DeviceState event; the fields below are then read from
        // the shared DeviceState.instance.
        PacketBuilder.sendStateQuery();
        await(() -> last(DeviceState.class) != null);
        assertEquals(1, DeviceState.instance.deviceKind);
        assertEquals(13, DeviceState.instance.part1Level);
        assertEquals('U', DeviceState.instance.part4Id);
        assertTrue(DeviceState.instance.ready);

        PacketBuilder.sendStatusFrame((byte) 0xA9, (byte) 0x61);
        // The peer notifies 0x93, which becomes a CONTROL_DATA CommandMessage with that value at
        // index 2 of its payload.
        gimbal.send(0x93);
        await(() -> last(CommandMessage.class) != null && last(Payload.class) != null);
        CommandMessage key = last(CommandMessage.class);
        assertEquals(CameraAction.CONTROL_DATA, key.action);
        // Cast to byte because 0x93 is negative as a Java byte, while the int literal is not.
        assertEquals((byte) 0x93, ((byte[]) key.payload)[2]);
        byte[] part = last(Payload.class).data;
        // The 0x61 sent in the status frame above shows up at index 6 of the payload data.
        assertEquals(0x61, part[6]);
        assertEquals(50, part[8]);
    }

    @Test
    public void revisionQueryFillsTheRevision() throws Exception {
        // Reset to 0 so the wait below passes only on a newly reported value; idling 5 s of
        // main-looper time lets delayed work such as the query run.
        DeviceState.instance.revision = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> DeviceState.instance.revision == 230414);
    }

    @Test
    public void moduleUpdateSendsTheWholeImageAndCompletes() throws Exception {
        byte[] image = new byte[1000];
        // Seed 1 makes the 1000 bytes the same on every run.
        new Random(1).nextBytes(image);
        // The same name moduleUpdateWithoutAnImageSendsNothing deletes to leave no image.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "BR8051A01B_PI.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        // A CopyOnWriteArrayList, since the test thread polls it while the progress callback adds
        // to it.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        CameraCommander.getInstance().requestMtu(progress::add);
        await(() -> progress.contains(100));
        // The peer must hold the whole image, byte for byte and in order.
        assertArrayEquals(image, gimbal.image.toByteArray());
        // the settings screen ends the update from the UI thread once 100 is reported, after the
        // transfer thread has finished
        await(() -> CameraCommander.getInstance().otaThread == null);
        // stopOta() is called only after otaThread is null; the peer then records the update as
        // completed.
        CameraCommander.getInstance().stopOta();
        assertTrue(gimbal.updateCompleted);
    }

    @Test
    public void moduleUpdateWithoutAnImageSendsNothing() throws Exception {
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "BR8051A01B_PI.bin").delete();
        // Cleared so no image still held by the shared commander from an earlier test can be sent.
        CameraCommander.getInstance().otaData = null;
        // -1 marks that the peer has not been given an image length; it must still be -1 at the
        // end.
        gimbal.imageLength = -1;
        CameraCommander.getInstance().requestMtu(p -> { });
        await(() -> CameraCommander.getInstance().otaThread != null);
        // Held locally, so the wait below still has the thread even if the field changes.
        Thread update = CameraCommander.getInstance().otaThread;
        await(() -> !update.isAlive());
        assertEquals(-1, gimbal.imageLength);
    }

    @Test
    public void dropWithStatus133Reconnects() throws Exception {
        // The reconnect after the drop makes a new discovery, which must not fall within a second
        // of the discovery made in setUp().
        waitOutDiscoveryWindow();
        // Cleared so the indexes below refer only to events caused by the drop.
        events.clear();
        gimbal.drop(133);
        await(() -> events.contains(BleConnectionState.BLE_DEVICE_CONNECTED));
        assertTrue(events.indexOf(BleConnectionState.BLE_DEVICE_DISCONNECTED)
                < events.indexOf(BleConnectionState.BLE_DEVICE_CONNECTED));
        // Two connections: the one made in setUp() and the reconnect.
        assertEquals(2, gimbal.connections);
    }
}
