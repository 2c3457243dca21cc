/*
 * Drives a face-beautify settings panel that mirrors and edits the shared BeautifyManager state.
 * When attached, it looks up its child views and wires the on/off switch and the three mode rows
 * to the manager. It then paints the current state once by calling its own event handler, and only
 * after that subscribes to the event bus. Later BeautifyEvent posts keep the switch and the single
 * visible selection icon in step with the manager. ConfigChangedEvent posts reshape the panel
 * between its sideways and upright layouts. The two seek bars are wired to this view, but their
 * handlers do nothing.
 */
package cap.phone.set.custom;

import app.util.ConfigChangedEvent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import cap.device.common.view.set.view.CAPStageViewCompat;
import cap.phone.preview.PreviewConfig;
import cap.publics.widget.CAPSwitchCompat;

import app.res.DimenRes;
import app.res.ResourceIds;

import geometry.RotationUtils;
import bus.EventBusHelper;

import org.greenrobot.eventbus.ThreadMode;

import beauty.BeautifyMode;
import beauty.BeautifyManager;
import beauty.BeautifyEvent;

import org.greenrobot.eventbus.Subscribe;

public class CAPLPFaceBeautifyView extends ScrollView implements View.OnClickListener, CAPStageViewCompat.StageView, SeekBar.OnSeekBarChangeListener {

    public BeautifyManager beautyManager = BeautifyManager.Instance;
    /**
     * Last mode painted by the BeautifyEvent handler. It starts at None, and while selectedIcon is
     * still null the first event always takes the full icon-selection path.
     */
    public BeautifyMode currentMode = BeautifyMode.None;
    /**
     * The one mode icon that may currently show. Every path that picks a new icon hides the
     * previous one first, so at most one is visible.
     */
    public ImageView selectedIcon;
    public ImageView warmIcon;
    public ImageView sunnyIcon;
    public ImageView nightIcon;
    public CAPSwitchCompat beautySwitch;
    public SeekBar brightnessBar, smoothBar;
    public RelativeLayout warmLayout, nightLayout, sunnyLayout;

    /**
     * Panel extents taken from the layout params at attach time. For example, params of 400 by
     * 1200 give shortSide 400 and longSide 1200, which the rotation handler reuses for each
     * orientation.
     */
    public int longSide;
    public int shortSide;
    public LinearLayout contentLayout;
    /**
     * Read during construction, which works because field initializers run after the ScrollView
     * constructor; this is the width used for the upright layout.
     */
    public int defaultWidth = getResources().getDimensionPixelOffset(DimenRes.settingPanelWidth);

    public CAPLPFaceBeautifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The cast requires a FrameLayout parent; the rotation handler also replaces these params
        // with FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        shortSide = Math.min(params.width, params.height);
        longSide = Math.max(params.width, params.height);
        contentLayout = findViewById(ResourceIds.idLowerL);
        beautySwitch = findViewById(ResourceIds.idUpperU2);
        beautySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                BeautifyManager.Instance.setEnabled(b);
            }
        });

        brightnessBar = findViewById(ResourceIds.idUpperL2);
        smoothBar = findViewById(ResourceIds.idUpperM2);

        brightnessBar.setOnSeekBarChangeListener(this);
        smoothBar.setOnSeekBarChangeListener(this);

        warmLayout = findViewById(ResourceIds.idUpperM4);
        nightLayout = findViewById(ResourceIds.idLowerY2);
        sunnyLayout = findViewById(ResourceIds.idUpperS2);
        warmLayout.setOnClickListener(this);
        nightLayout.setOnClickListener(this);
        sunnyLayout.setOnClickListener(this);

        warmIcon = findViewById(ResourceIds.idLowerC);
        nightIcon = findViewById(ResourceIds.idLowerA);
        sunnyIcon = findViewById(ResourceIds.idLowerB);
        // Paints the current state before subscribing, so the panel is right even if no event ever
        // arrives. It must come after every lookup above, because the handler touches the switch
        // and all three icons.
        onMessageEvent(BeautifyManager.Instance.getState());
        EventBusHelper.register(this);
    }

    @Override
    public void onClick(View v) {
        // While beautify is off, taps on the mode rows change neither the mode nor the icons.
        if (!beautyManager.getState().isEnabled()) return;

        int viewId = v.getId();
        if (selectedIcon != null) selectedIcon.setVisibility(INVISIBLE);
        if (viewId == ResourceIds.idUpperM4) {
            selectedIcon = warmIcon;
            BeautifyManager.Instance.setMode(BeautifyMode.Warm);
        } else if (viewId == ResourceIds.idLowerY2) {
            selectedIcon = nightIcon;
            BeautifyManager.Instance.setMode(BeautifyMode.Night);
        } else if (viewId == ResourceIds.idUpperS2) {
            selectedIcon = sunnyIcon;
            BeautifyManager.Instance.setMode(BeautifyMode.Sunny);
        }
        selectedIcon.setVisibility(VISIBLE);
    }

    @Override
    public void onStageShow() {

    }

    @Override
    public void onStageHide() {

    }

    @Override
    public void onStageResume() {

    }

    @Override
    public void onStagePause() {

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BeautifyEvent event) {
        beautySwitch.setChecked(event.isEnabled());
        // With the same mode as last time, only the icon's visibility can differ, for example
        // after an enable toggle.
        if (currentMode == event.getMode() && selectedIcon != null) {
            selectedIcon.setVisibility(event.isEnabled() ? VISIBLE : INVISIBLE);
            return;
        }
        currentMode = event.getMode();

        if (selectedIcon != null) selectedIcon.setVisibility(INVISIBLE);
        // None and any other unlisted mode fall back to the warm icon, so selectedIcon is never
        // null after this switch.
        switch (event.getMode()) {
            case Warm:
                selectedIcon = warmIcon;
                break;
            case Night:
                selectedIcon = nightIcon;
                break;
            case Sunny:
                selectedIcon = sunnyIcon;
                break;
            default:
                // None
                selectedIcon = warmIcon;
        }
        selectedIcon.setVisibility(event.isEnabled() ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigChangedEvent evt) {
        float rotation = RotationUtils.normalizeAngle(evt.getRotation());
        // At 90 or 270 degrees the panel becomes wide: preview width by the short side, with the
        // content at the fixed panel height. Any other angle restores the tall panel, with the
        // content at MATCH_PARENT (-1) on both axes.
        if (rotation == 90 || rotation == 270) {
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(PreviewConfig.width, getResources().getDimensionPixelOffset(DimenRes.settingPanelHeight)));
            setLayoutParams(new FrameLayout.LayoutParams(PreviewConfig.width, shortSide));
        } else {
            setLayoutParams(new FrameLayout.LayoutParams(defaultWidth, longSide));
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        }

    }

}
