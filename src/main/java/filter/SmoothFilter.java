/*
 * Runs the smooth fragment shader over one input and feeds it a per-texel step and a strength.
 * onInit looks up both uniform locations and sets the strength to 0.5. Each change of output size
 * recomputes the step from the new width and height.
 */
package filter;

import android.opengl.GLES20;

import app.res.RawResources;
import render.filter.OneInputFilter;

/**
 * Filter with a texel step offset and a strength uniform.
 */
public class SmoothFilter extends OneInputFilter {

  public int singleStepOffsetLocation;
  public int strengthLocation;

  public SmoothFilter() {
    super(RawResources.vertexShader, RawResources.smoothShader);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onInit() {
    super.onInit();
    singleStepOffsetLocation = GLES20.glGetUniformLocation(getProgramId(), "singleStepOffset");
    strengthLocation = GLES20.glGetUniformLocation(getProgramId(), "strength");
    setFloat(strengthLocation, 0.5f);
  }

  @Override
  public void onOutputSizeChanged(final int width, final int height) {
    super.onOutputSizeChanged(width, height);
    setTexelSize(width, height);
  }

  // Step between neighbouring texels for the given output size.
  public final void setTexelSize(final float w, final float h) {
    // For example, a width of 480 and a height of 360 give a step of about (0.00208, 0.00278) in
    // texture coordinates.
    setFloatVec2(singleStepOffsetLocation, new float[] { 1.0f / w, 1.0f / h });
  }
}
