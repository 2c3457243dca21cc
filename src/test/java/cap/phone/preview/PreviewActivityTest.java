/*
 * Robolectric tests of CAPLPPreviewActivity. setUp() clears ShadowHostCameraDevice.lastSession,
 * installs HostCameras, grants the camera and audio permissions and fully sets up the activity.
 * openRow() taps a row in a settings stage's list and returns the page pushed on top, which back
 * presses pop again until the activity finishes. One test checks that a capture session gets a
 * repeating request, another that beautify reaches the renderer's filter, another that the
 * other-settings page changes preferences and exits. The tracking test collects ShortcutEvents
 * through onEvent() on the default EventBus. tearDown() destroys the activity and turns beautify
 * off, since BeautifyManager.Instance is shared between tests.
 */
package cap.phone.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import app.focus.TrackingThread;
import app.render3.OesTexture;
import app.res.ResourceIds;
import app.res.ViewIds;
import app.ui2.SettingsPanelFragmentA;
import beauty.BeautifyManager;
import beauty.BeautifyMode;
import cap.device.common.view.set.view.CAPStageViewCompat;
import cap.phone.set.custom.CAPLPFaceBeautifyView;
import cap.phone.set.custom.CameraOtherView;
import cap.phone.set.list.CAPLPCameraSetListView;
import cap.phone.set.list.CAPLPSecondCameraStageView;
import cap.publics.CAPUI.CAPListView;
import camera.CameraSettings;
import cap.tracking.view.LoveModeDialog;
import cap.tracking.view.TKQuitLy;
import cap.tracking.view.TkDialog;
import event.ShortcutEvent;
import org.robolectric.shadows.ShadowDialog;
import shortcut.ShortcutButton;

import java.util.ArrayList;
import java.util.List;
import com.dy.capture.camera.HostCameras;
import com.dy.capture.google.R;
import com.dy.capture.camera.ShadowHostCameraDevice;
import prefs.PrefStore;
import render.CameraPreview;
import render.filter.SceneFilter;

