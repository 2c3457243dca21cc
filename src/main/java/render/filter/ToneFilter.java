package render.filter;

import app.res.RawResources;

/**
 * A soft S-shaped tone curve over each channel.
 */
public class ToneFilter extends OneInputFilter {

    public ToneFilter() {
        super(RawResources.defaultVertexShader, RawResources.toneFragmentShader);
    }
}
