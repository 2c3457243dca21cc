/*
 * Each test connects a gimbal peer, fixes a 960x720 preview at orientation 90 with full mode off,
 * and feeds frames to a new FocusController. Results are read from the posted CropInfo and
 * RectPair events and from the joystick frames the gimbal receives. The tests cover a face
 * steering the gimbal right, two faces in full mode giving a pair of boxes instead of a crop, a
 * boxed square followed to the right and then lost, a box set twice before any frame, and a region
 * refused in time-lapse mode. tearDown waits for the shared status to fall back to NONE, so the
 * next test starts idle.
 */
package app.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import app.focus.TrackingThread.TrackingStatus;
import app.render2.PixelRenderer;
import app.res.Attr;
import app.settings.PacketBuilder;
import ble.gatt.CameraCommander;
import cap.phone.orientation.CAPOrientationManager;
import cap.phone.preview.PreviewConfig;
import cap.tracking.view.TkDialog;
import model.RectPair;
import peer.BlePeer;
import peer.LinkTest;
import preview.CropInfo;
import preview.RegionState;
import workmode.WorkState;
import workmode.WorkStateManager;

/**
 * Tracking for the cap.* screen: frames read back from the preview go through FocusController to
 * TrackingThread, which frames the target and steers the stand-in gimbal towards it. Frames are
 * 480x360 RGBA over a 960x720 preview, held upright (not horizontal).
 */
@RunWith(RobolectricTestRunner.class)
public class FocusTrackingTest extends LinkTest {
    /**
     * Frame size in pixels. The preview is twice this on each side, so a preview coordinate is the
     * frame coordinate times 2.
     */
    static final int W = 480, H = 360;
    BlePeer gimbal;
    FocusController focus;

