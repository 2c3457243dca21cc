/*
 * Drives the camera screen's settings panels the way a user does, through clicks, spinner picks, a
 * seek-bar move and a touch swipe. Each test then checks the result in up to three places: the
 * stored preferences, the screen's views, and the capture request or recorder of the HostSession
 * that open() returns. Where a change rebuilds the camera session, the old session is passed to
 * nextSession before anything is read from it. The main looper is idled after most actions so that
 * posted work has run before the asserts.
 */
package com.dy.capture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import app.camera.CameraPrefs;
import app.display.AspectRatio;
import app.res.ViewIds;
import com.dy.capture.camera.HostSession;
import com.dy.capture.view.CameraSettingsView;
import prefs.PrefStore;
import render.CameraPreview;
import render.filter.SceneFilter;

/** The camera screen's settings panels used as a user uses them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelsTest extends ScreenTestBase {

    /** Picks an entry of a drop-down spinner as a tap in its list does. */
    static void choose(MaterialSpinner spinner, int index) {
        // The list is opened before the click, as a user's tap on the spinner would open it.
        spinner.expand();
        // Rows after the current entry move up by one. For example, with entry 1 selected, index 3
        // is clicked as row 2, while index 0 stays row 0.
        int row = index > spinner.getSelectedIndex() ? index - 1 : index; // the list leaves out the current entry
        spinner.getListView().performItemClick(null, row, row);
        // Idling runs whatever the selection posted, so callers can assert as soon as choose
        // returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cameraSettingsChangeRatioGridFilterSoundAndMirror() throws Exception {
        // The ratio_tip flag is stored before open(), so the screen starts with it already set.
        PrefStore.putBoolean(app, "ratio_tip", true);
        HostSession session = open();
        activity.findViewById(ViewIds.iv_settings).performClick();
        ShadowLooper.idleMainLooper();
        CameraSettingsView panel = activity.settingsView.cameraSettingsView;
        assertEquals(View.VISIBLE, activity.settingsView.getVisibility());

        // Ratio index 0 is expected to give 4:3. It rebuilds the session, so the test waits for
        // the new one before reading the view's ratio and the stored index.
        choose(panel.ratioSpinner, 0);
        nextSession(session);
        assertEquals(AspectRatio.FOUR_THREE, activity.cameraView.getAspectRatio());
        assertEquals(0, CameraPrefs.getAspectRatio(app));

        // Grid index 2 must reach both the grid view's type and the stored grid mode.
        choose(panel.gridSpinner, 2);
        assertEquals(2, activity.cameraManager.gridView.type);
        assertEquals(2, CameraPrefs.getGridMode(app));

        // The beautify_filter flag is stored before the pick, and filter index 1 is then expected
        // back from CameraPrefs.
        PrefStore.putBoolean(app, "beautify_filter", true);
        choose(panel.filterSpinner, 1);
        assertEquals(1, CameraPrefs.getBeautyFilter(app));

        // Each switch click flips its stored setting: camera sound ends up off, and front
        // mirroring ends up on.
        panel.soundSwitch.performClick();
        assertEquals(false, CameraPrefs.isCameraSound(app));
        panel.mirrorSwitch.performClick();
        assertTrue(PrefStore.getBoolean(app, "front_mirror", false)); // the key the preview reads
    }

    @Test
    public void videoResolutionFromTheLeftPanel() throws Exception {
        open();
        // The video settings button must show the resolution radio group. Picking option 0 stores
        // resolution 0 and leaves the main panel visible.
        activity.findViewById(ViewIds.iv_video_settings).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.rg_video_resolution).getVisibility());
        activity.findViewById(ViewIds.rb_video_option_0).performClick();
        assertEquals(0, CameraPrefs.getVideoResolution(app));
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.layout_main_panel).getVisibility());
    }

    @Test
    public void faceFilterDrawsTheBeautifyFilterAndItsBarSetsItsStrength() throws Exception {
        HostSession session = open();
        activity.findViewById(ViewIds.iv_face_filter).performClick();
        tap(activity.findViewById(ViewIds.cb_face_filter));
        ShadowLooper.idleMainLooper();
        CameraPreview preview = (CameraPreview) activity.cameraView.preview;
        // The face filter appears in the renderer some time after the tap, so waitFor polls until
        // the second scene holds a SceneFilter.
        waitFor(() -> preview.renderer.scene2 != null && preview.renderer.scene2.filter instanceof SceneFilter);
        SceneFilter face = (SceneFilter) preview.renderer.scene2.filter;
        // Exposure compensation is read before the bar moves, so the last assert can show that the
        // strength bar leaves it unchanged.
        Integer exposure = session.repeating.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);

        ((SeekBar) activity.findViewById(ViewIds.sb_face_filter_level)).setProgress(60);
        ShadowLooper.idleMainLooper();
        // Progress 60 must set the bilateral intensity to exactly 2, with zero tolerance.
        assertEquals(2f, face.smoothFilter.bilateralFilter.intensity, 0f);
        assertEquals(exposure, session.repeating.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void formatFromTheCameraSettingsSetsTheRecordingSize() throws Exception {
        // The test starts from stored resolution 0, then picks format index 1. Recording builds a
        // new session, and its recorder must be set to 1920x1080.
        CameraPrefs.setVideoResolution(app, 0);
        HostSession session = open();
        activity.findViewById(ViewIds.iv_settings).performClick();
        ShadowLooper.idleMainLooper();
        choose(activity.settingsView.cameraSettingsView.formatSpinner, 1); // 1080P

        activity.rightControlView.recordButton.performClick();
        nextSession(session);
        ShadowMediaRecorder recorder = shadowOf(camera().mediaRecorder);
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
    }

    @Test
    public void manualIsoAndShutterReachTheCaptureRequest() throws Exception {
        HostSession session = open();
        activity.findViewById(ViewIds.iv_exposure_mode).performClick();
        activity.findViewById(ViewIds.rb_exposure_manual).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.settingsView3A.getVisibility());
        // the stored positions 4 (ISO 1600) and 10 (1/8 s)
        assertEquals(1600, (int) session.repeating.get(CaptureRequest.SENSOR_SENSITIVITY));
        // 1000000000L / 8 is 125,000,000 ns, which is 1/8 s in the nanoseconds the request uses.
        assertEquals(1000000000L / 8, (long) session.repeating.get(CaptureRequest.SENSOR_EXPOSURE_TIME));

        // a swipe of three items turns the ISO wheel from 1600 back to 200
        ViewGroup iso = activity.settingsView3A.primaryWheel;
        // step is the width of one wheel item. For example, a 600 px wheel with 12 children gives
        // 50 px.
        float step = iso.getWidth() / (float) iso.getChildCount();
        long t = SystemClock.uptimeMillis();
        iso.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The up event lands three steps right of the down event 50 ms later, a drag of three
        // items. The stored ISO position goes from 4 to 4 - 3 = 1, which is ISO 200.
        iso.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10 + 3 * step, 10, 0));
        assertEquals(200, (int) session.repeating.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(1, CameraPrefs.getManualIso(app));
    }
}
