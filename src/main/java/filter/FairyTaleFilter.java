/*
 * Adds a second texture, loaded from fairy_tale.png, to a one-input filter that uses the shared
 * vertex shader and the fairy tale fragment shader. onInit looks up the second sampler's location,
 * onInitialized queues the texture load through runOnDraw, and each draw binds the texture to unit
 * 3 before drawing and unbinds it afterwards.
 */
package filter;

import android.opengl.GLES20;

import app.render.GlErrorChecker;
import app.res.RawResources;
import render.filter.OneInputFilter;

/**
 * Filter that binds the fairy_tale.png texture as a second input on texture unit 3.
 */
public class FairyTaleFilter extends OneInputFilter {

  /**
   * -1 means no texture is loaded yet, and onPreDraw and onPostDraw skip all binding while it
   * holds.
   */
  public int textureId = -1;
  public int textureLocation2;

  public FairyTaleFilter() {
    super(RawResources.vertexShader, RawResources.fairyTaleShader);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
    // Reset so that later draws skip the deleted texture.
    textureId = -1;
  }

  @Override
  public void onInit() {
    super.onInit();
    textureLocation2 = GLES20.glGetUniformLocation(getProgramId(), "inputImageTexture2");
  }

  @Override
  public void onInitialized() {
    super.onInitialized();
    runOnDraw(new Runnable() {
      @Override public void run() {
        textureId = GlErrorChecker.loadTexture("fairy_tale.png");
      }
    });
  }

  @Override public void onPreDraw() {
    if (textureId != -1) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
      // Points the inputImageTexture2 sampler at unit 3, the unit made active just above.
      GLES20.glUniform1i(textureLocation2, 3);
    }
  }

  @Override public void onPostDraw() {
    if (textureId != -1) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
      // Makes unit 0 active again, so later texture binds go to unit 0 rather than unit 3.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
  }
}
