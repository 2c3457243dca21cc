package app.overlay;

import android.opengl.EGLContext;

/**
 * A second output drawn from the camera texture on the preview's GL thread, e.g. a recording
 * surface. rotation (-90, 0, 90 or 180) picks the orientation the renderer draws it in.
 */
public abstract class Overlay {

    public int rotation;

    /**
     * Called on the GL thread with the preview's context, which the overlay may share, and the
     * camera texture.
     */
    public abstract void attach(EGLContext sharedContext, int textureId);

    public abstract void draw(int textureId, float[] textureMatrix, float[] mvpMatrix, float aspectScale);
}
