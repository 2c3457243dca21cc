// Stand-in for MediaPipe tasks-vision (com.google.mediapipe), not served by any registry; its
// face/object detection models cannot be had. Own small replacement with the called members only.
package com.google.mediapipe.tasks.components.containers;

import android.graphics.RectF;

/** One detected box, in the pixel space of the image handed to the detector. */
public class Detection {
    private final RectF boundingBox;

    private Detection(RectF boundingBox) {
        this.boundingBox = boundingBox;
    }

    public static Detection create(RectF boundingBox) {
        return new Detection(boundingBox);
    }

    public RectF boundingBox() {
        return boundingBox;
    }
}
