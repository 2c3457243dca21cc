package model;

import android.graphics.Rect;

/**
 * Event: the two face rectangles found in two-target tracking.
 */
public class RectPair {
    public final Rect first = new Rect();
    public final Rect second = new Rect();
}
