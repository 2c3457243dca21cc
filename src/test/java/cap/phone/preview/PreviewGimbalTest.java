/*
 * Drives the preview activity's gimbal pages with Robolectric against a connected BlePeer, and
 * checks the frames the peer receives and the views that change after its replies. setUp connects
 * the peer and clears DeviceState.ready before it builds the activity, so the stage list comes up
 * before the gimbal has reported. openRow reaches each page by going back and clicking a row of
 * the stage list. lastFrame, awaitFrames and pans read gimbal.received in arrival order, so each
 * check on the last frame first waits for the frame count. The tracking tests call the preview
 * renderer's GL callbacks directly and keep drawing until the expected state shows.
 */
package cap.phone.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.focus.FocusTrackingTest;
import app.focus.TrackingThread;
import app.res.ResourceIds;
import app.res.ViewIds;
import app.settings.PacketBuilder;
import app.settings.DeviceState;
import ble.gatt.CameraCommander;
import cap.device.common.view.CAPGimbalRollFineTuneViewCompat;
import cap.device.common.view.set.view.CAPStageViewCompat;
import cap.phone.set.custom.GimbalOtherView;
import cap.phone.set.custom.GimbalSetCapture1View;
import cap.phone.set.custom.GimbalSetModeView;
import cap.phone.set.custom.GimbalSetRockerView;
import cap.phone.set.custom.GimbalSetWheelView;
import cap.phone.set.list.CAPLPSecondGimbalStageView;
import cap.publics.CAPUI.CAPListView;
import cap.publics.dialog.TrimDialog;
import cap.phone.orientation.CAPOrientationManager;
import cap.phone.widget.CAPLPUISwitcher;
import cap.tracking.view.CAPTrackTargetView;
import cap.tracking.view.TkDialog;
import com.dy.capture.camera.HostCameras;
import com.dy.capture.view.TargetRectView;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector;
import event.ShortcutEvent;
import mode.ModeSwitchEvent;
import peer.BlePeer;
import peer.LinkTest;
import preview.CropInfo;
import preview.RegionState;
import prefs.PrefStore;
import render.CameraPreview;
import shortcut.ShortcutButton;
import shortcut.ShortcutState;

