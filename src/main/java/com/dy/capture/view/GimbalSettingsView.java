/*
 * Runs the gimbal settings panel: its spinners and switches are filled from the shared DeviceState
 * snapshot, and each user change is sent to the device through PacketBuilder. onFinishInflate
 * finds the child views and hides rows according to the CaptureSettings mode. onAttachedToWindow
 * registers for EventBus, loads values and then attaches listeners. Main-thread EventBus handlers
 * keep the zoom choice in step with DeviceState updates, switch row visibility when the capture
 * quality changes, and collapse open lists on focus events. The trim and motor dialogs open only
 * while ConnectManager reports a connection, and they are kept in fields so applyRotation can turn
 * them too.
 */
package com.dy.capture.view;

import app.camera.CameraController;
import app.conn.ConnectManager;
import app.bravilin.ViewAction;
import app.settings.DeviceState;
import app.settings.PacketBuilder;
import app.capture.ui.BaseCameraActivity;
import app.ui2.LoadingDialog;
import app.util.BurstProgressEvent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cap.publics.dialog.MotorForceDialog;
import cap.publics.dialog.TrimDialog;
import cap.publics.widget.CAPSwitchCompat;

import com.dy.capture.activity.CameraControlActivity;

import app.config.CaptureSettings;

import com.jaredrummler.materialspinner.MaterialSpinner;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import res.ArrayRes;
import res.StringIds;
import app.res.ViewIds;

public class GimbalSettingsView extends LinearLayout {
    /**
     * Set from the constructor's context and used for the dialogs' fragment manager. The view must
     * be inflated in a CameraControlActivity.
     */
    public CameraControlActivity activity;
    public MaterialSpinner followSpinner;
    public MaterialSpinner directionSpinner;
    public MaterialSpinner zoomSpinner;
    public MaterialSpinner speedSpinner;
    public MaterialSpinner pitchSmoothingSpinner;
    public CAPSwitchCompat followOffSwitch;
    public CAPSwitchCompat follow4sSwitch;

    /**
     * These stay null until their row is first clicked, which is why applyRotation checks them
     * before use.
     */
    public TrimDialog trimDialog;
    public MotorForceDialog motorForceDialog;

