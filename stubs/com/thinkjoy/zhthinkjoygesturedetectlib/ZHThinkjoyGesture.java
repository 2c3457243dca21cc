// Stand-in for the ThinkJoy hand-gesture SDK (com.thinkjoy.zhthinkjoygesturedetectlib), not served
// by any registry; its native detector and model cannot be had. Own small replacement with the
// called members only.
// There is no model here: the detector reports the hands handed to it through handGestures (as a
// camera in front of a hand would) and none otherwise.
package com.thinkjoy.zhthinkjoygesturedetectlib;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ZHThinkjoyGesture {
    private static final ZHThinkjoyGesture HOR = new ZHThinkjoyGesture();
    private static final ZHThinkjoyGesture VER = new ZHThinkjoyGesture();
    private static volatile List<GestureInfo> handed = new ArrayList<>();
    private GestureConfig config = new GestureConfig();

    /** The hands every later frame shows, in the pixels of the image handed to gestureDetect. */
    public static void handGestures(List<GestureInfo> gestures) {
        handed = new ArrayList<>(gestures);
    }

    public static ZHThinkjoyGesture getInstanceHor() {
        return HOR;
    }

    public static ZHThinkjoyGesture getInstanceVer() {
        return VER;
    }

    public void init() {
    }

    public GestureConfig getConfig() {
        return config;
    }

    public void setConfig(GestureConfig config) {
        this.config = config;
    }

    public void gestureDetect(Bitmap bitmap, List<GestureInfo> out) {
        out.addAll(handed);
    }

    /** The same on a width x height frame of the given pixel format (1: NV21). */
    public void gestureDetect(byte[] frame, int format, int width, int height, List<GestureInfo> out) {
        out.addAll(handed);
    }
}