/** The gimbal pages of the second camera UI against the stand-in gimbal. */
@RunWith(RobolectricTestRunner.class)
public class PreviewGimbalTest extends LinkTest {
    Application app;
    BlePeer gimbal;
    ActivityController<CAPLPPreviewActivity> controller;
    CAPLPPreviewActivity activity;
    /**
     * The stage that holds the settings list as its first child and the opened page on top;
     * openRow reads both.
     */
    CAPStageViewCompat stage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostCameras.install(app);
        // The peer is connected before the activity exists; every frame the screen writes lands in
        // its received list, which the helpers below index.
        gimbal = connectGimbal();
        // before the gimbal has reported: the list with the mode page (row 1)
        DeviceState.instance.ready = false;
        // setup() takes the activity through create, start and resume, so its views and bus
        // listeners are live before any test step.
        controller = Robolectric.buildActivity(CAPLPPreviewActivity.class, new Intent(app, CAPLPPreviewActivity.class)).setup();
        activity = controller.get();
        stage = activity.findViewById(ResourceIds.gimbalStage);
    }

    @After
    public void tearDown() {
        // The screen is destroyed first, then the focus controller's tracking is stopped, the
        // detector is handed an empty list so no face is left queued for the next test, and the
        // commander is disconnected.
        controller.pause().stop().destroy();
        activity.focusController.stopTracking();
        FaceDetector.handDetections(Collections.emptyList());
        CameraCommander.getInstance().disconnect();
    }

    /**
     * Presses back, finds the list inside the stage's first child, clicks the row at position
     * (passed as both position and id) and returns stage.top(), the page that click put on top.
     */
    CAPStageViewCompat.Stage openRow(int position) {
        activity.onBackPressed();
        CAPListView list = stage.getChildAt(0).findViewById(ResourceIds.stageListView);
        list.performItemClick(null, position, position);
        return stage.top();
    }

    /** A user's tap on a switch (the pages act only on pressed switches). */
    static void tap(CompoundButton button) {
        // Pressed is true only while performClick runs, so the page sees a pressed switch during
        // its click handling and a released one afterwards.
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    byte[] lastFrame() {
        // The newest frame, from the end of received; this throws on an empty list, so callers
        // wait with awaitFrames first.
        return gimbal.received.get(gimbal.received.size() - 1);
    }

    void awaitFrames(int count) throws InterruptedException {
        // Polls until at least count frames have arrived; the settings test raises count by one
        // for each action before it reads lastFrame.
        await(() -> gimbal.received.size() >= count);
    }

    @Test
    public void settingsPagesSendTheirFramesAndFollowTheReplies() throws Exception {
        // Row 0 opens the follow list; its item 1 should send code 0x83 with data 1, and the item
        // turns selected asynchronously, so the test polls rather than asserts.
        CAPLPSecondGimbalStageView follow = (CAPLPSecondGimbalStageView) openRow(0);
        ((CAPListView) follow.findViewById(ResourceIds.linearListView)).performItemClick(null, 1, 1);
        awaitFrames(1);
        assertArrayEquals(BlePeer.frame(0x83, (byte) 1), lastFrame());
        await(() -> follow.items.get(1).selected);

        // Row 1 is the mode page; its go switch sends 0x85 with 1, shows as checked after the
        // reply, and also opens a dialog, of which only existence is checked.
        GimbalSetModeView mode = (GimbalSetModeView) openRow(1);
        tap(mode.goSwitch);
        awaitFrames(2);
        assertArrayEquals(BlePeer.frame(0x85, (byte) 1), lastFrame());
        await(() -> mode.goSwitch.isChecked());
        assertNotNull(ShadowDialog.getLatestDialog());

        // Row 2, the rocker page: switch A sends 0x87 followed by two data bytes of 1.
        GimbalSetRockerView rocker = (GimbalSetRockerView) openRow(2);
        tap(rocker.switchA);
        awaitFrames(3);
        assertArrayEquals(BlePeer.frame(0x87, (byte) 1, (byte) 1), lastFrame());
        await(() -> rocker.switchA.isChecked());

        // Row 3, the wheel page: the expected frame carries the shared DeviceState's params.offset
        // ahead of the switch value, so it depends on state the earlier reply set.
        GimbalSetWheelView wheel = (GimbalSetWheelView) openRow(3);
        tap(wheel.switchA);
        awaitFrames(4);
        assertArrayEquals(BlePeer.frame(0x81, DeviceState.instance.params.offset, (byte) 1), lastFrame());
        await(() -> wheel.switchA.isChecked());

        // The capture page is not a stage row: a VIEW_GIMBAL_CAPTURE1 shortcut event posted with
        // v_selected on the default bus makes it visible.
        EventBus.getDefault().post(new ShortcutEvent(ShortcutButton.VIEW_GIMBAL_CAPTURE1, ShortcutState.v_selected));
        GimbalSetCapture1View capture = activity.findViewById(ResourceIds.gimbalCapture);
        assertEquals(View.VISIBLE, capture.getVisibility());
        capture.findViewById(ResourceIds.optionThird).performClick();
        awaitFrames(5);
        // Byte 2 holds the command code (pans reads it the same way); for the third option only
        // the low two bits of byte 4 are checked, and they must equal 2.
        assertEquals((byte) 0x88, lastFrame()[2]);
        assertEquals(2, lastFrame()[4] & 3);
        assertTrue(capture.optionThird.isSelected());
    }

    @Test
    public void otherPageCalibratesTrimsAndUpdatesTheFirmware() throws Exception {
        // the gimbal (kind 1) is at levels 13 and 10; the app carries 14 and 11
        PrefStore.putInt(app, "key_gimbal_version_pi_1", 14);
        PrefStore.putInt(app, "key_gimbal_version_pi_4", 11);
        // The peer reports its state with 0x91; the test waits for DeviceState.ready before it
        // opens the page that compares levels.
        gimbal.send(0x91, gimbal.state);
        await(() -> DeviceState.instance.ready);

        // Row 5 is the other page; its calibrate button should post a ModeSwitchEvent whose type
        // is TYPE_GYRO.
        GimbalOtherView other = (GimbalOtherView) openRow(5);
        other.findViewById(ResourceIds.idLowerT3).performClick();
        assertEquals("TYPE_GYRO", last(ModeSwitchEvent.class).type);

        other.findViewById(ResourceIds.idLowerN3).performClick();
        // Runs the fragment transaction the trim click queued, so the TrimDialog can be found
        // among the fragments at once.
        activity.getFragmentManager().executePendingTransactions();
        TrimDialog trim = (TrimDialog) activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TrimDialog).findFirst().get();
        // The roll fine-tune view is the first child of the dialog's root; its close button should
        // make it GONE, and the dialog is then dismissed by hand.
        CAPGimbalRollFineTuneViewCompat roll = (CAPGimbalRollFineTuneViewCompat) ((ViewGroup) trim.rootView).getChildAt(0);
        roll.findViewById(ResourceIds.CLOSE_BUTTON).performClick();
        assertEquals(View.GONE, roll.getVisibility());
        trim.dismiss();

        // With the stored levels 14 and 11 above the gimbal's 13 and 10, the update entry is
        // expected to be visible.
        View update = other.findViewById(ResourceIds.idUpperG2);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted to the main looper before the test starts
        // polling for the update frame.
        ShadowLooper.idleMainLooper();
        // Polls for the first frame whose command byte is 0xA8; received may still be empty at
        // first, which the isEmpty guard covers.
        await(() -> !gimbal.received.isEmpty() && lastFrame()[2] == (byte) 0xA8);
        assertArrayEquals(BlePeer.frame(0xA8, (byte) 'a'), lastFrame());
        assertEquals(View.VISIBLE, other.tipView.getVisibility());

        // part 1 done: part 4 is asked for a second later (the page takes one part reply a
        // second, by wall clock), then the update is ended
        await(() -> DeviceState.instance.part1Level == 14);
        // The sleep passes the wall-clock second the page measures; idling the main looper by the
        // same span runs whatever the page scheduled within it.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        await(() -> DeviceState.instance.part4Level == 11);
        await(() -> other.tipView.getVisibility() == View.GONE);
        // The update ends with an 0xA8 frame carrying 0 and an alert whose message is not empty.
        assertArrayEquals(BlePeer.frame(0xA8, (byte) 0), lastFrame());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
    }

    /** The pans (signed, from the data at [4]) of the joystick frames the gimbal got, in order. */
    List<Integer> pans() {
        List<Integer> pans = new ArrayList<>();
        for (byte[] f : gimbal.received) {
            // Bytes 4 and 5 form a big-endian 16-bit pan, and the short cast makes it signed:
            // 0xFF,0xF6 gives -10 and 0x00,0x0A gives 10. The & 0xFF stops the low byte's sign
            // from spreading into the high bits.
            if (f[2] == PacketBuilder.CMD_JOYSTICK) pans.add((int) (short) ((f[4] << 8) | (f[5] & 0xFF)));
        }
        return pans;
    }

    int lastPan() {
        List<Integer> pans = pans();
        // 0 when no joystick frame has arrived yet, so the checks lastPan() > 0 and < 0 both stay
        // false until one does.
        return pans.isEmpty() ? 0 : pans.get(pans.size() - 1);
    }

    int frameCentre(CAPTrackTargetView frame) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        // The frame's horizontal centre in its parent, from its layout margins: a leftMargin of
        // 100 and a width of 60 give 130.
        return params.leftMargin + params.width / 2;
    }

    @Test
    public void trackingControlStartsFaceTrackingOnTheReadBackFramesUntilQuit() throws Exception {
        CAPOrientationManager.getInstance().setOrientation(90); // held upright
        CAPLPUISwitcher.state = null; // no mode switched on yet
        // Tracking starts with no face, so the first drawn frames must report that and send no
        // pan.
        FaceDetector.handDetections(Collections.emptyList());
        // the preview's GL surface comes up; each drawn frame is read back while tracking
        CameraPreview preview = (CameraPreview) activity.cameraView.preview;
        // The GL callbacks are called with null arguments, and the surface is sized 960x720 before
        // any frame is drawn.
        preview.renderer.onSurfaceCreated(null, null);
        preview.renderer.onSurfaceChanged(null, 960, 720);
        // The start control adds a TkDialog fragment, and executePendingTransactions makes it
        // findable at once; its face button chooses face tracking.
        activity.findViewById(ResourceIds.trackStart).performClick();
        activity.getFragmentManager().executePendingTransactions();
        TkDialog modes = (TkDialog) activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TkDialog).findFirst().get();
        modes.rootView.findViewById(ResourceIds.faceButton).performClick();

        // no face: the frame tells so, nothing is sent
        await(() -> {
            preview.renderer.onDrawFrame(null);
            // Each poll draws one more frame, until the newest CropInfo carries index 3, the
            // report for a frame without a face.
            return last(CropInfo.class) != null && last(CropInfo.class).index == 3;
        });
        // Every joystick frame so far must have a pan of 0, which also holds when none has been
        // sent.
        assertTrue(pans().stream().allMatch(p -> p == 0));

        CAPTrackTargetView frame = activity.findViewById(ResourceIds.trackTarget);
        // The screen's midline; the frame's centre is compared to it as the face moves from side
        // to side.
        int middle = PreviewConfig.previewWidth / 2;
        // The face is centred at x 370 of the tracker's 480-wide frame, right of 240, so the pan
        // turns positive and the frame moves right of middle.
        FaceDetector.handDetections(Collections.singletonList(Detection.create(new RectF(340, 150, 400, 210))));
        await(() -> {
            preview.renderer.onDrawFrame(null);
            return lastPan() > 0 && frame.isShown() && frameCentre(frame) > middle;
        });
        // Now the face is centred at x 110, left of 240, so the pan turns negative and the frame
        // moves left of middle.
        FaceDetector.handDetections(Collections.singletonList(Detection.create(new RectF(80, 150, 140, 210))));
        await(() -> {
            preview.renderer.onDrawFrame(null);
            return lastPan() < 0 && frameCentre(frame) < middle;
        });

        // quit, and choosing face again tracks again
        for (int choice = 0; choice < 2; choice++) {
            // The loop quits twice: after the first quit, face tracking is chosen again and must
            // send new negative pans; the second quit breaks out, and the checks below run on a
            // stopped tracker.
            activity.findViewById(ResourceIds.tkQuit).performClick();
            await(() -> {
                // Each poll moves the main looper on by 100 ms, so the frame's delayed hiding can
                // run; the quit counts as done once the frame is hidden and the commander's write
                // queue is empty.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return !frame.isShown() && CameraCommander.getInstance().writeQueue.isEmpty();
            });
            if (choice == 1) break;
            // Number of pans before the restart, so that only pans sent after it can satisfy the
            // wait.
            int quitAt = pans().size();
            activity.findViewById(ResourceIds.trackStart).performClick();
            activity.getFragmentManager().executePendingTransactions();
            ((TkDialog) activity.getFragmentManager().findFragmentByTag("")).rootView.findViewById(ResourceIds.faceButton).performClick();
            await(() -> {
                preview.renderer.onDrawFrame(null);
                return lastPan() < 0 && pans().size() > quitAt && frame.isShown();
            });
        }
        // sent ends up as the pan count taken before the second round. The first round of five
        // draws may let one frame that was queued before the quit go out; the second round must
        // add none.
        int sent = -1;
        // the frames drawn after the quit (the first few let a frame sent before it through)
        for (int round = 0; round < 2; round++) {
            sent = pans().size();
            for (int i = 0; i < 5; i++) {
                preview.renderer.onDrawFrame(null);
                Thread.sleep(10);
            }
            await(() -> CameraCommander.getInstance().writeQueue.isEmpty());
        }
        assertEquals(sent, pans().size());
        // After the final quit the tracker waits for a new start, and the UI switcher's state is
        // back to null.
        assertEquals(TrackingThread.TrackingStatus.WAIT_INIT, TrackingThread.status);
        assertNull(CAPLPUISwitcher.state);
    }

    /** A user's drag (or tap) on the view from (x0, y0) to (x1, y1). */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        // Down at 0 ms, move at 10 ms and up at 20 ms, all as pointer 0; with equal start and end
        // points this makes a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void targetChoiceTracksTheBoxDraggedOverThePreviewUntilQuit() throws Exception {
        // The screen is held upright, as in the face test, and the surface is brought up at
        // 960x720 before the pixels are filled.
        CAPOrientationManager.getInstance().setOrientation(90);
        CameraPreview preview = (CameraPreview) activity.cameraView.preview;
        preview.renderer.onSurfaceCreated(null, null);
        preview.renderer.onSurfaceChanged(null, 960, 720);
        // the GPU's read-back: a checkered square right of centre at (330, 150) of the tracker's
        // 480x360 frame, at twice that size and bottom row first
        byte[] square = FocusTrackingTest.square(330, 150);
        // The renderer's pixel buffer is filled in place through its backing array, so the next
        // draws read these bytes back.
        byte[] readBack = preview.renderer.pixelBuffer.array();
        for (int row = 0; row < 720; row++) {
            for (int col = 0; col < 960; col++) {
                // Output pixel (row, col) copies 4 bytes from square pixel (col/2, 359 - row/2),
                // which doubles the size and flips the rows. Row 10, col 661 reads offset
                // ((359-5)*480+330)*4 = 681000.
                System.arraycopy(square, ((359 - row / 2) * 480 + col / 2) * 4, readBack, (row * 960 + col) * 4, 4);
            }
        }
        // on a small phone the control's start lies over the camera list: a tap there opens it
        View trackStart = activity.findViewById(ResourceIds.trackStart);
        // Under the 640x360 dp qualifier, the start control's left edge lies left of the camera
        // stage's right edge, so the two overlap.
        assertTrue(trackStart.getLeft() < activity.cameraStage.getRight());
        int[] at = new int[2];
        trackStart.getLocationInWindow(at);
        // The tap goes through the decor view at 2 px right and 10 px down from the control's
        // corner, so the view on top at that point receives it, not the control directly.
        drag(activity.getWindow().getDecorView(), at[0] + 2, at[1] + 10, at[0] + 2, at[1] + 10);
        // Idling runs what the tap posted, and executePendingTransactions adds the TkDialog, whose
        // target button shows the selection box.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getFragmentManager().executePendingTransactions();
        ((TkDialog) activity.getFragmentManager().findFragmentByTag("")).rootView.findViewById(ResourceIds.targetButton).performClick();
        TargetRectView box = activity.findViewById(ViewIds.targetRect);
        await(box::isShown);

        // A first, small drag at (100,100)-(140,140). Across both drags only one RegionState may
        // be posted, the one from the second drag.
        drag(box, 100, 100, 140, 140);
        // Scales the tracker's 480x360 coordinates to preview pixels: a 960-wide preview gives x =
        // 2, so the square's left edge at 330 maps to 660.
        float x = PreviewConfig.previewWidth / 480f, y = PreviewConfig.previewHeight / 360f;
        drag(box, 330 * x, 150 * y, 390 * x, 210 * y);
        await(() -> last(RegionState.class) != null);
        assertEquals(1, events.stream().filter(e -> e instanceof RegionState).count());
        // The region is the second drag's start and end in preview pixels, truncated to int.
        assertEquals(new Rect((int) (330 * x), (int) (150 * y), (int) (390 * x), (int) (210 * y)), last(RegionState.class).bounds);

        CAPTrackTargetView frame = activity.findViewById(ResourceIds.trackTarget);
        await(() -> {
            preview.renderer.onDrawFrame(null);
            // The square spans 330 to 390, so its centre of 360 is scaled to preview pixels, and
            // the frame's centre must land within 16 px of it.
            return TrackingThread.status == TrackingThread.TrackingStatus.TRACKING && lastPan() > 0
                    && frame.isShown() && Math.abs(frameCentre(frame) - 360 * x) < 16;
        });

        activity.findViewById(ResourceIds.tkQuit).performClick();
        // Quitting hides the box and returns the tracker to WAIT_INIT.
        await(() -> !box.isShown() && TrackingThread.status == TrackingThread.TrackingStatus.WAIT_INIT);
    }
}
