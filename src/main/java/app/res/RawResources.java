/*
 * Ids of raw resources, mostly shader sources read by GlErrorChecker.loadRawText, and one click
 * sound. Some fields are second names for the same resource.
 */
package app.res;

import com.dy.capture.google.R;

public final class RawResources {
    public static final int SOUND_CLICK = R.raw.sound_click;
    /**
     * defaultVertexShader and vertexShader hold the same id, so both load the same shader text.
     */
    public static final int defaultVertexShader = R.raw.default_vertex_shader;
    public static final int vertexShader = R.raw.default_vertex_shader;
    public static final int oesFragmentShader = R.raw.oes_fragment_shader;
    public static final int basicFragmentShader = R.raw.basic_fragment_shader;
    /**
     * passthroughShader is another name for texture_fragment_shader's id.
     */
    public static final int textureFragmentShader = R.raw.texture_fragment_shader;
    public static final int passthroughShader = R.raw.texture_fragment_shader;
    public static final int blendFragmentShader = R.raw.blend_fragment_shader;
    public static final int overlayBlendFragmentShader = R.raw.overlay_blend_fragment_shader;
    public static final int bilateralVertexShader = R.raw.bilateral_vertex_shader;
    public static final int bilateralFragmentShader = R.raw.bilateral_fragment_shader;
    public static final int highlightShadowFragmentShader = R.raw.highlight_shadow_fragment_shader;
    public static final int smoothVertexShader = R.raw.smooth_vertex_shader;
    public static final int smoothFragmentShader = R.raw.smooth_fragment_shader;
    public static final int colorAdjustFragmentShader = R.raw.color_adjust_fragment_shader;
    public static final int toneFragmentShader = R.raw.tone_fragment_shader;
    public static final int smoothShader = R.raw.smooth_shader;
    public static final int fairyTaleShader = R.raw.fairy_tale_shader;
    /**
     * SceneDrawer.init pairs this vertex shader with oesFragmentShader.
     */
    public static final int sceneVertexShader = R.raw.scene_vertex_shader;
}
