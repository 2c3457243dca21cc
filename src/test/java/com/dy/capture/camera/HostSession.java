package com.dy.capture.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host camera's capture session: it keeps what the backend asks of it (the repeating
 * request, single captures and bursts with their callbacks), so a test can look at the requests
 * and answer them as the camera would.
 */
public class HostSession extends CameraConstrainedHighSpeedCaptureSession {
    public final CameraDevice device;
    public final List<Surface> outputs;
    /**
     * The current repeating request; setRepeatingBurst also sets it, and stopRepeating resets it
     * to null.
     */
    public CaptureRequest repeating;
    public List<CaptureRequest> repeatingBurst;
    public CaptureCallback repeatingCallback;
    /**
     * captures and captureCallbacks grow together, so index i of one belongs to index i of the
     * other.
     */
    public final List<CaptureRequest> captures = new ArrayList<>();
    public final List<CaptureCallback> captureCallbacks = new ArrayList<>();
    /**
     * Only the latest burst is kept; each captureBurst replaces it.
     */
    public List<CaptureRequest> burst;
    public CaptureCallback burstCallback;
    public boolean closed;

    public HostSession(CameraDevice device, List<Surface> outputs) {
        this.device = device;
        this.outputs = outputs;
    }

    @Override
    public CameraDevice getDevice() {
        return device;
    }

    @Override
    public void prepare(Surface surface) {
    }

    @Override
    public void prepare(int maxCount, Surface surface) {
    }

    @Override
    public void tearDown(Surface surface) {
    }

    @Override
    public void finalizeOutputConfigurations(List<OutputConfiguration> outputConfigs) {
    }

    /**
     * The returned sequence id is the number of captures so far: the first call returns 1, the
     * second 2.
     */
    @Override
    public int capture(CaptureRequest request, CaptureCallback listener, Handler handler) {
        captures.add(request);
        captureCallbacks.add(listener);
        return captures.size();
    }

    /**
     * Always returns 1, whatever the number of bursts.
     */
    @Override
    public int captureBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) {
        burst = requests;
        burstCallback = listener;
        return 1;
    }

    @Override
    public int setRepeatingRequest(CaptureRequest request, CaptureCallback listener, Handler handler) {
        repeating = request;
        repeatingCallback = listener;
        return 1;
    }

    /**
     * requests must not be empty. Its first request also becomes repeating, so a test that reads
     * repeating sees the burst too.
     */
    @Override
    public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) {
        repeatingBurst = requests;
        repeating = requests.get(0);
        repeatingCallback = listener;
        return 1;
    }

    /**
     * Clears only repeating; repeatingBurst and repeatingCallback keep their last values.
     */
    @Override
    public void stopRepeating() {
        repeating = null;
    }

    @Override
    public void abortCaptures() {
    }

    @Override
    public boolean isReprocessable() {
        return false;
    }

    @Override
    public Surface getInputSurface() {
        return null;
    }

    /**
     * Only sets the flag; recorded requests and callbacks stay readable after close.
     */
    @Override
    public void close() {
        closed = true;
    }

    /**
     * Returns the request alone, in a one-element list, instead of expanding it into a batch.
     */
    @Override
    public List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) throws CameraAccessException {
        return Collections.singletonList(request);
    }
}
