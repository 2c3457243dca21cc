/*
 * Drives one camera2 device for preview, still photos, 15-frame bursts and video, and reports
 * results through the inherited callback. startPreview starts a background handler thread, reads
 * the chosen camera's characteristics and size lists, builds the JPEG and YUV image readers, then
 * opens the device. onOpened calls createSession, and onConfigured applies focus, flash, zoom,
 * white balance and any manual exposure to the shared requestBuilder before starting the repeating
 * request. Most control methods edit that same requestBuilder and resend it on captureSession, so
 * both must exist first. Stills go straight to captureImage or through PictureCaptureCallback's
 * focus and precapture state machine, while recording swaps in a TEMPLATE_RECORD builder and a
 * MediaRecorder surface.
 */
package com.dy.capture.camera;

import app.capture.ui.BaseCameraActivity;
import app.camera.CameraPrefs;
import app.camera.CaptureController;
import app.display.AspectRatio;
import display.VideoQuality;
import app.display.Size2;
import app.display.SizeGroups;
import app.util.BurstProgressEvent;
import app.util.DeviceUtils;
import app.util.LocationUtils;
import app.util.MediaStoreHelper;
import app.util.VersionInfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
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

import render.CameraFilters;
import render.CameraListener;

import com.dy.capture.view.timelapse.TimeLapseView;

import render.FrameSink;

import org.greenrobot.eventbus.EventBus;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

