/*
 * Builds the scene shader program once in init and records its attribute and uniform locations,
 * then draws the camera texture each frame as a four-vertex triangle strip. setSize stores the
 * view's aspect, and draw folds it into uScale together with the caller's aspectScale. init must
 * run with a current GL context before any draw. setSize must run before the first draw on a
 * non-square view, because viewAspect starts at 1.
 */
package app.render3;

import android.opengl.GLES20;

import app.render.GlErrorChecker;
import app.res.RawResources;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera texture as a quad through the model-view-projection matrix, sampled through
 * the SurfaceTexture's transform. Before the matrix, the quad is as wide as the view
 * (aspect w/h) times aspectScale and as tall as the view's width.
 */
public class SceneDrawer {

    /**
     * Corners in strip order: bottom-left, bottom-right, top-left, top-right. QUAD_TEXTURE gives
     * the matching texture corner at the same index.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] QUAD_TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * The target that draw binds and then unbinds; it must match the kind of texture whose id is
     * passed to draw.
     */
    private final int target;
    private final FloatBuffer vertexBuffer = floatBuffer(QUAD);
    private final FloatBuffer textureBuffer = floatBuffer(QUAD_TEXTURE);
    private int program;
    private int positionLocation;
    private int texCoordLocation;
    private int mvpLocation;
    private int texMatrixLocation;
    private int scaleLocation;
    private int textureLocation;
    /**
     * Width over height; stays 1 until setSize runs.
     */
    private float viewAspect = 1f;

    public SceneDrawer(int target) {
        this.target = target;
    }

    public void init() {
        program = GlErrorChecker.loadProgram(GlErrorChecker.loadRawText(RawResources.sceneVertexShader),
                GlErrorChecker.loadRawText(RawResources.oesFragmentShader));
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        scaleLocation = GLES20.glGetUniformLocation(program, "uScale");
        textureLocation = GLES20.glGetUniformLocation(program, "sTexture");
    }

    public void setSize(int width, int height) {
        // The float cast keeps the fraction: 1920 by 1080 gives about 1.778, where integer
        // division would give 1. A height of 0 gives Infinity, or NaN for 0 by 0.
        viewAspect = (float) width / height;
    }

    public void draw(int textureId, float[] mvpMatrix, float[] textureMatrix, float aspectScale) {
        GLES20.glUseProgram(program);
        // Unit 0 is made active and the sampler is set to 0, so the shader samples the texture
        // bound here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, textureMatrix, 0);
        // x is viewAspect times aspectScale and y is viewAspect. For example, a 1920 by 1080 view
        // with aspectScale 0.5 gives about (0.889, 1.778).
        GLES20.glUniform2f(scaleLocation, viewAspect * aspectScale, viewAspect);

        GLES20.glEnableVertexAttribArray(positionLocation);
        // Stride of 2 * 4 bytes: two floats per vertex, packed with no gaps.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays and unbinding the texture keeps later passes with other programs
        // from inheriting this state.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(target, 0);
    }

    /**
     * GL reads client arrays from a direct buffer in native byte order. Position is reset to 0 so
     * reading starts at the first float.
     */
    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
