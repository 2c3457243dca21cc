/*
 * Exercises CameraView on its own, against the cameras HostCameras installs into Robolectric's
 * camera service, with the ShadowHostCameraDevice shadow in place. setUp builds a fresh view and
 * registers a callback that logs opens, switches and recordings into the shared events list and
 * writes stills into the HostMediaStore provider. showPreview gives the preview a texture, starts
 * the view and reports a 1920x1080 surface, which yields the first session. Tests act on the view,
 * then read the session's outputs, repeating request, captures and bursts, along with the
 * controller's reader or recorder and the media store rows.
 */
package com.dy.capture.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dy.capture.activity.ScreenTestBase.nextSession;
import static com.dy.capture.activity.ScreenTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Range;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import app.camera.CameraController.CaptureMode;
import app.capture.ui.BaseCameraActivity;
import app.display.AspectRatio;
import app.render3.OesTexture;
import app.util.BurstProgressEvent;
import app.util.HostMediaStore;
import app.util.MediaStoreHelper;
import render.CameraPreview;

/**
 * CameraView as the camera screen drives it, on the host's cameras (Robolectric's camera service,
 * with HostSession as the session). Where the camera would deliver a result or a picture, the
 * test hands it to the backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostCameraDevice.class)
public class CameraViewTest {
    Application app;
    HostMediaStore mediaStore;
    CameraView view;
    /**
     * The list is synchronized because callbacks can arrive on the camera thread as well as the
     * test thread, as in the switch test. Its order is checked as a string, so every entry counts.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing this static keeps a session left by an earlier test out of this one.
        ShadowHostCameraDevice.lastSession = null;
        HostCameras.install(app);
        // The provider is registered under MediaStore.AUTHORITY, so inserts made through the app's
        // content resolver land in mediaStore.rows. The save tests read those rows by id 1.
        mediaStore = Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        // rawRotation is static, so it is reset for each test. The photo test expects a JPEG
        // orientation of 90 with this value.
        BaseCameraActivity.rawRotation = 0;
        view = new CameraView(app, null);
        view.addCallback(new CameraView.Callback() {
            @Override
            public void onCameraOpened(CameraView cameraView) {
                events.add("opened"); // fired from CameraDevice.StateCallback.onOpened
            }

            @Override
            public void onCameraSwitched() {
                events.add("switched"); // fired after a camera switch
            }

            // Stills go into the media store rather than into events, so events never lists a
            // photo.
            @Override
            public void onPictureTaken(CameraView cameraView, byte[] data) {
                // What the camera screen does with a still: into the gallery
                MediaStoreHelper.insertImageBytes(app.getContentResolver(), data, MediaStoreHelper.createFileName(true));
            }

            @Override
            public void onVideoRecorded(CameraView cameraView, Uri uri) {
                events.add("video " + uri);
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the camera after every test. unregister runs even in tests that never registered
        // with EventBus.
        view.stop();
        EventBus.getDefault().unregister(this);
    }

    /** The preview's GL thread has its SurfaceTexture and reports the surface size. */
    HostSession showPreview() throws InterruptedException {
        // The surface texture is set before start(). The 1920x1080 surface report then leads to
        // the first session, which nextSession(null) returns.
        CameraPreview preview = (CameraPreview) view.preview;
        preview.renderer.surfaceTexture = new OesTexture(1);
        view.start();
        preview.onSurfaceChanged(1920, 1080);
        return nextSession(null);
    }

    @Test
    public void opensTheBackCameraAndStartsThePreview() throws Exception {
        HostSession session = showPreview();
        CameraParams camera = (CameraParams) view.controller;

        assertEquals("0", camera.cameraId);
        assertEquals(false, view.isFrontFacing());
        assertEquals(AspectRatio.SIXTEEN_NINE, view.getAspectRatio());
        // preview plus the 16:9 JPEG reader at the largest 16:9 still size
        assertEquals(2, session.outputs.size());
        // 4000x2250 is 16:9, since 4000 / 16 * 9 = 2250.
        assertEquals(4000, camera.jpegReader.getWidth());
        assertEquals(2250, camera.jpegReader.getHeight());
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) session.repeating.get(CaptureRequest.CONTROL_AF_MODE));
        // Exactly one open is logged: so far there has been no switch and no recording.
        assertEquals("[opened]", events.toString());
    }

    @Test
    public void takesAPhotoThatIsSavedUnderDcimCapture() throws Exception {
        // A granted fine-location permission, an enabled GPS provider and a last known fix at
        // 47.5, 8.25 are expected to put a GPS location into the still request.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(8.25);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        HostSession session = showPreview();
        CameraParams camera = (CameraParams) view.controller;

        view.takePicture();

        CaptureRequest still = session.captures.get(0);
        assertEquals(90, (int) still.get(CaptureRequest.JPEG_ORIENTATION));
        assertEquals(47.5, still.get(CaptureRequest.JPEG_GPS_LOCATION).getLatitude(), 1e-6);
        // the camera delivers the JPEG it wrote for this request
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // The bytes are handed to the controller's callback as the camera would hand them. The
        // asserts then expect them in media store row 1.
        camera.callback.onPictureTaken(jpeg);

        android.content.ContentValues row = mediaStore.rows.get(1L);
        assertEquals("DCIM/Capture", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The row's DATA column names a file whose contents must be exactly the delivered bytes.
        assertArrayEquals(jpeg, Files.readAllBytes(new java.io.File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    @Test
    public void recordsAVideoIntoDcimCapture() throws Exception {
        HostSession preview = showPreview();
        CameraParams camera = (CameraParams) view.controller;

        // A true return means recording began, and a new session follows it.
        assertTrue(view.capture(0f, false, false));
        HostSession recording = nextSession(preview);
        // The recorder starts some time after capture returns, so the test polls its shadow state
        // before checking the repeating request's targets.
        waitFor(() -> shadowOf(camera.mediaRecorder).getState() == ShadowMediaRecorder.STATE_RECORDING);
        assertTrue(recording.repeating.containsTarget(camera.mediaRecorder.getSurface()));
        MediaRecorder recorder = camera.mediaRecorder;
        assertEquals(1920, shadowOf(recorder).getVideoWidth());
        assertTrue(view.isRecording());

        // Stopping must release the recorder and report a content URI. The provider starts empty,
        // so the video is row 1, hence media/1 in the logged URI.
        view.stopVideoRecording();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals("[opened, video content://media/external/video/media/1]", events.toString());
        assertEquals("DCIM/Capture", mediaStore.rows.get(1L).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("video/mp4", mediaStore.rows.get(1L).getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void switchesToTheFrontCamera() throws Exception {
        HostSession back = showPreview();

        view.switchCamera();
        ShadowLooper.idleMainLooper();
        nextSession(back);

        // Id 1 is the front-facing camera here, as isFrontFacing confirms.
        assertEquals("1", ((CameraParams) view.controller).cameraId);
        assertTrue(view.isFrontFacing());
        // the reopened camera reports on the camera thread, before or after the switch's own report
        waitFor(() -> events.size() == 3);
        assertEquals("[opened, opened, switched]", events.stream().sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void zoomTapFocusAndExposureReachTheCaptureRequest() throws Exception {
        HostSession session = showPreview();

        // Zoom 2 halves the 4000x3000 active array about its centre: x from 1000 to 3000 (width
        // 2000) and y from 750 to 2250 (height 1500).
        view.setZoom(2f);
        assertEquals(new Rect(1000, 750, 3000, 2250), session.repeating.get(CaptureRequest.SCALER_CROP_REGION));

        // A tap first sends a single capture that cancels any running AF trigger. It then puts AF
        // mode AUTO and a start trigger into the repeating request.
        view.focusAt(0.5f, 0.5f, false);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, (int) session.captures.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) session.repeating.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // The metering square is 2000 / 5 = 400 pixels a side, starting 200 left of and above the
        // centre, which gives (1800, 1300).
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) session.repeating.get(CaptureRequest.CONTROL_AF_MODE));
        // a square of a fifth of the crop width around its centre (2000, 1500)
        assertEquals(new MeteringRectangle(1800, 1300, 400, 400, MeteringRectangle.METERING_WEIGHT_MAX),
                session.repeating.get(CaptureRequest.CONTROL_AF_REGIONS)[0]);

        // Exposure 0.5 is expected to become a compensation of -6 steps on these cameras.
        view.setExposure(0.5);
        assertEquals(-6, (int) session.repeating.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    /**
     * Collects burst progress messages into the same events list, after the opened entry, once the
     * burst test registers this object.
     */
    @Subscribe
    public void onBurst(BurstProgressEvent event) {
        events.add(event.message);
    }

    @Test
    public void burstTakesFifteenStills() throws Exception {
        HostSession session = showPreview();
        CameraParams camera = (CameraParams) view.controller;
        EventBus.getDefault().register(this);

        // The burst must hold 15 requests with the JPEG reader as a target. Completing each one
        // posts one progress message, counted 1 to 15. Afterwards the repeating request targets
        // the preview surface again.
        view.captureBurst();

        assertEquals(15, session.burst.size());
        assertTrue(session.burst.get(0).containsTarget(camera.jpegReader.getSurface()));
        for (CaptureRequest request : session.burst) {
            session.burstCallback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder().build());
        }
        assertEquals("[opened, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15]", events.toString());
        assertTrue(session.repeating.containsTarget(camera.preview.getSurface()));
    }

    @Test
    public void flashPhotoTakesOneStillWhenExposureSettlesLate() throws Exception {
        HostSession session = showPreview();
        CameraParams camera = (CameraParams) view.controller;
        // With flash mode 1, the first capture is answered with AF locked but AE still searching,
        // and the second with AE in precapture, so the still has to wait for exposure.
        view.setFlash(1);

        view.takePicture();
        session.captureCallbacks.get(0).onCaptureCompleted(session, session.captures.get(0), TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_SEARCHING).build());
        session.captureCallbacks.get(1).onCaptureCompleted(session, session.captures.get(1), TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_PRECAPTURE).build());
        // exposure converges only after the two seconds the sequence waits at most
        camera.captureCallback.stateTime -= 3000;
        // stateTime is moved back 3000 ms, past the 2 s limit, before the converged result
        // arrives. Both the timeout and the convergence could then lead to a still, yet exactly
        // one capture may target the JPEG reader.
        camera.captureCallback.onCaptureCompleted(session, session.repeating, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build());

        int stills = 0;
        for (CaptureRequest request : session.captures) {
            if (request.containsTarget(camera.jpegReader.getSurface())) {
                stills++;
            }
        }
        assertEquals(1, stills);
    }

    @Test
    public void fourThreeRebuildsTheSessionWithFourThreeSizes() throws Exception {
        HostSession wide = showPreview();
        CameraParams camera = (CameraParams) view.controller;

        // Switching to 4:3 rebuilds the session. The JPEG reader must become 4000x3000, and
        // chooseSize must pick a size 1440 wide.
        view.setAspectRatio(AspectRatio.FOUR_THREE);
        nextSession(wide);

        assertEquals(4000, camera.jpegReader.getWidth());
        assertEquals(3000, camera.jpegReader.getHeight());
        assertEquals(1440, camera.chooseSize().getWidth());
    }

    @Test
    public void slowMotionSwapsInTheHighSpeedBackendAndTemplateModeLeavesIt() throws Exception {
        HostSession preview = showPreview();

        // MODE_SLOW swaps in Camera2VideoCapture with a high-speed session. Its repeating burst
        // holds one request, fixed at a 120 fps range.
        view.setCaptureMode(CaptureMode.MODE_SLOW);
        HostSession highSpeed = nextSession(preview);
        Camera2VideoCapture slow = (Camera2VideoCapture) view.controller;
        assertEquals(1, highSpeed.repeatingBurst.size());
        assertEquals(new Range<>(120, 120), highSpeed.repeating.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));

        // The recording session targets the slow controller's recorder, which is set to 120 fps
        // and 1920 wide.
        assertTrue(view.capture(0f, false, false));
        HostSession recording = nextSession(highSpeed);
        assertTrue(recording.repeating.containsTarget(slow.mediaRecorder.getSurface()));
        assertEquals(120, shadowOf(slow.mediaRecorder).getVideoFrameRate());
        assertEquals(1920, shadowOf(slow.mediaRecorder).getVideoWidth());
        view.stopVideoRecording();

        // Going to MODE_TEMPLATE puts a CameraParams controller back.
        view.setCaptureMode(CaptureMode.MODE_TEMPLATE);
        assertTrue(view.controller instanceof CameraParams);
    }

    @Test
    public void slowMotionBeforeItsCameraOpensRefusesRecordingAndIgnoresAFocusTap() {
        // This controller is built but never opened. startRecording returns false, and the focus
        // tap must return without throwing.
        Camera2VideoCapture slow = new Camera2VideoCapture(view.callbackDispatcher, view.preview, app);

        assertEquals(false, slow.startRecording(0f, false, false));
        slow.focusAt(0.5f, 0.5f, false);
    }

    @Test
    public void aCameraTakenByAnotherAppIsClosed() throws Exception {
        showPreview();
        List<String> closed = Collections.synchronizedList(new ArrayList<>());
        view.addCallback(new CameraView.Callback() {
            @Override
            public void onCameraClosed(CameraView cameraView) {
                closed.add("closed");
            }
        });

        // triggerDisconnect on the camera manager's shadow reports the device as lost.
        // onCameraClosed can come on another thread, hence the polling.
        shadowOf((android.hardware.camera2.CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        waitFor(() -> !closed.isEmpty());
        assertEquals(false, view.isOpened());
    }

    @Test
    public void slowMotionTakesFourThreeFromAFourThreeHighSpeedSize() {
        Camera2VideoCapture slow = new Camera2VideoCapture(view.callbackDispatcher, view.preview, app);
        // The characteristics hold a single high-speed configuration, 1440x1080 at 120 fps.
        // chooseVideoSizes has only that 4:3 size to pick from, so it sets aspectRatio to
        // FOUR_THREE.
        slow.characteristics = HostCameras.characteristics(android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK);
        org.robolectric.shadows.ShadowCameraCharacteristics characteristics = shadowOf(slow.characteristics);
        characteristics.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                HostCameras.streams(new int[]{1440, 1080, 120}));

        slow.chooseVideoSizes();

        assertEquals(AspectRatio.FOUR_THREE, slow.aspectRatio);
    }
}
