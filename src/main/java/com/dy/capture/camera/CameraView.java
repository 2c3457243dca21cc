/*
 * Hosts the camera preview and routes UI requests to a CameraController backend that can be
 * swapped. The constructor builds a CameraPreview, a CallbackDispatcher and a CameraParams
 * controller, then applies ratio, flash and zoom from preferences and XML attributes.
 * setCaptureMode swaps to Camera2VideoCapture for slow mode and back to CameraParams when leaving
 * it, then restarts the preview. start and stop both check the started flag, so a restart has to
 * stop first. Controller events reach registered Callback objects through CallbackDispatcher, and
 * most other methods delegate to whichever controller is current.
 */
package com.dy.capture.camera;

import app.util.FileUtils;
import app.util.MediaStoreHelper;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.display.AspectRatio;
import app.display.OrientationTracker;
import app.display.Size2;
import display.VideoQuality;

import render.CameraFilters;
import render.CameraListener;
import render.CameraPreview;

import androidx.core.view.ViewCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import app.render.FrameCallback;
import app.scene.Scene;

import res.CameraStyleable;
import res.DefaultStyles;

import app.camera.CameraController.CaptureMode;
import app.camera.CameraPrefs;

public class CameraView extends FrameLayout {

    /**
     * The camera preview.
     */
    public CameraListener preview;

    /**
     * setCaptureMode replaces this field. Every delegating method reads it at call time, so each
     * call reaches the current backend.
     */
    public CameraController controller;

    public final CallbackDispatcher callbackDispatcher;

    public final OrientationTracker orientationDetector;

    public boolean adjustViewBounds;

    /**
     * start sets this and stop clears it; each returns early when the flag already has the value
     * it would set.
     */
    public boolean started;

    /**
     * Holds the last value passed to setPreviewEnabled.
     */
    public boolean lockMode;

    /**
     * Starts as MODE_VIDEO, matching the CameraParams controller built in the constructor;
     * setCaptureMode compares against it to decide whether to swap backends.
     */
    public CaptureMode captureMode = CaptureMode.MODE_VIDEO;

    /**
     * switchCamera posts through this handler so the controller switch and the fade run on the
     * main looper.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor nothing is built. The final fields are set to null so they are
        // definitely assigned, and preview and controller stay null.
        if (isInEditMode()) {
            callbackDispatcher = null;
            orientationDetector = null;
            return;
        }
        // The preview must exist before the controller, because the controller's constructor takes
        // it.
        preview = createPreview(context);
        preview.setFilter(CameraFilters.createFilter(CameraPrefs.getBeautyFilter(context), context));
        addView(preview.getView());
        // The dispatcher must exist before the controller, which receives it as its callback.
        callbackDispatcher = new CallbackDispatcher(this);
        controller = new CameraParams(callbackDispatcher, preview, context);
        started = false;
        TypedArray attributes = context.obtainStyledAttributes(attrs, CameraStyleable.CameraView, defStyleAttr,
                DefaultStyles.CameraView);
        adjustViewBounds = attributes.getBoolean(CameraStyleable.CameraView_adjustViewBounds, false);
        // The ratio follows the stored preference: 4:3 when the preference reports zero, 16:9
        // otherwise. onMeasure reads the same preference.
        if (CameraPrefs.isAspectRatioZero(getContext())) {
            setAspectRatio(AspectRatio.FOUR_THREE);
        } else {
            setAspectRatio(AspectRatio.SIXTEEN_NINE);
        }
        // Flash defaults to 0 and zoom to 1.0 when the XML leaves them unset; the attributes are
        // recycled only after both reads.
        setFlash(attributes.getInt(CameraStyleable.CameraView_flash, 0));
        setZoom(attributes.getFloat(CameraStyleable.CameraView_zoom, 1.0f));
        attributes.recycle();
        // The anonymous tracker reads the controller field on each rotation, so after a swap the
        // change goes to the new backend.
        orientationDetector = new OrientationTracker(context) {
            @Override
            public void onRotationChanged(int orientation) {
                controller.setDisplayOrientation(orientation);
            }
        };
    }

    public void setCaptureMode(CaptureMode captureMode) {
        boolean doRefresh = false;
        // Only the captureMode field chooses a branch. A listed mode takes effect only when
        // leaving MODE_SLOW; moving, for example, from MODE_VIDEO to MODE_PHOTO leaves both the
        // field and the controller unchanged.
        switch (captureMode) {
            case MODE_PHOTO:
            case MODE_VIDEO:
            case MODE_PANO:
            case MODE_HITCHCOCK:
            case MODE_TIMELAPSE:
            case MODE_TEMPLATE:
                if (this.captureMode == CaptureMode.MODE_SLOW) {
                    this.captureMode = captureMode;
                    controller.stopPreview();
                    controller = new CameraParams(callbackDispatcher, preview, getContext());
                    doRefresh = true;
                }
                break;
            case MODE_SLOW:
                // Entering MODE_SLOW from any other mode swaps to Camera2VideoCapture; a repeat
                // call while already slow does nothing.
                if (this.captureMode != CaptureMode.MODE_SLOW) {
                    this.captureMode = captureMode;
                    // Blocks the calling thread for 500 ms after switching away from a front-facing
                    // camera, and for another 500 ms if the ratio has to change.
                    if (controller.isFrontFacing()) {
                        controller.switchCamera();
                        SystemClock.sleep(500);
                    }
                    AspectRatio aspectRatio = getAspectRatio();
                    // Slow mode runs at 16:9. A 4:3 ratio is changed and the preference is stored
                    // as 1 before the controller is replaced.
                    if (AspectRatio.FOUR_THREE.equals(aspectRatio)) {
                        setAspectRatio(AspectRatio.SIXTEEN_NINE);
                        CameraPrefs.setAspectRatio(getContext(), 1);
                        SystemClock.sleep(500);
                    }
                    // The old controller's preview is stopped before the field is overwritten.
                    controller.stopPreview();
                    controller = new Camera2VideoCapture(callbackDispatcher, preview, getContext());
                    doRefresh = true;
                }
                break;
        }
        // stop() must run before start(), because start() returns early while started is still
        // true. Both calls act on the new controller.
        if (doRefresh) {
            // The alpha dips from 1 to 0.3 and back over 800 ms while the preview restarts;
            // restartWithAnimation uses the same fade.
            ObjectAnimator.ofFloat(preview.getView(), "alpha", 1, 0.3f, 1).setDuration(800).start();
            stop();
            start();
        }
    }


    /**
     * When PREVIEW_CAPTURE is nonzero, takePicture, captureBurst and capture go through the
     * preview instead of the controller.
     */
    public boolean usesPreviewCapture() {
        return CameraFilters.PREVIEW_CAPTURE != 0;
    }

