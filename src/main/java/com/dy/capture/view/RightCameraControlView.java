/*
 * A right-hand control panel for the camera screen: the shutter, record, tracking, camera-switch
 * and playback buttons, a hand-mode checkbox and a vertical mode wheel, all driving the
 * CameraController passed to setCameraPresent and the CaptureController singleton. Inflation binds
 * the children, and each attach registers with EventBus and rebuilds the wheel. Wheel scrolls end
 * in updateButtons, which turns the wheel position into a camera mode and enables or dims the
 * other controls. Events posted elsewhere (ViewAction, CaptureMode, ConnectionState,
 * CaptureQuality, ImageSource, CommandMessage) change icons and visibility on the main thread. The
 * camera must be set before any click, scroll or event reaches the handlers, since most of them
 * dereference it without a null check.
 */
package com.dy.capture.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.WheelVerticalView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cap.playback.CAPPlaybackMainActivity;
import cap.playback.PlaybackInfo;
import cap.publics.widget.WheelAdapter;

import com.dy.capture.activity.CameraControlActivity;

import app.command.CameraAction;
import app.command.CommandMessage;
import app.command.ConnectionState;

import app.camera.CameraController;
import app.camera.CameraController.CaptureMode;
import app.camera.CaptureController;
import app.camera.CaptureFragments;

import app.dialog.GuideFragment;
import app.dialog.RotatingPreviewDialog;

import app.bravilin.ImageSource;
import app.bravilin.ViewAction;

import prefs.PrefStore;

import res.ArrayRes;
import res.ColorRes;
import res.DrawableRes;
import app.res.LabelRes;
import res.StringIds;
import app.res.ViewIds;

import app.config.CaptureSettings;
import app.config.CaptureSettings.CaptureQuality;

import app.ui2.OptionDialogFragment;

import app.util.FileUtils;
import app.util.ImageLoader;
import app.util.MediaStoreHelper;

import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelClickedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

/** Camera control buttons at right side **/

public class RightCameraControlView extends FrameLayout implements View.OnClickListener {
    public CheckBox handModeCheckBox;
    public ImageView shutterButton;
    public ImageView trackButton;
    public ImageView panoButton;
    public ImageView recordButton;
    public ImageView playbackButton;
    public ImageView rotatingIcon;
    public WheelVerticalView modeWheel;
    public CaptureController gimbalController;
    public OptionDialogFragment handTipDialog;
    public GuideFragment albumDialog;
    public RotatingPreviewDialog dialogFragment;
    public CameraController camera;
    public WheelAdapter<String> wheelAdapter;
    /**
     * Set once the wheel's click, scroll and change listeners are added, so that setupWheel, which
     * runs on every attach, does not stack a second set after a detach and reattach.
     */
    private boolean wheelListenersAdded;

    /**
     * Wheel position the external long-click toggles back to: 2 in the normal layout, or 1 when
     * initAnimation sees the alternate layout, matching the first item setupWheel selects.
     */
    public int defaultIndex = 2;
    /**
     * One full turn about the view's centre in 500 ms; with a repeat count of 1 it plays twice,
     * about one second, and rotatingIcon is visible only while it runs.
     */
    public RotateAnimation rotateAnimation;
    /**
     * Cast from the inflating context, so this view can only be built inside a
     * CameraControlActivity; any other context throws ClassCastException in the constructor.
     */
    public CameraControlActivity cameraActivity;

    public RightCameraControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs before the children are inflated; rotatingIcon is only touched later, inside the
        // animation callbacks.
        initAnimation(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only once inflation has finished, so lookups and click wiring happen
        // here rather than in the constructor.
        bindViews();
    }

    public void resetWheel() {
        // Returning to defaultIndex without an animated scroll fires no scroll-finished callback,
        // so updateButtons is called directly to push the mode to the camera.
        modeWheel.setCurrentItem(defaultIndex);
        updateButtons();
    }

