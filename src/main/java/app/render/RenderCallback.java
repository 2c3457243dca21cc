package app.render;

/**
 * Told by a GlRenderThread around each frame it draws, on that thread with its context current.
 */
public interface RenderCallback {

    /** Before the frame; textureId is the thread's texture for the camera image. */
    void onDrawStart(int textureId);

    /** After the frame is drawn, before the buffers are swapped. */
    void onDrawEnd();
}
