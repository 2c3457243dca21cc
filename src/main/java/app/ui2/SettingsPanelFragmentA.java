/*
 * A settings panel shown as a dialog that cannot be cancelled, where each option button sends one
 * PacketBuilder frame. onCreateView inflates the layout and routes every button to onClick. In
 * modes A, B or C it also relabels one option and reveals two more. While resumed, the panel sets
 * its title from String events on the default EventBus and turns its root view to match the screen
 * rotation.
 */
package app.ui2;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.ThreadMode;

import app.capture.ui.BaseCameraActivity;
import app.config.CaptureSettings;
import app.res.LayoutIds;
import res.StringIds;
import app.res.ViewIds;
import app.settings.PacketBuilder;
import app.dimen.DimenUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsPanelFragmentA extends BaseSettingsFragment implements View.OnClickListener {

    public View rootView;
    public TextView titleView;

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screenRotation of -1 leaves the rotation as it was; otherwise 180 gives 90.
        if (BaseCameraActivity.screenRotation != -1)
            rootView.setRotation((float) (BaseCameraActivity.screenRotation - 90));
        // The panel is registered only between onResume and onPause, so title strings posted while
        // it is paused do not reach it.
        EventBus.getDefault().register(this);
    }
    
    /**
     * Animates from the current rotation to the given angle with ObjectAnimator defaults; does
     * nothing before the view is built or while it is not visible.
     */
    public void rotateIcon(int rotation) {
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
            ObjectAnimator.ofFloat((Object) rootView, "rotation", new float[]{rootView.getRotation(), (float) rotation})
                    .start();
        }
    }

    /**
     * Each id wired in onCreateView has a branch here, and any other id does nothing. Only
     * panelClose dismisses the panel.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.panelClose) {
            dismiss();
        } else if (id == ViewIds.optionTwo) {
            PacketBuilder.sendFrameType3();
        } else if (id == ViewIds.optionFour) {
            PacketBuilder.sendFrameType6A();
        } else if (id == ViewIds.optionFive) {
            PacketBuilder.sendFrameType4();
        } else if (id == ViewIds.optionSix) {
            PacketBuilder.sendEmptyFrameF();
        } else if (id == ViewIds.optionSeven) {
            PacketBuilder.sendFrameType5();
        } else if (id == ViewIds.optionEight) {
            PacketBuilder.sendFrameType5B();
        } else if (id == ViewIds.optionNine) {
            PacketBuilder.sendFrameType5C();
        } else if (id == ViewIds.optionTen) {
            PacketBuilder.sendEmptyFrameB();
        } else if (id == ViewIds.optionEleven) {
            PacketBuilder.sendFrameType6B();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Back and outside touches do not close the panel, so the close button is the way out.
        setCancelable(false);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(LayoutIds.settingsPanelA, viewGroup, false);
        this.rootView = inflate;
        this.titleView = inflate.findViewById(ViewIds.panelTitle);
        this.rootView.findViewById(ViewIds.panelClose).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionTwo).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionFour).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionFive).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionSix).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionSeven).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionEight).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionNine).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionTen).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionEleven).setOnClickListener(this);
        // Outside these modes, optionFour keeps its layout label, and optionTen and optionEleven
        // keep the visibility the layout gives them.
        if (CaptureSettings.isModeA() || CaptureSettings.isModeB() || CaptureSettings.isModeC()) {
            ((TextView) this.rootView.findViewById(ViewIds.optionFour)).setText(getString(StringIds.modeOptionLabel));
            this.rootView.findViewById(ViewIds.optionTen).setVisibility(View.VISIBLE);
            this.rootView.findViewById(ViewIds.optionEleven).setVisibility(View.VISIBLE);
        }
        return this.rootView;
    }

    @Override
    public Size getDialogSize() {
        // Square dialog: 250 for both sides, converted by DimenUtils.dpToPx.
        return new Size(DimenUtils.dpToPx(getResources(), 250), DimenUtils.dpToPx(getResources(), 250));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String str) {
        this.titleView.setText(str);
    }
}
