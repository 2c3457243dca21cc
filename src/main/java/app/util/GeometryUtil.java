package app.util;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.dy.capture.activity.CameraControlActivity;

public class GeometryUtil {
    /** Intersection over union of two boxes, 0 when they do not meet. */
    public static float iou(RectF a, RectF b) {
        float left = Math.max(a.left, b.left);
        float top = Math.max(a.top, b.top);
        float right = Math.min(a.right, b.right);
        float bottom = Math.min(a.bottom, b.bottom);
        if (right <= left || bottom <= top) return 0f;
        float inter = (right - left) * (bottom - top);
        float union = a.width() * a.height() + b.width() * b.height() - inter;
        return union <= 0 ? 0f : inter / union;
    }

    /** The screen is taller than wide. */
    public static boolean isPortrait() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.heightPixels > metrics.widthPixels;
    }

    /**
     * Maps a box from the tracker's preview space (long side across, as the camera screen lays
     * the preview out) to the screen, clamped to the screen.
     */
    public static Rect mapRect(Rect rect) {
        int w = CameraControlActivity.screenWidth;
        int h = CameraControlActivity.screenHeight;
        return new Rect(Math.max(0, rect.left), Math.max(0, rect.top), Math.min(w, rect.right), Math.min(h, rect.bottom));
    }
}
