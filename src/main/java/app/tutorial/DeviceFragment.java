/*
 * Drives the home screen's gimbal search: it scans for BLE devices, shows the ones found in a
 * BleDeviceListFragment, and once a device connects opens a camera screen chosen from the device
 * name. The state field records the phase and updateUi redraws the views from it; startScan sets
 * SEARCHING and arms a 15-second timeout message, while stopScan clears all handler work and moves
 * to SEARCH_COMPLETE or CONNECTED. onResume chooses between the Bluetooth-off screen, the one-time
 * tutorial, a bonded reconnect or a delayed scan, then registers for EventBus events that onPause
 * unregisters. Views, animators, the list dialog and the tutorial are all created in
 * onViewCreated, so nothing that touches them may run before it.
 */
package app.tutorial;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelroria.camera.HomeActivity;
import com.dy.capture.activity.CameraControlActivity;
import com.dy.capture.google.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import capture.CaptureHelper;
import app.config.CaptureSettings;
import app.config.CaptureSettings.CaptureQuality;
import app.util.DeviceUtils;
import app.ui.DeviceDialog;
import app.ui.TutorialDialog;
import prefs.PrefStore;
import gimbal.AppUtils;
import ble.BleDevice;
import ble.gatt.CameraCommander;

public class DeviceFragment extends BaseLayoutFragment implements View.OnClickListener {
    /**
     * Main-thread handler shared by the scan timeout (message 1) and every delayed runnable here;
     * removeCallbacksAndMessages(null) in stopScan and connectToCamera clears all of them at once.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                // startScan resets foundDevices to null and the scan callback sets it only with a
                // non-empty list, so this asks whether the current scan saw anything.
                if (foundDevices != null && foundDevices.size() > 0) {
                    stopScan();
                } else {
                    startScan();
                    // Set after startScan, whose SEARCHING redraw hides this view, so the
                    // no-devices hint stays visible during the retry.
                    noDevicesView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    
    public ImageView bleIcon;
    public TextView messageText;
    public TextView actionButton;
    public View noDevicesView;
    public ImageView water1Image;
    public ImageView water2Image;
    public AnimatorSet water1Animator;
    public AnimatorSet water2Animator;
    public HomeActivity homeActivity;

    /**
     * Only the initial value; updateUi does not draw it until onResume or a scan sets a state.
     */
    public ConnectionState state = ConnectionState.SEARCHING;
    /**
     * This is the device list dialog, not an adapter; it is created once per view and reused
     * across scans.
     */
    public BleDeviceListFragment deviceAdapter;

