/*
 * Texture filter preset with the default vertex shader and the basic fragment shader.
 */
package render.filter;

import app.res.RawResources;

public class BasicFilter extends TextureFilter {

    public BasicFilter() {
        super(RawResources.defaultVertexShader, RawResources.basicFragmentShader);
    }
}
