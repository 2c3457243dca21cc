package controller;

import android.hardware.Camera;

import camera.FrameSource;

/**
 * The camera that draws into RenderManager's SurfaceTexture (the cap.* camera UI's camera). This
 * is not app.camera.CameraController, the com.dy camera screen's presenter.
 */
public final class CameraController implements FrameSource.FrameBuffer {

    /**
     * Set by the code that opens and closes that camera.
     */
    public static volatile boolean open;

    private static final CameraController INSTANCE = new CameraController();

    /**
     * Whether the gimbal is to be connected again by itself (camera "other" page).
     */
    public boolean autoConnect;

    /**
     * The opened camera, set by the code that opens it; null while closed.
     */
    public volatile Camera camera;

    private CameraController() {
    }

    public static CameraController getInstance() {
        return INSTANCE;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public static boolean isOpen() {
        return open;
    }

    public static boolean isReady() {
        return INSTANCE.camera != null;
    }

    public Camera.Size getPreviewSize() {
        return camera.getParameters().getPreviewSize();
    }

    /**
     * Preview frames go to the listener in the buffers given with addCallbackBuffer; the listener
     * gives each one back when done.
     */
    public void setFrameListener(final FrameSource.FrameListener listener) {
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                listener.onFrame(data, CameraController.this);
            }
        });
    }

    @Override
    public void addCallbackBuffer(byte[] buffer) {
        camera.addCallbackBuffer(buffer);
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        camera.setPreviewCallback(callback);
    }
}
