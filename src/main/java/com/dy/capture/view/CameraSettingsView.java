/*
 * Runs the camera settings panel: its spinners and switches are filled from CameraPrefs, and each
 * user choice is written back to CameraPrefs, the CameraController, or both. onFinishInflate looks
 * up the child views from the layout. onAttachedToWindow then registers for EventBus, loads saved
 * values and attaches listeners, in that order, so the saved values are loaded before this call
 * attaches its listeners. The controller and cameraIds are supplied later by setCameraPresent, and
 * the listeners and event handlers that read them need that call to have happened first.
 * Main-thread EventBus messages keep enabled states, the chosen camera and open lists in step with
 * recording, tracking and mode changes.
 */
package com.dy.capture.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.camera.CameraController;
import app.camera.CameraPrefs;
import app.camera.CaptureController;
import app.capture.ui.BaseCameraActivity;
import app.display.AspectRatio;
import app.bravilin.ViewAction;
import app.ui2.OptionDialogFragment;

import cap.publics.widget.CAPSwitchCompat;

import filter.FilterConfig;

import base.BaseActivity;

import com.jaredrummler.materialspinner.MaterialSpinner;

import prefs.PrefStore;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import res.ArrayRes;
import res.StringIds;
import app.res.ViewIds;

import java.util.ArrayList;

/**
 * Holds no settings of its own: the selections shown are either read from CameraPrefs or pushed to
 * the controller as they change.
 */
public class CameraSettingsView extends LinearLayout {
    /**
     * Set from the constructor's context, and used for strings, the fragment manager of the tip
     * dialogs and the facing preference.
     */
    public BaseActivity activity;
    public MaterialSpinner modeSpinner;
    public MaterialSpinner formatSpinner;
    public MaterialSpinner cameraSpinner;
    public MaterialSpinner gridSpinner;
    public MaterialSpinner filterSpinner;
    public MaterialSpinner handTimeSpinner;
    public CAPSwitchCompat soundSwitch;
    public CAPSwitchCompat mirrorSwitch;
    public CAPSwitchCompat stabilizationSwitch;
    public MaterialSpinner ratioSpinner;
    public CameraController controller;
    /**
     * Filled by setCameraPresent from the controller, with positions that line up with
     * cameraSpinner entries, so a spinner position indexes straight into this array.
     */
    public String[] cameraIds;
    public FrameLayout zoomLayout;

