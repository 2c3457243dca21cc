// Stand-in for MediaPipe tasks-vision (com.google.mediapipe), not served by any registry; its
// face/object detection models cannot be had. Own small replacement with the called members only.
// There is no model here: the detector reports the objects handed to it through handDetections
// and none otherwise.
package com.google.mediapipe.tasks.vision.objectdetector;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.List;

public class ObjectDetector {
    private static volatile List<Detection> handed = new ArrayList<>();
    private final int maxResults;
    private boolean closed;

    ObjectDetector(int maxResults) {
        this.maxResults = maxResults;
    }

    /** The objects every later frame shows, in the pixels of the image handed to detectForVideo. */
    public static void handDetections(List<Detection> detections) {
        handed = new ArrayList<>(detections);
    }

    public static ObjectDetector createFromOptions(Context context, ObjectDetectorOptions options) {
        return new ObjectDetector(options.maxResults);
    }

    public ObjectDetectorResult detectForVideo(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("closed");
        List<Detection> found = new ArrayList<>(handed);
        return new ObjectDetectorResult(maxResults > 0 && found.size() > maxResults ? found.subList(0, maxResults) : found);
    }

    public void close() {
        closed = true;
    }

    public static class ObjectDetectorOptions {
        final int maxResults;

        ObjectDetectorOptions(int maxResults) {
            this.maxResults = maxResults;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private int maxResults = -1;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                return this;
            }

            public Builder setScoreThreshold(Float threshold) {
                return this;
            }

            public Builder setMaxResults(Integer maxResults) {
                this.maxResults = maxResults;
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                return this;
            }

            public ObjectDetectorOptions build() {
                return new ObjectDetectorOptions(maxResults);
            }
        }
    }
}
