/*
 * Wheel settings page with an inversion switch and two spinners, one for mode and one for range,
 * all seeded from DeviceState.params. The switch and the range spinner both send through
 * sendParamWithFlag, each supplying the other's current value, so one request carries offset and
 * inversion together. A switch tap is reverted until a DeviceState event reports the new flag;
 * events do not refresh the spinners. ConfigChangedEvent resizes the page, then rotates and
 * collapses both spinners.
 */
package cap.phone.set.custom;

import app.util.ConfigChangedEvent;
import bus.EventBusHelper;
import res.ArrayRes;
import app.res.DimenRes;
import app.res.ResourceIds;
import app.settings.DeviceState;
import app.settings.PacketBuilder;
import geometry.RotationUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cap.device.common.view.set.view.CAPStageViewCompat;
import cap.phone.orientation.CAPOrientationManager;
import cap.phone.preview.PreviewConfig;
import cap.publics.widget.CAPSwitchCompat;

import lib.demo.spinner.MaterialSpinner;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

public class GimbalSetWheelView extends ScrollView implements CAPStageViewCompat.StagePage {
    public CAPSwitchCompat switchA;
    public LinearLayout contentLayout;
    public MaterialSpinner modeSpinner;
    public MaterialSpinner rangeSpinner;
    public CompoundButton.OnCheckedChangeListener switchListener;
    public int maxSize;
    public int minSize;
    public int defaultWidth = getResources().getDimensionPixelOffset(DimenRes.defaultWidth);

    public GimbalSetWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        minSize = Math.min(lp.width, lp.height);
        maxSize = Math.max(lp.width, lp.height);
        contentLayout = findViewById(ResourceIds.contentLayout);
        // params is captured once. The switch listener reads offset from this same object at tap
        // time.
        final DeviceState.Params params = DeviceState.getInstance().params;
        switchA = findViewById(ResourceIds.wheelSwitch);
        switchA.setChecked(params.inverted);
        switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user touches are handled, so seeding and event updates send nothing.
                if (buttonView.isPressed()) {
                    // Revert the toggle; onMessageEvent(DeviceState) applies the reported state
                    if (isChecked) {
                        switchA.setChecked(false);
                        // Sends the current offset together with the requested inversion flag,
                        // while the switch stays at its old state.
                        PacketBuilder.sendParamWithFlag(params.offset, true);
                    } else {
                        switchA.setChecked(true);
                        PacketBuilder.sendParamWithFlag(params.offset, false);
                    }
                }
            }
        };
        switchA.setOnCheckedChangeListener(switchListener);
        modeSpinner = findViewById(ResourceIds.wheelModeSpinner);
        String[] array = getResources().getStringArray(ArrayRes.modeItems);
        modeSpinner.setItems(array);
        // Only gain values 0 and 2 map to a spinner index, 0 and 1. Any other value leaves the
        // spinner's default selection.
        final byte gain = params.gain;
        if (gain == 0) {
            modeSpinner.setSelectedIndex(0);
        } else if (gain == 2) {
            modeSpinner.setSelectedIndex(1);
        }
        modeSpinner.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) -> {
            // Reverse of the mapping above: index 0 sends 0, and any other index sends 2.
            if (position == 0) {
                PacketBuilder.sendTwoByteOption((byte) 0);
            } else {
                PacketBuilder.sendTwoByteOption((byte) 2);
            }
        });
        modeSpinner.setRotation(CAPOrientationManager.getInstance().getRotation());
        rangeSpinner = findViewById(ResourceIds.wheelRangeSpinner);
        String[] rangeArray = getResources().getStringArray(ArrayRes.rangeItems);
        rangeSpinner.setItems(rangeArray);
        // offset is used directly as the range index, so it must lie within rangeItems.
        rangeSpinner.setSelectedIndex(params.offset);
        rangeSpinner.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) -> {
            // Inversion is read from DeviceState at selection time, so the request keeps the last
            // reported flag. Picking index 3 sends offset 3 with that flag.
            PacketBuilder.sendParamWithFlag((byte) position, DeviceState.getInstance().params.inverted);
        });
        rangeSpinner.setRotation(CAPOrientationManager.getInstance().getRotation());
        EventBusHelper.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceState deviceState) {
        switchA.setOnCheckedChangeListener(null);
        switchA.setChecked(deviceState.params.inverted);
        switchA.setOnCheckedChangeListener(switchListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigChangedEvent event) {
        // At a normalized 90 or 270 degrees the page becomes PreviewConfig.width by minSize, with
        // content panelHeight tall. Otherwise it becomes defaultWidth by maxSize, with the content
        // filling it.
        float rotation = RotationUtils.normalizeAngle(event.getRotation());
        if (rotation == 90 || rotation == 270) {
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(PreviewConfig.width, getResources().getDimensionPixelOffset(DimenRes.panelHeight)));
            setLayoutParams(new FrameLayout.LayoutParams(PreviewConfig.width, minSize));
        } else {
            setLayoutParams(new FrameLayout.LayoutParams(defaultWidth, maxSize));
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Both spinners take the raw event rotation, and collapsing closes any open dropdown.
        rangeSpinner.setRotation(event.getRotation());
        rangeSpinner.collapse();
        modeSpinner.setRotation(event.getRotation());
        modeSpinner.collapse();
    }

    /**
     * The stage callbacks need no work, because setup and teardown follow window attach and
     * detach.
     */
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
