/*
 * Runs the camera screen: it binds the layout's views, builds one CameraController and hands it to
 * the control views and to CaptureController. It then routes hardware keys, rotation changes and
 * EventBus events (gestures, pinch rects, BLE state, device packets, tracking rects) to that
 * controller. uiHandler carries the shared timers: message 1 drives the Hitchcock zoom loop,
 * message 200 hides messageText, and posted runnables start the camera and the device search.
 * onResume starts a 12-second search cycle that posts SearchTask, and onPause clears every
 * uiHandler message and callback, which ends it.
 */
package com.dy.capture.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import ble.BleScanner;

import bluetooth.ScanCallback;

import app.camera.CameraController;
import app.camera.CameraPrefs;
import app.camera.CaptureController;

import cap.publics.widget.GestureResult;
import cap.publics.widget.OverlayView;
import cap.publics.widget.RectView;

import com.dy.capture.camera.CameraView;
import com.dy.capture.view.BleStatusView;
import com.dy.capture.view.LeftSettingsView;
import com.dy.capture.view.OtherSettingsView;
import com.dy.capture.view.PingContainerView;
import com.dy.capture.view.PingTouchView;
import com.dy.capture.view.RightCameraControlView;
import com.dy.capture.view.SettingsView;
import com.dy.capture.view.SettingsView3A;
import com.dy.capture.view.TemplateModeView;
import com.dy.capture.view.timelapse.TimeLapseView;

import app.command.CameraAction;
import app.command.CommandMessage;

import app.common.CommonStrings;

import app.config.CaptureSettings;

import app.dialog.BleControlFragment;
import app.dialog.BleDialogFragment;
import app.dialog.GuideOverlay;
import app.dialog.MessageDialogFragment;

import gimbal.AppUtils;
import ble.gatt.CameraCommander;

import app.ui2.LoadingDialog;

import app.settings.PacketBuilder;
import app.settings.Payload;

import remote.BleManager;
import app.ble.BleSettings;

import app.scene.ExternalScene;

import app.res.LabelRes;
import app.res.RawRes;
import res.StringIds;
import app.res.ViewIds;

import scene.SceneManager;

import state.ConnectionState;

import status.BleStatus;

import prefs.PrefStore;
import model.RectPair;

import app.capture.ui.AnimatedPathView;
import app.capture.ui.BaseCameraActivity;
import app.capture.ui.CountdownView;
import app.capture.ui.ScreenCaptureTracker;
import app.capture.ui.SoundPlayer;

