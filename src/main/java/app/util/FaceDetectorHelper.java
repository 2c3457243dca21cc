/*
 * Wraps a MediaPipe face detector that runs the bundled short-range model on single Bitmaps in
 * VIDEO mode. The constructor stores the confidence threshold, hardware delegate and running mode,
 * then builds the detector. detectVideoImage feeds frames with a self-incremented timestamp, and
 * clearFaceDetector closes the detector. Changing the public option fields has no effect until
 * setupFaceDetector is called again. A failed first build leaves faceDetector null, so detection
 * then returns null instead of throwing.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector;
import com.google.mediapipe.tasks.vision.facedetector.FaceDetectorResult;

import java.util.List;

public final class FaceDetectorHelper {
    public static final Companion COMPANION = new Companion(null);
    public float minDetectionConfidence;
    public int delegate;
    public RunningMode runningMode;
    public final Context context;
    public FaceDetector faceDetector;
    /**
     * Counter passed as the frame time to detectForVideo. It starts at 0 and grows by one per
     * frame rather than by real milliseconds, which keeps timestamps strictly increasing as VIDEO
     * mode requires. clearFaceDetector does not reset it, so a rebuilt detector continues from the
     * last value.
     */
    public long frameTimestamp;

    public FaceDetectorHelper(
            float minDetectionConfidence,
            int delegate,
            RunningMode runningMode,
            Context context,
            DetectorListener listener) {

        this.minDetectionConfidence = minDetectionConfidence;
        this.delegate = delegate;
        this.runningMode = runningMode;
        this.context = context;
        // Create the face detector
        setupFaceDetector();
    }

    public final void setupFaceDetector() {
        // Set general face detection options
        BaseOptions.Builder baseOptionsBuilder = BaseOptions.builder();

        // Use the specified hardware for running the model
        switch (delegate) {
            // Any delegate value other than 0 or 1 leaves the builder's default delegate in place.
            case 0:
                baseOptionsBuilder.setDelegate(Delegate.CPU);
                break;

            case 1:
                baseOptionsBuilder.setDelegate(Delegate.GPU);
                break;
        }

        // MediaPipe resolves this path against the app's assets; if the asset is missing, creation
        // fails in the try below and the failure is only logged.
        baseOptionsBuilder.setModelAssetPath("blaze_face_short_range.tflite");

        // LIVE_STREAM needs a result listener, which this helper never has
        switch (runningMode) {
            case LIVE_STREAM:
                // Thrown outside the try, so in LIVE_STREAM mode the exception escapes
                // setupFaceDetector and the constructor instead of being logged.
                throw new IllegalStateException("faceDetectorListener must be set when runningMode is LIVE_STREAM.");

            default:
                break;
        }

        try {
            FaceDetector.FaceDetectorOptions.Builder options = FaceDetector.FaceDetectorOptions.builder()
                    .setBaseOptions(baseOptionsBuilder.build())
                    .setMinDetectionConfidence(minDetectionConfidence)
                    .setRunningMode(runningMode);


            // The ResultListener and ErrorListener only use for LIVE_STREAM mode.
            switch (runningMode) {
                case IMAGE:
                case VIDEO:
                    options.setRunningMode(runningMode);
                    break;
                case LIVE_STREAM:
                    options.setRunningMode(runningMode)
                            .setResultListener(this::onDetectionResult)
                            .setErrorListener(this::onError);
                    break;
                default:
                    break;
            }
            FaceDetector.FaceDetectorOptions optionsBuilder = options.build();
            faceDetector = FaceDetector.createFromOptions(context, optionsBuilder);
        } catch (IllegalStateException e) {
            Log.e(
                    "FaceDetectorHelper", "TFLite failed to load model with error: "
                    + e.getMessage()
            );
        } catch (RuntimeException e) {
            Log.e(
                    "FaceDetectorHelper", "Face detector failed to load model with error: "
                    + e.getMessage()
            );
        }
    }

    public final void onError(RuntimeException runtimeException) {
    }

    // Result callback for LIVE_STREAM mode; the result is not passed on
    public final void onDetectionResult(
            FaceDetectorResult resultBundle,
            MPImage input) {
        SystemClock.uptimeMillis();
        resultBundle.timestampMs();
    }


    public static final class Companion {
        public Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Closing releases the detector's resources. Nulling the field makes later detectVideoImage
     * calls return null until setupFaceDetector runs again.
     */
    public final void clearFaceDetector() {
        if (faceDetector != null) {
            faceDetector.close();
        }
        faceDetector = null;
    }

    // Runs face detection on a Bitmap in VIDEO mode and returns the detections
    public final List<Detection> detectVideoImage(Bitmap image) {

        // Precondition: only VIDEO mode is accepted, because the call below is detectForVideo;
        // IMAGE mode also throws here.
        if (runningMode != RunningMode.VIDEO) {
            throw new IllegalArgumentException(
                    "Attempting to call detectImage" + " while not using RunningMode.IMAGE"
            );
        }

        if (faceDetector == null) {
            return null;
        }
        SystemClock.uptimeMillis();

        // Convert the input Bitmap object to an MPImage object to run inference
        MPImage mpImage = new BitmapImageBuilder(image).build();
        // Run face detection using MediaPipe Face Detector API
        List<Detection> detections = null;
        // The field is read once into a local so that the null check and the detect call use the
        // same instance.
        FaceDetector detector = faceDetector;
        if (detector != null) {
            // Post-increment: the first frame is sent with timestamp 0, the next with 1, and so
            // on.
            FaceDetectorResult detectionResult = detector.detectForVideo(mpImage, frameTimestamp++);
            if (detectionResult != null) {
                // An empty list means no face reached minDetectionConfidence; null means the
                // detector was absent or returned no result.
                detections = detectionResult.detections();
            }
        }

        return detections;
    }


    public interface DetectorListener {
    }


}
