package com.dy.capture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.Point;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.camera.CaptureController;
import app.capture.ui.AnimatedPathView;
import app.render3.CaptureRenderer;
import app.res.ViewIds;
import app.settings.PacketBuilder;
import com.dy.capture.camera.CameraParams;
import com.dy.capture.camera.HostSession;
import prefs.PrefStore;

/** Hand gestures and subject tracking on the camera screen, steering the stand-in gimbal. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends ScreenTestBase {
    static final int W = 480, H = 270; // the read-back frame, a quarter of 1920x1080

    @Before
    public void readBackSize() {
        // what the preview renderer sets when its 1920x1080 surface comes up
        CaptureRenderer.frameWidth = 1920;
        CaptureRenderer.frameHeight = 1080;
        CaptureRenderer.downscaleFactor = 4;
        CameraParams.downscaledWidth = W;
        CameraParams.downscaledHeight = H;
        FaceDetector.handDetections(Collections.emptyList());
        ZHThinkjoyGesture.handGestures(Collections.emptyList());
    }

    @After
    public void stopThreads() {
        CaptureController.getInstance().stopAll();
    }

    /**
     * One read-back frame (1920x1080 RGBA, rows bottom-up) showing a textured square at (x, y) of
     * the quarter-size picture on grey.
     */
    static byte[] frame(int x, int y) {
        byte[] rgba = new byte[1920 * 1080 * 4];
        for (int Y = 0; Y < 1080; Y++) {
            int sy = (1079 - Y) / 4;
            for (int X = 0; X < 1920; X++) {
                int sx = X / 4;
                int v = 100;
                if (sx >= x && sx < x + 40 && sy >= y && sy < y + 40) {
                    v = ((sx - x) / 5 + (sy - y) / 5) % 2 == 0 ? 20 : 230;
                }
                int i = (Y * 1920 + X) * 4;
                rgba[i] = rgba[i + 1] = rgba[i + 2] = (byte) v;
                rgba[i + 3] = (byte) 255;
            }
        }
        return rgba;
    }

    /** Frames reach the threads as the renderer hands them on, about every 40 ms. */
    static void feed(byte[] frame, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            CaptureController.getInstance().onFrame(frame);
            Thread.sleep(40);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The joystick frames the gimbal received, as {dx, dy, mode, flags}. */
    int[] lastJoystick() {
        for (int i = gimbal.received.size() - 1; i >= 0; i--) {
            byte[] f = gimbal.received.get(i);
            if (f[2] == PacketBuilder.CMD_JOYSTICK) {
                return new int[]{(short) ((f[4] << 8) | (f[5] & 0xFF)), (short) ((f[6] << 8) | (f[7] & 0xFF)), f[8], f[9]};
            }
        }
        return null;
    }

    @Test
    public void handGestureStartsTheCountdownAndTheRecording() throws Exception {
        PrefStore.putBoolean(app, "hand_tip", true);
        HostSession preview = open();
        View hand = activity.rightControlView.handModeCheckBox;
        hand.setPressed(true);
        hand.performClick();
        hand.setPressed(false);
        assertTrue(CaptureController.getInstance().isHandActive());

        // an open hand held up to the camera for over a second
        ZHThinkjoyGesture.handGestures(Arrays.asList(new GestureInfo(3, new Point(100, 60), new Point(160, 140))));
        byte[] picture = new byte[1920 * 1080 * 4];
        for (int i = 0; i < 60 && !activity.cameraManager.isRecording(); i++) {
            feed(picture, 1);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the 3 s countdown runs meanwhile
        }
        // the countdown ran out and the recording started
        nextSession(preview);
        assertTrue(activity.cameraManager.isRecording());
        assertEquals("1", activity.tipText.getText().toString());
    }

    @Test
    public void faceTrackingSteersTowardsTheFaceUntilLostAndStopped() throws Exception {
        open();
        connectGimbal();
        activity.rightControlView.trackButton.performClick();
        ShadowLooper.idleMainLooper();
        activity.rightControlView.albumDialog.rootView.findViewById(ViewIds.mode_auto).performClick();
        assertTrue(CaptureController.getInstance().isTrackingActive());

        // a face right of centre in the detector's 300x300 picture
        FaceDetector.handDetections(Collections.singletonList(Detection.create(new RectF(220, 130, 260, 170))));
        feed(frame(0, 0), 5);
        waitFor(() -> lastJoystick() != null);
        int[] towards = lastJoystick();
        assertTrue(towards[0] > 0);   // pan right
        assertEquals(1, towards[2]);  // follow
        assertEquals(0, towards[3] & 1); // back camera: not mirrored

        // the face leaves: nothing more is sent
        FaceDetector.handDetections(Collections.emptyList());
        feed(frame(0, 0), 3);
        int sent = gimbal.received.size();
        feed(frame(0, 0), 3);
        assertEquals(sent, gimbal.received.size());

        // stop: the gimbal is told to hold
        activity.rightControlView.trackButton.performClick();
        waitFor(() -> lastJoystick()[2] == 4);
        assertFalse(CaptureController.getInstance().isTrackingActive());
    }

    @Test
    public void boxDrawnOnTheTargetViewIsFollowedByTheObjectTracker() throws Exception {
        open();
        connectGimbal();
        View target = startObjectTracker();
        assertEquals(View.VISIBLE, target.getVisibility());
        feed(frame(100, 100), 2);
        drawBoxRoundTheSquare(target);
        float s = CameraControlActivity.screenHeight / (float) H; // picture to screen

        // the square moves right; the tracker follows and steers after it
        for (int x = 100; x <= 140; x += 4) {
            feed(frame(x, 100), 1);
        }
        waitFor(() -> CaptureController.getInstance().trackingController.overlay.state == 1);
        Rect followed = CaptureController.getInstance().trackingController.overlay.rect;
        assertTrue(followed.centerX() > 140 * s);
        assertTrue(lastJoystick() != null && lastJoystick()[2] == 1);
    }

    /** Picks "person" in the track dialog: the object tracker starts and shows the target view. */
    View startObjectTracker() {
        activity.rightControlView.trackButton.performClick();
        ShadowLooper.idleMainLooper();
        activity.rightControlView.albumDialog.rootView.findViewById(ViewIds.mode_person).performClick();
        ShadowLooper.idleMainLooper();
        return activity.findViewById(ViewIds.targetRect);
    }

    /** The user draws a box around the square at (100, 100) (picture to screen: screen height / 270). */
    static void drawBoxRoundTheSquare(View target) {
        float s = CameraControlActivity.screenHeight / (float) H;
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 96 * s, 96 * s, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 144 * s, 144 * s, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 144 * s, 144 * s, 0));
    }

    @Test
    public void aCutShortFrameDoesNotStopTheObjectTracker() throws Exception {
        open();
        View target = startObjectTracker();
        // a read-back shorter than the 1920x1080 picture the tracker samples
        try {
            CaptureController.getInstance().onFrame(new byte[16]);
        } catch (ArrayIndexOutOfBoundsException expected) {
        }

        // later frames still reach the tracker, which follows the box drawn round the square
        drawBoxRoundTheSquare(target);
        long end = System.currentTimeMillis() + 10000;
        while (CaptureController.getInstance().trackingController.overlay.state != 1 && System.currentTimeMillis() < end) {
            feed(frame(100, 100), 1);
        }
        assertEquals(1, CaptureController.getInstance().trackingController.overlay.state);
    }

    @Test
    public void tapInTheCornerWithNoBoxDrawnKeepsTheObjectTracker() throws Exception {
        open();
        View target = startObjectTracker();

        // no box and no confirm handle near the top-left corner: the tap confirms nothing
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(CaptureController.getInstance().isTrackingActive());
    }

    @Test
    public void twoFacesDrawTheHeart() throws Exception {
        open();
        // the guided start: faces, two of them
        CaptureController.getInstance().startTrackingSimple(activity, true, true);
        FaceDetector.handDetections(Arrays.asList(Detection.create(new RectF(60, 100, 120, 170)),
                Detection.create(new RectF(180, 100, 240, 170))));
        long end = System.currentTimeMillis() + 10000;
        while (heart() == null && System.currentTimeMillis() < end) {
            feed(frame(0, 0), 1);
        }
        assertTrue(heart() != null);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(null, heart());
    }

    AnimatedPathView heart() {
        for (int i = 0; i < activity.pingContainerView.getChildCount(); i++) {
            if (activity.pingContainerView.getChildAt(i) instanceof AnimatedPathView) {
                return (AnimatedPathView) activity.pingContainerView.getChildAt(i);
            }
        }
        return null;
    }
}
