package app.res;

import com.dy.capture.google.R;

public final class LayoutIds {
    public static final int custom_toast = R.layout.custom_toast;
}
