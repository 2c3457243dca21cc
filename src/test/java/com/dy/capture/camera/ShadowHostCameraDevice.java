/*
 * Shadows Robolectric's camera device so that both normal and constrained high-speed session
 * requests go through configure. configure builds a HostSession over a copy of the outputs,
 * records it in lastSession and reports it as configured through the caller's handler. A test
 * reaches the session through lastSession.
 */
package com.dy.capture.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's camera device, whose sessions are HostSessions; high-speed sessions, which
 * Robolectric does not offer, are made the same way.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowHostCameraDevice extends ShadowCameraDeviceImpl {
    /**
     * Static, so it outlives a test; each configure overwrites it, and it is not reset here.
     */
    public static HostSession lastSession;

    @RealObject
    public CameraDeviceImpl device;

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
        configure(outputs, callback, handler);
    }

    @Implementation
    protected void createConstrainedHighSpeedCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                                             Handler handler) {
        configure(outputs, callback, handler);
    }

    /**
     * The session copies the outputs list, so later changes to the caller's list don't reach it.
     * onConfigured is posted, not called, so it runs only when the handler's looper is run, and
     * handler must be non-null.
     */
    public void configure(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
        HostSession session = new HostSession(device, new ArrayList<>(outputs));
        lastSession = session;
        handler.post(() -> callback.onConfigured(session));
    }
}
