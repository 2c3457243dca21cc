/*
 * Hosts two mode switches whose checked state follows DeviceState rather than the tap itself. On
 * attach it records its size bounds, seeds both switches from DeviceState, installs tap listeners
 * and registers for events. A tap reverts the switch, sends the request through PacketBuilder and
 * may show an explanatory dialog. The switches then change only when a DeviceState event arrives.
 * ConfigChangedEvent moves the page between two layouts, using the sizes captured on attach.
 */
package cap.phone.set.custom;

import app.util.ConfigChangedEvent;
import bus.EventBusHelper;
import app.res.Attr;
import app.res.DimenRes;
import app.res.ResourceIds;
import app.settings.DeviceState;
import app.settings.PacketBuilder;
import geometry.RotationUtils;
import prefs.PrefStore;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cap.device.common.view.set.view.CAPStageViewCompat;
import cap.phone.preview.PreviewConfig;
import cap.publics.widget.CAPSwitchCompat;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

/**
 * Mode page with two switches. The go switch is checked when goMode is 1, and the fpv switch
 * when fpvMode is 1. Taps send a request, and the switches show the device's reply.
 */
public class GimbalSetModeView extends ScrollView implements CAPStageViewCompat.StagePage {
    /**
     * maxSize and minSize hold the larger and the smaller of the layout-param width and height
     * captured on attach. The rotation handler reuses them.
     */
    public int maxSize;
    public int minSize;
    public CAPSwitchCompat goSwitch;
    public CAPSwitchCompat fpvSwitch;
    public CompoundButton.OnCheckedChangeListener goModeListener;
    public CompoundButton.OnCheckedChangeListener fpvModeListener;
    public LinearLayout contentLayout;
    /**
     * Resolved from a dimension resource when the instance is created. It is the page width for
     * any rotation other than 90 or 270.
     */
    public int defaultWidth = getResources().getDimensionPixelOffset(DimenRes.defaultWidth);

    public GimbalSetModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requires the parent to supply FrameLayout.LayoutParams, or the cast fails. With params
        // of 400 x 900, minSize is 400 and maxSize is 900.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        minSize = Math.min(lp.width, lp.height);
        maxSize = Math.max(lp.width, lp.height);
        contentLayout = findViewById(ResourceIds.contentLayout);
        DeviceState deviceState = DeviceState.getInstance();
        goSwitch = findViewById(ResourceIds.goModeSwitch);
        goSwitch.setChecked(deviceState.goMode == 1);
        goModeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // isPressed limits the handling to a user touch, so checked changes made in code
                // send nothing.
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        // Revert the toggle; onMessageEvent(DeviceState) applies the reported state
                        goSwitch.setChecked(false);
                        // Turning the switch on sends 1; turning it off, below, sends 0.
                        PacketBuilder.sendSubOptionD((byte) 1);
                        // The stored flag becomes true once the user confirms the dialog with its
                        // checkbox ticked. Until then the dialog appears on every turn-on tap.
                        boolean showDialog = PrefStore.getBoolean(getContext(), "phone_go_mode", false);
                        if (!showDialog) {
                            PreviewConfig.getInstance().showDialog(Attr.goTitle, Attr.goMessage, new PreviewConfig.DialogCallback() {
                                // Tracks the dialog's checkbox through onCheckChanged. Only a
                                // confirm while it is ticked stores the flag, and either way the
                                // dialog is dismissed.
                                public boolean confirmed;

                                @Override
                                public void onConfirm(Dialog dialog) {
                                    if (confirmed) {
                                        PrefStore.putBoolean(getContext(), "phone_go_mode", true);
                                    }
                                    dialog.dismiss();
                                }

                                @Override
                                public void onCheckChanged(boolean isChecked) {
                                    confirmed = isChecked;
                                }
                            }, true);
                        }
                    } else {
                        // Turning the switch off is also reverted, back to checked, until the
                        // device reports the new state.
                        goSwitch.setChecked(true);
                        PacketBuilder.sendSubOptionD((byte) 0);
                    }
                }
            }
        };
        goSwitch.setOnCheckedChangeListener(goModeListener);
        fpvSwitch = findViewById(ResourceIds.fpvModeSwitch);
        fpvSwitch.setChecked(deviceState.fpvMode == 1);
        fpvModeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Same flow as the go switch, except that the request values go through
                // sendMenuOption and the dialog uses the fpv_mode flag.
                if (buttonView.isPressed()) {
                    {
                        if (isChecked) {
                            fpvSwitch.setChecked(false);
                            PacketBuilder.sendMenuOption((byte) 1);
                            boolean showDialog = PrefStore.getBoolean(getContext(), "fpv_mode", false);
                            if (!showDialog) {
                                PreviewConfig.getInstance().showDialog(Attr.fpvTitle, Attr.fpvMessage, new PreviewConfig.DialogCallback() {
                                    public boolean confirmed;

                                    @Override
                                    public void onConfirm(Dialog dialog) {
                                        if (confirmed) {
                                            PrefStore.putBoolean(getContext(), "fpv_mode", true);
                                        }
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onCheckChanged(boolean isChecked) {
                                        confirmed = isChecked;
                                    }
                                }, true);
                            }
                        } else {
                            fpvSwitch.setChecked(true);
                            PacketBuilder.sendMenuOption((byte) 0);
                        }
                    }
                }
            }
        };
        fpvSwitch.setOnCheckedChangeListener(fpvModeListener);
        // Registers only after both listeners exist, because onMessageEvent reinstalls them.
        EventBusHelper.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceState deviceState) {
        // The listeners are removed before setChecked so that applying the reported state is not
        // sent as a request. They are put back afterwards.
        goSwitch.setOnCheckedChangeListener(null);
        fpvSwitch.setOnCheckedChangeListener(null);
        goSwitch.setChecked(deviceState.goMode == 1);
        fpvSwitch.setChecked(deviceState.fpvMode == 1);
        goSwitch.setOnCheckedChangeListener(goModeListener);
        fpvSwitch.setOnCheckedChangeListener(fpvModeListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigChangedEvent event) {
        // At a normalized 90 or 270 degrees the page becomes PreviewConfig.width wide and minSize
        // tall, with content panelHeight tall. Any other angle restores defaultWidth by maxSize,
        // with the content filling it. With minSize 400 and maxSize 900, the height switches
        // between 400 and 900.
        float rotation = RotationUtils.normalizeAngle(event.getRotation());
        if (rotation == 90 || rotation == 270) {
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(PreviewConfig.width, getResources().getDimensionPixelOffset(DimenRes.panelHeight)));
            setLayoutParams(new LayoutParams(PreviewConfig.width, minSize));
        } else {
            setLayoutParams(new FrameLayout.LayoutParams(defaultWidth, maxSize));
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onStagePause() {

    }

    @Override
    public void onStageResume() {

    }

    @Override
    public void onStageHide() {

    }

    @Override
    public void onStageShow() {

    }

    @Override
    public View getView() {
        return this;
    }
}
