/*
 * Works the camera screen under Robolectric on the host camera shadows, and checks what taps,
 * keys, touches and gimbal messages do to capture sessions, the media store, sounds, dialogs and
 * screen state. The screen, app, controller and media store come from ScreenTestBase, together
 * with open, pickMode, nextSession, later, waitFor, camera and stream. Most tests open the screen,
 * act, then take the session the action built with nextSession before checking its requests or
 * captures. Gimbal input arrives as CommandMessage events on the default EventBus, and timers
 * advance through ShadowLooper. The template tests chain pickTemplate, recordClip and keepClip in
 * that order.
 */
package com.dy.capture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.camera.CameraController;
import app.camera.CameraController.CaptureMode;
import app.camera.CameraPrefs;
import app.camera.CaptureController;
import app.camera.CaptureFragments;
import app.dialog.GuideOverlay;
import app.command.CameraAction;
import app.command.CommandMessage;
import app.render3.OesTexture;
import app.res.RawRes;
import app.res.ViewIds;
import app.util.FileUtils;
import app.util.HostMediaStore;
import app.bravilin.ViewAction;
import com.dy.capture.camera.CameraParams;
import com.dy.capture.camera.HostCameras;
import com.dy.capture.camera.HostSession;
import com.dy.capture.camera.ShadowHostCameraDevice;
import com.dy.capture.view.TemplateModeView;
import com.pelroria.camera.PermissionsActivity;
import prefs.PrefStore;
import render.CameraPreview;
import res.RawIds;

