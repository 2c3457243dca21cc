package cap.publics.widget;

import android.graphics.Rect;

/**
 * The tracking target as posted on the bus: state 0 lost, 1 rect holds the target, 2 tracking
 * ended, 3 waiting for a target.
 */
public class OverlayView {
    public int state;
    public Rect rect = new Rect();
    public boolean tracking;
}
