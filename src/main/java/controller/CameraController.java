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

    private static final CameraController INSTANCE = new CameraController();

    /**
     * Whether the gimbal is to be connected again by itself (camera "other" page).
     */
    public boolean autoConnect;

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
}
