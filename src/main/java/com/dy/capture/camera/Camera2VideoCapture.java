/*
 * Runs one camera through a Camera2 constrained high-speed session for both preview and MP4
 * recording. startPreview starts the background handler thread. chooseCamera and configureCamera
 * then pick the device, its largest high-speed size and its fastest frame-rate range, and
 * openCameraDevice opens it. The device callback and the preview surface callback each call
 * createPreviewSession, which proceeds only once both device and surface are ready. When a session
 * is configured, sessionStateCallback copies flash, zoom, white balance and manual exposure into
 * the shared requestBuilder and starts a repeating burst; most control setters edit that same
 * builder and re-send the burst.
 */
package com.dy.capture.camera;

import app.capture.ui.BaseCameraActivity;
import app.display.AspectRatio;
import display.VideoQuality;
import app.display.Size2;
import app.display.SizeGroups;
import app.util.MediaStoreHelper;
import app.util.VersionInfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import render.CameraListener;
import render.FrameSink;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * API 23 is the level at which createConstrainedHighSpeedCaptureSession and
 * CameraConstrainedHighSpeedCaptureSession exist.
 */
@TargetApi(23)
public class Camera2VideoCapture extends CameraController {

    /**
     * Maps cameraFacingIndex to a Camera2 LENS_FACING value: index 0 is the back lens and index 1
     * the front lens. chooseCamera reads it forward to find a matching device, and in reverse to
     * derive the index of a fallback device.
     */
    public static final SparseIntArray LENS_FACING_MAP = new SparseIntArray();

    static {
        LENS_FACING_MAP.put(0, CameraCharacteristics.LENS_FACING_BACK);
        LENS_FACING_MAP.put(1, CameraCharacteristics.LENS_FACING_FRONT);
    }

    // Freeze and capture state.
    private static final int STATE_PREVIEW = 0;

    /**
     * The waiting states are advanced only by captureCallback.process from AE and AF results.
     * STATE_WAITING_PRE_CAPTURE has no case there, so once reached it stays until setCaptureState
     * is called.
     */
    private static final int STATE_WAITING_LOCK = 1;

    private static final int STATE_WAITING_PRE_CAPTURE = 2;

    private static final int STATE_WAITING_NON_PRE_CAPTURE = 3;

    private static final int STATE_PICTURE_TAKEN = 4;

    private static final int STATE_DONE = 5;

    /**
     * Ratio asked for by setAspectRatio before any sizes were known. startPreview copies it into
     * aspectRatio when no camera can be chosen, and clears it after configureCamera.
     */
    public AspectRatio pendingRatio;
    /**
     * Only stored and returned; setVideoQuality refuses changes while recording.
     */
    public VideoQuality mode = VideoQuality.DEFAULT;
    /**
     * Largest high-speed video size from chooseVideoSizes; setupRecorder gives it to MediaRecorder
     * as the encoded size.
     */
    public Size videoSize;
    /**
     * Frame-rate range with the highest upper bound for videoSize. onConfigured sends it as the AE
     * target range, and setupRecorder uses its upper bound, for example 240, as the recorder frame
     * rate.
     */
    public Range<Integer> fpsRange;
    /**
     * Same dimensions as videoSize. createPreviewSession and startRecording size the preview
     * buffer with it, and configureCamera seeds both size groups from it.
     */
    public Size2 captureSize;
    // Current state of picture taking.
    public int captureState = STATE_PREVIEW;
    // An additional thread for running tasks that shouldn't block the UI.
    public HandlerThread backgroundThread;
    // A Handler for running tasks in the background.
    public Handler backgroundHandler;
    /**
     * Created lazily in setupRecorder and reused until releaseRecorder nulls it.
     */
    public MediaRecorder mediaRecorder;
    /**
     * MediaStore entry the current recording writes to; stopRecording reports it to the callback
     * and then clears it.
     */
    public Uri outputUri;
    /**
     * Set by setAspectRatio and setPictureSize and returned by getPictureSize; session sizing
     * reads captureSize, not this field.
     */
    public Size2 targetSize;
    /**
     * LENS_INFO_MINIMUM_FOCUS_DISTANCE of the chosen camera, used by setLensDistance as the
     * largest accepted value; null when the device does not report it.
     */
    public Float minFocusDistance;
    /**
     * After configureCamera both groups hold only captureSize, so the one supported ratio is the
     * ratio of that size. An empty ratioSizes tells setAspectRatio that no camera is configured
     * yet.
     */
    public final SizeGroups ratioSizes = new SizeGroups();
    public final SizeGroups sizeRatios = new SizeGroups();
    /**
     * Last lens focus distance, either reported by a completed capture or set by setLensDistance.
     */
    public float focusDistance;
    public final Context context;
    public final CameraManager cameraManager;
    /**
     * Id of the device picked by chooseCamera. configureCamera parses it as an integer for
     * CamcorderProfile, so a non-numeric id throws NumberFormatException there.
     */
    public String cameraId;
    /**
     * Key into LENS_FACING_MAP: 0 is back and 1 is front. computeOrientation adds the rotation for
     * index 1 and subtracts it otherwise.
     */
    public int cameraFacingIndex = 0;
    /**
     * Filled once in the constructor; stays null if the camera service is missing or listing the
     * ids fails.
     */
    public String[] cameraIds;
    public AspectRatio aspectRatio = AspectRatio.SIXTEEN_NINE;
    /**
     * Index 0 to 4 understood by applyFlashMode; any other value leaves the request's AE and flash
     * keys as they were.
     */
    public int flashMode = 0;
    // A CameraCaptureSession for camera preview.
    public CameraConstrainedHighSpeedCaptureSession captureSession;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Current digital zoom factor; applyZoom updates it only when the level passes its bounds.
     */
    public float zoom2 = 1.0f;
    /**
     * Characteristics of cameraId, set by chooseCamera. Most helpers read metadata from it, so
     * they need chooseCamera to have run first.
     */
    public CameraCharacteristics characteristics;

