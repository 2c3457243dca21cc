/*
 * Shows a list of gimbals with a connect action on each row, and closes its dialog once a
 * connected state arrives. onFinishInflate builds the adapter and wires the list and the close
 * button. setDatas fills the list. A connect action asks AppUtils to connect and marks that row as
 * connecting. The EventBus subscription is live only between window attach and detach, and it
 * dismisses the dialog fragment when a connected state arrives.
 */
package com.dy.capture.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import adapter.DeviceListAdapter;
import app.dialog.BleDialogFragment;
import app.res.ViewIds;
import ble.BleDevice;
import ble.gatt.CameraCommander.BleConnectionState;
import gimbal.AppUtils;

/**
 * Body of the gimbal list the camera screen's search opens: a row's connect button connects that
 * gimbal, and the dialog closes once the gimbal is connected.
 */
public class BleDialogView extends LinearLayout implements DeviceListAdapter.OnDeviceActionListener {
    public DeviceListAdapter deviceAdapter;

    public BleDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The adapter exists only from this point on, so setDatas called before inflation finishes
        // would hit a null deviceAdapter.
        deviceAdapter = new DeviceListAdapter(getContext());
        deviceAdapter.setOnDeviceActionListener(this);
        ((ListView) findViewById(ViewIds.DEVICE_LIST)).setAdapter(deviceAdapter);
        findViewById(ViewIds.CLOSE_BUTTON).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BleDialogFragment.getInstance().dismiss();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach means the view gets connection states
        // only while it is shown, and EventBus does not keep it after it is removed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    public void setDatas(ArrayList<BleDevice> devices) {
        // The adapter gets a copy of the list, so later changes to the caller's list show only
        // after another setDatas call.
        deviceAdapter.setData(new ArrayList<>(devices));
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceAction(View clickView, View actionView, int position, int action, String extra) {
        if (action == ViewIds.ACTION_CONNECT) {
            BleDevice device = (BleDevice) deviceAdapter.getItem(position);
            AppUtils.getInstance().connect(device.address);
            // The row is marked connecting right after the request, whatever connect returned, and
            // the list is redrawn to show it.
            device.state = BleConnectionState.BLE_DEVICE_CONNECTING;
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionState(BleConnectionState state) {
        // Other states are ignored, and the dismiss happens only while the fragment is added.
        if (state == BleConnectionState.BLE_DEVICE_CONNECTED && BleDialogFragment.getInstance().isAdded()) {
            BleDialogFragment.getInstance().dismiss();
        }
    }
}
