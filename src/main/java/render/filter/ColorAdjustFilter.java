/*
 * Passes three float factors to a color-adjust fragment shader: each setter keeps its value in a
 * field and hands it to setFloat, onInit finds the uniform locations, and onInitialized sends the
 * stored values again. A value set before the program exists is kept in its field and reaches the
 * shader after init.
 */
package render.filter;

import android.opengl.GLES20;

import app.res.RawResources;

/**
 * Saturation, brightness and contrast as factors, 1 leaving the image unchanged.
 */
public class ColorAdjustFilter extends OneInputFilter {

    public float saturation = 1f;
    public float brightness = 1f;
    public float contrast = 1f;
    public int saturationLocation;
    public int brightnessLocation;
    public int contrastLocation;

    public ColorAdjustFilter() {
        super(RawResources.defaultVertexShader, RawResources.colorAdjustFragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        // These names must match the shader's uniforms; a name it lacks gives location -1, and
        // writes to -1 are ignored by GL.
        saturationLocation = GLES20.glGetUniformLocation(programId, "saturation");
        brightnessLocation = GLES20.glGetUniformLocation(programId, "brightness");
        contrastLocation = GLES20.glGetUniformLocation(programId, "contrast");
    }

    /**
     * Queues the stored values now that the locations are known.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        setSaturation(saturation);
        setBrightness(brightness);
        setContrast(contrast);
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        // The field keeps the value so onInitialized can send it again once the locations are
        // known.
        setFloat(saturationLocation, saturation);
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        setFloat(brightnessLocation, brightness);
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
        setFloat(contrastLocation, contrast);
    }
}
