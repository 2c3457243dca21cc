/*
 * Shows a list of BLE devices, scans for them and connects to one. onFinishInflate wires the
 * views, builds the adapter, a spinning refresh animator and the listeners, and registers on
 * EventBus. Attaching starts a scan when the view is visible; detaching unregisters, drops posted
 * runnables, stops the scan and clears the scan listener. Scan results replace the list and
 * auto-connect to the last saved address. Connection-state events mark the pending or connected
 * device, and a connect dismisses the dialog 200 ms later. List refreshes are posted through
 * notifyDataChanged.
 */
package com.dy.capture.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.capture.ui.BaseCameraActivity;
import app.dialog.BleControlFragment;

import remote.BleManager;
import app.ble.BleSettings;

import adapter.DeviceListAdapter;

import ble.BleDevice;
import ble.gatt.CameraCommander.BleConnectionState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import logging.LogWriter;

import app.res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class BleControlDialogView extends RelativeLayout implements View.OnClickListener, DeviceListAdapter.OnDeviceActionListener {
    public ViewGroup contentContainer;
    public ImageView refreshButton;
    public ImageView closeButton;
    public TextView hintView;
    public ListView deviceList;
    public AdapterView.OnItemClickListener itemClickListener;
    public BleSettings.ScanResultListener scanListener;
    public DeviceListAdapter deviceAdapter;
    /**
     * The initial list handed to the adapter in onFinishInflate.
     */
    public List<BleDevice> devices = new ArrayList<>();

    public ObjectAnimator refreshAnimator;
    /**
     * The extra string from the last connect action; connection-state events look up the device by
     * it.
     */
    public String pendingAddress;
    /**
     * The hint runnables are posted, not run directly, so visibility changes happen on the view's
     * thread.
     */
    public Runnable showHintRunnable = new Runnable() {
        @Override
        public void run() {
            hintView.setVisibility(VISIBLE);
        }
    };
    public Runnable hideHintRunnable = new Runnable() {
        @Override
        public void run() {
            hintView.setVisibility(GONE);
        }
    };

    public BleControlDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDeviceAction(View clickView, View actionView, int position, int action, String extra) {
        // The refresh animation running marks a scan in progress, so any device action cancels it
        // and stops the scan first.
        if (refreshAnimator != null && refreshAnimator.isRunning()) {
            refreshAnimator.cancel();
            BleManager.getInstance().stopScan();
        }
        if (action == ViewIds.ACTION_CONNECT) {
            pendingAddress = extra;
            // The device is marked CONNECTING locally right after the request, before any
            // connection event arrives.
            final BleDevice device = (BleDevice) deviceAdapter.getItem(position);
            if (device != null) {
                BleManager.getInstance().connect(device.address);
                device.state = BleConnectionState.BLE_DEVICE_CONNECTING;
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    public final void initListeners() {
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Unlike onDeviceAction, this path neither stops a scan nor marks the device as
                // connecting.
                final BleDevice device = (BleDevice) deviceAdapter.getItem(pos);
                BleManager.getInstance().connect(device.address);

            }
        };
        scanListener = new BleSettings.ScanResultListener() {
            @Override
            public void onDevicesUpdated(ArrayList<BleDevice> devices) {
                // An empty result is ignored, so the visible list is not wiped.
                if (devices.size() == 0) {
                    return;
                }
                // The adapter's list is cleared and then replaced with a copy, so the adapter does
                // not hold the caller's list.
                deviceAdapter.getDevices().clear();
                ArrayList<BleDevice> lastDevices = new ArrayList<>();
                lastDevices.addAll(devices);
                deviceAdapter.setData(lastDevices);
                notifyDataChanged();
                // The first device matching the saved address is connected and the loop breaks, so
                // at most one connect is made per update.
                String lastAddress = BleSettings.getInstance().loadLastAddress();
                for (BleDevice device : deviceAdapter.getDevices()) {
                    if (device.address.equals(lastAddress)) {
                        if (refreshAnimator != null && refreshAnimator.isRunning()) {
                            refreshAnimator.cancel();
                            BleManager.getInstance().stopScan();
                        }
                        BleManager.getInstance().connect(device.address);
                        device.state = BleConnectionState.BLE_DEVICE_CONNECTING;
                        notifyDataChanged();
                        break;
                    }
                }
            }
        };
    }

    public void startScan() {
        // The check on the running animator means refresh taps during a scan do not start a second
        // scan.
        if (!refreshAnimator.isRunning()) {
            refreshAnimator.start();
            // Old results are cleared first, so the 12 s timeout checks only devices found by this
            // scan.
            if (!deviceAdapter.getDevices().isEmpty()) {
                deviceAdapter.getDevices().clear();
                notifyDataChanged();
            }
            post(hideHintRunnable);
            // When the manager reports Bluetooth disabled, only the animation runs: no scan, no
            // listener and no timeout.
            if (BleManager.getInstance().isEnabled()) {
                BleManager.getInstance().startScan();
                BleManager.getInstance().getSettings().setDeviceListener(scanListener);
                // After 12000 ms the scan stops, and the hint is shown if nothing was found.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance().stopScan();
                        if (deviceAdapter.getDevices().size() == 0) {
                            post(showHintRunnable);
                        }
                    }
                }, 12000);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The rotation is the activity's screen rotation minus 90; for example, 90 gives 0 and 0
        // gives -90.
        setRotation(BaseCameraActivity.screenRotation - 90);
        if (getVisibility() == VISIBLE) {
            startScan();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.CLOSE_BUTTON) {
            BleManager.getInstance().stopScan();
            BleControlFragment.getInstance().dismiss();
        } else if (id == ViewIds.REFRESH_BUTTON) {
            startScan();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        // When a handler is available, its pending posts are dropped, including the 12 s scan
        // timeout, the hint runnables and the 200 ms dismiss.
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        BleManager.getInstance().stopScan();
        BleManager.getInstance().getSettings().setDeviceListener(null);
    }

    /**
     * BACKGROUND mode runs this off the main thread, so list updates go through
     * notifyDataChanged's post and the dismiss through postDelayed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(BleConnectionState data) {
        switch (data) {
            case BLE_DEVICE_DISCONNECTED:
                LogWriter.getInstance().write("LPBLEDialogView", "ble test" + BleConnectionState.BLE_DEVICE_DISCONNECTED, false, true);
                // A disconnect marks only the device at pendingAddress; if none is found, nothing
                // changes.
                BleDevice pendingDevice = deviceAdapter.findByAddress(pendingAddress);
                if (pendingDevice != null) {
                    pendingDevice.state = BleConnectionState.BLE_DEVICE_DISCONNECTED;
                    notifyDataChanged();
                }
                break;
            case BLE_DEVICE_CONNECTED:
                // On connect, the pending device is preferred. Otherwise the first listed device
                // whose non-empty address equals the manager's connected address is marked.
                BleDevice device = deviceAdapter.findByAddress(pendingAddress);
                if (device == null) {
                    String connectedAddress = BleManager.getInstance().getSettings().getAddress();
                    for (BleDevice bleDevice : deviceAdapter.getDevices()) {
                        if (!bleDevice.address.isEmpty() && !connectedAddress.isEmpty() && bleDevice.address.equals(connectedAddress)) {
                            bleDevice.state = BleConnectionState.BLE_DEVICE_CONNECTED;
                            break;
                        }
                    }
                } else {
                    device.state = BleConnectionState.BLE_DEVICE_CONNECTED;
                }
                notifyDataChanged();
                // The dismiss runs 200 ms later, after the refresh posted just before it.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleControlFragment.getInstance().dismiss();
                    }
                }, 200);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        contentContainer = findViewById(ViewIds.CONTENT_CONTAINER);
        refreshButton = findViewById(ViewIds.REFRESH_BUTTON);
        closeButton = findViewById(ViewIds.CLOSE_BUTTON);
        deviceList = findViewById(ViewIds.DEVICE_LIST);
        hintView = findViewById(ViewIds.HINT_VIEW);
        closeButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        deviceAdapter = new DeviceListAdapter(getContext());
        // -1 starts the list with no row selected.
        deviceAdapter.setSelectedIndex(-1);
        deviceAdapter.setData(devices);
        deviceAdapter.setOnDeviceActionListener(this);
        deviceList.setAdapter(deviceAdapter);
        //刷新动画
        new ObjectAnimator();
        // Each pass turns the button through 360 degrees in 1000 ms; with 12 repeats that is 13
        // passes, about 13 s, slightly past the 12 s scan window.
        this.refreshAnimator = ObjectAnimator.ofFloat(refreshButton, "Rotation", 0, 60, 120, 180, 240, 300, 360).setDuration(1000);
        this.refreshAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        this.refreshAnimator.setRepeatCount(12);
        this.refreshAnimator.setRepeatMode(ValueAnimator.RESTART);
        initListeners();
        // Pairs with the unregister in onDetachedFromWindow.
        EventBus.getDefault().register(this);
    }

    public void setDatas(ArrayList<BleDevice> devices) {
        // The given list goes to the adapter as is, with no copy, unlike the scan listener.
        deviceAdapter.setData(devices);
        notifyDataChanged();
    }

    public final void notifyDataChanged() {
        // Posting lets the background event handler call this; the adapter refresh runs on the
        // view's thread.
        post(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }
}
