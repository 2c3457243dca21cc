package app.render3;

import android.opengl.GLES20;

/**
 * Texture parameters shared by the camera and frame textures.
 */
public final class CameraBase {

    private CameraBase() {
    }

    /**
     * For the texture bound to target: the given filters and edge clamping.
     */
    public static void setTextureFilter(int target, int minFilter, int magFilter) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