    /**
     * The preview path is taken only for a non-temporary, non-deferred shot, with preview capture
     * on and a CameraParams controller. Every other case goes to startRecording. The preview path
     * returns true as soon as the request is handed to the preview.
     */
    public boolean capture(float amount, boolean temporary, boolean isDeffered) {
        if (temporary || !usesPreviewCapture() || isDeffered || !(controller instanceof CameraParams)) {
            return controller.startRecording(amount, temporary, isDeffered);
        }
        File downloadsDir;
        File imageFile;
        // The target file is built as a path in the DCIM capture directory, named by
        // MediaStoreHelper. The preview is handed that path, the facing and the amount.
        downloadsDir = new File(FileUtils.dcimCaptureDir);
        imageFile = new File(downloadsDir, MediaStoreHelper.createFileName(false));
        preview.capture(isFrontFacing(), imageFile, amount);
        return true;
    }

    public void start() {
        // A second start without a stop does nothing, and a disabled view never starts the
        // preview.
        if (started || !isEnabled()) {
            return;
        }

        started = true;
        controller.startPreview();

    }

    public void stop() {

        if (!started) {
            return;
        }
        // Recording is stopped before the preview, so stopRecording reaches both the preview and
        // the controller while the session is still up.
        if (isRecording()) {
            stopVideoRecording();
        }

        started = false;
        controller.stopPreview();
    }

    public void stopVideoRecording() {
        // Both sides are told to stop whichever one isRecording reported, so each must accept a
        // stop while idle.
        preview.stopRecording();
        controller.stopRecording();
    }

    public void takePicture() {
        if (usesPreviewCapture()) {
            preview.takePicture();
        } else {
            controller.capturePhoto();
        }
    }

    public void captureBurst() {
        // With preview capture on, a burst toggles preview recording instead of calling the
        // controller's burst.
        if (usesPreviewCapture()) {
            preview.toggleRecording();
        } else {
            controller.captureBurst();
        }
    }

    public void restartWithAnimation() {
        ObjectAnimator.ofFloat(preview.getView(), "alpha", 1, 0.3f, 1).setDuration(800).start();
        stop();
        start();
    }