    public CameraSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires the view to be inflated with a BaseActivity as its context; any other
        // context fails here.
        attachActivity(context);
    }

    /**
     * Collapses every spinner so no dropdown list stays open; the FOCUS and FOCUS_LOCK events call
     * it.
     */
    public void refreshSpinnerTips() {
        filterSpinner.collapse();
        gridSpinner.collapse();
        modeSpinner.collapse();
        formatSpinner.collapse();
        cameraSpinner.collapse();
        handTimeSpinner.collapse();
        ratioSpinner.collapse();
    }

    /**
     * Each spinner is turned by screenRotation minus 90, so a screenRotation of 90 leaves it at 0
     * degrees. Mode and format always start at their first entry instead of a saved value, and
     * cameraSpinner only gets its rotation here because its entries come from setCameraPresent.
     */
    public void initSettings() {
        modeSpinner.setItems(getResources().getStringArray(ArrayRes.cap_mode));
        modeSpinner.setSelectedIndex(0);
        modeSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        formatSpinner.setItems(getResources().getStringArray(ArrayRes.cap_format));
        formatSpinner.setSelectedIndex(0);
        formatSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        cameraSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        gridSpinner.setItems(getResources().getStringArray(ArrayRes.cap_ratio));
        gridSpinner.setSelectedIndex(CameraPrefs.getGridMode(getContext()));
        gridSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        handTimeSpinner.setItems(getResources().getStringArray(ArrayRes.cap_handtime));
        handTimeSpinner.setSelectedIndex(CameraPrefs.getHandDuration(getContext()));
        handTimeSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        filterSpinner.setItems(getResources().getStringArray(ArrayRes.cap_filter));
        filterSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        int idx = CameraPrefs.getBeautyFilter(getContext());
        // A stored value of 100 is shown as the first entry, and any other stored value is used
        // directly as the index.
        if (idx == 100) {
            idx = 0;
            filterSpinner.setSelectedIndex(idx);
        } else {
            filterSpinner.setSelectedIndex(idx);
        }
        soundSwitch.setChecked(CameraPrefs.isCameraSound(getContext()));
        mirrorSwitch.setChecked(CameraPrefs.isMirror(getContext()));
        stabilizationSwitch.setChecked(CameraPrefs.isVideoStabilization(getContext()));
        ratioSpinner.setItems(getResources().getStringArray(ArrayRes.cap_aspect_ratio));
        ratioSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        // The ratio listener stores its position, so a stored 0 maps back to entry 0 and any other
        // stored value maps to entry 1.
        if (CameraPrefs.getAspectRatio(getContext()) == 0) {
            ratioSpinner.setSelectedIndex(0);
        } else {
            ratioSpinner.setSelectedIndex(1);
        }
    }

    /**
     * Attaches one listener per control. Most of them write CameraPrefs, the controller, or both,
     * and some also post EventBus refresh messages or show a one-time tip.
     */
    public final void bindActions() {
        cameraSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner materialSpinner, int position, long id, Object item) {
                // The position picks the id from cameraIds, which is stored as the facing before
                // the preview is stopped.
                CameraPrefs.setFacing(activity, cameraIds[position]);
                controller.stopPreview();
            }
        });
        modeSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner materialSpinner, int position, long id, Object item) {
                // The mode list has two entries or four (see updateShootMode). In the two-entry
                // list, position 1 stands for flash mode 3, so positions 0 and 1 map to modes 0
                // and 3. In the four-entry list, the position is the mode itself.
                if (modeSpinner.getItems().size() == 2) {
                    if (position == 0) {
                        controller.setFlashMode(0);
                    } else if (position == 1) {
                        controller.setFlashMode(3);
                    }
                } else {
                    controller.setFlashMode(position);
                }
            }
        });
        formatSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner materialSpinner, int position, long id, Object item) {
                controller.setFormat(position);
            }
        });
        gridSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, int position, long id, Object item) {
                // Stored before it is applied, so initSettings shows the same grid the next time
                // the view is attached.
                CameraPrefs.setGridMode(getContext(), position);
                controller.setGridType(position);
            }
        });
        filterSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, int position, long id, Object item) {
                controller.setFilter(position);
                // Only a non-first entry raises the beautify tip and the face filter icon refresh.
                // The resolution icon is refreshed for every choice, including the first entry.
                if (position != 0) {
                    showBeautifyTip();
                    EventBus.getDefault().post(ViewAction.REFRESH_FACE_FILTER_ICON);
                }
                EventBus.getDefault().post(ViewAction.REFRESH_RESOLUTION_ICON);
            }
        });
        handTimeSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, int position, long id, Object item) {
                // Only saved here; nothing in this view acts on the hand duration right away.
                CameraPrefs.setHandDuration(getContext(), position);
            }
        });

        // Each of the three switches writes its preference on every change, including the
        // setChecked calls made in initSettings once the listeners exist.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                CameraPrefs.setCameraSound(getContext(), isChecked);
            }
        });
        mirrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                CameraPrefs.setMirror(getContext(), isChecked);
            }
        });
        stabilizationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                CameraPrefs.setVideoStabilization(getContext(), isChecked);
                // The tip appears only when stabilization is turned on, and showStabilizationTip
                // shows it only if its flag is still unset.
                if (isChecked) {
                    showStabilizationTip();
                }
            }
        });
        ratioSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, int position, long id, Object item) {
                // Position 0 selects 4:3 and every other position selects 16:9. The raw position
                // is stored afterwards, and the tip is offered on each change.
                if (position == 0) {
                    controller.setAspectRatio(AspectRatio.FOUR_THREE);
                } else {
                    controller.setAspectRatio(AspectRatio.SIXTEEN_NINE);
                }
                CameraPrefs.setAspectRatio(getContext(), position);
                showRatioTip();
            }
        });
    }

    /**
     * Called from onFinishInflate, so these fields are set before onAttachedToWindow runs
     * initSettings and bindActions on them.
     */
    public final void findViews() {
        modeSpinner = findViewById(ViewIds.spinner_mode);
        formatSpinner = findViewById(ViewIds.spinner_format);
        cameraSpinner = findViewById(ViewIds.spinner_camera);
        gridSpinner = findViewById(ViewIds.spinner_grid);
        filterSpinner = findViewById(ViewIds.spinner_filter);
        handTimeSpinner = findViewById(ViewIds.spinner_handtime);
        soundSwitch = findViewById(ViewIds.switch_facedetect);
        mirrorSwitch = findViewById(ViewIds.switch_mirror);
        stabilizationSwitch = findViewById(ViewIds.switch_stabilization);
        zoomLayout = findViewById(ViewIds.zoom_draw);
        ratioSpinner = findViewById(ViewIds.spinner_ratio);
    }


    /**
     * Every spinner is collapsed as well as rotated, so no open list remains drawn at the old
     * angle, and requestLayout makes it measure again after the turn.
     */
    public void setScreenRotation(int rotation) {
        filterSpinner.setRotation(rotation);
        filterSpinner.collapse();
        filterSpinner.requestLayout();
        gridSpinner.setRotation(rotation);
        gridSpinner.collapse();
        gridSpinner.requestLayout();
        modeSpinner.setRotation(rotation);
        modeSpinner.collapse();
        modeSpinner.requestLayout();
        formatSpinner.setRotation(rotation);
        formatSpinner.collapse();
        formatSpinner.requestLayout();
        cameraSpinner.setRotation(rotation);
        cameraSpinner.collapse();
        cameraSpinner.requestLayout();
        handTimeSpinner.setRotation(rotation);
        handTimeSpinner.collapse();
        handTimeSpinner.requestLayout();
        ratioSpinner.setRotation(rotation);
        ratioSpinner.collapse();
        ratioSpinner.requestLayout();
    }


    /**
     * Does a linear search of cameraIds for the stored facing and selects the first match. If no
     * id matches, the current selection stays unchanged.
     */
    public void requestSelectCamera() {
        String facing = CameraPrefs.getFacing(activity);
        for (int i = 0; i < cameraIds.length; i++) {
            if (facing.equals(cameraIds[i])) {
                cameraSpinner.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Switches the mode spinner between the two-entry cap_mode list and the four-entry
     * cap_mode_light list. Photo and pano capture use the four-entry list, and other modes use the
     * two-entry list. The size checks make a repeated call a no-op once the right list is shown.
     * The spinner is disabled and dimmed when auto is off or Hitchcock mode is on.
     */
    public void updateShootMode() {
        if (controller.autoEnabled && !controller.isHitchcockMode()) {
            modeSpinner.setEnabled(true);
            modeSpinner.setAlpha(1f);
            if (controller.mode == CameraController.CaptureMode.MODE_PANO || controller.mode == CameraController.CaptureMode.MODE_PHOTO) {
                if (modeSpinner.getItems().size() != 2) {
                    return;
                }
                int selectIndex = modeSpinner.getSelectedIndex();
                String[] modeArray = getResources().getStringArray(ArrayRes.cap_mode_light);
                modeSpinner.setItems(modeArray);
                modeSpinner.requestLayout();
                // Going from two entries to four keeps the flash mode: entry 0 stays 0 with mode
                // 0, and entry 1 (mode 3) becomes entry 3, with mode 3 sent again.
                if (selectIndex == 0) {
                    modeSpinner.setSelectedIndex(0);
                    controller.setFlashMode(0);
                } else if (selectIndex == 1) {
                    modeSpinner.setSelectedIndex(3);
                    controller.setFlashMode(3);
                }
            } else {
                if (modeSpinner.getItems().size() != 4) {
                    return;
                }
                int selectIndex = modeSpinner.getSelectedIndex();
                String[] modeArray = getResources().getStringArray(ArrayRes.cap_mode);
                modeSpinner.setItems(modeArray);
                modeSpinner.requestLayout();
                // Positions 0 to 2 all fall back to the first entry and shoot mode 0. Position 3
                // becomes entry 1, which already means mode 3, so setFlashMode is not called.
                if (selectIndex == 0 || selectIndex == 1 || selectIndex == 2) {
                    modeSpinner.setSelectedIndex(0);
                    controller.setFlashMode(0);
                } else if (selectIndex == 3) {
                    modeSpinner.setSelectedIndex(1);
                }
            }
        } else {
            modeSpinner.setEnabled(false);
            modeSpinner.setAlpha(0.3f);
        }
    }


    /**
     * Filter and camera choices are locked in slow and Hitchcock modes, while recording and while
     * pano is locked. The ratio choice is locked while recording, under pano lock, in template
     * mode, and while tracking or hand capture is active. A locked control is disabled and drawn
     * at 0.3 alpha.
     */
    public void updateViewState() {
        if (controller.mode == CameraController.CaptureMode.MODE_SLOW
                || controller.mode == CameraController.CaptureMode.MODE_HITCHCOCK
                || controller.isRecording()
                || controller.panoLocked) {
            filterSpinner.setEnabled(false);
            filterSpinner.setAlpha(0.3f);
            cameraSpinner.setEnabled(false);
            cameraSpinner.setAlpha(0.3f);
        } else {
            filterSpinner.setEnabled(true);
            filterSpinner.setAlpha(1f);
            cameraSpinner.setEnabled(true);
            cameraSpinner.setAlpha(1f);
        }

        if (controller.isRecording()
                || controller.panoLocked
                || controller.isTemplateMode()
                || CaptureController.getInstance().isTrackingActive()
                || CaptureController.getInstance().isHandActive()) {
            ratioSpinner.setEnabled(false);
            ratioSpinner.setAlpha(0.3f);
        } else {
            ratioSpinner.setEnabled(true);
            ratioSpinner.setAlpha(1f);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The registration here pairs with the unregister in onDetachedFromWindow, so events reach
        // this view only while it is attached.
        EventBus.getDefault().register(this);
        initSettings();
        bindActions();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    /**
     * Start and stop events for recording, tracking and hand capture change what updateViewState
     * checks, so each of them reruns it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ViewAction msg) {
        switch (msg) {
            case START_RECORD:
            case STOP_RECORD:
            case START_TRACKING:
            case STOP_TRACKING:
            case START_HAND:
            case STOP_HAND:
                updateViewState();
                break;
            case REFRESH_FACING:
                requestSelectCamera();
                break;
            case REFRESH_FACE_FILTER_SPINNER:
                if (FilterConfig.NO_FILTER == 100) {
                    filterSpinner.setSelectedIndex(0);
                }
                break;
            case FOCUS:
            case FOCUS_LOCK:
                refreshSpinnerTips();
                break;
            default:
                break;
        }
    }

    /**
     * A capture mode change can alter both the locks and the list the mode spinner needs, so both
     * updates run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CameraController.CaptureMode event) {
        updateViewState();
        updateShootMode();
    }

    /**
     * Shows the ratio tip until the user confirms it with the dialog's box checked. A click with
     * the box unchecked stores nothing, so the tip returns on the next ratio change.
     */
    public final void showRatioTip() {
        if (!PrefStore.getBoolean(getContext(), "ratio_tip", false)) {
            final OptionDialogFragment dialog = new OptionDialogFragment();
            dialog.show(activity.getSupportFragmentManager(), "");
            dialog.setOptions(getContext().getString(StringIds.show_ratio_tip), getContext().getString(StringIds.show_tip), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isChecked()) {
                        PrefStore.putBoolean(getContext(), "ratio_tip", true);
                    }
                }
            });
        }
    }

    /**
     * Same pattern as showRatioTip, under the beautify_filter flag. It is reached only when the
     * filter position is not 0.
     */
    public final void showBeautifyTip() {
        if (!PrefStore.getBoolean(getContext(), "beautify_filter", false)) {
            final OptionDialogFragment dialog = new OptionDialogFragment();
            dialog.show(activity.getSupportFragmentManager(), "");
            dialog.setOptions(getContext().getString(StringIds.show_beautify_tip), getContext().getString(StringIds.show_beautify_tip_content), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isChecked()) {
                        PrefStore.putBoolean(getContext(), "beautify_filter", true);
                    }
                }
            });
        }
    }

    /**
     * Same pattern as showRatioTip, under the camera2_video_stabilization flag. It is reached only
     * when the stabilization switch is turned on.
     */
    public final void showStabilizationTip() {
        if (!PrefStore.getBoolean(getContext(), "camera2_video_stabilization", false)) {
            final OptionDialogFragment dialog = new OptionDialogFragment();
            dialog.show(activity.getSupportFragmentManager(), "");
            dialog.setOptions(getContext().getString(StringIds.show_stabilization_tip), getContext().getString(StringIds.shoot_mode_tips), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isChecked()) {
                        PrefStore.putBoolean(getContext(), "camera2_video_stabilization", true);
                    }
                }
            });
        }
    }

    /**
     * Supplies the controller and must run before any listener or event handler that uses
     * controller or cameraIds. It refreshes the locks and the mode list first, then rebuilds the
     * camera list.
     */
    public void setCameraPresent(CameraController present) {
        controller = present;
        updateViewState();
        updateShootMode();

        // The zoom frame is shown only when the camera offers video stabilization.
        if (controller.isStabilizationSupported()) {
            zoomLayout.setVisibility(View.VISIBLE);
        } else {
            zoomLayout.setVisibility(View.GONE);
        }

        cameraIds = controller.getCameraIds();
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < cameraIds.length; i++) {
            // Each entry is the cap_camera string followed by the raw id, so the id "1" becomes
            // that label with "1" appended.
            items.add(activity.getString(StringIds.cap_camera) + cameraIds[i]);
        }
        cameraSpinner.setItems(items);
        // Runs after setItems so the stored facing can be matched against the new list.
        requestSelectCamera();
    }

    /**
     * Also called from the constructor; the cast fails for any context that is not a BaseActivity.
     */
    public final void attachActivity(Context context) {
        activity = (BaseActivity) context;
    }
}
