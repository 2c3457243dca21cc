/*
 * Tests the Camera1 gesture thread from frame to event with a scripted detector result, collecting
 * each GestureResult it posts. A shadow camera is given 640x480 frames under a 1280x960 view.
 * Frames are fed until the swipe alert, state 3, appears. The first box must be the scripted hand
 * scaled into view pixels. When tracking stops, the last box must be empty. tearDown undoes the
 * shared state the test sets.
 */
package gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;

import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.Point;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cap.phone.preview.PreviewConfig;
import cap.publics.widget.GestureResult;
import controller.CameraController;
import peer.LinkTest;

/**
 * The Camera1 hand-gesture thread: every third preview frame, halved, goes to the detector; the
 * hand it finds is boxed in view pixels, and a run of swipes within a second raises the swipe
 * alert (state 3). A 640x480 preview under a 1280x960 view: detector pixels count 4.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureTrackerTest {
    /**
     * Results are posted from the tracker's thread while the test thread reads, hence lists that
     * allow this.
     */
    final List<Rect> boxes = new CopyOnWriteArrayList<>();
    final List<Integer> states = new CopyOnWriteArrayList<>();
    Camera camera;

    @Subscribe
    public void onGesture(GestureResult result) {
        // A copy of the first rect, so the recorded box keeps its value as of this event.
        boxes.add(new Rect(result.rects.get(0)));
        states.add(result.state);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Clears the scripted gestures and the controller's camera, both shared, before the camera
        // is released.
        ZHThinkjoyGesture.handGestures(Collections.emptyList());
        CameraController.getInstance().camera = null;
        camera.release();
    }

    @Test
    public void swipingHandIsBoxedOnTheViewAndRaisesTheSwipeAlert() throws Exception {
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        CameraController.getInstance().camera = camera;
        PreviewConfig.previewWidth = 1280;
        PreviewConfig.previewHeight = 960;
        EventBus.getDefault().register(this);
        // One hand from (40, 30) to (80, 90) in detector pixels. At 4 view pixels per detector
        // pixel this becomes the box (160, 120, 320, 360) checked below.
        ZHThinkjoyGesture.handGestures(Collections.singletonList(new GestureInfo(1, new Point(40, 30), new Point(80, 90))));

        GestureTracker tracker = new GestureTracker("gesture", new View(RuntimeEnvironment.getApplication()), false);
        tracker.startTracking();
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of one 4:2:0 frame at this preview size.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Frames are fed again and again, since not every frame is analysed, until state 3 shows
        // up or the 10 s wait fails the test.
        LinkTest.await(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return states.contains(3);
        });
        assertEquals(new Rect(160, 120, 320, 360), boxes.get(0));
        // The first result carries state 1; the alert only comes after a run of swipes.
        assertEquals(1, (int) states.get(0));

        tracker.stopTracking();
        // Waits up to 2 s for the thread to end, so its last, empty box has been posted.
        tracker.join(2000);
        // the box is cleared as the thread ends
        assertTrue(boxes.get(boxes.size() - 1).isEmpty());
    }
}