/** The second camera UI opened as HomeActivity opens it, and its camera settings pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostCameraDevice.class)
public class PreviewActivityTest {
    Application app;
    ActivityController<CAPLPPreviewActivity> controller;
    CAPLPPreviewActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so previewRuns only passes on a session made in this test.
        ShadowHostCameraDevice.lastSession = null;
        // Done before the activity is built, since setup() runs its create and resume steps
        // straight away.
        HostCameras.install(app);
        // Granted before setup(), so the activity's first lifecycle calls already see both
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(CAPLPPreviewActivity.class, new Intent(app, CAPLPPreviewActivity.class)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // faceBeautifyChangesThePreviewFilter turns beautify on, and the shared manager would
        // otherwise keep it on for later tests.
        BeautifyManager.Instance.setEnabled(false);
    }

    /**
     * Up to 300 rounds of 10 ms, about 3 s, idling the main looper each round; then asserts the
     * condition, failing with "timed out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Taps row position of the settings list of the given stage. */
    CAPStageViewCompat.Stage openRow(int stageId, int position) {
        // The list is looked up in the stage's first child, and performItemClick gets a null view
        // with the position used as the id; stage.top() is the page the tap pushed.
        CAPStageViewCompat stage = activity.findViewById(stageId);
        CAPListView list = stage.getChildAt(0).findViewById(ResourceIds.stageListView);
        list.performItemClick(null, position, position);
        return stage.top();
    }

    @Test
    public void previewRuns() throws Exception {
        assertTrue(activity.cameraView.started);
        CameraPreview preview = (CameraPreview) activity.cameraView.preview;
        // Set by hand before onSurfaceChanged() below.
        preview.renderer.surfaceTexture = new OesTexture(1);
        // Runs 500 ms of delayed main-thread work before the surface size is given.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        preview.onSurfaceChanged(1920, 1080);
        // Passes once a session exists and its repeating request is set.
        waitFor(() -> ShadowHostCameraDevice.lastSession != null && ShadowHostCameraDevice.lastSession.repeating != null);
    }

    @Test
    public void cameraListOpensItsPagesAndBackClosesThem() {
        // Row 1 opens the face beautify page, row 7 the other-settings page and row 4 the capture
        // type list; each back press pops the page just opened.
        assertTrue(openRow(ResourceIds.cameraStage, 1) instanceof CAPLPFaceBeautifyView);
        activity.onBackPressed();
        assertTrue(openRow(ResourceIds.cameraStage, 7) instanceof CameraOtherView);
        activity.onBackPressed();

        CAPLPSecondCameraStageView types = (CAPLPSecondCameraStageView) openRow(ResourceIds.cameraStage, 4);
        assertEquals(4, types.items.size());
        ((CAPListView) types.findViewById(ResourceIds.linearListView)).performItemClick(null, 2, 2);
        // Picking item 2 sets capture mode 2, marks that item selected and gives row 4 of the
        // settings list the icon capture_type_icon_3.
        assertEquals(2, CameraSettings.getInstance().getCaptureMode());
        assertTrue(types.items.get(2).selected);
        CAPLPCameraSetListView list = activity.findViewById(ResourceIds.cameraSetList);
        assertEquals(R.drawable.capture_type_icon_3, list.items.get(4).valueIcon);

        activity.onBackPressed();
        // The first back press closes the type page and shows the list again; the second, with no
        // page open, finishes the activity.
        assertEquals(View.VISIBLE, list.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void faceBeautifyChangesThePreviewFilter() throws Exception {
        CAPLPFaceBeautifyView page = (CAPLPFaceBeautifyView) openRow(ResourceIds.cameraStage, 1);
        // The switch turns beautify on and the warm option then picks the Warm mode.
        page.beautySwitch.performClick();
        page.warmLayout.performClick();
        assertTrue(BeautifyManager.Instance.isActive());
        assertEquals(BeautifyMode.Warm, BeautifyManager.Instance.getState().getMode());
        assertEquals(View.VISIBLE, page.warmIcon.getVisibility());

        CameraPreview preview = (CameraPreview) activity.cameraView.preview;
        // the switch's scene (None) reaches the renderer first; the Warm one replaces it
        waitFor(() -> preview.renderer.scene2 != null && preview.renderer.scene2.filter instanceof SceneFilter
                && ((SceneFilter) preview.renderer.scene2.filter).currentScene != BeautifyMode.None);
        assertEquals(BeautifyMode.Warm, ((SceneFilter) preview.renderer.scene2.filter).currentScene);
    }

    @Test
    public void cameraOtherPageSwitchesMirrorAutoConnectAndExits() {
        CameraOtherView page = (CameraOtherView) openRow(ResourceIds.cameraStage, 7);
        // The value shown on the page when it opens.
        assertEquals("1.0", ((TextView) page.findViewById(ResourceIds.idLowerW3)).getText().toString());
        // idUpperW2 stores front_mirror and idLowerA3 sets auto-connect.
        page.findViewById(ResourceIds.idUpperW2).performClick();
        assertTrue(PrefStore.getBoolean(app, "front_mirror", false));
        page.findViewById(ResourceIds.idLowerA3).performClick();
        assertTrue(CameraSettings.getInstance().isAutoConnect());

        View hidden = page.findViewById(ResourceIds.idUpperF2);
        // Five taps on idUpperF2 open SettingsPanelFragmentA.
        for (int i = 0; i < 5; i++) {
            hidden.performClick();
        }
        // Commits the pending fragment transaction so the panel is in the fragment list before the
        // search.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SettingsPanelFragmentA).findFirst().orElse(null));

        // idLowerP3 sets result code 6677 and finishes the activity.
        page.findViewById(ResourceIds.idLowerP3).performClick();
        assertEquals(6677, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * Filled by onEvent() while this test is registered, in the order the events are posted.
     */
    final List<ShortcutButton> shortcuts = new ArrayList<>();

    @Subscribe
    public void onEvent(ShortcutEvent event) {
        shortcuts.add(event.button);
    }

    @Test
    public void trackingDialogsAndFrameStartAndQuitTracking() {
        // Registered so onEvent() receives each ShortcutEvent posted on the default bus.
        EventBus.getDefault().register(this);
        // the statuses are posted by hand here; the tracking the choices start is PreviewGimbalTest's
        EventBus.getDefault().unregister(activity.focusController);
        TkDialog modes = new TkDialog();
        modes.show(activity.getFragmentManager(), "");
        // Committed at once so rootView exists before the button is looked up.
        activity.getFragmentManager().executePendingTransactions();
        modes.rootView.findViewById(ResourceIds.targetButton).performClick();
        assertEquals(ShortcutButton.BTN_TK_TARGET, shortcuts.get(0));

        LoveModeDialog love = new LoveModeDialog();
        love.show(activity.getFragmentManager(), "");
        activity.getFragmentManager().executePendingTransactions();
        love.rootView.findViewById(ResourceIds.fullButton).performClick();
        assertEquals(ShortcutButton.BTN_TK_FACE, shortcuts.get(1));
        // After the full button both static flags are true, and a tip dialog is shown.
        assertTrue(TkDialog.faceMode && TkDialog.fullMode);
        Dialog tip = ShadowDialog.getLatestDialog();
        ((CheckBox) tip.findViewById(ViewIds.checkBox)).setChecked(true);
        tip.findViewById(ViewIds.confirmButton).performClick();
        // Ticking the box before confirming stores love_tip.
        assertTrue(PrefStore.getBoolean(app, "love_tip", false));

        // the tracker locks on: the frame shows (without its own quit in face and full mode)
        EventBus.getDefault().post(TrackingThread.TrackingStatus.TRACKING);
        View frame = activity.findViewById(ResourceIds.trackTarget);
        TKQuitLy quit = activity.findViewById(ResourceIds.tkQuit);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // In face and full mode the frame's own quit view is GONE while the separate TKQuitLy is
        // shown.
        assertEquals(View.GONE, frame.findViewById(ResourceIds.trackQuit).getVisibility());
        assertEquals(View.VISIBLE, quit.getVisibility());
        quit.performClick();
        assertEquals(ShortcutButton.BTN_TK_QUIT, shortcuts.get(2));
        // The tap posts BTN_TK_QUIT and hides the quit view.
        assertEquals(View.INVISIBLE, quit.getVisibility());
        EventBus.getDefault().post(TrackingThread.TrackingStatus.WAIT_INIT);
        // After WAIT_INIT and 300 ms of main-looper time the frame is gone.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, frame.getVisibility());
        // Unregistered so this test instance does not stay on the default bus into later tests.
        EventBus.getDefault().unregister(this);
    }
}
