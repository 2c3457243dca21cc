/*
 * Coordinates a CameraView with the capture screen's views and turns three kinds of input into
 * camera work: taps, gimbal command bytes and view actions arriving over EventBus, and camera
 * callbacks. These become photos, recordings, zoom or focus changes and mode switches. init must
 * run before bindViews, because bindViews reads the stored activity and application context. init
 * wires the camera callbacks and registers with EventBus; release unregisters and drops the
 * activity. The current CaptureMode decides what the shutter does: a photo with an optional
 * countdown, a plain or segmented recording, a time-lapse, a panorama run that collects frames and
 * stitches them on a background thread, or a template that records after a countdown. Shared
 * fields such as lastActionTime, panoFiles, capturedUris, videoPending and controlLocked link the
 * event handlers, the shutter paths and the background jobs.
 */
package app.camera;

import app.capture.ui.BaseCameraActivity;
import app.capture.ui.CountdownView;
import app.capture.ui.SoundPlayer;
import app.command.CameraAction;
import app.command.CommandMessage;
import app.common.CommonStrings;
import state.ConnectionState;
import app.config.CaptureSettings;
import app.dialog.GimbalModeDialog;
import app.dialog.GuideOverlay;
import app.dialog.MessageDialogFragment;
import app.dialog.PhotoFragment;
import app.dialog.VideoPreviewDialog;
import app.display.AspectRatio;
import app.display.Size2;
import app.effect.ScaleEffect;
import app.effect.ToggleEffect;
import render.CameraFilters;
import app.conn.ConnectManager;
import prefs.PrefStore;
import app.bravilin.ImageSource;
import app.bravilin.TrackingCommand;
import app.bravilin.ViewAction;
import app.render.FrameCallback;
import res.DrawableRes;
import app.res.LabelRes;
import app.res.RawRes;
import res.StringIds;
import app.res.ViewIds;
import app.density.DensityUtils;
import app.settings.CommandType;
import app.settings.DeviceState;
import app.settings.PacketBuilder;
import app.util.BackgroundExecutor;
import app.util.BurstProgressEvent;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.LocationUtils;
import app.util.MediaStoreHelper;
import app.util.PanoType;
import app.util.VideoUtils;

import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cap.publics.widget.GridLineView;
import cap.publics.widget.PanoLineView;

