/*
 * Wraps a SurfaceTexture around a given GL texture name and forwards its frame-available callbacks
 * to a single replaceable listener. updateTexture latches the newest image and copyTransformMatrix
 * gives its texture-coordinate transform. Both need the GL context that owns the texture to be
 * current.
 */
package app.render3;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

/**
 * Surface texture backed by OES texture.
 */
public class OesTexture implements SurfaceTexture.OnFrameAvailableListener {

    public SurfaceTexture.OnFrameAvailableListener listener;
    public SurfaceTexture texture;

    public OesTexture(int textId) {
        texture = new SurfaceTexture(textId);
        texture.setOnFrameAvailableListener(this);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (listener != null) {
            // The wrapped texture is forwarded, not the callback argument, so listeners always see
            // the same object.
            listener.onFrameAvailable(texture);
        }
    }

    public SurfaceTexture getTexture() {
        return texture;
    }

    public int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    public void copyTransformMatrix(float[] textureMatrix) {
        texture.getTransformMatrix(textureMatrix);
    }

    public void setListener(SurfaceTexture.OnFrameAvailableListener listener) {
        this.listener = listener;
    }

    public void updateTexture() {
        texture.updateTexImage();
    }
}