/** The camera screen worked as a user works it, on the host's cameras. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest extends ScreenTestBase {
    @Test
    public void opensWithThePreview() throws Exception {
        HostSession session = open();

        assertEquals(View.GONE, activity.guideView.getVisibility());
        // The first preview's repeating request asks for continuous-picture autofocus, and the
        // screen starts in video mode.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) session.repeating.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureMode.MODE_VIDEO, activity.cameraManager.mode);
    }

    @Test
    public void shutterTakesAPhotoAfterTheSelfTimerWithItsSound() throws Exception {
        // The three-second timer is stored before open, so the screen reads it when it starts.
        CameraPrefs.setTimeCount(app, 3);
        HostSession session = open();
        pickMode(1);
        assertEquals(CaptureMode.MODE_PHOTO, activity.cameraManager.mode);

        // The shutter starts the countdown: the label shows 3 at once, and no capture is made
        // until the looper is moved on by three seconds.
        activity.rightControlView.recordButton.performClick();
        TextView countdown = activity.findViewById(ViewIds.upperLabel);
        assertEquals("3", countdown.getText().toString());
        assertTrue(session.captures.isEmpty());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(1, session.captures.size());
        // A minimal JPEG: start marker, three bytes, end marker. The shadow camera's callback
        // delivers it as the taken picture.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        camera().callback.onPictureTaken(jpeg);
        ShadowLooper.idleMainLooper();
        // Row 1 of the media store is the saved photo.
        assertEquals("image/jpeg", mediaStore.rows.get(1L).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        ShadowSoundPool sounds = shadowOf(soundPool());
        // The sound pool's loads are completed by hand; wasResourcePlayed then tells whether the
        // screen played the countdown and the shutter sound.
        sounds.notifyResourceLoaded(RawIds.countdown, true);
        sounds.notifyResourceLoaded(RawRes.shutterSound, true);
        assertTrue(sounds.wasResourcePlayed(RawIds.countdown));
        assertTrue(sounds.wasResourcePlayed(RawRes.shutterSound));
    }

    static android.media.SoundPool soundPool() throws Exception {
        // Reads SoundPlayer's private static soundPool by reflection; get(null) because the field
        // is static.
        java.lang.reflect.Field field = app.capture.ui.SoundPlayer.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return (android.media.SoundPool) field.get(null);
    }

    /** Registers the recording at uri with the host's media extractor: one video sample. */
    void recorded(android.net.Uri uri) {
        // Registers one 1920x1080 H.264 track holding a single sample for uri, so the merge finds
        // data in each segment.
        android.media.MediaFormat format = android.media.MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(
                org.robolectric.shadows.util.DataSource.toDataSource(app, uri, null), format, new byte[]{0, 0, 0, 1, 9});
    }

    @Test
    public void recordsTwoSegmentsAndSavesTheMergedVideo() throws Exception {
        HostSession preview = open();

        // The record button builds a new session for recording; the first segment's URI is then
        // given media to read.
        activity.rightControlView.recordButton.performClick();
        HostSession first = nextSession(preview);
        assertTrue(activity.cameraManager.isRecording());
        recorded(android.net.Uri.parse("content://media/external/video/media/1"));
        later();
        // the second shutter pauses: the segment is kept
        activity.rightControlView.shutterButton.performClick();
        assertFalse(activity.cameraManager.isRecording());
        assertEquals(1, activity.cameraManager.capturedUris.size());
        // the preview session the pause builds streams before the next tap, as on the phone
        HostSession paused = nextSession(first);
        later();
        // The second shutter tap resumes recording in a new session, and segment 2 gets its media.
        activity.rightControlView.shutterButton.performClick();
        nextSession(paused);
        recorded(android.net.Uri.parse("content://media/external/video/media/2"));
        later();
        // the record button ends it: both segments become one video
        activity.rightControlView.recordButton.performClick();

        // After the merge, only row 3 remains: the segment rows, whose URIs ended in 1 and 2, are
        // gone.
        waitFor(() -> mediaStore.rows.size() == 1 && mediaStore.rows.containsKey(3L));
        assertEquals("video/mp4", mediaStore.rows.get(3L).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The merged file at the row's DATA path must have been written with content.
        assertTrue(new java.io.File(mediaStore.rows.get(3L).getAsString(MediaStore.MediaColumns.DATA)).length() > 0);
    }

    @Test
    public void switchesCameraFromTheButtonAndFromTheGimbalKey() throws Exception {
        HostSession back = open();

        // The pano button switches cameras here: camera 1 after the tap, back to camera 0 after
        // the gimbal's SWITCH_CAMERA message, which carries no data.
        activity.rightControlView.panoButton.performClick();
        HostSession front = nextSession(back);
        assertEquals("1", camera().cameraId);

        later();
        EventBus.getDefault().post(new CommandMessage(CameraAction.SWITCH_CAMERA, null));
        nextSession(front);
        assertEquals("0", camera().cameraId);
    }

    @Test
    public void focusZoomOnAFrontCameraWithNoFocusRangeIsRefused() throws Exception {
        HostSession back = open();
        activity.rightControlView.panoButton.performClick();
        nextSession(back);
        // The front camera reports no focus range and lens zoom is off, so applyZoom(1.2f) is
        // refused and the message shows notSupported.
        camera().minFocusDistance = null;
        CameraController.useLensZoom = false;

        activity.pingTouchView.applyZoom(1.2f);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(res.StringIds.notSupported), activity.messageText.getText().toString());
    }

    @Test
    public void bluetoothRefusedIsNotAskedForAgainOnReturn() throws Exception {
        open();
        // open leaves the Bluetooth enable request as the next started activity.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        // The refusal is delivered while the screen is paused; after resume and idling, no new
        // request has been started.
        controller.pause();
        shadowOf(activity).receiveResult(enable, android.app.Activity.RESULT_CANCELED, null);
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void volumeKeyIsTheShutterAndBackIsBlockedWhileRecording() throws Exception {
        HostSession preview = open();

        // Volume down acts as the shutter in video mode and starts recording in a new session.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        nextSession(preview);
        assertTrue(activity.cameraManager.isRecording());

        // While recording, back does not finish the screen and shows the recording_back_tip toast
        // instead.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(res.StringIds.recording_back_tip), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds an event with one finger pointer per point, ids 0 upward, pressure and size 1. The
     * remaining obtain arguments set x and y precision to 1 and the meta, button, device, edge,
     * source and flag values to 0.
     */
    static MotionEvent touch(long down, long time, int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void tapFocusesDragSetsExposureAndPinchZooms() throws Exception {
        HostSession session = open();
        View touchLayer = activity.pingTouchView;
        long t = SystemClock.uptimeMillis();

        // A 50 ms tap at (200, 200) switches autofocus to AUTO and sets focus regions.
        touchLayer.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[]{200, 200}));
        touchLayer.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, new float[]{200, 200}));
        ShadowLooper.idleMainLooper();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) session.repeating.get(CaptureRequest.CONTROL_AF_MODE));
        assertNotNull(session.repeating.get(CaptureRequest.CONTROL_AF_REGIONS));

        // a drag while the focus panel shows moves the exposure bar
        t += 1000;
        // The finger rises 40 px per step across five moves, ending at y 0 (200 px in all), while
        // the focus panel from the tap is still up.
        touchLayer.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[]{200, 200}));
        for (int i = 1; i <= 5; i++) {
            touchLayer.dispatchTouchEvent(touch(t, t + i * 20, MotionEvent.ACTION_MOVE, new float[]{200, 200 - i * 40}));
        }
        touchLayer.dispatchTouchEvent(touch(t, t + 200, MotionEvent.ACTION_UP, new float[]{200, 0}));
        // The exposure bar has left its start value of 50, and the request's exposure compensation
        // is no longer 0.
        assertTrue(activity.pingTouchView.seekBarPrimary.getProgress() != 50);
        assertTrue(session.repeating.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION) != 0);

        // two fingers spreading zoom in
        float before = activity.cameraManager.getZoom();
        t += 1000;
        touchLayer.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[]{300, 300}));
        // The second finger goes down: ACTION_POINTER_DOWN with pointer index 1 shifted into the
        // action's index bits.
        touchLayer.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[]{300, 300}, new float[]{400, 300}));
        for (int i = 1; i <= 5; i++) {
            // Each finger moves 30 px outward per step, so after five steps they are 400 px apart
            // instead of 100.
            touchLayer.dispatchTouchEvent(touch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE,
                    new float[]{300 - i * 30, 300}, new float[]{400 + i * 30, 300}));
        }
        // The spread raised the zoom and set a crop region on the repeating request.
        assertTrue(activity.cameraManager.getZoom() > before);
        assertNotNull(session.repeating.get(CaptureRequest.SCALER_CROP_REGION));
    }

    /** A key of the gimbal as its link delivers it. */
    static void gimbalKey(int code) {
        // Posts the key as CONTROL_DATA: a six-byte message with the key code at index 2 and zeros
        // after it.
        EventBus.getDefault().post(new CommandMessage(CameraAction.CONTROL_DATA, new byte[]{-86, -86, (byte) code, 0, 0, 0}));
    }

    @Test
    public void gimbalKeysZoomRecordAndTakeAPhoto() throws Exception {
        HostSession preview = open();

        // zoom-in key held, then released: the zoom climbs and stops
        gimbalKey(-80);
        // After 200 ms of the held key the zoom is above 1; after the release and another 200 ms
        // it has not moved, within 0.0001.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        float zoomed = activity.cameraManager.getZoom();
        assertTrue(zoomed > 1f);
        gimbalKey(-79);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(zoomed, activity.cameraManager.getZoom(), 0.0001f);

        // the short key records in video mode
        gimbalKey(-109);
        // The short key in video mode starts recording in a new session, and pressed again it
        // stops.
        ShadowLooper.idleMainLooper();
        HostSession recording = nextSession(preview);
        assertTrue(activity.cameraManager.isRecording());
        later();
        gimbalKey(-109);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.cameraManager.isRecording());

        // the long key turns the wheel to photo, then the short key takes one
        later();
        // The long key switches the mode to photo and builds a new session, on which the short key
        // makes one capture.
        gimbalKey(-108);
        ShadowLooper.idleMainLooper();
        assertEquals(CaptureMode.MODE_PHOTO, activity.cameraManager.mode);
        HostSession photo = nextSession(recording);
        later();
        gimbalKey(-109);
        ShadowLooper.idleMainLooper();
        assertEquals(1, photo.captures.size());
    }

    @Test
    public void slowMotionTimeLapseAndHitchcockFromTheModeWheel() throws Exception {
        HostSession preview = open();
        // Slow motion is expected on the back camera; mode 3 switches the view's controller to
        // Camera2VideoCapture.
        assertTrue(activity.cameraManager.isSlowMotionSupported()); // the back camera has high-speed sizes

        pickMode(3);
        assertEquals(CaptureMode.MODE_SLOW, activity.cameraManager.mode);
        HostSession slow = nextSession(preview);
        assertTrue(activity.cameraView.controller instanceof com.dy.capture.camera.Camera2VideoCapture);

        // Mode 5 is time-lapse; its recording starts in a new session and stops with the second
        // tap.
        pickMode(5);
        assertEquals(CaptureMode.MODE_TIMELAPSE, activity.cameraManager.mode);
        HostSession timeLapse = nextSession(slow);
        activity.rightControlView.recordButton.performClick();
        nextSession(timeLapse);
        assertTrue(activity.cameraManager.isRecording());
        later();
        activity.rightControlView.recordButton.performClick();
        assertFalse(activity.cameraManager.isRecording());

        // Hitchcock: the guide dialog first, then the target tracker and the dolly-zoom scene
        later();
        // Mode 4 first shows the hand fragment; dismissing it starts the target tracker and shows
        // the switch label.
        pickMode(4);
        assertEquals(CaptureMode.MODE_HITCHCOCK, activity.cameraManager.mode);
        assertTrue(CaptureFragments.isHandFragmentShowing());
        CaptureFragments.handFragment.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(CaptureController.getInstance().isTrackingActive());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.switchLabel).getVisibility());
        // the tracked subject shrinks as the camera backs away: the scene zooms in to keep its size
        assertEquals(0f, scene.SceneManager.getScene().getPosition(), 0f);
        // The same OverlayView is posted twice, with its rect shrunk from 200x200 to 100x100;
        // within 200 ms the scene's position must rise above 0.1 from 0.
        cap.publics.widget.OverlayView target = new cap.publics.widget.OverlayView();
        target.state = 1;
        target.rect.set(100, 100, 300, 300);
        EventBus.getDefault().post(target);
        target.rect.set(150, 150, 250, 250);
        EventBus.getDefault().post(target);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(scene.SceneManager.getScene().getPosition() > 0.1f);
        // Ends the tracking the Hitchcock mode started.
        CaptureController.getInstance().stopAll();
    }

    @Test
    public void videoAfterAHitchcockRecordingShowsItsElapsedTime() throws Exception {
        open();
        View timer = activity.pingContainerView.timerView;
        // The mode is set directly, with no mode change: a Hitchcock recording keeps the timer
        // hidden, and a video recording afterwards shows it.
        activity.cameraManager.mode = CaptureMode.MODE_HITCHCOCK;
        EventBus.getDefault().post(ViewAction.START_RECORD);
        assertEquals(View.GONE, timer.getVisibility());
        EventBus.getDefault().post(ViewAction.STOP_RECORD);

        activity.cameraManager.mode = CaptureMode.MODE_VIDEO;
        EventBus.getDefault().post(ViewAction.START_RECORD);
        assertEquals(View.VISIBLE, timer.getVisibility());
        EventBus.getDefault().post(ViewAction.STOP_RECORD);
    }

    @Test
    public void firstRunGuideStepsThroughToTheEnd() throws Exception {
        // Clearing the guide preference makes open show the first-run guide.
        PrefStore.putBoolean(app, "key_guide_home", false);
        open();
        GuideOverlay guide = activity.guideDialog;
        assertTrue(guide.isShowing());

        android.view.ViewGroup steps = guide.container;
        // Each click on the container shows child step and hides child step - 1; after the fourth,
        // the preference is stored as true before the done button closes the guide.
        for (int step = 1; step <= 4; step++) {
            steps.performClick();
            assertEquals(View.VISIBLE, steps.getChildAt(step).getVisibility());
            assertEquals(View.GONE, steps.getChildAt(step - 1).getVisibility());
        }
        assertTrue(PrefStore.getBoolean(app, "key_guide_home", false));
        steps.findViewById(ViewIds.guide_done).performClick();
        assertFalse(guide.isShowing());
    }

    static void extractorData(org.robolectric.shadows.util.DataSource source, String mime) {
        // Video mimes get a 1920x1080 track and any other mime a 44100 Hz stereo audio track, each
        // with the same single sample.
        android.media.MediaFormat format = mime.startsWith("video/")
                ? android.media.MediaFormat.createVideoFormat(mime, 1920, 1080)
                : android.media.MediaFormat.createAudioFormat(mime, 44100, 2);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(source, format, new byte[]{0, 0, 0, 1, 9});
    }

    @Test
    public void cameraPermissionRefusedLeavesTheCameraClosedAndGrantedOpensIt() throws Exception {
        Intent ask = cameraPermissionRequest();

        // Refused: the camera view is not started and no session was ever built.
        shadowOf(activity).receiveResult(ask, answer(ask, PackageManager.PERMISSION_DENIED), null);
        assertFalse(activity.cameraView.started);
        assertEquals(null, ShadowHostCameraDevice.lastSession);

        // The permission is granted on the app as well before the second answer, and then the
        // preview streams.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(ask, answer(ask, PackageManager.PERMISSION_GRANTED), null);
        assertEquals(View.GONE, activity.guideView.getVisibility());
        stream();
    }

    @Test
    public void anInterruptedPermissionRequestIsAnsweredAsRefused() throws Exception {
        Intent ask = cameraPermissionRequest();

        // the request was cancelled before the user chose: no permissions and no results come back
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        // Empty permission and result arrays, as from a request cancelled before the user chose;
        // the test expects result code 1 for this case.
        screen.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    /** Opens the camera screen with the camera refused, agrees to its dialog and returns the permission request. */
    Intent cameraPermissionRequest() {
        // The screen is built directly, not through open, with the camera permission denied;
        // agreeing to its dialog starts the permission request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(CameraControlActivity.class).setup();
        activity = controller.get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent ask; // the screen's Bluetooth enable request came before
        // Skips started intents without a component, such as the Bluetooth enable request, until
        // the explicit intent for the permission screen; if the queue runs out first, the call
        // returns null and the test fails.
        do ask = shadowOf(activity).getNextStartedActivityForResult().intent; while (ask.getComponent() == null);
        return ask;
    }

    /** The permission screen the camera screen started, answered by the user; returns its answer. */
    static int answer(Intent ask, int grant) {
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        // Answers every requested permission with a single grant value, then returns the result
        // code the screen set, for the caller to deliver back.
        screen.onRequestPermissionsResult(0, ask.getStringArrayExtra(PermissionsActivity.EXTRA_PERMISSIONS), new int[]{grant});
        return shadowOf(screen).getResultCode();
    }

    /** Picks a template in the gimbal-mode dialog; its guide clip gets a surface. */
    TemplateModeView pickTemplate(int button) {
        // Every media player gets a 3000 ms clip that prepares with no delay, so the guide clip
        // can play.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // Mode 6 opens the template dialog; after idling, the chosen template is clicked and
        // confirmed, which creates the template view.
        pickMode(6);
        app.dialog.GimbalModeDialog modes = activity.cameraManager.templateDialog;
        ShadowLooper.idleMainLooper();
        modes.rootView.findViewById(button).performClick();
        modes.rootView.findViewById(ViewIds.mode_confirm).performClick();
        ShadowLooper.idleMainLooper();
        TemplateModeView template = activity.cameraManager.templateView;
        android.view.SurfaceHolder holder = template.surfaceView.getHolder();
        // The fake surface holder never creates a surface, so each registered callback's
        // surfaceCreated is called by hand.
        for (android.view.SurfaceHolder.Callback callback : shadowOf(template.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return template;
    }

    /** Records the template's current clip: the record button, its 3 s countdown, the record button. */
    HostSession recordClip(HostSession session) throws InterruptedException {
        later();
        activity.rightControlView.recordButton.performClick();
        // The three-second countdown runs before recording starts in a new session; the second tap
        // stops it, and the session returned is the recording one.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        session = nextSession(session);
        assertTrue(activity.cameraManager.isRecording());
        later();
        activity.rightControlView.recordButton.performClick();
        ShadowLooper.idleMainLooper();
        return session;
    }

    /** Keeps the clip the template offers. */
    void keepClip() throws InterruptedException {
        // Waits for the confirm dialog to appear under tag "" and then presses its positive button
        // to keep the clip.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("") instanceof app.dialog.VideoConfirmDialog);
        app.dialog.VideoConfirmDialog confirm = (app.dialog.VideoConfirmDialog)
                activity.getSupportFragmentManager().findFragmentByTag("");
        confirm.rootView.findViewById(ViewIds.video_confirm_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void templateWithEffectsExportsItsClip() throws Exception {
        // the recording as the exporter reads it, through its descriptor
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
        // The descriptor's data source gets one video track, so the export has media to read.
        extractorData(org.robolectric.shadows.util.DataSource.toDataSource(new java.io.FileDescriptor()), "video/avc");
        HostSession session = open();
        TemplateModeView template = pickTemplate(ViewIds.rb_template_4);
        assertTrue(template.hasEffects());

        recordClip(session);
        keepClip();
        // The kept clip's first cached path must point to a file with content.
        assertTrue(new java.io.File(template.cachedPaths.get(0)).length() > 0);
    }

    @Test
    public void aFailedTemplateExportGivesTheControlsBack() throws Exception {
        // a recording bigger than the exporter's buffer: the export fails after its first progress
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
        // A single sample of 1,048,577 bytes, one byte over 1 MiB.
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(new java.io.FileDescriptor()),
                android.media.MediaFormat.createVideoFormat("video/avc", 1920, 1080), new byte[1024 * 1024 + 1]);
        HostSession session = open();
        TemplateModeView template = pickTemplate(ViewIds.rb_template_4);

        recordClip(session);
        // the failure hands the paused guide clip back
        waitFor(() -> !TemplateModeView.sPaused);
        assertEquals(View.GONE, template.progressBar.getVisibility());
        assertTrue(activity.rightControlView.recordButton.isEnabled());
    }

    @Test
    public void templateRecordingFromTheGimbalModeDialogToTheExport() throws Exception {
        HostSession session = open();
        TemplateModeView template = pickTemplate(ViewIds.rb_template_2);
        app.dialog.GimbalModeDialog modes = activity.cameraManager.templateDialog;
        // Template 2 offers three durations, one per clip; each round records, keeps, and takes
        // the session built after the keep.
        assertEquals(3, template.durationGroup.getChildCount());

        for (int step = 0; step < 3; step++) {
            session = recordClip(session);
            keepClip();
            session = nextSession(session);
        }
        assertEquals(3, template.cachedPaths.size());
        // With three clips cached the finish button shows; finishing starts the export.
        assertEquals(View.VISIBLE, template.finishButton.getVisibility());
        template.finishButton.performClick();

        // under the given blank names the export's paths are the clips' folder itself: it fails
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("") instanceof app.dialog.MessageDialogFragment);
        String folder = new java.io.File(FileUtils.appFilesDir).getName();
        // No media row is named after the clips' folder, the template view is cleared, and the
        // failure dialog shows exportFailedTitle.
        assertFalse(mediaStore.rows.values().stream().anyMatch(row -> folder.equals(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))));
        assertEquals(null, activity.cameraManager.templateView);
        app.dialog.MessageDialogFragment failed = (app.dialog.MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        assertEquals(activity.getString(res.StringIds.exportFailedTitle), failed.titleView.getText().toString());
        // closing it offers the next template
        failed.confirmButton.performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the failure opens a new template dialog, a different object from the one used
        // above.
        assertTrue(activity.cameraManager.templateDialog != modes);
    }
}
