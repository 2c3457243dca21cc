/*
 * Holds a view's position and size, and turns interpolated attribute values into either a center
 * point with its velocity or an actual view layout. Both interpolate and applyToView take parallel
 * arrays: keyList holds attribute codes matching ATTRIBUTE_NAMES indices (1 x, 2 y, 3 width, 4
 * height, 5 pathRotate), and values and deltas share its positions. When path is set, x and y act
 * as a distance and an angle in radians around the point sampled from path. Instances sort by
 * position.
 */
package constraint;

import android.view.View;

import java.util.Arrays;
import java.util.LinkedHashMap;

public class MotionConstraint implements Comparable<MotionConstraint> {
    public static String[] ATTRIBUTE_NAMES = new String[]{"position", "x", "y", "width", "height", "pathRotate"};
    public CurveFunction path;
    public float position;
    public float x;
    public float y;
    public float width;
    public float height;
    public easing.SplineCurve curve;
    public float pivotX = Float.NaN;
    public float pivotY = Float.NaN;
    public LinkedHashMap<String, androidx.constraintlayout.widget.b_2> customAttributes = new LinkedHashMap();
    public int count = 0;
    /**
     * Indexed by attribute code, not by position in keyList; applyToView grows both arrays to fit
     * the codes and refills keyValues with NaN on each call, so an absent code reads as NaN.
     */
    public double[] keyValues = new double[18];
    public double[] keyDeltas = new double[18];
    public int mode = 0;
    public float startX;
    public float rotation = Float.NaN;
    public int visibility;
    public int visibilityTarget;

    public MotionConstraint() {
        this.visibility = Visibility.UNSET;
        this.visibilityTarget = Visibility.UNSET;
    }

    /**
     * Returns center x and y through output and the center velocity through tempOutput, using the
     * fields only for attributes missing from keyList; codes outside 1 to 4, including 5, are
     * ignored here.
     */
    public void interpolate(double time, int[] keyList, double[] values, float[] output, double[] deltas, float[] tempOutput) {
        float x = this.x;
        float y = this.y;
        float width = this.width;
        float height = this.height;
        float dx = 0.0F;
        float dy = 0.0F;
        float dw = 0.0F;
        float dh = 0.0F;

        for (int i = 0; i < keyList.length; ++i) {
            float v = (float) values[i];
            float delta = (float) deltas[i];
            switch (keyList[i]) {
                case 1:
                    x = v;
                    dx = delta;
                    break;
                case 2:
                    y = v;
                    dy = delta;
                    break;
                case 3:
                    width = v;
                    dw = delta;
                    break;
                case 4:
                    height = v;
                    dh = delta;
            }
        }

        // Without a path the center velocity is the corner velocity plus half the size velocity,
        // because the center sits half the width and height from the corner.
        float xCenter = dx + dw / 2.0F;
        float yCenter = dy + dh / 2.0F;
        if (this.path != null) {
            float[] position = new float[2];
            float[] vec = new float[2];
            this.path.sample(time, position, vec);
            float pathX = position[0];
            float pathY = position[1];
            float vx = vec[0];
            float vy = vec[1];
            // The chain rule gives the velocity of the path point offset by x at angle y. With
            // path point (100, 50), x 10, y 0, width 20 and height 30, left becomes 90 and top 25,
            // so output is (100, 40).
            double xc = (double) pathX + Math.sin(y) * (double) x;
            double ycv = (double) pathY - (double) x * Math.cos(y) - (double) height / 2.0D;
            double dxc = (double) vx + Math.sin(y) * dx;
            double dyc = (double) vy - dx * Math.cos(y) + (double) x * Math.sin(y) * dy;
            xCenter = (float) (dxc + Math.cos(y) * (double) x * dy);
            x = (float) (xc - (double) width / 2.0D);
            yCenter = (float) dyc;
            y = (float) ycv;
        }

        output[0] = x + width / 2.0F + 0.0F;
        output[1] = y + height / 2.0F + 0.0F;
        tempOutput[0] = xCenter;
        tempOutput[1] = yCenter;
    }

