/*
 * Scene preset chain of smoothing, highlight-shadow and color adjustment, drawn in that order.
 * Until a mode differs from the current one, draw runs only the smoothing filter; after that it
 * runs the whole group.
 */
package render.filter;

import java.nio.FloatBuffer;

import app.dialog2.Logger;
import beauty.BeautifyMode;
import beauty.EffectCallback;

public class SceneFilter extends FilterGroup implements EffectCallback {

    public BeautifyMode currentScene = BeautifyMode.None;

    public SmoothFilter smoothFilter;
    public ColorAdjustFilter colorFilter;
    public ToneFilter toneFilter;
    public HighlightShadowFilter highlightShadowFilter;
    /**
     * Set to true on the first mode change, and nothing in this class clears it.
     */
    public boolean presetChanged;

    public SceneFilter() {
        smoothFilter = new SmoothFilter();
        toneFilter = new ToneFilter();
        highlightShadowFilter = new HighlightShadowFilter();
        colorFilter = new ColorAdjustFilter();

        addFilter(smoothFilter);
        addFilter(highlightShadowFilter);
        addFilter(colorFilter);
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void applyMode(BeautifyMode scene) {

        // Repeating the current mode does nothing. Modes outside the switch, such as going back to
        // None, still set presetChanged but leave the last values in place.
        if (currentScene != scene) {
            currentScene = scene;
            presetChanged = true;
            switch (scene) {
                case Warm:
                    // Warm: saturation 1.1, brightness 0.95, highlights 2.0, contrast 1.1,
                    // smoothing logValue 2.0.
                    applyPreset(1.1f, 0.95f, 2.0f, 1.1f, 2.0f);
                    break;

                case Sunny:
                    applyPreset(1.0f, 0.85f, 2.0f, 1.06f, 2.0f);
                    break;

                case Night:
                    applyPreset(1.0f, 1.06f, 2.0f, 1.2f, 2.0f);
                    break;
            }
        }
    }

    @Override
    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        if (presetChanged) {
            super.draw(textureId, vertexBuffer, textureBuffer);
        }
        else {
            // The smoothing filter alone draws straight into the framebuffer the caller bound.
            smoothFilter.draw(textureId, vertexBuffer, textureBuffer);
        }
    }

    /**
     * Each setter only queues a uniform write, so the preset takes effect from the next draw; the
     * shadows value is not changed.
     */
    public final void applyPreset(
            float saturationValue,
            float brightnessValue,
            float hightlightsValue,
            float contrastValue,
            float felLightsValue) {

        colorFilter.setSaturation(saturationValue);
        colorFilter.setBrightness(brightnessValue);
        highlightShadowFilter.setHighlights(hightlightsValue);
        colorFilter.setContrast(contrastValue);
        smoothFilter.setLogValue(felLightsValue);

        Logger.logWithClass(this, "statution:" + saturationValue
                + "brightness:" + brightnessValue
                + "hightlight:" + hightlightsValue
                + "contrast:" + contrastValue);
    }
}
