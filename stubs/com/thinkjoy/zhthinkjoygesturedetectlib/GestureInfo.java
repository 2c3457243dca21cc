// Stand-in for the ThinkJoy hand-gesture SDK (com.thinkjoy.zhthinkjoygesturedetectlib), not served
// by any registry; its native detector and model cannot be had. Own small replacement with the
// called members only.
package com.thinkjoy.zhthinkjoygesturedetectlib;

/** One detected hand: its gesture kind and its box (0 top-left, 1 bottom-right). */
public class GestureInfo {
    public int type;
    public Point[] gestureRectangle;

    public GestureInfo(int type, Point topLeft, Point bottomRight) {
        this.type = type;
        this.gestureRectangle = new Point[]{topLeft, bottomRight};
    }
}