    public void applyToView(float t, View view, int[] keyList, double[] values, double[] deltas, double[] offsets, boolean forceLoad) {
        float mPathEffect = this.x;
        float v = this.y;
        float width = this.width;
        float height = this.height;
        // Sizes the arrays from the last key only, so keyList is expected in ascending order.
        if (keyList.length != 0 && this.keyValues.length <= keyList[keyList.length - 1]) {
            int temp = keyList[keyList.length - 1] + 1;
            this.keyValues = new double[temp];
            this.keyDeltas = new double[temp];
        }

        Arrays.fill(this.keyValues, Double.NaN);

        int i;
        for (i = 0; i < keyList.length; ++i) {
            this.keyValues[keyList[i]] = values[i];
            this.keyDeltas[keyList[i]] = deltas[i];
        }

        i = 0;
        float pathRotate = Float.NaN;
        float dx = 0.0F;
        float dy = 0.0F;
        float dw = 0.0F;
        float dh = 0.0F;

        while (true) {
            while (i < this.keyValues.length) {
                // A code counts if it has a value or a non-zero offset; the offset is added to the
                // value, or used alone when the value is NaN, so a non-null offsets must be at
                // least as long as keyValues.
                if (!Double.isNaN(this.keyValues[i]) || offsets != null && offsets[i] != 0.0D) {
                    double deltaV = offsets == null ? 0.0D : offsets[i];
                    if (!Double.isNaN(this.keyValues[i])) {
                        deltaV += this.keyValues[i];
                    }

                    float value = (float) deltaV;
                    float delta = (float) this.keyDeltas[i];
                    switch (i) {
                        case 1:
                            mPathEffect = value;
                            dx = delta;
                            break;
                        case 2:
                            v = value;
                            dy = delta;
                            break;
                        case 3:
                            width = value;
                            dw = delta;
                            break;
                        case 4:
                            height = value;
                            dh = delta;
                            break;
                        case 5:
                            pathRotate = value;
                    }
                }

                ++i;
            }

            if (this.path != null) {
                float[] position = new float[2];
                float[] vec = new float[2];
                this.path.sample(t, position, vec);
                float pathX = position[0];
                float pathY = position[1];
                float vx = vec[0];
                float vy = vec[1];
                double xc = (double) pathX + Math.sin(v) * (double) mPathEffect;
                double ycv = (double) pathY - Math.cos(v) * (double) mPathEffect - (double) height / 2.0D;
                double dxc = (double) vx + Math.sin(v) * dx;
                double dyc = (double) vy - dx * Math.cos(v) + (double) mPathEffect * Math.sin(v) * dy;
                dx = (float) (dxc + Math.cos(v) * (double) mPathEffect * dy);
                dy = (float) dyc;
                mPathEffect = (float) (xc - (double) width / 2.0D);
                v = (float) ycv;
                if (deltas.length >= 2) {
                    deltas[0] = dx;
                    deltas[1] = dy;
                }

                // Rotation is pathRotate plus the direction of motion in degrees: a velocity of
                // (1, 1) points at 45 degrees, so pathRotate 10 gives 55.
                if (!Float.isNaN(pathRotate)) {
                    view.setRotation((float) ((double) pathRotate + Math.toDegrees(Math.atan2((double) dy, (double) dx))));
                }
            } else if (!Float.isNaN(pathRotate)) {
                float rot = 0.0F;
                rot += pathRotate;
                view.setRotation((float) ((double) rot + 0 + Math.toDegrees(Math.atan2((double) (dy + dh / 2.0F), (double) (dx + dw / 2.0F)))));
            }

            if (view instanceof BoundsView) {
                ((BoundsView) view).setBounds(mPathEffect, v, mPathEffect + width, v + height);
            } else {
                // Adding 0.5 before the int cast rounds non-negative coordinates: x 10.6 and width
                // 20.2 give left 11 and right 31, a 20-pixel-wide view.
                i = (int) (mPathEffect + 0.5F);
                int l = (int) (v + 0.5F);
                int r = (int) (mPathEffect + 0.5F + width);
                int b = (int) (v + 0.5F + height);
                int ww = r - i;
                int hh = b - l;

                boolean remeasure_ = view.getMeasuredWidth() != ww || view.getMeasuredHeight() != hh;

                // Measuring only when the rounded size changes, or when forceLoad is set, skips
                // the measure pass when only the position moves.
                if (remeasure_ || forceLoad) {
                    view.measure(View.MeasureSpec.makeMeasureSpec(r - i, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(b - l, View.MeasureSpec.EXACTLY));
                }

                view.layout(i, l, r, b);
            }

            return;
        }
    }

    @Override
    public int compareTo(MotionConstraint o) {
        // Orders by position alone, so a sorted list runs in ascending position.
        return Float.compare(this.position, o.position);
    }
}
