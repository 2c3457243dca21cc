// Stand-in for MediaPipe tasks-vision (com.google.mediapipe), not served by any registry; its
// face/object detection models cannot be had. Own small replacement with the called members only.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public MPImage build() {
        return new MPImage(bitmap);
    }
}
