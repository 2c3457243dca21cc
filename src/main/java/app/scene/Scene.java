package app.scene;

import android.opengl.GLES20;

import app.render.Rotation;
import app.render.TextureRotationUtil;
import app.render2.GlRenderThread;
import app.render3.ViewFrame;

import filter.PassthroughFilter;

import render.filter.OneInputFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One effect pass of the GLSurfaceView preview: draws a 2D texture through its filter into a
 * target frame, or into the bound framebuffer when the target is null. GL calls run on the GL
 * thread.
 */
public class Scene {

    public final OneInputFilter filter;
    public final FloatBuffer cubeBuffer;
    /** Samples the texture as it was drawn, frame pixel (x, y) at (x, y). */
    public final FloatBuffer textureBuffer;

    public Scene() {
        this(new PassthroughFilter());
    }

    public Scene(OneInputFilter filter) {
        this.filter = filter;
        cubeBuffer = floatBuffer(GlRenderThread.VERTICES);
        textureBuffer = floatBuffer(TextureRotationUtil.getTextureCoords(Rotation.NORMAL, false, true));
    }

    public void init() {
        filter.init();
    }

    public void setSize(int width, int height) {
        filter.onOutputSizeChanged(width, height);
    }

    /**
     * @param texCoords texture coordinates for the quad; null for textureBuffer
     */
    public void draw(int textureId, ViewFrame target, FloatBuffer texCoords) {
        if (target != null) {
            target.bind();
            GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());
        }
        filter.draw(textureId, cubeBuffer, texCoords != null ? texCoords : textureBuffer);
    }

    public void release() {
        filter.destroy();
    }

    public static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
