/*
 * Manages one Bluetooth LE link to a peripheral from a shared singleton: it scans and lists
 * devices, connects, discovers services, enables notifications, paces outgoing command frames and
 * streams a firmware image. The GATT callback drives setup in order. A connection starts
 * discovery, and discovery picks the data service and either enables notifications or waits for
 * bonding. An accepted notification descriptor write then calls onConnected, which starts the
 * queue thread that drains frames from enqueue through sendBytes. A firmware update begins with
 * requestMtu: onMtuChanged sizes the packets and starts OtaThread, whose blocking waits are
 * released by onCharacteristicWrite and handleOtaResponse. Adapter, context and packet size are
 * static and set by setContext, which must run before init, and init must run before startScan or
 * a connection.
 */
package ble.gatt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.settings.DeviceState;
import ble.BleDevice;
import bluetooth.DeviceCallback;
import bond.DeviceBondHelper;
import app.prefs.AppHolder;
import debug.DebugLogEvent;
import logging.LogWriter;
import looper.LooperProvider;
import org.greenrobot.eventbus.EventBus;
import androidx.core.content.ContextCompat;

/**
 * Link state lives in the instance fields of the one shared object. It is touched from Bluetooth
 * stack callbacks, the queue and OTA threads, and the BleHandler looper. writeQueue is guarded by
 * queueLock, OtaThread's event lookups are synchronized, and connectionState is volatile.
 */
@TargetApi(18)
public class CameraCommander {
    /**
     * Per-model firmware revision numbers, 0 by default; onConnected copies one of them into
     * latestRevision according to the connected name.
     */
    public static int hogp5FirmwareVersion;
    public static int piHogpFirmwareVersion;
    public static int hiCapture3FirmwareVersion;
    public static int piFirmwareVersion;
    public static int br5FirmwareVersion;
    public static int harmony2sFirmwareVersion;
    public static int harmonyFirmwareVersion;
    public static int harmony5FirmwareVersion;

    /**
     * Revision expected for the connected model, picked in onConnected; names containing mty-8009
     * get 0.
     */
    public static int latestRevision;
    /**
     * Service UUID placed into the single ScanFilter that initScanCallback builds.
     */
    public static String scanServiceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
    /**
     * Adapter, manager and application context are static and filled by setContext; every method
     * that touches the adapter needs setContext to have succeeded first.
     */
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothManager bluetoothManager;
    public static Context appContext;
    /**
     * Obtained in init, and again in startScan when still null.
     */
    public static BluetoothLeScanner leScanner;
    /**
     * Created eagerly and returned by getInstance; its constructor only builds the scan callback
     * and filter, so no context is needed when the class loads.
     */
    public static final CameraCommander instance = new CameraCommander();
    /**
     * UUIDs for the OTA service, its data characteristic and the client configuration descriptor,
     * compared case-insensitively against discovered UUID strings.
     */
    public static String otaServiceUuid = "0000ff10-0000-1000-8000-00805f9b34fb";
    public static String otaCharacteristicUuid = "0000ff11-0000-1000-8000-00805f9b34fb";
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Usable bytes per write, read by OtaThread at the start acknowledgement. It is 20 until
     * onMtuChanged sets mtu minus 3, for example 252 after an accepted MTU of 255, and stopOta
     * puts it back to 20.
     */
    public static int packetSize = 20;
    /**
     * Result of the last sendQueueItem call: 0 accepted, -1 write refused, -2 no adapter or GATT
     * handle.
     */
    public int sendResult;
    public boolean released = false;
    /**
     * True between startScan and stopScan; stopScan calls the scanner only while it is set.
     */
    public boolean scanning = false;
    public String notifyCharacteristicUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public String writeCharacteristicUuid = "0000ffe2-0000-1000-8000-00805f9b34fb";
    /**
     * Descriptor UUID that enableNotifications looks up on notifyChar to switch notifications on.
     */
    public String notifyDescriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Firmware image read by OtaThread.run and sliced by the frame builders; its length goes into
     * the start frame.
     */
    public byte[] otaData;
    /**
     * Address last passed to connect, used by onServicesDiscovered when it has to request bonding.
     */
    public String targetAddress;

    /**
     * writeChar and notifyChar are chosen by UUID fragments in enableNotifications, and sendBytes
     * writes frames through writeChar; otaCharacteristic is found by setupCharacteristics and
     * carries every OTA frame.
     */
    public BluetoothGattCharacteristic writeChar;
    /**
     * First discovered service whose UUID contains one of two fragments; enableNotifications takes
     * its write and notify characteristics from it.
     */
    public BluetoothGattService otaService;
    public BluetoothGattCharacteristic otaCharacteristic;
    public BluetoothGattCharacteristic notifyChar;

    /**
     * Holds BluetoothProfile state values; written from GATT callbacks and public methods and read
     * by the queue thread and scan callback, and volatile so each thread sees the latest value.
     */
    public volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    public String deviceAddress;
    public String deviceName;
    /**
     * Weak reference, so registering a list callback does not keep it alive; once it is collected,
     * list delivery stops without notice.
     */
    public WeakReference<DeviceListCallback> listenerRef;
    /**
     * Must be set by init before a connection, since the GATT callbacks call it without a null
     * check.
     */
    public GattListener gattListener = null;
    /**
     * Devices offered to the list callback; duplicates are judged by BleDevice equality, and the
     * list is emptied at each scan start and on teardown.
     */
    public ArrayList<BleDevice> foundDevices = new ArrayList<BleDevice>();
    /**
     * Created once by initBondHelper; supplies bonded devices and bond-state callbacks.
     */
    public DeviceBondHelper bondHelper;
    /**
     * Current GATT handle; disconnectGatt closes it but leaves the reference in place, while
     * release closes it and sets it to null.
     */
    public BluetoothGatt gatt;

    public List<ScanFilter> scanFilters;
    public ScanCallback scanCallback;
    /**
     * Strongest-RSSI result among advertisers whose manufacturer data for id 58816 starts with a 0
     * byte.
     */
    public ScanResult bestScanResult;

    /**
     * startQueueThread gives each connection a new empty list; enqueue and processWriteQueue
     * access it under queueLock.
     */
    public volatile LinkedList<QueueItem> writeQueue;
    /**
     * Set when onMtuChanged starts a transfer and reset to null by the thread as it exits; stopOta
     * and the write and notify callbacks check it for null.
     */
    public OtaThread otaThread;

    /**
     * ERROR is set when a queued frame stays unsent past queueTimeout; NORMAL returns on the next
     * successful send or on connect.
     */
    public enum QueueState {
        NORMAL, ERROR,
    }

    public QueueState queueState = QueueState.NORMAL;
    /**
     * Gate for sendBytes, set once the notification descriptor write is accepted, either directly
     * or through the message 4 retry, and cleared by disconnectGatt.
     */
    public boolean ready = false;