    /**
     * Set in onOpened and cleared on disconnect, error and stopPreview; isOpened checks only this
     * field.
     */
    public CameraDevice cameraDevice;

    /**
     * When set, this surface replaces the preview's own surface as the session output.
     */
    public Surface externalSurface;
    /**
     * The single request builder shared by every control method. createPreviewSession and
     * startRecording replace it, so earlier edits survive a rebuild only through what onConfigured
     * re-applies: flash, zoom, white balance, manual exposure and the fps range.
     */
    public CaptureRequest.Builder requestBuilder;
    /**
     * Device lifecycle callbacks, delivered on backgroundHandler as passed to openCamera.
     */
    public final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            // Stored before createPreviewSession because that method returns early while isOpened
            // is false.
            cameraDevice = camera;
            callback.onCameraOpened();
            // If the preview surface is not ready yet, this call returns at once and the surface
            // callback builds the session later.
            createPreviewSession();
        }

        @Override
        public void onClosed(CameraDevice camera) {
            callback.onCameraClosed();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Closing the device and clearing the field makes isOpened false, so a pending
            // onConfigured or createPreviewSession stops early.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e("Camera2", "onError: " + camera.getId() + " (" + error + ")");
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * Session callbacks; onConfigured is what turns a newly created session into a running
     * repeating burst.
     */
    public final CameraCaptureSession.StateCallback sessionStateCallback =
            new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e("Camera2", "Failed to configure capture session.");
                }

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Nothing is configured or started once the device is gone, since
                    // isOpened only checks that cameraDevice is non-null.
                    if (!isOpened()) {
                        return;
                    }
                    // The cast holds because both places that create sessions here use
                    // createConstrainedHighSpeedCaptureSession.
                    captureSession = (CameraConstrainedHighSpeedCaptureSession) session;
                    // Flash goes first because it sets CONTROL_AE_MODE, and the manual exposure
                    // block below has to override that with AE off.
                    applyFlashMode();
                    reapplyZoom();
                    // sOrientation holds the AWB mode chosen by setWhiteBalance; it is re-applied
                    // because each session gets a new builder.
                    requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, sOrientation);
                    // Manual exposure is reapplied only when both strings are set.
                    // resetAutoExposure clears them, so the next session falls back to
                    // auto-exposure.
                    if (sManualIso != null && sManualShutter != null) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                        requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.parseInt(sManualIso));

                        // For a shutter string such as 1/250, the text after the slash is 250, and
                        // the exposure time becomes 1000000000 / 250 = 4000000 ns.
                        long denominator = Long.parseLong(sManualShutter.substring(sManualShutter.indexOf("/") + 1));
                        requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (1000000000 / denominator));

                    }

                    try {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                        // A high-speed session accepts only request lists built by
                        // createHighSpeedRequestList, which derives the burst from the single
                        // built request.
                        List<CaptureRequest> requests = captureSession.createHighSpeedRequestList(requestBuilder.build());
                        // Results go to captureCallback on backgroundHandler.
                        captureSession.setRepeatingBurst(requests, captureCallback, backgroundHandler);
                    } catch (CameraAccessException e) {
                        Log.e("Camera2", "Failed to start camera preview because it couldn't access camera", e);
                    } catch (IllegalStateException e) {
                        Log.e("Camera2", "Failed to start camera preview.", e);
                    }
                }

                @Override
                public void onClosed(CameraCaptureSession session) {
                    // Comparing with the closed session keeps a newer session, already stored by a
                    // later onConfigured, from being cleared when an old one finishes closing.
                    if (captureSession != null && captureSession.equals(session)) {
                        captureSession = null;
                    }
                }
            };
    /**
     * Outputs for the next session; createPreviewSession and startRecording clear and refill it.
     */
    public List<Surface> surfaces = new ArrayList<>();
    /**
     * Main result listener. It reports exposure for every partial and total result and steps the
     * capture state machine.
     */
    public CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {

                private void process(CaptureResult result) {
                    Long ss = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    Integer ev = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);

                    // Exposure time in ns becomes a 1/N string by integer division, so 4000000 ns
                    // gives 1/250 and 3000000 ns gives 1/333. Missing keys are passed on as null.
                    callback.onExposureInfo(ss == null ? null : "1/" + (1_000_000_000) / ss, iso == null ? null : String.valueOf(iso), ev == null ? null : String.valueOf(ev));
                    switch (captureState) {
                        case STATE_PREVIEW: {
                            // We have nothing to do when the camera preview is working normally.
                            break;
                        }
                        // AF must report a locked state, focused or not, before anything changes.
                        // After that, an AE state that is reported but not converged moves on to
                        // precapture, while a converged or unreported AE state finishes.
                        case STATE_WAITING_LOCK: {
                            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                            if (afState != null
                                    && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                                    || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                                // CONTROL_AE_STATE can be null on some devices
                                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                                if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                    setCaptureState(STATE_WAITING_PRE_CAPTURE);
                                } else {
                                    setCaptureState(STATE_DONE);
                                }
                            }
                            break;
                        }
                        case STATE_WAITING_NON_PRE_CAPTURE: {
                            // CONTROL_AE_STATE can be null on some devices
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            // A null AE state counts as ready, so devices that omit it do not
                            // stall in this state.
                            if (aeState == null
                                    || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                                    || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                                    || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                setCaptureState(STATE_PICTURE_TAKEN);
                            }
                            break;
                        }
                        case STATE_PICTURE_TAKEN: {
                            // CONTROL_AE_STATE can be null on some devices
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            // Stays in this state only while AE still reports precapture.
                            if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                                setCaptureState(STATE_DONE);
                            }
                            break;
                        }
                    }
                }

                @Override
                public void onCaptureProgressed(
                        CameraCaptureSession session,
                        CaptureRequest request,
                        CaptureResult partialResult) {
                    // Partial results may lack some keys, so onExposureInfo may get nulls here and
                    // can fire more than once per frame.
                    process(partialResult);
                }

                @Override
                public void onCaptureCompleted(
                        CameraCaptureSession session,
                        CaptureRequest request,
                        TotalCaptureResult result) {
                    process(result);
                    // Only total results update focusDistance.
                    Float value = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                    if (value != null) {
                        focusDistance = value;
                    }
                }
            };

    /**
     * Lists the camera ids and hooks the preview surface. Nothing is opened here, so startPreview
     * must follow.
     */
    public Camera2VideoCapture(ControllerCallback callback, CameraListener listener, Context context) {
        super(callback, listener);
        this.context = context;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Without a camera service, the preview callback is not installed and cameraIds stays
        // null.
        if (cameraManager == null) return;
        try {
            cameraIds = cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        preview.setCallback(new FrameSink() {
            @Override
            public void onSurfaceChanged(int width, int height) {
                listener.setSize(width, height);
                // Together with the call in onOpened, this makes session creation wait for
                // whichever of device and surface becomes ready last.
                createPreviewSession();
            }

            @Override
            public void onSurfaceDestroyed() {

            }
        });
    }

    @Override
    public void setWhiteBalance(int wb) {
        // Stored even without a builder so the next onConfigured applies it; for example, wb 0
        // becomes 1, which is CONTROL_AWB_MODE_AUTO.
        sOrientation = wb + 1;
        if (requestBuilder == null) {
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, sOrientation);
        try {
            // Without a session, the change waits in the builder for the next session; any failure
            // of the burst is ignored.
            if (null != captureSession) {
                List<CaptureRequest> requests = captureSession.createHighSpeedRequestList(requestBuilder.build());
                captureSession.setRepeatingBurst(requests, captureCallback, backgroundHandler);
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void setZoomLevel(float zoom) {
        // Nothing is sent when the factor is unchanged or there is no session.
        if (zoom == zoom2) return;
        if (captureSession == null) return;
        float oldZoom = zoom2;
        // applyZoom may reject the level and leave zoom2 unchanged; the burst is re-sent in that
        // case too.
        applyZoom(zoom);
        try {
            List<CaptureRequest> requests = captureSession.createHighSpeedRequestList(requestBuilder.build());
            captureSession.setRepeatingBurst(requests, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            zoom2 = oldZoom;
        }
    }

    /**
     * Reads the capability list of the chosen camera, so chooseCamera must have set
     * characteristics first. This method only ever sets highSpeedSupported to true, so a true
     * value left from an earlier camera is not cleared here.
     */
    public final void chooseVideoSizes() {
        int[] availableCapabilities = characteristics.get(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

        for (int capability : availableCapabilities) {
            // The high-speed sizes and frame rates below are chosen only when the device reports
            // the constrained high-speed video capability and VersionInfo.isHighSpeedAllowed() holds.
            // Otherwise videoSize, captureSize and fpsRange keep their previous values.
            if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO &&
                    VersionInfo.isHighSpeedAllowed()) {
                highSpeedSupported = true;
            }
        }
        if (highSpeedSupported) {
            final StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                throw new IllegalStateException("Failed to get configuration map: " + cameraId);
            }
            Size[] highSpeedSizes = map.getHighSpeedVideoSizes();
            // Largest area first.
            Arrays.sort(highSpeedSizes, new Comparator<Size>() {
                @Override
                public int compare(Size size, Size t1) {
                    // Sorts by the difference in area: 1920x1080 (2073600) comes before 1280x720
                    // (921600).
                    return t1.getWidth() * t1.getHeight() - size.getWidth() * size.getHeight();
                }
            });
            videoSize = highSpeedSizes[0];
            captureSize = new Size2(videoSize.getWidth(), videoSize.getHeight());
            // Ranges are requested for this exact size, because the available high-speed ranges
            // depend on the size.
            Range<Integer>[] fpsRanges = map.getHighSpeedVideoFpsRangesFor(videoSize);
            // Highest upper frame rate first.
            Arrays.sort(fpsRanges,
                    new Comparator<Range<Integer>>() {
                        @Override
                        public int compare(Range<Integer> range,
                                           Range<Integer> t1) {
                            // Only the upper bound counts, so [30,240] sorts before [120,120].
                            return t1.getUpper() - range.getUpper();
                        }
                    });
            fpsRange = fpsRanges[0];
            // A 16:9 size such as 1920x1080 selects SIXTEEN_NINE; any other, such as 1440x1080,
            // selects FOUR_THREE.
            if (AspectRatio.SIXTEEN_NINE.matches(captureSize)) {
                aspectRatio = AspectRatio.SIXTEEN_NINE;
            } else {
                aspectRatio = AspectRatio.FOUR_THREE;
            }
        }
    }

    /**
     * Returns true when a usable camera is chosen, and sets cameraId and characteristics. It
     * returns false only when no facing matches and the first listed camera is LEGACY or reports
     * no level. Access errors become a RuntimeException.
     */
    public final boolean chooseCamera() {
        try {
            // Facing wanted for the current cameraFacingIndex, looked up in LENS_FACING_MAP.
            int internalFacing = LENS_FACING_MAP.get(cameraFacingIndex);
            String[] ids = cameraManager.getCameraIdList();
            if (ids.length == 0) {
                throw new RuntimeException("No camera available.");
            }
            for (String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Skips devices that report no hardware level or only the LEGACY level.
                if (level == null
                        || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    continue;
                }

                Integer internal = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (internal == null) {
                    throw new NullPointerException("Unexpected state: LENS_FACING null");
                }
                if (internal == internalFacing) {
                    cameraId = id;
                    // The this prefix is needed because the loop variable shadows the field.
                    this.characteristics = characteristics;
                    return true;
                }
            }
            // Not found
            cameraId = ids[0];
            // Falls back to the first id without regard to the level check above; its level is
            // checked again below.
            characteristics = cameraManager.getCameraCharacteristics(cameraId);

            Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level == null
                    || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return false;
            }
            Integer internal = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (internal == null) {
                throw new NullPointerException("Unexpected state: LENS_FACING null");
            }
            // Reverse lookup: finds the index whose facing equals the fallback device's lens, so a
            // front lens gives index 1.
            for (int i = 0, count = LENS_FACING_MAP.size(); i < count; i++) {
                if (LENS_FACING_MAP.valueAt(i) == internal) {
                    cameraFacingIndex = LENS_FACING_MAP.keyAt(i);
                    return true;
                }
            }
            // The operation can reach here when the only camera device is an external one.
            // We treat it as facing back.
            cameraFacingIndex = 0;
            return true;
        } catch (CameraAccessException e) {
            throw new RuntimeException("Failed to get a list of camera devices", e);
        }
    }

    /**
     * Must follow chooseCamera, because every step reads cameraId or characteristics.
     */
    public final void configureCamera() {
        chooseVideoSizes();
        // Quality 8 is CamcorderProfile.QUALITY_2160P, and cameraId is parsed into the integer id
        // that this API takes.
        uhdSupported = CamcorderProfile.hasProfile(Integer.valueOf(cameraId),
                8/*2160*/);

        minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // The map is fetched here only to fail early when it is missing; the sizes come from
        // chooseVideoSizes.
        if (map == null) {
            throw new IllegalStateException("Failed to get configuration map: " + cameraId);
        }
        // Clearing first keeps ratios from a previously configured camera out of the groups.
        ratioSizes.clear();
        ratioSizes.add(captureSize);

        sizeRatios.clear();
        sizeRatios.add(captureSize);


    }

    @Override
    public void resetAutoExposure() {
        sManualIso = null;
        sManualShutter = null;
        try {
            // AE is turned back on in the live builder and the burst is re-sent at once, so the
            // change takes effect without a new session.
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

            Integer iso = requestBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso / 2);


            Long expTime = requestBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, expTime / 2);

            List<CaptureRequest> requests = captureSession.createHighSpeedRequestList(requestBuilder.build());
            captureSession.setRepeatingBurst(requests, captureCallback, backgroundHandler);
        } catch (
                CameraAccessException e) {

        }
    }

    /**
     * Orientation hint for the recorder, computed as (sensor ± rotation + 360) % 360: the rotation
     * is added for the front index and subtracted otherwise. With a 90° sensor and 90° rotation,
     * the back lens gives 0 and the front lens 180. The +360 keeps the back-lens result from going
     * negative, for example 90 - 270 + 360 = 180.
     */
    public final int computeOrientation(int relativeDeviceOrientation) {
        int surfaceRotation = relativeDeviceOrientation;
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return (sensorOrientation
                + surfaceRotation * (cameraFacingIndex == 1 ? 1 : -1)
                + 360) % 360;
    }

    @Override
    public void cancelFocus() {
        if (captureSession == null) return;
        Rect crop = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        // A region covering the whole current crop with weight 0 (METERING_WEIGHT_DONT_CARE), so
        // the AF and AE regions no longer point at a tapped spot.
        MeteringRectangle pregionAfRect = new MeteringRectangle(crop, 0);
        if (isAfRegionSupported()) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{pregionAfRect});
        }
        // The AE region is reset only when flashMode is 0.
        if (flashMode == 0 && isAeRegionSupported()) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{pregionAfRect});
        }
        try {
            List<CaptureRequest> requests = captureSession.createHighSpeedRequestList(requestBuilder.build());
            captureSession.setRepeatingBurst(requests, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public final Surface getPreviewSurface() {
        return externalSurface != null ? externalSurface : preview.getSurface();
    }

    /**
     * True when the device accepts at least one AE metering region; a missing value counts as no
     * support.
     */
    public final boolean isAeRegionSupported() {
        Integer ret = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        return !(ret == null || ret < 1);
    }

    public final boolean isAfRegionSupported() {
        Integer ret = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return !(ret == null || ret < 1);
    }

    /**
     * Runs a one-shot autofocus at (x, y), given as fractions of the current crop region. The
     * repeating burst is stopped, then AF and AE regions and an AF start trigger are sent. The
     * first completed result with an AF state sets the trigger back to idle, and with lock it also
     * fixes focus and locks AE.
     */
    @Override
    public void focusAt(float x, float y, boolean lock) {
        if (captureSession == null) {
            return;
        }
        try {
            captureSession.stopRepeating();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Rect sensorArraySize = characteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);


        Rect crop = requestBuilder.get(
                CaptureRequest.SCALER_CROP_REGION);

        if (crop == null) {
            return;
        }
        // Maps the fractions into sensor coordinates: with crop (0,0,4000,3000) and x = y = 0.5,
        // the point is (2000, 1500), giving a 100x100 rectangle from (1950, 1450). Left and top
        // are clamped at 0.
        int x2 = (int) ((crop.width() * x) + crop.left);
        int y2 = (int) ((crop.height() * y) + crop.top);
        int focusAreaSize = 100;

        int left = Math.max(x2 - focusAreaSize / 2, 0);
        int top = Math.max(y2 - focusAreaSize / 2, 0);
        int width = focusAreaSize;
        int height = focusAreaSize;

        // The weight is METERING_WEIGHT_MAX - 1, which is 999.
        MeteringRectangle pregionAfRect = new MeteringRectangle(left, top, width, height, MeteringRectangle.METERING_WEIGHT_MAX - 1);
        if (isAfRegionSupported()) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{pregionAfRect});
        }
        // AE regions and the AE unlock are sent only while auto exposure is on; after
        // setCustomParameter the AE mode is OFF and they are skipped.
        int aeMode = requestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
        if (aeMode != CaptureRequest.CONTROL_AE_MODE_OFF) {
            if (isAeRegionSupported()) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{pregionAfRect});
            }
            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        }
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        // The start trigger stays in the repeating burst until the result callback below sets it
        // back to IDLE.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

        // Each tap resets exposure compensation to 0.
        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        try {
            List<CaptureRequest> requests = captureSession.createHighSpeedRequestList(requestBuilder.build());
            // This listener replaces captureCallback on the burst, so capture-state processing and
            // its exposure reports pause until some method re-sends with captureCallback.
            captureSession.setRepeatingBurst(requests, new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Float manuDis = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                    Long ss = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    Integer ev = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);

                    callback.onExposureInfo(ss == null ? null : "1/" + (1_000_000_000) / ss, iso == null ? null : String.valueOf(iso), ev == null ? null : String.valueOf(ev));
                    if (manuDis != null) {
                        focusDistance = manuDis;
                    }
                    // Nothing changes until a result carries an AF state.
                    if (afState == null) {
                        return;
                    } else if (lock == false) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    } else {
                        // With lock, AF is turned off with the lens held at the distance just
                        // reported, and AE is locked.
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                        requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, manuDis);
                        requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);

                    }
                    try {
                        List<CaptureRequest> requestsSit = captureSession.createHighSpeedRequestList(requestBuilder.build());
                        // The follow-up burst has no listener, so this callback stops receiving
                        // results once that burst is running.
                        captureSession.setRepeatingBurst(requestsSit, null, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }

                }
            }, backgroundHandler);
        } catch (Exception e) {
            Log.e("Camera2", "setRepeatingRequest failed, " + e.getMessage());
        }
    }

    /**
     * Any RuntimeException from stop is logged. The recorder is still reset and released, and the
     * field is cleared.
     */
    public final void releaseRecorder() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Ends a recording by returning the camera to a preview-only session and handing the output
     * Uri to the callback. Without an output Uri, it only reports null and returns.
     */
    @Override
    public void stopRecording() {
        if (!recording) {
            return;
        }
        // Clearing the flag first makes the repeat calls from the recorder's info and error
        // listeners return at once.
        recording = false;
        if (outputUri == null) {
            callback.onVideoRecorded(null);
            return;
        }
        // The recorder goes first, then the session whose requests target the recorder surface,
        // then a new preview-only session is built.
        releaseRecorder();
        closeSession();
        createPreviewSession();
        callback.onVideoRecorded(outputUri);
        outputUri = null;
    }

    public final void closeSession() {
        if (captureSession == null) {
            return;
        }
        captureSession.close();
        captureSession = null;
    }

    /**
     * Full restart: closes the session, device, recorder and thread, then runs startPreview again.
     * startRecording uses it when starting fails.
     */
    public final void releaseAll() {
        stopPreview();
        startPreview();
    }

    /**
     * Configures MediaRecorder for surface video plus microphone audio, written into a new
     * MediaStore entry. The setters run in the order MediaRecorder requires: sources, then output
     * format, then file, rates, size and encoders.
     */
    public final void setupRecorder(float sensorPortraitDegree, int displayOrientationDegree) {
        if (!isOpened()) {
            return;
        }
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        // The orientation comes from displayOrientationDegree through computeOrientation.
        mediaRecorder.setOrientationHint(computeOrientation(displayOrientationDegree));
        // The pair holds the entry's Uri first and its file descriptor second.
        Pair pair = MediaStoreHelper.createVideoOutput(context.getContentResolver());
        outputUri = (Uri) pair.first;
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile((FileDescriptor) pair.second);
        // 10000000 bits per second, that is 10 Mbit/s; the frame rate is the upper bound of
        // fpsRange.
        mediaRecorder.setVideoEncodingBitRate(10000000);
        mediaRecorder.setVideoFrameRate(fpsRange.getUpper());
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Reaching a duration or size limit, or any recorder error below, ends the
                // recording through stopRecording.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    stopRecording();
                }
            }
        });
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int arg1, int arg2) {
                stopRecording();
            }
        });
    }

    /**
     * Callbacks for the device, the session and capture results all run on this thread's looper.
     */
    public final void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Does nothing until the device is open and the preview is ready. It does not close an
     * existing session; stopRecording, setAspectRatio and setPictureSize close it first.
     */
    public final void createPreviewSession() {
        if (!isOpened() || !preview.isReady()) {
            return;
        }
        surfaces.clear();
        Size2 size = getCaptureSize();
        // The preview buffer takes captureSize, so the output surface matches the high-speed
        // stream size.
        preview.setBufferSize(size.getWidth(), size.getHeight());
        Surface sf = getPreviewSurface();
        surfaces.add(sf);
        try {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(sf);
            // Creating the session starts nothing by itself; the repeating burst is issued in
            // onConfigured.
            cameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, sessionStateCallback,
                    backgroundHandler);
        } catch (CameraAccessException e) {
            throw new RuntimeException("Failed to start camera session");
        }
    }

    /**
     * Asynchronous: success arrives in deviceStateCallback.onOpened on backgroundHandler, which
     * startBackgroundThread must have created first.
     */
    public final void openCameraDevice() {
        try {
            cameraManager.openCamera(cameraId,
                    deviceStateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            throw new RuntimeException("Failed to open camera: " + cameraId, e);
        }
    }

    @Override
    public boolean isFrontFacing() {
        return false;
    }

    @Override
    public void captureBurst() {
    }

    @Override
    public void capturePhoto() {
    }

    @Override
    public boolean startRecording(float sensorPortraitDegree, boolean useSnapshot, boolean useMirror) {
        // Passes BaseCameraActivity.rawRotation as the display orientation for the recorder.
        return startRecording(sensorPortraitDegree, BaseCameraActivity.rawRotation, useSnapshot);
    }

    @Override
    public void switchCamera() {

    }

    /**
     * Order matters: the thread must exist before openCameraDevice passes its handler, and
     * configureCamera needs the camera picked by chooseCamera.
     */
    @Override
    public boolean startPreview() {
        startBackgroundThread();
        // Open device
        if (!chooseCamera()) {
            // With no usable camera, the pending ratio becomes the reported ratio and nothing is
            // opened; the background thread stays running.
            aspectRatio = pendingRatio;
            return false;
        }
        configureCamera();
        pendingRatio = null;
        openCameraDevice();
        return true;
    }

    /**
     * Tears things down in this order: session, device, recorder, and last the thread whose looper
     * delivered their callbacks.
     */
    @Override
    public void stopPreview() {
        closeSession();
        if (isOpened()) {
            cameraDevice.close();
            cameraDevice = null;
        }
        releaseRecorder();
        // A recording cut off here is still reported with its Uri.
        if (recording) {
            callback.onVideoRecorded(outputUri);
            recording = false;
        }
        stopBackgroundThread();
    }

    public final void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }
        // quitSafely lets messages already due run before the looper stops, and join waits for the
        // thread to end. If the wait is interrupted, both fields keep their values.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public Size2 getCaptureSize() {
        return captureSize;
    }

    @Override
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Maps flashMode to AE and flash keys: 0 is AE on with flash off, 1 is auto flash, 2 is always
     * flash, 3 is torch with AE on, and 4 is auto flash with red-eye reduction. Modes 1, 2 and 4
     * keep FLASH_MODE off because the AE mode then controls the flash.
     */
    public final void applyFlashMode() {
        switch (flashMode) {
            case 0:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                break;
            case 1:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                break;
            case 2:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                break;
            case 3:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
                break;
            case 4:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                break;
        }
    }

    /**
     * The shutter must be 1/N text: 1/60 gives 1000000000 / 60 = 16666666 ns. Non-numeric ISO or
     * shutter text throws NumberFormatException.
     */
    public final void applyManualExposure() {
        requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY,
                Integer.parseInt(sManualIso));
        long denominator = Long.parseLong(sManualShutter.substring(sManualShutter.indexOf("/") + 1));
        requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME,
                (1000000000 / denominator));

    }

    /**
     * Returns true only when the ratio differs from the current one and is among ratioSizes. In
     * that case targetSize becomes the last size for that ratio and the session is rebuilt. A null
     * ratio returns false and changes nothing.
     */
    @Override
    public boolean setAspectRatio(AspectRatio ratio) {
        if (ratio != null && ratioSizes.isEmpty()) {
            // Handle this later when camera is opened
            pendingRatio = ratio;
            return false;
        } else if (ratio != null && !ratio.equals(aspectRatio)) {
            final Set<AspectRatio> ratios = ratioSizes.getRatios();
            if (ratios.contains(ratio)) {
                aspectRatio = ratio;
                targetSize = sizeRatios.getSizes(ratio).last();
                closeSession();
                createPreviewSession();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Crops the active array around its center by 1/level. With a 4000x3000 array and level 2,
     * left = 4000 - 2000 = 2000 and top = 3000 - 1500 = 1500, giving Rect(1000, 750, 3000, 2250).
     * A level below 1 or above the device maximum, or missing metadata, changes nothing.
     */
    public final void applyZoom(float level) {
        Rect rect = characteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        Float maxZoom = characteristics.get(
                CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (rect == null || maxZoom == null) {
            return;
        }
        if (level > maxZoom || level < 1f) {
            return;
        }
        zoom2 = level;
        float ratio = 1.0f / zoom2;
        int left = rect.width() - Math.round(rect.width() * ratio);
        int top = rect.height() - Math.round(rect.height() * ratio);
        Rect roarce = new Rect(left / 2, top / 2,
                rect.width() - left / 2, rect.height() - top / 2);
        // Sets the crop on the builder only; callers re-send the burst themselves.
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, roarce);
    }

    /**
     * Returns sZoomLevel, while applyZoom bounds levels by SCALER_AVAILABLE_MAX_DIGITAL_ZOOM.
     */
    @Override
    public float getMaxZoom() {
        return sZoomLevel;
    }

    @Override
    public float getZoom() {
        return zoom2;
    }

    @Override
    public float getMinZoom() {
        return 1.0f;
    }

    @Override
    public void setExposure(double compensation) {
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (range != null) {
            int lower = range.getLower();
            int upper = range.getUpper();
            // A range of [0, 0] means the device has no compensation, so nothing is sent.
            // Otherwise a compensation of 0 or more is multiplied by the lower bound and a
            // negative one by minus the upper bound, and the product is cut to an int index.
            if (lower != 0 || upper != 0) {
                float scale = (float) (compensation >= 0 ? lower * compensation : ((-1) * upper) * compensation);
                try {
                    Log.d("devtag", "设置曝光补偿:" + scale);
                    requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) scale);
                    List<CaptureRequest> requests = captureSession.createHighSpeedRequestList(requestBuilder.build());
                    captureSession.setRepeatingBurst(requests, captureCallback, backgroundHandler);
                } catch (CameraAccessException e) {

                }
            }
        }
    }

    /**
     * Moves compensation one index up or down and stops at the range bounds: with [-12, 12],
     * stepping up from 12 stays at 12.
     */
    @Override
    public void stepExposure(boolean up) {
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (range != null) {
            int lower = range.getLower();
            int upper = range.getUpper();
            if (lower != 0 || upper != 0) {
                Integer scale = requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
                int value = scale;
                if (up && scale < upper) {
                    value++;
                }
                if (!up && scale > lower) {
                    value--;
                }
                try {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
                    List<CaptureRequest> requests = captureSession.createHighSpeedRequestList(requestBuilder.build());
                    captureSession.setRepeatingBurst(requests, captureCallback, backgroundHandler);
                } catch (CameraAccessException e) {

                }
            }
        }
    }

    /**
     * Stores the mode even before a builder exists, so onConfigured applies it later. If
     * re-sending fails, the old mode is put back in the field.
     */
    @Override
    public void setFlash(int flash) {
        if (this.flashMode == flash) {
            return;
        }
        int saved = flashMode;
        flashMode = flash;
        if (requestBuilder == null) {
            return;
        }
        applyFlashMode();
        if (null != captureSession) {
            try {
                List<CaptureRequest> requests = captureSession.createHighSpeedRequestList(requestBuilder.build());
                captureSession.setRepeatingBurst(requests, captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                flashMode = saved;
            }
        }

    }

    /**
     * Ratios held in ratioSizes, empty until configureCamera has run.
     */
    @Override
    public Set<AspectRatio> getSupportedAspectRatios() {
        return ratioSizes.getRatios();
    }

    /**
     * Stores the ISO and shutter strings so later sessions re-apply them, then turns AE off and
     * zeroes compensation in the live burst. iso must be a decimal integer and shutter 1/N text.
     */
    @Override
    public void setCustomParameter(String iso, String shutter) {
        try {
            sManualIso = iso;
            sManualShutter = shutter;
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            applyManualExposure();
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            List<CaptureRequest> requests = captureSession.createHighSpeedRequestList(requestBuilder.build());
            captureSession.setRepeatingBurst(requests, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {

        }
    }

    /**
     * Manual focus in the units of LENS_INFO_MINIMUM_FOCUS_DISTANCE, which is the largest accepted
     * value. With minFocusDistance 10: 12 returns false; 0.02 sets focusDistance to 0.05 and
     * returns false without sending; 3 turns AF off and sends 3. True is returned even if sending
     * fails.
     */
    @Override
    public boolean setLensDistance(float value) {
        if (captureSession == null) {
            return false;
        }
        if (minFocusDistance == null) {
            return false;
        }
        if (value > minFocusDistance) {
            return false;
        }
        if (value < 0.05f) {
            focusDistance = 0.05f;
            return false;
        }
        focusDistance = value;

        try {

            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, value);

            List<CaptureRequest> requests = captureSession.createHighSpeedRequestList(requestBuilder.build());
            captureSession.setRepeatingBurst(requests, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return true;
    }


    @Override
    public Size2 getPictureSize() {
        return targetSize;
    }

    /**
     * A null size is ignored. Otherwise the session is stopped and then closed in finally, so it
     * closes even if stopRepeating fails, and a new session is built.
     */
    @Override
    public void setPictureSize(Size2 size) {
        if (size == null) return;
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } finally {
                captureSession.close();
                captureSession = null;
            }
        }
        targetSize = size;
        createPreviewSession();
    }

    @Override
    public boolean isOpened() {
        return cameraDevice != null;
    }

    @Override
    public VideoQuality getVideoQuality() {
        return mode;
    }

    /**
     * Quality changes are ignored while recording.
     */
    @Override
    public void setVideoQuality(VideoQuality mode) {
        if (this.mode != mode && !recording) {
            this.mode = mode;
        }
    }

    @Override
    public Size2 getPreviewSize() {
        return new Size2(preview.getWidth(), preview.getHeight());
    }

    @Override
    public int getFlashMode() {
        return flashMode;
    }

    @Override
    public float getLensDistance() {
        return focusDistance;
    }

    @Override
    public String[] getCameraIds() {
        return cameraIds;
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        // The recorder orientation follows BaseCameraActivity.rawRotation instead.
    }

    @Override
    public Float getMinLensDistance() {
        return minFocusDistance;
    }

    public final void setCaptureState(int captureState) {
        this.captureState = captureState;
    }

    /**
     * Forwards to the preview, unlike setFlash, which drives the camera request.
     */
    @Override
    public void setFlashMode(int flash) {
        preview.setFlashMode(flash);
    }

    /**
     * Writes the crop for the current zoom2 into a freshly created builder.
     */
    public final void reapplyZoom() {
        applyZoom(zoom2);
    }

    /**
     * prepare must come before getSurface, because the recorder's input surface exists only after
     * prepare. The old session is closed and a record-template session is built with the preview
     * and recorder surfaces. mediaRecorder.start runs right after the session is requested, while
     * the burst itself starts later in onConfigured.
     */
    public boolean startRecording(float sensorPortraitDegree, int displayOrientationDegree, boolean mirror) {
        // Only one recording at a time, and only on an open camera; otherwise this returns false.
        if (recording || !isOpened()) {
            return false;
        }
        setupRecorder(sensorPortraitDegree, displayOrientationDegree);
        try {
            mediaRecorder.prepare();
            closeSession();
            Size2 size = getCaptureSize();
            preview.setBufferSize(size.getWidth(), size.getHeight());
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            surfaces.clear();

            Surface previewSurface = getPreviewSurface();
            requestBuilder.addTarget(previewSurface);
            surfaces.add(previewSurface);
            Surface recorderSurface = mediaRecorder.getSurface();
            requestBuilder.addTarget(recorderSurface);
            surfaces.add(recorderSurface);
            cameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, sessionStateCallback,
                    backgroundHandler);
            mediaRecorder.start();
            recording = true;
            return true;
        } catch (CameraAccessException | IOException e) {
            e.printStackTrace();
            recording = false;
            // On failure the whole camera is restarted through releaseAll, which also stops and
            // releases the prepared recorder.
            releaseAll();
            return false;
        }
    }


}
