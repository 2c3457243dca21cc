/*
 * Drives on-screen subject tracking. Shortcut events start a pixel renderer whose read-back frames
 * flow through onFrame to a TrackingThread. Rect events carry target bounds in a ±1000 space; each
 * is mapped into preview pixels, posted as a CropInfo, and sent to the device as a joystick
 * command whose axes depend on camera facing and screen rotation. RegionState events start object
 * tracking on a chosen region, but only in the fine work modes. The renderer and tracking thread
 * are shared fields: startTrackingThread must create the renderer before startTracking uses it,
 * and the quit shortcut and stopTracking wind them down.
 */
package app.focus;

import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;

import cap.phone.orientation.CAPOrientationManager;
import cap.phone.preview.CAPLPPreviewActivity;
import cap.phone.preview.PreviewArea;
import cap.phone.widget.CAPLPUISwitcher;
import cap.phone.timelapse.TimeLapseManager;

import app.bravilin.ViewAction;
import app.util.ConfigChangedEvent;

import app.render.OutputListener;
import app.render2.PixelRenderer;
import app.render2.RenderManager;

import app.settings.DeviceState;
import app.settings.PacketBuilder;

import device.SupportedModesEvent;

import bus.EventBusHelper;

import message.MessageUtils;

import app.res.Attr;

import camera.CameraManager2;

import preview.CropInfo;
import preview.PreviewConfig;
import preview.RegionState;

import event.ShortcutEvent;

import shortcut.ShortcutButton;

import ui.UiState;

