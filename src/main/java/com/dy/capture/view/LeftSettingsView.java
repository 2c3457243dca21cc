/*
 * Builds the left-hand control strip of the camera screen. From it the user picks the pano mode,
 * the photo timer, the video resolution option, the face filter, the settings tab and the exposure
 * tab, and each choice is written through CameraPrefs or CameraController. The view is used in a
 * fixed order: the constructor takes the hosting activity, onFinishInflate binds the child views,
 * and setCameraPresent must supply the controller before any refresh or click reads it.
 * onAttachedToWindow then registers for EventBus messages and installs the listeners. Mode changes
 * and record start and stop arrive as events and rerun refreshModeUi, refreshFaceFilter and
 * refreshVideoOptions.
 */
package com.dy.capture.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.bravilin.ViewAction;

import cap.publics.widget.VerticalSeekBar;

import com.dy.capture.activity.CameraControlActivity;
import com.dy.capture.camera.CameraParams;

import app.config.CaptureSettings;

import app.camera.CameraController;
import app.camera.CameraPrefs;

import app.settings.DeviceState;

import app.ui2.OptionDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.util.BurstProgressEvent;

import org.greenrobot.eventbus.ThreadMode;

import prefs.PrefStore;

import res.ColorRes;
import res.DrawableRes;
import res.StringIds;
import app.res.ViewIds;

/**
 * A FrameLayout whose direct children are panels, and showPanel keeps exactly one of them visible.
 * Icon buttons open their option panel, and picking an option saves it and returns to
 * layout_main_panel.
 */
public class LeftSettingsView extends FrameLayout implements View.OnClickListener {

    public ImageView photoModeButton;
    public ImageView panoModeButton;
    public RadioGroup photoModeGroup;
    public ImageView faceFilterButton;
    public RadioGroup panoModeGroup;
    public View option2Row;
    public CheckBox faceFilterCheckBox;

    public VerticalSeekBar exposureSeekBar;
    public TextView seekBarValueText;
    public LinearLayout faceFilterPanel;
    public TextView faceFilterLabel;

    public RadioButton option2Button;
    public RadioButton option4Button;
    public RadioButton option1Button;
    public View option1Row;
    public RadioButton option3Button;
    public View option3Row;
    public View option4Row;
    public View option5Row;
    public RadioButton option5Button;
    public ImageView exposureModeButton;
    public RadioGroup exposureGroup;
    public ImageView settingsTabButton;
    public RadioGroup settingsGroup;

    /**
     * Caches camera.isTimeLapseMode() from the last refreshVideoOptions that got past its early
     * checks. The STOP_RECORD handler reads this cached value rather than asking the camera again.
     */
    public boolean isTimeLapseMode;
    /**
     * Null until setCameraPresent is called. Every refresh and every click except close
     * dereferences it.
     */
    public CameraController camera;
    public RadioGroup videoResolutionGroup;
    public ImageView videoSettingsButton;

    /**
     * Set once in the constructor by casting the inflating context, so the view can only be
     * inflated from a CameraControlActivity; any other context throws ClassCastException.
     */
    public CameraControlActivity activity;
    public ImageView closeButton;
    /**
     * When true, the close button resets the template instead of finishing the activity.
     */
    public boolean templateMode;

