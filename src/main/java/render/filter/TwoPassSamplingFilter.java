package render.filter;

import android.opengl.GLES20;

/**
 * Two passes that sample neighbouring texels: the first steps across (texelWidthOffset), the
 * second down (texelHeightOffset). Each step is the pass ratio over the output size.
 */
public class TwoPassSamplingFilter extends FilterGroup {

    public int texelWidthLocation;
    public int texelHeightLocation;
    public int texelWidthLocation2;
    public int texelHeightLocation2;

    public TwoPassSamplingFilter(int vertexShaderId1, int fragmentShaderId1,
                                 int vertexShaderId2, int fragmentShaderId2) {
        addFilter(new OneInputFilter(vertexShaderId1, fragmentShaderId1));
        addFilter(new OneInputFilter(vertexShaderId2, fragmentShaderId2));
    }

    @Override
    public void onInit() {
        super.onInit();
        int first = filters.get(0).getProgramId();
        int second = filters.get(1).getProgramId();
        texelWidthLocation = GLES20.glGetUniformLocation(first, "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(first, "texelHeightOffset");
        texelWidthLocation2 = GLES20.glGetUniformLocation(second, "texelWidthOffset");
        texelHeightLocation2 = GLES20.glGetUniformLocation(second, "texelHeightOffset");
        updateOffsets();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        updateOffsets();
    }

    /**
     * Queues the offsets on each pass, so they are written with that pass's program bound.
     */
    public void updateOffsets() {
        OneInputFilter first = filters.get(0);
        first.setFloat(texelWidthLocation, getFirstPassRatio() / outputWidth);
        first.setFloat(texelHeightLocation, 0);

        OneInputFilter second = filters.get(1);
        second.setFloat(texelWidthLocation2, 0);
        second.setFloat(texelHeightLocation2, getSecondPassRatio() / outputHeight);
    }

    public float getFirstPassRatio() {
        return 1f;
    }

    public float getSecondPassRatio() {
        return 1f;
    }
}