    public final void initAnimation(Context context) {
        if (CaptureSettings.isAlternateLayout()) defaultIndex = 1;
        cameraActivity = ((CameraControlActivity) context);
        gimbalController = CaptureController.getInstance();
        rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Repeat count 1 means one start plus one repeat, giving two turns per trigger.
        rotateAnimation.setRepeatCount(1);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rotatingIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE rather than INVISIBLE, so the icon takes no layout space between captures.
                rotatingIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public final void bindViews() {
        shutterButton = findViewById(ViewIds.shutter_button);
        trackButton = findViewById(ViewIds.track_button);
        panoButton = findViewById(ViewIds.pano_button);
        recordButton = findViewById(ViewIds.record_button);
        playbackButton = findViewById(ViewIds.playback_button);
        handModeCheckBox = findViewById(ViewIds.hand_mode_check);
        modeWheel = findViewById(ViewIds.mode_wheel);
        rotatingIcon = findViewById(ViewIds.rotating_icon);
        // All five buttons share onClick, which tells them apart by view id; the wheel and
        // checkbox listeners are added later in setupWheel.
        trackButton.setOnClickListener(this);
        panoButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        playbackButton.setOnClickListener(this);
        shutterButton.setOnClickListener(this);

        // Hide hand mode while connected and the feature is locked
        if (PingContainerView.connected) {
            if (CaptureSettings.isFeatureLocked()) {
                handModeCheckBox.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final void setupWheel() {
        // The label list depends on layout and slow-motion support, falling back to the standard
        // list when no camera is set yet. For example, the alternate layout with slow motion
        // supported picks capture_modes_alternate_video, and without it capture_modes_alternate.
        String[] modes = camera != null ?
                CaptureSettings.isAlternateLayout() ? camera.isSlowMotionSupported() ? getResources().getStringArray(ArrayRes.capture_modes_alternate_video) :
                        getResources().getStringArray(ArrayRes.capture_modes_alternate) : camera.isSlowMotionSupported() ? getResources().getStringArray(ArrayRes.capture_modes_video) :
                        getResources().getStringArray(ArrayRes.capture_modes) : getResources().getStringArray(ArrayRes.capture_modes);

        wheelAdapter = new WheelAdapter<>(getContext(), modes);
        wheelAdapter.setItemResource(LabelRes.wheel_item);
        wheelAdapter.setTextViewId(ViewIds.wheel_item_text);
        wheelAdapter.initialize();
        wheelAdapter.setTextColor(getResources().getColor(ColorRes.wheel_text));
        modeWheel.setViewAdapter(wheelAdapter);

        // The first selection equals defaultIndex for each layout, and the adapter is told the
        // same index so its highlighted item matches the wheel.
        if (CaptureSettings.isAlternateLayout()) {
            modeWheel.setCurrentItem(1);
            wheelAdapter.setCurrentIndex(1);
        } else {
            modeWheel.setCurrentItem(2);
            wheelAdapter.setCurrentIndex(2);
        }

        if (!wheelListenersAdded) {
        wheelListenersAdded = true;
        modeWheel.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(AbstractWheel wheel, final int currentItem) {
                // Tapping an item scrolls to it with animation; the mode itself changes only when
                // that scroll finishes and the scroll listener calls updateButtons.
                modeWheel.setCurrentItem(currentItem, true);
            }
        });

        modeWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                updateButtons();
            }

            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
            }
        });

        modeWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // Keeps the adapter's highlight on the centred item during every change, before
                // updateButtons runs at the end of scrolling.
                wheelAdapter.setCurrentIndex(newValue);
            }
        });
        }

        // Unlike the wheel listeners, this one is replaced on each attach, so it is never stacked.
        handModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only changes made while the box is pressed are acted on, so setChecked calls
                // made while it is not pressed, as in uncheckHandMode and the event handlers, do
                // not start or stop hand mode.
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        // When the gimbal or tracking is busy, the tap is reverted and a dialog
                        // shown instead; hand mode starts, and the box is re-checked, only when
                        // that dialog's dismiss listener fires.
                        if (CaptureSettings.isGimbalBusy() || CaptureSettings.isTrackingBusy()) {
                            handModeCheckBox.setChecked(false);
                            dialogFragment = new RotatingPreviewDialog();
                            dialogFragment.show(cameraActivity.getSupportFragmentManager(), "");
                            dialogFragment.setDismissListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handModeCheckBox.setChecked(true);
                                    CaptureController.getInstance().startHand();
                                }
                            });
                        } else {
                            // The box is reverted first and is checked again only once the hand
                            // tip is confirmed, or at once if the tip was opted out of earlier.
                            handModeCheckBox.setChecked(false);
                            showHandTip(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handModeCheckBox.setChecked(true);
                                    gimbalController.startHand();
                                }
                            });
                        }
                    } else {
                        gimbalController.stopHand();
                     }
                }
            }
        });

        modeWheel.setOverScroll(true);

        // Returning true consumes the long press even when nothing happens, so the record button's
        // normal click is not delivered as well.
        recordButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press acts only on wheel item 1: it spins the icon and takes a burst
                // capture.
                if (modeWheel.getCurrentItem() == 1) {
                    // Calls camera with no null check, so a camera must be set before this long
                    // press.
                    rotatingIcon.startAnimation(rotateAnimation);
                    camera.captureBurst();
                }
                return true;
            }
        });
    }

    /**
     * Each animator starts from the view's current rotation, so repeated calls turn smoothly from
     * wherever the last animation left off.
     */
    public void rotateViews(final int rotation) {
        ObjectAnimator.ofFloat(shutterButton, "rotation", shutterButton.getRotation(), rotation).start();
        ObjectAnimator.ofFloat(trackButton, "rotation", trackButton.getRotation(), rotation).start();
        ObjectAnimator.ofFloat(panoButton, "rotation", panoButton.getRotation(), rotation).start();
        ObjectAnimator.ofFloat(handModeCheckBox, "rotation", handModeCheckBox.getRotation(), rotation).start();
        ObjectAnimator.ofFloat(playbackButton, "rotation", playbackButton.getRotation(), rotation).start();

        // Only dialogs currently showing are turned; a dialog that is not showing is left as it
        // is.
        if (handTipDialog != null && handTipDialog.isVisible()) {
            handTipDialog.animateRotation(rotation);
        }
        if (albumDialog != null && albumDialog.isVisible()) {
            albumDialog.rotateView(rotation);
        }
        if (dialogFragment != null && dialogFragment.isVisible()) {
            dialogFragment.animateRotation(rotation);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration happens on attach and is undone on detach, so events arrive only while the
        // view is in a window; setupWheel runs after it so the wheel is rebuilt each time.
        EventBus.getDefault().register(this);
        setupWheel();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        int idx = view.getId();
        if (idx == ViewIds.pano_button) {
            camera.switchCamera();
        } else if (idx == ViewIds.record_button) {
            // The icon spins only when a recording made through preview capture is being stopped.
            if (camera.usesPreviewCapture() && camera.isRecording()) {
                rotatingIcon.startAnimation(rotateAnimation);
            }
            // panoLocked is set by the shutter button and the external long-click. Example:
            // shutter pressed while recording sets it and stops recording, and the STOP_RECORD
            // handler then only activates the shutter; the next record tap, with nothing
            // recording, clears the flag and posts STOP_RECORD again, which now restores the full
            // idle layout.
            if (camera.panoLocked && !camera.isRecording()) {
                camera.panoLocked = false;
                EventBus.getDefault().post(ViewAction.STOP_RECORD);
            } else {
                camera.panoLocked = false;
                camera.onShutter();
            }
        } else if (idx == ViewIds.track_button) {
            if (gimbalController.isTrackingActive()) {
                gimbalController.stopTracking();
            } else {
                // While connected, tracking cannot be started here: a toast is shown and nothing
                // else happens. Otherwise the guide dialog opens, built once and reused.
                if (PingContainerView.connected) {
                    Toast.makeText(getContext(), StringIds.tracking_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (albumDialog == null) albumDialog = new GuideFragment();
                    albumDialog.setGuided(CaptureSettings.isAlternateLayout());
                    albumDialog.show(cameraActivity.getSupportFragmentManager(), "");
                 }
            }
        } else if (idx == ViewIds.playback_button) {
            // Playback opens only if the camera's storage-permission check passes.
            if (camera.checkStoragePermission()) {
                try {
                    if (false) {
                        throw (ClassNotFoundException) null;
                    }
                    PlaybackInfo info = CAPPlaybackMainActivity.playbackInfo;
                    Intent intent = new Intent(cameraActivity, CAPPlaybackMainActivity.class);
                    cameraActivity.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (idx == ViewIds.shutter_button) {
            if (camera.usesPreviewCapture() && camera.isRecording()) {
                rotatingIcon.startAnimation(rotateAnimation);
            }
            camera.panoLocked = true;
            camera.onShutter();
        }
     }

    /**
     * Maps the wheel position to a camera mode, offset by one in the alternate layout (item 0
     * becomes mode 1, item 1 becomes mode 2), then sets the record icon and enables or dims the
     * track, playback, wheel and hand-mode controls. Dimmed controls use alpha 0.3.
     */
    public final void updateButtons() {
        if (CaptureSettings.isAlternateLayout()) {
            camera.setMode(modeWheel.getCurrentItem() + 1);
        } else {
            camera.setMode(modeWheel.getCurrentItem());
        }

        if (camera.hasGuide) {
            recordButton.setImageResource(DrawableRes.shutter_photo);
        } else {
            recordButton.setImageResource(DrawableRes.shutter_video);
        }
        // Hitchcock mode only disables tracking; the wheel and playback keep whatever state they
        // had before.
        if (camera.mode == CaptureMode.MODE_HITCHCOCK) {
            trackButton.setEnabled(false);
            trackButton.setAlpha(0.3f);
        } else if (camera.mode == CaptureMode.MODE_TEMPLATE) {
            setEnableWheel(false);
            trackButton.setEnabled(false);
            playbackButton.setEnabled(false);
            trackButton.setAlpha(0.3f);
            playbackButton.setAlpha(0.3f);
        } else {
            setEnableWheel(true);
            trackButton.setEnabled(true);
            playbackButton.setEnabled(true);
            trackButton.setAlpha(1f);
            playbackButton.setAlpha(1f);
        }

        // Template and timelapse both disable hand mode and clear the checkbox without pressing
        // it, so the checkbox listener does not call stopHand here.
        if (camera.mode == CaptureMode.MODE_TEMPLATE || camera.mode == CaptureMode.MODE_TIMELAPSE) {
            handModeCheckBox.setEnabled(false);
            handModeCheckBox.setAlpha(0.3f);
            uncheckHandMode();
        } else {
            handModeCheckBox.setEnabled(true);
            handModeCheckBox.setAlpha(1f);
        }
    }

    /**
     * Picks the thumbnail for the playback button. With legacy storage it uses the first entry
     * returned by listVideoFiles; otherwise it uses the latest MediaStore item under the capture
     * folder. If neither finds anything, the empty-playback icon is shown.
     */
    public void refreshThumbnail(){
        if (MediaStoreHelper.isLegacyStorage()) {
            ArrayList<String> list = FileUtils.listVideoFiles();
            int size = list.size();
            if (size > 0) {
                ImageLoader.loadImageFromUrl(cameraActivity, list.get(0), playbackButton);
            } else {
                playbackButton.setImageResource(DrawableRes.playback_empty);
            }
        } else {
            Uri uri = MediaStoreHelper.getLatestUri(getContext().getContentResolver(), FileUtils.dcimCaptureDir);
            if (uri != null) {
                ImageLoader.loadImage(cameraActivity, uri, playbackButton);
            } else {
                playbackButton.setImageResource(DrawableRes.playback_empty);
            }
        }

    }

    /**
     * Once the tip's checkbox has been ticked and confirmed, the "hand_tip" preference is true and
     * later calls run the listener at once. Either way the listener receives a null view, so it
     * must not use its argument.
     */
    public final void showHandTip(final OnClickListener listener) {
        if (PrefStore.getBoolean(getContext(), "hand_tip", false)) {
            listener.onClick(null);
        } else {
            // A new dialog is built on every call, and the handTipDialog field points at the
            // latest one so rotateViews can turn it.
            handTipDialog = new OptionDialogFragment();
            handTipDialog.show(cameraActivity.getSupportFragmentManager(), "");
            handTipDialog.setOptions(getContext().getString(StringIds.hand_tip_title), getContext()
                    .getString(StringIds.hand_tip_message), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handTipDialog.isChecked()) {
                        PrefStore.putBoolean(getContext(), "hand_tip", true);
                    }
                    listener.onClick(null);
                }
            });
        }
    }

    public void setEnableButton(boolean enable) {
        if (enable) {
            recordButton.setEnabled(true);
            recordButton.setAlpha(1f);
        } else {
            recordButton.setEnabled(false);
            recordButton.setAlpha(0.3f);
        }
    }

    /**
     * Disabling the wheel is how recording, panorama and template mode block mode changes.
     */
    public void setEnableWheel(boolean enable) {
        if (enable) {
            modeWheel.setEnabled(true);
        } else {
            modeWheel.setEnabled(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CaptureMode mode) {
        // Slow-motion mode hides tracking, camera switch and hand mode. Other modes restore the
        // first two, but show hand mode only when not connected and the feature is not locked.
        if (mode == CaptureMode.MODE_SLOW) {
            trackButton.setVisibility(INVISIBLE);
            panoButton.setVisibility(INVISIBLE);
            handModeCheckBox.setVisibility(INVISIBLE);
        } else {
            trackButton.setVisibility(VISIBLE);
            panoButton.setVisibility(VISIBLE);
            // Not connected and no feature lock
            if (!(PingContainerView.connected) && !CaptureSettings.isFeatureLocked()) {
                handModeCheckBox.setVisibility(VISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ViewAction action) {
        switch (action) {
            case START_RECORD:
                // While recording, the wheel is locked unless in template mode. The camera-switch
                // button is made INVISIBLE, keeping its space, in Hitchcock and timelapse, and
                // GONE otherwise.
                recordButton.setImageResource(DrawableRes.shutter_recording);
                if (!camera.isTemplateMode()) setEnableWheel(false);

                if (camera.mode == CaptureMode.MODE_HITCHCOCK || camera.mode == CaptureMode.MODE_TIMELAPSE) {
                    panoButton.setVisibility(INVISIBLE);
                } else {
                    panoButton.setVisibility(View.GONE);
                }

                playbackButton.setVisibility(INVISIBLE);
                if (!(camera.mode == CaptureMode.MODE_TEMPLATE) && !(camera.mode == CaptureMode.MODE_HITCHCOCK) &&
                        !(camera.mode == CaptureMode.MODE_TIMELAPSE)) {
                    // The separate shutter button appears during recording only in modes other
                    // than template, Hitchcock and timelapse, and starts unactivated.
                    shutterButton.setVisibility(View.VISIBLE);
                }

                shutterButton.setActivated(false);
                break;
            case STOP_RECORD:
                // With panoLocked set, the recording layout is kept and only the shutter is
                // activated; the idle layout returns on a later STOP_RECORD posted once the lock
                // is cleared.
                if (camera.panoLocked) {
                    shutterButton.setActivated(true);
                } else {
                    recordButton.setImageResource(DrawableRes.shutter_video);
                    if (!camera.isTemplateMode()) setEnableWheel(true);
                    playbackButton.setVisibility(VISIBLE);
                    if (camera.mode != CaptureMode.MODE_SLOW) panoButton.setVisibility(VISIBLE);
                    shutterButton.setVisibility(View.GONE);
                }
                break;
            case START_PANO:
                recordButton.setImageResource(DrawableRes.shutter_pano);
                setEnableWheel(false);
                panoButton.setVisibility(INVISIBLE);
                playbackButton.setVisibility(INVISIBLE);
                trackButton.setVisibility(INVISIBLE);
                handModeCheckBox.setVisibility(INVISIBLE);
                // Hand mode is stopped on the controller only if it was on, and the box is cleared
                // without pressing it so the checkbox listener stays silent.
                if (handModeCheckBox.isChecked()) gimbalController.stopHand();
                uncheckHandMode();
                break;
            case STOP_PANO:
                recordButton.setImageResource(DrawableRes.shutter_photo);
                setEnableWheel(true);
                panoButton.setVisibility(VISIBLE);
                playbackButton.setVisibility(VISIBLE);
                trackButton.setVisibility(VISIBLE);
                // Not connected and no feature lock
                if (!(PingContainerView.connected) && !CaptureSettings.isFeatureLocked()) {
                    handModeCheckBox.setVisibility(VISIBLE);
                }
                break;
            case START_TRACKING:
                // Tracking modes 0, 1 and 2 pick the normal, base and vector icons; any other
                // value leaves the current icon.
                int mode = CaptureController.getInstance().getMode();
                if (mode == 0) {
                    trackButton.setImageResource(DrawableRes.track_normal);
                } else if (mode == 1) {
                    trackButton.setImageResource(DrawableRes.track_base);
                } else if (mode == 2) {
                    trackButton.setImageResource(DrawableRes.track_vector);
                }
                break;
            case STOP_TRACKING:
                trackButton.setImageResource(DrawableRes.track_off);
                break;
            case STOP_HAND:
                uncheckHandMode();
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectionState connectionState) {
        // Only CONNECTED and DISCONNECT change the checkbox; any other state is ignored.
        if (connectionState == ConnectionState.CONNECTED) {
            handModeCheckBox.setVisibility(View.GONE);
        } else if (connectionState == ConnectionState.DISCONNECT) {
            handModeCheckBox.setVisibility(View.VISIBLE);
        }
    }

    public void uncheckHandMode() {
        handModeCheckBox.setChecked(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ImageSource action) {
        // A new capture's URI updates the playback thumbnail and is passed to a media scan for its
        // file path; a null URI changes nothing.
        if (action.uri != null) {
                ImageLoader.loadImage(cameraActivity, action.uri, playbackButton);
                FileUtils.scanMediaFile(getContext(), new File(MediaStoreHelper.getPathFromUri(action.uri,
                        getContext().getContentResolver())));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CaptureQuality event) {
        // Hide hand mode for CAPTURE_5 while connected
        if (PingContainerView.connected && event.equals(CaptureQuality.CAPTURE_5)) {
            handModeCheckBox.setVisibility(View.INVISIBLE);
            CaptureController.getInstance().stopHand();
        } else {
            handModeCheckBox.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommandMessage message) {
        // An external long-click is ignored in template mode, while the hand fragment shows, and
        // while panorama, the wheel or non-video recording is active. During video or slow-motion
        // recording, or while panoLocked, it acts as the shutter button. Otherwise it flips the
        // wheel between defaultIndex and the item above: with defaultIndex 2, item 2 goes to 1 and
        // any other item goes to 2.
        if (message.action == CameraAction.LONG_CLICK) {
            if (camera.mode == CaptureMode.MODE_TEMPLATE) {
                return;
            } else if (CaptureFragments.isHandFragmentShowing()) {
                return;
            } else if ((camera.mode == CaptureMode.MODE_VIDEO || camera.mode == CaptureMode.MODE_SLOW) && (camera.isRecording() || camera.panoLocked)) {
                if (camera.usesPreviewCapture() && camera.isRecording()) {
                    rotatingIcon.startAnimation(rotateAnimation);
                }
                camera.panoLocked = true;
                camera.onShutter();
                return;
            } else if (camera.isPanoActive() || camera.isRecording() || camera.isWheelActive()) {
                return;
            }
            if (modeWheel.getCurrentItem() != defaultIndex) {
                // setCurrentItem without animation fires no scroll-finished callback, so
                // updateButtons is called explicitly after it.
                modeWheel.setCurrentItem(defaultIndex);
            } else {
                modeWheel.setCurrentItem(defaultIndex - 1);
            }
            updateButtons();
        } else if (message.action == CameraAction.SHORT_CLICK) {
            // An external short-click follows the record button's path, but is dropped while the
            // template view is paused or the record button is disabled.
            if (TemplateModeView.sPaused) {
                return;
            }
            if (!recordButton.isEnabled()) return;
            if (camera.usesPreviewCapture() && camera.isRecording()) {
                rotatingIcon.startAnimation(rotateAnimation);
            }
            if (camera.panoLocked && !camera.isRecording()) {
                camera.panoLocked = false;
                EventBus.getDefault().post(ViewAction.STOP_RECORD);
            } else {
                camera.panoLocked = false;
                camera.onShutter();
            }
        }
    }

    public void setCameraPresent(CameraController camera) {
        this.camera = camera;
    }

    /** The spinning icon stops with the screen. */
    public void pause() {
        rotatingIcon.clearAnimation();
    }

    /** Ends a recording under way, as the record button would. */
    public void stopCapture() {
        if (camera.isRecording()) {
            camera.cancelRecording();
        }
    }
}
