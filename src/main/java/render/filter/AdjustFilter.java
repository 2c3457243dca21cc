/*
 * Two-pass sampling filter whose two pass ratios both return one adjustable intensity, which
 * defaults to 1.
 */
package render.filter;

public class AdjustFilter extends TwoPassSamplingFilter {

    public float intensity = 1;

    public AdjustFilter(
            int vertexShaderId1,
            int fragmentShaderId1,
            int vertexShaderId2,
            int fragmentShaderId2) {
        super(vertexShaderId1, fragmentShaderId1, vertexShaderId2, fragmentShaderId2);
    }

    /**
     * The field changes at once, but updateOffsets is queued and runs at the start of the next
     * draw.
     */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
        // 在绘制线程上重新计算偏移
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                updateOffsets();
            }
        });
    }

    @Override
    public float getFirstPassRatio() {
        return intensity;
    }

    @Override
    public float getSecondPassRatio() {
        return intensity;
    }
}
