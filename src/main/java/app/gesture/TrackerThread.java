/*
 * Runs a camera-frame tracking loop on its own thread and steers a gimbal toward the target it
 * finds. The renderer calls updateFrame, which downsamples an RGBA frame into rgbaBuffer under the
 * lock and signals frameCondition. run waits on that condition and passes the frame to one of
 * three paths: a video face detector, an image detector, or a BoofCV TLD tracker seeded by
 * setInitialRect. Each processed frame updates the shared overlay, which is posted on EventBus.
 * While a target is found, the overlay centre is turned into a joystick packet. startRunning must
 * come first, and stopRunning ends the loop and releases the detectors.
 */
package app.gesture;

import app.util.FaceDetectorHelper;
import app.util.GeometryUtil;
import app.util.ImageDetector;

import app.display.AspectRatio;
import app.camera.CameraPrefs;
import app.render3.CaptureRenderer;
import app.settings.PacketBuilder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import boofcv.abst.tracker.ConfigTrackerTld;
import boofcv.abst.tracker.TrackerObjectQuad;
import boofcv.android.ImplConvertBitmap;
import boofcv.factory.tracker.FactoryTrackerObjectQuad;
import boofcv.struct.image.GrayU8;

import georegression.struct.shapes.Quadrilateral_F64;

import cap.publics.widget.OverlayView;

import com.dy.capture.activity.CameraControlActivity;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import model.RectPair;

import app.density.DensityUtils;

import org.greenrobot.eventbus.EventBus;

public class TrackerThread extends Thread {

    /**
     * frameWidth/frameHeight are the size of the downsampled frame held in rgbaBuffer.
     * longSide/shortSide are the display size in pixels that boxes are mapped onto.
     */
    public int frameWidth, frameHeight, longSide, shortSide;
    /**
     * Span of source pixels that the downsampled frame covers, which is the frame size times the
     * render downscale factor.
     */
    public int sampleWidth, sampleHeight;
    public byte[] rgbaBuffer;
    public GrayU8 grayFrame;
    public boolean isRunning, isMirrored, isRotated;
    /**
     * Written by the producer thread and read by the worker under the lock; cleared only after a
     * frame has been fully processed.
     */
    public volatile boolean hasNewFrame = false;

    /**
     * 1 means waiting for initRect to seed the TLD tracker; 2 means the TLD tracker is initialised
     * and processing frames.
     */
    public int trackState = 1;
    public Rect initRect;
    public Quadrilateral_F64 quad = new Quadrilateral_F64();
    /**
     * scale* maps frame (or 300px crop) coordinates to display pixels; norm* maps display pixels
     * onto a 0..2000 span for steering.
     */
    public float scaleX, scaleY, normX, normY;
    /**
     * Shared result object reposted after every frame. Its state is 0 for no target, 1 for target
     * boxed in rect, 2 for stopped, and 3 for awaiting a selection.
     */
    public OverlayView overlay = new OverlayView();
    /**
     * Guards rgbaBuffer, the bitmaps and the detectors between updateFrame, run and stopRunning;
     * frameCondition wakes run when a frame arrives.
     */
    public ReentrantLock lock = new ReentrantLock();
    public Condition frameCondition = lock.newCondition();
    public TrackerObjectQuad<GrayU8> tracker;
    /**
     * Last chosen detection box, kept in 300px crop coordinates, and used to pick the closest
     * match by IoU when several boxes appear.
     */
    public RectF trackerRect = new RectF();

    public final boolean dualTarget;
    public RectPair rectPair = new RectPair();
    /**
     * Wall-clock millis of the last rectPair post, used to throttle dual-target events.
     */
    public long lastDetectTime;

    public final boolean useVideoDetector, useImageDetector;
    public FaceDetectorHelper videoDetector;

    public Context context;
    /**
     * Tracking position preference that shifts the aim point during steering (1 gives -800, 2
     * gives -1200, anything else gives -1000).
     */
    public final int orientation;
    public final int inset;

