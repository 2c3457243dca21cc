package app.render2;

import android.opengl.EGL14;
import android.opengl.GLES20;

import app.render.RenderCallback;

import render.filter.TextureFilter;

/**
 * GL thread that draws each camera frame into a window surface, the video encoder's input surface,
 * at the view size.
 */
public class PreviewRenderer extends GlRenderThread {

    public PreviewRenderer(Object surface, RenderCallback callback) {
        super(surface, new TextureFilter(), callback);
    }

    @Override
    public void onSurfaceUnavailable() {
        renderProgram.initOnScreenSurface(surface);
    }

    @Override
    public void onDraw() {
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        cameraFilter.draw(textureId, vertexBuffer, textureBuffer);
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void clearFramebuffers() {
    }

    /**
     * RGB 888 for ES 2, recordable (pixelFormat, EGL_RECORDABLE_ANDROID) so a MediaCodec input
     * surface accepts it.
     */
    @Override
    public int[] getEglConfig() {
        return new int[]{
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                pixelFormat, 1,
                EGL14.EGL_NONE
        };
    }
}
