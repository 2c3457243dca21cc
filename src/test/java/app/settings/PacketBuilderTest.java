/*
 * Feeds hand-built frames straight to PacketBuilder.parse and checks the events collected by the
 * inherited list. Damaged frames must post nothing, and with ignoreEvents set, only the
 * information report gets through. ignoreEvents is reset after each test.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.command.CameraAction;
import app.command.CommandMessage;
import peer.BlePeer;
import peer.LinkTest;

@RunWith(RobolectricTestRunner.class)
public class PacketBuilderTest extends LinkTest {

    @After
    public void reset() {
        PacketBuilder.ignoreEvents = false;
    }

    @Test
    public void damagedFramesAreDropped() {
        byte[] key = BlePeer.frame(0x93);
        byte[] badSum = key.clone();
        // Changing byte 4 makes the checksum fail.
        badSum[4]++;
        byte[] cut = BlePeer.frame(0x90, (byte) 1, (byte) 2);
        // Byte 3 claims 5 data bytes, though only 2 follow.
        cut[3] = 5;
        byte[] noHeader = key.clone();
        // Zeroing byte 1 breaks the header.
        noHeader[1] = 0;
        PacketBuilder.parse(badSum);
        PacketBuilder.parse(cut);
        PacketBuilder.parse(noHeader);
        // A two-byte frame, too short to hold a command, must be dropped as well.
        PacketBuilder.parse(new byte[]{-86, -86});
        assertTrue(events.isEmpty());
    }

    @Test
    public void whileAnotherDeviceHoldsTheGimbalOnlyItsReportsArrive() {
        PacketBuilder.ignoreEvents = true;
        PacketBuilder.parse(BlePeer.frame(0x93));
        // Of the two frames, only this 0x90 frame must arrive, as INFORMATION_DISPLAY.
        PacketBuilder.parse(BlePeer.frame(0x90, (byte) 1, (byte) 2, (byte) 3, (byte) 1));
        assertEquals(1, events.size());
        assertEquals(CameraAction.INFORMATION_DISPLAY, ((CommandMessage) events.get(0)).action);
    }
}
