/*
 * Two-pass bilateral filter built on the adjustable two-pass filter, starting at intensity 4.
 * After init it looks up the distanceNormalizationFactor and filterIndex uniforms in each pass
 * program. It then queues filterIndex 1 for the first pass, 2 for the second, and one shared
 * distance factor for both.
 */
package render.filter;

import android.opengl.GLES20;

import app.render.GlErrorChecker;
import app.res.RawResources;

public class BilateralFilter extends AdjustFilter {

    public OneInputFilter firstFilter;
    public OneInputFilter secondFilter;

    public int distanceFactorLocation;
    public int distanceFactorLocation2;

    public int filterIndexLocation;
    public int filterIndexLocation2;

    public BilateralFilter() {
        super(RawResources.bilateralVertexShader, RawResources.bilateralFragmentShader,
                RawResources.bilateralVertexShader, RawResources.bilateralFragmentShader);
        intensity = 4;
    }

    @Override
    public void onInit() {
        super.onInit();
        initUniforms(4.0f);
    }

    public void initUniforms(float factor) {
        // The inherited filters list must hold at least one pass by now, or List.get(0) throws.
        firstFilter = filters.get(0);

        distanceFactorLocation = GLES20.glGetUniformLocation(firstFilter.getProgramId(), "distanceNormalizationFactor");
        filterIndexLocation = GLES20.glGetUniformLocation(firstFilter.getProgramId(), "filterIndex");
        GlErrorChecker.checkGlError("glGetUniformLocation");

        if ( filters.size() > 1 ){
            secondFilter = filters.get(1);
            distanceFactorLocation2 = GLES20.glGetUniformLocation(
                    secondFilter.getProgramId(), "distanceNormalizationFactor");

            filterIndexLocation2 = GLES20.glGetUniformLocation(secondFilter.getProgramId(), "filterIndex");

            GlErrorChecker.checkGlError("glGetUniformLocation");
        }

        // Values go to each pass filter's own queue, so they are applied after that pass selects
        // its program. Example: init queues 4.0; a later call with 4.3 queues behind it, so the
        // shader ends with 4.3.
        setDistanceNormalizationFactor(factor);
        firstFilter.setInteger(filterIndexLocation, 1);
        if (secondFilter != null) {
            secondFilter.setInteger(filterIndexLocation2, 2);
        }

        GlErrorChecker.checkGlError("setDistanceNormalizationFactor");
    }

    /**
     * Before initUniforms both passes are null, so only the GL error check runs.
     */
    public void setDistanceNormalizationFactor(float factor) {
        if (firstFilter != null) {
            firstFilter.setFloat(distanceFactorLocation, factor);
        }

        if (secondFilter != null) {
            secondFilter.setFloat(distanceFactorLocation2, factor);
        }

        GlErrorChecker.checkGlError("setDistanceNormalizationFactor");
    }
}
