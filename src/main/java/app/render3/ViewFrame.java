/*
 * Owns one framebuffer whose colour attachment is a linear-filtered, edge-clamped RGBA texture of
 * the last size set. setSize must run before bind or getTextureId give a usable name. Each later
 * call deletes the old pair and builds a new one, so older texture ids become invalid.
 */
package app.render3;

import android.opengl.GLES20;

/**
 * An offscreen framebuffer with an RGBA texture, (re)allocated by setSize. Use it on the GL thread.
 */
public class ViewFrame {

    private final int[] framebuffer = new int[1];
    private final int[] texture = new int[1];
    private int width;
    private int height;

    public void setSize(int width, int height) {
        // Name 0 means nothing has been allocated yet, so the first call skips deletion.
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glDeleteTextures(1, texture, 0);
        }
        this.width = width;
        this.height = height;
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Passing null reserves storage of width by height without uploading pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        CameraBase.setTextureFilter(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture[0], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Unbinding restores the default framebuffer, so drawing after setSize does not land in
        // this frame until bind is called.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
    }

    public int getTextureId() {
        return texture[0];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