import workmode.WorkState;
import workmode.WorkStateManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FocusController implements OutputListener {

    final String storagePath = Environment.getExternalStorageDirectory().getPath();
    private Context context;

    // auto tracking
    private TrackingThread trackingThread;
    /**
     * Latest frame from the renderer; every onFrame call overwrites it, even with null.
     */
    private byte[] lastData;

    /**
     * Created by startTrackingThread; stopTracking interrupts it and sets it back to null.
     */
    private PixelRenderer renderer;

    public FocusController(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
    }
    public void registerEvents() {
        EventBusHelper.register(this);
    }
    /**
     * 目標追蹤
     * @param data RGBA pixels read back from the renderer
     */
    @Override
    public void onFrame(byte[] data) {
        lastData = data;

        // A thread blocked waiting for data gets the frame and a notify under dataLock, which
        // wakes it. A thread already tracking only has its frame swapped, under the same lock as
        // the notify path. In any other state, or with no thread yet, the frame is not passed on.
        if(data != null && trackingThread != null) {
            if(trackingThread.isWaitingData()) {
                synchronized (trackingThread.dataLock) {
                    trackingThread.setFrame(data);
                    trackingThread.dataLock.notify();
                }
            }
            else if(trackingThread.isTracking()){
                synchronized (trackingThread.dataLock) {
                    trackingThread.setFrame(data);
                }
            }
        }
    }

    /**
     * 取消追蹤時，
     */
    public void stopTracking() {
        // Does nothing unless a renderer exists. Pausing comes first, then signalFrame under
        // dataLock wakes a thread that may be blocked on a frame, and only after that is the
        // renderer interrupted.
        if(renderer != null) {
            pauseTracking();
            if(trackingThread != null){
                synchronized (trackingThread.dataLock) {
                    trackingThread.signalFrame();
                }
            }
            renderer.interrupt();
            renderer = null;
        }
    }

    /**
     * region box spawn
     */
    public void startTracking(RegionState state) {
        // A visible region returns at once, so initTracking below is only ever reached with false.
        // The renderer must already exist from startTrackingThread, since it is used here without
        // a null check.
        if (state.visible) return;
        // The first region creates the non-AI thread (third argument false) and starts its loop.
        if(trackingThread == null) {
            trackingThread = new TrackingThread("TRACKING THREAD", context, false);
            trackingThread.setRunning(true);
            trackingThread.start();
        }

        renderer.setCaptureEnabled(true);

        trackingThread.disable();
        trackingThread.initTracking(state.visible, state.bounds);
    }

    public void startTrackingThread(boolean ai) {
        // Any earlier pixel renderer is interrupted before a new one, with this controller as
        // listener, replaces it.
        if (renderer != null) renderer.interrupt();
        renderer = RenderManager.getInstance().createPixelRenderer(
                PreviewConfig.defaultWidth, PreviewConfig.defaultHeight, this
        );

        // AI tracking
        if(ai) {
            // AI mode creates the thread with the third argument true; an existing thread is
            // reused whatever flag it was built with.
            if(trackingThread == null) {
                trackingThread = new TrackingThread("TRACKING THREAD", context, true);
                trackingThread.setRunning(true);
                trackingThread.start();
            }
            renderer.setCaptureEnabled(true);
            // 開始 loop (again after a quit, which disables the thread)
            trackingThread.enable();
        }
        // object tracking
        else {
            // startTracking creates the thread when the first region arrives.
            renderer.setCaptureEnabled(true);
            if (trackingThread != null) trackingThread.disable();
        }

    }

    public void pauseTracking() {
        // Only a thread that reports it is tracking is told to stop running; otherwise nothing
        // changes.
        if(trackingThread != null && trackingThread.isTracking()) {
            trackingThread.setRunning(false);
        }
    }

    /**
     * 追蹤用
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(Rect bounds) {

        // Adding 1000 and scaling by size/2000 maps the -1000..1000 space onto preview pixels.
        // With PreviewArea.width 1080, left -500 gives 500*1080/2000 = 270, and 0 maps to the
        // centre, 540.
        Rect mRect = new Rect();
        if(bounds.width() > 0) {
            // The front camera is mirrored horizontally: x becomes width minus the mapped value,
            // with left and right swapped so the rect stays ordered. With width 1080, right -500
            // becomes a left of 1080 - 270 = 810.
            if (CameraManager2.getInstance().isFrontCamera()) { // 前鏡頭
                mRect.set(
                        (PreviewArea.width - (bounds.right + 1000) * PreviewArea.width / 2000),
                        (bounds.top + 1000) * PreviewArea.height / 2000,
                        PreviewArea.width - (bounds.left + 1000) * PreviewArea.width / 2000,
                        (bounds.bottom + 1000) * PreviewArea.height / 2000
                );
            } else {
                mRect.set(
                        (bounds.left + 1000) * PreviewArea.width / 2000,
                        (bounds.top + 1000) * PreviewArea.height / 2000,
                        (bounds.right + 1000) * PreviewArea.width / 2000,
                        (bounds.bottom + 1000) * PreviewArea.height / 2000
                );
            }
        }
        else {
            // Zero or negative width posts an empty rect instead.
            mRect.setEmpty();
        }

        CropInfo cropInfo = new CropInfo(mRect);
        cropInfo.index = 1;
        EventBus.getDefault().post(cropInfo);

        boolean isFront = (CameraManager2.getInstance().isFrontCamera());

        // Rotated, the negated y centre goes first and the back camera keeps x positive. Upright,
        // x goes first and is negated only for the front camera. Example, upright with centre
        // (200, -100): back sends (200, -100), front sends (-200, -100).
        if (CAPOrientationManager.getInstance().isRotated()) {
            if (bounds.width() > 0) {
                if (isFront) { // front
                    PacketBuilder.sendJoystick(-bounds.centerY(), -bounds.centerX(), 1, true, false);
                } else { // back
                    PacketBuilder.sendJoystick(-bounds.centerY(), bounds.centerX(), 1, false, false);
                }
            } else {
                // With no target, the command with third argument 4 is sent only while the device
                // is not ready.
                if (DeviceState.instance.ready) return;
                PacketBuilder.sendJoystick(bounds.centerX(), bounds.centerY(), 4, isFront, false);
            }
        } else {
            if (bounds.width() > 0) {
                if (isFront) { // front
                    PacketBuilder.sendJoystick(-bounds.centerX(), bounds.centerY(), 1, true, false);
                } else { // back
                    PacketBuilder.sendJoystick(bounds.centerX(), bounds.centerY(), 1, false, false);
                }
            } else {

                if (DeviceState.instance.ready) return;

                PacketBuilder.sendJoystick(bounds.centerX(), bounds.centerY(), 4, isFront, false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(final RegionState state) {
        // Tracking starts only in WORK_FINE_NORMAL, WORK_FINE_TRACK, or WORK_FINE_TIME_LAPSE while
        // a time lapse is running; any other mode shows the unsupported-mode message.
        WorkState mode = WorkStateManager.getInstance().getState();
        if(mode == WorkState.WORK_FINE_NORMAL || mode == WorkState.WORK_FINE_TRACK ||
                (mode == WorkState.WORK_FINE_TIME_LAPSE && TimeLapseManager.getInstance().isRunning())) {
            startTracking(state);
        }
        else MessageUtils.showMessage(Attr.modeUnsupported);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigChangedEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ShortcutEvent shortcutEvent) {
        switch (shortcutEvent.button) {
            // Both tracking buttons share this path: preview read-back on, UI marked as tracking,
            // then a fresh renderer, with AI tracking chosen only for the face button.
            case BTN_TK_FACE:
            case BTN_TK_TARGET:
                // The preview reads its frames back to onFrame while tracking.
                ((CAPLPPreviewActivity) context).cameraView.setPreviewEnabled(true);
                CAPLPUISwitcher.state = UiState.TRACKING;
                // The target box view shows for a target choice only; the user drags the target.
                EventBus.getDefault().post(shortcutEvent.button == ShortcutButton.BTN_TK_TARGET ? ViewAction.START_TRACKING : ViewAction.STOP_TRACKING);
                startTrackingThread(shortcutEvent.button == ShortcutButton.BTN_TK_FACE);
                break;
            // Quit clears the UI state, hides the box and turns preview read-back off. Capture is
            // turned off only when a tracking thread exists, and the renderer is not interrupted
            // here; stopTracking does that.
            case BTN_TK_QUIT:
                CAPLPUISwitcher.state = null;
                EventBus.getDefault().post(ViewAction.STOP_TRACKING);
                ((CAPLPPreviewActivity) context).cameraView.setPreviewEnabled(false);
                if(trackingThread != null) {
                    trackingThread.disable();

                    //disable to take pixel
                    renderer.setCaptureEnabled(false);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(SupportedModesEvent eventSupportedWorkingModesReg) {

    }
}
