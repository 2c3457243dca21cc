/*
 * Draws one 2D texture through its shader program as a four-vertex triangle strip. Subclasses hook
 * in through onPreDraw to bind extra inputs, and through onPostDraw to run code after drawing.
 */
package render.filter;

import android.opengl.GLES20;

import app.render.GlErrorChecker;
import app.res.RawResources;

import java.nio.FloatBuffer;

public class OneInputFilter extends ShaderProgram {

    /**
     * Only stored here, and subclasses decide what it means; SmoothFilter skips drawing while it
     * is true.
     */
    public boolean enabled = false;

    public OneInputFilter() {
        super(RawResources.defaultVertexShader, RawResources.textureFragmentShader);
    }

    public OneInputFilter(int vertexShaderId, int fragmentShaderId) {
        super(vertexShaderId, fragmentShaderId);
    }

    @Override
    public void onInit() {

        // Looks up aPosition, aTextureCoord and sTexture by name, so custom shaders must declare
        // these names.
        programId = GlErrorChecker.loadProgram(vertexShaderSource, fragmentShaderSource);
        positionLocation = GLES20.glGetAttribLocation(programId, "aPosition");
        textureLocation = GLES20.glGetUniformLocation(programId, "sTexture");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "aTextureCoord");

        initialized = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBufer) {
        GLES20.glUseProgram(programId);
        // Queued uniform writes run after glUseProgram, so they target this program; they also run
        // before the filter is initialized.
        runPendingTasks();
        if ( !initialized ){
            return;
        }

        // Both buffers hold 2 floats per vertex at an 8-byte stride. The 4-vertex strip reads 8
        // floats from each, starting at position 0.
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                vertexBuffer);

        texCoordBufer.position(0);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GlErrorChecker.checkGlError("glEnableVertexAttribArray");

        GLES20.glVertexAttribPointer(texCoordLocation,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                texCoordBufer);
        GlErrorChecker.checkGlError("glVertexAttribPointer");

        // A textureId of -1 keeps whatever texture is already bound on unit 0.
        if (textureId != -1) {
            GlErrorChecker.checkGlError("pre active texture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GlErrorChecker.checkGlError("glBindTexture texture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GlErrorChecker.checkGlError("glBindTexture texture");
            GLES20.glUniform1i(textureLocation, 0);
        }

        // Called with the attributes and unit 0 ready, just before drawing.
        onPreDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Leaves unit 0 active with no 2D texture bound.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        onPostDraw();
    }

    public void onPostDraw(){
    }

    public void onPreDraw(){
    }
}
