/*
 * A larger settings panel whose layout holds two option groups, one shown in mode D and the other
 * in all other modes. Each option button sends one PacketBuilder frame. onCreateView wires every
 * button to onClick and picks the group. onResume turns the root view to the screen rotation and
 * registers for String title events on the default EventBus, and onPause unregisters.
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
import app.res.ViewIds;
import app.settings.PacketBuilder;
import app.dimen.DimenUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsPanelFragmentC extends BaseSettingsFragment implements View.OnClickListener {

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
        // -1 skips the turn; a screenRotation of 0 gives -90.
        if (BaseCameraActivity.screenRotation != -1)
            rootView.setRotation((float) (BaseCameraActivity.screenRotation - 90));
        // Registered only while resumed, so titles posted during a pause are missed.
        EventBus.getDefault().register(this);
    }

      /**
       * Does nothing before the view exists or while it is hidden; otherwise animates from the
       * current angle to the given one.
       */
      public void rotateIcon(int rotation) {
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
            ObjectAnimator.ofFloat((Object) rootView, "rotation", new float[]{rootView.getRotation(), (float) rotation})
                    .start();
        }
    }

    /**
     * optionOne and optionFour both call sendFrameType6A, and optionTwo and optionFive both call
     * sendFrameType6B, so each pair acts the same whichever group holds it.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.panelClose) {
            dismiss();
        } else if (id == ViewIds.optionOne) {
            PacketBuilder.sendFrameType6A();
        } else if (id == ViewIds.optionTwo) {
            PacketBuilder.sendFrameType6B();
        } else if (id == ViewIds.optionFour) {
            PacketBuilder.sendFrameType6A();
        } else if (id == ViewIds.optionFive) {
            PacketBuilder.sendFrameType6B();
        } else if (id == ViewIds.optionSix) {
            PacketBuilder.sendFrameType6C();
        } else if (id == ViewIds.optionSeven) {
            PacketBuilder.sendFrameType6D();
        } else if (id == ViewIds.optionEight) {
            PacketBuilder.sendFrameType5();
        } else if (id == ViewIds.optionNine) {
            PacketBuilder.sendFrameType5B();
        } else if (id == ViewIds.optionTen) {
            PacketBuilder.sendFrameType5C();
        } else if (id == ViewIds.optionEleven) {
            PacketBuilder.sendFrameType3();
        } else if (id == ViewIds.optionThree) {
            PacketBuilder.sendFrameType4();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Back and outside touches cannot close the panel, so only panelClose dismisses it.
        setCancelable(false);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(LayoutIds.settingsPanelC, viewGroup, false);
        this.rootView = inflate;
        this.titleView = inflate.findViewById(ViewIds.panelTitle);
        this.rootView.findViewById(ViewIds.panelClose).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionOne).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionTwo).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionFour).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionFive).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionSix).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionSeven).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionEight).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionNine).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionTen).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionEleven).setOnClickListener(this);
        this.rootView.findViewById(ViewIds.optionThree).setOnClickListener(this);
        // Exactly one group is visible after this branch. The choice is made once, when the view
        // is created, so a later mode change shows only after the view is built again.
        if (CaptureSettings.isModeD()) {
            this.rootView.findViewById(ViewIds.modeDGroup).setVisibility(View.VISIBLE);
            this.rootView.findViewById(ViewIds.defaultGroup).setVisibility(View.GONE);
        } else {
            this.rootView.findViewById(ViewIds.modeDGroup).setVisibility(View.GONE);
            this.rootView.findViewById(ViewIds.defaultGroup).setVisibility(View.VISIBLE);
        }
        return this.rootView;
    }

    @Override
    public Size getDialogSize() {
        // Larger than panels A and B: 300 wide by 320 tall, both through DimenUtils.dpToPx.
        return new Size(DimenUtils.dpToPx(getResources(), 300), DimenUtils.dpToPx(getResources(), 320));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String str) {
        this.titleView.setText(str);
    }
}
