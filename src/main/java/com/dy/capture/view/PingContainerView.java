/*
 * Runs the overlay on the camera screen: it finds its child views once inflation ends, builds its
 * timer and dialog helpers when attached, and registers with EventBus for connection, view-action,
 * capture-mode and command events, all handled on the main thread. Binary ping packets in command
 * events drive the status and battery icons, the shared connection flag, the mode spinner
 * selection and the multiple-devices prompt. The order matters: onFinishInflate binds views before
 * onAttachedToWindow creates helpers, and setCameraPresent must be called before any shutter
 * click, record event or connection message, because those read the camera field.
 */
package com.dy.capture.view;

import app.util.DeviceFlags;
import app.util.RecordTimer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cap.publics.CAPUI.TkBackgroundDialog;

import com.dy.capture.activity.CameraControlActivity;

import app.dialog.MessageDialogFragment;

import app.camera.CameraController;
import app.camera.CaptureController;

import app.config.CaptureSettings;

import lib.demo.spinner.MaterialSpinner;

import org.greenrobot.eventbus.ThreadMode;

import app.capture.ui.BaseCameraActivity;
import app.capture.ui.ScreenCaptureTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.command.CameraAction;
import app.command.CommandMessage;
import app.command.ConnectionState;

import gimbal.AppUtils;
import ble.gatt.CameraCommander;

import app.res.ViewIds;
import res.StringIds;

import app.bravilin.ViewAction;
import app.conn.ConnectState;
import app.settings.DeviceState;
import app.settings.PacketBuilder;
import tracking.TrackResult;
import app.density.DensityUtils;
import res.ArrayRes;
import res.DrawableRes;

public class PingContainerView extends FrameLayout {
    /**
     * Static, so every instance shares it; it holds the connection bit from the last ping packet,
     * and the ping handler compares it with the new bit to detect a change before overwriting it.
     */
    public static boolean connected;
    /**
     * Set in bindViews from the three special-type checks; each ping packet computes the value
     * again and compares it with this field, so the spinner items are replaced only when the
     * device type changes.
     */
    public boolean isSpecialDevice;
    public ImageView loadingIcon;
    public TextView infoText1;
    public TextView infoText2;
    public TextView infoText3;
    public MaterialSpinner modeSpinner;
    public View timerView;
    public LinearLayout recordTimeLayout;
    public ImageView dialogButton;
    public TextView titleText;
    public TextView subtitleText;
    public BleStatusView bleStatus;
    public ImageView blinkIcon;
    public ImageView batteryIcon;
    public ImageView connectedIcon;
    public ImageView modeIcon;
    public TextView focusLockText;
    public boolean hideViewMode;
    /**
     * Null until setCameraPresent is called; the shutter click, record events,
     * showConnectionMessage and the tracking branch of the ping handler all dereference it.
     */
    public CameraController camera;
    public BatteryManager batteryManager;
    public RecordTimer recordTimer;
    public MessageDialogFragment confirmDialog;
    /**
     * Becomes true on the first active-devices event and then stays true, which stops ping packets
     * from checking byte 7 and opening the multiple-devices prompt.
     */
    public boolean activeDevicesReceived = false;
    /**
     * Starts at 0, so the first active-devices event always passes the 10 second throttle.
     */
    public long lastActiveDevicesTime;
    public ZoomSeekbar zoomSeekbar;
    public LinearLayout zoomContainer;
    public TextView messageText;
    public View settingsButton;
    public View shutterView;

    /**
     * Indexed by byte 5 of the ping packet, which is checked to be 0..4 first; indexes 0 and 1
     * share the same drawable.
     */
    public int[] statusIcons = new int[]{DrawableRes.statusDefault, DrawableRes.statusDefault,
            DrawableRes.statusModeTwo, DrawableRes.statusModeThree, DrawableRes.statusModeFour};
    /**
     * Chosen by phone battery percent: below 20 gives index 0, below 50 gives 1, below 90 gives 2,
     * and 90 or more gives 3.
     */
    public int[] batteryLevelIcons = new int[]{DrawableRes.batteryLow, DrawableRes.batteryMedium,
            DrawableRes.batteryHigh, DrawableRes.batteryFull};

    public PingContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stops the frame animation only when a background is set, then hides the icon in either case.
     */
    public void stopLoadingAnimation() {
        AnimationDrawable ad = (AnimationDrawable) loadingIcon.getBackground();
        if (ad != null) {
            ad.stop();
        }
        loadingIcon.setVisibility(View.GONE);
    }