    /**
     * Only the activity is captured here. The child views do not exist until onFinishInflate, and
     * the camera is not known until setCameraPresent.
     */
    public LeftSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initActivity(context);
    }

    /**
     * Rebuilds the mode-specific part of the strip from the stored prefs and the current
     * camera.mode.
     */
    public void refreshModeUi() {
        int panoMode = CameraPrefs.getPanoMode(activity);
        int photoMode = CameraPrefs.getTimeCount(activity);
        CameraPrefs.getTimelapseMode(activity);

        // All three mode buttons start hidden, so at most one of them is revealed by the switch
        // below.
        panoModeButton.setVisibility(GONE);
        photoModeButton.setVisibility(GONE);
        videoSettingsButton.setVisibility(GONE);

        switch (camera.mode) {
            case MODE_PANO:
                panoModeButton.setVisibility(VISIBLE);
                // Only the stored values 0, 4 and 2 are matched. Any other value leaves the
                // group's selection and the button's icon as they were, while the button still
                // becomes visible. Calling check() fires the group's listener when the selection
                // changes, which saves the same value again and returns to the main panel.
                switch (panoMode) {
                    case 0:
                        panoModeGroup.check(ViewIds.rb_pano_mode_0);
                        panoModeButton.setImageResource(DrawableRes.ic_pano_mode_0);
                        break;

                    case 4:
                        panoModeGroup.check(ViewIds.rb_pano_mode_4);
                        panoModeButton.setImageResource(DrawableRes.ic_pano_mode_4);
                        break;

                    case 2:
                        panoModeGroup.check(ViewIds.rb_pano_mode_2);
                        panoModeButton.setImageResource(DrawableRes.ic_pano_mode_2);
                        break;
                }
                break;

            case MODE_PHOTO:
                photoModeButton.setVisibility(VISIBLE);
                // The stored timer value is matched against 0, 3, 5 and 10. Any other value keeps
                // the previous radio selection and icon.
                switch (photoMode) {
                    case 0:
                        photoModeGroup.check(ViewIds.rb_timer_0);
                        photoModeButton.setImageResource(DrawableRes.ic_timer_0);
                        break;

                    case 3:
                        photoModeGroup.check(ViewIds.rb_timer_3);
                        photoModeButton.setImageResource(DrawableRes.ic_timer_3);
                        break;

                    case 5:
                        photoModeGroup.check(ViewIds.rb_timer_5);
                        photoModeButton.setImageResource(DrawableRes.ic_timer_5);
                        break;

                    case 10:
                        photoModeGroup.check(ViewIds.rb_timer_10);
                        photoModeButton.setImageResource(DrawableRes.ic_timer_10);
                        break;
                }
                break;

            // The video-like modes do not toggle the video button here, because
            // refreshVideoOptions decides both its visibility and its enabled state.
            case MODE_TIMELAPSE:
            case MODE_VIDEO:
            case MODE_HITCHCOCK:
                refreshVideoOptions();
                break;
        }

        // The face filter button is hidden in slow and time-lapse modes. In hitchcock mode it
        // stays visible but is disabled and dimmed to 0.3.
        if (camera.mode == CameraController.CaptureMode.MODE_SLOW || camera.mode == CameraController.CaptureMode.MODE_TIMELAPSE) {
            faceFilterButton.setVisibility(GONE);
        } else {
            faceFilterButton.setVisibility(VISIBLE);
        }

        if (camera.mode == CameraController.CaptureMode.MODE_HITCHCOCK) {
            faceFilterButton.setEnabled(false);
            faceFilterButton.setAlpha(0.3f);
        } else {
            faceFilterButton.setEnabled(true);
            faceFilterButton.setAlpha(1f);
        }


        // refreshFaceFilter always ends by calling refreshVideoOptions. After this call the video
        // button's visibility therefore follows hasGuide and the slow-mode check, not the GONE set
        // at the top of this method.
        refreshFaceFilter();
    }

    /**
     * Runs on every attach. Each setOn...Listener call replaces the previous listener, so
     * attaching again does not stack duplicate handlers.
     */
    public final void bindListeners() {
        faceFilterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // isPressed is true only for a real touch. The setChecked calls in
                // refreshFaceFilter therefore do not write the filter back to the camera or start
                // a refresh loop.
                if (faceFilterCheckBox.isPressed()) {
                    if (b) {
                        camera.setFilter(100);
                    } else {
                        camera.setFilter(0);
                    }
                    // Re-reads the stored beauty value and redraws the icon, the label colour and
                    // the slider state to match it.
                    refreshFaceFilter();
                }
            }
        });

        exposureSeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                seekBarValueText.setText(String.valueOf(progress));
                // Maps progress inversely onto a float level: progress 0 gives 5.0, 40 gives
                // (100-40)*5/100 = 3.0, and 100 gives 0.0. The displayed number is the raw
                // progress, not the computed level.
                CameraParams.setExposureLevel((100 - progress) * 5 / 100F);
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

            }


        });

        // Each pano choice stores its numeric code and swaps the button icon to match.
        panoModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == ViewIds.rb_pano_mode_0) {
                    CameraPrefs.setPanoMode(activity, 0);
                    panoModeButton.setImageResource(DrawableRes.ic_pano_mode_0);
                } else if (i == ViewIds.rb_pano_mode_4) {
                    CameraPrefs.setPanoMode(activity, 4);
                    panoModeButton.setImageResource(DrawableRes.ic_pano_mode_4);

                    // The tip is posted only for this mode, when it is not suppressed and
                    // part1Level is below 5.
                    if (!CaptureSettings.shouldSkipPanoTip() && DeviceState.getInstance().part1Level < 5) {
                        EventBus.getDefault().post(new BurstProgressEvent(getContext().getString(StringIds.pano_mode_4_tip)));
                    }
                } else if (i == ViewIds.rb_pano_mode_2) {
                    CameraPrefs.setPanoMode(activity, 2);
                    panoModeButton.setImageResource(DrawableRes.ic_pano_mode_2);
                }

                // Any pick closes the pano panel and returns to the main panel. The camera is then
                // told to redraw its pano line for the new mode.
                showPanel(ViewIds.layout_main_panel);

                camera.updatePanoLine();
            }
        });

        // Each timer radio stores 0, 3, 5 or 10 as the count and mirrors it on the photo button.
        photoModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == ViewIds.rb_timer_0) {
                    CameraPrefs.setTimeCount(activity, 0);
                    photoModeButton.setImageResource(DrawableRes.ic_timer_0);
                } else if (i == ViewIds.rb_timer_3) {
                    CameraPrefs.setTimeCount(activity, 3);
                    photoModeButton.setImageResource(DrawableRes.ic_timer_3);
                } else if (i == ViewIds.rb_timer_5) {
                    CameraPrefs.setTimeCount(activity, 5);
                    photoModeButton.setImageResource(DrawableRes.ic_timer_5);
                } else if (i == ViewIds.rb_timer_10) {
                    CameraPrefs.setTimeCount(activity, 10);
                    photoModeButton.setImageResource(DrawableRes.ic_timer_10);
                }

                showPanel(ViewIds.layout_main_panel);
            }
        });

        // Radio options 0 to 5 map one-to-one onto the stored resolution code and the button icon.
        // This listener also runs when refreshVideoOptions calls check() with a changed id.
        videoResolutionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == ViewIds.rb_video_option_0) {
                    CameraPrefs.setVideoResolution(activity, 0);

                    videoSettingsButton.setImageResource(DrawableRes.ic_video_option_0);
                } else if (i == ViewIds.rb_video_option_1) {
                    CameraPrefs.setVideoResolution(activity, 1);

                    videoSettingsButton.setImageResource(DrawableRes.ic_video_option_1);
                } else if (i == ViewIds.rb_video_option_2) {
                    CameraPrefs.setVideoResolution(activity, 2);

                    videoSettingsButton.setImageResource(DrawableRes.ic_video_option_2);
                } else if (i == ViewIds.rb_video_option_3) {
                    CameraPrefs.setVideoResolution(activity, 3);

                    videoSettingsButton.setImageResource(DrawableRes.ic_video_option_3);
                } else if (i == ViewIds.rb_video_option_4) {
                    CameraPrefs.setVideoResolution(activity, 4);

                    videoSettingsButton.setImageResource(DrawableRes.ic_video_option_4);
                } else if (i == ViewIds.rb_video_option_5) {
                    CameraPrefs.setVideoResolution(activity, 5);

                    videoSettingsButton.setImageResource(DrawableRes.ic_video_option_5);
                }

                // The code is read back from prefs rather than taken from the branch above.
                // Options 1, 3 and 5, the rows gated by the 60 support checks, show a one-time tip
                // when the aspect ratio pref is 0, for example picking option 3 at ratio 0.
                int videoResolution = CameraPrefs.getVideoResolution(getContext());

                if ((videoResolution == 1
                        || videoResolution == 3
                        || videoResolution == 5)
                        && CameraPrefs.getAspectRatio(getContext()) == 0) {
                    showFrame60Tip();
                }

                showPanel(ViewIds.layout_main_panel);
            }
        });

        // The chosen tab index is remembered so that reopening the settings panel reposts the same
        // view action. The event bus shows the actual settings view.
        settingsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == ViewIds.rb_settings_camera) {
                    settingsTabIndex = 0;

                    EventBus.getDefault().post(ViewAction.SHOW_CAMERA_SETTINGS_VIEW);
                } else if (i == ViewIds.rb_settings_gimbal) {
                    settingsTabIndex = 1;

                    EventBus.getDefault().post(ViewAction.SHOW_GIMBAL_SETTINGS_VIEW);
                } else if (i == ViewIds.rb_settings_other) {
                    settingsTabIndex = 2;

                    EventBus.getDefault().post(ViewAction.SHOW_OTHER_SETTINGS_VIEW);
                }
            }
        });

        // Switches the camera's autoEnabled flag and the exposure icon, and asks for the matching
        // settings view. refreshSettings then runs for either choice.
        exposureGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == ViewIds.rb_exposure_auto) {
                    exposureTabIndex = 0;
                    camera.autoEnabled = true;
                    exposureModeButton.setImageResource(DrawableRes.ic_exposure_auto);

                    EventBus.getDefault().post(ViewAction.SHOW_AUTO_SETTINGS_VIEW);
                } else if (i == ViewIds.rb_exposure_manual) {
                    exposureTabIndex = 1;
                    camera.autoEnabled = false;
                    exposureModeButton.setImageResource(DrawableRes.ic_exposure_manual);

                    EventBus.getDefault().post(ViewAction.SHOW_MANUAL_SETTINGS_VIEW);
                }

                camera.refreshSettings();
            }
        });
    }

    /**
     * Called from onFinishInflate, so every findViewById here searches the inflated children.
     * Every other method assumes these fields are non-null.
     */
    public final void bindViews() {
        settingsTabButton = findViewById(ViewIds.iv_settings);
        exposureModeButton = findViewById(ViewIds.iv_exposure_mode);
        closeButton = findViewById(ViewIds.iv_close);
        panoModeButton = findViewById(ViewIds.iv_pano_mode);
        photoModeButton = findViewById(ViewIds.iv_photo_mode);
        videoSettingsButton = findViewById(ViewIds.iv_video_settings);
        panoModeGroup = findViewById(ViewIds.rg_pano_mode);
        photoModeGroup = findViewById(ViewIds.rg_photo_mode);
        videoResolutionGroup = findViewById(ViewIds.rg_video_resolution);
        settingsGroup = findViewById(ViewIds.rg_settings);
        exposureGroup = findViewById(ViewIds.rg_exposure);

        option4Button = findViewById(ViewIds.rb_video_option_4);
        option4Button = findViewById(ViewIds.rb_video_option_4);
        option5Button = findViewById(ViewIds.rb_video_option_5);
        option1Button = findViewById(ViewIds.rb_video_option_1);
        option1Row = findViewById(ViewIds.row_video_option_1);
        
        option2Button = findViewById(ViewIds.rb_video_option_2);
        option3Button = findViewById(ViewIds.rb_video_option_3);

        option3Row = findViewById(ViewIds.row_video_option_3);
        option2Row = findViewById(ViewIds.row_video_option_2);

        option4Row = findViewById(ViewIds.row_video_option_4);

        option5Row = findViewById(ViewIds.row_video_option_5);

        exposureSeekBar = findViewById(ViewIds.sb_face_filter_level);
        seekBarValueText = findViewById(ViewIds.tv_face_filter_level);
        faceFilterPanel = findViewById(ViewIds.ll_face_filter);
        faceFilterCheckBox = findViewById(ViewIds.cb_face_filter);
        faceFilterLabel = findViewById(ViewIds.tv_face_filter);
        faceFilterButton = findViewById(ViewIds.iv_face_filter);
        // All seven icon buttons share onClick, which tells them apart by view id.
        faceFilterButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        settingsTabButton.setOnClickListener(this);
        exposureModeButton.setOnClickListener(this);
        panoModeButton.setOnClickListener(this);
        photoModeButton.setOnClickListener(this);
        videoSettingsButton.setOnClickListener(this);
    }


    /**
     * Each icon animates from its current rotation, which may be mid-animation, to the absolute
     * target angle. Calling this twice with the same degree ends on the same angle.
     */
    public void rotateIcons(int degree) {
        ObjectAnimator.ofFloat(closeButton, "rotation", closeButton.getRotation(), degree).start();
        ObjectAnimator.ofFloat(panoModeButton, "rotation", panoModeButton.getRotation(), degree).start();
        ObjectAnimator.ofFloat(photoModeButton, "rotation", photoModeButton.getRotation(), degree).start();
        ObjectAnimator.ofFloat(faceFilterButton, "rotation", faceFilterButton.getRotation(), degree).start();
        ObjectAnimator.ofFloat(videoSettingsButton, "rotation", videoSettingsButton.getRotation(), degree).start();
        ObjectAnimator.ofFloat(settingsTabButton, "rotation", settingsTabButton.getRotation(), degree).start();
        ObjectAnimator.ofFloat(exposureModeButton, "rotation", exposureModeButton.getRotation(), degree).start();
    }

    /**
     * Stored value 100 means on. Every other value, including 0, takes the off branch.
     */
    public void refreshFaceFilter() {
        if (CameraPrefs.getBeautyFilter(activity) == 100) {
            faceFilterCheckBox.setChecked(true);

            faceFilterButton.setImageResource(DrawableRes.ic_face_filter_on);
            faceFilterLabel.setTextColor(getContext().getResources().getColor(ColorRes.face_filter_on_text));

            // The level slider can be used only while the filter is on. When the filter is off the
            // slider is disabled and its panel is dimmed to 0.5.
            exposureSeekBar.setEnabled(true);

            faceFilterPanel.setAlpha(1f);

            // The spinner refresh event is posted only when the filter turns on.
            EventBus.getDefault().post(ViewAction.REFRESH_FACE_FILTER_SPINNER);
        } else {
            faceFilterCheckBox.setChecked(false);

            faceFilterButton.setImageResource(DrawableRes.ic_face_filter_off);
            faceFilterLabel.setTextColor(getContext().getResources().getColor(ColorRes.face_filter_off_text));

            exposureSeekBar.setEnabled(false);

            faceFilterPanel.setAlpha(0.5f);
        }
        // Keeps the video options in step after every face filter refresh, subject to that
        // method's own early return.
        refreshVideoOptions();
    }

    /**
     * Shows, enables and fills the video resolution options from what the camera reports it
     * supports. It rewrites the stored code whenever that code points at a hidden option.
     */
    public final void refreshVideoOptions() {
        // If the camera is not ready, nothing is touched, and the button keeps its last
        // visibility, state and icon.
        if (!camera.isCameraReady()) {
            return;
        }

        // With a guide active, or in slow mode, the whole video settings button is hidden.
        if (!camera.hasGuide && camera.mode != CameraController.CaptureMode.MODE_SLOW) {
            videoSettingsButton.setVisibility(VISIBLE);

            isTimeLapseMode = camera.isTimeLapseMode();
            // Options are editable only when audio is not being recorded and the flag above is set
            // or preview capture is off.
            if (!camera.isRecordingAudio() && (isTimeLapseMode || !camera.usesPreviewCapture())) {
                videoSettingsButton.setEnabled(true);
                videoSettingsButton.setAlpha(1f);
                // Works on a local copy of the stored code, which each fallback below updates
                // together with the pref. Later checks therefore see the value after earlier
                // fallbacks.
                int videoResolution = CameraPrefs.getVideoResolution(activity);

                // Hide unsupported options and fall back from a hidden selection
                if (!isTimeLapseMode && camera.isHd60Supported()) {
                    option1Row.setVisibility(VISIBLE);
                    option1Button.setVisibility(VISIBLE);
                } else {
                    option1Row.setVisibility(GONE);
                    option1Button.setVisibility(GONE);
                    if (videoResolution == 1) {
                        videoResolution = 0;
                        CameraPrefs.setVideoResolution(activity, 0);
                    }
                }
                // Option 2 is decided before options 3, 4 and 5, because their fallbacks test
                // option 2's visibility. For example, time-lapse without full-HD support with a
                // stored 4 and no UHD time-lapse falls back to 0, not 2.
                if (isTimeLapseMode && !com.dy.capture.camera.CameraController.sTimeLapseFullHdSupported) {
                    option2Button.setVisibility(GONE);
                    option2Row.setVisibility(GONE);
                    if (videoResolution == 2) {
                        videoResolution = 0;
                        CameraPrefs.setVideoResolution(activity, 0);
                    }
                } else {
                    option2Button.setVisibility(VISIBLE);
                    option2Row.setVisibility(VISIBLE);
                }

                if (!isTimeLapseMode && camera.isFullHd60Supported()) {
                    option3Row.setVisibility(VISIBLE);
                    option3Button.setVisibility(VISIBLE);
                } else {
                    option3Row.setVisibility(GONE);
                    option3Button.setVisibility(GONE);
                    if (videoResolution == 3) {
                        videoResolution = option2Button.getVisibility() == VISIBLE ? 2 : 0;
                        CameraPrefs.setVideoResolution(activity, videoResolution);
                    }
                }

                // Option 4 is the only option shown in both paths. It depends on the static
                // time-lapse UHD flag in time-lapse mode and on the camera view's UHD check
                // otherwise.
                if (isTimeLapseMode && com.dy.capture.camera.CameraController.sTimeLapseUhdSupported
                        || !isTimeLapseMode && camera.cameraView.isUhdSupported()) {
                    option4Row.setVisibility(VISIBLE);
                    option4Button.setVisibility(VISIBLE);
                } else {
                    option4Row.setVisibility(GONE);
                    option4Button.setVisibility(GONE);
                    if (videoResolution == 4) {
                        videoResolution = option2Button.getVisibility() == VISIBLE ? 2 : 0;
                        CameraPrefs.setVideoResolution(activity, videoResolution);
                    }
                }

                if (!isTimeLapseMode && camera.isUhd60Supported()) {
                    option5Row.setVisibility(VISIBLE);
                    option5Button.setVisibility(VISIBLE);
                } else {
                    option5Row.setVisibility(GONE);
                    option5Button.setVisibility(GONE);
                    if (videoResolution == 5) {
                        videoResolution = option2Button.getVisibility() == VISIBLE ? 2 : 0;
                        CameraPrefs.setVideoResolution(activity, videoResolution);
                    }
                }

                // By now the code names a visible option, except when the stored value was outside
                // 0 to 5, in which case nothing is selected. A changed check() reaches the group
                // listener, which may show the tip and switch to the main panel.
                switch (videoResolution) {
                    case 0: {
                        videoResolutionGroup.check(ViewIds.rb_video_option_0);
                        videoSettingsButton.setImageResource(DrawableRes.ic_video_option_0);
                        break;
                    }
                    case 1: {
                        videoResolutionGroup.check(ViewIds.rb_video_option_1);
                        videoSettingsButton.setImageResource(DrawableRes.ic_video_option_1);
                        break;
                    }
                    case 2: {
                        videoResolutionGroup.check(ViewIds.rb_video_option_2);
                        videoSettingsButton.setImageResource(DrawableRes.ic_video_option_2);
                        break;
                    }
                    case 3: {
                        videoResolutionGroup.check(ViewIds.rb_video_option_3);
                        videoSettingsButton.setImageResource(DrawableRes.ic_video_option_3);
                        break;
                    }
                    case 4: {
                        videoResolutionGroup.check(ViewIds.rb_video_option_4);
                        videoSettingsButton.setImageResource(DrawableRes.ic_video_option_4);
                        break;
                    }
                    case 5: {
                        videoResolutionGroup.check(ViewIds.rb_video_option_5);
                        videoSettingsButton.setImageResource(DrawableRes.ic_video_option_5);
                        break;
                    }
                }
            } else {
                // While audio is recording, or preview capture is on outside time-lapse, the
                // button stays visible but disabled, dimmed to 0.5, with the option 2 icon.
                videoSettingsButton.setEnabled(false);
                videoSettingsButton.setAlpha(0.5f);
                videoSettingsButton.setImageResource(DrawableRes.ic_video_option_2);
            }
        } else {
            videoSettingsButton.setVisibility(GONE);
        }
    }

    /**
     * Shows only the direct child whose id equals the argument and hides the rest. An id with no
     * matching child hides every panel.
     */
    public void showPanel(int i) {
        for (int j = 0; j < getChildCount(); j++) {
            View childAt = getChildAt(j);
            if (childAt.getId() == i) {
                childAt.setVisibility(View.VISIBLE);
            } else {
                childAt.setVisibility(View.GONE);
            }
        }

        // The settings and exposure tab strips use the settings background, and every other panel
        // uses the normal one.
        if (i == ViewIds.rg_settings || i == ViewIds.rg_exposure) {
            setBackgroundColor(getResources().getColor(ColorRes.settings_panel_background));
        } else {
            setBackgroundColor(getResources().getColor(ColorRes.panel_background));
        }
    }

    /**
     * Registration is paired with the unregister in onDetachedFromWindow, so events stop while the
     * view is off screen.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        EventBus.getDefault().register(this);

        bindListeners();
    }

    /**
     * Tab indexes are remembered between openings, and both start at 0: the camera tab and the
     * auto exposure tab.
     */
    public int exposureTabIndex;
    public int settingsTabIndex;

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Before the camera is ready only the close button responds. Every other icon click is
        // ignored.
        if (camera.isCameraReady() || id == ViewIds.iv_close) {
            if (id == ViewIds.iv_close) {
                // In template mode close only resets the template, and the activity stays open.
                if (templateMode) {
                    camera.resetTemplate();
                } else {
                    activity.finish();
                }
            } else if (id == ViewIds.iv_pano_mode) {
                showPanel(ViewIds.rg_pano_mode);
            } else if (id == ViewIds.iv_photo_mode) {
                showPanel(ViewIds.rg_photo_mode);
            } else if (id == ViewIds.iv_video_settings) {
                showPanel(ViewIds.rg_video_resolution);
                refreshVideoOptions();
            } else if (id == ViewIds.iv_face_filter) {
                showPanel(ViewIds.layout_face_filter_panel);
            } else if (id == ViewIds.iv_settings) {
                showPanel(ViewIds.rg_settings);

                // The gimbal and other tabs are hidden together with their dividers each time the
                // panel opens. Nothing here shows them again.
                if (CaptureSettings.shouldHideDeviceTabs()) {
                    settingsGroup.findViewById(ViewIds.divider_settings_gimbal).setVisibility(GONE);
                    settingsGroup.findViewById(ViewIds.rb_settings_gimbal).setVisibility(GONE);
                    settingsGroup.findViewById(ViewIds.divider_settings_other).setVisibility(GONE);
                    settingsGroup.findViewById(ViewIds.rb_settings_other).setVisibility(GONE);
                }

                // Reopens whichever settings view was last chosen, because checking the already
                // checked radio would not fire the group listener.
                switch (settingsTabIndex) {
                    case 0:
                        EventBus.getDefault().post(ViewAction.SHOW_CAMERA_SETTINGS_VIEW);
                        break;

                    case 1:
                        EventBus.getDefault().post(ViewAction.SHOW_GIMBAL_SETTINGS_VIEW);
                        break;

                    case 2:
                        EventBus.getDefault().post(ViewAction.SHOW_OTHER_SETTINGS_VIEW);
                        break;
                }
            } else if (id == ViewIds.iv_exposure_mode) {
                showPanel(ViewIds.rg_exposure);

                switch (exposureTabIndex) {
                    case 0:
                        EventBus.getDefault().post(ViewAction.SHOW_AUTO_SETTINGS_VIEW);
                        break;

                    case 1:
                        EventBus.getDefault().post(ViewAction.SHOW_MANUAL_SETTINGS_VIEW);
                        break;
                }
            }
        }
    }

    /**
     * The EventBus unregister here is paired with the register in onAttachedToWindow.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        EventBus.getDefault().unregister(this);
    }

    /**
     * bindViews runs here because child views are only findable after inflation completes.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        bindViews();
    }

    /**
     * Delivered on the main thread, so the view updates below run directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ViewAction viewAction) {
        // Any focus event collapses whatever option panel is open.
        if (viewAction == ViewAction.FOCUS
                || viewAction == ViewAction.FOCUS_LOCK) {
            showPanel(ViewIds.layout_main_panel);
        }

        // The resolution icon is refreshed only in the three video-like modes.
        if (viewAction == ViewAction.REFRESH_RESOLUTION_ICON) {
            if (camera.mode == CameraController.CaptureMode.MODE_VIDEO
                    || camera.mode == CameraController.CaptureMode.MODE_HITCHCOCK
                    || camera.mode == CameraController.CaptureMode.MODE_TIMELAPSE) {
                refreshVideoOptions();
            }
        }

        // Recording dims both buttons to 0.3 and disables them. After STOP_RECORD the face filter
        // is always re-enabled, but the video button only when the cached time-lapse flag is set,
        // or when pano is not locked and preview capture is off.
        if (viewAction == ViewAction.START_RECORD) {
            videoSettingsButton.setEnabled(false);
            videoSettingsButton.setAlpha(0.3f);

            faceFilterButton.setEnabled(false);
            faceFilterButton.setAlpha(0.3f);
        } else if (viewAction == ViewAction.STOP_RECORD) {
            if (isTimeLapseMode || !camera.panoLocked && !camera.usesPreviewCapture()) {
                videoSettingsButton.setEnabled(true);
                videoSettingsButton.setAlpha(1f);
            }

            faceFilterButton.setEnabled(true);
            faceFilterButton.setAlpha(1f);
        }

        // Redraws the face filter state, which also reruns refreshVideoOptions.
        if (viewAction == ViewAction.REFRESH_FACE_FILTER_ICON) {
            refreshFaceFilter();
        }
    }

    /**
     * Shows an option dialog unless the "frame_60_tip" pref is already true.
     */
    public final void showFrame60Tip() {
        if (!PrefStore.getBoolean(getContext(), "frame_60_tip", false)) {
            OptionDialogFragment dialog = new OptionDialogFragment();
            dialog.show(activity.getSupportFragmentManager(), "");

            dialog.setOptions(getContext().getString(StringIds.frame_60_tip_text), getContext().getString(StringIds.frame_60_tip_confirm), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tip is suppressed only if the dialog's check box is ticked when the
                    // confirm option is clicked; otherwise it appears again on the next matching
                    // pick.
                    if (dialog.isChecked()) {
                        PrefStore.putBoolean(getContext(), "frame_60_tip", true);
                    }
                }
            });
        }
    }

    /**
     * Switches the close icon so that the user can tell a template reset from leaving the screen.
     */
    public void setTemplateMode(boolean templateMode) {
        this.templateMode = templateMode;

        if (templateMode) {
            closeButton.setImageResource(DrawableRes.ic_close_template);
        } else {
            closeButton.setImageResource(DrawableRes.ic_close);
        }
    }

    /**
     * A capture mode change closes any open option panel before the strip is rebuilt for the new
     * mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CameraController.CaptureMode captureMode) {
        showPanel(ViewIds.layout_main_panel);
        refreshModeUi();
    }

    public final void initActivity(Context context) {
        this.activity = ((CameraControlActivity) context);
    }

    /**
     * Must be called before the view is shown or clicked, since refreshModeUi, onClick and the
     * event handlers read camera without a null check.
     */
    public void setCameraPresent(CameraController camera) {
        this.camera = camera;
    }
}