@TargetApi(21)
public class CameraParams extends CameraController {
    /**
     * Set by initCameraCharacteristics when the current camera reports the LEGACY hardware level;
     * being static, it holds the value for whichever camera was initialised last.
     */
    public static boolean hardwareLevelLegacy;
    public final Context context;
    public final CameraManager cameraManager;
    /**
     * Id of the camera in use, read from CameraPrefs on each initCameraCharacteristics; it is also
     * handed to CamcorderProfile through Integer.valueOf, so it must parse as an integer.
     */
    public String cameraId;
    /**
     * Every id the CameraManager reported, filled once in the constructor; switchCamera searches
     * it and getCameraIds returns it.
     */
    public String[] cameraIds;
    public CameraDevice cameraDevice;
    /**
     * Set in onConfigured and cleared by closeCaptureSession or the session's own onClosed;
     * methods that resend requests check it for null before touching it.
     */
    public CameraCaptureSession captureSession;
    /**
     * The live repeating request that each setting method edits in place and resends.
     * createSession and startRecordingInternal replace it with a fresh template, so only what
     * onConfigured reapplies (focus, flash, zoom, white balance, manual exposure) carries over to
     * a new session.
     */
    public CaptureRequest.Builder requestBuilder;
    /**
     * Receives still captures at the largest picture size of the current aspect ratio;
     * createSession returns early while it is null, so setupImageReaders has to run before the
     * device opens.
     */
    public ImageReader jpegReader;
    public boolean frontFacing;
    /**
     * Guard that keeps createSession from requesting a second session; set when a session is
     * requested and cleared only in closeCaptureSession, so a configured session keeps it true.
     */
    public boolean isSessionConfiguring;
    /**
     * Raw output sizes for the preview's output class, kept unfiltered so findSupportedSize can
     * pick a recorder size from it.
     */
    public Size supportedSizes[];
    /**
     * Set only in setAspectRatio, to the last size in the picture list of the new ratio.
     */
    public Size2 pictureSize;
    /**
     * Content uri of the current recording, created in prepareRecorder and handed back through
     * onVideoRecorded.
     */
    public Uri outputUri;
    /**
     * Zero-size region with weight 0 (METERING_WEIGHT_DONT_CARE); cancelFocus writes it back to
     * clear the tap-to-focus region.
     */
    public MeteringRectangle[] meteringRectangles = {new MeteringRectangle(0, 0, 0, 0, 0)};
    /**
     * Bound to the looper of the thread that builds this object; it carries the delayed auto-stop
     * of a recording, and stopRecording removes everything queued on it.
     */
    public Handler handler = new Handler();
    /**
     * Preview sizes no larger than 1920x1080, grouped by aspect ratio; loadCameraCapabilities
     * drops every ratio that has no JPEG size.
     */
    public final SizeGroups previewSizes = new SizeGroups();
    public final SizeGroups pictureSizes = new SizeGroups();
    public AspectRatio aspectRatio = AspectRatio.SIXTEEN_NINE;
    /**
     * LENS_FACING of the current camera; switchCamera moves to the first id whose facing differs
     * from it.
     */
    public Integer lensFacing;
    public CameraCharacteristics characteristics;
    /**
     * A ratio requested before the preview sizes were known; startPreview applies it after
     * loadCameraCapabilities and then clears it.
     */
    public AspectRatio pendingAspectRatio;
    public HandlerThread backgroundThread;
    /**
     * Handler on backgroundThread: device and session callbacks, image listeners and capture
     * results are all delivered here. It is null between stopBackgroundThread and the next
     * startBackgroundThread.
     */
    public Handler backgroundHandler;
    /**
     * True after a tap with lockFocus. applyFocusMode then turns AF off and holds the lens at
     * focusDistance, and captureImage leaves the still request's AF mode at its template default.
     */
    public boolean focusLocked = false;
    /**
     * Last lens distance in diopters, taken from capture results or set by setLensDistance; reused
     * whenever focus is fixed by hand or by a locking tap.
     */
    public float focusDistance;
    public Float minFocusDistance;
    /**
     * Counts results that are not actively scanning after a locking tap; past 50 the lens is
     * fixed, and the reset to -1000 means about a thousand more such results are needed before it
     * could fire again.
     */
    public int focusAttempts;
    /**
     * 0 off, 1 auto flash, 2 always flash, 3 torch, 4 auto flash with red-eye in the preview
     * request, as mapped by applyFlashMode and captureImage.
     */
    public int flashMode = 0;
    /**
     * When non-null, getPreviewSurface returns it in place of the preview's own surface.
     */
    public Surface previewSurface;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Current digital zoom factor, clamped by applyZoom between minZoom and the camera's maximum
     * digital zoom.
     */
    public float zoom = 1.0f;
    /**
     * 0.5 only for camera "0" on flagged model B, 1.0 otherwise; recomputed in both
     * initCameraCharacteristics and setZoomLevel.
     */
    public float minZoom = 1.0f;
    /**
     * Counts down from 15 as burst frames complete, so 15 minus it is the number done.
     */
    public int burstRemaining;
    public VideoQuality captureMode = VideoQuality.DEFAULT;
    /**
     * Created by prepareRecorder and released by stopMediaRecorder; while it is non-null,
     * onConfigured starts it once the recording session can deliver frames to its surface.
     */
    public MediaRecorder mediaRecorder;
    /**
     * Small YUV_420_888 stream, previewWidth by previewHeight, whose frames are repacked into
     * yuvBuffer and passed to CaptureController.
     */
    public ImageReader yuvReader;
    /**
     * Device lifecycle callbacks, delivered on backgroundHandler because openCameraDevice passes
     * that handler to openCamera.
     */
    public final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The device must be stored before createSession, which returns at once unless
            // isOpened is true.
            cameraDevice = camera;
            createSession();
            callback.onCameraOpened();
        }

        @Override
        public void onClosed(CameraDevice camera) {
            callback.onCameraClosed();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Clearing the device makes isOpened false, so createSession and stopPreview
            // stop touching it.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e("Camera2", "onError: " + camera.getId() + " (" + error + ")");
            // Errors are handled like a disconnect: the device is closed and dropped, and nothing
            // reopens it here.
            camera.close();
            cameraDevice = null;
        }
    };
    /**
     * Shared by the preview sessions from createSession and the recording sessions from
     * startRecordingInternal.
     */
    public final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // The device may have closed while the session was being configured; the session is
            // then not adopted or started.
            if (!isOpened()) {
                return;
            }
            captureSession = session;
            // Reapplied here because each new session comes with a freshly created requestBuilder.
            applyFocusMode();
            applyFlashMode();
            reapplyZoom();
            // sOrientation holds the AWB mode stored by setWhiteBalance as its argument plus one.
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, sOrientation);
            // Manual exposure is on only when both strings are set. sManualIso is parsed as the
            // ISO value; the text after the first "/" in sManualShutter is the exposure
            // denominator, so "1/250" gives 1,000,000,000 / 250 = 4,000,000 ns. Without a "/",
            // indexOf returns -1 and the whole string is parsed, so "250" gives the same result.
            if (sManualIso != null && sManualShutter != null) {
                // 0 is CONTROL_AE_MODE_OFF; sensitivity and exposure time set next only take
                // effect with AE off.
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, 0);
                requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.parseInt(sManualIso));
                long expTime = Long.parseLong(sManualShutter.substring(sManualShutter.indexOf("/") + 1));
                requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 1000000000L / expTime);
            }

            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                // Recording sessions start the recorder only after frames can reach its surface;
                // for preview sessions mediaRecorder is null and this is skipped.
                if (mediaRecorder != null) {
                    mediaRecorder.start();
                }

            } catch (CameraAccessException e) {
                Log.e("Camera2", "Failed to start camera preview because it couldn't access camera", e);
            } catch (IllegalStateException e) {
                Log.e("Camera2", "Failed to start camera preview.", e);
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e("Camera2", "Failed to configure capture session.");
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            // Cleared only when it is the same session, since a newer session may already be
            // stored in the field.
            if (captureSession != null && captureSession.equals(session)) {
                captureSession = null;
            }
        }
    };
    /**
     * Listener for most repeating and one-off requests; besides updating the exposure display, its
     * state decides whether a result moves the still-capture sequence forward.
     */
    public PictureCaptureCallback captureCallback = new PrecaptureCallback(this);
    /**
     * Copies plane 0 of each JPEG image into a new array for onPictureTaken; try-with-resources
     * closes every Image so the two-slot reader keeps accepting frames. Any exception here is
     * swallowed.
     */
    public final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try (Image image = reader.acquireNextImage()) {
                Image.Plane[] planes = image.getPlanes();
                if (planes.length > 0) {
                    ByteBuffer buffer = planes[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    if (image.getFormat() == ImageFormat.JPEG) {
                        callback.onPictureTaken(data);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Holds one frame as width*height*3/2 bytes: the full Y plane followed by interleaved V and U
     * bytes, as written by the YUV listener.
     */
    public byte[] yuvBuffer;
    /**
     * Static size of the YUV stream; the listener overwrites it with the real image size when the
     * buffer length does not match.
     */
    public static int previewWidth = 480;
    public static int previewHeight = 270;
    /**
     * Size of the preview read back by CaptureRenderer, written on each resize of its surface.
     */
    public static int downscaledWidth;
    public static int downscaledHeight;
    public static final SparseIntArray facingMap = new SparseIntArray();
    static {
        facingMap.put(0, 1);
        facingMap.put(1, 0);
    }

    /**
     * Scans every camera; highSpeedSupported becomes true if any camera offers constrained
     * high-speed video and VersionInfo allows it. The preview callback is installed only when at
     * least one camera id was found.
     */
    public CameraParams(ControllerCallback callback, CameraListener preview, Context context) {
        super(callback, preview);
        this.context = context;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Without the camera service there are no ids and no preview callback; the object cannot
        // open a camera.
        if (cameraManager == null) {
            return;
        }

        try {
            cameraIds = cameraManager.getCameraIdList();
            for (String id : cameraIds) {
                CameraCharacteristics ch = cameraManager.getCameraCharacteristics(id);
                int[] capabilities = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                // The break only ends the scan of this camera's capabilities; the outer loop still
                // checks every id.
                for (int i = 0; i < capabilities.length; i++) {
                    if (capabilities[i] == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO && VersionInfo.isHighSpeedAllowed()) {
                        highSpeedSupported = true;
                        break;
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // With no cameras no surface callback is installed, so surface changes never start a
        // session.
        if (cameraIds.length == 0) {
            return;
        }

        // Recreate the session when the preview surface changes
        this.preview.setCallback(new FrameSink() {
            @Override
            public void onSurfaceChanged(int width, int height) {
                // The size is stored first because createSession calls chooseSize, which reads the
                // preview's width and height.
                preview.setSize(width, height);
                createSession();
            }

            @Override
            public void onSurfaceDestroyed() {
            }
        });
    }

    @Override
    public void setWhiteBalance(int orientation) {
        CameraController.sOrientation = orientation + 1;
        // Before the first session there is no builder; only the static is updated and
        // onConfigured applies it later.
        if (requestBuilder == null) {
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, sOrientation);
        if (captureSession != null) {
            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void stopPreview() {
        closeCaptureSession();
        if (isOpened()) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (jpegReader != null) {
            jpegReader.close();
            jpegReader = null;
        }
        if (yuvReader != null) {
            yuvReader.close();
            yuvReader = null;
        }
        stopMediaRecorder();
        // A recording that is still running when the preview stops is reported with its uri so the
        // caller still receives the file.
        if (recording) {
            callback.onVideoRecorded(outputUri);
            recording = false;
        }
        stopBackgroundThread();
    }

    @Override
    public boolean isFrontFacing() {
        return frontFacing;
    }

    @Override
    public void captureBurst() {
        captureImage(true);
    }

    @Override
    public void stopRecording() {
        // Removing every queued message cancels a pending auto-stop even when nothing is
        // recording.
        handler.removeCallbacksAndMessages(null);
        if (!recording) {
            return;
        }
        recording = false;
        // A null uri means prepareRecorder never created an output; the caller is told with null
        // and nothing else is torn down.
        if (outputUri == null) {
            callback.onVideoRecorded(null);
            return;
        }

        // The recorder is stopped before its session closes, then a TEMPLATE_PREVIEW session
        // without the recorder surface replaces the recording one.
        stopMediaRecorder();
        closeCaptureSession();
        createSession();

        callback.onVideoRecorded(outputUri);
        outputUri = null;
    }

    @Override
    public void switchCamera() {
        for (String id : cameraIds) {
            try {
                CameraCharacteristics ch = cameraManager.getCameraCharacteristics(id);
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && !facing.equals(lensFacing)) {
                    CameraPrefs.setFacing(context, id);
                    break;
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        if (isOpened()) {
            restartPreview();
        }
        callback.onCameraSwitched();
    }

    @Override
    public void capturePhoto() {
        // The lock-and-precapture sequence runs only with automatic exposure, a flash mode other
        // than off, the back camera and unlocked focus; any other case takes the still at once.
        if (sManualIso == null && flashMode != 0 && !frontFacing && !focusLocked) {
            lockFocusAndCapture();
        } else {
            captureImage(false);
        }
    }

    @Override
    public void resetAutoExposure(){
        sManualIso = null;
        sManualShutter = null;
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, 1);
            int sensitivity = requestBuilder.get(CaptureRequest.SENSOR_SENSITIVITY) / 2;
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
            long exposureTime = requestBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME) / 2;
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback,
                    backgroundHandler);
        } catch (CameraAccessException e) {
        }
    }

    @Override
    public void cancelFocus(){
        if (null == captureSession) {
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        if (recording) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
        if (hasAfRegions()) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangles);
        }
        if ((flashMode == 0) && hasAeRegions()) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
        }

        // IDLE so the repeating request no longer carries the START trigger left in the builder by
        // focusAt.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            // STATE_PREVIEW stops the capture state machine from acting on these results.
            captureCallback.setState(PictureCaptureCallback.STATE_PREVIEW);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * pointX, pointY are [0..1]
     */
    @Override
    public void focusAt(float pointX, float pointY, final boolean lockFocus) {
        if (captureSession == null) {
            return;
        }

        // Any scan in progress is cancelled with a one-off request before the regions change.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        try {
            captureSession.capture(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        }

        focusLocked = lockFocus;

        try {
            // Repeating stops while the builder is rebuilt; the repeating request with the START
            // trigger below replaces it.
            captureSession.stopRepeating();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        Rect activeRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect zoomRect = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);

        // The point is mapped through the crop region, which reapplyZoom puts in the builder when
        // the session is configured.
        if (zoomRect == null) {
            return;
        }

        // Maps the normalised point into sensor pixels of the current crop: a crop 4000 wide
        // starting at left 0 with pointX 0.5 gives x 2000.
        int realPointX = (int) (zoomRect.width() * pointX + zoomRect.left);
        int realPointY = (int) (zoomRect.height() * pointY + zoomRect.top);

        // The square's side is a fifth of the crop width: 4000 gives halfSize 400 and an 800-pixel
        // square centred on the point, clipped at 0 on the left and top.
        int halfSize = zoomRect.width() / 10;
        int size = halfSize * 2;

        // Set AF region
        MeteringRectangle focusArea = new MeteringRectangle(Math.max(realPointX - halfSize, 0),
                Math.max(realPointY - halfSize, 0), size, size, MeteringRectangle.METERING_WEIGHT_MAX);

        if (hasAfRegions()) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});
        }

        // Metering regions and AE unlock are only applied while AE is on; with manual ISO and
        // shutter AE is off and they are skipped.
        int mode = requestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
        if (mode != CameraCharacteristics.CONTROL_AE_MODE_OFF) {
            if ((flashMode == 0) && hasAeRegions()) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{focusArea});
            }

            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        }

        // AUTO AF runs one scan on the START trigger instead of refocusing continuously.
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        // Exposure compensation goes back to 0 for the new point.
        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);

        focusAttempts = 0;

        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            // This one-off listener replaces captureCallback for the repeating request, so the
            // capture state machine gets no results until captureCallback is installed again, e.g.
            // after the focus is fixed below or by another setting call.
            captureSession.setRepeatingRequest(requestBuilder.build(), new CameraCaptureSession.CaptureCallback() {

                public final void handleFocusResult(CaptureResult result) {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Float lensDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                    if (lensDistance != null) {
                        focusDistance = lensDistance;
                    }
                    Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    Integer exposureCompensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);

                    // Shutter shown as 1/x seconds: 4,000,000 ns gives "1/250"; a missing or zero
                    // exposure gives null.
                    callback.onExposureInfo((exposureTime == null || exposureTime == 0L) ? null : ("1/" + 1000000000L / exposureTime), sensitivity == null ? null : "" + sensitivity, exposureCompensation == null ? null : "" + exposureCompensation);

                    // Only when locking: each result that is not an active scan counts, and after
                    // more than 50 of them the lens is fixed.
                    if (focusLocked && (afState == null || afState != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)) {
                        focusAttempts++;
                        if (focusAttempts > 50) {
                            focusAttempts = -1000;

                            // Fix the lens at the last measured distance
                            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);

                            // Exposure is locked together with the focus.
                            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);

                            try {
                                // Going back to captureCallback ends this listener's results.
                                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                                captureCallback.setState(PictureCaptureCallback.STATE_PREVIEW);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    handleFocusResult(result);
                }
            }, backgroundHandler);

        } catch (Exception e) {
            Log.e("Camera2", "setRepeatingRequest failed, " + e.getMessage());
        }
    }

    @Override
    public void setCustomParameter(String iso, String shutter) {
        try {
            sManualIso = iso;
            sManualShutter = shutter;
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, 0);
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.parseInt(sManualIso));
            long expTime = Long.parseLong(sManualShutter.substring(sManualShutter.indexOf("/") + 1));
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 1000000000L / expTime);
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
        }
    }

    /**
     * Builds a TEMPLATE_STILL_CAPTURE request aimed only at jpegReader, copying the AF mode, crop
     * region and exposure compensation from the live builder so the photo matches the preview. It
     * stops repeating, sends one capture or a burst of 15 identical ones, and the completion
     * listener resumes the preview; the JPEG bytes arrive separately through imageListener.
     */
    public final void captureImage(boolean burst) {
        try {
            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(jpegReader.getSurface());
            // With focus locked the template's own AF mode is kept.
            if (!focusLocked) {
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            }
            if (sManualIso == null) {
                // Flash modes 1 and 4 both use plain auto flash for the still, unlike
                // applyFlashMode where 4 uses the red-eye variant.
                switch (flashMode) {
                    case 0: {
                        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        break;
                    }
                    case 1: {
                        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        break;
                    }
                    case 2: {
                        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                        break;
                    }
                    case 3: {
                        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        break;
                    }
                    case 4: {
                        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        break;
                    }
                }
            } else {
                captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, 0);
                captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.parseInt(sManualIso));
                long expTime = Long.parseLong(sManualShutter.substring(sManualShutter.indexOf("/") + 1));
                captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 1000000000L / expTime);
            }
            // rawRotation enters the orientation sum of computeJpegOrientation as degrees.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, computeJpegOrientation(BaseCameraActivity.rawRotation));
            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, requestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
            captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

            // Location
            Location location = LocationUtils.getLastKnownLocation(context);
            if (location != null) {
                captureBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, location);
            }

            // Repeating stops so the still or burst is not queued behind preview frames.
            captureSession.stopRepeating();

            // Reset on both paths, but only the burst listener counts it down.
            burstRemaining = 15;
            if (burst) {
                List<CaptureRequest> requests = new ArrayList<>();
                for (int i = 0; i < 15; i++) {
                    requests.add(captureBuilder.build());
                }

                // Each of the 15 completions resumes the repeating preview (without
                // captureCallback) and posts the count so far: after the third frame
                // burstRemaining is 12 and the event carries "3".
                captureSession.captureBurst(requests, new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                                                   CaptureRequest request,
                                                   TotalCaptureResult result) {
                        try {
                            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                            captureCallback.setState(PictureCaptureCallback.STATE_PREVIEW);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                        burstRemaining--;
                        EventBus.getDefault().post(new BurstProgressEvent(String.valueOf(15 - burstRemaining)));
                    }
                }, backgroundHandler);

            } else {
                captureSession.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                                                   CaptureRequest request,
                                                   TotalCaptureResult result) {
                        // Any AF mode other than OFF (0) goes through restartFocusCapture to
                        // cancel and restart AF; with AF off only the preview is resumed.
                        if (requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) != 0) {
                            restartFocusCapture();
                        } else {
                            try {
                                // Resumed without a listener, so the state machine sees no results
                                // until another call installs captureCallback.
                                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                                captureCallback.setState(PictureCaptureCallback.STATE_PREVIEW);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, backgroundHandler);
            }
        } catch (CameraAccessException e) {
            Log.e("Camera2", "Cannot capture a still picture.", e);
        }
    }

    // Non-camera2 methods

    @Override
    public VideoQuality getVideoQuality() {
        return this.captureMode;
    }

    @Override
    public void setVideoQuality(VideoQuality what) {
        // The quality only changes while nothing is recording.
        if (captureMode != what && !recording) {
            captureMode = what;
        }
    }

    /**
     * Loads the characteristics of the camera chosen in CameraPrefs and derives facing, the LEGACY
     * flag, the 60 fps and time-lapse flags and minZoom. Returns the hardware level, which
     * startPreview checks against -1.
     */
    public final int initCameraCharacteristics() {
        int hardwareLevel;
        try {
            cameraId = CameraPrefs.getFacing(context);
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                frontFacing = true;
            } else {
                frontFacing = false;
            }
            hardwareLevelLegacy = hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;

            // 720p and 1080p at 60 fps are offered only on a back camera that is not LEGACY and
            // not flagged model C.
            if ((lensFacing == CameraCharacteristics.LENS_FACING_BACK) && (!hardwareLevelLegacy && !DeviceUtils.isFlaggedModelC())) {
                this.hd60Supported = true;
                this.fullHd60Supported = true;
            }
            else {
                this.hd60Supported = false;
                this.fullHd60Supported = false;
            }

            // CamcorderProfile takes the numeric camera id; a non-numeric id throws
            // NumberFormatException here.
            sTimeLapseUhdSupported = CamcorderProfile.hasProfile(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_TIME_LAPSE_2160P);
            sTimeLapseFullHdSupported = CamcorderProfile.hasProfile(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_TIME_LAPSE_1080P);

            if ("0".equals(cameraId) && DeviceUtils.isFlaggedModelB()) {
                minZoom = 0.5f;
            } else {
                minZoom = 1.0f;
            }

            return hardwareLevel;
        } catch (CameraAccessException e) {
            throw new RuntimeException("Failed to get a list of camera devices", e);
        }
    }

    public final void stopBackgroundThread() {
        // quitSafely lets callbacks already queued finish, and join waits for the thread; if the
        // join is interrupted the fields stay set.
        if (backgroundThread == null) {
            return;
        }
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final void closeCaptureSession() {
        if (captureSession == null) {
            return;
        }
        captureSession.close();
        captureSession = null;
        // Clearing this flag is what lets the next createSession request a session.
        isSessionConfiguring = false;
    }

    public final void openCameraDevice() {
        try {
            // Callbacks arrive on backgroundHandler, so startBackgroundThread must have run first.
            cameraManager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            throw new RuntimeException("Failed to open camera: " + cameraId, e);
        }
    }

    public final void createSession() {
        // Returns quietly unless the device is open, the preview is ready and jpegReader exists,
        // so it can be called from both onOpened and onSurfaceChanged; the call that finds all of
        // them ready requests the session.
        if (!isOpened() || !preview.isReady()) {
            return;
        }
        if (jpegReader == null) {
            return;
        }
        // A second call before closeCaptureSession is ignored, including surface changes while a
        // session is already set up.
        if (isSessionConfiguring) {
            return;
        }
        isSessionConfiguring = true;

        Size2 dims = chooseSize();
        // The preview buffer is sized before its surface is handed to the session as an output.
        preview.setBufferSize(dims.getWidth(), dims.getHeight());

        Surface previewSurface = getPreviewSurface();

        try {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);

            // The session's outputs are the preview surface and jpegReader; the request only
            // targets the preview, and stills add jpegReader per capture.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, jpegReader.getSurface()),
                    sessionStateCallback, backgroundHandler);

        } catch (CameraAccessException e) {
            throw new RuntimeException("Failed to start camera session");
        }
    }

    /**
     * Compares the surface's longer side with a size's width and its shorter side with its height,
     * whatever the surface's orientation: a 1080x2340 surface gives longer 2340 and shorter 1080.
     * Returns the first size of the current ratio, in the set's order, that covers both, or the
     * set's last size if none does.
     */
    public final Size2 chooseSize() {
        int surfaceLonger;
        int surfaceShorter;
        final int surfaceWidth = preview.getWidth();
        final int surfaceHeight = preview.getHeight();
        if (surfaceWidth < surfaceHeight) {
            surfaceLonger = surfaceHeight;
            surfaceShorter = surfaceWidth;
        } else {
            surfaceLonger = surfaceWidth;
            surfaceShorter = surfaceHeight;
        }

        SortedSet<Size2> sizes = previewSizes.getSizes(aspectRatio);
        for (Size2 size : sizes) {
            if (size.getWidth() >= surfaceLonger && size.getHeight() >= surfaceShorter) {
                return size;
            }
        }

        return sizes.last();
    }

    /**
     * Reads video, stabilization, focus and zoom capabilities and rebuilds previewSizes and
     * pictureSizes; it uses cameraId and characteristics, so initCameraCharacteristics must run
     * first.
     */
    public final void loadCameraCapabilities() {
        // uhdSupported follows 2160p profile support; uhd60Supported also needs flagged model A.
        uhdSupported = CamcorderProfile.hasProfile(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_2160P);

        if (uhdSupported && DeviceUtils.isFlaggedModelA()) {
            uhd60Supported = true;
        } else {
            uhd60Supported = false;
        }

        int[] videoStabilizationModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (videoStabilizationModes != null) {
            // Stabilization counts as supported only when more than one mode is listed; a missing
            // list leaves the previous value.
            stabilizationSupported = videoStabilizationModes.length > 1;
        }

        minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        sZoomLevel = Objects.requireNonNull(characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));

        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (streamConfigurationMap == null) {
            throw new IllegalStateException("Failed to get configuration map: " + cameraId);
        }

        previewSizes.clear();
        // Sizes for the preview's output class; null means that class is not supported, and the
        // facing preference is set back to camera "0" before returning with previewSizes empty.
        supportedSizes = streamConfigurationMap.getOutputSizes(preview.getOutputClass());
        if (supportedSizes == null) {
            CameraPrefs.setFacing(context, "0");
            return;
        }
        for (Size size : supportedSizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            // Preview is capped at 1920x1080: 3840x2160 is skipped, 1920x1080 and 1280x720 are
            // kept.
            if (width <= 1920 && height <= 1080) {
                previewSizes.add(new Size2(width, height));
            }
        }

        pictureSizes.clear();
        collectOutputSizes(pictureSizes, streamConfigurationMap);

        // Removing unsupported sizes
        Iterator<AspectRatio> it = previewSizes.getRatios().iterator();
        while (it.hasNext()) {
            final AspectRatio ratio = it.next();
            if (!pictureSizes.getRatios().contains(ratio)) {
                it.remove();
            }
        }

        // If the current ratio was dropped, the first remaining ratio takes its place.
        if (!previewSizes.getRatios().contains(aspectRatio)) {
            aspectRatio = previewSizes.getRatios().iterator().next();
        }
    }

    public void collectOutputSizes(SizeGroups sizes, StreamConfigurationMap map) {
        // Adds every JPEG output size the configuration map lists to pictureSizes.
        for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
            pictureSizes.add(new Size2(size.getWidth(), size.getHeight()));
        }
    }

    @Override
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public boolean setAspectRatio(AspectRatio ratio) {
        if (ratio != null && previewSizes.isEmpty()) {
            pendingAspectRatio = ratio;
            return false;
        }
        if (ratio != null && !ratio.equals(aspectRatio) && previewSizes.getRatios().contains(ratio)) {
            aspectRatio = ratio;
            pictureSize = pictureSizes.getSizes(aspectRatio).last();
            setupImageReaders();
            closeCaptureSession();
            createSession();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recreates jpegReader at the largest picture size of the current ratio with a two-image
     * queue, and yuvReader at previewWidth x previewHeight with a one-image queue, closing the
     * previous readers first. Both listeners run on backgroundHandler.
     */
    public final void setupImageReaders() {
        // Without picture sizes for the current ratio the existing readers are kept.
        if (pictureSizes.isEmpty() || pictureSizes.getSizes(aspectRatio) == null) {
            return;
        }

        if (jpegReader != null) {
            jpegReader.close();
        }

        Size2 largest = pictureSizes.getSizes(aspectRatio).last();
        jpegReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG,
                 2);
        jpegReader.setOnImageAvailableListener(imageListener, backgroundHandler);
        // 创建ImageReader,预览使用
        if (yuvReader != null) {
            yuvReader.close();
        }
        yuvReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 1);
        yuvReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireNextImage();
                // Expected byte count for one 4:2:0 frame: 480x270 gives 129,600 Y bytes plus
                // 64,800 chroma bytes, 194,400 in all.
                int len = previewWidth * previewHeight * 3 / 2;
                // On a mismatch the stored dimensions take the image's real size and the buffer is
                // reallocated.
                if (yuvBuffer == null || yuvBuffer.length != len) {
                    previewWidth = image.getWidth();
                    previewHeight = image.getHeight();
                    yuvBuffer = new byte[len];
                    Log.d("CamDebug","图片宽高:" + image.getWidth() + "," + image.getHeight());
                }
                // Frames are repacked and passed to CaptureController only while the inherited
                // paused flag is true; otherwise the image is just closed.
                if (paused) {
                    try {
                        if (image.getPlanes().length == 3){
                            ByteBuffer byteBufferY = image.getPlanes()[0].getBuffer();
                            ByteBuffer byteBufferU = image.getPlanes()[1].getBuffer();
                            ByteBuffer byteBufferV = image.getPlanes()[2].getBuffer();
                            int ySize = previewWidth * previewHeight;
                            int pixelStride = image.getPlanes()[1].getPixelStride();
                            // The Y plane goes first; then ySize/2 chroma bytes alternate V at
                            // even offsets and U at odd ones. With a pixel stride other than 1
                            // each read skips the next byte, so only every other byte of each
                            // chroma plane is taken.
                            byteBufferY.get(yuvBuffer, 0, byteBufferY.remaining());
                            for (int i = 0; i < (ySize / 2); i++) {
                                if ((i % 2) == 0) {
                                    yuvBuffer[ySize + i] = byteBufferV.get();
                                    if(pixelStride != 1 && byteBufferV.hasRemaining()) {
                                        byteBufferV.get();
                                    }
                                } else {
                                    yuvBuffer[ySize + i] = byteBufferU.get();
                                    if(pixelStride != 1 && byteBufferU.hasRemaining()) {
                                        byteBufferU.get();
                                    }
                                }
                            }
                            CaptureController.getInstance().onFrame(yuvBuffer);
                        }
                    } catch (Exception e) {
                        Log.d("CamDebug","异常:" + e.getMessage());
                    }
                }

                // Closing the image frees the reader's single slot; until then no further frame
                // can be acquired.
                if (image != null) {
                    image.close();
                }
            }
        }, backgroundHandler);
    }

    public final int computeJpegOrientation(int deviceRotation) {
        // Adds the device rotation for a front camera and subtracts it for a back one, then wraps
        // into 0..359: sensor 90 with rotation 90 gives 0 on a back camera and 180 on a front one.
        return (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) + (frontFacing
                ? deviceRotation
                : -deviceRotation) + 360) % 360;
    }

    public final Surface getPreviewSurface() {
        // previewSurface takes precedence over the preview's own surface.
        if (this.previewSurface != null) {
            return this.previewSurface;
        } else {
            return this.preview.getSurface();
        }
    }

    @Override
    public String[] getCameraIds() {
        return cameraIds;
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        // JPEG and recorder orientation follow BaseCameraActivity.rawRotation instead.
    }

    @Override
    public void setZoomLevel(float zoomLevel) {
        float previousZoom = zoom;
        if (zoomLevel == previousZoom) {
            return;
        }

        if (captureSession == null) {
            return;
        }

        if ("0".equals(cameraId) && DeviceUtils.isFlaggedModelB()) {
            minZoom = 0.5f;
        } else {
            minZoom = 1.0f;
        }

        applyZoom(zoomLevel);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
            zoom = previousZoom;
        }
    }

    public final void applyZoom(float zoomLevel) {
        // Centres a crop of the active array divided by the zoom: a 4000x3000 array at zoom 2
        // loses 2000 in width and 1500 in height, giving Rect(1000, 750, 3000, 2250).
        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        if (rect == null || maxZoom == null) {
            return;
        }

        if (zoomLevel > maxZoom) {
            zoomLevel = maxZoom;
        }
        // Make sure a user cannot zoom out further than the minimum zoom level
        if (zoomLevel < minZoom) {
            zoomLevel = minZoom;
        }
        zoom = zoomLevel;

        final float ratio = 1f / zoomLevel;
        int croppedWidth = rect.width() - Math.round(rect.width() * ratio);
        int croppedHeight = rect.height() - Math.round(rect.height() * ratio);

        rect = new Rect(croppedWidth / 2, croppedHeight / 2, rect.width() - croppedWidth / 2,
                rect.height() - croppedHeight / 2);

        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
    }

    @Override
    public int getFlashMode() {
        return flashMode;
    }

    @Override
    public void setFlash(int mode) {
        int previousMode = flashMode;
        if (previousMode == mode) {
            return;
        }
        flashMode = mode;
        // Before the first session only the field changes; onConfigured applies it later.
        if (requestBuilder == null) {
            return;
        }
        applyFlashMode();
        if (captureSession != null) {
            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                flashMode = previousMode;
            }
        }
    }

    @Override
    public void setFlashMode(int flashMode) {
        // Passes the mode to the preview; setFlash is the method that changes the camera
        // request.
        this.preview.setFlashMode(flashMode);
    }

    public final boolean hasAeRegions() {
        // True when the camera accepts at least one AE metering region; a missing key counts as
        // none.
        Integer maxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        return maxRegions != null && maxRegions >= 1;
    }

    public final boolean hasAfRegions() {
        // True when the camera accepts at least one AF region; a missing key counts as none.
        Integer maxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return maxRegions != null && maxRegions >= 1;
    }

    public final void lockFocusAndCapture() {
        // Starts the capture state machine: the repeating request is resent with an idle trigger,
        // then one request carrying AF START is captured.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            // The state is set before the capture so its first result is already judged as a focus
            // lock.
            captureCallback.setState(PictureCaptureCallback.STATE_WAITING_LOCK);
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e("Camera2", "Failed to lock focus.", e);
        }
    }

    public final void restartFocusCapture() {
        // After a still, cancels the AF lock with a one-off request, restores the focus settings
        // and, with automatic exposure, the flash settings, then resumes the repeating preview in
        // STATE_PREVIEW.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        try {
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            applyFocusMode();
            if (sManualIso == null) {
                applyFlashMode();
            }
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            captureCallback.setState(PictureCaptureCallback.STATE_PREVIEW);

        } catch (CameraAccessException e) {
            Log.e("Camera2", "Failed to restartCamera camera preview.", e);
        }
    }

    public final void applyFlashMode() {
        // Only modes 0 to 4 change the builder; any other value keeps the previous AE and flash
        // keys. FLASH_MODE stays OFF except for torch, since the AE modes used for 1, 2 and 4 fire
        // the flash themselves.
        switch (flashMode) {
            case 0: {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            }
            case 1: {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            }
            case 2: {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            }
            case 3: {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            }
            case 4: {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            }
        }
    }

    public final void applyFocusMode() {
        // Unlocked focus uses continuous picture AF unless the camera lists no AF modes or only
        // OFF; locked focus turns AF off and holds the lens at focusDistance.
        if (!this.focusLocked) {
            int[] availableFocusModes = this.characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (availableFocusModes == null || availableFocusModes.length == 0 || availableFocusModes.length == 1 && availableFocusModes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
                this.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_OFF);
            } else {
                this.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
        } else {
            this.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            this.requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
        }
    }

    public final void reapplyZoom() {
        applyZoom(this.zoom);
    }

    @Override
    public float getZoom() {
        return this.zoom;
    }

    @Override
    public float getMaxZoom() {
        // sZoomLevel holds the camera's maximum digital zoom, read in loadCameraCapabilities.
        return sZoomLevel;
    }

    @Override
    public float getMinZoom() {
        return minZoom;
    }

    @Override
    public float getLensDistance() {
        return focusDistance;
    }

    @Override
    public Float getMinLensDistance() {
        return minFocusDistance;
    }

    @Override
    public boolean setLensDistance(float distance) {
        if (captureSession == null) {
            return false;
        }
        if (minFocusDistance == null) {
            return false;
        }
        if (distance > minFocusDistance) {
            return false;
        }
        if (distance < 0.05f) {
            focusDistance = 0.05f;
            return false;
        }

        focusDistance = distance;
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
            // Repeats without captureCallback, so results no longer reach the state machine or the
            // exposure display.
            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void setExposure(double progress) {
        Range<Integer> exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (exposureRange != null) {
            int min = exposureRange.getLower();
            int max = exposureRange.getUpper();
            if (min != 0 || max != 0) {
                float exposureVal = (float) ((progress >= 0.0 ? (double) min : max * -1) * progress);
                try {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) exposureVal);
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException ignored) {
                }
            }
        }
    }

    /**
     * The face filter's strength from the left panel's level bar, 0 to 5: the sampling step of its
     * bilateral smoothing (0 leaves the image as it is). The camera's exposure is not touched.
     */
    public static void setExposureLevel(float level) {
        CameraFilters.faceFilter.smoothFilter.bilateralFilter.setIntensity(level);
    }

    @Override
    public void stepExposure(boolean up) {
        Range<Integer> exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (exposureRange != null) {
            int min = exposureRange.getLower();
            int max = exposureRange.getUpper();
            if (min != 0 || max != 0) {
                int current = requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
                int exposureVal = current;

                if (up && current < max) {
                    exposureVal += 1;
                }

                if (!up && current > min) {
                    exposureVal -= 1;
                }

                try {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureVal);
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException ignored) {
                }
            }
        }
    }

    public final void startBackgroundThread() {
        // Must run before the image readers and the device are set up, since both take
        // backgroundHandler.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    @Override
    public boolean startRecording(float time, boolean timeLapse, boolean flipped) {
        int rotation;
        if (flipped) {
            if (BaseCameraActivity.rawRotation == -90) {
                rotation = BaseCameraActivity.rawRotation;
            }
            else {
                rotation = 90;
            }
            return startRecordingInternal(time, rotation, timeLapse);
        } else if (BaseCameraActivity.rawRotation == -1) {
            rotation = 90;
            return startRecordingInternal(time, rotation, timeLapse);
        }
        rotation = BaseCameraActivity.rawRotation;
        return startRecordingInternal(time, rotation, timeLapse);
    }

    /**
     * Still-capture state machine: WAITING_LOCK waits for AF to lock, then captures at once if AE
     * has converged or runs precapture through WAITING_PRECAPTURE and WAITING_NON_PRECAPTURE
     * first. PREVIEW, LOCKED and CAPTURING ignore results, and both partial and total results feed
     * it.
     */
    public abstract class PictureCaptureCallback extends CameraCaptureSession.CaptureCallback {

        static final int STATE_PREVIEW = 0;
        static final int STATE_WAITING_LOCK = 1;
        static final int STATE_LOCKED = 2;
        static final int STATE_WAITING_PRECAPTURE = 3;
        static final int STATE_WAITING_NON_PRECAPTURE = 4;
        static final int STATE_CAPTURING = 5;

        public int state;
        /**
         * Time WAITING_NON_PRECAPTURE was entered, used for the two-second limit.
         */
        public long stateTime;

        public final void processResult(CaptureResult result) {
            Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
            Integer exposureCompensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);

            // The exposure display is refreshed from every result, whatever the state.
            callback.onExposureInfo((exposureTime == null || exposureTime == 0L) ? null : ("1/" + 1000000000L / exposureTime), sensitivity == null ? null : "" + sensitivity, exposureCompensation == null ? null : "" + exposureCompensation);

            switch (this.state) {
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState != null && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // A missing AE state counts as converged, so the still is taken directly.
                        if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            setState(STATE_LOCKED);
                            startPrecapture();
                        } else {
                            setState(STATE_CAPTURING);
                            captureStill();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Any of these states shows the precapture trigger has been seen; a null state
                    // is accepted so devices that report none can go on.
                    if (aeState == null
                            || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                            || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        setState(STATE_WAITING_NON_PRECAPTURE);
                        stateTime = System.currentTimeMillis();
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        setState(STATE_CAPTURING);
                        captureStill();
                    } else if (System.currentTimeMillis() - stateTime >= 2000) {
                        // Capture anyway once the exposure has not settled within two seconds
                        setState(STATE_CAPTURING);
                        captureStill();
                    }
                    break;
                }
            }
        }

        public abstract void startPrecapture();

        public abstract void captureStill();

        /**
         * Kept overridable; the capture state is read and written only through this field.
         */
        public void setState(int state) {
            this.state = state;
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            processResult(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            processResult(result);
        }
    }

    /**
     * Starts video recording.
     *
     * @param maxDuration recording length in minutes; when positive, recording stops after it
     */
    public boolean startRecordingInternal(float maxDuration, int orientation, boolean timeLapse) {
        if (recording) {
            return false;
        }
        // Set before setup so a second call returns false; the catch below resets it if setup
        // fails.
        recording = true;
        // Qualities 1, 3 and 5 get a fixed 60 fps range below; prepareRecorder maps 0 and 1 to
        // 720p, 4 to 2160p and the rest to 1080p.
        final int quality = CameraPrefs.getVideoResolution(context);
        try {
            prepareRecorder(maxDuration, quality, orientation, timeLapse);
        } catch (Exception e) {
            Log.d("CamDebug","录像初始化异常:" + e.getMessage());
        }

        try {
            // prepare must follow all recorder configuration and come before getSurface.
            mediaRecorder.prepare();

            // close capture session
            closeCaptureSession();

            Size2 dims = chooseSize();
            preview.setBufferSize(dims.getWidth(), dims.getHeight());

            // create a new repeating capture request
            Surface previewSurface = getPreviewSurface();
            Surface recorderSurface = mediaRecorder.getSurface();

            // A TEMPLATE_RECORD builder replaces the preview one, targeting the preview and
            // recorder surfaces; jpegReader is not an output of the recording session.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

            requestBuilder.addTarget(previewSurface);
            requestBuilder.addTarget(recorderSurface);

            // Stabilization
            if (CameraPrefs.isVideoStabilization(context)) {
                // With the preference set, electronic stabilization is turned on and optical
                // stabilization off.
                requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
            }

            if (quality == 1 || quality == 3 || quality == 5) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(60, 60));
            }

            // onConfigured applies the settings to this builder and starts mediaRecorder once the
            // session is ready.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorderSurface),
                    sessionStateCallback, backgroundHandler);

            // Stop recording after limit is reached
            if (maxDuration > 0) {
                // Limit in minutes plus 200 ms: 1.5 gives 90,200 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                }, (int) (maxDuration * 60 * 1000 + 200));
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            recording = false;
            // On failure the whole preview is restarted; stopPreview also releases the recorder.
            restartPreview();
            Log.d("CamDebug","开始录像异常了:" + e.getMessage());
            return false;
        }
    }

    public final void restartPreview() {
        // Full restart, used after a camera switch and a failed recording start.
        stopPreview();
        startPreview();
    }

    @Override
    public boolean startPreview() {
        startBackgroundThread();
        if ((initCameraCharacteristics()) == -1) {
            this.aspectRatio = pendingAspectRatio;
            return false;
        }

        // Collect cam capabilities
        loadCameraCapabilities();

        // Applies a ratio requested before sizes were known; null simply returns false.
        setAspectRatio(pendingAspectRatio);
        pendingAspectRatio = null;
        setupImageReaders();
        openCameraDevice();
        return true;
    }

    @Override
    public boolean isOpened() {
        return cameraDevice != null;
    }

    // MediaRecorder

    public final void prepareRecorder(float maxDuration, int videoQuality, int orientation, boolean timeLapse) {

        // Configures mediaRecorder in the order MediaRecorder needs: orientation and sources
        // first, then output format, encoder settings and size in configureRecorderProfile, then
        // the output file. prepare is left to the caller.
        if (!isOpened()) {
            return;
        }

        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }

        CamcorderProfile profile;

        // Orientation
        mediaRecorder.setOrientationHint(computeJpegOrientation(orientation));

        // Sources
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        // Time-lapse records no audio, and configureRecorderProfile skips the audio settings for
        // it.
        if (!timeLapse) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }

        if (timeLapse) {
            // Time-lapse picks the 720p, 2160p or 1080p time-lapse profile by quality and falls
            // back to QUALITY_TIME_LAPSE_HIGH when the camera lacks it.
            switch (videoQuality) {
                case 0:
                    profile = CamcorderProfile.hasProfile(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_TIME_LAPSE_720P) ?
                            CamcorderProfile.get(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_TIME_LAPSE_720P) :
                            CamcorderProfile.get(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
                    break;
                case 4:
                    profile = CamcorderProfile.hasProfile(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_TIME_LAPSE_2160P) ?
                            CamcorderProfile.get(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_TIME_LAPSE_2160P) :
                            CamcorderProfile.get(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
                    break;
                default:
                    profile = CamcorderProfile.hasProfile(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_TIME_LAPSE_1080P) ?
                            CamcorderProfile.get(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_TIME_LAPSE_1080P) :
                            CamcorderProfile.get(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
                    break;
            }
        } else {
            switch (videoQuality) {
                case 0:
                case 1:
                    profile = CamcorderProfile.get(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_720P);
                    break;
                case 4:
                    profile = CamcorderProfile.get(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_2160P);
                    break;
                default:
                    profile = CamcorderProfile.get(Integer.valueOf(cameraId), CamcorderProfile.QUALITY_1080P);
            }
        }

        Location location = LocationUtils.getLastKnownLocation(context);
        if (location != null) {
            mediaRecorder.setLocation((float) location.getLatitude(), (float) location.getLongitude());
        }

        // The profile's frame size is replaced by one the camera outputs for the current aspect
        // ratio.
        final Size fixedSize = findSupportedSize(profile.videoFrameWidth, profile.videoFrameHeight);
        profile.videoFrameWidth = fixedSize.getWidth();
        profile.videoFrameHeight = fixedSize.getHeight();
        configureRecorderProfile(profile, timeLapse);

        // pair.first is the content uri reported later; pair.second is the file descriptor the
        // recorder writes to.
        Pair pair = MediaStoreHelper.createVideoOutput(context.getContentResolver());
        outputUri = (Uri) pair.first;
        mediaRecorder.setOutputFile((FileDescriptor) pair.second);

        if (timeLapse) {
            // One frame per interval: an interval of 2 gives a capture rate of 0.5 frames per
            // second.
            double d = 1.0F / TimeLapseView.interval;
            mediaRecorder.setCaptureRate(d);
        }

        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Hitting the duration or file-size limit ends the recording the same way as a
                // user stop.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    stopRecording();
                }
            }
        });
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                stopRecording();
            }
        });
    }

    public final void stopMediaRecorder() {
        // Always leaves mediaRecorder null, whether or not stop succeeds.
        if (mediaRecorder == null) {
            return;
        }
        try {
            // stop() throws when no valid data was recorded. The recorder is still reset and
            // released, and mediaRecorder is cleared.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.d("CamDebug","release错误:" + e.getMessage());
            e.printStackTrace();
        } finally {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    public final Size findSupportedSize(int width, int height) {
        // Only the height is used. First looks for that height with a width of height times the
        // aspect ratio, e.g. 1080 at 16:9 needs 1920x1080; else takes the first size no taller
        // whose height/width equals the ratio's as floats; else supportedSizes[0].
        int wantSize = height;
        Size size = null;
        int wantKuan = aspectRatio.getWidth() * wantSize / aspectRatio.getHeight();
        for (int i = 0; i < supportedSizes.length; i++) {
            size = supportedSizes[i];
            if((size.getHeight() == wantSize) && (size.getWidth() == wantKuan) ) {
                return size;
            }
        }
        for(int i = 0; i < supportedSizes.length; i++) {
            size = supportedSizes[i];
            if(size.getHeight() > wantSize){
                continue;
            }
            float sizeG = ((float)aspectRatio.getHeight() + 0.0f) / (float)aspectRatio.getWidth();
            float gao = ((float)size.getHeight() + 0.0f) / (float)size.getWidth();
            if(sizeG == gao){
                return size;
            }
        }
        return supportedSizes[0];
    }

    public final void configureRecorderProfile(CamcorderProfile profile, boolean soundless) {
        // Output format is set before the encoders and size; audio settings are skipped when no
        // audio source was set.
        mediaRecorder.setOutputFormat(profile.fileFormat);
        mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
        mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
        mediaRecorder.setVideoEncoder(profile.videoCodec);
        if (soundless) {
            return;
        }
        mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
        mediaRecorder.setAudioChannels(profile.audioChannels);
        mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
        mediaRecorder.setAudioEncoder(profile.audioCodec);
    }

    @Override
    public void setPictureSize(Size2 size) {
    }

    @Override
    public Set<AspectRatio> getSupportedAspectRatios() {
        return previewSizes.getRatios();
    }

    @Override
    public Size2 getPictureSize() {
        return pictureSize;
    }

    @Override
    public Size2 getPreviewSize() {
        // The preview view's size, not the camera buffer size picked by chooseSize.
        return new Size2(preview.getWidth(), preview.getHeight());
    }
}
