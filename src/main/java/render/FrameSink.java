package render;

/**
 * Surface events of the camera preview. CaptureRenderer reports its GL surface to the preview
 * (onSurfaceCreated, onSurfaceChanged); the preview hands size changes on to the camera backend,
 * which rebuilds its capture session for the new surface.
 */
public interface FrameSink {

    /**
     * The preview's surface texture exists (GL thread). Backends have nothing to do here.
     */
    default void onSurfaceCreated() {
    }

    void onSurfaceChanged(int width, int height);

    void onSurfaceDestroyed();
}
