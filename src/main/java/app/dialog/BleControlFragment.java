/*
 * Shows a 250dp square dialog that passes a list of BLE devices to a control view, through one
 * static instance that callers share. setDatas stores the list and onCreateView inflates and keeps
 * the root view. onViewCreated then finds the control view inside the root and hands it the stored
 * list. rotateView animates the root, and onDestroyView clears it so that later rotate calls do
 * nothing.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ble.BleDevice;
import app.config.SettingsSync;
import app.dimen.DimenUtils;
import app.res.LabelRes;
import app.res.ViewIds;
import app.ui2.BaseSettingsFragment;
import com.dy.capture.view.BleControlDialogView;

import java.util.ArrayList;

public class BleControlFragment extends BaseSettingsFragment {
    /**
     * One shared instance; call setDatas before the view is built so onViewCreated can pass the list on.
     */
    public static final BleControlFragment instance = new BleControlFragment();
    public View rootView;
    public ArrayList<BleDevice> datas;

    /**
     * Animates from the current rotation to degrees, so a view at 0 turned to -90 passes through
     * the angles in between; with no view, or a hidden one, nothing happens.
     */
    public void rotateView(int degrees) {
        if (rootView != null && rootView.getVisibility() == View.VISIBLE)
            ObjectAnimator.ofFloat(rootView, "rotation", rootView.getRotation(), degrees).start();
    }

    public static BleControlFragment getInstance()
    {
        return instance;
    }

    @Override
    public Size getDialogSize() {
        return new Size(DimenUtils.dpToPx(getResources(), 250),
                DimenUtils.dpToPx(getResources(), 250));
    }

    public void setDatas(ArrayList<BleDevice> datas) {
        // Keeps the caller's list reference, which reaches the view only at the next onViewCreated
        // and stays on the static instance between showings.
        this.datas = datas;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super, each time onResume runs.
        SettingsSync.sync(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LabelRes.dialog_ble_control, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BleControlDialogView dialogView = rootView.findViewById(ViewIds.ble_dialog_view);
        if (datas != null)
            dialogView.setDatas(datas);
    }
}
