/*
 * Shows a 280dp square dialog that hands a list of BLE devices to a dialog view, using one static
 * instance that callers share. setDatas stores the list, onCreateView inflates and keeps the root,
 * and onViewCreated passes the stored list to the view found in it. rotateView animates the root
 * while it exists and is visible, and onDestroyView clears it so that rotation stops after
 * teardown.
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
import com.dy.capture.view.BleDialogView;

import java.util.ArrayList;

public class BleDialogFragment extends BaseSettingsFragment {
    /**
     * One shared instance; setDatas must come before onViewCreated for the list to reach the view.
     */
    public static final BleDialogFragment instance = new BleDialogFragment();
    public View rootView;
    public ArrayList<BleDevice> datas;

    /**
     * Goes from the current angle to degrees; skipped when the root is null or not visible.
     */
    public void rotateView(int degrees) {
        if (rootView != null && rootView.getVisibility() == View.VISIBLE)
            ObjectAnimator.ofFloat(rootView, "rotation", rootView.getRotation(), degrees).start();
    }

    public static BleDialogFragment getInstance()
    {
        return instance;
    }

    @Override
    public Size getDialogSize() {
        return new Size(DimenUtils.dpToPx(getResources(), 280),
                DimenUtils.dpToPx(getResources(), 280));
    }

    public void setDatas(ArrayList<BleDevice> datas) {
        // Stores the reference only; a view that is already built does not see a new list until it
        // is created again.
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
        rootView = inflater.inflate(LabelRes.dialog_ble, container, false);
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
        BleDialogView dialogView = rootView.findViewById(ViewIds.ble_dialog_view);
        if (datas != null)
            dialogView.setDatas(datas);
    }
}
