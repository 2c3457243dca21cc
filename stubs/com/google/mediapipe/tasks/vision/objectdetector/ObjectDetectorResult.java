// Stand-in for MediaPipe tasks-vision (com.google.mediapipe), not served by any registry; its
// face/object detection models cannot be had. Own small replacement with the called members only.
package com.google.mediapipe.tasks.vision.objectdetector;

import com.google.mediapipe.tasks.components.containers.Detection;

import java.util.List;

public class ObjectDetectorResult {
    private final List<Detection> detections;

    ObjectDetectorResult(List<Detection> detections) {
        this.detections = detections;
    }

    public List<Detection> detections() {
        return detections;
    }
}
