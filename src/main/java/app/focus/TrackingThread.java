/*
 * Runs a background loop that turns camera preview frames into a tracked region and focus
 * commands. A caller sets running, starts the thread, arms it with initTracking or enable, and
 * feeds frames through setFrame. Once armed, the loop waits on dataLock until a frame exists. In
 * face-detector mode it then goes straight to TRACKING; otherwise it seeds a TLD tracker from the
 * start box. Each TRACKING pass turns the frame into a rectangle in preview coordinates, posts it
 * on the EventBus and sends it as a focus point. With preview enabled, frameLock and frameReady
 * pace the loop to one pass per delivered frame.
 */
package app.focus;

import app.util.FaceDetectorHelper;
import app.util.GeometryUtil;
import app.res.Attr;
import app.settings.PacketBuilder;
import preview.CropInfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.Toast;

import boofcv.abst.tracker.ConfigTrackerTld;
import boofcv.abst.tracker.TrackerObjectQuad;
import boofcv.android.ImplConvertBitmap;
import boofcv.factory.tracker.FactoryTrackerObjectQuad;
import boofcv.struct.image.GrayU8;

import cap.phone.orientation.CAPOrientationManager;
import cap.phone.preview.CAPLPPreviewActivity;
import cap.phone.preview.PreviewConfig;
import cap.tracking.view.TkDialog;

import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import georegression.struct.shapes.Quadrilateral_F64;

import camera.CameraManager2;
import app.density.DensityUtils;
import model.RectPair;

import org.greenrobot.eventbus.EventBus;

import logging.LogWriter;

import gimbal.AppUtils;

import workmode.WorkState;
import workmode.WorkStateManager;

import java.nio.ByteBuffer;
import java.util.List;

public class TrackingThread extends Thread {
    /**
     * Guards arming (active, status, start box) and the wait for the first frame after arming.
     */
    public final Object dataLock = new Object();
    /**
     * Paired with frameReady so the loop sleeps between frames when the preview is enabled.
     */
    public final Object frameLock = new Object();
    /**
     * When false, the run loop takes its idle branch, stops tracking and parks on dataLock.
     */
    public boolean active;
    public boolean running;
    public final Context context;
    /**
     * Start box in preview pixels, set by initTracking; the loop divides it by scaleX/scaleY to
     * get bitmap pixels.
     */
    public float startX,startY;
    public int boxWidth,boxHeight;
    /**
     * Starts true so setFrame does not notify before the loop first waits; the loop clears it just
     * before waiting on frameLock.
     */
    public boolean frameReady = true;
    public TrackerObjectQuad tracker;
    /**
     * Latest frame, read as ARGB_8888 bytes sized for the bitmap dimensions.
     */
    public byte[] frameData;
    public final boolean useDetector;
    public int previewWidth,previewHeight,bitmapWidth,bitmapHeight;
    /**
     * Preview pixels per bitmap pixel, used to map every detector and tracker result back to
     * preview coordinates.
     */
    public float scaleX,scaleY;
    public FaceDetectorHelper detector;
    public Bitmap bitmap;
    public Matrix rotateMatrix;
    /**
     * Holds the two face rectangles posted in full mode.
     */
    public RectPair rectPair;
    /**
     * Vertical padding, 20 dp in pixels, added around a detected face before focusing.
     */
    public int margin;
    /**
     * A 400 by 400 box centred on the preview, posted when no face is found or the tracker is
     * lost.
     */
    public Rect defaultRect;
    /**
     * Time of the last RectPair post; full mode posts again only after 8000 ms have passed.
     */
    public long lastDetectTime;

    /**
     * Consecutive frames the TLD tracker missed; reset on any hit.
     */
    public int lostFrames;

    /**
     * Static, so all instances share one status even though setStatus writes it through this.
     */
    public static TrackingStatus status = TrackingStatus.NONE;
    /**
     * Previous chosen face in detector coordinates, used to pick among several faces by overlap.
     */
    public RectF lastRect = new RectF();