import app.util.BurstProgressEvent;
import app.util.DeviceFlags;
import app.util.GeometryUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CameraControlActivity
        extends BaseCameraActivity {
    /**
     * Real display size in pixels, including system bars, set in initScreenAndAudio; static so it
     * is shared, and used to mirror tracking rects in onMessageEvent(RectPair).
     */
    public static int screenWidth;
    public static int screenHeight;
    public View rootView;
    public View guideView;
    public CameraView           cameraView;
    public PingTouchView        pingTouchView;
    public RightCameraControlView rightControlView;
    public LeftSettingsView leftSettingsView;
    public TimeLapseView        timeLapseView;
    public PingContainerView    pingContainerView;
    public CameraController cameraManager;
    public View                 dimView;
    public SettingsView         settingsView;
    public SettingsView3A       settingsView3A;
    public TextView             messageText;
    public CheckBox             hideControlsBox;
    public LoadingDialog progressDialog;

    public CountdownView tipManager;
    public TextView  tipText;
    /**
     * Rect of the first pinch event in a Hitchcock gesture; null between gestures, reset by
     * overlay states 2 and 3.
     */
    public Rect touchRect;
    /**
     * Width change in pixels of the pinch rect since the gesture began; its sign and size set each
     * step of the zoom loop in uiHandler.
     */
    public int zoomDelta;
    public RectView focusRect;
    public DeviceFlags deviceManager;
    public BleScanner bleScanner;
    public AudioManager audioManager;
    /**
     * Set when the request-101 activity returns result code 1; it stops onResume from showing the
     * home guide again.
     */
    public boolean guideDismissed;
    /**
     * Set when the user cancels the Bluetooth enable request, so startDeviceSearch asks only once
     * per activity instance.
     */
    public boolean bluetoothDeclined;
    /**
     * Time of the last accepted scan result; both search callbacks share it to drop results that
     * arrive within 500 ms of each other.
     */
    public long lastSearchTime;
    public GuideOverlay guideDialog;

    /**
     * Bound to the main looper, so timer messages and posted runnables can touch views directly.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the Hitchcock zoom loop: it acts, and re-posts itself, only while the
            // capture mode is Hitchcock.
            if (cameraManager.mode == CameraController.CaptureMode.MODE_HITCHCOCK
                    && msg.what == 1) {
                // Step per 20 ms tick, e.g. a zoomDelta of 50 gives 50 / 10 * 0.002 = 0.01 scene
                // position units.
                float ty = zoomDelta / 10f * 0.002f;
                ExternalScene externalScene = SceneManager.getScene();

                // With wheelEnabled only a shrinking pinch moves the scene, otherwise only a
                // growing one. E.g. wheelEnabled with zoomDelta -50 gives a step of -0.01, so the
                // position rises by 0.01 per tick.
                final boolean reverseCameraState = cameraManager.wheelEnabled;

                if (reverseCameraState && zoomDelta < 0) {
                    externalScene.setPosition(externalScene.getPosition() - ty);
                } else if (!reverseCameraState && zoomDelta > 0) {
                    externalScene.setPosition(externalScene.getPosition() - ty);
                }

                // The limit hint appears only when the position is exactly 1.8 (with wheelEnabled)
                // or exactly 0 (without).
                if (reverseCameraState && SceneManager.getScene().getPosition() == 1.8f) {
                    pingContainerView.showMessage(getString(StringIds.hitchcock_limit));
                } else if (!reverseCameraState && SceneManager.getScene().getPosition() == 0f) {
                    pingContainerView.showMessage(getString(StringIds.hitchcock_limit));
                }
                // Re-arms the loop every 20 ms; it stops when the gesture end or onPause removes
                // message 1, or when the mode leaves Hitchcock.
                sendEmptyMessageDelayed(1, 20);
            }

            // Message 200 hides the text shown by the BurstProgressEvent handler.
            if (msg.what == 200) {
                messageText.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Checked in onResume before the home guide is shown.
     */
    public static String[] cameraPermissions = {Manifest.permission.CAMERA};

    @Override
    public void onRotationChanged(int fromOrientation, int newOrientation) {
        cameraManager.setOrientation(newOrientation);
        // UI rotation is the device orientation minus 90 degrees, e.g. orientation 90 gives 0 and
        // orientation 0 gives -90.
        int rotation = newOrientation - 90;

        // Animates from the current rotation, so repeated changes turn smoothly instead of
        // jumping.
        ObjectAnimator.ofFloat(messageText, "rotation", messageText
                .getRotation(), rotation).start();
        ObjectAnimator.ofFloat(hideControlsBox, "rotation", hideControlsBox
                .getRotation(), rotation).start();

        // While the guide overlay is showing, only the message text and the checkbox follow
        // rotation; the control views, both BLE dialogs and the capture facing mode are left
        // unchanged.
        if (guideDialog != null && guideDialog.isShowing()) return;

        rightControlView.rotateViews(rotation);
        leftSettingsView.rotateIcons(rotation);
        pingTouchView.rotateViews(rotation);
        pingContainerView.rotateViews(rotation);
        settingsView.rotateViews(rotation);
        settingsView3A.applyRotation(rotation);
        timeLapseView.setUiRotation(rotation);
        BleDialogFragment.getInstance().rotateView(rotation);
        BleControlFragment.getInstance().rotateView(rotation);
        CaptureController.getInstance().setFacingMode(newOrientation);
    }

    @Override
    public boolean isOrientationListenerEnabled() {
        return true;
    }

    /**
     * Request code 100 is matched in onActivityResult, which either records a refusal or opens the
     * device dialog.
     */
    public void requestBluetoothEnable() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, 100);
    }

    
    /**
     * Needs bindViews to have run, because the controller is built on cameraView and rootView. The
     * same instance is then given to the control views and to CaptureController, so all of them
     * act on one camera.
     */
    public final void initCameraController() {
        cameraManager = new CameraController();
        cameraManager.init(this, cameraView, this);
        cameraManager.bindViews(rootView);
        pingTouchView.setCameraPresent(cameraManager);
        rightControlView.setCameraPresent(cameraManager);
        leftSettingsView.setCameraPresent(cameraManager);
        settingsView.setCameraPresent(cameraManager);
        settingsView3A.setCameraPresent(cameraManager);
        pingContainerView.setCameraPresent(cameraManager);
        timeLapseView.setCameraPresent(cameraManager);
        CaptureController.getInstance().setCameraHost(cameraManager);
    }

    
    /**
     * Needs tipText and hideControlsBox to be bound already. It also attaches a DeviceFlags to
     * this activity, and onDestroy detaches it.
     */
    public final void initScreenAndAudio() {
        tipManager = new CountdownView(tipText, 3);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        deviceManager = new DeviceFlags();
        deviceManager.attach(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Checking hides the control views and first stops any capture that is not video.
        // Unchecking restores only the right, left and ping-container views; both settings panels
        // stay hidden.
        hideControlsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (cameraManager.mode != CameraController.CaptureMode.MODE_VIDEO) {
                        rightControlView.stopCapture();
                    }
                    rightControlView.setVisibility(View.GONE);
                    leftSettingsView.setVisibility(View.GONE);
                    pingContainerView.setHideViewMode(true);
                    settingsView3A.setVisibility(View.GONE);
                    settingsView.setVisibility(View.GONE);
                } else {
                    rightControlView.setVisibility(View.VISIBLE);
                    leftSettingsView.setVisibility(View.VISIBLE);
                    pingContainerView.setHideViewMode(false);
                }
            }
        });
    }

    
    /**
     * Every field set here must exist before initScreenAndAudio and initCameraController read it.
     */
    public final void bindViews() {
        rootView = findViewById(ViewIds.root_layout);
        guideView = findViewById(ViewIds.guide_view);

        cameraView = findViewById(ViewIds.camera_view);
        pingTouchView = findViewById(ViewIds.ping_touch_view);
        rightControlView = findViewById(ViewIds.right_control_view);
        leftSettingsView = findViewById(ViewIds.left_settings_view);
        pingContainerView = findViewById(ViewIds.ping_container_view);
        dimView = findViewById(ViewIds.dim_view);
        settingsView = findViewById(ViewIds.settings_view);
        settingsView3A = findViewById(ViewIds.settings_view_3a);
        tipText = findViewById(ViewIds.tip_text);
        focusRect = findViewById(ViewIds.focus_rect);
        timeLapseView = findViewById(ViewIds.time_lapse_view);
        messageText = findViewById(ViewIds.message_text);
        hideControlsBox = findViewById(ViewIds.hide_controls_box);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(LabelRes.activity_camera_control);

        bindViews();
        initScreenAndAudio();
        initCameraController();

        // Registered after the controller exists, since most event handlers dereference
        // cameraManager; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    
    /**
     * Has two paths. With CaptureSettings.useBleScanner, the first call creates one BleScanner
     * that scans for up to 12000 ms and connects to the first device named Gimbal; later calls do
     * nothing and nothing is rescheduled. Otherwise it posts a SearchTask after 2 s when Bluetooth
     * is on, or asks to enable Bluetooth unless that was refused, and in both cases re-posts
     * itself every 12 s.
     */
    public final void startDeviceSearch() {
        if (CaptureSettings.useBleScanner()) {
            if (bleScanner == null) {
                bleScanner = new BleScanner();
                bleScanner.init(this);
                bleScanner.setScanCallback(new ScanCallback() {
                    @Override
                    public void onDevicesFound(List<BluetoothDevice> devices) {
                    }

                    @Override
                    public void onScanStopped() {
                    }

                    @Override
                    public void onDeviceAdded(BluetoothDevice device) {
                        // getName can throw, for example a SecurityException when the Bluetooth
                        // connect permission is missing; such devices are skipped.
                        try {
                            String deviceName = device.getName();
                            if ("Gimbal".equals(deviceName)) {
                                // Stops the scan so no further devices are reported, then connects
                                // to this one.
                                bleScanner.stopScan();
                                bleScanner.connect(device);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
                bleScanner.setScanTimeout(12000);
                bleScanner.startScan();
            }
            return;
        }

        if (AppUtils.getInstance().isBluetoothEnabled()) {
            uiHandler.postDelayed(new SearchTask(this), 2000);
        } else if (!bluetoothDeclined) {    //提示用户打开蓝牙
            requestBluetoothEnable();
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startDeviceSearch();
            }
        }, 12000);
    }

    
    /**
     * Stops both the gimbal scan (AppUtils) and the remote scan (BleManager), covering either scan
     * that SearchTask may have started.
     */
    public final void stopDeviceSearch() {
        Log.d("jdoe", "");
        AppUtils.getInstance().stopScan();
        BleManager.getInstance().stopScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 101 is the permission request used by checkPermissions. A cancel still starts the
        // camera and hides the guide view, while result code 1 marks the guide as dismissed.
        if (requestCode == 101) {
            if (resultCode == RESULT_CANCELED) {
                cameraView.start();
                guideView.setVisibility(View.GONE);
            } else if (resultCode == 1) {
                guideDismissed = true;
            }
        }

        if (requestCode == 100 && resultCode == RESULT_CANCELED) {
            bluetoothDeclined = true;
        }
        // Once Bluetooth is enabled with nothing connected, the device dialog is toggled: shown if
        // hidden, dismissed if visible.
        if (requestCode == 100
                && resultCode == Activity.RESULT_OK
                && BleStatusView.status == BleStatus.NOTCONNECTED) {
            if (!BleDialogFragment.getInstance().isVisible()) {
                BleDialogFragment.getInstance().show(getSupportFragmentManager(), null);
            } else {
                BleDialogFragment.getInstance().dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked during recording; the user gets a toast instead.
        if (cameraManager.isRecording()) {
            showToast(getString(StringIds.recording_back_tip));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Stops capture and tracking before the controller and camera view they use are released.
        CaptureController.getInstance().stopAll();
        CaptureController.getInstance().stopTracking();
        cameraManager.release();
        EventBus.getDefault().unregister(this);
        deviceManager.detach();
        cameraView.release();
        if (bleScanner != null) bleScanner.stopScan();

        // Turns Bluetooth SCO audio off if it was left on, so that route does not outlast the
        // activity.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        super.onDestroy();
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CameraCommander.BleConnectionState state) {
        // Only the disconnect of a linked device matters. The link flag is cleared before the
        // dialog opens, so a repeated disconnect event opens no second dialog.
        switch (state) {
            case BLE_DEVICE_DISCONNECTED:
                if (DeviceFlags.linked) {
                    deviceManager.unlink();
                    MessageDialogFragment dialog = new MessageDialogFragment();
                    dialog.show(getSupportFragmentManager(), "");
                    dialog.setTextsAndHideClose(getString(StringIds.ble_disconnected_title), getString(StringIds.ble_disconnected_message), true);
                }
                break;
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Payload data) {
        final byte[] bytes = data.data;
        // Acts on packets whose byte 8 is 50, unless OtherSettingsView is attached. The packet
        // must hold at least 9 bytes. Because of the null check, packets that arrive while the
        // dialog is up are ignored.
        if (bytes != null && bytes[8] == 50 && !OtherSettingsView.attached && progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.show();
            progressDialog.setMessage(getString(CommonStrings.loading_text));
            // After 1 s, it acknowledges with byte 2 of the packet, closes the dialog and clears
            // the field, so the next packet can open a new dialog.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PacketBuilder.sendAck(bytes[2]);
                    progressDialog.dismiss();
                    setProgressDialog(CameraControlActivity.this, null);
                }
            }, 1000);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and camera keys act as a shutter and are always consumed, so they never change
        // the volume. With a gimbal connected, the key-shutter setting can turn this off; without
        // one, the keys always fire.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (AppUtils.getInstance().isConnected()) {
                    if (!CaptureSettings.isKeyShutterDisabled()) {
                        cameraManager.onShutter();
                    }
                } else {
                    cameraManager.onShutter();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows event.message in messageText for 2 s; the MESSAGE_TIP command handler below is one
     * source. Removing any pending message 200 first restarts the timer, so the latest text stays
     * a full 2 s.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BurstProgressEvent event) {
        //关闭原来的
        uiHandler.removeMessages(200);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(event.message);
        uiHandler.sendEmptyMessageDelayed(200, 2000);
    }

    @Override
    public void onPause() {
        cameraManager.pauseWheel();
        cameraView.stop();

        // Cleared here and set again in onResume; the countdown listener and the pinch handler
        // skip their work while it is false.
        ConnectionState.active = false;
        CaptureController.getInstance().pauseTracking();
        rightControlView.pause();

        if (cameraManager.isCapturing()) rightControlView.stopCapture();
        uiHandler.removeMessages(1);
        // Drops every pending uiHandler message and runnable: the zoom loop, the message-text
        // timer, the delayed camera start, the status send, any SearchTask and the 12 s search
        // re-post.
        uiHandler.removeCallbacksAndMessages(null);

        if (!DeviceFlags.linked) {
            // App state 1 is sent here and state 0 in onResume through sendBleStatus, each only
            // when DeviceFlags.linked is false.
            PacketBuilder.sendAppState((byte) 1);
        }

        BleSettings.getInstance().sendStream(new byte[]{});
        stopDeviceSearch();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        //显示引导页
        if (!guideDismissed && checkPermissions(101, cameraPermissions, getString(CommonStrings.camera_permission_hint))) {
            // Runs only when checkPermissions reports true and the guide was not dismissed with
            // result code 1. The home guide shows only while the key_guide_home preference is
            // false.
            guideView.setVisibility(View.GONE);
            if (!PrefStore.getBoolean(this, "key_guide_home", false)) {
                guideDialog = new GuideOverlay(this, rootView, GuideOverlay.GuideMode.HOME);
                guideDialog.show();
                guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
            }
        }

        rightControlView.refreshThumbnail();
        Build.MODEL.toLowerCase();

        // The camera starts 500 ms later, and only if permission is already granted; otherwise
        // onActivityResult starts it when request 101 is cancelled.
        if (getPackageManager().checkPermission(Manifest.permission.CAMERA,
                getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cameraView.start();
                }
            }, 500);
        }

        ConnectionState.active = true;
        ScreenCaptureTracker tracker = ScreenCaptureTracker.getInstance();
        tracker.attach(this);

        // 300 ms later sends app state 0, the counterpart of the state 1 sent in onPause.
        if (!DeviceFlags.linked) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBleStatus();
                }
            }, 300);
        }

        // Tries to reconnect a bonded remote without waiting for a result.
        BleSettings.getInstance().reconnectBonded(null);
        // Restarts tracking in Hitchcock mode after onPause paused it.
        if (cameraManager != null && cameraManager.mode == CameraController.CaptureMode.MODE_HITCHCOCK) {
            CaptureController.getInstance().startTrackingSimple(this, false, false);
        }

        if (BleManager.getInstance().isConnected()) {
            BleSettings.getInstance().sendStream(new byte[]{});
        }

        // Starts the search cycle again; onPause ends it.
        startDeviceSearch();
    }

    /**
     * Fixes request code 101, so results reach the matching branch of onActivityResult.
     */
    public boolean checkPermissions(String[] permissions, String deniedHint) {
        return checkPermissions(101, permissions, deniedHint);
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OverlayView event) {
        // Pinch events only matter in Hitchcock mode.
        if (cameraManager.mode != CameraController.CaptureMode.MODE_HITCHCOCK) return;

        // 1 updates the zoom delta, 2 and 3 end the gesture
        switch (event.state) {
            case 1:
                if (touchRect == null) {
                    touchRect = new Rect(event.rect);
                } else {
                    // E.g. a start width of 400 and a current width of 450 give a zoomDelta of 50.
                    zoomDelta = event.rect.width() - touchRect.width();
                    if (ConnectionState.active) {
                        // The loop starts only when no message 1 is pending and the screen is
                        // active, so one 20 ms loop runs per gesture.
                        if (!uiHandler.hasMessages(1)) {
                            uiHandler.sendEmptyMessage(1);
                        }
                    }
                }
                break;
            case 2:
            case 3:
                // At the end of a gesture the loop stops, and the next state-1 event records a
                // fresh start rect.
                touchRect = null;
                uiHandler.removeMessages(1);
                break;
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GestureResult data) {
        switch (data.state) {
            case 0:
            case 1:
                // focus and metering areas
                if (!cameraManager.isRecording()) {
                    focusRect.showRects(data.rects, true, data.type);
                } else {
                    // During recording the first rect is emptied before the rects are shown, so
                    // data.rects must not be empty here.
                    data.rects.get(0).setEmpty();
                    focusRect.showRects(data.rects, true, data.type);
                }
                break;
            case 2:
                // single click: shutter after countdown
                if (cameraManager.mode == CameraController.CaptureMode.MODE_VIDEO && cameraManager.isRecording()) {
                    return;
                }
                // Taps are ignored while a video records or a shot is in progress.
                if (cameraManager.isShooting()) return;
                tipManager.start();
                // On finish the listener does nothing if the activity paused in the meantime. In
                // video mode it starts recording unless the recorder is busy, storing the
                // hand-duration setting in timelapseMinutes and the start time. In other modes it
                // posts a SHORT_CLICK command.
                tipManager.setListener(new CountdownView.CountdownListener() {
                    @Override
                    public void onCountdownFinished(CountdownView countdownView) {
                        if (!ConnectionState.active) return;
                        if (cameraManager.mode == CameraController.CaptureMode.MODE_VIDEO) {
                            if (cameraManager.isVideoBusy()) return;
                            CameraController.timelapseMinutes = CameraPrefs.getHandDurationSeconds(CameraControlActivity.this);
                            cameraManager.startRecording(false);
                            cameraManager.recordStartTime = System.currentTimeMillis();
                        } else {
                            EventBus.getDefault().post(new CommandMessage(CameraAction.SHORT_CLICK, null));
                        }
                    }
                });
                break;
            case 3:
                // long touch
                if (tipManager.isRunning()) return;
                // A long press is ignored during a countdown or during recording.
                if (cameraManager.isRecording()) return;
                SoundPlayer.playSound(this, RawRes.long_press_sound);
                EventBus.getDefault().post(new CommandMessage(CameraAction.LONG_CLICK, null));
                break;
            case 4:
                // toggles tracking
                if (CaptureSettings.supportsTracking() || CaptureSettings.supportsAiTracking()) {
                    // Each guard returns before tracking is touched: a toast when
                    // PingContainerView reports connected, a silent return when busy or capturing.
                    // Otherwise tracking toggles, and starting it resets the mode to 0 first.
                    if (PingContainerView.connected) {
                        Toast.makeText(this, StringIds.tracking_busy, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (cameraManager.isBusy()) return;
                    if (cameraManager.isCapturing()) return;
                    if (CaptureController.getInstance().isTrackingActive()) CaptureController.getInstance().stopTracking();
                    else {
                        CaptureController.getInstance().setMode(0);
                        CaptureController.getInstance().startTrackingSimple(getApplicationContext(), true, false);
                    }
                }
                break;
            case 5:
                if (CaptureSettings.supportsTracking() || CaptureSettings.supportsAiTracking()) {
                    // Records the trigger time before the capture-trigger packet is sent.
                    CaptureController.getInstance().setLastFrameTime(System.currentTimeMillis());
                    PacketBuilder.sendCaptureTrigger();
                }
                break;
            default:
                return;
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommandMessage event) {
        switch (event.action) {
            case MESSAGE_TIP:
                if (event.payload == null) return;

                // The payload must be a byte array of at least 6 bytes, and byte 5 picks the text:
                // 0 gives the first tip and resets tip state, 1 gives the second, and any other
                // value gives an empty message.
                byte action = ((byte[]) event.payload)[5];
                String message = "";
                if (action == 0) {
                    message = getString(StringIds.message_tip_first);
                    cameraManager.onResetTip();
                } else if (action == 1) {
                    message = getString(StringIds.message_tip_second);
                }

                // Posted through EventBus, so this activity's BurstProgressEvent handler shows it
                // for 2 s.
                EventBus.getDefault().post(new BurstProgressEvent(message));
                break;
            default:
                break;
        }
    }

    /**
     * App state 0, sent from onResume when no device is linked; onPause sends 1.
     */
    public static void sendBleStatus() {
        PacketBuilder.sendAppState((byte) 0);
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RectPair event) {
        // No animation while tracking is locked.
        if (cameraManager.isTrackingLocked()) return;

        // Union of the two rects, e.g. (10,10,50,50) and (40,20,80,90) give (10,10,80,90).
        Rect body = new Rect();
        body.set(Math.min(event.first.left, event.second.left), Math.min(event.first.top, event.second.top),
                Math.max(event.first.right, event.second.right), Math.max(event.first.bottom, event.second.bottom));
        final AnimatedPathView pathView = new AnimatedPathView(this);
        Rect rect = GeometryUtil.mapRect(body);
        if (isUpright()) {
            // When upright the rect is mirrored horizontally: with screenWidth 1080, left 100 and
            // right 300 become 780 and 980. The view is then turned -90 degrees about the rect's
            // centre.
            rect.set(screenWidth - rect.right, rect.top, screenWidth - rect.left, rect.bottom);
            pathView.setPivotX(rect.centerX());
            pathView.setPivotY(rect.centerY());
            pathView.setRotation(-90);
        }
        pingContainerView.addView(pathView);
        pathView.startAnimation(rect);

        SoundPlayer.playSound(this, RawRes.track_sound);
        // After 5 s, updates tracking and removes the path view. It is posted on its own Handler,
        // so clearing uiHandler in onPause does not cancel it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraManager.updateTracking(false, false);
                pingContainerView.removeView(pathView);
            }
        }, 5000);
    }

    public void fadeOutDimView() {
        // Fades the dim overlay from 0.3 alpha to fully clear.
        ObjectAnimator.ofFloat(dimView, "alpha", 0.3f, 0).start();
    }

    
    /**
     * True unless TemplateModeView is paused; the search callbacks show device dialogs only while
     * this holds.
     */
    public final boolean isTemplateModeInactive() {
        return !TemplateModeView.sPaused;
    }

    /**
     * The static accessors below let SearchTask and its callbacks in this package reach activity
     * state.
     */
    public static CameraController getCameraManager(CameraControlActivity activity) {
        return activity.cameraManager;
    }

    public static int getZoomDelta(CameraControlActivity activity) {
        return activity.zoomDelta;
    }

    public static long getLastSearchTime(CameraControlActivity activity) {
        return activity.lastSearchTime;
    }

    public static void setLastSearchTime(CameraControlActivity activity, long time) {
        activity.lastSearchTime = time;
    }

    public static boolean isSearchAllowed(CameraControlActivity activity) {
        return activity.isTemplateModeInactive();
    }

    /**
     * Called with null after the loading dialog closes, so the next packet may open a new one.
     */
    public static void setProgressDialog(CameraControlActivity activity, LoadingDialog dialog) {
        activity.progressDialog = dialog;
    }

    public static void restartDeviceSearch(CameraControlActivity activity) {
        activity.startDeviceSearch();
    }

    public static BleScanner getBleScanner(CameraControlActivity activity) {
        return activity.bleScanner;
    }
}
