package cap.tracking.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.dy.capture.camera.HostCameras;
import com.dy.capture.camera.ShadowHostCameraDevice;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

import app.focus.TrackingThread;
import app.focus.TrackingThread.TrackingStatus;
import app.res.ResourceIds;
import cap.phone.orientation.CAPOrientationManager;
import cap.phone.preview.CAPLPPreviewActivity;
import cap.phone.preview.PreviewConfig;
import cap.phone.widget.CAPLPUISwitcher;
import peer.LinkTest;
import ui.UiState;

/**
 * The tracking frame of the second camera UI driven by the real tracker: face tracking started on
 * the screen's focus controller moves the frame over the face, and the frame's quit button stops
 * the tracker. Frames are 480x360 over a 960x720 preview; the face sits right of centre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostCameraDevice.class)
public class TrackTargetViewTest {
    ActivityController<CAPLPPreviewActivity> controller;
    CAPLPPreviewActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        HostCameras.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(CAPLPPreviewActivity.class, new Intent(app, CAPLPPreviewActivity.class)).setup();
        activity = controller.get();
        PreviewConfig.previewWidth = 960;
        PreviewConfig.previewHeight = 720;
        CAPOrientationManager.getInstance().setOrientation(90);
        CAPLPUISwitcher.state = UiState.TRACKING;
        TkDialog.faceMode = true;
        TkDialog.fullMode = false;
        FaceDetector.handDetections(Collections.singletonList(Detection.create(new RectF(340, 150, 400, 210))));
    }

    @After
    public void tearDown() {
        // the views leave the bus with the screen, before the tracking thread's last status
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        activity.focusController.stopTracking();
        FaceDetector.handDetections(Collections.emptyList());
    }

    @Test
    public void trackedFaceMovesTheFrameAndItsQuitButtonStopsTheTracker() throws Exception {
        CAPTrackTargetView frame = activity.findViewById(ResourceIds.trackTarget);
        byte[] pixels = new byte[480 * 360 * 4];
        activity.focusController.startTrackingThread(true);
        LinkTest.await(() -> {
            activity.focusController.onFrame(pixels);
            return frame.isShown() && ((RelativeLayout.LayoutParams) frame.getLayoutParams()).leftMargin > 0;
        });
        // the face (680, 280)-(800, 440) in preview pixels, with 8 px padding around
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(672, params.leftMargin);
        assertEquals(272, params.topMargin);
        assertEquals(136, params.width);
        assertEquals(176, params.height);

        frame.findViewById(ResourceIds.trackQuit).performClick();
        // the tracker waits for a new start and the frame goes 300 ms later
        LinkTest.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !frame.isShown();
        });
        assertEquals(TrackingStatus.WAIT_INIT, TrackingThread.status);

        // face tracking started again with the face where it was: the frame is full size again
        CAPLPUISwitcher.state = UiState.TRACKING;
        activity.focusController.startTrackingThread(true);
        LinkTest.await(() -> {
            activity.focusController.onFrame(pixels);
            return frame.isShown() && !frame.targetRect.isEmpty();
        });
        params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(136, params.width);
        assertEquals(176, params.height);
    }
}
