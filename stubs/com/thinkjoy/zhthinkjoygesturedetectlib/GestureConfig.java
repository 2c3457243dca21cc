// Stand-in for the ThinkJoy hand-gesture SDK (com.thinkjoy.zhthinkjoygesturedetectlib), not served
// by any registry; its native detector and model cannot be had. Own small replacement with the
// called members only.
package com.thinkjoy.zhthinkjoygesturedetectlib;

public class GestureConfig {
    public int Rotation;
}