    @Before
    public void setUp() throws Exception {
        gimbal = connectGimbal();
        PreviewConfig.previewWidth = 2 * W;
        PreviewConfig.previewHeight = 2 * H;
        CAPOrientationManager.getInstance().setOrientation(90);
        TkDialog.fullMode = false;
        focus = new FocusController(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Read before stopTracking, so the wait below only runs when a tracking thread was
        // running.
        boolean tracking = TrackingThread.status == TrackingStatus.TRACKING;
        focus.stopTracking();
        if (tracking) {
            // the thread ends with NONE (the status all threads share)
            await(() -> TrackingThread.status == TrackingStatus.NONE);
        }
        EventBus.getDefault().unregister(focus);
        CameraCommander.getInstance().disconnect();
        // Handing the detector an empty list keeps this test's faces from reaching the next test.
        FaceDetector.handDetections(Collections.emptyList());
    }

    /** The last joystick frame the gimbal got: {x, y, mode}. */
    int[] lastJoystick() {
        // Scans from the newest frame backwards, so the most recent joystick command wins. Byte 2
        // is the command id. x and y are signed big-endian 16-bit values in bytes 4-5 and 6-7, and
        // byte 8 is the mode. For example, bytes 0x00 0xB4 give 180, and 0xFF 0x4C give -180.
        for (int i = gimbal.received.size() - 1; i >= 0; i--) {
            byte[] f = gimbal.received.get(i);
            if (f[2] == PacketBuilder.CMD_JOYSTICK) {
                return new int[]{(short) ((f[4] << 8) | (f[5] & 0xFF)), (short) ((f[6] << 8) | (f[7] & 0xFF)), f[8]};
            }
        }
        // null until a joystick frame has arrived.
        return null;
    }

    /**
     * Counts the CropInfo events so far; show compares against this count to wait for a new one.
     */
    int cropCount() {
        int n = 0;
        for (Object e : events) {
            if (e instanceof CropInfo) n++;
        }
        return n;
    }

    @Test
    public void faceRightOfCentreIsFramedAndTheGimbalTurnsToIt() throws Exception {
        // The face spans x 340-400 and y 150-210 in the 480x360 frame, so its centre x of 370 is
        // right of the frame centre at 240.
        FaceDetector.handDetections(Collections.singletonList(Detection.create(new RectF(340, 150, 400, 210))));
        focus.startTrackingThread(true);
        byte[] frame = new byte[W * H * 4];
        // onFrame is called again on each poll because the thread may need several frames before
        // it posts a crop and a mode-1 joystick command.
        await(() -> {
            focus.onFrame(frame);
            return last(CropInfo.class) != null && lastJoystick() != null && lastJoystick()[2] == 1;
        });
        CropInfo crop = last(CropInfo.class);
        // index 1 is the value seen while the target is held; after the target is lost, the
        // boxed-object test waits for 2.
        assertEquals(1, crop.index);
        // the face in preview pixels, 20 dp higher above and below
        assertEquals(new Rect(680, 280, 800, 440), crop.bounds);
        // centre 740 of 960: 2000 * 260 / 960 = 541, sent as 541 / 3
        int[] joystick = lastJoystick();
        assertEquals(180, joystick[0]);
        assertEquals(0, joystick[1]);
        // Tracking a face must leave the work mode at fine tracking.
        assertEquals(WorkState.WORK_FINE_TRACK, WorkStateManager.getInstance().getState());
    }

    @Test
    public void twoFacesInFaceAndFullModePostTheHeartPair() throws Exception {
        // Full mode with two faces is what produces the paired boxes.
        TkDialog.fullMode = true;
        FaceDetector.handDetections(Arrays.asList(Detection.create(new RectF(100, 150, 160, 210)),
                Detection.create(new RectF(340, 150, 400, 210))));
        focus.startTrackingThread(true);
        byte[] frame = new byte[W * H * 4];
        await(() -> {
            focus.onFrame(frame);
            return last(RectPair.class) != null;
        });
        // both faces in preview pixels; no single-target box
        assertEquals(new Rect(200, 300, 320, 420), last(RectPair.class).first);
        assertEquals(new Rect(680, 300, 800, 420), last(RectPair.class).second);
        assertNull(last(CropInfo.class));
    }

    /** A 60-pixel checkered square at (x, y) on a plain background. */
    public static byte[] square(int x, int y) {
        // Every pixel is grey 90 with alpha 255, except the square, whose 10-pixel cells alternate
        // between 250 and 10. For example, col x+15, row y+3 gives (1 + 0) % 2 = 1, so 10. Passing
        // x = W and y = H leaves the whole frame plain.
        byte[] f = new byte[W * H * 4];
        for (int row = 0; row < H; row++) {
            for (int col = 0; col < W; col++) {
                int v = 90;
                if (col >= x && col < x + 60 && row >= y && row < y + 60) {
                    v = (((col - x) / 10 + (row - y) / 10) % 2 == 0) ? 250 : 10;
                }
                int i = (row * W + col) * 4;
                f[i] = f[i + 1] = f[i + 2] = (byte) v;
                f[i + 3] = (byte) 255;
            }
        }
        return f;
    }

    void show(byte[] frame) throws Exception {
        // Feeds the frame until at least one new CropInfo is posted, so each position is processed
        // before the next one is shown.
        int before = cropCount();
        await(() -> {
            focus.onFrame(frame);
            return cropCount() > before;
        });
    }

    @Test
    public void boxedObjectIsFollowedAcrossTheFrameUntilItIsLost() throws Exception {
        focus.startTrackingThread(false);
        RegionState region = new RegionState();
        // The box is in preview pixels: the frame square (120,150)-(180,210), doubled.
        region.bounds = new Rect(2 * 120, 2 * 150, 2 * 180, 2 * 210);
        focus.startTracking(region);
        byte[] first = square(120, 150);
        await(() -> {
            focus.onFrame(first);
            return TrackingThread.status == TrackingStatus.TRACKING;
        });
        // left of centre: the gimbal turns left
        await(() -> {
            focus.onFrame(first);
            return lastJoystick() != null && lastJoystick()[2] == 1 && lastJoystick()[0] < 0;
        });
        // Moves the square right in 4-pixel steps, from x 124 to 300, which is 45 frames.
        for (int x = 124; x <= 300; x += 4) {
            show(square(x, 150));
        }
        CropInfo crop = last(CropInfo.class);
        assertEquals(1, crop.index);
        // The last square spans x 300-360 and y 150-210, with centre (330, 180). Doubled, that is
        // (660, 360), with 16 pixels of slack.
        assertEquals(2 * 330, crop.bounds.centerX(), 16);
        assertEquals(2 * 180, crop.bounds.centerY(), 16);
        // Centre 330 is right of 240, so the joystick x must turn positive.
        await(() -> lastJoystick()[0] > 0);

        // A square placed at (W, H) falls outside the frame, leaving nothing to track.
        byte[] empty = square(W, H);
        await(() -> {
            focus.onFrame(empty);
            return last(CropInfo.class).index == 2;
        });
        // the default box round the centre and a stop to the gimbal
        assertEquals(new Rect(W - 200, H - 200, W + 200, H + 200), last(CropInfo.class).bounds);
        await(() -> lastJoystick()[2] == 4);
    }

    /** How often the tracking thread went to wait for a first frame, as its log shows. */
    static long waitsForData() {
        return ShadowLog.getLogsForTag("TrackingThread").stream().filter(log -> log.msg.equals("wait data")).count();
    }

    @Test
    public void boxSetAgainBeforeTheFirstFrameIsStillTracked() throws Exception {
        focus.startTrackingThread(false);
        // the renderer's one start-up read-back (no camera here) is done before the box is set
        PixelRenderer renderer = ReflectionHelpers.getField(focus, "renderer");
        await(() -> renderer.getState() == Thread.State.WAITING);
        RegionState region = new RegionState();
        region.bounds = new Rect(2 * 120, 2 * 150, 2 * 180, 2 * 210);
        focus.startTracking(region);
        // The first startTracking makes the thread log one wait for data.
        await(() -> waitsForData() == 1);
        // the box set again before any frame: the thread goes on waiting and then tracks
        focus.startTracking(region);
        // The second startTracking, made before any frame, must make the thread log the wait
        // again.
        await(() -> waitsForData() == 2);
        byte[] first = square(120, 150);
        await(() -> {
            focus.onFrame(first);
            return TrackingThread.status == TrackingStatus.TRACKING;
        });
    }

    @Test
    public void regionInAModeWithoutTrackingOnlyTellsSo() throws Exception {
        // Time-lapse is switched on through the shared WorkStateManager and switched off in
        // finally, so other tests start in normal mode.
        WorkStateManager.getInstance().setWorkMode(WorkState.WORK_FINE_TIME_LAPSE, true);
        try {
            RegionState region = new RegionState();
            region.bounds = new Rect(0, 0, 100, 100);
            // The region is posted on the default EventBus rather than passed to startTracking, so
            // the controller's subscriber handles it.
            EventBus.getDefault().post(region);
            await(() -> ShadowToast.getLatestToast() != null);
            // The toast text must be the modeUnsupported string.
            assertEquals(RuntimeEnvironment.getApplication().getString(Attr.modeUnsupported),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            WorkStateManager.getInstance().setWorkMode(WorkState.WORK_FINE_TIME_LAPSE, false);
        }
    }
}
