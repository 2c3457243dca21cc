package cap.phone.preview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.nio.ByteBuffer;

import app.focus.FocusController;
import app.render.FrameCallback;
import app.render3.CaptureRenderer;
import app.res.DimenRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;
import app.scene.Scene;
import base.BaseActivity;
import beauty.BeautifyEvent;
import cap.device.common.view.set.view.CAPStageViewCompat;
import cap.phone.orientation.CAPOrientationManager;
import cap.phone.set.list.CAPLPCameraSetListView;
import cap.phone.set.list.CAPLPGimbalSetListView;
import cap.tracking.view.TkDialog;
import com.dy.capture.camera.CameraView;
import com.dy.capture.view.TargetRectView;
import preview.RegionState;
import render.filter.SceneFilter;

/**
 * The second camera UI: the camera preview with the camera settings list on the left and the
 * gimbal settings list on the right. Each list opens its pages over itself; back closes them.
 * Face beautify puts its scene filter on the preview. The tracking control opens the tracking
 * mode dialog; the focus controller takes the tracking requests of this screen and the frames the
 * preview reads back. A target choice shows the box view, whose dragged box starts the target
 * tracker.
 */
public class CAPLPPreviewActivity extends BaseActivity {
    public CameraView cameraView;
    public CAPStageViewCompat cameraStage;
    public CAPStageViewCompat gimbalStage;
    public FocusController focusController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreviewConfig.getInstance().activity = this;
        setContentView(LayoutIds.activityPreview);
        cameraView = findViewById(ResourceIds.previewCamera);
        cameraStage = findViewById(ResourceIds.cameraStage);
        gimbalStage = findViewById(ResourceIds.gimbalStage);
        cameraView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                PreviewArea.width = PreviewConfig.previewWidth = right - left;
                PreviewArea.height = PreviewConfig.previewHeight = bottom - top;
            }
        });
        // The lists and the pages they open are a panel wide and the screen high; a page turned to
        // portrait is as wide as the screen is high.
        int width = getResources().getDimensionPixelSize(DimenRes.settingPanelWidth);
        int height = getResources().getDisplayMetrics().heightPixels;
        PreviewConfig.width = height;
        ((CAPLPCameraSetListView) findViewById(ResourceIds.cameraSetList)).setSize(width, height);
        ((CAPLPGimbalSetListView) findViewById(ResourceIds.gimbalSetList)).setSize(width, height);
        EventBus.getDefault().register(this);
        focusController = new FocusController(this);
        cameraView.setFilterCallBack(new FrameCallback() {
            // Reused on every frame, as the pixel renderer reuses its buffer.
            final Bitmap small = Bitmap.createBitmap(preview.PreviewConfig.defaultWidth, preview.PreviewConfig.defaultHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(small);
            final Rect whole = new Rect(0, 0, small.getWidth(), small.getHeight());
            final ByteBuffer pixels = ByteBuffer.allocate(small.getByteCount());
            Bitmap frame;

            {
                canvas.scale(1, -1, small.getWidth() / 2f, small.getHeight() / 2f);
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onVideoSaved(File file, Uri uri) {
            }

            @Override
            public void onFrame(byte[] data) {
                // The tracker reads frames of the pixel renderer's size, top row first; the
                // preview reads back its own size, bottom row first.
                if (frame == null || frame.getWidth() != CaptureRenderer.frameWidth || frame.getHeight() != CaptureRenderer.frameHeight) {
                    frame = Bitmap.createBitmap(CaptureRenderer.frameWidth, CaptureRenderer.frameHeight, Bitmap.Config.ARGB_8888);
                }
                frame.copyPixelsFromBuffer(ByteBuffer.wrap(data));
                canvas.drawBitmap(frame, null, whole, null);
                pixels.rewind();
                small.copyPixelsToBuffer(pixels);
                focusController.onFrame(pixels.array());
            }

            @Override
            public void onPictureTaken(Bitmap bitmap) {
            }
        });
        ((TargetRectView) findViewById(ViewIds.targetRect)).setListener(new TargetRectView.TargetListener() {
            @Override
            public void onRectSelected(Rect rect) {
                // The box is in preview pixels, as the tracker takes its start box; the view
                // empties its rect after this call.
                RegionState state = new RegionState();
                state.bounds = new Rect(rect);
                EventBus.getDefault().post(state);
            }

            @Override
            public void onTouchDown() {
            }

            @Override
            public void onConfirm() {
            }
        });
        findViewById(ResourceIds.trackStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TkDialog().show(getFragmentManager(), "");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        CAPOrientationManager.getInstance().start(this);
        if (getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName())
                == PackageManager.PERMISSION_GRANTED) {
            cameraView.start();
        }
    }

    @Override
    public void onPause() {
        cameraView.stop();
        CAPOrientationManager.getInstance().stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(focusController);
        cameraView.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!cameraStage.back() && !gimbalStage.back()) {
            super.onBackPressed();
        }
    }

    /**
     * Beautify on shows the preview through a scene filter set to the chosen mode; off shows the
     * camera image unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BeautifyEvent event) {
        if (event.isEnabled()) {
            SceneFilter filter = new SceneFilter();
            filter.applyMode(event.getMode());
            cameraView.setFilter(new Scene(filter));
        } else {
            cameraView.setFilter(new Scene());
        }
    }
}