import com.pelroria.publics.utils.exif.ExifTag;
import com.pelroria.publics.utils.exif.ExifTags;
import com.pelroria.publics.utils.exif.ExifWriter;
import com.dy.capture.activity.CameraControlActivity;
import com.dy.capture.camera.CameraView;
import com.dy.capture.view.LeftSettingsView;
import com.dy.capture.view.PingContainerView;
import com.dy.capture.view.PingTouchView;
import com.dy.capture.view.RatioFrameLayout;
import com.dy.capture.view.RightCameraControlView;
import com.dy.capture.view.SettingsView;
import com.dy.capture.view.SettingsView3A;
import com.dy.capture.view.TargetRectView;
import com.dy.capture.view.TemplateModeView;
import com.dy.capture.view.ZoomSeekbar;
import com.dy.capture.view.timelapse.TimeLapseView;
import com.lerp.pano.ImagesStitch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CameraController {

    /**
     * Holds the dialog most recently opened by showTemplateDialog, and is null until the first one
     * opens. While it is added, CONTROL_DATA commands are dropped without effect.
     */
    public GimbalModeDialog templateDialog;

    /**
     * Recording length in minutes handed to cameraView.capture. It is static, so every instance
     * shares it. Ordinary recordings and gimbal moves reset it to -1. The time-lapse shutter path
     * refuses to start unless it is above 0. The template countdown can also set it from a story
     * step.
     */
    public static float timelapseMinutes = -1;

    /**
     * Debounced against the shared lastActionTime: a call within 2000 ms of the last accepted
     * action is ignored without any notice.
     */
    public void switchCamera() {
        long currentTime = System.currentTimeMillis();
        if (Math.abs(currentTime - this.lastActionTime) < 2000) {
            return;
        }
        // Calls under 2000 ms have already returned, so this branch only catches template mode
        // between 2000 and 3999 ms. Example: 3000 ms after the last action, template mode posts a
        // not-supported notice and does not switch, while video mode switches.
        if (this.mode == CaptureMode.MODE_TEMPLATE && Math.abs(currentTime - this.lastActionTime) < 4000) {
            EventBus.getDefault().post(new BurstProgressEvent(this.activity.getString(StringIds.notSupported)));
            return;
        }
        this.cameraView.switchCamera();
        // The Handler binds to the calling thread's looper. The icon and settings refresh
        // therefore runs 500 ms after the switch call has returned, not inside it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(ViewAction.REFRESH_RESOLUTION_ICON);
                CameraController.this.refreshSettings();
            }
        }, 500L);
        // The timestamp is stored only when a switch was actually requested, so refused calls do
        // not restart the debounce window.
        this.lastActionTime = currentTime;
    }

    /**
     * The same flash value is sent to the camera and mirrored as the icon on pingContainer, which
     * keeps the two in step.
     */
    public void setFlashMode(int flashMode) {
        this.cameraView.setFlash(flashMode);
        this.pingContainer.setModeIcon(flashMode);
    }

    /**
     * The constant order does not drive the mode list; setMode maps list positions to constants
     * explicitly, and that mapping changes with slow-motion support.
     */
    public enum CaptureMode {
        MODE_PANO,
        MODE_PHOTO,
        MODE_VIDEO,
        MODE_SLOW,
        MODE_HITCHCOCK,
        MODE_TIMELAPSE,
        MODE_TEMPLATE
    }

    public PanoLineView panoLine;
    public RightCameraControlView rightControl;
    public PingTouchView pingTouch;
    public LeftSettingsView leftSettings;

    public RatioFrameLayout ratioLayout;
    public TextView switchLabel;

    public Context appContext;

    /**
     * The index is persisted first. setMode rebuilds this filter from the stored preference
     * whenever it leaves Hitchcock mode, so the choice survives mode changes.
     */
    public void setFilter(int filter) {
        CameraPrefs.setBeautyFilter(this.appContext, filter);
        this.cameraView.setFilter(CameraFilters.createFilter(filter, this.activity));
    }

    /**
     * When absolute is false, value multiplies the current zoom: a current zoom of 2.0 and a value
     * of 1.5 request 3.0. The bar then uses the zoom the camera reports after setting, not the
     * requested one. Progress is (zoom - min) / (sZoomLevel - min): with min 0.5, sZoomLevel 10
     * and zoom 3, it is 2.5 / 9.5, about 0.26.
     */
    public void applyZoom(boolean absolute, float value) {
        float zoomValue = !absolute ? value * this.cameraView.getZoom() : value;
        this.cameraView.setZoom(zoomValue);
        float zoom = this.cameraView.getZoom();
        float calculateProgress = (zoom - getMinZoom()) / (com.dy.capture.camera.CameraController.sZoomLevel - getMinZoom());
        // Any zoom below 1.0 is labelled with the wide-angle string instead of a number.
        String text = zoom < 1.0f ? this.appContext.getString(StringIds.wideAngle) : String.format("", Float.valueOf(zoom));
        this.pingTouch.showZoomBar(text, calculateProgress, true);
    }

    public PhotoFragment stitchDialog;
    /**
     * Paths of the panorama frames saved so far, in capture order. The ImageSource handler appends
     * to it, and clearPanoCapture deletes the files it lists.
     */
    public List<String> panoFiles = new ArrayList<>();

    /**
     * Number of frames the gimbal announced for the current panorama. Reaching it starts the
     * stitch.
     */
    public int panoCount;
    public boolean hasGuide = false;
    /**
     * True from the delayed start in startPanoCountdown until clearPanoCapture or the end of a
     * stitch. While true, frame callbacks save to private files instead of the media store.
     */
    public boolean panoActive = false;
    public boolean panoLocked;
    /**
     * Set on the executor thread for the length of ImagesStitch.stitchImages. While it is set,
     * onShutter ignores pano presses and isBusy reports true.
     */
    public boolean stitching = false;

    /**
     * Records whether the hand fragment was already shown once. Later entries into Hitchcock mode
     * start tracking directly instead of showing it again.
     */
    public boolean templateShown = false;

    /**
     * Ends a panorama run. It deletes each saved frame that still exists and rescans it so the
     * media index drops it. It then empties the list, clears panoActive, cancels a running
     * countdown with the wheel re-enabled, and hides the frame counter. The STOP_PANO post
     * recenters focus through the ViewAction handler. It is called after every stitch, whether it
     * succeeded or not, on a second pano shutter press, and from onResetTip.
     */
    public void clearPanoCapture() {
        for (String s : this.panoFiles) {
            File file = new File(s);
            if (file.exists()) {
                file.delete();
                FileUtils.scanMediaFile(this.activity, file);
            }
        }
        this.panoFiles.clear();
        this.panoActive = false;
        if (isWheelActive()) {
            this.wheelHelper.hide();
            this.rightControl.setEnableWheel(true);
        }
        this.lowerLabel.setVisibility(View.GONE);
        EventBus.getDefault().post(ViewAction.STOP_PANO);
    }

    /**
     * The flag is stored as wheelEnabled, which setMode and the START_RECORD handler read later.
     * Enabled sets the filter strength to 0; disabled sets it to 1.8, the same pair setMode
     * applies on entering Hitchcock mode.
     */
    public void setFilterEnabled(boolean enabled) {
        this.wheelEnabled = enabled;
        if (enabled) {
            CameraFilters.getInstance().setStrength(0.0f);
            this.switchLabel.setText(this.appContext.getString(StringIds.hitchcockFilterOn));
            return;
        }
        CameraFilters.getInstance().setStrength(1.8f);
        this.switchLabel.setText(this.appContext.getString(StringIds.hitchcockFilterOff));
    }

    /**
     * Last orientation passed to setOrientation. The labels are rotated by orientation minus 90,
     * so this default of 90 means no rotation.
     */
    public int rotationDegrees = 90;

    /**
     * The static useLensZoom, which follows the device's zoomMode, selects one of two bars. The
     * lens-zoom bar uses the same formula as applyZoom without changing the zoom.
     */
    public final void updateZoomIndicator() {
        if (useLensZoom) {
            float zoom = this.cameraView.getZoom();
            float progress = (zoom - getMinZoom()) / (com.dy.capture.camera.CameraController.sZoomLevel - getMinZoom());
            String string = zoom < 1.0f ? this.appContext.getString(StringIds.wideAngle) : String.format("", Float.valueOf(zoom));
            this.pingTouch.showZoomBar(string, progress, false);
        } else {
            // In focus-distance mode, the bar is left untouched when the camera reports no minimum
            // lens distance.
            Float minLensDistance = getMinLensDistance();
            if (minLensDistance == null) {
                return;
            }
            float lensDistance = this.cameraView.getLensDistance();
            // Progress is 1 - d / (min - 0.05): with min 10.05 and distance 5 it is 0.5. The label
            // shows min + 0.05 - d, so the smallest distance of 0.05 displays min.
            float progress = 1.0f - lensDistance / (minLensDistance - 0.05f);
            this.pingTouch.showZoomBar(String.format("", Float.valueOf(getMinLensDistance().floatValue() + 0.05f - lensDistance)), progress, false);
        }
    }

    /**
     * Root of the bound layout. It anchors the pano guide overlay and the delayed videoPending
     * reset.
     */
    public View rootView;

    public boolean autoEnabled = true;

    /**
     * setupTemplate reads this table by fixed index, 0 to 13, so reordering entries changes which
     * raw resource and audio file a template gets. Index 11 repeats the resources of index 4.
     */
    public static Pair<Integer, String>[] modeTemplates = new Pair[]{new Pair(RawRes.templateFashion, "shishang.aac"), new Pair(
                                                                              RawRes.templateSilent, ""), new Pair(RawRes.templateCar, "qiche.aac"), new Pair(RawRes.templateRomantic, "langman.aac"),
                                                                          new Pair(RawRes.templateDynamic, "donggan.aac"), new Pair(RawRes.templateQuiet, "anjing.aac"), new Pair(RawRes.templateJazz,
                                                                                  "jueshi.aac"), new Pair(RawRes.templateDream, "daomeng.aac"), new Pair(RawRes.templatePark, "gongyuan.aac"),
                                                                          new Pair(RawRes.templateMuted, ""), new Pair(RawRes.templateDynamicTwo, "donggan2.aac"), new Pair(RawRes.templateDynamic,
                                                                                  "donggan.aac"), new Pair(RawRes.templateJazzTwo, "jueshi.aac"), new Pair(RawRes.templateJazzThree, "jueshi.aac")};

    /**
     * Set when a gimbal command arrives in video mode and cleared 4000 ms later. While it is true,
     * further gimbal commands are refused as busy and a template countdown cannot start.
     */
    public boolean videoPending = false;

    /**
     * EventBus delivers these on the main thread, so the view calls inside need no thread switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommandMessage commandMessage) {
        switch (commandMessage.action) {
        case PANAORAMA:
            // Byte 6 of the payload becomes the expected frame count. When byte 5 is 1 and frames
            // are already saved, those files are deleted first, so the new run starts with an
            // empty list.
            byte[] payload = (byte[]) commandMessage.payload;
            this.panoCount = payload[6];
            if (payload[5] == 1 && this.panoFiles.size() != 0) {
                for (String next : this.panoFiles) {
                    File file = new File(next);
                    if (file.exists()) {
                        file.delete();
                        FileUtils.scanMediaFile(this.activity, file);
                    }
                }
                this.panoFiles.clear();
            }
            // With a count of 3 and the set not yet complete, the frame is taken after a 5-second
            // countdown; the countdown listener takes the picture when it finishes. Any other
            // count shoots at once, because a true first argument makes handleShutter skip its
            // countdown.
            if (this.panoCount == 3 && this.panoFiles.size() < this.panoCount) {
                this.wheelHelper.setSeconds(5);
                this.wheelHelper.start();
                this.rightControl.setEnableWheel(false);
                break;
            } else {
                handleShutter(true, false);
                break;
            }
        case SWITCH_CAMERA:
            // Switching is ignored during a panorama run or a recording.
            if (!this.panoActive && !isRecording()) {
                switchCamera();
            }
            break;
        case MOTION_LAPSE:
            // Starts a time-lapse recording with whatever timelapseMinutes currently holds.
            startRecording(true);
            break;
        case TEMPLATE_ACTIONED:
            long currentTime = System.currentTimeMillis();
            // Toggles recording, debounced at 1000 ms. Starting sets controlLocked, which blocks
            // onShutter and the remote click codes until this same path cancels the recording and
            // clears it.
            if (Math.abs(currentTime - this.lastActionTime) >= 1000) {
                this.lastActionTime = currentTime;
                if (isRecording()) {
                    cancelRecording();
                    this.controlLocked = false;
                    break;
                } else {
                    this.controlLocked = true;
                    startRecording(false);
                    break;
                }
            }
            break;
        case CONTROL_DATA:
            // Remote control bytes are handled only while the template dialog is closed; otherwise
            // the command reaches the final return and is dropped.
            if (this.templateDialog == null || !this.templateDialog.isAdded()) {
                byte[] payloadData = (byte[]) commandMessage.payload;
                int speedSetting = CameraPrefs.getControlTime(this.appContext);
                // A speed preference of 0 gives 50 and 1 gives 90; any other value gives 150. The
                // result is the last segment of every gimbal frame sent below.
                byte speedByte = (byte) ((speedSetting == 0 ? 50 : (speedSetting == 1 ? 90 : 150)));
                byte commandByte = payloadData[2];
                // gimbal moves are refused while tracking, in pano or in hitchcock mode
                if ((commandByte == -80 || commandByte == -79 || commandByte == -77 || commandByte == -78)) {
                    if (CaptureController.getInstance().isTrackingActive() || CaptureController.getInstance().isHandActive() || this.mode == CaptureMode.MODE_PANO || this.mode == CaptureMode.MODE_HITCHCOCK) {
                        EventBus.getDefault().post(new BurstProgressEvent(this.appContext.getString(StringIds.notSupported)));
                        return;
                    }
                }
                // Bytes compare as signed, so -76 to -71 and every non-negative code pass this
                // gate, while -110 to -108 and -80 to -77 skip it. Passing codes are refused while
                // busy, tracking and hand control are stopped, and most modes reset the wheel.
                // Template mode refuses the command outright.
                if (payloadData[2] >= -76) {
                    if (this.videoPending || this.controlLocked || isRecording()) {
                        EventBus.getDefault().post(new BurstProgressEvent(this.appContext.getString(StringIds.deviceBusy)));
                        return;
                    }
                    // Tracking or hand control is stopped before the gimbal is moved, so the two
                    // never drive it at once.
                    if (CaptureController.getInstance().isTrackingActive() || CaptureController.getInstance().isHandActive()) {
                        CaptureController.getInstance().stopAll();
                    }
                    if (this.mode == CaptureMode.MODE_PANO) {
                        if (this.panoActive) {
                            EventBus.getDefault().post(new BurstProgressEvent(this.appContext.getString(StringIds.notSupported)));
                            return;
                        } else {
                            this.rightControl.resetWheel();
                        }
                    } else if (this.mode == CaptureMode.MODE_PHOTO) {
                        this.rightControl.resetWheel();
                    } else if (this.mode == CaptureMode.MODE_SLOW) {
                        this.rightControl.resetWheel();
                    } else if (this.mode == CaptureMode.MODE_HITCHCOCK) {
                        // Hitchcock mode also closes the hand fragment before moving.
                        CaptureFragments.dismissHand();
                        this.rightControl.resetWheel();
                    } else if (this.mode == CaptureMode.MODE_TIMELAPSE) {
                        this.rightControl.resetWheel();
                    } else if (this.mode == CaptureMode.MODE_TEMPLATE) {
                        EventBus.getDefault().post(new BurstProgressEvent(this.appContext.getString(StringIds.notSupported)));
                        return;
                    }
                    // A pending shutter countdown is cancelled so it cannot fire while the gimbal
                    // moves.
                    if (isWheelActive()) {
                        this.wheelHelper.hide();
                    }
                    if (this.mode == CaptureMode.MODE_VIDEO) {
                        // In video mode the move marks the camera busy for 4000 ms through a
                        // delayed post on rootView.
                        this.videoPending = true;
                        this.rootView.postDelayed(() -> this.videoPending = false, 4000L);
                    }
                    // The recording length is reset, so a later recording is not limited by an
                    // earlier time-lapse value.
                    this.timelapseMinutes = -1;
                }
                byte operationCode = payloadData[2];
                switch (operationCode) {
                // These three codes are re-posted as camera actions unless controlLocked is set.
                // SWITCH_CAMERA comes back into this handler; SHORT_CLICK and LONG_CLICK fall to
                // the default case here and are left to other subscribers.
                case -110:
                    if (this.controlLocked) {
                        break;
                    } else {
                        EventBus.getDefault().post(new CommandMessage(CameraAction.SWITCH_CAMERA, null));
                        break;
                    }
                case -109:
                    if (this.controlLocked) {
                        break;
                    } else {
                        EventBus.getDefault().post(new CommandMessage(CameraAction.SHORT_CLICK, null));
                        break;
                    }
                case -108:
                    if (this.controlLocked) {
                        break;
                    } else {
                        EventBus.getDefault().post(new CommandMessage(CameraAction.LONG_CLICK, null));
                        break;
                    }
                case -80:
                    // The fifth byte is chosen from the device's zoomSpeed: 0, 1, or anything else
                    // for the third value. The frame is posted as a ZOOM action rather than sent
                    // from here.
                    byte currentZoomLevel = DeviceState.instance.params.zoomSpeed;
                    byte[] payloadZoomIn = {-86, -86, -96, 0,
                                            (currentZoomLevel == 0 ? (byte) -111 :
                                             (currentZoomLevel == 1 ? (byte) -116 : (byte) -121)), -111
                                           };
                    EventBus.getDefault().post(new CommandMessage(CameraAction.ZOOM, payloadZoomIn));
                    break;
                case -79:
                // Both codes post the same fixed five-byte frame, which has no speed-dependent
                // byte.
                case -77:
                    EventBus.getDefault().post(new CommandMessage(CameraAction.ZOOM, new byte[]{-86, -86, -96, 0, (byte) 150}));
                    break;
                case -78:
                    // Built like the -80 frame, with its own three speed variants and a different
                    // last byte.
                    byte currentZoomLevelOut = DeviceState.instance.params.zoomSpeed;
                    byte[] payloadZoomOut = {-86, -86, -96, 0,
                                             (currentZoomLevelOut == 0 ? (byte) -101 :
                                              (currentZoomLevelOut == 1 ? (byte) -96 : (byte) -91)), -5
                                            };
                    EventBus.getDefault().post(new CommandMessage(CameraAction.ZOOM, payloadZoomOut));
                    break;
                case -76:
                    // Each pair of codes uses one first argument; one code of the pair sends a
                    // two-element range and the other an empty array. All of them carry the
                    // speedByte chosen above.
                    PacketBuilder.sendConcatenatedFrame((byte) 2, new byte[0], new byte[]{0}, new byte[]{speedByte});
                    break;
                case -75:
                    PacketBuilder.sendConcatenatedFrame((byte) 2, new byte[]{-60, 60}, new byte[]{0}, new byte[]{speedByte});
                    break;
                case -74:
                    PacketBuilder.sendConcatenatedFrame((byte) 0, new byte[]{-25, 25}, new byte[]{0}, new byte[]{speedByte});
                    break;
                case -73:
                    PacketBuilder.sendConcatenatedFrame((byte) 0, new byte[0], new byte[]{0}, new byte[]{speedByte});
                    break;
                case -72:
                    PacketBuilder.sendConcatenatedFrame((byte) 1, new byte[]{-42, 42}, new byte[]{0}, new byte[]{speedByte});
                    break;
                case -71:
                    PacketBuilder.sendConcatenatedFrame((byte) 1, new byte[0], new byte[]{0}, new byte[]{speedByte});
                    break;
                default:
                    break;
                }
                break;
            }
            // Reached only when the template dialog is showing, so the control bytes are
            // discarded.
            return;

        default:
            break;

        }
    }

    public CameraView cameraView;
    /**
     * Countdown created in bindViews over upperLabel. Its finish listener takes a picture or
     * starts a template recording, depending on the mode.
     */
    public CountdownView wheelHelper;
    public TextView upperLabel;
    public TextView lowerLabel;
    public SettingsView3A settingsView3A;
    public SettingsView settingsView;

    public GridLineView gridView;
    public TargetRectView targetRect;
    public PingContainerView pingContainer;

    public TimeLapseView timeLapseView;

    /**
     * Layout id of the template last passed to setupTemplate. onShutter compares it to decide
     * whether the countdown is skipped.
     */
    public int templateResId;
    public TemplateModeView templateView;
    public boolean wheelEnabled = true;
    /**
     * Set only by the TEMPLATE_ACTIONED path while its own recording runs. It blocks onShutter and
     * the remote click codes.
     */
    public boolean controlLocked = false;
    public AudioManager audioManager;
    /**
     * Video is the mode until setMode is first called.
     */
    public CaptureMode mode = CaptureMode.MODE_VIDEO;

    /**
     * Removes the current template overlay, takes the left panel out of template mode and reopens
     * the template chooser.
     */
    public void resetTemplate() {
        if (templateView != null) {
            pingContainer.removeView(templateView);
            templateView = null;
        }
        leftSettings.setTemplateMode(false);
        showTemplateDialog();
    }

    public void onShutter() {
        // checkPermissions returns true when any required permission is missing, so the press is
        // dropped before the debounce timestamp is touched.
        if (checkPermissions()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // A general 1000 ms debounce. The recording modes below apply stricter windows on top of
        // it.
        if (Math.abs(currentTime - this.lastActionTime) < 1000) {
            return;
        }
        if (this.controlLocked) {
            return;
        }
        FileUtils.ensureDcimDirExists();
        switch (this.mode) {
        case MODE_PANO:
            if (!ConnectManager.getInstance().isConnected()) {
                EventBus.getDefault().post(new BurstProgressEvent(this.activity.getString(StringIds.panoUnavailable)));
                break;
            }
            // Presses during a stitch are ignored. During a run, a press sends the abort opcode
            // and deletes the frames collected so far.
            if (this.stitching) {
                return;
            }
            if (this.panoActive) {
                PacketBuilder.sendOpcodeA6();
                clearPanoCapture();
                break;
            }
            int screenRotation = BaseCameraActivity.screenRotation;
            // A new run starts only at a 90 or 270 screen rotation, or on any device that is not
            // compact. A compact device held at rotation 0 gets a not-supported toast, where
            // duration 0 is LENGTH_SHORT.
            if ((screenRotation != 0 && screenRotation != 180) || !CaptureSettings.isCompactDevice()) {
                CaptureController.getInstance().stopAll();
                startPanoCountdown();
                break;
            }
            Toast.makeText(this.appContext, this.appContext.getString(StringIds.notSupported), 0).show();
            break;
        case MODE_HITCHCOCK:
        case MODE_VIDEO:
        case MODE_SLOW:
        case MODE_TEMPLATE:
            // Recording modes need 2000 ms since the last action, and template mode effectively
            // 4000 ms. Example: at 3000 ms video passes while template is ignored.
            if (Math.abs(currentTime - this.lastActionTime) < 2000) {
                return;
            }
            if (this.mode == CaptureMode.MODE_TEMPLATE && Math.abs(currentTime - this.lastActionTime) < 4000) {
                return;
            }
            if (CaptureFragments.isHandFragmentShowing()) {
                return;
            }
            // A press while recording stops the recording instead of starting a new one.
            if (isRecording()) {
                cancelRecording();
                break;
            }
            this.timelapseMinutes = -1;
            // templates start after a countdown, except the two that record at once on some devices
            if (this.mode == CaptureMode.MODE_TEMPLATE && this.templateView != null
                    && !(CaptureSettings.isBasicDevice() && (this.templateResId == ViewIds.templateJazzTwo || this.templateResId == ViewIds.templateJazzThree))) {
                // The template path starts a 3-second countdown, and a second press while it runs
                // cancels it. The countdown listener starts the recording.
                if (this.videoPending) {
                    return;
                }
                if (isWheelActive()) {
                    pauseWheel();
                    break;
                }
                this.wheelHelper.setSeconds(3);
                this.wheelHelper.start();
                break;
            }
            startRecording(false);
            break;
        case MODE_TIMELAPSE:
            // A time-lapse mode preference of 0 toggles a camera-side recording with the current
            // duration. Otherwise the press needs a configured time-lapse view and a positive
            // duration. The device is then told to start with the minutes truncated to an int, so
            // 2.7 is sent as 2.
            if (CameraPrefs.getTimelapseMode(this.activity) == 0) {
                if (isRecording()) {
                    cancelRecording();
                    break;
                } else {
                    startRecording(true);
                    break;
                }
            } else if (isRecording()) {
                cancelRecording();
            } else if (!this.timeLapseView.isConfigured()) {
                EventBus.getDefault().post(new BurstProgressEvent(this.activity.getString(StringIds.timelapseNotReady)));
            } else if (this.timelapseMinutes <= 0.0f) {
                EventBus.getDefault().post(new BurstProgressEvent(this.activity.getString(StringIds.timelapseDurationMissing)));
            } else {
                CaptureController.getInstance().stopAll();
                PacketBuilder.sendAxisValue(CommandType.START_EXE, (int) this.timelapseMinutes);
            }
            break;
        case MODE_PHOTO:
            handleShutter(false, false);
            break;
        default:
            break;
        }
        // Every path that breaks out of the switch stores the timestamp, including refusals such
        // as the not-connected notice. Paths that return do not.
        this.lastActionTime = currentTime;
    }

    /**
     * Cancels a running countdown. Unlike the cancel in handleShutter, it does not re-enable the
     * wheel.
     */
    public void pauseWheel() {
        if (isWheelActive()) {
            this.wheelHelper.hide();
        }
    }

    /**
     * In template mode with an overlay, the duration depends on the template. Action data gives
     * -1. A time-lapse uses timelapseMinutes. Otherwise the template's record time in ms becomes
     * minutes: 12600 ms gives 0.21. A record time of 0 skips capture, yet START_RECORD is still
     * posted.
     */
    public void startRecording(boolean timeLapse) {
        FileUtils.ensureDcimDirExists();
        if (this.mode == CaptureMode.MODE_TEMPLATE && this.templateView != null) {
            if (this.templateView.getTemplateActionData() != null) {
                this.cameraView.capture(-1, timeLapse, this.mode == CaptureMode.MODE_TEMPLATE);
                this.templateView.getCurrentRecordTime();
            } else if (timeLapse) {
                this.cameraView.capture(timelapseMinutes, timeLapse, this.mode == CaptureMode.MODE_TEMPLATE);
            } else {
                int recordTime = this.templateView.getCurrentRecordTime();
                if (recordTime != 0) {
                    this.cameraView.capture(((recordTime) / 1000.0f) / 60.0f, timeLapse, this.mode == CaptureMode.MODE_TEMPLATE);
                }
            }
        } else {
            // Outside templates the shared timelapseMinutes is used, which ordinary starts have
            // reset to -1.
            this.cameraView.capture(this.timelapseMinutes, timeLapse, this.mode == CaptureMode.MODE_TEMPLATE);
        }
        EventBus.getDefault().post(ViewAction.START_RECORD);
        // With a Bluetooth profile connected, SCO audio is turned on for the recording; the
        // STOP_RECORD handler turns it off again.
        if (DeviceUtils.isBluetoothProfileConnected()) {
            this.audioManager.startBluetoothSco();
            this.audioManager.setBluetoothScoOn(true);
        }
    }

    /**
     * Builds a fresh overlay for a template id, replacing any previous one. It collects
     * TrackingCommand steps, each with a duration, an optional effect, a caption, and a movement
     * or prebuilt gimbal frame, then passes them with the matching modeTemplates entry. Compact,
     * classic and lite devices run some captions through localizeText. A second if-chain covers
     * the later ids. The overlay is added to pingContainer whatever the id.
     */
    public void setupTemplate(int templateId) {
        if (this.templateView != null) {
            this.pingContainer.removeView(this.templateView);
        }
        this.templateView = (TemplateModeView) LayoutInflater.from(this.activity).inflate(LabelRes.templateMode, null);
        ArrayList<TrackingCommand> commands = new ArrayList<>();
        this.templateResId = templateId;
        if (templateId == ViewIds.templateFashion) {
            if (isCaptureSettingActive()) {
                commands.add(new TrackingCommand(2.1f, null, this.activity.getString(StringIds.fashionStepOne), TrackingCommand.Movement.MOVE_OUT));
                commands.add(new TrackingCommand(2.0f, null, localizeText(this.activity.getString(StringIds.fashionStepTwo))));
                commands.add(new TrackingCommand(2.0f, new ScaleEffect(0.3f), localizeText(this.activity.getString(StringIds.fashionStepThree)), TrackingCommand.Movement.LEFT));
                commands.add(new TrackingCommand(2.1f, new ScaleEffect(0.2f), localizeText(this.activity.getString(StringIds.fashionStepFour)), TrackingCommand.Movement.RIGHT));
                commands.add(new TrackingCommand(3.4f, null, localizeText(this.activity.getString(StringIds.fashionStepFive)), TrackingCommand.Movement.RIGHT));
            } else {
                commands.add(new TrackingCommand(2.1f, null, this.activity.getString(StringIds.fashionStepOne), TrackingCommand.Movement.MOVE_OUT));
                commands.add(new TrackingCommand(2.0f, null, this.activity.getString(StringIds.fashionStepTwo)));
                commands.add(new TrackingCommand(2.0f, new ScaleEffect(0.3f), this.activity.getString(StringIds.fashionStepThree), TrackingCommand.Movement.LEFT));
                commands.add(new TrackingCommand(2.1f, new ScaleEffect(0.2f), this.activity.getString(StringIds.fashionStepFour), TrackingCommand.Movement.RIGHT));
                commands.add(new TrackingCommand(3.4f, null, this.activity.getString(StringIds.fashionStepFive), TrackingCommand.Movement.RIGHT));
            }
            this.templateView.setTemplate(modeTemplates[0].first.intValue(), modeTemplates[0].second, commands, false);
        } else if (templateId == ViewIds.templateSilent) {
            if (isCaptureSettingActive()) {
                commands.add(new TrackingCommand(2.0f, null, localizeText(this.activity.getString(StringIds.silentStepOne))));
                commands.add(new TrackingCommand(2.2f, null, this.activity.getString(StringIds.silentStepTwo)));
                commands.add(new TrackingCommand(2.4f, new ScaleEffect(0.2f), localizeText(this.activity.getString(StringIds.silentStepThree)), TrackingCommand.Movement.BOTTOM));
                commands.add(new TrackingCommand(2.4f, null, localizeText(this.activity.getString(StringIds.silentStepFour)), TrackingCommand.Movement.MOVE_OUT));
            } else {
                commands.add(new TrackingCommand(2.0f, null, this.activity.getString(StringIds.silentStepOne)));
                commands.add(new TrackingCommand(2.2f, null, this.activity.getString(StringIds.silentStepTwo)));
                commands.add(new TrackingCommand(2.4f, new ScaleEffect(0.2f), this.activity.getString(StringIds.silentStepThree), TrackingCommand.Movement.BOTTOM));
                commands.add(new TrackingCommand(2.4f, null, this.activity.getString(StringIds.silentStepFour), TrackingCommand.Movement.MOVE_OUT));
            }
            this.templateView.setTemplate(modeTemplates[1].first.intValue(), modeTemplates[1].second, commands, false);
        } else if (templateId == ViewIds.templateCar) {
            if (isCaptureSettingActive()) {
                commands.add(new TrackingCommand(2.8f, null, localizeText(this.activity.getString(StringIds.carStepOne)), TrackingCommand.Movement.LEFT));
                commands.add(new TrackingCommand(3.4f, null, this.activity.getString(StringIds.carStepTwo), TrackingCommand.Movement.TOP));
                commands.add(new TrackingCommand(5.8f, null, localizeText(this.activity.getString(StringIds.carStepThree))));
            } else {
                commands.add(new TrackingCommand(2.8f, null, this.activity.getString(StringIds.carStepOne), TrackingCommand.Movement.LEFT));
                commands.add(new TrackingCommand(3.4f, null, this.activity.getString(StringIds.carStepTwo), TrackingCommand.Movement.TOP));
                commands.add(new TrackingCommand(5.8f, null, this.activity.getString(StringIds.carStepThree)));
            }
            this.templateView.setTemplate(modeTemplates[2].first.intValue(), modeTemplates[2].second, commands, false);
        } else if (templateId == ViewIds.templateRomantic) {
            if (isCaptureSettingActive()) {
                commands.add(new TrackingCommand(2.5f, null, this.activity.getString(StringIds.romanticStepOne), TrackingCommand.Movement.MOVE_IN));
                commands.add(new TrackingCommand(3.5f, null, localizeText(this.activity.getString(StringIds.romanticStepTwo)), TrackingCommand.Movement.LEFT));
                commands.add(new TrackingCommand(2.5f, null));
                commands.add(new TrackingCommand(1.7f, null, this.activity.getString(StringIds.romanticStepThree), TrackingCommand.Movement.RIGHT));
                commands.add(new TrackingCommand(1.8f, null, this.activity.getString(StringIds.romanticStepFour), TrackingCommand.Movement.MOVE_OUT));
            } else {
                commands.add(new TrackingCommand(2.5f, null, this.activity.getString(StringIds.romanticStepOne), TrackingCommand.Movement.MOVE_IN));
                commands.add(new TrackingCommand(3.5f, null, this.activity.getString(StringIds.romanticStepTwo), TrackingCommand.Movement.LEFT));
                commands.add(new TrackingCommand(2.5f, null));
                commands.add(new TrackingCommand(1.7f, null, this.activity.getString(StringIds.romanticStepThree), TrackingCommand.Movement.RIGHT));
                commands.add(new TrackingCommand(1.8f, null, this.activity.getString(StringIds.romanticStepFour), TrackingCommand.Movement.MOVE_OUT));
            }
            this.templateView.setTemplate(modeTemplates[3].first.intValue(), modeTemplates[3].second, commands, false);
        } else if (templateId == ViewIds.templateDynamic) {
            if (isCaptureSettingActive()) {
                commands.add(new TrackingCommand(2.2f, new ScaleEffect(0.3f), this.activity.getString(StringIds.dynamicStepOne)));
                commands.add(new TrackingCommand(2.0f, new ScaleEffect(0.2f), localizeText(this.activity.getString(StringIds.dynamicStepTwo)), TrackingCommand.Movement.RIGHT));
                commands.add(new TrackingCommand(6.1f, new ScaleEffect(0.4f), localizeText(this.activity.getString(StringIds.dynamicStepThree))));
            } else {
                commands.add(new TrackingCommand(2.2f, new ScaleEffect(0.3f), this.activity.getString(StringIds.dynamicStepOne)));
                commands.add(new TrackingCommand(2.0f, new ScaleEffect(0.2f), this.activity.getString(StringIds.dynamicStepTwo), TrackingCommand.Movement.RIGHT));
                commands.add(new TrackingCommand(6.1f, new ScaleEffect(0.4f), this.activity.getString(StringIds.dynamicStepThree)));
            }
            this.templateView.setTemplate(modeTemplates[4].first.intValue(), modeTemplates[4].second, commands, false);
        } else if (templateId == ViewIds.templateQuiet) {
            if (isCaptureSettingActive()) {
                commands.add(new TrackingCommand(6.6f, new ScaleEffect(0.5f), localizeText(this.activity.getString(StringIds.quietStepOne)), TrackingCommand.Movement.MOVE_IN));
            } else {
                commands.add(new TrackingCommand(6.6f, new ScaleEffect(0.5f), this.activity.getString(StringIds.quietStepOne), TrackingCommand.Movement.MOVE_IN));
            }
            // These last quiet-template steps are shared by both device branches; only the first
            // caption differs.
            commands.add(new TrackingCommand(4.2f, new ScaleEffect(0.5f), this.activity.getString(StringIds.quietStepTwo), TrackingCommand.Movement.LEFT));
            commands.add(new TrackingCommand(1.6f, null));
            commands.add(new TrackingCommand(4.8f, null, this.activity.getString(StringIds.quietStepThree), TrackingCommand.Movement.MOVE_IN));
            this.templateView.setTemplate(modeTemplates[5].first.intValue(), modeTemplates[5].second, commands, false);
        } else if (templateId == ViewIds.templateJazz) {
            commands.add(new TrackingCommand(2.8f, null, this.activity.getString(StringIds.jazzStep)));
            commands.add(new TrackingCommand(2.6f, null, this.activity.getString(StringIds.jazzStep)));
            // Jazz steps use the same caption resource, with toggle and scale effects on some
            // steps.
            commands.add(new TrackingCommand(2.4f, new ToggleEffect(true), this.activity.getString(StringIds.jazzStep)));
            commands.add(new TrackingCommand(4.6f, new ScaleEffect(0.5f), this.activity.getString(StringIds.jazzStep)));
            commands.add(new TrackingCommand(2.4f, new ToggleEffect(true), this.activity.getString(StringIds.jazzStep)));
            this.templateView.setTemplate(modeTemplates[6].first.intValue(), modeTemplates[6].second, commands, false);
        } else if (templateId == ViewIds.templateDream) {
            // Dream, park and muted steps carry gimbal frames built ahead of time with empty
            // ranges, instead of on-screen movement hints.
            commands.add(new TrackingCommand(3.8f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 0, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(2.4f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 1, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(2.6f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 1, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(5.8f, null, this.activity.getString(StringIds.dreamFinalStep)));
            this.templateView.setTemplate(modeTemplates[7].first.intValue(), modeTemplates[7].second, commands, false);
        } else if (templateId == ViewIds.templatePark) {
            commands.add(new TrackingCommand(3.2f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 2, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(2.5f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 0, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(2.1f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 1, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(3.0f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 1, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(3.0f, null, this.activity.getString(StringIds.parkFinalStep), null, null, true));
            this.templateView.setTemplate(modeTemplates[8].first.intValue(), modeTemplates[8].second, commands, false);
        } else if (templateId == ViewIds.templateMuted) {
            commands.add(new TrackingCommand(3.8f, null, this.activity.getString(StringIds.mutedStepOne), TrackingCommand.Movement.MOVE_IN));
            commands.add(new TrackingCommand(3.4f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 1, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(6.2f, null, this.activity.getString(StringIds.mutedStepTwo)));
            commands.add(new TrackingCommand(4.4f, null, this.activity.getString(StringIds.mutedStepThree)));
            commands.add(new TrackingCommand(4.6f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 0, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(6.0f, null, this.activity.getString(StringIds.mutedStepFour)));
            this.templateView.setTemplate(modeTemplates[9].first.intValue(), modeTemplates[9].second, commands, false);
        }
        if (templateId == ViewIds.templateDynamicTwo) {
            commands.add(new TrackingCommand(2.5f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 1, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(2.5f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 1, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(2.5f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 1, new byte[0], new byte[0], new byte[0])));
            commands.add(new TrackingCommand(2.5f, null, this.activity.getString(StringIds.gimbalStep), null, PacketBuilder.buildConcatenatedFrame((byte) 1, new byte[0], new byte[0], new byte[0])));
            this.templateView.setTemplate(modeTemplates[10].first.intValue(), modeTemplates[10].second, commands, false);
        } else if (templateId == ViewIds.templateDynamicThree) {
            commands.add(new TrackingCommand(3.0f, null));
            commands.add(new TrackingCommand(2.2f, null));
            commands.add(new TrackingCommand(2.0f, null));
            this.templateView.setTemplate(modeTemplates[11].first.intValue(), modeTemplates[11].second, commands, true);
        } else if (templateId == ViewIds.templateJazzTwo) {
            // The two later jazz templates are a single 14-second step with a guide drawable. On
            // basic devices, onShutter records these at once without the countdown.
            commands.add(new TrackingCommand(14.0f, null, this.activity.getString(StringIds.gimbalStep), null, null, false, DrawableRes.templateJazzTwoGuide));
            this.templateView.setTemplate(modeTemplates[12].first.intValue(), modeTemplates[12].second, commands, false);
        } else if (templateId == ViewIds.templateJazzThree) {
            commands.add(new TrackingCommand(14.0f, null, this.activity.getString(StringIds.gimbalStep), null, null, false, DrawableRes.templateJazzThreeGuide));
            this.templateView.setTemplate(modeTemplates[13].first.intValue(), modeTemplates[13].second, commands, false);
        }
        // The overlay receives this controller before it is attached to the container.
        this.templateView.setCameraPresent(this);
        this.pingContainer.addView(this.templateView);
        this.leftSettings.setTemplateMode(true);
    }

    public ContentResolver contentResolver;

    /**
     * Applies four resource phrase swaps in order, each replacing all occurrences. Because the
     * calls are chained, text produced by an earlier swap can be matched by a later pattern.
     */
    public final String localizeText(String text) {
        return text.replace(this.activity.getString(StringIds.phraseFirst), this.activity.getString(StringIds.phraseFirstLocalized)).replace(this.activity.getString(StringIds.phraseSecond), this.activity.getString(StringIds.phraseSecondLocalized)).replace(this.activity.getString(StringIds.phraseThird), this.activity.getString(StringIds.phraseThirdLocalized)).replace(this.activity.getString(StringIds.phraseFourth), this.activity.getString(StringIds.phraseFourthLocalized)).replace("", "");
    }

    /**
     * Uris of recorded segments outside template mode, filled by the video callbacks. It is read
     * and cleared on executor threads as well as the main thread.
     */
    public ArrayList<Uri> capturedUris = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ViewAction viewAction) {
        switch (viewAction) {
        case STOP_RECORD:
            // With two or more segments, they are merged on the executor thread. With zero or one,
            // the list is only cleared. Nothing happens here while panoLocked is set.
            if (!this.panoLocked) {
                if (this.capturedUris.size() > 1) {
                    // merge the segments into one video and drop the parts
                    BackgroundExecutor.executor.execute(new Runnable() {

                        @Override
                        public void run() {
                            // The merged file is written to the app files directory, inserted into
                            // the media store, announced, and then its temporary copy is deleted.
                            // The source segments are removed from the media store only when the
                            // merge succeeds. The list is cleared either way.
                            String mergedPath = FileUtils.appFilesDir + File.separator + MediaStoreHelper.createFileName(false);
                            if (VideoUtils.mergeVideos(CameraController.this.activity, CameraController.this.capturedUris, mergedPath)) {
                                Uri uri = MediaStoreHelper.insertVideoFile(CameraController.this.activity.getContentResolver(), mergedPath);
                                EventBus.getDefault().post(new ImageSource(uri, null));
                                new File(mergedPath).delete();
                                for (Uri part : CameraController.this.capturedUris) {
                                    MediaStoreHelper.deleteMediaItem(CameraController.this.activity.getContentResolver(), part);
                                }
                            }
                            CameraController.this.capturedUris.clear();
                        }
                    });
                } else {
                    this.capturedUris.clear();
                }
            }
            if (this.mode == CaptureMode.MODE_HITCHCOCK) {
                this.pingContainer.hideMessage();
                this.pingContainer.stopLoadingAnimation();
                this.rightControl.resetWheel();
            }
            // Stops the SCO audio that startRecording turned on.
            if (this.audioManager.isBluetoothScoOn()) {
                this.audioManager.setBluetoothScoOn(false);
                this.audioManager.stopBluetoothSco();
            }
            break;
        case START_PANO:
            // A panorama mode preference of 4 gets its own hint text; every other mode gets the
            // general one.
            if (CameraPrefs.getPanoMode(this.appContext) == 4) {
                this.pingContainer.showMessage(this.appContext.getString(StringIds.panoWideHint));
                break;
            }
            this.pingContainer.showMessage(this.appContext.getString(StringIds.panoHint));
            break;
        case STOP_PANO:
            // After a panorama, focus returns to the frame centre without locking.
            focusAt(0.5f, 0.5f, false);
            EventBus.getDefault().post(ViewAction.FOCUS);
            this.pingContainer.hideMessage();
            break;
        case START_RECORD:
            // In Hitchcock mode the loading animation follows wheelEnabled, the same flag that
            // picks the filter strength.
            if (this.mode == CaptureMode.MODE_HITCHCOCK) {
                if (this.wheelEnabled) {
                    this.pingContainer.showLoadingAnimation(DrawableRes.hitchcockFilterOnAnim);
                } else {
                    this.pingContainer.showLoadingAnimation(DrawableRes.hitchcockFilterOffAnim);
                }
                this.pingContainer.showConnectionMessage();
            }
            break;
        case REFRESH_ZOOM_BAR:
            updateZoomIndicator();
            break;
        default:
            break;
        }
    }

    public boolean isUhd60Supported() {
        return this.cameraView.isUhd60Supported();
    }

    public void captureBurst() {
        this.cameraView.captureBurst();
    }

    public void updatePanoLine() {
        // The line shows only for panorama mode 4. Type 0 is used at 90 or 270 rotation and type 1
        // at 0 or 180. setMode and setOrientation call this again.
        if (CameraPrefs.getPanoMode(this.appContext) == 4) {
            this.panoLine.setVisibility(View.VISIBLE);
            int screenRotation = BaseCameraActivity.screenRotation;
            if (screenRotation != 0 && screenRotation != 180) {
                this.panoLine.setType(0);
            } else {
                this.panoLine.setType(1);
            }
        } else {
            this.panoLine.setVisibility(View.GONE);
        }
    }

    public AspectRatio getAspectRatio() {
        return this.cameraView.getAspectRatio();
    }

    public boolean isStabilizationSupported() {
        return this.cameraView.isStabilizationSupported();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceState deviceState) {
        // The static flag tracks the device's zoomMode. A value of 0 selects the lens-zoom bar in
        // updateZoomIndicator, and any other value the focus-distance bar.
        useLensZoom = deviceState.params.zoomMode == 0;
    }

    public float getZoom() {
        return this.cameraView.getZoom();
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        // Ignored in slow mode, where setMode fixes the layout at 16:9. The layout then takes the
        // ratio the camera reports after the change.
        if (this.mode != CaptureMode.MODE_SLOW) {
            this.cameraView.setAspectRatio(aspectRatio);
            this.ratioLayout.setAspectRatio(this.cameraView.getAspectRatio());
        }
    }

    /**
     * Reverses init: fragments are reset, the camera is stopped and EventBus is unregistered
     * before the activity reference is dropped. The controller needs a new init before it is used
     * again.
     */
    public void release() {
        CaptureFragments.reset();
        this.cameraView.stop();
        EventBus.getDefault().unregister(this);
        this.activity = null;
    }

    public void showGuide() {
        // Only panorama, Hitchcock and time-lapse modes pass the activity to a CaptureFragments
        // call; other modes do nothing.
        switch (this.mode) {
        case MODE_PANO:
            CaptureFragments.onResume(this.activity);
            break;
        case MODE_HITCHCOCK:
            CaptureFragments.onPause(this.activity);
            break;
        case MODE_TIMELAPSE:
            CaptureFragments.onDestroy(this.activity);
            break;
        default:
            break;
        }
    }

    public void refreshSettings() {
        this.settingsView.refreshCameraSettings();
    }

    /**
     * Calls setPreviewEnabled(false); lockFocus is the same call with true.
     */
    public void unlockFocus() {
        this.cameraView.setPreviewEnabled(false);
    }

    public void focusAt(float x, float y, boolean lockFocus) {
        this.cameraView.focusAt(x, y, lockFocus);
    }

    public boolean isCameraReady() {
        return this.cameraView.isOpened();
    }

    public float getMaxZoom() {
        return this.cameraView.getMaxZoom();
    }

    public void resetAutoExposure() {
        this.cameraView.resetAutoExposure();
    }

    public Float getMinLensDistance() {
        return this.cameraView.getMinLensDistance();
    }

    /**
     * On the executor thread, the clips are concatenated into one file and the named audio from
     * the app files directory is mixed into a second file. The output is inserted into the media
     * store whatever mixAudio returned, and then both working files are deleted. On the UI thread
     * the overlay is removed and templates are paused. A preview dialog opens on success and an
     * error dialog on failure. Dismissing either one unpauses and reopens the template chooser.
     */
    public void exportTemplate(final ArrayList<String> paths, final String audioName) {
        BackgroundExecutor.executor.execute(new Runnable() {

            @Override
            public void run() {
                Format simpleDateFormat = new SimpleDateFormat("", Locale.getDefault());
                long currentTimeMillis = System.currentTimeMillis();
                final String mergedPath = FileUtils.appFilesDir + File.separator + simpleDateFormat.format(Long.valueOf(currentTimeMillis)) + "";
                VideoUtils.concatFiles(paths, mergedPath);
                final String outputPath = FileUtils.appFilesDir + File.separator + simpleDateFormat.format(Long.valueOf(currentTimeMillis + 1000)) + "";
                final boolean mixed = VideoUtils.mixAudio(CameraController.this.activity.getFilesDir() + File.separator + audioName, mergedPath, outputPath, 0.0);
                final Uri videoUri = MediaStoreHelper.insertVideoFile(CameraController.this.activity.getContentResolver(), outputPath);
                FileUtils.deleteFile(CameraController.this.activity, mergedPath);
                FileUtils.deleteFile(CameraController.this.activity, outputPath);
                CameraController.this.activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (CameraController.this.templateView != null) {
                            CameraController.this.pingContainer.removeView(CameraController.this.templateView);
                            CameraController.this.templateView = null;
                        }
                        CameraController.this.leftSettings.setTemplateMode(false);
                        TemplateModeView.sPaused = true;
                        if (mixed) {
                            VideoPreviewDialog videoPreviewDialog = new VideoPreviewDialog();
                            videoPreviewDialog.loadVideoSize(CameraController.this.activity, videoUri);
                            videoPreviewDialog.show(CameraController.this.activity.getSupportFragmentManager(), null);
                            videoPreviewDialog.setDismissListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    TemplateModeView.sPaused = false;
                                    CameraController.this.showTemplateDialog();
                                }
                            });
                            return;
                        }
                        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
                        messageDialogFragment.show(CameraController.this.activity.getSupportFragmentManager(), "");
                        messageDialogFragment.setButton(CameraController.this.activity.getString(StringIds.exportFailedTitle), CameraController.this.activity.getString(StringIds.exportFailedMessage), null);
                        messageDialogFragment.setDismissListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                TemplateModeView.sPaused = false;
                                CameraController.this.showTemplateDialog();
                            }
                        });
                    }
                });
            }
        });
    }

    public String[] getCameraIds() {
        return this.cameraView.getCameraId();
    }

    /**
     * Storage starts empty. init fills it by SDK level: read and write up to API 28, read only up
     * to API 32, and nothing newer, so newer systems ask for no storage permission.
     */
    public static String[] permissionsAudio = new String[]{"android.permission.RECORD_AUDIO"};
    public static String[] permissionsLocation = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    public static String[] permissionsStorage = new String[0];

    public boolean checkStoragePermission() {
        return this.activity.checkPermissions(permissionsStorage, this.activity.getString(CommonStrings.storagePermissionRationale));
    }

    /**
     * Each group goes to the activity's checkPermissions with its rationale, and the first false
     * result makes this return true so the caller stops. Audio is asked only outside panorama and
     * photo; location is always asked.
     */
    public boolean checkPermissions() {
        if (!checkStoragePermission()) {
            return true;
        }
        if (this.mode != CaptureMode.MODE_PANO && this.mode != CaptureMode.MODE_PHOTO) {
            if (!this.activity.checkPermissions(permissionsAudio, this.activity.getString(CommonStrings.audioPermissionRationale))) {
                return true;
            }
        }
        return !this.activity.checkPermissions(permissionsLocation, this.activity.getString(CommonStrings.locationPermissionRationale));
    }

    public boolean isFacingFront() {
        return this.cameraView.isFrontFacing();
    }

    public Size2 getPreviewSize() {
        return this.cameraView.getPreviewSize();
    }

    public boolean usesPreviewCapture() {
        return this.cameraView.usesPreviewCapture();
    }

    public void setExposure(double deltaExposure) {
        this.cameraView.setExposure(deltaExposure);
    }

    public void stepExposure(boolean up) {
        this.cameraView.stepExposure(up);
    }

    /**
     * The stitch dialog closes at once. After 1000 ms on targetRect's queue, the start opcode is
     * sent with the stored panorama mode, the run is marked active and START_PANO is posted.
     */
    public final void startPanoCountdown() {
        this.targetRect.postDelayed(new Runnable() {

            @Override
            public void run() {
                PacketBuilder.sendOpcodeA3((byte) CameraPrefs.getPanoMode(CameraController.this.activity));
                CameraController.this.panoActive = true;
                EventBus.getDefault().post(ViewAction.START_PANO);
            }
        }, 1000L);
        if (this.stitchDialog != null) {
            this.stitchDialog.dismiss();
        }
    }

    /**
     * Shared debounce timestamp in ms for switchCamera, onShutter and TEMPLATE_ACTIONED. Its
     * initial 0 lets the first action through.
     */
    public long lastActionTime;

    public void setWbMode(int wbMode) {
        this.cameraView.setWbMode(wbMode);
    }

    public boolean isWheelActive() {
        return this.wheelHelper.isRunning();
    }

    public void setCameraParams(String key, String value) {
        this.cameraView.setCustomParameter(key, value);
    }

    /**
     * List positions depend on slow-motion support. With high-speed capture, 0 to 6 include slow
     * at 3. Without it, 3 is Hitchcock, 4 time-lapse and 5 template; position 4 is Hitchcock on
     * one device and time-lapse on another. An unknown position keeps the old mode, but the rest
     * of the method still runs.
     */
    public void setMode(int position) {

        // Checked against the old mode, so tracking stops when Hitchcock mode is left or
        // re-selected.
        if (mode == CaptureMode.MODE_HITCHCOCK) {
            CaptureController.getInstance().stopAll();
        }
        if (isSlowMotionSupported()) {
            if (position == 0) {
                mode = CaptureMode.MODE_PANO;
            } else if (position == 1) {
                mode = CaptureMode.MODE_PHOTO;
            } else if (position == 2) {
                mode = CaptureMode.MODE_VIDEO;
            } else if (position == 3) {
                mode = CaptureMode.MODE_SLOW;
                ratioLayout.setAspectRatio(AspectRatio.SIXTEEN_NINE);
            } else if (position == 4) {
                mode = CaptureMode.MODE_HITCHCOCK;
            } else if (position == 5) {
                mode = CaptureMode.MODE_TIMELAPSE;
            } else if (position == 6) {
                this.mode = CaptureMode.MODE_TEMPLATE;
                // Entering template mode opens the chooser and sends opcode 98 with 1; the
                // chooser's confirm sends it with 0.
                showTemplateDialog();
                PacketBuilder.sendOpcode98((byte) 1);
            }
        } else if (position == 0) {
            mode = CaptureMode.MODE_PANO;
        } else if (position == 1) {
            mode = CaptureMode.MODE_PHOTO;
        } else if (position == 2) {
            mode = CaptureMode.MODE_VIDEO;
        } else if (position == 3) {
            mode = CaptureMode.MODE_HITCHCOCK;
        } else if (position == 4) {
            mode = CaptureMode.MODE_TIMELAPSE;
        } else if (position == 5) {
            mode = CaptureMode.MODE_TEMPLATE;
            showTemplateDialog();
            PacketBuilder.sendOpcode98((byte) 1);
        }
        // The camera learns the mode first. Slow mode refreshes the settings panel 500 ms later.
        cameraView.setCaptureMode(mode);
        if (mode == CaptureMode.MODE_SLOW) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshSettings();
                }
            }, 500L);
        }
        // Photo and panorama set the flag, and the recording modes clear it.
        if (hasGuide && (mode == CaptureMode.MODE_VIDEO || mode == CaptureMode.MODE_SLOW
                || mode == CaptureMode.MODE_TEMPLATE || mode == CaptureMode.MODE_HITCHCOCK
                || mode == CaptureMode.MODE_TIMELAPSE)) {
            hasGuide = false;
        } else if (!hasGuide && (mode == CaptureMode.MODE_PANO || mode == CaptureMode.MODE_PHOTO)) {
            hasGuide = true;
        }
        // Panorama resets zoom to 1.0. It shows its guide until the user dismisses it once; the
        // preference is written on dismiss, not on show.
        if (mode == CaptureMode.MODE_PANO) {
            updatePanoLine();
            cameraView.setZoom(1.0f);
            if (!PrefStore.getBoolean(activity, "key_guide_pano", false)) {
                GuideOverlay guideOverlay = new GuideOverlay(activity, rootView, GuideOverlay.GuideMode.PANO);
                guideOverlay.show();
                guideOverlay.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PrefStore.putBoolean(CameraController.this.appContext, "key_guide_pano", true);
                    }
                });
            }
        } else {
            panoLine.setVisibility(View.GONE);
        }

        // Any template overlay is removed on every mode change; setupTemplate adds a new one
        // later.
        if (templateView != null) {
            pingContainer.removeView(templateView);
            templateView = null;
        }
        if (mode == CaptureMode.MODE_HITCHCOCK) {
            switchLabel.setVisibility(View.VISIBLE);
            // The first entry into Hitchcock mode shows the hand fragment. Later entries start
            // tracking directly unless it is already active.
            if (!templateShown) {
                templateShown = true;
                CaptureFragments.showHandFragment(activity, this);
            } else if (!CaptureController.getInstance().isTrackingActive()) {
                TargetRectView.autoAnimate = true;
                CaptureController.getInstance().startTrackingSimple(activity, false, false);
            }
            pingContainer.showConnectionMessage();
            // Hitchcock uses zoom divisor 6, and every other mode 3. A fixed CameraFilters filter
            // replaces the user's filter here, with strength set by wheelEnabled as in
            // setFilterEnabled.
            PacketBuilder.zoomDivisor = 6;
            cameraView.setFilter(CameraFilters.createFilter(200, appContext));
            if (wheelEnabled) {
                CameraFilters.getInstance().setStrength(0.0f);
            } else {
                CameraFilters.getInstance().setStrength(1.8f);
            }
        } else {
            if (mode == CaptureMode.MODE_TIMELAPSE || mode == CaptureMode.MODE_TEMPLATE
                    || mode == CaptureMode.MODE_PANO) {
                CaptureController.getInstance().stopTracking();
            }
            PacketBuilder.zoomDivisor = 3;
            // Leaving Hitchcock mode restores the persisted beauty filter and hides the Hitchcock
            // label, message and animation.
            cameraView.setFilter(CameraFilters.createFilter(CameraPrefs.getBeautyFilter(appContext), appContext));
            switchLabel.setVisibility(View.GONE);
            pingContainer.hideMessage();
            pingContainer.stopLoadingAnimation();
        }
        if (mode == CaptureMode.MODE_TEMPLATE || mode == CaptureMode.MODE_TIMELAPSE) {
            CaptureController.getInstance().stopHand();
        }
        // The new mode enum is posted for other subscribers.
        EventBus.getDefault().post(mode);
    }

    public void setEnableWheel(boolean enabled) {
        this.rightControl.setEnableButton(enabled);
    }

    public boolean isSlowMotionSupported() {
        return this.cameraView.isHighSpeedSupported();
    }

    /**
     * Either flag, or a countdown preference of 0, takes the picture at once. Otherwise the press
     * toggles the countdown: with a preference of 3, a first press starts a 3-second countdown
     * with the wheel disabled, and a second press cancels it and re-enables the wheel. When the
     * countdown finishes, the bindViews listener takes the picture.
     */
    public void handleShutter(boolean z, boolean z2) {
        FileUtils.ensureDcimDirExists();
        int timeCount = CameraPrefs.getTimeCount(this.activity);
        if (z2 || z || timeCount == 0) {
            resetPreview();
        } else if (isWheelActive()) {
            this.wheelHelper.hide();
            this.rightControl.setEnableWheel(true);
        } else {
            this.wheelHelper.setSeconds(timeCount);
            this.wheelHelper.start();
            this.rightControl.setEnableWheel(false);
        }
    }

    /**
     * Name aside, this calls takePicture. It is the single shot path for photos, countdown
     * finishes and panorama frames.
     */
    public final void resetPreview() {
        this.cameraView.takePicture();
    }

    public boolean isHd60Supported() {
        return this.cameraView.isHd60Supported();
    }

    public boolean isRecording() {
        return this.cameraView.isRecording();
    }

    public void lockFocus() {
        this.cameraView.setPreviewEnabled(true);
    }

    public boolean isFrontFacing() {
        return this.cameraView.isFrontFacing();
    }

    public static boolean useLensZoom = true;

    /**
     * Reads the activity and application context, so it must follow init. The countdown writes to
     * upperLabel.
     */
    public void bindViews(View v) {
        this.rootView = v;
        this.settingsView3A = v.findViewById(ViewIds.settings3a);
        this.timeLapseView = v.findViewById(ViewIds.timeLapse);
        this.leftSettings = v.findViewById(ViewIds.leftSettings);
        this.settingsView = v.findViewById(ViewIds.settings);
        this.pingContainer = v.findViewById(ViewIds.pingContainer);
        this.lowerLabel = v.findViewById(ViewIds.lowerLabel);
        this.upperLabel = v.findViewById(ViewIds.upperLabel);
        this.panoLine = v.findViewById(ViewIds.panoLine);
        this.rightControl = v.findViewById(ViewIds.rightControl);
        this.wheelHelper = new CountdownView(this.upperLabel, 1);
        this.wheelHelper.setListener(new CountdownView.CountdownListener() {

            @Override
            public void onCountdownFinished(CountdownView countdownView) {
                // When ConnectionState.active is false, a finished countdown does nothing at all,
                // neither a shot nor a recording.
                if (!ConnectionState.active) {
                    return;
                }
                // In template mode, action data is sent raw to the device and no recording starts
                // here. Otherwise a reversed story step starts a time-lapse with minutes = scale /
                // 1000 / 60 * interval * 30: a scale of 6000 and an interval of 2 give 0.1 * 60 =
                // 6 minutes. Any other step starts a normal recording.
                if (CameraController.this.mode == CaptureMode.MODE_TEMPLATE && CameraController.this.templateView != null) {
                    byte[] templateActionData = CameraController.this.templateView.getTemplateActionData();
                    if (templateActionData != null) {
                        PacketBuilder.sendRaw(templateActionData);
                        return;
                    }
                    TrackingCommand storyInfo = CameraController.this.templateView.getStoryInfo();
                    if (storyInfo != null && storyInfo.reversed) {
                        CameraController.timelapseMinutes = ((storyInfo.scale / 1000.0f) / 60.0f) * (TimeLapseView.interval * 30.0f);
                        CameraController.this.templateView.getCurrentRecordTime();
                        CameraController.this.startRecording(true);
                        return;
                    }
                    CameraController.this.startRecording(false);
                    return;
                }
                // Outside templates, the countdown ends in a photo and the wheel is enabled again.
                CameraController.this.resetPreview();
                CameraController.this.rightControl.setEnableWheel(true);
            }
        });
        this.gridView = v.findViewById(ViewIds.gridLine);
        this.gridView.setType(CameraPrefs.getGridMode(this.activity));
        this.targetRect = v.findViewById(ViewIds.targetRect);
        this.targetRect.setListener(new TargetRectView.TargetListener() {

            @Override
            public void onConfirm() {
                // Confirming a rect in Hitchcock mode pauses tracking, shows the message,
                // reapplies the filter strength and animates the rect. In other modes it stops
                // tracking and hand control instead.
                if (CameraController.this.mode == CaptureMode.MODE_HITCHCOCK) {
                    CaptureController.getInstance().pauseTracking();
                    CameraController.this.pingContainer.showConnectionMessage();
                    CameraController cameraController = CameraController.this;
                    cameraController.setFilterEnabled(cameraController.wheelEnabled);
                    CameraController.this.targetRect.startAnimation();
                    return;
                }
                CaptureController.getInstance().stopTracking();
                CaptureController.getInstance().stopHand();
            }

            @Override
            public void onRectSelected(Rect rect) {
                // The chosen rect goes to the capture controller. Hitchcock mode repeats its
                // message 500 ms later.
                CaptureController.getInstance().setTargetRect(rect);
                if (CameraController.this.mode == CaptureMode.MODE_HITCHCOCK) {
                    CameraController.this.pingContainer.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            CameraController.this.pingContainer.showConnectionMessage();
                        }
                    }, 500L);
                }
            }

            @Override
            public void onTouchDown() {
                CaptureController.getInstance().pauseTracking();
            }
        });
        this.ratioLayout = v.findViewById(ViewIds.ratioLayout);
        // The stored ratio flag picks 4:3, and anything else 16:9.
        if (CameraPrefs.isAspectRatioZero(this.activity)) {
            this.ratioLayout.setAspectRatio(AspectRatio.FOUR_THREE);
        } else {
            this.ratioLayout.setAspectRatio(AspectRatio.SIXTEEN_NINE);
        }
        this.pingTouch = v.findViewById(ViewIds.pingTouch);
        this.pingTouch.setZoomView((ZoomSeekbar) v.findViewById(ViewIds.zoomSeekbar));
        this.switchLabel = v.findViewById(ViewIds.switchLabel);
        Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(this.appContext.getResources(), DrawableRes.switchArrow, null);
        // The arrow is 12 dp wide and two thirds of that high in integer pixels: if dpToPx returns
        // 36, the bounds are 36 by 24.
        int dpToPx = DensityUtils.dpToPx(this.appContext, 12.0f);
        drawable.setBounds(0, 0, dpToPx, (dpToPx * 2) / 3);
        this.switchLabel.setCompoundDrawables(null, null, drawable, null);
        this.switchLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v2) {
                // Tapping the Hitchcock label reopens the hand fragment.
                CaptureFragments.showHandFragment(CameraController.this.activity, CameraController.this);
            }
        });
    }

    /**
     * Set by init and nulled by release; most callbacks dereference it.
     */
    public CameraControlActivity activity;

    public boolean isTemplateMode() {
        return this.mode == CaptureMode.MODE_TEMPLATE;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ImageSource imageSource) {
        // Frames count only during a run. Each frame's label is appended, and the run stitches
        // when the count reaches panoCount; until then a counter such as 2/5 is shown.
        if (this.panoActive) {
            this.panoFiles.add(imageSource.label);
            if (this.panoFiles.size() == this.panoCount) {
                this.stitchDialog = new PhotoFragment();
                this.stitchDialog.setSettings(this);
                this.stitchDialog.show(this.activity.getSupportFragmentManager(), "");
                BackgroundExecutor.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Quality preference 0 scales the stitch to 0.5 and 1 to 0.8; any other
                        // value keeps 1.0.
                        CameraController.this.stitching = true;
                        int panoQuality = CameraPrefs.getPanoQuality(CameraController.this.activity);
                        final float scale = panoQuality != 0 ? (panoQuality != 1 ? 1.0f : 0.8f) : 0.5f;
                        final String[] paths = new String[CameraController.this.panoFiles.size()];
                        for (int i = 0; i < CameraController.this.panoFiles.size(); i++) {
                            paths[i] = CameraController.this.panoFiles.get(i);
                        }
                        String outPath = FileUtils.appFilesDir + File.separator + MediaStoreHelper.createFileName(true) + ".jpg";
                        // Index 1 of the result decides the outcome: non-zero saves the image, and
                        // the value is passed to showImage either way. Both state flags are
                        // cleared on this executor thread.
                        final int[] stitchImages = ImagesStitch.stitchImages(paths, outPath, 0, 0, 0.18f, 0.18f, 50, scale, 0);
                        CameraController.this.stitching = false;
                        CameraController.this.panoActive = false;
                        if (stitchImages[1] != 0) {
                            final File file = new File(outPath);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(outPath, options);
                            HashMap<ExifTag, Object> tags = new HashMap<>();
                            int size = CameraController.this.panoFiles.size();
                            // The panorama EXIF tag follows the frame count: 5 is P_180, 8 is
                            // P_330, 9 is P_WIDE, and any other count writes no tag. Tags are
                            // written before the media insert, and the working file is deleted
                            // after it.
                            if (size != 5) {
                                if (size != 8) {
                                    if (size == 9) {
                                        tags.put(ExifTags.PANORAMA, PanoType.P_WIDE.toString());
                                    }
                                } else {
                                    tags.put(ExifTags.PANORAMA, PanoType.P_330.toString());
                                }
                            } else {
                                tags.put(ExifTags.PANORAMA, PanoType.P_180.toString());
                            }
                            ExifWriter.writeTags(file, tags);
                            final Uri uri = MediaStoreHelper.insertImageFile(CameraController.this.contentResolver, outPath);
                            EventBus.getDefault().post(new ImageSource(uri, null));
                            file.delete();

                            CameraController.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The result is shown before clearPanoCapture deletes the
                                    // source frames.
                                    CameraController.this.stitchDialog.showImage(stitchImages[1], uri);
                                    CameraController.this.clearPanoCapture();
                                }
                            });

                        } else {
                            CameraController.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CameraController.this.stitchDialog.showImage(stitchImages[1], null);
                                    CameraController.this.clearPanoCapture();
                                }
                            });
                        }
                    }
                });
            } else {
                this.lowerLabel.setText(this.panoFiles.size() + "/" + this.panoCount);
                this.lowerLabel.setVisibility(View.VISIBLE);
            }
            // After every frame, including the last, the opcode with 3 is sent 1000 ms later.
            this.targetRect.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PacketBuilder.sendOpcodeA3((byte) 3);
                }
            }, 1000L);
        }
    }

    /**
     * Labels animate from their current rotation to orientation minus 90, so 180 rotates them to
     * 90 degrees. Panorama mode also refreshes the guide line.
     */
    public void setOrientation(int orientation) {
        this.rotationDegrees = orientation;
        CaptureFragments.updateProgress(orientation - 90);
        ObjectAnimator.ofFloat(this.upperLabel, "rotation", this.upperLabel.getRotation(), (float) (orientation - 90)).start();
        ObjectAnimator.ofFloat(this.lowerLabel, "rotation", this.lowerLabel.getRotation(), (float) (orientation - 90)).start();
        if (this.mode == CaptureMode.MODE_PANO) {
            updatePanoLine();
        }
    }

    public boolean isHitchcockMode() {
        return this.mode == CaptureMode.MODE_HITCHCOCK;
    }

    /**
     * Groups the compact, classic and lite device families. setupTemplate uses it to pick
     * localized captions.
     */
    public final boolean isCaptureSettingActive() {
        return CaptureSettings.isCompactDevice() || CaptureSettings.isClassicDevice() || CaptureSettings.isLiteDevice();
    }

    /**
     * Opens a new chooser each time and overwrites the field, pausing templates while it shows.
     * Confirming resets the wheel and sends opcode 98 with 0.
     */
    public final void showTemplateDialog() {
        this.templateDialog = new GimbalModeDialog();
        this.templateDialog.setGimbalMode(this);
        this.templateDialog.show(this.activity.getSupportFragmentManager(), "");
        TemplateModeView.sPaused = true;
        this.templateDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraController.this.rightControl.resetWheel();
                PacketBuilder.sendOpcode98((byte) 0);
            }
        });
    }

    public boolean isTimeLapseMode() {
        return this.mode == CaptureMode.MODE_TIMELAPSE;
    }

    public boolean isPanoActive() {
        return this.panoActive;
    }

    public void cancelFocus() {
        this.cameraView.cancelFocus();
    }

    public boolean isCameraLockMode() {
        return this.cameraView.isLockMode();
    }

    public float getMinZoom() {
        return this.cameraView.getMinZoom();
    }

    public void stopPreview() {
        this.cameraView.restartWithAnimation();
    }

    public void setGridType(int gridType) {
        this.gridView.setType(gridType);
    }

    public void cancelRecording() {
        this.cameraView.stopVideoRecording();
    }

    /**
     * Despite its name, this moves focus distance, not zoom. The front camera always gets a
     * not-supported notice; if a minimum distance exists, the bar shows 0 without moving the lens.
     */
    public void zoomBy(boolean absolute, float value) {
        float progress;
        if (isFacingFront()) {
            EventBus.getDefault().post(new BurstProgressEvent(this.activity.getString(StringIds.notSupported)));
            if (getMinLensDistance() == null) {
                return;
            }
            value = 0.0f;
            progress = 0.0f;
        } else {
            if (!absolute) {
                // A relative value becomes (value - 1) * 4 + the current distance: 1.25 with a
                // distance of 2 gives 3.0. The result is clamped to between 0.05 and the camera's
                // minimum lens distance.
                value = (value - 1.0f) * 4.0f + this.cameraView.getLensDistance();
            }
            if (value < 0.05f) {
                value = 0.05f;
            }
            Float minLensDistance = getMinLensDistance();
            if (minLensDistance == null) {
                EventBus.getDefault().post(new BurstProgressEvent(this.activity.getString(StringIds.notSupported)));
                return;
            }
            if (value > minLensDistance) {
                value = minLensDistance;
            }
            this.cameraView.setLensDistance(value);
            // With min 10.05 and a value of 3, progress is 1 - 3/10 = 0.7. The label shows min +
            // 0.05 - value.
            progress = 1.0f - value / (minLensDistance - 0.05f);
        }
        this.pingTouch.showZoomBar(String.format("", Float.valueOf(getMinLensDistance().floatValue() + 0.05f - value)), progress, true);
    }

    public void init(Context context, CameraView cameraView, androidx.lifecycle.LifecycleOwner owner) {
        // The context must be a CameraControlActivity, or the cast throws.
        this.activity = (CameraControlActivity) context;
        this.appContext = context.getApplicationContext();
        this.contentResolver = this.appContext.getContentResolver();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissionsStorage = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            permissionsStorage = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        }
        this.cameraView = cameraView;
        cameraView.addCallback(new CameraView.Callback() {
            // Time in ms of the last exposure update shown. Updates within 200 ms of it are
            // dropped, not queued.
            long prev;

            @Override
            public void onCameraOpened(CameraView view) {
                super.onCameraOpened(view);
                // Posted to the view, so the zoom bar and mode UI refresh after the open callback
                // returns.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraController.this.updateZoomIndicator();
                        CameraController.this.leftSettings.refreshModeUi();
                    }
                });
            }

            @Override
            public void onExposureInfo(final String shutterSpeed, final String iso, final String ev) {
                long now = System.currentTimeMillis();
                if (Math.abs(now - prev) > 200) {
                    CameraController.this.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            CameraController.this.pingContainer.setInfoTexts(shutterSpeed, iso, ev);
                            CameraController.this.settingsView3A.setEvText(ev);
                        }
                    });
                    prev = now;
                }
            }

            @Override
            public void onCameraSwitched() {
                // Tracking input is mirrored to match the facing camera.
                CaptureController.getInstance().setMirror(CameraController.this.isFacingFront());
                EventBus.getDefault().post(ViewAction.REFRESH_FACING);
            }

            @Override
            public void onPictureTaken(final CameraView view, byte[] data) {
                super.onPictureTaken(view, data);
                Uri uri;
                // In time-lapse mode the decoded frame only feeds the time-lapse view; nothing is
                // saved.
                if (CameraController.this.isTimeLapseMode()) {
                    final Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
                    CameraController.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraController.this.timeLapseView.addFrame(frame);
                        }
                    });
                    return;
                }
                CameraController.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraController.this.activity.fadeOutDimView();
                        SoundPlayer.playSound(CameraController.this.activity, RawRes.shutterSound);
                    }

                });
                // For the front camera with mirroring on, the image is rotated -90 degrees when
                // the screen is upright and the bitmap is wider than tall, then flipped
                // horizontally and re-encoded as JPEG quality 100.
                if (CameraController.this.isFacingFront() && CameraPrefs.isMirror(CameraController.this.appContext)) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Matrix matrix = new Matrix();
                    int screenRotation = BaseCameraActivity.screenRotation;
                    if ((screenRotation == 0 || screenRotation == 180) && bitmap.getWidth() > bitmap.getHeight()) {
                        matrix.setRotate(-90.0f);
                    }
                    matrix.postScale(-1.0f, 1.0f);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    data = byteArrayOutputStream.toByteArray();
                }
                // During a panorama the frame goes to a private file and its path is posted.
                // Otherwise it is inserted into the media store and its uri is posted.
                if (CameraController.this.panoActive) {
                    String path = FileUtils.appFilesDir + File.separator + MediaStoreHelper.createFileName(true);
                    FileUtils.saveBytesToFile(path, data);
                    EventBus.getDefault().post(new ImageSource(null, path));
                    return;
                }
                uri = MediaStoreHelper.insertImageBytes(CameraController.this.contentResolver, data, MediaStoreHelper.createFileName(true));
                EventBus.getDefault().post(new ImageSource(uri, null));
            }

            @Override
            public void onVideoRecorded(CameraView view, Uri uri) {
                // With a non-zero time-lapse mode, the view is told the recording finished and the
                // device gets STOP_EXE 500 ms later if still connected.
                if (CameraController.this.isTimeLapseMode() && CameraPrefs.getTimelapseMode(CameraController.this.activity) != 0) {
                    CameraController.this.timeLapseView.onRecordFinished();
                    new Handler().postDelayed(() -> {
                        if (ConnectionState.active) {
                            PacketBuilder.sendAxisValue(CommandType.STOP_EXE, 0);
                        }
                    }, 500L);
                }
                // Template, Hitchcock and time-lapse recordings stay out of the segment list. The
                // uri is added before STOP_RECORD is posted, so the merge step sees it.
                if (CameraController.this.mode != CaptureMode.MODE_TEMPLATE && CameraController.this.mode != CaptureMode.MODE_HITCHCOCK && CameraController.this.mode != CaptureMode.MODE_TIMELAPSE) {
                    CameraController.this.capturedUris.add(uri);
                }
                if (CameraController.this.mode == CaptureMode.MODE_HITCHCOCK) {
                    CaptureFragments.showTrackingFragment(CameraController.this.activity, uri);
                }
                EventBus.getDefault().post(new ImageSource(uri, null));
                EventBus.getDefault().post(ViewAction.STOP_RECORD);
            }
        });
        cameraView.setFilterCallBack(new FrameCallback() {
            @Override
            public void onError(Exception exc) {

            }

            @Override
            public void onVideoSaved(final File file, final Uri uri) {
                // With a file, the scan and uri lookup run on the executor thread. Here only
                // template mode is kept out of the segment list, unlike onVideoRecorded.
                if (file != null) {
                    BackgroundExecutor.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.scanMediaFile(CameraController.this.appContext, file);
                            final Uri fileUri = FileUtils.getFileUri(CameraController.this.appContext, file);
                            if (CameraController.this.mode != CaptureMode.MODE_TEMPLATE) {
                                CameraController.this.capturedUris.add(fileUri);
                            }
                            CameraController.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (CameraController.this.mode == CaptureMode.MODE_HITCHCOCK) {
                                        CaptureFragments.showTrackingFragment(CameraController.this.activity, fileUri);
                                    }
                                }
                            });
                            EventBus.getDefault().post(new ImageSource(fileUri, null));
                            EventBus.getDefault().post(ViewAction.STOP_RECORD);
                        }
                    });
                    return;
                }
                // Without a file, the supplied uri is used directly.
                if (CameraController.this.mode != CaptureMode.MODE_TEMPLATE) {
                    CameraController.this.capturedUris.add(uri);
                }
                CameraController.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CameraController.this.mode == CaptureMode.MODE_HITCHCOCK) {
                            CaptureFragments.showTrackingFragment(CameraController.this.activity, uri);
                        }
                    }
                });
                EventBus.getDefault().post(new ImageSource(uri, null));
                EventBus.getDefault().post(ViewAction.STOP_RECORD);
            }

            @Override
            public void onFrame(byte[] data) {
                // Preview frames feed the capture controller's tracking.
                CaptureController.getInstance().onFrame(data);
            }

            @Override
            public void onPictureTaken(Bitmap bitmap) {
                if (CameraController.this.isTimeLapseMode()) {
                    final Bitmap frame = bitmap;
                    CameraController.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraController.this.timeLapseView.addFrame(frame);
                        }
                    });
                    return;
                }
                CameraController.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraController.this.activity.fadeOutDimView();
                        SoundPlayer.playSound(CameraController.this.activity, RawRes.shutterSound);
                    }
                });
                // Here the flip happens when the front camera's mirror preference is off, the
                // reverse of the byte-array callback.
                if (CameraController.this.isFacingFront() && !CameraPrefs.isMirror(CameraController.this.appContext)) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(-1.0f, 1.0f);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                if (CameraController.this.panoActive) {
                    String path = FileUtils.appFilesDir + File.separator + MediaStoreHelper.createFileName(true);
                    FileUtils.saveBitmapAsJpeg(path, bitmap);
                    EventBus.getDefault().post(new ImageSource(null, path));
                    return;
                }
                // Only this bitmap path adds the last known location to the saved photo's EXIF,
                // after the insert.
                Uri uri = MediaStoreHelper.insertBitmap(CameraController.this.contentResolver, bitmap, MediaStoreHelper.createFileName(true));
                EventBus.getDefault().post(new ImageSource(uri, null));
                ExifWriter.writeLocation(uri, CameraController.this.contentResolver, LocationUtils.getLastKnownLocation(CameraController.this.appContext));
            }
        });
        // Registering last means events arrive only after both camera callbacks are in place.
        EventBus.getDefault().register(this);
    }

    public long recordStartTime;
    public boolean trackingEnabled;
    public boolean trackingLocked;

    /** A capture is under way: a pano run, a recording or a shutter countdown. */
    public boolean isShooting() {
        return isPanoActive() || isRecording() || isWheelActive();
    }

    /**
     * True during the 4000 ms that follow a gimbal command in video mode.
     */
    public boolean isVideoBusy() {
        return this.videoPending;
    }

    /** The camera is taken up by a countdown or a pano stitch. */
    public boolean isBusy() {
        return isWheelActive() || this.stitching;
    }

    public boolean isCapturing() {
        return isRecording();
    }

    /** The gimbal reset its position: a pano run in progress is dropped. */
    public void onResetTip() {
        if (this.panoActive) {
            clearPanoCapture();
        }
    }

    public boolean isTrackingLocked() {
        return this.trackingLocked;
    }

    /**
     * Both flags are stored; only the locked flag has a getter here.
     */
    public void updateTracking(boolean enabled, boolean locked) {
        this.trackingEnabled = enabled;
        this.trackingLocked = locked;
    }

    public boolean isGimbalReady() {
        return ConnectManager.getInstance().isConnected();
    }

    /** Template recording shows its own progress, so the record timer stays off. */
    public boolean isTimerSuppressed() {
        return isTemplateMode();
    }

    public boolean isTrackingReady() {
        return CaptureController.getInstance().isTrackingReady();
    }

    public boolean isFullHd60Supported() {
        return this.cameraView.isFullHd60Supported();
    }

    public boolean isRecordingAudio() {
        return isRecording();
    }

    /**
     * The format chosen in the camera settings panel (its position in the format list: 720P, 1080P,
     * 4K), stored as the left panel's 30 fps video resolution of that size for the next recording.
     */
    public int format;

    /**
     * The stored resolution is twice the position: position 2 saves 4.
     */
    public void setFormat(int format) {
        this.format = format;
        CameraPrefs.setVideoResolution(this.appContext, format * 2);
    }
}
