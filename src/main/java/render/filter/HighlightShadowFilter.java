/*
 * Filter exposing the shadows and highlights uniforms of its fragment shader, which default to 0
 * and 1.
 */
package render.filter;

import android.opengl.GLES20;

import app.res.RawResources;

public class HighlightShadowFilter extends OneInputFilter {

    public float shadows;
    public float highlights;
    public int shadowsLocation;
    public int highlightsLocation;

    public HighlightShadowFilter() {
        this(0.0f, 1.0f);
    }

    public HighlightShadowFilter(float shadows, float highlights) {
        super(RawResources.defaultVertexShader, RawResources.highlightShadowFragmentShader);
        this.highlights = highlights;
        this.shadows = shadows;
    }

    @Override
    public void onInit() {
        super.onInit();
        highlightsLocation = GLES20.glGetUniformLocation(getProgramId(), "highlights");
        shadowsLocation = GLES20.glGetUniformLocation(getProgramId(), "shadows");
    }

    /**
     * Uniform locations exist only after onInit, so the stored values are queued here; they reach
     * the shader on the first draw.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        setHighlights(highlights);
        setShadows(shadows);
    }

    /**
     * Stores the value and queues the uniform write for the next draw.
     */
    public void setHighlights(final float highlights) {
        this.highlights = highlights;
        setFloat(highlightsLocation, highlights);
    }

    public void setShadows(final float shadows) {
        this.shadows = shadows;
        setFloat(shadowsLocation, shadows);
    }
}
