package cap.tracking.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dy.capture.google.R;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.focus.FocusController;
import app.res.Attr;
import app.res.ResourceIds;
import app.res.ViewIds;
import cap.phone.orientation.CAPOrientationManager;
import cap.phone.preview.PreviewConfig;
import cap.phone.widget.CAPLPUISwitcher;
import event.ShortcutEvent;
import model.RectPair;
import peer.LinkTest;
import prefs.PrefStore;
import shortcut.ShortcutButton;
import ui.UiState;

/**
 * The tracking frame over the preview: a mode picked in the tracking dialogs, face tracking
 * started, the frame following the face, and tracking quit from the frame or the quit control.
 * Frames are 480x360 over a 960x720 preview; the face sits right of centre.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTargetViewTest {
    ActivityController<Activity> screen;
    Activity activity;
    CAPTrackTargetView frame;
    TKQuitLy quit;
    FocusController focus;
    final byte[] pixels = new byte[480 * 360 * 4];
    final List<ShortcutEvent> shortcuts = new CopyOnWriteArrayList<>();
    final List<RectPair> pairs = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onShortcut(ShortcutEvent event) {
        shortcuts.add(event);
    }

    @Subscribe
    public void onPair(RectPair pair) {
        RectPair copy = new RectPair();
        copy.first.set(pair.first);
        copy.second.set(pair.second);
        pairs.add(copy);
    }

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(Activity.class).setup();
        activity = screen.get();
        PreviewConfig.getInstance().activity = activity;
        PreviewConfig.previewWidth = 960;
        PreviewConfig.previewHeight = 720;
        CAPOrientationManager.getInstance().setOrientation(90);
        CAPLPUISwitcher.state = UiState.TRACKING;
        RelativeLayout root = new RelativeLayout(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        frame = (CAPTrackTargetView) inflater.inflate(R.layout.track_target, root, false);
        quit = (TKQuitLy) inflater.inflate(R.layout.tk_quit, root, false);
        root.addView(frame);
        root.addView(quit);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().register(this);
        FaceDetector.handDetections(Collections.singletonList(Detection.create(new RectF(340, 150, 400, 210))));
        focus = new FocusController(activity);
    }

    @After
    public void tearDown() {
        // the views leave the bus with the screen, before the tracking thread's last status
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
        focus.stopTracking();
        EventBus.getDefault().unregister(focus);
        FaceDetector.handDetections(Collections.emptyList());
        TkDialog.faceMode = false;
        TkDialog.fullMode = false;
    }

    <T extends DialogFragment> T show(T dialog) {
        dialog.show(activity.getFragmentManager(), "tk");
        activity.getFragmentManager().executePendingTransactions();
        return dialog;
    }

    /** Face tracking runs until the frame shows. */
    void track() throws Exception {
        focus.startTrackingThread(true);
        LinkTest.await(() -> {
            focus.onFrame(pixels);
            return frame.isShown();
        });
    }

    /** After a quit, tracking waits for a new start and the frame goes 300 ms later. */
    void awaitHidden(View view) throws Exception {
        LinkTest.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !view.isShown();
        });
    }

    @Test
    public void faceModeFramesTheFaceAndTheFrameQuitButtonStopsTracking() throws Exception {
        TkDialog picker = show(new TkDialog());
        picker.rootView.findViewById(ResourceIds.faceButton).performClick();
        assertTrue(TkDialog.faceMode);
        assertFalse(TkDialog.fullMode);
        assertEquals(ShortcutButton.BTN_TK_FACE, shortcuts.get(0).button);

        track();
        LinkTest.await(() -> {
            focus.onFrame(pixels);
            return ((RelativeLayout.LayoutParams) frame.getLayoutParams()).leftMargin > 0;
        });
        // the face (680, 280)-(800, 440) in preview pixels, with 8 px padding around
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(664, params.leftMargin);
        assertEquals(272, params.topMargin);
        assertEquals(136, params.width);
        assertEquals(176, params.height);
        assertEquals(View.VISIBLE, frame.quitButton.getVisibility());
        assertTrue(quit.isShown());

        frame.quitButton.performClick();
        awaitHidden(frame);
        assertEquals(ShortcutButton.BTN_TK_QUIT, shortcuts.get(shortcuts.size() - 1).button);
        assertFalse(quit.isShown());
    }

    @Test
    public void loveModeTipsOnceAndLeavesQuittingToTheQuitControl() throws Exception {
        LoveModeDialog love = show(new LoveModeDialog());
        love.rootView.findViewById(ResourceIds.fullButton).performClick();
        assertTrue(TkDialog.faceMode && TkDialog.fullMode);
        assertEquals(ShortcutButton.BTN_TK_FACE, shortcuts.get(0).button);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(Attr.titleRes), ((TextView) tip.findViewById(ViewIds.title)).getText().toString());
        tip.findViewById(ViewIds.checkBox).performClick();
        tip.findViewById(ViewIds.confirmButton).performClick();
        assertTrue(PrefStore.getBoolean(activity, "love_tip", false));

        // two faces: a pair of boxes for the heart, in preview pixels
        FaceDetector.handDetections(Arrays.asList(Detection.create(new RectF(100, 150, 160, 210)),
                Detection.create(new RectF(340, 150, 400, 210))));
        track();
        LinkTest.await(() -> {
            focus.onFrame(pixels);
            return !pairs.isEmpty();
        });
        assertEquals(new Rect(200, 300, 320, 420), pairs.get(0).first);
        assertEquals(new Rect(680, 300, 800, 420), pairs.get(0).second);
        assertEquals(View.GONE, frame.quitButton.getVisibility());
        assertTrue(quit.isShown());

        quit.performClick();
        assertFalse(quit.isShown());
        awaitHidden(frame);
    }
}