    public void switchCamera() {
        // Posting lets callers on any thread use this; the fade starts after the controller's
        // switchCamera returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                controller.switchCamera();
                ObjectAnimator.ofFloat(preview.getView(), "alpha", 1, 0.3f, 1).setDuration(800).start();
            }
        });
    }

    public void resetAutoExposure() {
        controller.resetAutoExposure();
    }

    public void cancelFocus() {
        controller.cancelFocus();
    }

    public void release() {
        // Only the preview is released here. The controller is left as it is, and sZoomLevel and
        // the time-lapse flags keep their values.
        preview.release();
        CameraController.sOrientation = 1;
        CameraController.sManualIso = null;
        CameraController.sManualShutter = null;
    }

    /**
     * Called from the constructor; always builds a CameraPreview.
     */
    public final CameraListener createPreview(Context context) {
        return new CameraPreview(context);
    }

    public void setPreviewEnabled(boolean isEnabled) {
        lockMode = isEnabled;
        preview.setPreviewEnabled(isEnabled);
    }

    /**
     * True between CameraController.lockFocus and unlockFocus, while preview frames are read back
     * for tracking.
     */
    public boolean isLockMode() {
        return lockMode;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // Orientation tracking runs only while the view is attached: it starts on the view's
            // display here and stops before super's detach.
            orientationDetector.start(ViewCompat.getDisplay(this));
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (!isInEditMode()) {
            orientationDetector.stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is derived from the measured height; only the mode of the width spec is kept.
        // For example, a height of 1080 gives 1920 at 16:9 or 1440 at 4:3, and integer division
        // truncates, so 1000 gives 1777.
        int ww = MeasureSpec.getSize(heightMeasureSpec);
        int w = ww * 16 / 9;
        if (CameraPrefs.isAspectRatioZero(getContext())) {
            w = ww * 4 / 3;
        }
        w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.getMode(widthMeasureSpec));
        super.onMeasure(w, heightMeasureSpec);
    }

    public boolean getAdjustViewBounds() {
        return adjustViewBounds;
    }

    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // A layout is requested only when the value actually changes.
        if (this.adjustViewBounds != adjustViewBounds) {
            this.adjustViewBounds = adjustViewBounds;
            requestLayout();
        }
    }

    /**
     * @return {@code true} if the current camera faces the front.
     */
    public boolean isFrontFacing() {
        return controller.isFrontFacing();
    }

    /**
     * True if either the preview or the controller is recording, matching the two paths in
     * stopVideoRecording.
     */
    public boolean isRecording() {
        return preview.isRecording() || controller.recording;
    }

    /**
     * Add a new callback.
     *
     * @param callback The {@link Callback} to add.
     */
    public void addCallback(Callback callback) {
        // The dispatcher ignores a callback that is already registered.
        callbackDispatcher.addCallback(callback);
    }

    /**
     * Set the aspect ratio of camera.
     *
     * @param ratio The {@link AspectRatio} to be set.
     */
    public void setAspectRatio(AspectRatio ratio) {
        // A layout is requested only when the controller reports true for the new ratio.
        if (controller.setAspectRatio(ratio)) {
            requestLayout();
        }
    }

    /**
     * @return The current {@link AspectRatio}.
     */
    public AspectRatio getAspectRatio() {
        return controller.getAspectRatio();
    }

    public Size2 getPreviewSize() {
        return controller.getPreviewSize();
    }

    public Size2 getPictureSize() {
        return controller.getPictureSize();
    }

    public void setPictureSize(Size2 size) {
        controller.setPictureSize(size);
    }

    public void setVideoQuality(VideoQuality quality) {
        controller.setVideoQuality(quality);
    }

    public VideoQuality getVideoQuality() {
        return controller.getVideoQuality();
    }

    /**
     * @return Supported aspect ratios.
     */
    public Set<AspectRatio> getSupportedAspectRatios() {
        return controller.getSupportedAspectRatios();
    }

    /**
     * Sets the camera flash mode.
     *
     * @param flash The flash mode.
     */
    public void setFlash(int flash) {
        controller.setFlash(flash);
    }

    /**
     * Gets the current flash mode.
     *
     * @return The flash mode.
     */
    public int getFlash() {
        return controller.getFlashMode();
    }

    /**
     * Enables a user to focus on a specified point within the camera's preview
     *
     * @param x                      The x coordinate of the preview focal point
     * @param y                      The y coordinate of the preview focal point
     */

    public void focusAt(float x, float y, boolean isSupportMeteringRegin) {
        controller.focusAt(x, y, isSupportMeteringRegin);
    }

    public void setFilter(Scene filter) {
        preview.setFilter(filter);
    }

    public void setFilterCallBack(FrameCallback callBack) {
        preview.setFrameCallback(callBack);
    }

    public void stepExposure(boolean up) {
        controller.stepExposure(up);
    }

    public void setExposure(double deltaExposure) {
        controller.setExposure(deltaExposure);
    }

    public void setWbMode(int mode) {
        controller.setWhiteBalance(mode);
    }

    public void setZoom(float level) {
        controller.setZoomLevel(level);
    }

    public void setCustomParameter(String key, String value) {
        controller.setCustomParameter(key, value);
    }

    public float getZoom() {
        return controller.getZoom();
    }

    public float getMaxZoom() {
        return controller.getMaxZoom();
    }

    public float getMinZoom() {
        return controller.getMinZoom();
    }

    public boolean isUhdSupported() {
        return controller.uhdSupported;
    }

    public boolean setLensDistance(float distance) {
        return controller.setLensDistance(distance);
    }

    public float getLensDistance() {
        return controller.getLensDistance();
    }

    public Float getMinLensDistance() {
        return controller.getMinLensDistance();
    }

    public boolean isFullHd60Supported() {
        return controller.fullHd60Supported;
    }

    public boolean isUhd60Supported() {
        return controller.uhd60Supported;
    }

    public boolean isHd60Supported() {
        return controller.hd60Supported;
    }

    public boolean isHighSpeedSupported() {
        return controller.highSpeedSupported;
    }

    public boolean isStabilizationSupported() {
        return controller.stabilizationSupported;
    }

    public boolean isOpened() {
        return controller.isOpened();
    }

    public String[] getCameraId() {
        return controller.getCameraIds();
    }


    /**
     * camera event callback
     */
    public static abstract class Callback {

        /**
         * Called when camera is closed.
         *
         * @param cameraView The associated {@link CameraView}.
         */

        public void onCameraClosed(CameraView cameraView) {
        }

        /**
         * Called when camera is opened.
         *
         * @param cameraView The associated {@link CameraView}.
         */

        public void onCameraOpened(CameraView cameraView) {
        }

        /**
         * Called when a picture is taken.
         *
         * @param cameraView The associated {@link CameraView}.
         * @param data       JPEG data.
         */

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }

        /**
         * Called when a video is recorded.
         *
         * @param uri The URI of the recorded video
         */
        public void onVideoRecorded(CameraView cameraView, Uri uri) {
        }

        public void onCameraSwitched() {

        }

        public void onExposureInfo(String shutterSpeed, String iso, String ev) {
        }


    }

    public static class CallbackDispatcher implements CameraController.ControllerCallback {

        /**
         * Held weakly so the dispatcher does not keep the view reachable; once the view is
         * collected, callbacks receive null for it.
         */
        public final WeakReference<CameraView> viewRef;
        public final ArrayList<Callback> callbacks = new ArrayList<>(); // 相机回调处理
        public boolean layoutPending;

        public CallbackDispatcher(CameraView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onCameraClosed() {
            // Every view-taking callback gets viewRef.get(), which may be null.
            for (Callback callback : callbacks) {
                callback.onCameraClosed(viewRef.get());
            }
        }

        @Override
        public void onCameraOpened() {
            // A layout deferred through layoutPending is requested once, on open, and the flag is
            // cleared first.
            if (layoutPending) {
                layoutPending = false;
                if (viewRef.get() != null) {
                    viewRef.get().requestLayout();
                }
            }
            // Callbacks run after any pending layout request, in registration order.
            for (Callback callback : callbacks) {
                callback.onCameraOpened(viewRef.get());
            }
        }

        @Override
        public void onPictureTaken(byte[] data) {
            for (Callback callback : callbacks) {
                callback.onPictureTaken(viewRef.get(), data);
            }
        }

        @Override
        public void onCameraSwitched() {
            for (Callback callback : callbacks) {
                // This event and onExposureInfo carry no view reference.
                callback.onCameraSwitched();
            }
        }

        @Override
        public void onVideoRecorded(Uri uri) {
            for (Callback callback : callbacks) {
                callback.onVideoRecorded(viewRef.get(), uri);
            }
        }

        @Override
        public void onExposureInfo(String shutterSpeed, String iso, String ev) {
            for (Callback callback : callbacks) {
                callback.onExposureInfo(shutterSpeed, iso, ev);
            }
        }

        public void addCallback(Callback callback) {
            // contains uses equals, so an equal callback is not added twice and fires once per
            // event.
            if (callbacks.contains(callback)) return;
            callbacks.add(callback);
        }

    }
}