    /**
     * Called on every attach, so each reattach makes a fresh timer and dialog; the timer takes
     * title, subtitle and dialog button views, which bindViews has already found in
     * onFinishInflate.
     */
    public final void initHelpers() {
        recordTimer = new RecordTimer(titleText, subtitleText, dialogButton);
        confirmDialog = new MessageDialogFragment();
        confirmDialog.setCancelable(false);

        //Set up battery manager
        batteryManager = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
    }

    public final void bindViews() {
        timerView = findViewById(ViewIds.timerView);
        dialogButton = findViewById(ViewIds.dialogButton);
        titleText = findViewById(ViewIds.titleText);
        subtitleText = findViewById(ViewIds.subtitleText);
        recordTimeLayout = findViewById(ViewIds.recordTimeLayout);
        bleStatus = findViewById(ViewIds.bleStatus);
        blinkIcon = findViewById(ViewIds.blinkIcon);
        batteryIcon = findViewById(ViewIds.batteryIcon);
        connectedIcon = findViewById(ViewIds.connectedIcon);
        modeIcon = findViewById(ViewIds.modeIcon);
        focusLockText = findViewById(ViewIds.focusLockText);
        loadingIcon = findViewById(ViewIds.loadingIcon);
        infoText1 = findViewById(ViewIds.infoText1);
        infoText2 = findViewById(ViewIds.infoText2);
        infoText3 = findViewById(ViewIds.infoText3);
        zoomSeekbar = findViewById(ViewIds.zoomSeekbar);
        zoomContainer = findViewById(ViewIds.zoomContainer);
        settingsButton = findViewById(ViewIds.settingsButton);

        // Set up the mode drop down menu
        isSpecialDevice = CaptureSettings.isSpecialTypeOne() || CaptureSettings.isSpecialTypeTwo()
                || CaptureSettings.isSpecialTypeThree();
        modeSpinner = findViewById(ViewIds.modeSpinner);
        //Set default items on the spinner
        if (isSpecialDevice) {
            // The item set chosen here is only the starting set; the ping handler swaps it when
            // the special-type result changes.
            modeSpinner.setItems(getResources().getStringArray(ArrayRes.specialModeItems));
        } else {
            modeSpinner.setItems(getResources().getStringArray(ArrayRes.modeItems));
        }
        modeSpinner.setAdjustHeight(false);
        modeSpinner.setAsync(true);
        // Starts at index 6, the same index the ping handler picks for device position 0 on a
        // non-special, non-alternate device.
        modeSpinner.setSelectedIndex(6);
        modeSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(com.jaredrummler.materialspinner.MaterialSpinner view, int position, long id, Object item) {
                // Sends the spinner index plus one as a byte, so index 0 sends 1 and index 5 sends
                // 6.
                PacketBuilder.sendOpcode9C((byte) (position + 1));
            }
        });

        // When this setting is on, the focus and capture-mode handlers also check it, so these
        // controls are not shown again by those events.
        if (CaptureSettings.hidesGimbalControls()) {
            bleStatus.setVisibility(View.GONE);
            modeSpinner.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
        }

        shutterView = findViewById(ViewIds.shutterView);
        shutterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs setCameraPresent to have run before the user taps the shutter view.
                camera.showGuide();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The background dialog opens only while the static connected flag is false.
                if (connected) {
                    return;
                }

                TkBackgroundDialog d = new TkBackgroundDialog();
                // The dialog is turned 90 degrees less than the current screen rotation, so a
                // screen rotation of 0 gives -90.
                d.setRotation(BaseCameraActivity.screenRotation - 90);
                // The cast requires this view's context to be an Activity.
                d.show(((Activity) getContext()).getFragmentManager(), "tag");
            }
        });

        messageText = findViewById(ViewIds.messageText);
    }

    /**
     * Animates each view from its current rotation to the target; only 0 and -90 also move the
     * timer and message, and any other value rotates them but keeps the previous layout params.
     */
    public void rotateViews(int rotation) {
        //rotate settings button
        ObjectAnimator.ofFloat(settingsButton, "rotation",
                settingsButton.getRotation(), rotation).start();

        //rotate timer view
        ObjectAnimator.ofFloat(timerView, "rotation",
                timerView.getRotation(), rotation).start();

        //rotate message text
        ObjectAnimator.ofFloat(messageText, "rotation",
                messageText.getRotation(), rotation).start();

        //set gravity of timer view
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) timerView.getLayoutParams();
        if (rotation == 0) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // In portrait the timer sits 10dp from the top and the message 55dp, so the message
            // appears below the timer.
            layoutParams.setMargins(0, DensityUtils.dpToPx(getContext(), 10), 0, 0);
        } else if (rotation == -90) {
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // At -90 the timer and message both move to the left edge, 50dp in, centred
            // vertically.
            layoutParams.setMargins(DensityUtils.dpToPx(getContext(), 50), 0, 0, 0);
        }
        timerView.setLayoutParams(layoutParams);

        //set gravity for message text
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) messageText.getLayoutParams();
        if (rotation == 0) {
            layoutParams2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            layoutParams2.setMargins(0, DensityUtils.dpToPx(getContext(), 55), 0, 0);
        } else if (rotation == -90) {
            layoutParams2.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            layoutParams2.setMargins(DensityUtils.dpToPx(getContext(), 50), 0, 0, 0);
        }
        messageText.setLayoutParams(layoutParams2);
    }

    /**
     * Change the text for one or more of the info texts
     */
    public void setInfoTexts(String text1, String text2, String text3) {
        // A null argument keeps that field's current text, whereas an empty string clears it.
        if (text1 != null) infoText1.setText(text1);
        if (text2 != null) infoText2.setText(text2);
        if (text3 != null) infoText3.setText(text3);
    }

    /**
     * Any position outside 0..3 leaves the current icon unchanged; position 3 uses the same
     * drawable as position 2.
     */
    public void setModeIcon(int position) {
        if (position == 0) {
            modeIcon.setImageResource(DrawableRes.modeIconFirst);
        } else if (position == 1) {
            modeIcon.setImageResource(DrawableRes.modeIconSecond);
        } else if (position == 2) {
            modeIcon.setImageResource(DrawableRes.modeIconThird);
        } else if (position == 3) {
            modeIcon.setImageResource(DrawableRes.modeIconThird);
        }
    }

    /**
     * Show a loading animation
     *
     * @param backgroundRes The animation to show
     */
    public void showLoadingAnimation(int backgroundRes) {
        // Replacing the background before casting means the resource must be an animation-list
        // drawable for the cast and start to work.
        loadingIcon.setVisibility(View.VISIBLE);
        loadingIcon.setBackgroundResource(backgroundRes);
        AnimationDrawable ad = (AnimationDrawable) loadingIcon.getBackground();
        ad.start();
    }

    /**
     * Show a generic message depending on the devices' connection status
     */
    public void showConnectionMessage() {
        // Checks in priority order and shows exactly one message: tracker availability first, then
        // gimbal readiness, then the wheel flag.
        CaptureController tk = CaptureController.getInstance();
        if (!tk.isAvailable()) {
            showMessage(getContext().getString(StringIds.trackerUnavailable));
        } else {
            if (!camera.isGimbalReady()) {
                showMessage(getContext().getString(StringIds.gimbalNotReady));
            } else {
                if (camera.wheelEnabled) {
                    showMessage(getContext().getString(StringIds.wheelOn));
                } else {
                    showMessage(getContext().getString(StringIds.wheelOff));
                }
            }
        }
    }

    /**
     * Display a message on the screen
     */
    public void showMessage(String msg) {
        // The message stays visible until hideMessage is called.
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(msg);
    }

    /**
     * Hide the message on the screen
     */
    public void hideMessage() {
        messageText.setVisibility(View.GONE);
    }

    public void startBlinking() {
        // The null check stops repeated ping packets from restarting the fade; clearAnimation
        // resets it to null, so the next status 0 starts it again. Fading from 1 to 0.3 alpha over
        // 1 second, reversing, for 10000 repeats, runs about 10000 seconds before it stops.
        if (blinkIcon.getAnimation() == null) {
            Animation animation = new AlphaAnimation(1, 0.3f);
            animation.setRepeatCount(10000);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setDuration(1000);
            blinkIcon.startAnimation(animation);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Helpers are created before registering, so event handlers that use recordTimer and
        // confirmDialog find them set.
        initHelpers();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the blink and cancels the timer, then unregisters to balance the register in
        // onAttachedToWindow.
        blinkIcon.clearAnimation();
        recordTimer.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectState event) {
        // Only ConnectLose is handled: it hides the shooting icons that ping packets make visible.
        // Other ConnectState values are ignored.
        switch (event) {
            case ConnectLose:
                modeSpinner.setVisibility(View.GONE);
                blinkIcon.setVisibility(View.GONE);
                batteryIcon.setVisibility(View.GONE);
                modeIcon.setVisibility(View.GONE);
                bleStatus.updateStatus();
            break;
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Views are bound here because children exist only after inflation, which runs before the
        // view is attached.
        bindViews();
    }

    public void setCameraPresent(CameraController camera) {
        this.camera = camera;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ViewAction event) {
        switch (event) {
            case STOP_RECORD:
            case HIDE_RECORD_TIME:
                // While the camera suppresses the timer, both start and stop events are ignored
                // completely, including the cancel.
                if (camera.isTimerSuppressed()) {
                    return;
                }
                // While panoLocked the layout stays visible after a stop, and the next
                // START_RECORD resumes from recordTimer.elapsedSeconds instead of 0.
                if (!camera.panoLocked) {
                    recordTimeLayout.setVisibility(View.GONE);
                }
                recordTimer.cancel();
                break;
            case START_RECORD:
                if (camera.isTimerSuppressed()) {
                    return;
                }
                int seconds = 0;
                if (camera.panoLocked) {
                    seconds = recordTimer.elapsedSeconds;
                }
                recordTimeLayout.setVisibility(View.VISIBLE);
                if (CameraController.timelapseMinutes > 0) {
                    // Minutes become a whole-second limit, for example 1.5 minutes gives 90
                    // seconds; the int cast drops any fractional second.
                    int maxTime = (int) (CameraController.timelapseMinutes * 60);
                    recordTimer.prepareWithLimit(seconds, maxTime);
                } else {
                    recordTimer.prepare(seconds);
                }
                recordTimer.start();
                // In Hitchcock mode the timer still runs, but its view is hidden.
                if (camera.mode == CameraController.CaptureMode.MODE_HITCHCOCK) {
                    timerView.setVisibility(View.GONE);
                } else {
                    timerView.setVisibility(View.VISIBLE);
                }
                break;
            case SHOW_AUTO_SETTINGS_VIEW:
            case SHOW_GIMBAL_SETTINGS_VIEW:
            case SHOW_CAMERA_SETTINGS_VIEW:
            case SHOW_MANUAL_SETTINGS_VIEW:
            case SHOW_OTHER_SETTINGS_VIEW:
                // Opening any settings panel hides the status and settings button; FOCUS or
                // FOCUS_LOCK brings them back unless hide mode or the gimbal-hiding setting is on.
                bleStatus.setVisibility(GONE);
                settingsButton.setVisibility(GONE);
                break;
            case FOCUS:
                if (!hideViewMode && !CaptureSettings.hidesGimbalControls()) {
                    bleStatus.setVisibility(VISIBLE);
                    settingsButton.setVisibility(VISIBLE);
                }
                // FOCUS hides the lock label, and FOCUS_LOCK below shows it.
                focusLockText.setVisibility(GONE);
                break;
            case FOCUS_LOCK:
                if (!hideViewMode && !CaptureSettings.hidesGimbalControls()) {
                    bleStatus.setVisibility(VISIBLE);
                    settingsButton.setVisibility(VISIBLE);
                }
                focusLockText.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Disabling shows all five views without checking the gimbal-hiding setting, so it can show
     * controls that bindViews had hidden.
     */
    public void setHideViewMode(boolean enable) {
        hideViewMode = enable;
        if (enable) {
            settingsButton.setVisibility(GONE);
            bleStatus.setVisibility(GONE);
            modeSpinner.setVisibility(GONE);
            zoomSeekbar.setVisibility(GONE);
            zoomContainer.setVisibility(View.GONE);
        } else {
            settingsButton.setVisibility(VISIBLE);
            bleStatus.setVisibility(VISIBLE);
            modeSpinner.setVisibility(VISIBLE);
            zoomSeekbar.setVisibility(VISIBLE);
            zoomContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show the BLE status and the settings button when the capture mode changes
     *
     * @param mode The current mode
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CameraController.CaptureMode mode) {
        // Every capture mode value is handled the same way; only the two hide conditions can keep
        // the views hidden.
        if (!CaptureSettings.hidesGimbalControls() && !hideViewMode) {
            bleStatus.setVisibility(VISIBLE);
            settingsButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Handler for the device's information and active devices events. The binary data
     * of the ping packet is the payload of this event.
     *
     * @param event The camera's commands
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommandMessage event) {
        // The payload must have at least 6 bytes, because bytes 4 and 5 are always read. Byte 3
        // then gates further reads: a value of 3 or more reads byte 7, and 4 or more also reads
        // byte 8.
        if (event.action == CameraAction.INFORMATION_DISPLAY && event.payload != null) {
            byte[] result = (byte[]) event.payload;

            // In hide mode the icons stay hidden, but the values below are still updated.
            if (!hideViewMode) {
                //Show all of the necessary icons for shooting mode
                modeSpinner.setVisibility(View.VISIBLE);
                batteryIcon.setVisibility(View.VISIBLE);
                modeIcon.setVisibility(View.VISIBLE);
                blinkIcon.setVisibility(View.VISIBLE);
                bleStatus.updateStatus();
            }

            //Update the status icon
            int mode = result[5];
            int tmpPosition = result[4];
            // Status values outside 0..4 leave both the icon and its animation as they were; only
            // 0 blinks.
            if (mode >= 0 && mode <= 4) {
                blinkIcon.setImageResource(statusIcons[mode]);
                if (result[5] == 0) {
                    startBlinking();
                } else {
                    blinkIcon.clearAnimation();
                }
            }

            //show battery level of the phone
            int currentLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (currentLevel < 20) {
                batteryIcon.setImageResource(batteryLevelIcons[0]);
            } else if (currentLevel < 50) {
                batteryIcon.setImageResource(batteryLevelIcons[1]);
            } else if (currentLevel < 90) {
                batteryIcon.setImageResource(batteryLevelIcons[2]);
            } else {
                batteryIcon.setImageResource(batteryLevelIcons[3]);
            }

            // Reads bit 1 of byte 8: 0x02 gives (2>>1)&1 = 1, so connected, while 0x05 gives
            // (5>>1)&1 = 0, so not connected.
            if (result[3] >= 4) {
                //Bit 1 of byte 8
                boolean isConnected = (result[8] >> 1 & 1) == 1;

                //Start tracking and notify the user when the flag turns on
                if (isConnected && !connected) {
                    // Tracking starts and the toast appears only on a false to true change,
                    // because the static flag still holds the previous packet's value until after
                    // these checks.
                    CaptureController.getInstance().startTracking();

                    //Toast out the message
                    Toast.makeText(getContext(), getContext().getString(StringIds.trackingStarted), Toast.LENGTH_SHORT).show();
                }
                //Post the connection change
                if (connected && !isConnected) {
                    // Each change is posted once, and screen capture is stopped before CONNECTED
                    // is posted; a repeated identical bit posts nothing.
                    EventBus.getDefault().post(ConnectionState.DISCONNECT);
                } else if (!connected && isConnected) {
                    ScreenCaptureTracker.getInstance().stopCapture(getContext());
                    EventBus.getDefault().post(ConnectionState.CONNECTED);
                }
                connected = isConnected;
                //Show the connected icon
                if (connected) {
                    connectedIcon.setVisibility(View.VISIBLE);
                } else {
                    connectedIcon.setVisibility(View.GONE);
                }
            }

            //Refresh the drop down items if necessary
            boolean isSpecialDevice = CaptureSettings.isSpecialTypeOne() ||
                    CaptureSettings.isSpecialTypeTwo() ||
                    CaptureSettings.isSpecialTypeThree();
            // Compares the cached field with the new result, so items are reset only on a change,
            // and then refreshes the cache.
            if (this.isSpecialDevice && !isSpecialDevice) {
                modeSpinner.setItems(getResources().getStringArray(ArrayRes.modeItems));
            } else if (!this.isSpecialDevice && isSpecialDevice) {
                modeSpinner.setItems(getResources().getStringArray(ArrayRes.specialModeItems));
            }
            this.isSpecialDevice = isSpecialDevice;

            //Map the device mode to the spinner position
            if (tmpPosition >= 0 && tmpPosition <= 6) {
                int position = 0;
                if (tmpPosition == 2) {
                    DeviceState state = DeviceState.getInstance();
                    // For byte 4 equal to 2: a ready state gives 1; otherwise fpvMode 0 gives 1, 1
                    // gives 3, and any other value gives 0.
                    if (state.ready) {
                        position = 1;
                    } else {
                        if (state.fpvMode == 0) {
                            position = 1;
                        } else if (state.fpvMode == 1) {
                            position = 3;
                        } else {
                            position = 0;
                        }
                    }
                } else if (tmpPosition == 1) {
                    position = 0;
                } else if (tmpPosition == 3) {
                    position = 2;
                } else if (tmpPosition == 4) {
                    position = 3;
                } else if (tmpPosition == 5) {
                    position = 4;
                } else if (tmpPosition == 6) {
                    position = 5;
                } else if (tmpPosition == 0) {
                    // For byte 4 equal to 0: alternateMode gives 10. A special device that is not
                    // connected gives, with a tracking result, 7 when locked, 9 when searching and
                    // 8 otherwise; with no result it gives 11 when tracking is on, 12 when both
                    // tracking and gimbal are ready, and 13 otherwise. All other cases give 6.
                    if (DeviceFlags.alternateMode) {
                        position = 10;
                    } else if (isSpecialDevice && !connected) {
                        if (CaptureController.getInstance().hasResult()) {
                            TrackResult trackResult = CaptureController.getInstance().getResult();
                            if (trackResult.isLocked()) {
                                position = 7;
                            } else if (trackResult.isSearching()) {
                                position = 9;
                            } else {
                                position = 8;
                            }
                        } else {
                            if (camera.trackingEnabled) {
                                position = 11;
                            } else {
                                if (camera.isTrackingReady() && camera.isGimbalReady()) {
                                    position = 12;
                                } else {
                                    position = 13;
                                }
                            }
                        }
                    } else {
                        position = 6;
                    }
                }

                // The selection is set and the list collapsed only when the index differs, so
                // identical packets do not collapse the list again each time.
                if (modeSpinner.getSelectedIndex() != position) {
                    modeSpinner.setSelectedIndex(position);
                    modeSpinner.collapse();
                }
            }

            if (result[3] >= 3) {
                //Only checked until an active devices event has arrived
                if (!activeDevicesReceived) {
                    // Byte 7 other than 1 makes PacketBuilder ignore events until the user takes
                    // control or leaves; when byte 3 is below 3, the flag is reset to false
                    // instead.
                    PacketBuilder.ignoreEvents = result[7] != 1;
                    if (PacketBuilder.ignoreEvents) {
                        // The isAdded check keeps later packets from showing the same prompt again
                        // while it is already open.
                        if (!confirmDialog.isAdded()) {
                            final CameraControlActivity activity = (CameraControlActivity) getContext();
                            confirmDialog.setButtonAndClose(getContext().getString(StringIds.multipleDevicesTitle),
                                    getContext().getString(StringIds.multipleDevicesMessage),
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Confirming sends take-control with value 1.
                                            PacketBuilder.sendTakeControl((byte) 0x1);
                                        }
                                    }, new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Declining releases the device, saves an empty string
                                            // as the last address and finishes the activity, the
                                            // same steps as exitClickListener.
                                            AppUtils.getInstance().release();
                                            CameraCommander.getInstance().saveLastAddress("");
                                            activity.finish();
                                        }
                                    });
                            confirmDialog.show(activity.getSupportFragmentManager(), "");
                        }
                    }
                }
            } else {
                //Reset the default value
                PacketBuilder.ignoreEvents = false;
            }
        } else if (event.action == CameraAction.ACTIVE_DEVICES) {
            // Set before the throttle check, so even a throttled event ends the byte 7 checks in
            // ping packets.
            activeDevicesReceived = true;
            long currentTime = System.currentTimeMillis();
            // Events less than 10000 ms after the last handled one are dropped without updating
            // the time; for example, with a handled event at t, one at t+9999 is dropped and one
            // at t+10000 is handled.
            if (currentTime - lastActiveDevicesTime < 10000) {
                return;
            }
            lastActiveDevicesTime = currentTime;
            byte data[] = (byte[]) event.payload;
            // Only byte 5 equal to 0 shows the non-cancelable prompt and sets PacketBuilder to
            // ignore events.
            if (data[5] == 0 || data[5] == 1) {
                final CameraControlActivity activity = (CameraControlActivity) getContext();
                MessageDialogFragment dialog = new MessageDialogFragment();
                dialog.setCancelable(false);
                if (data[5] == 0) {
                    dialog.setAll(getContext().getString(StringIds.activeDevicesTitle),
                            getContext().getString(StringIds.activeDevicesMessage),
                            true, exitClickListener);
                    dialog.show(activity.getSupportFragmentManager(), "");
                    PacketBuilder.ignoreEvents = true;
                }
            }
        }
    }

    /**
     * Used as the exit action of the active-devices prompt; it casts the context to
     * CameraControlActivity to finish it.
     */
    public OnClickListener exitClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtils.getInstance().release();
            CameraCommander.getInstance().saveLastAddress("");
            ((CameraControlActivity) getContext()).finish();
        }
    };
}