    public Bitmap frameBitmap, cropBitmap;
    public ImageDetector imageDetector;
    public Rect frameRect;
    public Rect cropRect;
    public Matrix rotateMatrix;

    public TrackerThread(Context context, String name, boolean useVideoDetector, boolean dualTarget, boolean useImageDetector, boolean isMirrored, boolean isRotated, int width, int height, AspectRatio ratio) {
        super(name);
        this.context = context;
        this.isMirrored = isMirrored;
        this.isRotated = isRotated;
        this.useVideoDetector = useVideoDetector;
        this.dualTarget = dualTarget;
        this.useImageDetector = useImageDetector;
        // Margin of 20dp in pixels used to adjust detector overlay boxes.
        inset = DensityUtils.dpToPx(context, 20.0f);

        frameWidth = width;
        frameHeight = height;
        // Display height is taken as the short side and the long side is derived from the aspect
        // ratio, e.g. 1080 at 16:9 gives 1920. Any other ratio leaves longSide at 0.
        shortSide = CameraControlActivity.screenHeight;

        if (ratio == AspectRatio.FOUR_THREE) {
            longSide = shortSide * 4 / 3;
        } else if (ratio == AspectRatio.SIXTEEN_NINE) {
            longSide = shortSide * 16 / 9;
        }

        // Example: a 480x270 frame on a 1920x1080 display gives scaleX = scaleY = 4.0, and normX =
        // 2000/1920 ≈ 1.042.
        scaleX = longSide * 1.0f / frameWidth;
        scaleY = shortSide * 1.0f / frameHeight;
        normX = 2000.0f / longSide;
        normY = 2000.0f / shortSide;
        // Holds one RGBA pixel per downsampled frame pixel, 4 bytes each.
        rgbaBuffer = new byte[frameWidth * frameHeight * 4];

        orientation = CameraPrefs.getTrackingPosition(context);

        if (useVideoDetector) {
            // Detector paths analyse the frame squeezed into a 300x300 crop, so the scales below
            // replace the frame-based ones, e.g. 1920/300 = 6.4 and 1080/300 = 3.6.
            videoDetector = new FaceDetectorHelper(0.6f, 0, RunningMode.VIDEO, context, null);
            frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            cropBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            frameRect = new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
            cropRect = new Rect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight());
            scaleX = longSide * 1.0f / 300;
            scaleY = shortSide * 1.0f / 300;
            rotateMatrix = new Matrix();
            // Used to turn the crop by 90 degrees when the view is rotated.
            rotateMatrix.setRotate(90);
        } else if (useImageDetector) {
            try {
                imageDetector = new ImageDetector(0.6f, 3, 0, RunningMode.VIDEO, context, null);
                frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                cropBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                frameRect = new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
                cropRect = new Rect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight());
                scaleX = longSide * 1.0f / 300;
                scaleY = shortSide * 1.0f / 300;
                rotateMatrix = new Matrix();
                rotateMatrix.setRotate(90);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Only the TLD path needs a grayscale image.
            grayFrame = new GrayU8(frameWidth, frameHeight);
        }
    }

    /**
     * Copies one renderer frame into this thread's buffers. It returns without blocking, and a
     * frame is simply dropped while run holds the lock.
     */
    public void updateFrame(byte[] frameData) {
        // An object tracker whose detector could not be built takes no frames.
        if (!isRunning || (useImageDetector && imageDetector == null)) return;
        if (lock.tryLock()) {
            try {
            int factor = CaptureRenderer.downscaleFactor;
            int i = 0;
            // Row stride of the full-size source frame in bytes; sampleWidth/sampleHeight are the
            // source pixels covered by the downsampled frame.
            int sourceStride = CaptureRenderer.frameWidth * 4;
            sampleWidth = frameWidth * factor;
            sampleHeight = frameHeight * factor;

            // Downsample the RGBA frame by the render factor, flipping it vertically
            for (int yRow = sampleHeight - 1; yRow >= 0; yRow -= factor) {
                for (int xCol = 0; xCol < sampleWidth; xCol += factor) {
                    rgbaBuffer[i * 4] = frameData[yRow * sourceStride + xCol * 4];
                    rgbaBuffer[i * 4 + 1] = frameData[yRow * sourceStride + xCol * 4 + 1];
                    rgbaBuffer[i * 4 + 2] = frameData[yRow * sourceStride + xCol * 4 + 2];
                    rgbaBuffer[i * 4 + 3] = frameData[yRow * sourceStride + xCol * 4 + 3];
                    i++;
                }
            }
            if (useImageDetector || useVideoDetector) {
                // Detector paths rebuild the bitmap from the buffer and scale it into the 300x300
                // crop that run analyses.
                frameBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgbaBuffer));
                Canvas canvas = new Canvas(cropBitmap);
                canvas.drawBitmap(frameBitmap, frameRect, cropRect, null);
            }

            hasNewFrame = true;
            // Wakes run if it is waiting in awaitNanos; signal needs the lock held, which tryLock
            // gives.
            frameCondition.signal();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Returns to waiting for a selection; run then reports overlay state 3 on the TLD path.
     */
    public void resetTracking() {
        trackState = 1;
        initRect = null;
    }

    /**
     * Copies the display-space rectangle and arms a fresh TLD initialisation on the next frame,
     * replacing any current tracker.
     */
    public void setInitialRect(Rect rect) {
        trackState = 1;
        initRect = new Rect(rect);
    }

    public void startRunning() {
        // Set before start so the loop in run does not exit at once.
        isRunning = true;
        start();
    }

    /**
     * Clearing isRunning lets run leave its loop within about a second. Taking the lock means the
     * detectors are closed only between frames, never during detection.
     */
    public void stopRunning() {
        isRunning = false;
        // run reads context into a local and treats null as a zero hold time.
        context = null;
        lock.lock();
        try {
            if (imageDetector != null) {
                imageDetector.close();
            }
            if (videoDetector != null) {
                videoDetector.clearFaceDetector();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run() {
        // The thread was built with only a name, so Thread.run has no target and does nothing
        // here.
        super.run();
        while (isRunning) {
            lock.lock();
            try {
                if (!hasNewFrame) {
                    // Waits at most one second so isRunning is rechecked even when no frames
                    // arrive.
                    frameCondition.awaitNanos(1000000000L);
                } else if (isRunning) {
                    if (useVideoDetector) {
                        if (isRotated) {
                            // The rotated copy replaces cropBitmap. It is still 300x300, so
                            // updateFrame keeps drawing into it.
                            cropBitmap = Bitmap.createBitmap(cropBitmap, 0, 0, cropBitmap.getWidth(), cropBitmap.getHeight(), rotateMatrix, true);
                        }
                        List<Detection> detectionResults = videoDetector.detectVideoImage(cropBitmap);
                        if (detectionResults != null) {
                            // Dual-target mode posts only when exactly two faces are found. It
                            // also waits the configured time count in seconds plus 8000 ms, e.g. 3
                            // gives 11000 ms between posts.
                            if (dualTarget) {
                                long currentTime = System.currentTimeMillis();
                                Context ctx = context;
                                int holdTime;
                                if (ctx == null) {
                                    holdTime = 0;
                                } else {
                                    holdTime = CameraPrefs.getTimeCount(ctx) * 1000;
                                }
                                if (detectionResults.size() == 2) {
                                    holdTime += 8000;
                                    if (currentTime - lastDetectTime > holdTime) {
                                        RectF detectedRect0 = detectionResults.get(0).boundingBox();
                                        RectF detectedRect1 = detectionResults.get(1).boundingBox();

                                        // For a rotated view the crop axes are swapped: crop
                                        // top/bottom become display x, and crop right/left become
                                        // display y measured up from shortSide. Mirroring does not
                                        // change the mapping here; it is passed on to
                                        // sendJoystick.
                                        if (isRotated) {
                                            if (isMirrored) {
                                                rectPair.first.set((int) (detectedRect0.top * scaleX), (int) (shortSide - detectedRect0.right * scaleY), (int) (detectedRect0.bottom * scaleX), (int) (shortSide - detectedRect0.left * scaleY));
                                                rectPair.second.set((int) (detectedRect1.top * scaleX), (int) (shortSide - detectedRect1.right * scaleY), (int) (detectedRect1.bottom * scaleX), (int) (shortSide - detectedRect1.left * scaleY));
                                            } else {
                                                rectPair.first.set((int) (detectedRect0.top * scaleX), (int) (shortSide - detectedRect0.right * scaleY), (int) (detectedRect0.bottom * scaleX), (int) (shortSide - detectedRect0.left * scaleY));
                                                rectPair.second.set((int) (detectedRect1.top * scaleX), (int) (shortSide - detectedRect1.right * scaleY), (int) (detectedRect1.bottom * scaleX), (int) (shortSide - detectedRect1.left * scaleY));
                                            }
                                        } else {
                                            if (isMirrored) {
                                                rectPair.first.set((int) (detectedRect0.left * scaleX), (int) (detectedRect0.top * scaleY), (int) (detectedRect0.right * scaleX), (int) (detectedRect0.bottom * scaleY));
                                                rectPair.second.set((int) (detectedRect1.left * scaleX), (int) (detectedRect1.top * scaleY), (int) (detectedRect1.right * scaleX), (int) (detectedRect1.bottom * scaleY));
                                            } else {
                                                rectPair.first.set((int) (detectedRect0.left * scaleX), (int) (detectedRect0.top * scaleY), (int) (detectedRect0.right * scaleX), (int) (detectedRect0.bottom * scaleY));
                                                rectPair.second.set((int) (detectedRect1.left * scaleX), (int) (detectedRect1.top * scaleY), (int) (detectedRect1.right * scaleX), (int) (detectedRect1.bottom * scaleY));
                                            }
                                        }
                                        // The same rectPair instance is reposted each time, so
                                        // subscribers see later updates to it.
                                        EventBus.getDefault().post(rectPair);
                                        lastDetectTime = currentTime;
                                    }
                                }
                            } else {
                                if (!detectionResults.isEmpty()) {
                                    // With several faces, the one overlapping the previous box
                                    // most is kept. If none overlaps (all IoU 0), index 0 is used.
                                    int bestIndex = 0;
                                    if (detectionResults.size() == 1) {
                                        bestIndex = 0;
                                    } else {
                                        float maxIou = 0.0f;
                                        for (int i = 0; i < detectionResults.size(); i++) {
                                            float iou = GeometryUtil.iou(trackerRect, detectionResults.get(i).boundingBox());
                                            if (iou > maxIou) {
                                                maxIou = iou;
                                                bestIndex = i;
                                            }
                                        }
                                    }
                                    RectF currentRect = detectionResults.get(bestIndex).boundingBox();
                                    // The previous box is stored in crop coordinates before
                                    // mapping, so the next IoU comparison works in the same space.
                                    trackerRect = currentRect;
                                    overlay.state = 1;
                                    if (isRotated) {
                                        if (isMirrored) {
                                            overlay.rect.set((int) (currentRect.top * scaleX), (int) (shortSide - currentRect.right * scaleY), (int) (currentRect.bottom * scaleX), (int) (shortSide - currentRect.left * scaleY));
                                        } else {
                                            overlay.rect.set((int) (currentRect.top * scaleX), (int) (shortSide - currentRect.right * scaleY), (int) (currentRect.bottom * scaleX), (int) (shortSide - currentRect.left * scaleY));
                                        }
                                    } else {
                                        if (isMirrored) {
                                            overlay.rect.set((int) (currentRect.left * scaleX), (int) (currentRect.top * scaleY), (int) (currentRect.right * scaleX), (int) (currentRect.bottom * scaleY));
                                        } else {
                                            overlay.rect.set((int) (currentRect.left * scaleX), (int) (currentRect.top * scaleY), (int) (currentRect.right * scaleX), (int) (currentRect.bottom * scaleY));
                                        }
                                        // Unrotated boxes are narrowed by inset on each side. Both
                                        // orientations are then grown by inset above and below,
                                        // since a negative inset enlarges.
                                        overlay.rect.inset(inset, 0);
                                    }
                                    overlay.rect.inset(0, -inset);
                                } else {
                                    overlay.state = 0;
                                }
                                // Marks the overlay as coming from detection rather than the TLD
                                // tracker.
                                overlay.tracking = false;
                            }
                        }
                    } else if (useImageDetector) {
                        if (isRotated) {
                            cropBitmap = Bitmap.createBitmap(cropBitmap, 0, 0, cropBitmap.getWidth(), cropBitmap.getHeight(), rotateMatrix, true);
                        }
                        // Same flow as the face path but without insets; overlay.tracking is left
                        // unchanged.
                        List<Detection> detectionResults = imageDetector.detect(cropBitmap);
                        if (detectionResults == null || detectionResults.isEmpty()) {
                            overlay.state = 0;
                        } else {
                            RectF selectedRect;
                            if (detectionResults.size() == 1) {
                                selectedRect = detectionResults.get(0).boundingBox();
                            } else {
                                float maxIou = 0.0f;
                                int bestIndex = 0;
                                for (int j = 0; j < detectionResults.size(); j++) {
                                    RectF currentBox = detectionResults.get(j).boundingBox();
                                    float iouScore = GeometryUtil.iou(trackerRect, currentBox);
                                    if (iouScore > maxIou) {
                                        maxIou = iouScore;
                                        bestIndex = j;
                                    }
                                }
                                selectedRect = detectionResults.get(bestIndex).boundingBox();
                            }
                            overlay.state = 1;
                            if (isRotated) {
                                if (isMirrored) {
                                    overlay.rect.set((int) (selectedRect.top * scaleX), (int) (shortSide - selectedRect.right * scaleY), (int) (selectedRect.bottom * scaleX), (int) (shortSide - selectedRect.left * scaleY));
                                } else {
                                    overlay.rect.set((int) (selectedRect.top * scaleX), (int) (shortSide - selectedRect.right * scaleY), (int) (selectedRect.bottom * scaleX), (int) (shortSide - selectedRect.left * scaleY));
                                }
                            } else {
                                if (isMirrored) {
                                    overlay.rect.set((int) (selectedRect.left * scaleX), (int) (selectedRect.top * scaleY), (int) (selectedRect.right * scaleX), (int) (selectedRect.bottom * scaleY));
                                } else {
                                    overlay.rect.set((int) (selectedRect.left * scaleX), (int) (selectedRect.top * scaleY), (int) (selectedRect.right * scaleX), (int) (selectedRect.bottom * scaleY));
                                }
                            }
                            // Kept in crop coordinates for the next IoU match.
                            trackerRect = selectedRect;
                        }
                    } else {
                        if (trackState == 1) {
                            if (initRect != null) {
                                // Seeding uses the current frame converted to gray, and a new TLD
                                // tracker is built for each selection.
                                ImplConvertBitmap.arrayToGray(rgbaBuffer, Bitmap.Config.ARGB_8888, grayFrame);
                                ConfigTrackerTld config = new ConfigTrackerTld(false);
                                tracker = FactoryTrackerObjectQuad.tld(config, GrayU8.class);
                                // initRect is in display pixels, so dividing by the scales brings
                                // it back to frame coordinates.
                                RectF initialRectF = new RectF(initRect.left / scaleX, initRect.top / scaleY, initRect.right / scaleX, initRect.bottom / scaleY);
                                // Corners run clockwise from top-left, which makes a and c the
                                // opposite corners of the box.
                                quad.a.setTo(initialRectF.left, initialRectF.top);
                                quad.b.setTo(initialRectF.right, initialRectF.top);
                                quad.c.setTo(initialRectF.right, initialRectF.bottom);
                                quad.d.setTo(initialRectF.left, initialRectF.bottom);
                                tracker.initialize(grayFrame, quad);
                                trackState = 2;
                                // Cleared so the tracker is seeded only once per selection.
                                initRect = null;
                            } else {
                                overlay.state = 3;
                            }
                        } else if (trackState == 2 && tracker != null) {
                            ImplConvertBitmap.arrayToGray(rgbaBuffer, Bitmap.Config.ARGB_8888, grayFrame);
                            // process updates quad in frame coordinates. Corners a and c are
                            // scaled to display pixels as the box.
                            if (tracker.process(grayFrame, quad)) {
                                int trackedX1 = (int) (quad.a.x * scaleX);
                                int trackedY1 = (int) (quad.a.y * scaleY);
                                int trackedX2 = (int) (quad.c.x * scaleX);
                                int trackedY2 = (int) (quad.c.y * scaleY);
                                overlay.state = 1;
                                overlay.rect.set(trackedX1, trackedY1, trackedX2, trackedY2);
                            } else {
                                // A lost target leaves trackState at 2, so the tracker keeps
                                // trying on later frames.
                                overlay.state = 0;
                            }
                        }
                        overlay.tracking = true;
                    }

                    // Map the target centre to the gimbal's -1000..1000 range and steer towards it
                    int angleX, angleY;
                    // Centre times norm minus 1000 gives -1000..1000, with 0 at the screen centre.
                    // For example, centerX 960 on a 1920 long side gives 960*1.042-1000 ≈ 0. The
                    // orientation offset moves the aim point, e.g. -800 gives +200 for a centred
                    // target.
                    if (overlay.state == 1) {
                        if (isRotated) {
                            angleX = (int) (orientation == 1 ? overlay.rect.centerX() * normX - 800.0f : (orientation == 2 ? overlay.rect.centerX() * normX - 1200.0f : overlay.rect.centerX() * normX - 1000.0f));
                            angleY = (int) (overlay.rect.centerY() * normY - 1000.0f);
                        } else {
                            angleY = (int) (orientation == 1 ? overlay.rect.centerY() * normY - 800.0f : (orientation == 2 ? overlay.rect.centerY() * normY - 1200.0f : overlay.rect.centerY() * normY - 1000.0f));
                            angleX = (int) (overlay.rect.centerX() * normX - 1000.0f);
                        }
                        // For a rotated view the axes are swapped and the vertical value negated
                        // before sending.
                        if (isRotated) {
                            PacketBuilder.sendJoystick(-angleY, angleX, 1, isMirrored, false);
                        } else {
                            PacketBuilder.sendJoystick(angleX, angleY, 1, isMirrored, false);
                        }
                    }
                    // Cleared only after processing, so a frame arriving meanwhile is dropped by
                    // tryLock and the next one is awaited.
                    hasNewFrame = false;
                    EventBus.getDefault().post(overlay);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }

        // After the loop ends, a zero command with mode 4 is sent and overlay state 2 tells
        // subscribers tracking has stopped.
        PacketBuilder.sendJoystick(0, 0, 4, false, false);
        overlay.state = 2;
        EventBus.getDefault().post(overlay);
    }

    public boolean getUseVideoDetector() {
        return useVideoDetector;
    }

    public boolean getUseImageDetector() {
        return useImageDetector;
    }

    /**
     * Only the TLD path sets trackState to 2, so this stays false for both detector paths.
     */
    public boolean isTracking() {
        return trackState == 2;
    }

    /**
     * Read by run on the next frame to choose the joystick mirroring.
     */
    public void setMirrored(boolean isMirrored) {
        this.isMirrored = isMirrored;
    }

    public void setRotated(boolean isRotated) {
        this.isRotated = isRotated;
    }

}