    /**
     * Stack callbacks for the link; they move a connection through discovery to notification setup
     * and feed OTA write completions and acknowledgements to OtaThread.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Time of the last successful discovery that was handled, used to drop repeated callbacks.
        public long lastServiceScanTime;

        // On connect, the state becomes 2, the value of STATE_CONNECTED; scanning stops and
        // service discovery starts, which continues in onServicesDiscovered. On disconnect,
        // teardown runs once and the listener is told. Status 133 also triggers a cache refresh
        // and an immediate reconnect.
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.d("devtrace", "蓝牙连接状态改变了:" + status + "," + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = 2;
                stopScan();
                // A handle already stored by connect is kept; the callback's handle is adopted
                // only when none is stored.
                if (CameraCommander.this.gatt == null) {
                    CameraCommander.this.gatt = gatt;
                }
                if (CameraCommander.this.gatt != null) {
                    boolean sucess = CameraCommander.this.gatt.discoverServices();
                    Log.i("BLE_SERVICE_LOG", "Attempting to start service discovery:" + sucess);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Teardown is skipped when the state is already disconnected, so a repeated report
                // posts no second set of events. disconnectGatt also calls the listener, so one
                // drop can reach the listener twice.
                if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                    disconnectGatt();
                    if (handler != null) {
                        // a connection timeout is pending
                        if (handler.hasMessages(1)) {
                            handler.sendEmptyMessage(3);
                        }
                    }
                }
                // Unlike the call in disconnectGatt, this one has no null guard, so init must have
                // supplied a listener.
                gattListener.onConnectionChange(gatt, status, newState);
                if (status == 133) {
                    if (CameraCommander.this.gatt != null) {
                        try {
                            // refresh is not public API, so it is reached by reflection; any
                            // failure is only printed and the reconnect still runs.
                            Method ref = BluetoothGatt.class.getMethod("refresh");
                            ref.setAccessible(true);
                            ref.invoke(CameraCommander.this.gatt);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The handle was closed by disconnectGatt but still names the device. A
                        // new handle is opened with autoConnect false and transport 2, which is
                        // TRANSPORT_LE, and it replaces the field.
                        BluetoothDevice device = CameraCommander.this.gatt.getDevice();
                        CameraCommander.this.gatt = device.connectGatt(getAppContext(), false, CameraCommander.this.gattCallback, 2);
                    }
                }
            }
        }

        // Only logs the size of the value read; reads drive nothing else.
        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i("BLE_SERVICE_LOG", "onCharacteristicRead recv data size = " + characteristic.getValue().length);
        }

        // Reached after requestMtu. On success the payload size becomes mtu minus 3, notifications
        // are enabled on the OTA characteristic, and a new OtaThread starts; if enabling fails,
        // the link is dropped. Without an OTA characteristic only the packet size changes.
        @SuppressLint("MissingPermission")
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setPacketSize(mtu - 3);
                if (otaCharacteristic != null) {
                    if (!setNotifyEnabled(otaCharacteristic, true)) {
                        if (CameraCommander.this.gatt != null) {
                            CameraCommander.this.gatt.disconnect();
                        }
                    } else {
                        otaThread = new OtaThread();
                        otaThread.start();
                    }
                }
            }
        }

        // Routes notifications: the OTA characteristic goes to handleOtaResponse, a UUID
        // containing ff81 carries a version string, and anything else reaches the listener.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic c) {
            if (c.getUuid().toString().equalsIgnoreCase(otaCharacteristicUuid)) {
                handleOtaResponse(c.getValue());
            } else if (c.getUuid().toString().toLowerCase().contains("ff81")) {
                byte[] value = c.getValue();
                // The value is decoded with the default charset. Strings longer than 22 characters
                // are split on "_" and the second-to-last field becomes the revision:
                // "FW_BOARD_NAME_0042_build" (24 characters) gives 42. Shorter strings and parse
                // failures leave DeviceState unchanged and post nothing.
                String path = new String(value);
                if (path.length() > 22) {
                    try {
                        String[] strings = path.split("_");
                        DeviceState.instance.revision = Integer.parseInt(strings[strings.length - 2]);
                        EventBus.getDefault().post(DeviceState.instance);
                    } catch (Exception e) {

                    }
                }

            } else {
                gattListener.onNotify(gatt, c);
            }
            Log.i("BLE_SERVICE_LOG", "onCharacteristicChanged recv data size = " + c.getValue().length);
        }

        // After a successful descriptor write on the OTA characteristic of the current link, its
        // write type becomes no-response; setNotifyEnabled had set the default type just before
        // that descriptor write.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic c = descriptor.getCharacteristic();
                if (c != null) {
                    if (c.getUuid().toString().equalsIgnoreCase(otaCharacteristicUuid)) {
                        if (gatt.equals(CameraCommander.this.gatt)) {
                            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            Log.i("BLE_SERVICE_LOG", "change OTA characteristic writetype to no response");
                        }
                    }
                }
            }
        }

        // Only a successful write on the OTA characteristic matters: it moves the oldest OtaThread
        // event in status 0 to 1 and wakes the thread waiting in onWriteWait. Writes on other
        // characteristics and failed OTA writes are ignored, which leaves that wait to time out.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().toString().equalsIgnoreCase(otaCharacteristicUuid)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (otaThread != null) {
                        otaThread.onWriteResume();
                    } else {
                        Log.i("BLE_SERVICE_LOG", "++++++++++++++ onCommandSent error");
                    }
                    return;
                }
            }
        }

        // Picks the data service, then decides whether notifications can be set up now. Names in
        // the listed family need a bond: if a bonded device carries the same name, setup runs at
        // once; otherwise createBond is issued and the bond callback in initBondHelper finishes
        // setup. Other names go straight to enableNotifications.
        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // ignore a repeated callback within one second
                if (System.currentTimeMillis() - lastServiceScanTime < 1000)
                    return;

                // Reads services from the stored handle, which onConnectionStateChange adopted or
                // connect created.
                List<BluetoothGattService> services = CameraCommander.this.gatt.getServices();
                for (BluetoothGattService blueService : services) {
                    if (blueService.getUuid().toString().contains("22b3a000") || blueService.getUuid().toString().contains("0000ffe0")) {
                        otaService = blueService;
                        // getConnectedName returns a name here because onConnectionStateChange has
                        // already set the state to connected.
                        String name = getConnectedName().toLowerCase();
                        boolean sFindPaired = false;
                        if (bondHelper != null && ((name.startsWith("capture5") && !name.contains("app"))
                                || name.startsWith("capture pi-") || name.startsWith("capture3") || name.startsWith("cm8") || name.startsWith("cm9") || name.startsWith("mty-8009"))) {
                            for (BluetoothDevice bt : bondHelper.getBondedDevices()) {
                                if (name.equalsIgnoreCase(bt.getName())) {
                                    sFindPaired = true;
                                }
                            }
                            if (sFindPaired) {
                                enableNotifications();
                            } else {
                                // Bonding targets the address stored by connect, not the device of
                                // the current handle.
                                BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(targetAddress);
                                bondHelper.createBond(device);

                            }
                        } else {
                            enableNotifications();
                        }
                        break;
                    }
                }
                // setupCharacteristics runs only once a notify characteristic is known; the bond
                // callback also calls it after a bond completes.
                if (notifyChar != null) {
                    setupCharacteristics();
                }
                // Only a successful discovery sets the timestamp, so a failed one does not block a
                // retry within the second.
                lastServiceScanTime = System.currentTimeMillis();
            }
        }
    };
    /**
     * Guards writeQueue between callers of enqueue and the queue thread.
     */
    public final Lock queueLock = new ReentrantLock();

    /**
     * Milliseconds slept between queue passes. queueTimeout is derived once at construction as 7 *
     * 500 = 3500 ms, so changing queueInterval later alters the pace but not the timeout.
     */
    public int queueInterval = 7;
    public final int queueTimeout = queueInterval * 500;
    /**
     * Window start and byte count for logSendSpeed, reset every five seconds.
     */
    public long lastSpeedTime = 0;
    public int bytesSent = 0;
    /**
     * Receives OTA progress percentages; set by requestMtu.
     */
    public ProgressListener progressListener;
    /**
     * Carries the numbered messages handled in BleHandler: 0 to 3 for the connection timeout, 4
     * for descriptor-write retries, and 5 and 6 for connection status checks.
     */
    public BleHandler handler = new BleHandler(LooperProvider.getLooper());
    /**
     * Listeners for notifyConnected and notifyDisconnected.
     */
    public List<ConnectionCallback> callbacks = new ArrayList<>();
    /**
     * OTA percentage shared with OtaThread; the transfer loop ends once it reaches 100.
     */
    public int progress = 100;

    /**
     * The scan callback and filter list are built here, so they exist before any scan.
     */
    public CameraCommander() {
        initScanCallback();
    }

    public static CameraCommander getInstance() {
        return instance;
    }

