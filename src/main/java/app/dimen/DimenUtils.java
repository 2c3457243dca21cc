package app.dimen;

import android.content.res.Resources;

/**
 * dp to pixel conversion for callers that hold Resources (dialog sizes).
 */
public final class DimenUtils {

    private DimenUtils() {
    }

    public static int dpToPx(Resources resources, int dp) {
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }
}
