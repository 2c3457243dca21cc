package render.filter;

import app.res.RawResources;

/**
 * Long exposure "Overlay": like BeautyFilter, but each frame is averaged into the stored result
 * instead of keeping the lighter of the two.
 */
public class OverlayFilter extends BeautyFilter {

    @Override
    public void onInit() {
        super.onInit();
        smoothFilter.destroy();
        smoothFilter = new BlendFilter(RawResources.overlayBlendFragmentShader);
        smoothFilter.init();
    }
}
