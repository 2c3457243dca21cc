/*
 * Coordinates a hand-gesture thread and a subject-tracking thread over one CameraController,
 * reached through a lazily created shared instance. setCameraHost must run first, because starting
 * either thread, feeding frames while a hand thread exists and releasing focus all dereference
 * cameraController. A start method builds its thread from the camera's facing and aspect ratio
 * plus static screen and frame-size values, starts it, locks focus and posts a start ViewAction.
 * onFrame then feeds frames to whichever threads exist, and each stop method stops and clears its
 * thread, unlocks focus once both are gone and posts a stop event.
 */
package app.camera;

import app.gesture.GestureThread;
import app.gesture.TrackerThread;
import app.bravilin.ViewAction;

import android.content.Context;
import android.graphics.Rect;

import com.dy.capture.camera.CameraParams;
import com.dy.capture.view.TargetRectView;

import app.capture.ui.BaseCameraActivity;

import org.greenrobot.eventbus.EventBus;

import tracking.TrackResult;

public class CaptureController {
    /**
     * getInstance creates this on its first call and returns the same object afterwards, unless
     * something assigns the public field.
     */
    public static CaptureController instance;

    public static CaptureController getInstance() {
        if (instance == null) instance = new CaptureController();
        return instance;
    }

    public GestureThread handController;
    public TrackerThread trackingController;
    public CameraController cameraController;
    public int mode;
    public long lastFrameTime;

    public CaptureController() {
    }

    public void stopAll() {
        stopHand();
        stopTracking();
    }

    public void setCameraHost(CameraController host) {
        this.cameraController = host;
    }

    public void setLastFrameTime(long lastFrameTime) {
        this.lastFrameTime = lastFrameTime;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only threads that exist now are updated; a thread started later takes its front-facing flag
     * from cameraController when it is built.
     */
    public void setMirror(boolean mirror) {
        if (handController != null)
            handController.setMirrored(mirror);
        if (trackingController != null)
            trackingController.setMirrored(mirror);
    }

    public void onFrame(byte[] frame) {
        // Hand frames are dropped while the camera is busy or within 1500 ms of lastFrameTime.
        // Math.abs also drops frames when lastFrameTime is up to 1500 ms ahead. Tracking gets
        // every frame.
        if (handController != null && !cameraController.isBusy() && Math.abs(System.currentTimeMillis() - lastFrameTime) > 1500)
            handController.pushFrame(frame);
        if (trackingController != null)
            trackingController.updateFrame(frame);
    }

    /**
     * A facing of 0 sets vertical on the hand thread and rotated on the tracker, and any other
     * value clears both; only running threads are reached.
     */
    public void setFacingMode(int facing) {
        if (handController != null)
            handController.setVertical(facing == 0);
        if (trackingController != null)
            trackingController.setRotated(facing == 0);
    }

    /**
     * Resets the tracker's state but keeps the thread, so isTrackingActive stays true and focus
     * stays locked.
     */
    public void pauseTracking() {
        if (trackingController != null)
            trackingController.resetTracking();
    }

    public void startHand() {
        // The read-back frame size, screen rotation and aspect ratio are read once here, and later changes do
        // not reach the running thread.
        handController = new GestureThread("camera_hand",
                cameraController.isFacingFront(),
                BaseCameraActivity.screenRotation == 0,
                CameraParams.downscaledWidth,
                CameraParams.downscaledHeight,
                cameraController.getAspectRatio());
        // Focus is locked on each start and unlocked only by releaseCameraIfIdle after both
        // threads are cleared.
        handController.startDetection();
        cameraController.lockFocus();
        EventBus.getDefault().post(ViewAction.START_HAND);
    }

    public void startTracking(Context context, boolean useVideoDetector, boolean dualTarget, boolean useImageDetector) {
        trackingController = new TrackerThread(context, "tacking",
                useVideoDetector, dualTarget, useImageDetector,
                cameraController.isFacingFront(),
                BaseCameraActivity.screenRotation == 0,
                CameraParams.downscaledWidth, CameraParams.downscaledHeight,
                cameraController.getAspectRatio());
        trackingController.startRunning();
        cameraController.lockFocus();
        
        // Auto-animation is on only for the drawn-box tracker, without either detector.
        TargetRectView.autoAnimate = !useVideoDetector && !useImageDetector;
        
        EventBus.getDefault().post(ViewAction.START_TRACKING);
    }

    public void stopHand() {
        if (handController != null) {
            handController.stopDetection();
            // The field is cleared before releaseCameraIfIdle so that its null check sees the hand
            // thread gone. For example, with both threads running, stopHand leaves focus locked
            // because the tracker remains, and the later stopTracking unlocks it. Without a hand
            // thread the call does nothing and posts no event.
            handController = null;
            releaseCameraIfIdle();
            EventBus.getDefault().post(ViewAction.STOP_HAND);
        }
    }

    public void stopTracking() {
        if (trackingController != null) {
            trackingController.stopRunning();
            // Uses the same order as stopHand: clear the field, release the camera, then post the
            // event.
            trackingController = null;
            releaseCameraIfIdle();
            EventBus.getDefault().post(ViewAction.STOP_TRACKING);
        }
    }

    public final void releaseCameraIfIdle() {
        if (handController == null && trackingController == null) {
            cameraController.unlockFocus();
        }
    }

    public boolean isHandActive() {
        return handController != null;
    }

    /**
     * True only when the tracker exists and reports isTracking; isTrackingActive needs just the
     * thread.
     */
    public boolean isTrackingReady() {
        return trackingController != null && trackingController.isTracking();
    }

    public boolean isTrackingActive() {
        return trackingController != null;
    }

    public TrackerThread getTrackingCapture() {
        return trackingController;
    }

    public int getMode() {
        return mode;
    }

    public void setTargetRect(Rect rect) {
        // Dereferences trackingController directly, so startTracking must have run first.
        trackingController.setInitialRect(rect);
    }

    public void startTrackingSimple(Context context, boolean useVideoDetector, boolean dualTarget) {
        startTracking(context, useVideoDetector, dualTarget, false);
    }

    /** The subject tracker is running. */
    public boolean isAvailable() {
        return isTrackingActive();
    }

    /** The gimbal asks for tracking: the drawn-box tracker starts unless one runs already. */
    public void startTracking() {
        if (!isTrackingActive()) {
            // Uses the camera host's activity as the Context, with both detectors and dual target
            // off.
            startTrackingSimple(cameraController.activity, false, false);
        }
    }

    public boolean hasResult() {
        return isTrackingReady();
    }

    /** Locked while the last frame found the target, searching while it is lost. */
    public TrackResult getResult() {
        // Needs a running tracker, so callers check hasResult first. State 1 gives
        // TrackResult(true, false), state 0 gives (false, true), and any other state gives both
        // false.
        int state = trackingController.overlay.state;
        return new TrackResult(state == 1, state == 0);
    }
}
