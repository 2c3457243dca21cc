/*
 * Adds a second texture to a one-input filter: onInit finds the sTexture2 uniform, and around each
 * draw the blend texture is bound on unit 3 and unbound after. blendTexture stays -1 until
 * setBlendTexture is called.
 */
package render.filter;

import android.opengl.GLES20;

import app.res.RawResources;

/**
 * Two inputs: the drawn texture (sTexture) and a blend texture (sTexture2, unit 3), mixed by the
 * fragment shader given.
 */
public class BlendFilter extends OneInputFilter {

    public int blendTexture = -1;
    public int blendTextureLocation;

    public BlendFilter(int fragmentShaderId) {
        super(RawResources.defaultVertexShader, fragmentShaderId);
    }

    @Override
    public void onInit() {
        super.onInit();
        blendTextureLocation = GLES20.glGetUniformLocation(programId, "sTexture2");
    }

    public void setBlendTexture(int textureId) {
        blendTexture = textureId;
    }

    @Override
    public void onPreDraw() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blendTexture);
        // Points the sampler at unit 3, the unit just bound.
        GLES20.glUniform1i(blendTextureLocation, 3);
    }

    @Override
    public void onPostDraw() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Unit 0 is made active again so texture calls after this draw go to the default unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
