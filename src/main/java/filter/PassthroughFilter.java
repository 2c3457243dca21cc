package filter;

import app.res.RawResources;
import render.filter.OneInputFilter;

/**
 * Filter drawn with the {@link app.res.RawResources#passthroughShader} fragment shader.
 */
public class PassthroughFilter extends OneInputFilter {

  public PassthroughFilter() {
    // Shared vertex shader with the passthrough fragment shader; adds no uniforms of its own.
    super(RawResources.vertexShader, RawResources.passthroughShader);
  }
}
