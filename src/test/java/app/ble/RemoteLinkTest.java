/*
 * Exercises the remote-control BLE link end to end under Robolectric: BleManager connects to a
 * BlePeer at ADDRESS, and the connection states, commands and frames the link posts are read back
 * through the inherited events list and the await and last helpers. The tests cover a key press
 * arriving as a CONTROL_DATA command, a stream frame reaching the peer, a reconnect after a
 * status-133 drop, the link thread surviving an early disconnect, and refusal of a peer without
 * the ff02 characteristic. Each test starts after a pause and ends by releasing BleSettings.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.command.CameraAction;
import app.command.CommandMessage;
import ble.gatt.CameraCommander.BleConnectionState;
import looper.LooperProvider;
import peer.BlePeer;
import peer.LinkTest;
import remote.BleManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteLinkTest extends LinkTest {
    static final String ADDRESS = "00:11:22:33:44:66";
    BlePeer remote;

    @Before
    public void setUp() throws Exception {
        // The link ignores a service discovery within 1 s of the last one it handled.
        Thread.sleep(1100);
        remote = new BlePeer(ADDRESS, "BT-CTRL-1", true);
    }

    @After
    public void tearDown() {
        // Releases the shared BleSettings singleton, so the next test does not start on this
        // test's link.
        BleSettings.getInstance().release();
    }

    @Test
    public void remoteConnectsAndItsKeyArrivesAsACommand() throws Exception {
        BleManager.getInstance().connect(ADDRESS);
        await(() -> events.contains(BleConnectionState.BLE_DEVICE_CONNECTED));
        assertTrue(BleManager.getInstance().isConnected());

        // The key byte 0x94 sent by the peer must appear at index 2 of the command's payload.
        remote.send(0x94);
        await(() -> last(CommandMessage.class) != null);
        assertEquals(CameraAction.CONTROL_DATA, last(CommandMessage.class).action);
        assertEquals((byte) 0x94, ((byte[]) last(CommandMessage.class).payload)[2]);

        // A 0x99 frame with one data byte, written through sendStream, must reach the peer byte
        // for byte.
        byte[] frame = BlePeer.frame(0x99, (byte) 1);
        BleSettings.getInstance().sendStream(frame);
        await(() -> !remote.received.isEmpty());
        assertArrayEquals(frame, remote.received.get(0));
    }

    @Test
    public void dropWithStatus133Reconnects() throws Exception {
        BleManager.getInstance().connect(ADDRESS);
        await(() -> events.contains(BleConnectionState.BLE_DEVICE_CONNECTED));
        Thread.sleep(1100); // the reconnect's service discovery must fall outside the 1 s window
        // Clearing the events makes the await below see only the reconnect's CONNECTED state, not
        // the first one.
        events.clear();
        remote.drop(133);
        await(() -> events.contains(BleConnectionState.BLE_DEVICE_CONNECTED));
        // A second connection on the peer shows that the link opened a new connection after the
        // drop.
        assertEquals(2, remote.connections);
    }

    @Test
    public void disconnectBeforeTheDelayedNotificationSetupKeepsTheLinkThreadAlive() throws Exception {
        BleManager.getInstance().connect(ADDRESS);
        await(() -> events.contains(BleConnectionState.BLE_DEVICE_CONNECTED));
        // ff01 notifications are set up again 2 s after discovery, on the link's thread
        BleSettings.getInstance().disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The main looper has run its delayed tasks past the 2 s mark; this short sleep gives the
        // link thread time to run what was handed to it.
        Thread.sleep(200);
        assertTrue(LooperProvider.thread.isAlive());
    }

    @Test
    public void remoteWithoutWriteCharacteristicIsDisconnected() throws Exception {
        remote.remove("ff02");
        // Clears any write characteristic left over from an earlier test, so the link only sees
        // the one this peer lacks.
        BleSettings.getInstance().writeCharacteristic = null;
        BleManager.getInstance().connect(ADDRESS);
        await(() -> events.contains(BleConnectionState.BLE_DEVICE_DISCONNECTED));
        assertFalse(BleManager.getInstance().isConnected());
        // The link must never report CONNECTED for a peer it cannot write to.
        assertFalse(events.contains(BleConnectionState.BLE_DEVICE_CONNECTED));
    }
}
