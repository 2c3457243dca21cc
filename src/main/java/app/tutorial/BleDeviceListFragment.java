/*
 * Bottom dialog of scanned BLE devices: a caller hands in a list through setDevices, a row tap
 * asks AppUtils to connect to that device's address, and a BLE_DEVICE_CONNECTED event closes the
 * dialog. The devices list outlives view recreation and is passed to each new adapter in
 * onCreateView, so setDevices works whether it runs before or after the view exists.
 */
package app.tutorial;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dy.capture.google.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import adapter.DeviceListAdapter;
import gimbal.AppUtils;
import ble.BleDevice;
import ble.gatt.CameraCommander;

/**
 * Bottom-anchored dialog listing scanned devices. The EventBus registration in onCreate must stay paired
 * with the unregister in onDestroy, since registering twice throws.
 */
public class BleDeviceListFragment extends DialogFragment {
    /**
     * Owned copy of the last list given to setDevices; the caller's list object itself is not
     * kept.
     */
    public List<BleDevice> devices = new ArrayList<>();
    /**
     * Null until onCreateView runs, which is why setDevices checks it.
     */
    public DeviceListAdapter adapter;

    @Override
    public void onStart() {
        super.onStart();
        Window window = requireDialog().getWindow();
        // A zero color is fully transparent, so only the inflated layout's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes system bar areas, so the window spans the whole physical display
        // width.
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        params.width = dm.widthPixels;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Any exception from the transaction or from show is printed and swallowed instead of
        // crashing.
        try {
            // Removes this fragment if it is already added, before show commits a fresh add.
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list keeps the current contents but still pushes them to an existing adapter; an
     * empty list clears them.
     */
    public void setDevices(List<BleDevice> list) {
        if (list != null) {
            devices.clear();
            devices.addAll(list);
        }
        if (adapter != null) {
            adapter.setData(devices);
            adapter.notifyDataSetChanged();
        }
    }

    /*
     * 这里透传至主线程执行
     * 
     * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CameraCommander.BleConnectionState stateEvent) {
        switch (stateEvent) {
            case BLE_DEVICE_CONNECTED:
                // The state-loss variant lets the dismiss run even after the host has saved its
                // state.
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_connect_ble, container, false);
        ListView listView = view.findViewById(R.id.list_view);
        // A fresh adapter for each view; the row listener below is attached to this instance.
        adapter = new DeviceListAdapter(getContext());
        if (devices != null) {
            adapter.setData(devices);
        }
        listView.setAdapter(adapter);

        /*
         * 点击监听
         **/
        adapter.setOnDeviceActionListener(new DeviceListAdapter.OnDeviceActionListener() {
            @Override
            public void onDeviceAction(View view, View itemView, int viewParentV, int i, String path) {
                // viewParentV is used as the adapter position; the other arguments are not read.
                BleDevice device = (BleDevice) adapter.getItem(viewParentV);
                if (device != null) {
                    AppUtils.getInstance().connect(device.address);
                    // Marked as connecting at once, so the row can show progress before any
                    // connection event arrives.
                    device.state = CameraCommander.BleConnectionState.BLE_DEVICE_CONNECTING;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        /*
         * 点击监听
         **/
        view.findViewById(R.id.siv_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Back presses and outside taps do nothing; only the exit button or a connection event
        // closes the dialog.
        setCancelable(false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