    /**
     * The list object the scan callback last received; null means nothing has been found since the
     * last startScan.
     */
    public ArrayList<BleDevice> foundDevices;
    public TutorialDialog tutorialDialog;
    /**
     * Held per instance, so a recreated fragment may show the tutorial again unless the hide
     * preference is set.
     */
    public boolean firstRun = true;
    public LinearLayout gimbalLayout;
    public TextView tipTitle;
    public TextView tipMessage;

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register at the end of onResume. EventBus throws if a subscriber registers
        // twice.
        stopScan();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Three cases: Bluetooth off shows the off screen, not connected tries a reconnect or a
        // scan, and connected shows the connected screen.
        if (!AppUtils.getInstance().isBluetoothEnabled()) {
            state = ConnectionState.BLE_OFF;
            updateUi();
        } else if (!AppUtils.getInstance().isConnected()) {
            /*
             * 如果打开App后，自动弹窗教程
             */
            if (firstRun && !DeviceUtils.isChineseLocale(getContext()) && !tutorialDialog.isShowing() && !PrefStore.getBoolean(getContext(), "key_hide_tutorial", false)) {
                // The tutorial shows at most once per fragment instance, and never once the user
                // agreed to hide it. firstRun is cleared before show, so a repeated onResume cannot show
                // it twice.
                firstRun = false;
                tutorialDialog.show();
                tutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Scanning starts only once the tutorial closes; agreeing stores the flag
                        // that suppresses it next time.
                        startScan();
                        if (tutorialDialog.isAgreed()) {
                            PrefStore.putBoolean(getContext(), "key_hide_tutorial", true);
                        }
                    }
                });
            } else {
                // Nothing starts while the tutorial is open, since its dismiss listener begins the
                // scan. Otherwise, a true connectBondedDevice leaves the outcome to the connection
                // event, and only a false one schedules a scan after 500 ms.
                if (!tutorialDialog.isShowing()) {
                    /*
                     * 暂时没有连接上 云台
                     * 暂时没开启扫描
                     */
                    if (CameraCommander.getInstance().connectBondedDevice(true)) {
                        /*
                         * 上次的云台曾经成功连接过，现在尝试一次
                         */
                    } else {
                        /*
                         * 需要去searchingUi 执行searchings
                         */
                        handler.postDelayed(() -> restartScan(), 500);

                    }
                }
            }
        } else {
            /*
             * 扫描后回来 已经连接到了云台
             */
            state = ConnectionState.CONNECTED;
            updateUi();
        }
        EventBus.getDefault().register(this);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host activity to be a HomeActivity, otherwise it throws
        // ClassCastException.
        homeActivity = (HomeActivity) getActivity();
        bindViews(view);

        // Each ripple fades 0 to 1 to 0 while growing from 20% to full size over 3000 ms,
        // restarting forever.
        ObjectAnimator water1Alpha = ObjectAnimator.ofFloat(water1Image, "alpha", 0, 1, 0);
        ObjectAnimator water1ScaleX = ObjectAnimator.ofFloat(water1Image, "scaleX", 0.2f, 1);
        ObjectAnimator water1ScaleY = ObjectAnimator.ofFloat(water1Image, "scaleY", 0.2f, 1);

        water1Alpha.setDuration(3000);
        water1Alpha.setRepeatCount(ObjectAnimator.INFINITE);
        water1Alpha.setRepeatMode(ObjectAnimator.RESTART);

        water1ScaleX.setDuration(3000);
        water1ScaleX.setRepeatCount(ObjectAnimator.INFINITE);
        water1ScaleX.setRepeatMode(ObjectAnimator.RESTART);

        water1ScaleY.setDuration(3000);
        water1ScaleY.setRepeatCount(ObjectAnimator.INFINITE);
        water1ScaleY.setRepeatMode(ObjectAnimator.RESTART);

        water1Animator = new AnimatorSet();
        water1Animator.playTogether(water1Alpha, water1ScaleX, water1ScaleY);

        // The second ripple uses the same curves; updateUi starts it 1000 ms after the first, so
        // the two are a third of a cycle apart.
        ObjectAnimator water2Alpha = ObjectAnimator.ofFloat(water2Image, "alpha", 0, 1, 0);
        ObjectAnimator water2ScaleX = ObjectAnimator.ofFloat(water2Image, "scaleX", 0.2f, 1);
        ObjectAnimator water2ScaleY = ObjectAnimator.ofFloat(water2Image, "scaleY", 0.2f, 1);

        water2Alpha.setDuration(3000);
        water2Alpha.setRepeatCount(ObjectAnimator.INFINITE);
        water2Alpha.setRepeatMode(ObjectAnimator.RESTART);

        water2ScaleX.setDuration(3000);
        water2ScaleX.setRepeatCount(ObjectAnimator.INFINITE);
        water2ScaleX.setRepeatMode(ObjectAnimator.RESTART);

        water2ScaleY.setDuration(3000);
        water2ScaleY.setRepeatCount(ObjectAnimator.INFINITE);
        water2ScaleY.setRepeatMode(ObjectAnimator.RESTART);
        water2Animator = new AnimatorSet();
        water2Animator.playTogether(water2Alpha, water2ScaleX, water2ScaleY);
        deviceAdapter = new BleDeviceListFragment();

        // Created here, before onResume, which calls isShowing on it.
        tutorialDialog = new TutorialDialog(getContext());
    }

    public final void bindViews(View view) {
        bleIcon = view.findViewById(R.id.iv_ble);
        messageText = view.findViewById(R.id.tv_message);
        actionButton = view.findViewById(R.id.tv_action);
        noDevicesView = view.findViewById(R.id.tv_scan_no_devices);
        water1Image = view.findViewById(R.id.iv_water_1);
        water2Image = view.findViewById(R.id.iv_water_2);
        gimbalLayout = view.findViewById(R.id.ll_live_gimbal);
        tipTitle = view.findViewById(R.id.tv_tip_title);
        tipMessage = view.findViewById(R.id.tv_tip_message);

        actionButton.setOnClickListener(this);
        noDevicesView.setOnClickListener(this);
        gimbalLayout.setOnClickListener(this);
    }

    /**
     * Touches only the views each case names, and the others keep whatever an earlier state left;
     * for example BLE_OFF leaves actionButton and gimbalLayout as they were. Needs bindViews and
     * the animators from onViewCreated.
     */
    public final void updateUi() {
        switch (state) {
            case BLE_OFF:
                water1Animator.cancel();
                water2Animator.cancel();
                water1Image.setVisibility(View.GONE);
                water2Image.setVisibility(View.GONE);
                bleIcon.setVisibility(View.VISIBLE);
                messageText.setText(getString(R.string.ble_open));
                noDevicesView.setVisibility(View.VISIBLE);
                tipTitle.setText(getString(R.string.ble_off));
                tipMessage.setText(getString(R.string.ble_open_tip));
                break;
            case SEARCHING:
                water1Animator.start();
                water1Image.setVisibility(View.VISIBLE);
                // Pending for 1000 ms; a stopScan in that window removes it, so the second ripple
                // never appears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        water2Animator.start();
                        water2Image.setVisibility(View.VISIBLE);
                    }
                }, 1000);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(getString(R.string.ble_searching));
                actionButton.setVisibility(View.GONE);
                gimbalLayout.setVisibility(View.VISIBLE);
                noDevicesView.setVisibility(View.GONE);
                bleIcon.setVisibility(View.GONE);
                messageText.setText(getString(R.string.ble_searching));
                tipTitle.setText(getString(R.string.device_not_find));
                tipMessage.setText(getString(R.string.Capture_gimbal_tip));
                break;
            case SEARCH_COMPLETE:
                /*
                 * 在 searchUi 发现了 找到设备ui的时候。
                 * 关闭动画
                 */
                water1Animator.cancel();
                water2Animator.cancel();
                water1Image.setVisibility(View.GONE);
                water2Image.setVisibility(View.GONE);
                messageText.setText(getString(R.string.ble_searched));
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(getString(R.string.ble_research));
                gimbalLayout.setVisibility(View.VISIBLE);
                break;
            case CONNECTED:
                /*
                 * 全部完成之后。
                 * 关闭动画
                 * 连接过来的。
                 * 连接成功之后。更新ui。
                 */
                water1Animator.cancel();
                water2Animator.cancel();
                water1Image.setVisibility(View.GONE);
                water2Image.setVisibility(View.GONE);
                // The headline becomes the connected device's name as read from the commander.
                messageText.setText(AppUtils.getInstance().getCommander().getConnectedName());
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(getString(R.string.into_camera));
                gimbalLayout.setVisibility(View.GONE);
                noDevicesView.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Closes the list dialog, cancels pending handler work including the scan timeout, then maps
     * the lowercased device name to a CaptureQuality and after 800 ms opens either
     * CameraControlActivity with request code 55 or the activity's preview. Branches are tested in
     * order and the first match wins.
     */
    public final void connectToCamera() {
        if (deviceAdapter.isAdded()) {
            deviceAdapter.dismiss();
        }

        handler.removeCallbacksAndMessages(null);
        // Taken now, so the delayed runnables call openPreview on this activity instance.
        HomeActivity activity = (HomeActivity) getActivity();
        String name = AppUtils.getInstance().getCommander().getConnectedName().toLowerCase();

        // Example: "cm8 pro" passes startsWith("cm8") here and gets CM8, while "cm9x" fails all
        // four tests and falls to the next branch.
        if (name.startsWith("capture3") || name.contains("2nk0") || name.contains("mty-8009") || name.startsWith("cm8")) {
            CaptureSettings.quality = CaptureQuality.CM8;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(new Intent(getActivity(), CameraControlActivity.class), 55);
                }
            }, 800);
        } else if (name.startsWith("cm9")) {
            CaptureSettings.quality = CaptureQuality.CM9;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(new Intent(getActivity(), CameraControlActivity.class), 55);
                }
            }, 800);
        } else if (name.startsWith("capture5") || name.startsWith("capture 5") || name.contains("2lf3")) {
            CaptureSettings.quality = CaptureQuality.CAPTURE_5;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(new Intent(getActivity(), CameraControlActivity.class), 55);
                }
            }, 800);
        } else if (name.startsWith("capture pi") || "capture pi se".equals(name) || name.equals("baseus bc02") || name.equals("mx-gb01") || name.equals("gim00005") || name.equals("gim00008") || name.contains("27xq") || name.startsWith("linocell btc10") || name.equals("zx-g2")) {
            // Example: "capture pi se" already starts with "capture pi", so it lands here.
            CaptureSettings.quality = CaptureQuality.CAPTURE_PI;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(new Intent(getActivity(), CameraControlActivity.class), 55);
                }
            }, 800);
        } else if ("capture2".equals(name) || "capture 2".equals(name) || "capture2s".equals(name) || "capture 2s".equals(name) || name.equals("baseus bc01") || name.equals("mx-gb02") || name.equals("gim00002") || name.startsWith("nimbal") || name.contains("2k4z") || name.startsWith("mty-8008") || name.equals("zx-g1") || name.startsWith("vx")) {
            // Example: "capture2" and "capture2s" both land here, but the inner check below sends
            // "capture2s" to CameraControlActivity and "capture2" to openPreview.
            CaptureSettings.quality = CaptureQuality.CAPTURE_2;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (name.equals("zx-g1") || name.startsWith("vx") || name.contains("2k4z") || name.equals("mx-gb02") || name.startsWith("mty-8008") || "capture2s".equals(name) || "capture 2s".equals(name)) {
                        startActivityForResult(new Intent(getActivity(), CameraControlActivity.class), 55);
                    } else {
                        activity.openPreview();
                    }
                }
            }, 800);
        } else if ("capture1".equals(name)) {
            CaptureSettings.quality = CaptureQuality.CAPURE_1;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.openPreview();
                }
            }, 800);
        }
        // Set even when no branch matched; in that case nothing is launched and quality keeps its
        // previous value.
        session.CameraSession.cameraLaunched = true;

    }

    public final void startScan() {
        // When needsLocationPermissions() is true, no scan starts and the action button shows the
        // permission text. onClick sends the same check to the permission dialog.
        if (homeActivity != null && homeActivity.needsLocationPermissions()) {
            messageText.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(getString(R.string.get_location_permission));
            return;
        }
        // Bluetooth is asked to turn on and the scan starts right after, without waiting for the
        // ON event.
        if (!AppUtils.getInstance().isBluetoothEnabled()) {
            AppUtils.getInstance().enableBluetooth();
        }

        CaptureHelper.prepare(getActivity());
        // The callback is set before scanning, so results reach this fragment's scanCallback.
        AppUtils.getInstance().getCommander().setDeviceListCallback(scanCallback);
        AppUtils.getInstance().startScan();

        // Reset so the new scan starts with no chosen quality and no devices, and the 15-second
        // timeout judges only this scan.
        CaptureSettings.quality = CaptureQuality.NONE;
        foundDevices = null;
        state = ConnectionState.SEARCHING;

        updateUi();
        /*
         * 开启15秒计时。如果没有扫描到改变状态。
         */
        handler.sendEmptyMessageDelayed(1, 15000);
    }

    public final void stopScan() {

        // This also drops the 15-second timeout, the delayed second ripple and any pending 800 ms
        // camera launch.
        handler.removeCallbacksAndMessages(null);
        AppUtils.getInstance().getCommander().stopScan();
        // The end state depends only on whether a device is connected now, not on what the scan
        // found.
        if (AppUtils.getInstance().isConnected()) {
            state = ConnectionState.CONNECTED;
        } else {
            state = ConnectionState.SEARCH_COMPLETE;
        }
        updateUi();
    }

    public CameraCommander.DeviceListCallback scanCallback = new CameraCommander.DeviceListCallback() {

        @Override
        public synchronized void onDevicesFound(ArrayList<BleDevice> devices) {
            // An empty list is ignored, which leaves foundDevices null so the timeout retries the
            // scan.
            if (devices.size() == 0) {
                return;
            }
            foundDevices = devices;
            // show is called only when isAdded() is false. Otherwise the open list is refreshed in place.
            if (!deviceAdapter.isAdded()) {
                // Flushes queued fragment transactions before show adds the dialog.
                getParentFragmentManager().executePendingTransactions();
                deviceAdapter.show(getParentFragmentManager(), "");
            }
            deviceAdapter.setDevices(devices);
            /*
             * 如果上次连接过云台，则用云台的地址与扫描到的设备比较，如果相同则自动进行连接
             */
            String lastTimeAddress = CameraCommander.getInstance().getSavedAddress();
            for (BleDevice foundDevice : foundDevices) {
                // Only a 17-character saved address, the length of a colon-separated MAC such as
                // "AA:BB:CC:DD:EE:FF", is compared; found addresses must be at least 15 characters
                // or substring throws.
                if (lastTimeAddress.length() == 17) {
                    // substring(12, 15) is the fifth octet with its colon, and replace removes
                    // every occurrence of it. Example: "AA:BB:CC:DD:EE:FF" becomes
                    // "AA:BB:CC:DD:FF", and a found "AA:BB:CC:DD:10:FF" also becomes
                    // "AA:BB:CC:DD:FF", so the two match and a connect starts.
                    String minString = lastTimeAddress.replace(lastTimeAddress.substring(12, 15), "");
                    String string = foundDevice.address.replace(foundDevice.address.substring(12, 15), "");
                    if (minString.equals(string)) {
                        AppUtils.getInstance().connect(foundDevice.address);
                        // The dialog's list holds this same object, since addAll copied
                        // references, so the row shows the new state when that adapter next
                        // redraws.
                        foundDevice.state = CameraCommander.BleConnectionState.BLE_DEVICE_CONNECTING;
                    }
                }
            }

        }
    };

    @Override
    public void onClick(View view) {
        // Action button: without location permission it only opens the permission dialog;
        // otherwise it asks for Bluetooth, then rescans from SEARCH_COMPLETE or opens the camera
        // from CONNECTED, and does nothing in other states.
        if (view.getId() == R.id.tv_action) {

            if (homeActivity.needsLocationPermissions()) {
                /*
                 * 检测该权限是否被赋予
                 */
                homeActivity.showLocationPermissionDialog();
                return;
            }
            if (!AppUtils.getInstance().isBluetoothEnabled()) {
                /*
                 * 检测蓝牙是否打开
                 */
                AppUtils.getInstance().enableBluetooth();
            }
            switch (state) {
                case SEARCH_COMPLETE:
                    startScan();
                    break;

                case CONNECTED:
                    connectToCamera();
                    break;
            }
        } else if (view.getId() == R.id.ll_live_gimbal) {
            // The gimbal tip area opens DeviceDialog after the same permission and Bluetooth
            // checks; clicks on noDevicesView match neither id and are ignored.
            if (homeActivity.needsLocationPermissions()) {
                homeActivity.showLocationPermissionDialog();
                return;
            }
            if (!AppUtils.getInstance().isBluetoothEnabled()) {
                AppUtils.getInstance().enableBluetooth();
            }
            DeviceDialog dialog = new DeviceDialog(getContext());
            dialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CameraCommander.BleConnectionState stateEvent) {
        // Connection states other than these two are ignored.
        switch (stateEvent) {
            case BLE_DEVICE_CONNECTED:
                connectToCamera();

                // Stored after connectToCamera, as the same lowercased name that chose the quality
                // there.
                PrefStore.putString(getContext(), "key_gimbal_type", AppUtils.getInstance().getCommander().getConnectedName().toLowerCase());

                break;
            case BLE_DEVICE_DISCONNECTED:
                // A disconnect starts a fresh scan at once.
                startScan();

                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppUtils.BluetoothState stateEvent) {
        // OFF shows the off screen, ON starts a scan, and any other value does nothing.
        if (AppUtils.BluetoothState.OFF.equals(stateEvent)) {
            state = ConnectionState.BLE_OFF;
            updateUi();
        } else if (AppUtils.BluetoothState.ON.equals(stateEvent)) {
            startScan();
        }
    }

    @LayoutRes
    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_new;
    }

    /**
     * Delegates to startScan for the 500 ms delayed call in onResume.
     */
    private void restartScan() {
        startScan();
    }

    public enum ConnectionState {
        /**
         * Bluetooth is off; set by onResume and by the OFF event.
         */
        BLE_OFF,
        /**
         * A scan is running with the ripples; set by startScan and as the initial value.
         */
        SEARCHING,
        /*
         * 找到设备ui
         */
        SEARCH_COMPLETE,
        /*
         * 全部完成之后。
         */
        CONNECTED
    }
}
