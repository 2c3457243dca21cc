// Stand-in for the ThinkJoy hand-gesture SDK (com.thinkjoy.zhthinkjoygesturedetectlib), not served
// by any registry; its native detector and model cannot be had. Own small replacement with the
// called members only.
package com.thinkjoy.zhthinkjoygesturedetectlib;

public class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