    /**
     * Caches the context, creates the manager once and refreshes the adapter on every call. If
     * either lookup yields null, it logs and returns, leaving the adapter null so init fails.
     */
    public static void setContext(Context context) {
        appContext = context;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) appContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogWriter.getInstance().error("BLE_SERVICE_LOG", "BLE ERROR::mothod : setContext -> mBluetoothManager == null", "BLELog");
                return;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogWriter.getInstance().error("BLE_SERVICE_LOG", "BLE ERROR::mothod : setContext -> mBluetoothAdapter == null", "BLELog");
            return;
        }
    }

    /**
     * Holds only a weak reference; the caller must keep the callback alive itself for delivery to
     * continue.
     */
    public void setDeviceListCallback(DeviceListCallback callback) {
        this.listenerRef = new WeakReference<DeviceListCallback>(callback);
    }

    /**
     * Stores the address in the package-named preferences file with a synchronous commit; the bond
     * callback stores "" to forget a device whose bond was removed.
     */
    public void saveLastAddress(String address) {
        SharedPreferences aps = appContext.getSharedPreferences(
                appContext.getPackageName(), Context.MODE_PRIVATE);
        aps.edit().putString("ble_last_address", address).commit();
    }

    /**
     * Returns "" when no address has been saved.
     */
    public String getSavedAddress() {
        SharedPreferences aps = appContext.getSharedPreferences(
                appContext.getPackageName(), Context.MODE_PRIVATE);
        String address = aps.getString("ble_last_address", "");
        return address;
    }

    /**
     * Needs an enabled adapter and a prior init, since it reads bonded devices from bondHelper.
     * Bonded target devices that already report a connection are listed first with RSSI 0, then
     * the scan starts and onScanResult adds advertisers.
     */
    @SuppressLint("MissingPermission")
    public final void startScan() {
        if (!isBluetoothEnabled())
            return;
        foundDevices.clear();
        for (BluetoothDevice device : bondHelper.getBondedDevices()) {
            if (isTargetDevice(device, true)) {
                boolean isConnected = false;
                try {
                    // isConnected is hidden API on BluetoothDevice and is reached by reflection;
                    // any failure counts as not connected.
                    Method isConnectedMethod = device.getClass().getMethod("isConnected");
                    isConnected = (boolean) isConnectedMethod.invoke(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("devtrace", "搜索是否已连接：" + device.getName() + "," + isConnected);
                if (isConnected) {
                    addFoundDevice(device, 0);
                    notifyDeviceList();
                }
            }
        }
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        // Started without the filter list, so all selection happens by name in onScanResult.
        leScanner.startScan(scanCallback);
        scanning = true;
    }

    /**
     * Starts an OTA session; the MTU reply arrives in onMtuChanged, which sets the packet size and
     * starts OtaThread. Needs a live handle and an OTA characteristic already found by
     * setupCharacteristics.
     */
    @SuppressLint("MissingPermission")
    public void requestMtu(ProgressListener listener) {
        this.progressListener = listener;
        gatt.requestMtu(255);
    }

    /**
     * Ends an OTA session by writing the complete frame and dropping the link. OTA state goes back
     * to its defaults, so the next session starts from a 20-byte packet size and a fresh
     * characteristic lookup.
     */
    @SuppressLint("MissingPermission")
    public void stopOta() {
        Log.i("BLE_SERVICE_LOG", "stopOTA");
        if (otaThread != null) {
            // closeOtaThread wakes the wait the thread is blocked in and marks it closed, so its
            // loop exits.
            otaThread.sendCompleteCommand();
            otaThread.closeOtaThread();
        } else {
            Log.i("BLE_SERVICE_LOG", "OTA thread is null");
            // A transfer that reached 100 has already ended its thread; the complete command
            // still has to go out.
            new OtaThread().sendCompleteCommand();
        }
        if (gatt != null) {
            Log.i("BLE_SERVICE_LOG", "mBluetoothGatt is not null");
            gatt.disconnect();
        } else {
            Log.i("BLE_SERVICE_LOG", "mBluetoothGatt is null");
        }
        otaCharacteristic = null;
        packetSize = 20;
    }

    /**
     * Turns the adapter on if needed and gives up when that request is refused. It then cancels a
     * pending retry and an unfinished connection and restarts scanning from an empty list.
     */
    @SuppressLint("MissingPermission")
    public void restartScan() {
        // 如果BLE不可用
        if (!bluetoothAdapter.isEnabled()) {
            if (!bluetoothAdapter.enable())
                return;
        }
        // drop a pending descriptor-write retry
        if (handler.hasMessages(4))
            handler.removeMessages(4);
        // Only a connection still in progress is cancelled; an established link is left as it is.
        if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            if (gatt != null) {
                disconnect(); // 取消正在进行的连接
            }
            EventBus.getDefault().post(BleConnectionState.BLE_DEVICE_DISCONNECTED);
        }
        // stopScan clears the scanning flag and stops the previous scan before startScan begins a
        // new one.
        stopScan();
        startScan();
    }

    /**
     * Branches on the manager's GATT state for the device. Disconnected opens an LE link with
     * autoConnect false; connecting only marks the state; connected or disconnecting drops the
     * current link and reconnects after 2000 ms on the main looper. True means a connect was
     * issued or scheduled, not that it succeeded.
     */
    @SuppressLint("MissingPermission")
    public boolean connect(final String address) {
        stopScan();
        targetAddress = address;
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        int con = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (con == BluetoothProfile.STATE_DISCONNECTED) {
            if (device == null) {
                return false;
            }
            Log.d("devtrace", "执行连接：" + device.getName());

            gatt = device.connectGatt(appContext,
                    false, gattCallback, BluetoothDevice.TRANSPORT_LE
            );
            if (gatt == null) {
                logError("mothod : connect -> mBluetoothGatt == null");// 创建连接失败
            } else {
                // A null name makes onConnecting save this address as the last one used.
                onConnecting(null, address);
            }
            return true;
        } else if (con == BluetoothProfile.STATE_CONNECTING) {
            onConnecting(null, address);
            logError("mothod : connect -> connectionState == BluetoothProfile.STATE_CONNECTING");
            return true;
        } else {

            if (gatt != null) {
                disconnect(); // 取消正在进行的连接
            }
            onConnecting(null, address);
            // The replacement handle is created 2000 ms later; until then gatt still refers to the
            // closed handle.
            Handler delayHandler = new Handler(Looper.getMainLooper());
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatt = device.connectGatt(getAppContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            }, 2000);
            logError("mothod : connect -> connectionState == BluetoothProfile.STATE_CONNECTED");
            return true;
        }
    }

    /**
     * Stops scanning only; a connection stays up.
     */
    public void stop() {
        stopScan();
    }

    /**
     * Tears down without posting events. It stops scanning, empties the list, closes and nulls the
     * handle, releases the bond helper and drops every pending handler message, including timeouts
     * and descriptor retries. Listeners are not told of the disconnect.
     */
    @SuppressLint("MissingPermission")
    public void release() {
        stopScan();
        foundDevices.clear();
        stop();
        released = false;
        foundDevices.clear();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (bondHelper != null) {
            bondHelper.release();
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing without an adapter or handle; otherwise runs the full teardown in
     * disconnectGatt.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || gatt == null) {
            Log.w("BLE_SERVICE_LOG", "BluetoothAdapter not initialized");
            return;
        }
        disconnectGatt();
    }

    /**
     * True only when the adapter was off and an enable request was made, whose own result is not
     * checked; false when it is already on or setContext found no adapter.
     */
    @SuppressLint("MissingPermission")
    public boolean enableAdapter() {
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                return true;
            }
        }
        return false;
    }

    /**
     * Needs setContext to have produced an adapter; it stores the listener the GATT callbacks rely
     * on, gets the scanner and creates the bond helper once.
     */
    @SuppressLint("MissingPermission")
    public boolean init(GattListener listener) {
        if (bluetoothAdapter == null)
            return false;

        gattListener = listener;
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        initBondHelper();
        return true;
    }

    /**
     * A second call keeps the existing helper. The callback reacts to bond changes of target
     * devices matched by name only. Bonded continues the setup deferred by onServicesDiscovered,
     * no bond drops the link and clears the saved address, and other states are only logged.
     */
    public final void initBondHelper() {
        if (bondHelper != null)
            return;
        bondHelper = new DeviceBondHelper();
        bondHelper.init(appContext);
        bondHelper.setCallback(new DeviceCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onDeviceFound(BluetoothDevice result) {
                if (isTargetDevice(result, false)) {
                    if (result.getBondState() == BluetoothDevice.BOND_BONDED) {
                        enableNotifications();
                        setupCharacteristics();
                    } else if (result.getBondState() == BluetoothDevice.BOND_NONE) {
                        disconnect();
                        saveLastAddress("");
                    }
                    Log.i("devtrace", "设备配对状态改变：" + result.getBondState());
                }
            }
        });
    }

    /**
     * Builds the scan callback and a one-entry filter list for scanServiceUuid. Each result is
     * tagged with its state relative to the current link and filtered for duplicates and names. It
     * is marked preferred when its manufacturer data qualifies, then added and announced.
     */
    @TargetApi(21)
    public final void initScanCallback() {
        scanCallback = new ScanCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                final ScanRecord record = result.getScanRecord();
                final BluetoothDevice device = result.getDevice();
                // A result for the device being connected, or already connected, shows that state;
                // every other device shows as disconnected.
                BleConnectionState state = BleConnectionState.BLE_DEVICE_DISCONNECTED;
                if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                    if (device.getAddress().equals(deviceAddress)) {
                        state = BleConnectionState.BLE_DEVICE_CONNECTING;
                    }
                } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    if (device.getAddress().equals(deviceAddress)) {
                        state = BleConnectionState.BLE_DEVICE_CONNECTED;
                    }
                }
                final BleDevice info = buildDeviceInfo(device, state,
                        result.getRssi());
                String devName = info.name.toLowerCase();
                // Duplicates are detected by BleDevice equality. Names outside the accepted
                // prefixes and fragments are dropped before any state changes.
                if (foundDevices.contains(info)
                        || !(devName.startsWith("capture") || devName.startsWith("baseus") || devName.startsWith("cm8") || devName.startsWith("cm9") || devName.startsWith("linocell btc10") || devName.startsWith("nimbal") || devName.startsWith("gim00") || devName.startsWith("zx")
                        || devName.contains("27xq") || devName.contains("2k4z") || devName.contains("2lf3") || devName.contains("2nk0") || devName.startsWith("mx-gb") || devName.startsWith("mty-8008") || devName.startsWith("mty-8009") || devName.startsWith("vx"))) {
                    return;
                }
                // Manufacturer data under id 58816 whose first byte is 0 marks the advertiser as
                // preferred, and the highest-RSSI one is kept in bestScanResult. deviceName
                // receives the address, not the name.
                byte[] bytes = record.getManufacturerSpecificData(58816);
                if (bytes != null && bytes[0] == 0) {
                    if (bestScanResult == null)
                        bestScanResult = result;
                    else
                        bestScanResult = result.getRssi() > bestScanResult.getRssi() ? result : bestScanResult;
                    info.preferred = true;
                    deviceName = device.getAddress();
                }

                info.bonded = device.getBondState() == BluetoothDevice.BOND_BONDED ? true : false;
                foundDevices.add(info);
                // BLE_FIND_DEVICE is posted for every accepted result, while the list callback
                // runs only when one is registered.
                EventBus.getDefault().post(BleConnectionState.BLE_FIND_DEVICE);
                if (hasDeviceListCallback())
                    notifyDeviceList();
            }
        };
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(scanServiceUuid))
                .build();
        scanFilters = new ArrayList<>(1);
        scanFilters.add(filter);
    }

    /**
     * Prefixes the message and hands it to LogWriter under the BLE tag and log file.
     */
    public final void logDebug(String msg) {
        msg = "BLE DEBUG::" + msg;
        LogWriter.getInstance().debug("BLE_SERVICE_LOG", msg, "BLELog");
    }

    /**
     * With checkUuid, the device must list a cached service UUID containing "1812"; without it
     * that test passes. The name must also match one of the listed families. Because the result is
     * sName && find, the && find inside the condition does not change the outcome: a bonded "cm8"
     * device with no cached UUIDs returns false under checkUuid.
     */
    @SuppressLint("MissingPermission")
    public boolean isTargetDevice(BluetoothDevice result, boolean checkUuid) {
        if (result == null || result.getName() == null)
            return false;
        boolean find = false;
        boolean sName = false;
        if (checkUuid) {
            ParcelUuid[] uuids = result.getUuids();
            if (uuids != null && uuids.length > 0) {
                for (ParcelUuid id : uuids) {
                    if (id.toString().contains("1812"))
                        find = true;
                }
            }
        } else
            find = true;
        String devName = result.getName().toLowerCase();
        if ((devName.contains("capture5") || devName.contains("capture 5")) && !devName.contains("app")
                || devName.contains("capture pi-") || devName.startsWith("capture3") || devName.startsWith("cm8") || devName.startsWith("cm9") || devName.startsWith("mty-8009") && find) {
            sName = true;
        }
        return sName && find;
    }

    /**
     * False when no callback was set or its referent has been collected.
     */
    public final boolean hasDeviceListCallback() {
        DeviceListCallback callback = listenerRef == null ? null : listenerRef
                .get();
        return callback != null;
    }

    /**
     * Adds a BleDevice marked disconnected with the given RSSI unless an equal entry exists; the
     * event is posted even for a duplicate.
     */
    public final void addFoundDevice(BluetoothDevice device, int rssi) {
        BleDevice info = buildDeviceInfo(device,
                BleConnectionState.BLE_DEVICE_DISCONNECTED, rssi);
        boolean flag = foundDevices.contains(info);
        if (!flag)
            foundDevices.add(info);
        EventBus.getDefault().post(BleConnectionState.BLE_FIND_DEVICE);
    }

    /**
     * The name falls back to the address when the device reports none, so callers that lowercase
     * info.name get a non-null value.
     */
    @SuppressLint("MissingPermission")
    public final BleDevice buildDeviceInfo(BluetoothDevice d,
                                            BleConnectionState state, int rssi) {
        BleDevice info = new BleDevice();
        info.address = d.getAddress();
        info.name = d.getName();
        if (info.name == null)
            info.name = d.getAddress();

        info.state = state;
        info.rssi = rssi;
        info.bonded = d.getBondState() == BluetoothDevice.BOND_BONDED;
        return info;
    }

    /**
     * Sorts foundDevices in place by BleDevice's natural order and passes the list object itself,
     * not a copy, to the callback.
     */
    public final void notifyDeviceList() {
        if (hasDeviceListCallback()) {
            if (!foundDevices.isEmpty())
                Collections.sort(foundDevices);
            if (hasDeviceListCallback()) {
                DeviceListCallback callback = listenerRef == null ? null : listenerRef.get();
                callback.onDevicesFound(foundDevices);
            }

        }
    }

    /**
     * Does nothing while the adapter is off or no scan runs; the flag is cleared before the
     * scanner call.
     */
    @SuppressLint("MissingPermission")
    public void stopScan() {
        if (!isBluetoothEnabled())
            return;
        if (scanning) {
            if (leScanner != null) {
                scanning = false;
                leScanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * Disconnects and closes the handle but keeps the reference, and sets the state to
     * disconnected, which also ends the queue thread loop. It closes and interrupts a running OTA
     * thread, stops scanning and empties the list. The listener gets STATE_DISCONNECTING as status
     * and 0 as new state, DISCONNECTED is posted, and clearing ready makes sendBytes refuse
     * frames.
     */
    @SuppressLint("MissingPermission")
    public final void disconnectGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (otaThread != null) {
            otaThread.setClosed(true);
            otaThread.interrupt();
        }
        stop();
        foundDevices.clear();
        if (gattListener != null)
            gattListener.onConnectionChange(gatt, BluetoothProfile.STATE_DISCONNECTING, 0);
        EventBus.getDefault().post(BleConnectionState.BLE_DEVICE_DISCONNECTED);
        ready = false;
    }

    /**
     * True only with an adapter present and switched on.
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * On Android 12 and later, returns false without BLUETOOTH_CONNECT. Finds the first bonded
     * device that reports a live connection and has a listed name, and returns true for it; only
     * when sShow is set does it open a GATT link on a new thread. With sShow false it only reports
     * whether such a device exists, and any exception during the search gives false.
     */
    @SuppressLint("MissingPermission")
    public boolean connectBondedDevice(boolean sShow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        try {
            for (final BluetoothDevice device : bondHelper.getBondedDevices()) {
                boolean sIsConnected = false;
                try {
                    Method isConnectedMethod = device.getClass().getMethod("isConnected");
                    sIsConnected = (boolean) isConnectedMethod.invoke(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("devtrace", "3.0是否已连接：" + device.getName() + "," + sIsConnected);
                if (sIsConnected && device.getName() != null) {
                    String name = device.getName().toLowerCase();
                    if (name.contains("capture5") || name.startsWith("capture pi-") || name.startsWith("capture3") || name.startsWith("cm8") || name.startsWith("cm9") || name.startsWith("mty-8009")) {
                        if (sShow) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    gatt = device
                                            .connectGatt(getAppContext(),
                                                    false,
                                                    gattCallback);
                                    // A name is passed, so onConnecting does not save this
                                    // address.
                                    onConnecting(device.getName(), device.getAddress());
                                }
                            }).start();
                        }
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("devtrace", "exception:" + e.getMessage());
        }
        return false;
    }

    public boolean isConnecting() {
        return connectionState == BluetoothProfile.STATE_CONNECTING;
    }

    /**
     * Records the address, moves to CONNECTING and posts the event; the address is saved only when
     * name is null, which is how connect calls it.
     */
    public final void onConnecting(String name, String address) {
        this.deviceAddress = address;
        this.connectionState = BluetoothProfile.STATE_CONNECTING;
        EventBus.getDefault().post(BleConnectionState.BLE_DEVICE_CONNECTING);
        if (name == null)
            saveLastAddress(deviceAddress);
    }

    /**
     * Called once the notification descriptor write is accepted, or from the retry in message 4.
     * It starts a fresh queue thread on each call and picks latestRevision from the name.
     */
    public final void onConnected(BluetoothGatt gatt, int status, int newState) {
        // Clears an ERROR state left from the previous link before the new queue starts.
        queueState = QueueState.NORMAL;
        startQueueThread();
        EventBus.getDefault().post(BleConnectionState.BLE_DEVICE_CONNECTED);
        notifyConnected();

        // drop pending connection-dialog checks
        if (handler != null && handler.hasMessages(5))
            handler.removeMessages(5);
        if (handler != null && handler.hasMessages(6))
            handler.removeMessages(6);
        if (handler != null) {
            // a connection timeout is pending
            if (handler.hasMessages(1))
                handler.sendEmptyMessage(2);
        }
        // Requires a listener set by init.
        gattListener.onConnectionChange(gatt, status, newState);

        // The first matching fragment wins, so order matters. "capture pi-01" matches no earlier
        // test and contains "pi-", giving piHogpFirmwareVersion. An empty name, as when not
        // connected, falls through to piFirmwareVersion.
        if (getConnectedName().toLowerCase().contains("hi-capture3-12nk0"))
            latestRevision = hiCapture3FirmwareVersion;
        else if (getConnectedName().toLowerCase().contains("hi-capture-12k4z"))
            latestRevision = harmony2sFirmwareVersion;
        else if (getConnectedName().toLowerCase().contains("hi-capture-127xq"))
            latestRevision = harmonyFirmwareVersion;
        else if (getConnectedName().toLowerCase().contains("hi-capture-12lf3"))
            latestRevision = harmony5FirmwareVersion;
        else if (getConnectedName().toLowerCase().contains("capture5") || getConnectedName().toLowerCase().contains("capture 5")) {
            if (!getConnectedName().toLowerCase().contains("app")) {
                latestRevision = hogp5FirmwareVersion;
            } else {
                latestRevision = br5FirmwareVersion;
            }
        } else if (getConnectedName().toLowerCase().contains("mty-8009")) {
            latestRevision = 0;
        } else if (getConnectedName().toLowerCase().contains("pi-")) {
            latestRevision = piHogpFirmwareVersion;
        } else {
            latestRevision = piFirmwareVersion;
        }
    }

    /**
     * Same preferences file as saveLastAddress, under its own key.
     */
    public void saveLastName(String name) {
        SharedPreferences aps = appContext.getSharedPreferences(
                appContext.getPackageName(), Context.MODE_PRIVATE);
        aps.edit().putString("ble_last_name", name).commit();
    }

    /**
     * Takes characteristics from otaService by UUID fragment, with later matches overriding
     * earlier ones. It switches the write characteristic to no-response and turns on notifications
     * for notifyChar. A refused descriptor write is retried through handler message 4 every 200
     * ms, and a missing service, notify characteristic or descriptor drops the link.
     */
    @SuppressLint("MissingPermission")
    public final void enableNotifications() {
        Log.d("devtrace", "发起Enable！！！！！！！:");
        if (otaService != null) {
            for (BluetoothGattCharacteristic characteristic : otaService.getCharacteristics()) {
                String uuid = characteristic.getUuid().toString();
                if (uuid.contains("22b3a004") || uuid.contains("000000c8") || uuid.contains("0000ffe2")) {
                    notifyChar = characteristic;
                }
                if (uuid.contains("22b3a007") || uuid.contains("000000dc") || uuid.contains("0000ffe1")) {
                    writeChar = characteristic;
                }
            }
            if (writeChar != null) {
                writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                disconnect();
            }
            if (notifyChar != null) {
                gatt.setCharacteristicNotification(notifyChar, true);
                BluetoothGattDescriptor descriptor = notifyChar.getDescriptor(UUID.fromString(notifyDescriptorUuid));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Acceptance only means the stack queued the write; onConnected runs without
                    // waiting for onDescriptorWrite.
                    if (gatt.writeDescriptor(descriptor)) {
                        onConnected(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                        ready = true;
                    } else {
                        // arg1 of 1 marks the retry as live and obj carries the descriptor;
                        // restartScan and release remove these messages.
                        handler.sendMessageDelayed(handler.obtainMessage(4, 1, 0, descriptor), 200);
                    }
                } else {
                    disconnect();
                }
            } else {
                disconnect();
            }
        } else {
            disconnect();
        }
    }

    /**
     * Finds the OTA characteristic for requestMtu and schedules three delayed operations. These
     * are notifications on ff01 after 2000 ms, notifications on ff81 after 3000 ms and a version
     * query to ff82 after 4000 ms. The delays space the requests apart, as BluetoothGatt refuses a
     * new request while one is outstanding, and put ff81 notifications in place before the query,
     * so its reply reaches onCharacteristicChanged.
     */
    public final void setupCharacteristics() {

        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().equalsIgnoreCase(otaServiceUuid)) {

                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                if (gattCharacteristics != null) {

                    for (int j = 0; j < gattCharacteristics.size(); j++) {

                        BluetoothGattCharacteristic gattCharacteristic = gattCharacteristics.get(j);

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(otaCharacteristicUuid)) {
                            otaCharacteristic = gattCharacteristic;
                        }
                    }
                }
            }
            if (gattService.getUuid().toString().toLowerCase().contains("ff80")) {
                final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                if (gattCharacteristics != null) {
                    for (int j = 0; j < gattCharacteristics.size(); j++) {
                        final BluetoothGattCharacteristic gattCharacteristic = gattCharacteristics.get(j);
                        // This main-looper Handler hides the handler field only inside this loop;
                        // the ff01 step below uses the BleHandler field.
                        Handler handler = new Handler(Looper.getMainLooper());
                        if (gattCharacteristic.getUuid().toString().toLowerCase().contains("ff82")) {
                            handler.postDelayed(new Runnable() {
                                @SuppressLint("MissingPermission")
                                @Override
                                public void run() {
                                    // The runnables read the gatt field when they run, so if the
                                    // link is replaced during the delay, the newer handle receives
                                    // the operation.
                                    gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    gattCharacteristic.setValue("AT+GFWVER?\r\n".getBytes());
                                    gatt.writeCharacteristic(gattCharacteristic);
                                }
                            }, 4000);
                        }
                        if (gattCharacteristic.getUuid().toString().toLowerCase().contains("ff81")) {
                            handler.postDelayed(new Runnable() {
                                @SuppressLint("MissingPermission")
                                @Override
                                public void run() {
                                    gatt.setCharacteristicNotification(gattCharacteristic, true);
                                    BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(UUID.fromString(clientConfigUuid));
                                    if (clientConfig != null) {
                                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    }
                                    gatt.writeDescriptor(clientConfig);
                                }
                            }, 3000);
                        }
                    }
                }
            }
        }
        // Second pass over the same services; ENABLE is written to every descriptor of the ff01
        // characteristic, not only the client configuration one.
        for (final BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().contains("0000ff00")) {
                final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().toString().contains("0000ff01")) {
                        handler.postDelayed(new Runnable() {
                            @SuppressLint("MissingPermission")
                            @Override
                            public void run() {
                                boolean result = gatt.setCharacteristicNotification(gattCharacteristic, true);
                                if (result) {
                                    List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                                    if (gattDescriptors != null) {
                                        for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                                            gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                                            gatt.writeDescriptor(gattDescriptor);
                                        }
                                    }
                                }
                            }
                        }, 2000);
                    }
                }
            }
        }
    }

    /**
     * Returns early with no listeners; iteration is synchronized on this instance. Called from
     * onConnected and the message 5 and 6 checks.
     */
    public final void notifyConnected() {
        if (callbacks == null || callbacks.size() == 0)
            return;
        synchronized (this) {
            for (ConnectionCallback callback : callbacks) {
                callback.onConnected();
            }
        }
    }

    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    /**
     * Disconnect counterpart of notifyConnected, called only by the message 5 and 6 checks.
     */
    public final void notifyDisconnected() {
        if (callbacks == null || callbacks.size() == 0)
            return;
        synchronized (this) {
            for (ConnectionCallback callback : callbacks) {
                callback.onDisconnected();
            }
        }
    }

    /**
     * Connection listeners held in callbacks; onConnected follows each accepted notification
     * setup, and both methods are also reached from the status checks in messages 5 and 6.
     */
    public interface ConnectionCallback {
        void onConnected();

        void onDisconnected();
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        return CameraCommander.bluetoothAdapter;
    }

    public static Context getAppContext() {
        return CameraCommander.appContext;
    }

    /**
     * Written from onMtuChanged and stopOta; OtaThread copies the value at the start
     * acknowledgement.
     */
    public static void setPacketSize(int packetSize) {
        CameraCommander.packetSize = packetSize;
    }

    /**
     * GATT events forwarded to the application. They cover connection changes from the callback,
     * disconnectGatt and onConnected, and notifications not consumed by OTA or version parsing.
     */
    public interface GattListener {
        void onConnectionChange(BluetoothGatt gatt, int status, int newState);

        void onNotify(BluetoothGatt gatt,
                      BluetoothGattCharacteristic characteristic);
    }

    /**
     * Receives the foundDevices list itself after sorting.
     */
    public interface DeviceListCallback {
        void onDevicesFound(ArrayList<BleDevice> list);
    }

    public interface TimeoutListener {
    }

    /**
     * timestamp is when the frame was queued; processWriteQueue measures queueTimeout from it, so
     * a retried frame keeps its original clock.
     */
    public class QueueItem {
        public byte[] bytes;
        public long timestamp;
    }

    /**
     * Queues a frame for the paced write loop. Frames are dropped while no link is up, since each
     * connection starts with a fresh queue.
     */
    public void enqueue(byte[] data) {
        // The null and connection checks and the add run under queueLock, against
        // processWriteQueue on the queue thread.
        queueLock.lock();
        if (writeQueue != null && isConnected()) {
            QueueItem item = new QueueItem();
            item.bytes = data;
            item.timestamp = System.currentTimeMillis();
            writeQueue.add(item);
        }
        queueLock.unlock();
    }

    /**
     * Refuses frames until ready is set. In debug builds each byte is logged as two hex digits, so
     * {0x0a, (byte) 0xff} gives "0a ff ". The result says whether the stack accepted the
     * no-response write on writeChar, not whether the device received it, and exceptions count as
     * refusal.
     */
    @SuppressLint("MissingPermission")
    public boolean sendBytes(byte[] data) {
        if (!ready)
            return false;

        if (AppHolder.debuggable) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                builder.append(String.format("%02x", data[i]));
                builder.append(" ");
            }
            EventBus.getDefault().post(new DebugLogEvent(true, builder.toString()));
            Log.d("devtrace", "蓝牙发送:" + builder.toString());
        }

        try {
            if (writeChar != null) {
                writeChar.setValue(data);
                return gatt.writeCharacteristic(writeChar);
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Replaces the queue with a new empty one, dropping frames left from before, and starts a
     * thread that runs while the state stays connected. Each pass logs throughput, tries one frame
     * and sleeps 7 ms plus 500000 ns, about 7.5 ms, so roughly 133 frames per second at most.
     */
    public final void startQueueThread() {
        writeQueue = new LinkedList<>();
        Thread queueThread = new Thread() {
            @Override
            public void run() {
                Log.d("BLE_SERVICE_LOG", "queueThread started");
                while (isConnected()) {
                    logSendSpeed();
                    processWriteQueue();
                    try {
                        Thread.sleep(queueInterval, 500 * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("BLE_SERVICE_LOG", "queueThread finished");
            }
        };
        queueThread.start();
    }

    /**
     * Every 5000 ms it logs bytesSent / 5000, bytes per millisecond and so numerically kB/s: 25000
     * bytes in a window logs 5.0. With lastSpeedTime still 0, the first call logs at once.
     */
    public final void logSendSpeed() {
        if (System.currentTimeMillis() - lastSpeedTime > 5000) {
            float speed = bytesSent / 5000.0f;
            logDebug("send speed:" + speed + "kb/s");
            bytesSent = 0;
            lastSpeedTime = System.currentTimeMillis();
        }
    }

    /**
     * Sends at most the head frame per pass. Success removes it and counts its bytes. Failure
     * keeps it for the next pass unless it has waited longer than queueTimeout: a frame queued at
     * t and still refused at t + 3600 ms clears the whole queue and sets ERROR.
     */
    public final void processWriteQueue() {
        queueLock.lock();
        if (writeQueue == null) {
            queueLock.unlock();
            return;
        }
        if (writeQueue.size() == 0) {
            queueLock.unlock();
            return;
        }
        QueueItem item = writeQueue.peekFirst();
        sendResult = sendQueueItem(item);
        if (sendResult == 0) {
            writeQueue.removeFirst();
            bytesSent += item.bytes.length;
            queueLock.unlock();
            logDebug("send succeed" + writeQueue.size());
            queueState = QueueState.NORMAL;
        } else {
            if (System.currentTimeMillis() - item.timestamp > queueTimeout) {
                logError("remove form queue for timeout,cur queue size:" + writeQueue.size());
                writeQueue.clear();
                queueState = QueueState.ERROR;
            }
            logDebug("send failed" + writeQueue.size());
            queueLock.unlock();
        }
        if (writeQueue.size() > 500)
            logError("procQueue.size() too large(500)");
    }

    /**
     * @return: negative for error
     */
    public int sendQueueItem(QueueItem item) {
        // No adapter or handle gives -2; a refused write, including one refused because ready is
        // false, gives -1 and leaves the frame queued.
        if (!isGattReady()) {
            return -2;
        }
        if (sendBytes(item.bytes)) {
            // The log format differs from sendBytes: " %x " prints 0x0a as " a ".
            String hexString = "";
            for (int i = 0; i < item.bytes.length; i++) {
                hexString += String.format(" %x ", item.bytes[i]);
            }
            Log.i("BLE_SERVICE_LOG", "send size =" + item.bytes.length + " data = " + hexString);
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Checks only for a non-null adapter and handle; connection and readiness are checked by
     * sendBytes and the queue loop.
     */
    public boolean isGattReady() {
        if (bluetoothAdapter == null)
            return false;
        if (gatt == null)
            return false;
        return true;
    }

    /**
     * Error counterpart of logDebug.
     */
    public final void logError(String msg) {
        msg = "BLE ERROR::" + msg;
        LogWriter.getInstance().error("BLE_SERVICE_LOG", msg, "BLELog");
    }

    /**
     * Used for every OTA frame; the value must already be set on the characteristic. Returns
     * whether the stack accepted the write, or false without a handle.
     */
    @SuppressLint("MissingPermission")
    public final boolean writeCharacteristic(
            BluetoothGattCharacteristic characteristic) {
        Log.i("BLE_SERVICE_LOG", "writeCharacteristic");
        if (AppHolder.debuggable) {
            byte[] value = characteristic.getValue();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < value.length; i++) {
                builder.append(String.format("%02x", value[i]));
                builder.append(" ");
            }
            Log.d("devtrace", "ota写数据:" + builder.toString());
        }

        if (gatt == null) {
            Log.w("BLE_SERVICE_LOG", "BluetoothAdapter not initialized");
            return false;
        }
        Log.i("BLE_SERVICE_LOG", "start write characteristic...");

        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Looks up the client configuration descriptor, switches local notifications on or off, resets
     * the write type to default and writes the descriptor. True only when all of this succeeds and
     * the descriptor write was queued; onDescriptorWrite later switches the OTA characteristic to
     * no-response.
     */
    @SuppressLint("MissingPermission")
    public final boolean setNotifyEnabled(BluetoothGattCharacteristic characteristic, boolean enable) {
        Log.i("BLE_SERVICE_LOG", "setCharacteristicNotify, bStart=" + enable);
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        BluetoothGattDescriptor clientConfig = null;
        for (BluetoothGattDescriptor descriptor : descriptors) {
            if (descriptor.getUuid().toString().equalsIgnoreCase(clientConfigUuid)) {
                clientConfig = descriptor;
                break;
            }
        }
        boolean result = false;
        if (clientConfig != null && gatt != null && gatt.setCharacteristicNotification(characteristic, enable)) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            Log.i("BLE_SERVICE_LOG", "change OTA characteristic writetype WRITE_TYPE_DEFAULT");
            if (enable) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            if (!gatt.writeDescriptor(clientConfig)) {
                Log.i("BLE_SERVICE_LOG", "writeDescriptor failed");
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Parses OTA notifications, ignoring frames of 3 bytes or fewer. 0xfc frames need at least 5
     * bytes: 0xf1 at byte 1 acknowledges the start, and 0xf2 acknowledges a transfer packet. A
     * frame starting with 0xf3 releases the newest event. An acknowledgement wakes a waiter only
     * when its event is in status 1, marking it 3.
     */
    public final void handleOtaResponse(byte[] val) {
        if (AppHolder.debuggable) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < val.length; i++) {
                builder.append(String.format("%02x", val[i]));
                builder.append(" ");
            }
            Log.d("devtrace", "ota接收数据:" + builder.toString());
        }
        if (val == null || val.length <= 3) {
            return;
        }

        if (val[0] == (byte) 0xfc) {
            if (val.length < 5) {
                return;
            }
            if (val[1] == (byte) 0xf1) {
                if (otaThread != null) {
                    // The static packetSize is copied here, fixing the transfer's packet size at
                    // the start acknowledgement; byte 4, for example 8, makes the thread wait for
                    // an acknowledgement after every eighth packet.
                    otaThread.setPacketParams(packetSize, val[4]);
                    // Event 0 is the start frame, added first by sendStartCommand.
                    OtaEvent dataEvent = otaThread.getOtaEvent(0);
                    if (dataEvent != null) {
                        if (dataEvent.eventType == OtaThread.START_TYPE && dataEvent.status == 1) {
                            dataEvent.status = 3;
                            otaThread.onCommandNotify(0);
                            Log.i("BLE_SERVICE_LOG", "++++++++++ receive OTA start ack");
                        } else {
                            Log.i("BLE_SERVICE_LOG", "++++++++++ Start OTA command event error");
                        }
                    } else {
                        Log.i("BLE_SERVICE_LOG", "++++++++++ dataEvent is null");
                    }
                }
            } else if (val[1] == (byte) 0xf2) { // f2 respond
                //Handle Index
                int dataIndex = (val[4] < 0 ? val[4] + 256 : val[4]) << 8;
                int dataIndexL = (val[3] < 0 ? val[3] + 256 : val[3]);
                // Bytes 3 and 4 form a little-endian index, each converted from signed: 0x2c and
                // 0x01 give 0x012c = 300. The matching event sits at 301 because list index 0
                // holds the start frame.
                int index = dataIndex + dataIndexL;
                if (index == 10159)
                    Log.i("BLE_SERVICE_LOG", "trace error");
                // Byte 2 is the status; a failure passes -1, which setCurrentIndex only logs while
                // currentIndex is 0 or more.
                if (val[2] == (byte) 0x00) {  //status
                    Log.i("BLE_SERVICE_LOG", "index=" + Integer.toString(index));
                    if (otaThread != null) {
                        otaThread.setCurrentIndex(index);
                    }
                } else {
                    Log.i("BLE_SERVICE_LOG", "OTA data transfer failed index=" + Integer.toString(index));
                    if (otaThread != null) {
                        otaThread.setCurrentIndex(-1);
                    }
                }
                Log.i("BLE_SERVICE_LOG", "++++++++++ get OTA ack from chip");

                if (otaThread != null) {
                    OtaEvent dataEvent = otaThread.getOtaEvent(index + 1);
                    if (dataEvent != null) {
                        if (dataEvent.eventType == OtaThread.TRANSFER_TYPE && dataEvent.status == 1) {
                            dataEvent.status = 3;
                            Log.i("BLE_SERVICE_LOG", "++++++++++ receive OTA start ack, set " + (index + 1));
                            otaThread.onCommandNotify(index + 1);
                        } else {
                            Log.i("BLE_SERVICE_LOG", "++++++++++ Start OTA command event error");
                        }
                    } else {
                        Log.i("BLE_SERVICE_LOG", "++++++++++ dataEvent is null");
                    }
                }
            }
        } else if (val[0] == (byte) 0xf3) {
            Log.i("BLE_SERVICE_LOG", "++++++++++++++ F3");
            if (otaThread != null) {
                // getOtaEventCount returns -1 for an empty list, so the > 0 check covers that
                // case.
                int listCount = otaThread.getOtaEventCount();
                if (listCount > 0) {
                    OtaEvent dataEvent = otaThread.getOtaEvent(listCount - 1);
                    if (dataEvent != null) {
                        if (dataEvent.eventType == OtaThread.TRANSFER_TYPE && dataEvent.status == 1) {
                            dataEvent.status = 3;
                            otaThread.onCommandNotify(listCount - 1);
                        } else {
                            Log.i("BLE_SERVICE_LOG", "++++++++++ Start OTA command event error");
                        }
                    } else {
                        Log.i("BLE_SERVICE_LOG", "++++++++++ dataEvent is null");
                    }
                } else {
                    Log.i("BLE_SERVICE_LOG", "++++++++++ LoopListCount is null");
                }
            }
        }
    }

    /**
     * status:
     * 0 -- OTA_EVENT_ING
     * 1 -- OTA_SEND_SUCCEED
     * 2 -- OTAL_SEND_FAILED
     * 3 -- OTA_RESPONSE
     */
    public class OtaEvent {
        public int eventType;
        public int status;
        public byte[] data;
        public Object writeWait;
        public Object commandWait;
    }

    /**
     * Runs one firmware transfer. It loads the image, sends the start frame and blocks until it is
     * written and acknowledged. It then sends packets in order, blocking after each write and,
     * every packetToSendPerAck packets, until the device acknowledges. Wait objects live in the
     * OtaEvent list, at index 0 for the start and i + 1 for packet i, and the GATT callback
     * threads wake them.
     */
    public class OtaThread extends Thread {
        /**
         * flag is set once the start phase succeeds; sendIndex is the next packet to send,
         * currentIndex the last one sent or acknowledged.
         */
        public boolean flag = false;
        public boolean flag_start = false;
        public boolean closed = false;
        /**
         * Separate from the static packetSize: 0 until the start acknowledgement sets it.
         */
        public int packetSize = 0;
        public int packetCount = 0;
        public int currentIndex = 0;
        public boolean bPause = false;
        public int packetToSendPerAck = 0;
        public List<OtaEvent> list = new ArrayList<OtaEvent>();
        public int sendIndex = 0;
        public boolean flag_process = false;

        /**
         * Sums the bytes as unsigned values and keeps the low 8 bits. Callers sum the frame with
         * its checksum slot still 0, so f3 01 00 00 gives 0xf4.
         */
        public byte getDataChecksum(byte[] data) {
            byte ret = 0;
            int temp = 0;

            for (int i = 0; i < data.length; i++) {
                temp += data[i] & 0xff;
            }

            ret = (byte) (temp & 0xff);

            return ret;
        }

        /**
         * Wakes whatever the newest event is blocked in, the write wait in status 0 or the command
         * wait in status 1. It then sets closed, so run leaves its loop after the blocked call
         * returns.
         */
        public synchronized void closeOtaThread() {
            Log.i("BLE_SERVICE_LOG", "closeThread");
            try {
                int size = list.size();
                if (size > 0) {
                    OtaEvent event = list.get(size - 1);
                    if (event.status == 0) {
                        if (event.writeWait != null) {
                            synchronized (event.writeWait) {
                                try {
                                    event.writeWait.notify();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (event.commandWait != null) {
                            synchronized (event.commandWait) {
                                try {
                                    event.commandWait.notify();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (event.status == 1) {
                        if (event.commandWait != null) {
                            synchronized (event.commandWait) {
                                try {
                                    event.commandWait.notify();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                setClosed(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Also set by disconnectGatt, which interrupts the thread as well.
         */
        public void setClosed(boolean closed) {
            this.closed = closed;
        }

        /**
         * Chooses the image file by connected name, with the same fragment order as onConnected,
         * from the app's files directory.
         */
        @Override
        public void run() {
            String name;
            if (getConnectedName().toLowerCase().contains("hi-capture-12k4z"))
                name = "BR8051A01B_HARMONY_2s.bin";
            else if (getConnectedName().toLowerCase().contains("hi-capture-127xq"))
                name = "BR8051A01B_HARMONY.bin";
            else if (getConnectedName().toLowerCase().contains("hi-capture-12lf3"))
                name = "BR8051A01B_HARMONY_5.bin";
            else if (getConnectedName().toLowerCase().contains("capture5") || getConnectedName().toLowerCase().contains("capture 5")) {
                if (!getConnectedName().toLowerCase().contains("app")) {
                    name = "BR8051A01B_5_HOGP.bin";
                } else {
                    name = "BR8051A01B_5.bin";
                }
            } else if (getConnectedName().toLowerCase().contains("pi-")) {
                name = "BR8051A01B_PI_HOGP.bin";
            } else {
                name = "BR8051A01B_PI.bin";
            }
            String path = getAppContext().getFilesDir() + File.separator + name;

            File file = new File(path);
            // A missing or empty file gives length 0 and leaves otaData as it was; only a null
            // otaData stops the run.
            long size = file.length();
            if (size > 0) {
                RandomAccessFile raf = null;
                try {
                    raf = new RandomAccessFile(path, "r");
                    otaData = new byte[(int) size];
                    raf.read(otaData);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (otaData == null) {
                Log.i("BLE_SERVICE_LOG", "mOTAData is null");
                onOtaAborted();
                return;
            }
            try {
                // Short pause before the start frame, since onMtuChanged starts the thread right
                // after queuing the descriptor write.
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            while (!closed && !isInterrupted()) {
                if (flag == false) {
                    boolean ret = sendStartCommand();
                    if (ret) {
                        if (closed)
                            break;
                        // Both values come from the start acknowledgement, and 0 means none
                        // arrived. packetCount is the ceiling of the image length over packetSize
                        // - 4: 100000 bytes with packetSize 252 gives 248-byte payloads and 404
                        // packets, the last one carrying 56 bytes.
                        if (packetToSendPerAck != 0 && packetSize != 0) {
                            if (otaData.length % (packetSize - 4) == 0) {
                                packetCount = otaData.length / (packetSize - 4);
                            } else {
                                packetCount = otaData.length / (packetSize - 4) + 1;
                            }
                            flag = true;
                            notifyOtaProgress(0);
                        } else {
                            onOtaAborted();
                            break;
                        }
                    } else {
                        onOtaAborted();
                        break;
                    }
                } else {
                    // sendTransferCommand returns after the write and any needed acknowledgement,
                    // so the loop advances one packet per iteration.
                    if (sendIndex < packetCount) {
                        boolean ret = sendTransferCommand(sendIndex);
                        if (!ret) {
                            Log.i("BLE_SERVICE_LOG", "sendOTATransferCommand error");
                            onOtaAborted();
                            break;
                        } else {
                            if (closed) {
                                Log.i("BLE_SERVICE_LOG", "OTAThread is close");
                                break;
                            } else {
                                // Right after this assignment currentIndex equals sendIndex - 1,
                                // which selects the progress branch for every packet but the last
                                // unless an acknowledgement moves currentIndex in between. After
                                // packet 99 of 400, progress is 100 * 100 / 400 = 25.
                                currentIndex = sendIndex++;
                                if (sendIndex == packetCount) {
                                } else if (currentIndex == sendIndex - 1) {
                                    new Message();
                                    progress = sendIndex * 100 / packetCount;
                                    notifyOtaProgress(progress);
                                } else if (currentIndex < sendIndex - 1) {
                                    sendIndex = currentIndex + 1;
                                } else if (currentIndex > sendIndex - 1) {
                                    Log.i("BLE_SERVICE_LOG", "return index over send");
                                }
                                // Once the last packet is sent, progress becomes 100; the check
                                // below reports 100 and the loop ends.
                                if (sendIndex >= packetCount) {
                                    progress = sendIndex * 100 / packetCount;
                                }
                            }
                        }
                    }
                    if (progress >= 100) {
                        notifyOtaProgress(100);
                        break;
                    }
                }

            }
            // With the field null, stopOta uses a new, unstarted OtaThread only to build and send
            // the complete frame.
            Log.i("BLE_SERVICE_LOG", "OTAThread quit");
            list.clear();
            otaThread = null;
        }

        public final void onOtaAborted() {

        }

        /**
         * Runs on the OTA thread and calls the listener set by requestMtu directly.
         */
        public final void notifyOtaProgress(int progress) {
            if (progressListener != null) {
                progressListener.onProgress(progress);
            }
        }

        /**
         * Keeps currentIndex from moving backwards; lower values, including the -1 for a failed
         * acknowledgement, are only logged.
         */
        public synchronized void setCurrentIndex(int index) {
            Log.i("BLE_SERVICE_LOG", "setCurrentIndex cur:" + index);
            if (index >= currentIndex) {
                currentIndex = index;
            } else {
                Log.i("BLE_SERVICE_LOG", "currentIndex error=" + Integer.toString(index));
            }
        }

        /**
         * Blocks for at most 3000 ms until onWriteResume marks the event written. An event still
         * at 0 afterwards is marked 2, which keeps the caller from waiting for an acknowledgement.
         */
        public final void onWriteWait(int index) {
            Log.i("BLE_SERVICE_LOG", "onWriteWait" + index);
            OtaEvent event = list.get(index);
            if (event.writeWait != null) {
                synchronized (event.writeWait) {
                    try {
                        if (event.status == 0) {
                            event.writeWait.wait(3000);
                        }

                        if (event.status == 0) {
                            event.status = 2; // OTA FAILED
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        /**
         * Blocks without a time limit while the event is in status 1, until an acknowledgement in
         * handleOtaResponse or closeOtaThread notifies it. The timeout flag is only logged, and if
         * the status has already moved on it returns at once.
         */
        public final void onCommandWait(int index, boolean timeout) {
            Log.i("BLE_SERVICE_LOG", "onCommandWait bEnableTimeout:" + timeout + " index=" + index);
            OtaEvent event = list.get(index);
            if (event.commandWait != null) {
                synchronized (event.commandWait) {
                    try {
                        if (event.status == 1) {
                            Log.i("BLE_SERVICE_LOG", "onCommandWait dataEvent command wait");
                            event.commandWait.wait();
                        } else {
                            Log.i("BLE_SERVICE_LOG", "+++OTA status already changed: " + event.status);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Marks the oldest event still in status 0 as written and wakes its writer, so write
         * completions are matched to events by order.
         */
        public final void onWriteResume() {
            Log.i("BLE_SERVICE_LOG", "onWriteResume");
            if (list == null) {
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                OtaEvent event = list.get(i);
                if (event != null && event.status == 0) {
                    event.status = 1;
                    onWriteNotify(event);
                    return;
                }
            }
        }

        public final void onWriteNotify(OtaEvent event) {
            Log.i("BLE_SERVICE_LOG", "onWritNotify");
            if (event.writeWait != null) {
                synchronized (event.writeWait) {
                    try {
                        event.writeWait.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Uses list.get directly, so the index must exist; handleOtaResponse checks it through
         * getOtaEvent first.
         */
        public final void onCommandNotify(int index) {
            Log.i("BLE_SERVICE_LOG", "onCommandNotify " + index);
            OtaEvent event = list.get(index);
            if (event.commandWait != null) {
                synchronized (event.commandWait) {
                    try {
                        event.commandWait.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.i("BLE_SERVICE_LOG", "+++++ onCommandNotify command_wait is null");
            }
        }

        /**
         * Builds f1 01, the image length as four little-endian bytes, then the checksum. A
         * 100000-byte image (0x000186a0) gives f1 01 a0 86 01 00 19, as 241 + 1 + 160 + 134 + 1 =
         * 537 and 537 & 0xff = 0x19.
         */
        public byte[] buildStartCommand() {
            Log.i("BLE_SERVICE_LOG", "Enter getOTAStartCommandData");
            byte[] commandData = {(byte) 0xf1, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
            byte[] otaLengthData = new byte[4];
            byte checkSumData = 0;
            if (otaData != null) {
                int otaLength = otaData.length;
                otaLengthData[3] = (byte) ((otaLength & 0xff000000) >> 24);
                otaLengthData[2] = (byte) ((otaLength & 0x00ff0000) >> 16);
                otaLengthData[1] = (byte) ((otaLength & 0x0000ff00) >> 8);
                otaLengthData[0] = (byte) (otaLength & 0x000000ff);

                for (int i = 0; i < otaLengthData.length; i++) {
                    commandData[i + 2] = otaLengthData[i];
                }

                checkSumData = getDataChecksum(commandData);
                commandData[6] = checkSumData;
            } else {
                Log.i("BLE_SERVICE_LOG", "mOTAData is null");
            }
            Log.i("BLE_SERVICE_LOG", "Leave getOTAStartCommandData");
            return commandData;
        }

        /**
         * The frame is f2, the index low then high byte, packetSize - 4 image bytes from offset
         * (packetSize - 4) * index, and a checksum. With packetSize 252, index 300 reads from
         * 74400 and carries 2c 01. Only the last packet can be shorter, at the remainder plus 4
         * bytes; null comes back while packetSize is still 0.
         */
        public byte[] buildTransferData(int sendIndex) {
            byte[] ret = null;
            Log.i("BLE_SERVICE_LOG", "Enter getOTATransferData # packetCount=" + packetCount
                    + " # index=" + sendIndex);
            if (packetSize != 0 && otaData != null) {
                if (sendIndex != packetCount - 1) {
                    ret = new byte[packetSize];
                    System.arraycopy(otaData, (packetSize - 4) * sendIndex, ret, 3, packetSize - 4);
                } else {
                    if (otaData.length % (packetSize - 4) == 0) {
                        ret = new byte[packetSize];
                        System.arraycopy(otaData, (packetSize - 4) * sendIndex, ret, 3, packetSize - 4);
                    } else {
                        int len = otaData.length % (packetSize - 4);
                        ret = new byte[len + 4];
                        System.arraycopy(otaData, (packetSize - 4) * sendIndex, ret, 3, len);
                    }
                }

                ret[0] = (byte) 0xf2;
                ret[2] = (byte) ((sendIndex & 0xff00) >> 8);
                ret[1] = (byte) (sendIndex & 0xff);
                ret[ret.length - 1] = getDataChecksum(ret);
            } else {
                Log.i("BLE_SERVICE_LOG", "Leave getOTATransferData, null");
                return null;
            }

            Log.i("BLE_SERVICE_LOG", "Leave getOTATransferData");
            return ret;
        }

        /**
         * Fixed frame f3 01 00 with checksum 0xf4.
         */
        public byte[] buildCompleteCommand() {
            Log.i("BLE_SERVICE_LOG", "Enter getOTACompleteData");

            byte[] commandData = {(byte) 0xf3, (byte) 0x01, (byte) 0x00, (byte) 0x00};
            byte checkSumData = 0;

            checkSumData = getDataChecksum(commandData);
            commandData[3] = checkSumData;
            Log.i("BLE_SERVICE_LOG", "Leave getOTACompleteData");
            return commandData;
        }

        /**
         * Sends without waiting for a write callback or reply; false without an OTA
         * characteristic.
         */
        public boolean sendCompleteCommand() {
            byte[] data = buildCompleteCommand();
            boolean result;
            if (data != null && otaCharacteristic != null && otaCharacteristic.setValue(data)) {
                result = writeCharacteristic(otaCharacteristic);
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Adds event 0, writes the start frame, waits for the write callback and then for the
         * acknowledgement. When the write wait times out, the acknowledgement wait is skipped and
         * true is still returned; run then finds packetToSendPerAck or packetSize at 0 and stops.
         */
        public boolean sendStartCommand() {
            Log.i("BLE_SERVICE_LOG", "++++++++ Enter sendOTAStartCommond");
            boolean result = false;
            OtaEvent event = new OtaEvent();
            event.eventType = START_TYPE;
            event.status = 0;
            event.data = null;
            byte[] data = buildStartCommand();
            if (data != null && otaCharacteristic != null) {
                result = true;
                event.data = data;
                event.writeWait = new Object();
                list.add(event);
                boolean ret = otaCharacteristic.setValue(event.data);
                if (ret) {
                    ret = writeCharacteristic(otaCharacteristic);
                    if (ret) {
                        if (event.status == 0) {
                            event.writeWait = new Object();
                            onWriteWait(0);
                        } else {
                            Log.i("BLE_SERVICE_LOG", "Already receive cmd write succeed msg");
                        }
                        if (event.status == 1) {
                            event.commandWait = new Object();
                            onCommandWait(0, false);
                        } else {
                            Log.i("BLE_SERVICE_LOG", "Already receive cmd event");
                        }
                    } else {
                        result = false;
                        Log.i("BLE_SERVICE_LOG", "writeCharacteristic failed");
                    }
                } else {
                    result = false;
                    Log.i("BLE_SERVICE_LOG", "mOTACharacteristic.setValue  failed");
                }
            } else {
                Log.i("BLE_SERVICE_LOG", "data is null or mOTACharacteristic is null");
            }
            Log.i("BLE_SERVICE_LOG", "++++++++ Leave sendOTAStartCommond");
            return result;
        }

        /**
         * Adds the packet's event at list index index + 1, writes the frame and waits for the
         * write callback. An acknowledgement is awaited on every packetToSendPerAck-th packet and
         * on the last: with 8 per acknowledgement, after indexes 7, 15, 23 and so on. True means
         * the write was accepted.
         */
        public boolean sendTransferCommand(int index) {
            boolean ret = false;
            boolean needAck = false;
            OtaEvent dataEvent = new OtaEvent();
            dataEvent.eventType = TRANSFER_TYPE;
            dataEvent.status = 0;

            if (index == packetCount - 1) {
                Log.i("BLE_SERVICE_LOG", "current is last packet");
            }
            dataEvent.data = buildTransferData(index);
            if (dataEvent.data != null && otaCharacteristic != null) {
                if ((packetToSendPerAck != 0 && (index + 1) % packetToSendPerAck == 0) || (index == packetCount - 1)) {
                    needAck = true;
                }
                list.add(dataEvent);
                if (otaCharacteristic != null) {
                    boolean value_ret = otaCharacteristic.setValue(dataEvent.data);
                    if (value_ret) {
                        value_ret = writeCharacteristic(otaCharacteristic);
                        if (value_ret) {
                            ret = true;

                            if (dataEvent.status == 0) {
                                dataEvent.writeWait = new Object();
                                onWriteWait(index + 1);
                            } else {
                                Log.i("BLE_SERVICE_LOG", "Already receive cmd write succeed msg");
                            }
                            if (needAck) {
                                if (dataEvent.status == 1) {
                                    dataEvent.commandWait = new Object();
                                    onCommandWait(index + 1, false);
                                } else {
                                    Log.i("BLE_SERVICE_LOG", "Already receive cmd event");
                                }
                            }
                        }
                    }
                }
            }

            return ret;
        }

        /**
         * Returns null for an index out of range, so acknowledgements without a matching event are
         * only logged.
         */
        public synchronized OtaEvent getOtaEvent(int index) {
            if (list != null && index >= 0 && index < list.size()) {
                return list.get(index);
            }
            return null;
        }

        /**
         * Returns -1 rather than 0 for an empty list.
         */
        public synchronized int getOtaEventCount() {
            if (list != null && list.size() > 0) {
                return list.size();
            }
            return -1;
        }

        /**
         * Called from the notification path with the static packetSize and the per-acknowledgement
         * count from the start acknowledgement.
         */
        public synchronized void setPacketParams(int packetSize, int packetCountPerAck) {
            this.packetSize = packetSize;
            this.packetToSendPerAck = packetCountPerAck;
        }

        /**
         * eventType values for the start frame and transfer packets.
         */
        private static final int START_TYPE = 0x01;
        private static final int TRANSFER_TYPE = 0x02;
    }

    /**
     * Posted on the EventBus as scan results arrive and the connection changes.
     */
    public enum BleConnectionState {
        BLE_FIND_DEVICE, BLE_DEVICE_CONNECTED, BLE_DEVICE_DISCONNECTED, BLE_DEVICE_CONNECTING;
    }

    /**
     * Runs on the looper from LooperProvider. Message 1 marks a pending connection timeout: only
     * its presence is tested with hasMessages(1), and messages 2 and 3 remove it. Message 4
     * retries the notification descriptor write, and messages 5 and 6 report the connection status
     * to ConnectionCallback listeners.
     */
    @SuppressLint("NewApi")
    public class BleHandler extends Handler {

        public BleHandler(Looper looper) {
            super(looper);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // start the connection timeout
                    handler.sendEmptyMessageDelayed(1, 10000);
                    break;
                case 1:
                    // connection timed out
                    break;
                case 2:
                    // connected: cancel the timeout
                    handler.removeMessages(1);
                    break;
                case 3:
                    // disconnected: cancel the timeout
                    handler.removeMessages(1);
                    break;
                case 4:
                    logDebug("retry to writeDescriptor");
                    // Retries continue every 200 ms until the stack accepts the write; the first
                    // acceptance runs onConnected and sets ready, as in enableNotifications.
                    if (msg.arg1 == 1 && gatt != null) {
                        boolean result = gatt.writeDescriptor(
                                (BluetoothGattDescriptor) msg.obj);
                        if (!result) {
                            handler.sendMessageDelayed(handler.obtainMessage(
                                    4, 1, 0, msg.obj), 200);
                        } else {
                            onConnected(gatt, BluetoothGatt.GATT_SUCCESS,
                                    BluetoothProfile.STATE_CONNECTED);
                            ready = true;
                        }
                    }
                    break;
                case 5:
                    // A link still connecting is checked again as message 6 after 30000 ms;
                    // otherwise the current status is reported.
                    if (isConnected())
                        notifyConnected();
                    else {
                        if (isConnecting())
                            handler.sendMessageDelayed(handler.obtainMessage(6), 30000);
                        else
                            notifyDisconnected();
                    }
                    break;
                case 6:
                    if (isConnected())
                        notifyConnected();
                    else {
                        // Still connecting at the second check counts as failure: the attempt is
                        // torn down and a disconnection reported.
                        if (isConnecting()) {
                            disconnect();
                            notifyDisconnected();
                        } else {
                            notifyDisconnected();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Returns "" unless connected with a known address, and also when the device reports no name.
     * The name-based choices in onServicesDiscovered, onConnected and OtaThread.run read it.
     */
    @SuppressLint("MissingPermission")
    public String getConnectedName() {
        String name = "";
        if (isConnected() && !TextUtils.isEmpty(deviceAddress)) {
            BluetoothDevice d = bluetoothAdapter.getRemoteDevice(deviceAddress);
            name = d.getName() == null ? "" : d.getName();
        }
        return name;
    }

    /**
     * Called on the OTA thread with 0 after the start acknowledgement, then intermediate
     * percentages, and 100 when the last packet is sent.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }
}
