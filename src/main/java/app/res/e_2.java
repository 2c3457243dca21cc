package app.res;

import com.dy.capture.google.R;

/**
 * Icons of the capture types and transitions (attrs.AttributeArrays.cycleAttrs, transitionAttrs).
 */
public final class e_2 {
    public static final int A = R.drawable.capture_type_icon_1;
    public static final int B = R.drawable.capture_type_icon_2;
    public static final int z = R.drawable.capture_type_icon_3;
    public static final int C = R.drawable.capture_type_icon_4;
    public static final int d = R.drawable.transition_icon_1;
    public static final int c = R.drawable.transition_icon_2;
    public static final int b = R.drawable.transition_icon_3;
    public static final int a = R.drawable.transition_icon_4;
}