    public TrackingThread(String name, Context context, boolean useDetector) {
        super(name);
        this.rectPair = new RectPair();
        this.useDetector = useDetector;
        this.context = context;
        previewWidth = PreviewConfig.previewWidth;
        previewHeight = PreviewConfig.previewHeight;
        bitmapWidth = preview.PreviewConfig.defaultWidth;
        bitmapHeight = preview.PreviewConfig.defaultHeight;
        // For example, a 1920-wide preview over a 640-wide bitmap gives scaleX 3, so bitmap x 100
        // maps to preview x 300.
        scaleX = (float) previewWidth / bitmapWidth;
        scaleY = (float) previewHeight / bitmapHeight;
        defaultRect = new Rect(previewWidth / 2 - 200,previewHeight / 2 - 200,previewWidth / 2 + 200,previewHeight / 2 + 200);
        margin = DensityUtils.dpToPx(context,20);

        // Only detector mode builds the face detector, a reusable bitmap of the bitmap size and a
        // 90-degree rotation; TLD mode needs none of them.
        if (this.useDetector) {
            detector = new FaceDetectorHelper(0.6f,0, RunningMode.VIDEO,context,null);
            bitmap = Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.ARGB_8888);
            rotateMatrix = new Matrix();
            rotateMatrix.setRotate(90);
        }
    }

    /**
     * Leaves the start box unchanged, so TLD mode seeds from the box last given to initTracking.
     */
    public void enable() {
        // Armed under dataLock, as initTracking is, so the idle loop cannot park with WAIT_INIT
        // over the new WAIT_DATA.
        synchronized (dataLock) {
            setStatus(TrackingStatus.WAIT_DATA);
            active = true;
        }
    }

    /**
     * Not taken under dataLock; on its next pass the loop enters the idle branch, stops tracking
     * and parks.
     */
    public void disable() {
        setStatus(TrackingStatus.WAIT_INIT);
        active = false;
    }

    public boolean isTracking() {
        return status == TrackingStatus.TRACKING;
    }

    public boolean isWaitingData() {
        return status == TrackingStatus.WAIT_DATA;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Width and height use absolute differences, but the origin is always rect.left and rect.top;
     * rect (100,50)-(300,250) gives start (100,50) and a 200 by 200 box.
     */
    public void initTracking(boolean isFixedFocus, Rect rect) {
        // Only acts while idle, which means WAIT_INIT and not active. The notify wakes the run
        // loop from its dataLock wait in the inactive branch; arming under the same lock keeps
        // that branch from parking again with WAIT_INIT over the new WAIT_DATA.
        if (status == TrackingStatus.WAIT_INIT && !active) {
            synchronized (dataLock) {
                startX = rect.left;
                startY = rect.top;
                boxWidth = Math.abs(rect.left - rect.right);
                boxHeight = Math.abs(rect.top - rect.bottom);
                setStatus(TrackingStatus.WAIT_DATA);
                active = true;
                dataLock.notify();
            }
        }
    }

    /**
     * Wakes a frameLock wait without setting frameReady, letting the loop re-check running or
     * status.
     */
    public void signalFrame() {
        synchronized (frameLock) {
            frameLock.notify();
        }
    }

    /**
     * Maps the rect centre to a -1000..1000 range around the preview centre; on a 1920 wide
     * preview, centre x 1440 gives 480, and 2000*480/1920 = 500. With isreverse the axes swap and
     * y is negated. Integer division truncates toward zero.
     */
    public final void setFocusArea(Rect rect,boolean isreverse, boolean isFront) {
        int centerX = rect.centerX() - previewWidth / 2;
        int centerY = rect.centerY() - previewHeight / 2;
        if (isreverse) {
            PacketBuilder.sendFocusPoint(-2000 * centerY / previewHeight,2000 * centerX / previewWidth,1,isFront,false);
        } else {
            PacketBuilder.sendFocusPoint(2000 * centerX / previewWidth,2000 * centerY / previewHeight,1,isFront,false);
        }
    }

    /**
     * Besides storing the status, posts it on the EventBus and turns WORK_FINE_TRACK on only for
     * TRACKING, off for every other status.
     */
    public void setStatus(TrackingStatus status) {
        this.status = status;
        EventBus.getDefault().post(this.status);
        LogWriter.getInstance().write("","post tk status" + status);

        if (status == TrackingStatus.TRACKING) {
            WorkStateManager.getInstance().setWorkMode(WorkState.WORK_FINE_TRACK, true);
        } else {
            WorkStateManager.getInstance().setWorkMode(WorkState.WORK_FINE_TRACK, false);
        }

    }

    /**
     * Stores the array reference; null frames are ignored. It only notifies when the preview is
     * enabled and the loop has cleared frameReady, so extra frames between passes just replace
     * frameData.
     */
    public void setFrame(byte[] data) {
        if (data != null) {
            frameData = data;
            if (preview.PreviewConfig.enabled && !frameReady) {
                synchronized (frameLock) {
                    frameReady = true;
                    frameLock.notify();
                }
            }
        }
    }


    @Override
    public void run() {
        super.run();
        // Reused across frames; rect and rectInfo are the same objects in every CropInfo post.
        Quadrilateral_F64 location = new Quadrilateral_F64();
        GrayU8 grayU8 = new GrayU8(preview.PreviewConfig.defaultWidth, preview.PreviewConfig.defaultHeight);
        int x,y,w,h;
        Rect rect = new Rect();
        CropInfo rectInfo = new CropInfo(rect);

        while (running) {
            if (active) {
                // The first frame must exist before tracking starts; the loop holds dataLock while
                // waiting so arming and this check do not interleave.
                if (status == TrackingStatus.WAIT_DATA) {
                    synchronized (dataLock) {
                        while (frameData == null) {
                            try {
                                LogWriter.getInstance().write("TrackingThread", "wait data");
                                dataLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (useDetector) {
                        setStatus(TrackingStatus.TRACKING);
                    } else {
                        // Converts the preview start box to bitmap pixels; start x 300 with scaleX
                        // 3 gives x 100.
                        x = (int) (startX / scaleX);
                        y = (int) (startY / scaleY);
                        w = (int) (boxWidth / scaleX);
                        h = (int) (boxHeight / scaleY);
                        // A fresh TLD tracker is built each time the thread is armed, so no model
                        // carries over between targets.
                        tracker = FactoryTrackerObjectQuad.tld(new ConfigTrackerTld(false),GrayU8.class);
                        location.a.setTo(x,y);
                        location.b.setTo(x + w,y);
                        location.c.setTo(x + w,y + h);
                        location.d.setTo(x,y + h);

                        // The same ARGB_8888 frame layout is assumed here and in the per-frame TLD
                        // path.
                        ImplConvertBitmap.arrayToGray(frameData, Bitmap.Config.ARGB_8888,grayU8);
                        try {
                            tracker.initialize(grayU8, location);
                            setStatus(TrackingStatus.TRACKING);

                        }catch(NoClassDefFoundError err) {
                            disable();

                            ((CAPLPPreviewActivity) context).runOnUiThread(new  Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,context.getString(Attr.tracker_unavailable),Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
                // Not an else: a pass that just reached TRACKING processes the same frame
                // immediately.
                if (status == TrackingStatus.TRACKING) {
                    boolean isHorizontal = CAPOrientationManager.getInstance().isHorizontal();
                    boolean isFront = CameraManager2.getInstance().isFrontCamera();

                    if (useDetector) {
                        // The frame must hold at least the bitmap's byte count for the copy to
                        // succeed.
                        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frameData));
                        Bitmap bitmap1 = bitmap;
                        // In horizontal orientation a rotated copy is made; the bitmap actually
                        // fed to the detector is also posted on the EventBus.
                        if (isHorizontal) {
                            // rotate 90
                            bitmap1 = Bitmap.createBitmap(bitmap,0, 0,bitmap.getWidth(),bitmap.getHeight(),rotateMatrix,true);
                        }
                        EventBus.getDefault().post(bitmap1);
                        List<Detection> result = detector.detectVideoImage(bitmap1);
                        if (result != null) {
                            // Full mode posts only when exactly two faces are found, at most once
                            // per 8000 ms; it never calls setFocusArea.
                            if (TkDialog.fullMode) {
                                long currentTimeMillis = System.currentTimeMillis();
                                //两个框显示时间间隔至少8000ms
                                if (result.size() == 2 && currentTimeMillis - lastDetectTime > 8000) {
                                    RectF boundingBox1 = result.get(0).boundingBox();
                                    RectF boundingBox2 = result.get(1).boundingBox();
                                    // Undoes the 90-degree rotation while scaling: left =
                                    // top*scaleX, top = previewHeight - right*scaleY; with
                                    // previewHeight 1080, scaleY 3 and right 100, top becomes 780.
                                    if (isHorizontal) {
                                        if (isFront) {
                                            // 横屏时坐标映射 [x,y] = [y,height - x]
                                            rectPair.first.set((int) (boundingBox1.top * scaleX),(int) (previewHeight - boundingBox1.right * scaleY),(int) (boundingBox1.bottom * scaleX),(int) (previewHeight - boundingBox1.left * scaleY));
                                            rectPair.second.set((int) (boundingBox2.top * scaleX),(int) (previewHeight - boundingBox2.right * scaleY),(int) (boundingBox2.bottom * scaleX),(int) (previewHeight - boundingBox2.left * scaleY));
                                        } else {
                                            rectPair.first.set((int) (boundingBox1.top * scaleX),(int) (previewHeight - boundingBox1.right * scaleY),(int) (boundingBox1.bottom * scaleX),(int) (previewHeight - boundingBox1.left * scaleY));
                                            rectPair.second.set((int) (boundingBox2.top * scaleX),(int) (previewHeight - boundingBox2.right * scaleY),(int) (boundingBox2.bottom * scaleX),(int) (previewHeight - boundingBox2.left * scaleY));
                                        }
                                    } else {
                                        if (isFront) {
                                            rectPair.first.set((int) (boundingBox1.left * scaleX),(int) (boundingBox1.top * scaleY),(int) (boundingBox1.right * scaleX),(int) (boundingBox1.bottom * scaleY));
                                            rectPair.second.set((int) (boundingBox2.left * scaleX),(int) (boundingBox2.top * scaleY),(int) (boundingBox2.right * scaleX),(int) (boundingBox2.bottom * scaleY));
                                        } else {
                                            rectPair.first.set((int) (boundingBox1.left * scaleX),(int) (boundingBox1.top * scaleY),(int) (boundingBox1.right * scaleX),(int) (boundingBox1.bottom * scaleY));
                                            rectPair.second.set((int) (boundingBox2.left * scaleX),(int) (boundingBox2.top * scaleY),(int) (boundingBox2.right * scaleX),(int) (boundingBox2.bottom * scaleY));
                                        }
                                    }
                                    EventBus.getDefault().post(rectPair);
                                    lastDetectTime = currentTimeMillis;
                                }
                            } else {
                                // Single-target mode: posts a CropInfo every frame, either the
                                // chosen face or the default box.
                                if (!result.isEmpty()) {
                                    RectF boundingBox;
                                    if (result.size() == 1) {
                                        boundingBox = result.get(0).boundingBox();
                                    } else {
                                        // 选择与上一个框重叠度最高的框
                                        float maxRate = 0;
                                        int index = 0;
                                        for (int i = 0; i < result.size(); i++) {
                                            RectF boundingBox1 = result.get(i).boundingBox();
                                            float rate = GeometryUtil.iou(lastRect,boundingBox1);
                                            if (rate > maxRate) {
                                                maxRate = rate;
                                                index = i;
                                            }
                                        }
                                        boundingBox = result.get(index).boundingBox();
                                    }
                                    // Becomes the reference for the next frame's overlap choice,
                                    // still in detector coordinates.
                                    lastRect = boundingBox;
                                    // This loop posts index 1 with a found target, 3 with
                                    // defaultRect when no face is seen, and 2 with defaultRect
                                    // when the TLD tracker is lost.
                                    rectInfo.index = 1;
                                    if (isHorizontal) {
                                        // 横屏时坐标映射 [x,y] = [y,height - x]
                                        if (isFront) {
                                            rect.set((int) (boundingBox.top * scaleX),(int) (previewHeight - boundingBox.right * scaleY),(int) (boundingBox.bottom * scaleX),(int) (previewHeight - boundingBox.left * scaleY));
                                        } else {
                                            rect.set((int) (boundingBox.top * scaleX),(int) (previewHeight - boundingBox.right * scaleY),(int) (boundingBox.bottom * scaleX),(int) (previewHeight - boundingBox.left * scaleY));
                                        }
                                    } else {
                                        if (isFront) {
                                            rect.set((int) (boundingBox.left * scaleX),(int) (boundingBox.top * scaleY),(int) (boundingBox.right * scaleX),(int) (boundingBox.bottom * scaleY));
                                        } else {
                                            rect.set((int) (boundingBox.left * scaleX),(int) (boundingBox.top * scaleY),(int) (boundingBox.right * scaleX),(int) (boundingBox.bottom * scaleY));
                                        }
                                    }
                                    // bounds points at rect itself, so the inset below is included
                                    // in the posted bounds.
                                    rectInfo.bounds = rect;
                                    // A negative inset grows the box by margin above and below,
                                    // leaving its width unchanged.
                                    rect.inset(0,-margin);
                                    setFocusArea(rect,isHorizontal,isFront);

                                } else {
                                    rectInfo.index = 3;
                                    rectInfo.bounds = defaultRect;
                                }
                                EventBus.getDefault().post(rectInfo);
                            }
                        }
                    } else {
                        // The tracker updates location in bitmap pixels; the preview rect takes
                        // corner a for left and top, b for right and c for bottom.
                        ImplConvertBitmap.arrayToGray(frameData, Bitmap.Config.ARGB_8888,grayU8);
                        boolean isFound = tracker.process(grayU8, location);
                        rect.set((int) (location.a.x * scaleX), (int) (location.a.y * scaleY),(int) (location.b.x * scaleX),(int) (location.c.y * scaleY));
                        // Misses post nothing until more than 10 occur in a row; the 11th posts
                        // defaultRect with index 2 and stops tracking.
                        if (!isFound) {
                            lostFrames++;
                            if (lostFrames > 10) {
                                lostFrames = 0;
                                rectInfo.index = 2;
                                rectInfo.bounds = defaultRect;
                                EventBus.getDefault().post(rectInfo);
                                AppUtils.getInstance().stopTracking();
                            }

                        } else {
                            lostFrames = 0;
                            rectInfo.index = 1;
                            rectInfo.bounds = rect;
                            setFocusArea(rect,isHorizontal,isFront);
                            EventBus.getDefault().post(rectInfo);
                        }
                    }
                }
                // Waits for setFrame or signalFrame before the next pass; running is checked again
                // inside the lock to avoid parking after a stop.
                if (preview.PreviewConfig.enabled && running) {
                    synchronized (frameLock) {
                        try {
                            frameReady = false;
                            if (running){
                                frameLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Called on every entry to the idle branch; active is re-checked under dataLock so
                // an arming that slipped in is not overwritten with WAIT_INIT.
                AppUtils.getInstance().stopTracking();
                synchronized (dataLock) {
                    try {
                        if (active) {
                            continue;
                        }
                        setStatus(TrackingStatus.WAIT_INIT);
                        Log.e("TrackingThread", "run: ");
                        LogWriter.getInstance().write("TrackingThread", "data null, will wait. status:" + status);
                        dataLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached only after running is cleared, marking the thread as finished.
        setStatus(TrackingStatus.NONE);
    }

    /**
     * WAIT_INIT is idle, WAIT_DATA is armed awaiting a frame, TRACKING is processing frames, NONE
     * is before start or after exit.
     */
    public enum TrackingStatus {
        WAIT_INIT,
        WAIT_DATA,
        TRACKING,
        NONE
    }
}
