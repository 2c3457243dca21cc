package res;

import com.dy.capture.google.R;

public final class DrawableRes {
}
