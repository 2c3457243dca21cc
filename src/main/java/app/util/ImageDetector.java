/*
 * Runs MediaPipe object detection on bitmaps, one frame per call, with the
 * efficientdet_lite0.tflite asset. The constructor builds the detector from the score threshold,
 * result cap, delegate and running mode. detect() tags each bitmap with a rising frame number, and
 * close() releases the detector, after which detect() returns null.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetectorResult;

import java.util.List;

/**
 * Wraps a MediaPipe ObjectDetector in VIDEO mode, the object counterpart of FaceDetectorHelper.
 */
public final class ImageDetector {
    public ObjectDetector objectDetector;
    public long frameTimestamp;

    public ImageDetector(float threshold, int maxResults, int delegate, RunningMode runningMode, Context context, DetectorListener listener) {
        // Delegate 1 picks the GPU; any other value runs on the CPU.
        BaseOptions.Builder baseOptions = BaseOptions.builder()
                .setDelegate(delegate == 1 ? Delegate.GPU : Delegate.CPU)
                .setModelAssetPath("efficientdet_lite0.tflite");
        ObjectDetector.ObjectDetectorOptions options = ObjectDetector.ObjectDetectorOptions.builder()
                .setBaseOptions(baseOptions.build())
                .setScoreThreshold(threshold)
                .setMaxResults(maxResults)
                .setRunningMode(runningMode)
                .build();
        objectDetector = ObjectDetector.createFromOptions(context, options);
    }

    public List<Detection> detect(Bitmap image) {
        // Reads the field once so the null check and the call use the same detector.
        ObjectDetector detector = objectDetector;
        if (detector == null) return null;
        // Video mode needs rising timestamps, so successive calls get 0, 1, 2 and so on; this call
        // works only when runningMode was VIDEO.
        ObjectDetectorResult result = detector.detectForVideo(new BitmapImageBuilder(image).build(), frameTimestamp++);
        return result == null ? null : result.detections();
    }

    public void close() {
        if (objectDetector != null) objectDetector.close();
        // Clearing the field makes later detect() calls return null and a second close() do
        // nothing.
        objectDetector = null;
    }

    public interface DetectorListener {
    }
}
