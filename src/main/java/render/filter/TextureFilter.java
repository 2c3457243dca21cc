/*
 * Draws an external GL_TEXTURE_EXTERNAL_OES texture through a shader program as a four-vertex
 * triangle strip, using the OES fragment shader by default. It uses the same attribute names and
 * draw sequence as OneInputFilter, but has no onPostDraw hook.
 */
package render.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.render.GlErrorChecker;
import app.res.RawResources;

import java.nio.FloatBuffer;

public class TextureFilter extends ShaderProgram {

    public TextureFilter() {
        this(RawResources.defaultVertexShader, RawResources.oesFragmentShader);
    }

    public TextureFilter(int vertexShaderId, int fragmentShaderId) {
        super(vertexShaderId, fragmentShaderId);
    }

    @Override
    public void onInit() {
        GlErrorChecker.checkGlError("pre loadProgram");
        // The shaders must declare aPosition, aTextureCoord and sTexture; a name that is missing
        // gives location -1.
        programId = GlErrorChecker.loadProgram(vertexShaderSource, fragmentShaderSource);
        GlErrorChecker.checkGlError("loadProgram");

        positionLocation = GLES20.glGetAttribLocation(programId, "aPosition");
        textureLocation = GLES20.glGetUniformLocation(programId, "sTexture");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        initialized = true;

        GlErrorChecker.checkGlError("on get attribLocation");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
    }

    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {

        GLES20.glUseProgram(programId);
        // Queued uniform writes run only after glUseProgram, so they apply to this program, even
        // before initialization.
        runPendingTasks();
        if ( !initialized ){
            return;
        }

        // Each buffer supplies 2 floats per vertex at an 8-byte stride, which is 8 floats for the
        // 4-vertex strip, read from position 0.
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                vertexBuffer
        );

        textureBuffer.position(0);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                textureBuffer
        );

        // -1 skips binding and leaves the current external texture on unit 0 for the shader.
        if ( textureId != -1 ) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GlErrorChecker.checkGlError("bind texture");
            GLES20.glUniform1i(textureLocation, 0);
        }

        onPreDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Clears both the external and the 2D binding on unit 0, leaving unit 0 active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Hook called with the attributes and texture ready, just before glDrawArrays.
     */
    public void onPreDraw(){}
}