    public GimbalSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachActivity(context);
    }

    public void refreshSpinnerTips() {
        followSpinner.collapse();
        directionSpinner.collapse();
        speedSpinner.collapse();
        zoomSpinner.collapse();
        pitchSmoothingSpinner.collapse();
    }

    /**
     * Selections come straight from the cached DeviceState: followMode, params.offset and
     * status.pitchSmoothing are used as list indices, and both smoothing spinners share the
     * cap_follow_smoothing list.
     */
    public void initSettings() {
        DeviceState deviceState = DeviceState.getInstance();
        DeviceState.Status status = deviceState.status;
        DeviceState.Params param = deviceState.params;
        // follow mode
        followSpinner.setItems(getResources().getStringArray(ArrayRes.cap_follow_mode));
        followSpinner.setSelectedIndex(deviceState.followMode);
        followSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        directionSpinner.setItems(getResources().getStringArray(ArrayRes.cap_direction_mode));
        // Channel 0 shows entry 0 and channel 2 shows entry 1, matching the values the direction
        // listener sends. Any other channel leaves the default selection.
        if (deviceState.channel == 0) {
            directionSpinner.setSelectedIndex(0);
        } else if (deviceState.channel == 2) {
            directionSpinner.setSelectedIndex(1);
        }
        directionSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        zoomSpinner.setItems(getResources().getStringArray(ArrayRes.cap_orientation_mode));
        // Lens zoom is the first entry. The zoom listener and the DeviceState handler use the same
        // order, with params.zoomMode 0 meaning lens zoom.
        if (CameraController.useLensZoom) {
            zoomSpinner.setSelectedIndex(0);
        } else {
            zoomSpinner.setSelectedIndex(1);
        }
        zoomSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        speedSpinner.setItems(getResources().getStringArray(ArrayRes.cap_follow_smoothing));
        speedSpinner.setSelectedIndex(param.offset);
        speedSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        //pitch smoothing
        pitchSmoothingSpinner.setItems(getResources().getStringArray(ArrayRes.cap_follow_smoothing));
        pitchSmoothingSpinner.setSelectedIndex(status.pitchSmoothing);
        pitchSmoothingSpinner.setRotation(BaseCameraActivity.screenRotation - 90);
        // follow off
        followOffSwitch.setChecked(status.followOff);
        // follow4S
        follow4sSwitch.setChecked(status.follow4s);
    }


    /**
     * Each spinner listener sends its position to the device as a byte, except the direction
     * listener, which maps positions to 0 or 2. The zoom listener also updates local state. The
     * three rows open dialogs.
     */
    public final void bindActions() {
        DeviceState.Params param = DeviceState.getInstance().params;
        followSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, int position, long id, Object item) {
                PacketBuilder.sendFollowMode((byte) position);
            }
        });
        directionSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, int position, long id, Object item) {
                // Position 0 sends 0 and any other position sends 2, the same pair of values
                // initSettings reads back from deviceState.channel.
                if (position == 0) {
                    PacketBuilder.sendSubOptionC((byte) 0);
                } else {
                    PacketBuilder.sendSubOptionC((byte) 2);
                }
            }
        });
        speedSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, int position, long id, String item) {
                // The inverted flag is read at selection time, so the current device value is sent
                // again unchanged along with the new offset.
                PacketBuilder.sendParamWithFlag((byte) position, DeviceState.getInstance().params.inverted);
            }
        });
        zoomSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, int position, long id, Object item) {
                // Sets the static flag, the cached params.zoomMode and the device together so all
                // three agree. The progress message appears only for deviceKind 1, while the zoom
                // bar is refreshed for every choice.
                if (position == 0) {
                    CameraController.useLensZoom = true;
                    DeviceState.instance.params.zoomMode = 0;
                    PacketBuilder.sendSubOptionD((byte) 0);
                    if (DeviceState.instance.deviceKind == 1) {
                        EventBus.getDefault().post(new BurstProgressEvent(getContext().getString(StringIds.cap_lens_zoom)));
                    }
                } else {
                    CameraController.useLensZoom = false;
                    DeviceState.instance.params.zoomMode = 1;
                    PacketBuilder.sendSubOptionD((byte) 1);
                    if (DeviceState.instance.deviceKind == 1) {
                        EventBus.getDefault().post(new BurstProgressEvent(getContext().getString(StringIds.cap_crop)));
                    }
                }
                EventBus.getDefault().post(ViewAction.REFRESH_ZOOM_BAR);
            }
        });
        pitchSmoothingSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, int position, long id, String item) {
                PacketBuilder.sendSubOptionE((byte) position);
            }
        });
        followOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed holds only during a user touch, so the setChecked calls in
                // initSettings and other changes made in code send no packet.
                if (buttonView.isPressed()) {
                    // The first argument picks which display toggle is meant: true for follow off
                    // here, false for follow 4s below.
                    PacketBuilder.sendDisplayToggle(true, isChecked);
                }
            }
        });
        follow4sSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    PacketBuilder.sendDisplayToggle(false, isChecked);
                }
            }
        });
        // Posting FOCUS makes every attached panel with a FOCUS handler collapse its open lists,
        // so none stays over the dialog.
        findViewById(ViewIds.linear_trim).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkDeviceConnected()) {
                    trimDialog = new TrimDialog();
                    trimDialog.show(activity.getFragmentManager(), "");
                    EventBus.getDefault().post(ViewAction.FOCUS);
                }
            }
        });
        findViewById(ViewIds.linear_realign).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only shows a loading dialog with the readjusting message; this handler sends no
                // packet.
                final LoadingDialog dialog = new LoadingDialog(activity);
                dialog.show();
                dialog.setMessage(getResources().getString(StringIds.cap_readjusting));
            }
        });
        findViewById(ViewIds.linear_motor).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkDeviceConnected()) {
                    motorForceDialog = new MotorForceDialog();
                    motorForceDialog.show(activity.getFragmentManager(), "");
                    EventBus.getDefault().post(ViewAction.FOCUS);
                }
            }
        });
    }

    /**
     * Primary mode hides the follow, follow smoothing, motor and pitch smoothing rows. Secondary
     * and tertiary modes hide the same rows except follow smoothing. Any other mode keeps them
     * all. The capture quality handler can change these rows again later.
     */
    public final void findViews() {
        directionSpinner = findViewById(ViewIds.spinner_direction);
        followSpinner = findViewById(ViewIds.spinner_follow);
        speedSpinner = findViewById(ViewIds.spinner_speed);
        zoomSpinner = findViewById(ViewIds.spinner_zoom);
        pitchSmoothingSpinner = findViewById(ViewIds.spinner_smoothing);
        followOffSwitch = findViewById(ViewIds.switch_follow_off);
        follow4sSwitch = findViewById(ViewIds.switch_follow_4s);
        if (CaptureSettings.isPrimaryMode()) {
            findViewById(ViewIds.llyFollowGro).setVisibility(View.GONE);
            findViewById(ViewIds.linear_follow_smoothing).setVisibility(GONE);
            findViewById(ViewIds.linear_motor).setVisibility(GONE);
            findViewById(ViewIds.pitch_smoothing).setVisibility(GONE);
        } else if (CaptureSettings.isSecondaryMode() || CaptureSettings.isTertiaryMode()) {
            findViewById(ViewIds.llyFollowGro).setVisibility(View.GONE);
            findViewById(ViewIds.linear_motor).setVisibility(GONE);
            findViewById(ViewIds.pitch_smoothing).setVisibility(GONE);
        }
    }

    /**
     * Shows the disconnect prompt as a short toast and returns false when there is no connection,
     * so callers can simply skip their action.
     */
    public final boolean checkDeviceConnected() {
        if (!ConnectManager.getInstance().isConnected()) {
            Toast.makeText(getContext(), StringIds.prompt_disconnect, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Rotates, collapses and lays out each spinner, then turns any trim or motor dialog that has
     * already been opened.
     */
    public void applyRotation(int rotation) {
        followSpinner.setRotation(rotation);
        followSpinner.collapse();
        followSpinner.requestLayout();
        directionSpinner.setRotation(rotation);
        directionSpinner.collapse();
        directionSpinner.requestLayout();
        speedSpinner.setRotation(rotation);
        speedSpinner.collapse();
        speedSpinner.requestLayout();
        zoomSpinner.setRotation(rotation);
        zoomSpinner.collapse();
        zoomSpinner.requestLayout();
        pitchSmoothingSpinner.setRotation(rotation);
        pitchSmoothingSpinner.collapse();
        pitchSmoothingSpinner.requestLayout();

        if (trimDialog != null) {
            trimDialog.updateRotation(rotation);
        }
        if (motorForceDialog != null) {
            motorForceDialog.updateRotation(rotation);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The registration here pairs with the unregister in onDetachedFromWindow, so DeviceState
        // and quality events only reach an attached view.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceState event) {
        // params.zoomMode 0 is lens zoom, matching the first entry. The list is collapsed before
        // the selection changes.
        boolean lensZoom = event.params.zoomMode == 0;
        zoomSpinner.collapse();
        if (lensZoom) {
            zoomSpinner.setSelectedIndex(0);
        } else {
            zoomSpinner.setSelectedIndex(1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CaptureSettings.CaptureQuality event) {
        if (event.equals(CaptureSettings.CaptureQuality.CAPTURE_5)) {
            findViewById(ViewIds.llyFollowGro).setVisibility(View.GONE);
            findViewById(ViewIds.linear_follow_smoothing).setVisibility(GONE);
            findViewById(ViewIds.pitch_smoothing).setVisibility(GONE);
            findViewById(ViewIds.linear_motor).setVisibility(VISIBLE);
        } else {
            findViewById(ViewIds.llyFollowGro).setVisibility(View.VISIBLE);
            findViewById(ViewIds.linear_follow_smoothing).setVisibility(VISIBLE);
            findViewById(ViewIds.pitch_smoothing).setVisibility(VISIBLE);
            findViewById(ViewIds.linear_motor).setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ViewAction msg) {
        // Only FOCUS and FOCUS_LOCK matter here, and both collapse all lists; every other
        // ViewAction is ignored.
        switch (msg) {
            case FOCUS:
            case FOCUS_LOCK:
                refreshSpinnerTips();
                break;
            default:
                break;
        }
    }

    public final void attachActivity(Context context) {
        // Also called from the constructor; the cast fails for any context that is not a
        // CameraControlActivity.
        activity = (CameraControlActivity) context;
    }
}
