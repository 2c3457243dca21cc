/*
 * Rocker settings page with two follow switches and a range spinner, each sending its change
 * through PacketBuilder. On attach it captures its size bounds, seeds the controls from
 * DeviceState.status, installs listeners and registers for events. Switch taps are reverted, and
 * only DeviceState events change what the switches show; a spinner pick is sent as its index.
 * ConfigChangedEvent resizes the page, then rotates and collapses the spinner.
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

/**
 * Rocker page. switchA shows status.followOff, switchB shows status.follow4s, and the spinner
 * index is status.pitchSmoothing.
 */
public class GimbalSetRockerView extends ScrollView implements CAPStageViewCompat.StagePage {
    public LinearLayout contentLayout;
    public CAPSwitchCompat switchA;
    public CAPSwitchCompat switchB;
    public MaterialSpinner spinner;
    public CompoundButton.OnCheckedChangeListener listenerA;
    public CompoundButton.OnCheckedChangeListener listenerB;
    public int maxSize;
    public int minSize;
    public int defaultWidth = getResources().getDimensionPixelOffset(DimenRes.defaultWidth);

    public GimbalSetRockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The cast requires FrameLayout.LayoutParams from the parent. The min and max of its width
        // and height feed the rotation handler.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        minSize = Math.min(lp.width, lp.height);
        maxSize = Math.max(lp.width, lp.height);
        contentLayout = findViewById(ResourceIds.contentLayout);
        // status is read only here, to seed the switches and the spinner.
        DeviceState.Status status = DeviceState.getInstance().status;
        switchA = findViewById(ResourceIds.rockerSwitchA);
        switchA.setChecked(status.followOff);
        listenerA = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user touches reach this branch, so seeding and event updates send nothing.
                if (buttonView.isPressed()) {
                    // Revert the toggle; onMessageEvent(DeviceState) applies the reported state
                    if (isChecked) {
                        switchA.setChecked(false);
                    } else {
                        switchA.setChecked(true);
                    }
                    // The first argument tells sendDisplayToggle which switch changed, true for A.
                    // The second is the state the user asked for, not the reverted state shown.
                    PacketBuilder.sendDisplayToggle(true, isChecked);
                }
            }
        };
        switchA.setOnCheckedChangeListener(listenerA);
        switchB = findViewById(ResourceIds.rockerSwitchB);
        switchB.setChecked(status.follow4s);
        listenerB = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        switchB.setChecked(false);
                    } else {
                        switchB.setChecked(true);
                    }
                    // Same as switch A, with false selecting switch B.
                    PacketBuilder.sendDisplayToggle(false, isChecked);
                }
            }
        };
        switchB.setOnCheckedChangeListener(listenerB);
        spinner = findViewById(ResourceIds.rockerSpinner);
        String[] array = getResources().getStringArray(ArrayRes.rangeItems);
        spinner.setItems(array);
        // status.pitchSmoothing is used directly as the index, so it must lie within rangeItems.
        spinner.setSelectedIndex(status.pitchSmoothing);
        // The chosen position is sent as a byte, so index 2 sends 2. DeviceState events do not
        // refresh the spinner.
        spinner.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) -> PacketBuilder.sendSubOptionE((byte) position));
        // Matches the spinner to the orientation at attach time; later changes arrive through
        // ConfigChangedEvent.
        spinner.setRotation(CAPOrientationManager.getInstance().getRotation());
        EventBusHelper.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceState deviceState) {
        // The listeners are detached while the reported flags are applied, so the updates send no
        // packets, and then reattached.
        switchA.setOnCheckedChangeListener(null);
        switchB.setOnCheckedChangeListener(null);
        switchA.setChecked(deviceState.status.followOff);
        switchB.setChecked(deviceState.status.follow4s);
        switchA.setOnCheckedChangeListener(listenerA);
        switchB.setOnCheckedChangeListener(listenerB);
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
        // Applies the raw event rotation, not the normalized value. Collapsing closes any open
        // dropdown.
        spinner.setRotation(event.getRotation());
        spinner.collapse();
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
