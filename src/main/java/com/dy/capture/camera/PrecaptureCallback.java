/*
 * Supplies the two actions the capture state machine calls: captureStill takes the photo through
 * captureImage, and startPrecapture sends one AE precapture trigger on the shared builder and
 * waits in STATE_WAITING_PRECAPTURE. Each completed result also stores its lens distance in
 * controller.focusDistance, so a later focus lock reuses it.
 */
package com.dy.capture.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

public class PrecaptureCallback extends CameraParams.PictureCaptureCallback {

    public final CameraParams controller;

    public PrecaptureCallback(CameraParams controller) {
        controller.super();
        this.controller = controller;
    }

    @Override
    public void captureStill() {
        controller.captureImage(false);
    }

    @Override
    public void startPrecapture() {
        controller.requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        // The state is set before the request so its results are judged as precapture; the trigger
        // then goes back to IDLE so later repeating requests do not restart precapture.
        setState(STATE_WAITING_PRECAPTURE);
        try {
            controller.captureSession.capture(controller.requestBuilder.build(), this,
                    controller.backgroundHandler);
            controller.requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            Log.e("Camera2", "Failed to run preCapture sequence.", e);
        }
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
                                   CaptureRequest request, TotalCaptureResult result) {
        super.onCaptureCompleted(session, request, result);
        Float focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        if (focusDistance != null) {
            controller.focusDistance = focusDistance;
        }
    }
}
