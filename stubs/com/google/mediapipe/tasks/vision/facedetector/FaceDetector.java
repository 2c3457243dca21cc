// Stand-in for MediaPipe tasks-vision (com.google.mediapipe), not served by any registry; its
// face/object detection models cannot be had. Own small replacement with the called members only.
// There is no model here: the detector reports the faces handed to it through handDetections
// (as a camera in front of faces would) and none otherwise.
package com.google.mediapipe.tasks.vision.facedetector;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    private static volatile List<Detection> handed = new ArrayList<>();
    private boolean closed;

    /** The faces every later frame shows, in the pixels of the image handed to detectForVideo. */
    public static void handDetections(List<Detection> detections) {
        handed = new ArrayList<>(detections);
    }

    public static FaceDetector createFromOptions(Context context, FaceDetectorOptions options) {
        return new FaceDetector();
    }

    public FaceDetectorResult detectForVideo(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("closed");
        return new FaceDetectorResult(new ArrayList<>(handed), timestampMs);
    }

    public void close() {
        closed = true;
    }

    public static class FaceDetectorOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setBaseOptions(BaseOptions baseOptions) {
                return this;
            }

            public Builder setMinDetectionConfidence(Float confidence) {
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                return this;
            }

            public Builder setResultListener(OutputHandler.ResultListener<FaceDetectorResult, MPImage> listener) {
                return this;
            }

            public Builder setErrorListener(ErrorListener listener) {
                return this;
            }

            public FaceDetectorOptions build() {
                return new FaceDetectorOptions();
            }
        }
    }
}
