/*
 * Offscreen GL render thread that draws the camera texture into a pbuffer through a BasicFilter.
 * While capture is enabled, it reads each drawn frame back as RGBA bytes and hands them to the
 * output listener on the render thread.
 */
package app.render2;

import android.opengl.EGL14;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.render.RenderCallback;

import preview.PreviewConfig;

import render.filter.BasicFilter;

public class PixelRenderer extends GlRenderThread {
    private boolean captureEnabled;
    /**
     * One buffer for every instance, sized once for the default preview at 4 bytes per pixel.
     * readPixels returns its backing array, so each read overwrites the bytes handed out by the
     * previous one.
     */
    private static ByteBuffer pixelBuffer = ByteBuffer.allocate(PreviewConfig.defaultWidth * PreviewConfig.defaultHeight * 4);

    public PixelRenderer(Object target, RenderCallback callback) {
        super(target, new BasicFilter(), callback);
    }

    public void setCaptureEnabled(boolean enabled) {
        this.captureEnabled = enabled;
    }

    @Override
    public void onSurfaceUnavailable() {
        renderProgram.resize(
                PreviewConfig.defaultWidth, PreviewConfig.defaultHeight
        );
    }

    @Override
    public void onDraw() {
        cameraFilter.draw(
                textureId, vertexBuffer, textureBuffer
        );

        if (captureEnabled) {
            outputListener.onFrame(readPixels());
        }

    }

    @Override
    public void onRelease() {
        cameraFilter.onDestroy();
    }
    @Override
    public void clearFramebuffers() {
    }
    @Override
    public int[] getEglConfig() {
        // Asks for a pbuffer surface with 8-bit RGBA channels and no depth or stencil, matching
        // the four-byte pixels read back.
        return new int[]{
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_NONE
        };
    }

    private byte[] readPixels() {
        pixelBuffer.order(ByteOrder.nativeOrder());

        pixelBuffer.position(0);

        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);

        // Reads textureWidth by textureHeight pixels, which must fit in the buffer sized from the
        // defaults.
        GLES20.glReadPixels(0, 0, textureWidth, textureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                pixelBuffer);

        return pixelBuffer.array();
    }

}
