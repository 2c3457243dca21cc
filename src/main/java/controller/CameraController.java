package controller;

/**
 * The camera that draws into RenderManager's SurfaceTexture (the cap.* camera UI's camera). This
 * is not app.camera.CameraController, the com.dy camera screen's presenter.
 */
public final class CameraController {

    /**
     * Set by the code that opens and closes that camera.
     */
    public static volatile boolean open;

    private CameraController() {
    }

    public static boolean isOpen() {
        return open;
    }
}
