/*
 * Builds a general camera settings panel hosted by the preview activity. On attach it records the
 * panel size and shows the app version. It also binds the auto-connect and front-mirror switches
 * to their stores, arms a hidden five-tap gesture that opens one of three settings fragments, and
 * wires an exit button that finishes the activity with a result code. It then subscribes to the
 * default EventBus so ConfigChangedEvent posts can switch the panel between its sideways and
 * upright shapes. It unsubscribes on detach.
 */
package cap.phone.set.custom;

import app.util.VersionInfo;
import app.util.ConfigChangedEvent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cap.device.common.view.set.view.CAPStageViewCompat;
import cap.phone.preview.CAPLPPreviewActivity;
import cap.phone.preview.PreviewConfig;
import cap.publics.widget.CAPSwitchCompat;

import app.res.DimenRes;
import app.res.ResourceIds;

import geometry.RotationUtils;

import app.config.CaptureSettings;

import camera.CameraSettings;

import controller.CameraController;

import prefs.PrefStore;

import config.FeatureFlags;

import app.ui2.SettingsPanelFragmentA;
import app.ui2.SettingsPanelFragmentB;
import app.ui2.SettingsPanelFragmentC;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CameraOtherView extends ScrollView implements CAPStageViewCompat.StageView {

    public int longSide;
    public int shortSide;


    public LinearLayout contentLayout;
    public int defaultWidth = getResources().getDimensionPixelOffset(DimenRes.settingPanelWidth);
    /**
     * Taken from the constructor's context, so the view must be inflated with a
     * CAPLPPreviewActivity context or the cast throws ClassCastException.
     */
    public final CAPLPPreviewActivity activity;

    public CameraOtherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = (CAPLPPreviewActivity) context;
    }

    @Override
    public View getView() {
        return this;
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
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // Extents at attach time, for example 400 by 1200 gives shortSide 400 and longSide 1200;
        // the rotation handler reuses them.
        shortSide = Math.min(params.width, params.height);
        longSide = Math.max(params.width, params.height);

        contentLayout = findViewById(ResourceIds.idLowerL);

        TextView versionText = findViewById(ResourceIds.idLowerW3);
        String versionStr = VersionInfo.getVersionName(getContext());
        versionText.setText(versionStr);

        View autoConnect = findViewById(ResourceIds.idUpperJ2);
        // The row is only ever shown here; with the flag off it keeps whatever visibility the
        // layout gave it.
        if (FeatureFlags.autoConnectVisible) {
            autoConnect.setVisibility(View.VISIBLE);
        }
        CAPSwitchCompat autoConnectSwitch = findViewById(ResourceIds.idLowerA3);
        // Seeded from the stored value before the listener is attached, so this setChecked does
        // not call back into the controller or settings.
        autoConnectSwitch.setChecked(CameraSettings.getInstance().isAutoConnect());
        autoConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Pushes the change to the live controller and also persists it, so both agree.
                CameraController.getInstance().setAutoConnect(isChecked);
                CameraSettings.getInstance().setAutoConnect(isChecked);
            }
        });

        CAPSwitchCompat mirrorSwitch = findViewById(ResourceIds.idUpperW2);
        // Reads the "front_mirror" pref, false when it was never written; the listener below
        // writes each change back under the same key.
        mirrorSwitch.setChecked(PrefStore.getBoolean(getContext(), "front_mirror", false));
        mirrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefStore.putBoolean(getContext(), "front_mirror", isChecked);
            }
        });

        // Five quick taps open a hidden settings panel
        findViewById(ResourceIds.idUpperF2).setOnClickListener(new OnClickListener() {
            // Quick taps still needed. The first tap comes more than 1 s after the initial
            // lastClickTime of 0, so it resets this to 4. Taps two to five, each within 1000 ms of
            // the previous one, bring it to 0 and open the panel.
            private int clickCount = 5;
            private long lastClickTime;

            @Override
            public void onClick(View v) {
                long nowTime = System.currentTimeMillis();
                if (nowTime - lastClickTime < 1000) {
                    clickCount--;
                    if (clickCount == 0) {
                        // Variant B is tested before variant C; fragment A covers every other
                        // case.
                        if (CaptureSettings.isVariantB()) {
                            SettingsPanelFragmentB fragment = new SettingsPanelFragmentB();
                            fragment.show(getActivity(CameraOtherView.this).getSupportFragmentManager(), "");
                        } else if (CaptureSettings.isVariantC()) {
                            SettingsPanelFragmentC fragment = new SettingsPanelFragmentC();
                            fragment.show(getActivity(CameraOtherView.this).getSupportFragmentManager(), "");
                        } else {
                            SettingsPanelFragmentA fragment = new SettingsPanelFragmentA();
                            fragment.show(getActivity(CameraOtherView.this).getSupportFragmentManager(), "");
                        }
                    }
                } else {
                    // A slow tap restarts the run and counts itself as the first tap. A sixth
                    // quick tap drives the count to -1, so the panel cannot open again until a
                    // pause of a second or more resets it.
                    clickCount = 5 - 1;
                }
                lastClickTime = nowTime;
            }
        });

        findViewById(ResourceIds.idLowerP3).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands result code 6677 back through the activity before it finishes.
                getActivity(CameraOtherView.this).setResult(6677);
                getActivity(CameraOtherView.this).finish();
            }
        });
        // Registered last, after contentLayout is found, because the ConfigChangedEvent handler
        // resizes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigChangedEvent evt) {
        float rotation = RotationUtils.normalizeAngle(evt.getRotation());
        // At 90 or 270 degrees after normalizing, the panel is preview width by shortSide and the
        // content uses the fixed panel height. Otherwise the panel is defaultWidth by longSide and
        // the content fills it (-1 is MATCH_PARENT).
        if (rotation == 90 || rotation == 270) {
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(PreviewConfig.width, getResources().getDimensionPixelOffset(DimenRes.settingPanelHeight)));
            setLayoutParams(new FrameLayout.LayoutParams(PreviewConfig.width, shortSide));
        } else {
            setLayoutParams(new FrameLayout.LayoutParams(defaultWidth, longSide));
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        }

    }

    /**
     * Static accessor that the anonymous listeners use to reach the host activity.
     */
    public static CAPLPPreviewActivity getActivity(CameraOtherView cameraOtherView) {
        return cameraOtherView.activity;
    }
}
