/*
 * A settings panel built like panel A but with its own layout and button set. Each option button
 * sends one PacketBuilder frame, and the close button dismisses the panel. The root view turns to
 * the screen rotation on each resume, and String events on the default EventBus set the title
 * while the panel is resumed.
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
import app.res.LayoutIds;
import app.res.ViewIds;
import app.settings.PacketBuilder;
import app.dimen.DimenUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsPanelFragmentB extends BaseSettingsFragment implements View.OnClickListener {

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
        // -1 leaves the rotation alone; a screenRotation of 90 sets it to 0.
        if (BaseCameraActivity.screenRotation != -1)
            rootView.setRotation((float) (BaseCameraActivity.screenRotation - 90));
        // Unregistered in onPause, so title events arrive only while the panel is resumed.
        EventBus.getDefault().register(this);
    }

    /**
     * Does nothing before onCreateView or while the view is hidden; otherwise animates from the
     * current angle to the one given.
     */
    public void rotateIcon(int rotation) {
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
            ObjectAnimator.ofFloat((Object) rootView, "rotation", new float[]{rootView.getRotation(), (float) rotation})
                    .start();
        }
    }

    /**
     * Every id wired in onCreateView has a branch, and only panelClose dismisses; any other id
     * does nothing.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.panelClose) {
            dismiss();
        } else if (id == ViewIds.optionTwo) {
            PacketBuilder.sendEmptyFrameB();
        } else if (id == ViewIds.optionFour) {
            PacketBuilder.sendEmptyFrameC();
        } else if (id == ViewIds.optionFive) {
            PacketBuilder.sendEmptyFrameD();
        } else if (id == ViewIds.optionSeven) {
            PacketBuilder.sendEmptyFrameE();
        } else if (id == ViewIds.optionEight) {
            PacketBuilder.sendFrameType3();
        }else if (id == ViewIds.optionNine) {
            PacketBuilder.sendEmptyFrameG();
        }else if (id ==  ViewIds.optionTen) {
            PacketBuilder.sendEmptyFrameF();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only the close button dismisses the panel; back and outside touches do not.
        setCancelable(false);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
         rootView = layoutInflater.inflate(LayoutIds.settingsPanelB, viewGroup, false);
         titleView = rootView.findViewById(ViewIds.panelTitle);
         rootView.findViewById(ViewIds.panelClose).setOnClickListener(this);
         rootView.findViewById(ViewIds.optionTwo).setOnClickListener(this);
         rootView.findViewById(ViewIds.optionFour).setOnClickListener(this);
         rootView.findViewById(ViewIds.optionFive).setOnClickListener(this);
         rootView.findViewById(ViewIds.optionSeven).setOnClickListener(this);
         rootView.findViewById(ViewIds.optionEight).setOnClickListener(this);
         rootView.findViewById(ViewIds.optionNine).setOnClickListener(this);
         rootView.findViewById(ViewIds.optionTen).setOnClickListener(this);
        return rootView;
    }

    @Override
    public Size getDialogSize() {
        // 250 by 250 through DimenUtils.dpToPx, the same as panel A.
        return new Size(DimenUtils.dpToPx(getResources(), 250), DimenUtils.dpToPx(getResources(), 250));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String str) {
        titleView.setText(str);
    }
}
