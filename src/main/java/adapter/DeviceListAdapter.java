package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.res.LabelRes;
import res.StringIds;
import app.res.ViewIds;
import ble.BleDevice;
import ble.gatt.CameraCommander.BleConnectionState;

/**
 * Rows of scanned BLE devices: the name, the connection state, and a connect button whose tap is
 * reported with its id as the action and the device address as extra.
 */
public class DeviceListAdapter extends BaseAdapter {
    public interface OnDeviceActionListener {
        void onDeviceAction(View clickView, View actionView, int position, int action, String extra);
    }

    public final Context context;
    public List<BleDevice> devices = new ArrayList<>();
    public int selectedIndex = -1;
    public OnDeviceActionListener listener;

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setData(List<BleDevice> devices) {
        this.devices = devices;
    }

    public List<BleDevice> getDevices() {
        return devices;
    }

    public void setOnDeviceActionListener(OnDeviceActionListener listener) {
        this.listener = listener;
    }

    public BleDevice findByAddress(String address) {
        for (BleDevice device : devices) {
            if (device.address.equals(address)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return position < devices.size() ? devices.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(LabelRes.item_ble_device, parent, false);
        final BleDevice device = devices.get(position);
        ((TextView) row.findViewById(ViewIds.ble_item_name)).setText(device.name);
        TextView state = row.findViewById(ViewIds.ble_item_state);
        if (device.state == BleConnectionState.BLE_DEVICE_CONNECTED) {
            state.setText(StringIds.ble_connected);
        } else if (device.state == BleConnectionState.BLE_DEVICE_CONNECTING) {
            state.setText(StringIds.ble_connecting);
        } else {
            state.setText("");
        }
        row.setSelected(position == selectedIndex);
        row.findViewById(ViewIds.ACTION_CONNECT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeviceAction(row, v, position, v.getId(), device.address);
                }
            }
        });
        return row;
    }
}
