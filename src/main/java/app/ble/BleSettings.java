/*
 * Drives one Bluetooth LE link to a remote device through a single shared instance: scans collect
 * matching devices into a sorted list for a weakly held listener, connect or reconnectBonded opens
 * a GATT connection, and gattCallback discovers services, picks the notify, write and OTA
 * characteristics, then calls onGattConnected. Once connected, a background queue thread drains
 * sendQueue through writeBytes, pausing about 7.5 ms between passes, while notifications go to the
 * attached GattListener. After an MTU change, OtaThread sends a firmware image file, pacing each
 * write on onCharacteristicWrite and each acknowledged packet on notifications parsed by
 * handleOtaPacket. init must run before other calls, and attachListener before connecting, because
 * the GATT callbacks use context, adapter and gattListener directly. BleHandler runs on the looper
 * from LooperProvider and carries descriptor-write retries and connection-progress checks.
 */
package app.ble;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import ble.BleDevice;
import ble.gatt.CameraCommander.BleConnectionState;
import app.prefs.AppHolder;
import org.greenrobot.eventbus.EventBus;
import logging.LogWriter;
import looper.LooperProvider;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 1、特征有一个Properties，它用来表明具有什么权限，用于操作。如：是否具有可读，可写，通知等权限？
 * 2、可读：需要连接设备，发送读取请求，设备接受到请求后，通过回调函数onCharacteristicRead 将值通知给手机终端
 * 3、可写：手机APP通知设备终端，设备通过onCharacteristicWrite 的回调通知给APP
 * 4、可通知：设备终端有数据发送，APP收到数据，需通过回调函数onCharacteristicChanged将值传输到手机； 注意：该手机是异步收到通知，
 * 需通知解析。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleSettings {
    //UUID
    public static String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    /**
     * Shared Bluetooth handles. init sets manager and adapter, and attachListener or startScan
     * sets scanner; most instance methods read them, so init must have found an adapter first.
     */
    public static BluetoothManager manager;
    public static BluetoothAdapter adapter;
    public static BluetoothLeScanner scanner;
    //context
    public static Context context;
    /**
     * Built during class initialisation. SERVICE_UUID is declared above it, so it is already set
     * when the constructor's initScanCallback builds the scan filter; the static fields declared
     * below are assigned only afterwards, and the constructor does not read them.
     */
    public static final BleSettings INSTANCE = new BleSettings();
    public static String WRITE_SERVICE_UUID = "0000ff10-0000-1000-8000-00805f9b34fb";
    public static String OTA_UUID = "0000ff11-0000-1000-8000-00805f9b34fb";
    public static String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Payload size for OTA packets. It starts at 20 and is replaced in onMtuChanged, and
     * handleOtaPacket copies it into OtaThread.packetSize on each start ack.
     */
    public static int mtuSize = 20;

    /**
     * Address of the latest scanned device whose manufacturer data passed the preferred check in
     * onScanResult.
     */
    public String controlAddress;
    /**
     * Preferred scan result with the highest RSSI seen so far.
     */
    public ScanResult scanResult;
    /**
     * Running firmware sender. It is created in onMtuChanged, cancelled and interrupted by
     * disconnectGatt, and set back to null by the thread itself when run leaves its loop.
     */
    public OtaThread otaThread;
    public ScanCallback scanCallback;
    public BluetoothGattService service;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic otaCharacteristic;
    public List<ScanFilter> scanFilters;
    /**
     * Firmware image read by OtaThread.run. Its length goes into the start command and its bytes
     * are cut into transfer packets.
     */
    public byte[] otaData;
    /**
     * Result code of the latest sendPacket call made by processQueue: 0 sent, -1 write not
     * started, -2 no gatt.
     */
    public int lastSendResult;
    /**
     * Outgoing byte arrays in order. startQueueThread replaces it with a new empty list, and
     * sendStream and processQueue read or change it only under queueLock.
     */
    public volatile LinkedList<QueueItem> sendQueue;
    public boolean paused = false;
    public String address;
    public boolean scanning = false;
    /**
     * Current GATT connection. connect, reconnectBonded and the status 133 retry set it;
     * disconnectGatt and release clear it. Write and descriptor calls read it at call time.
     */
    public BluetoothGatt gatt;
    /**
     * Held weakly so that a scan listener that goes away is not kept alive; isListenerAlive checks
     * both the reference and its target before each callback.
     */
    public WeakReference<ScanResultListener> listenerRef;
    //Uuid
    public String readUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public String writeUuid = "0000ffe2-0000-1000-8000-00805f9b34fb";
    public String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Holds one of the BluetoothProfile STATE values. It is volatile because the queue thread
     * polls it through isGattConnected while the GATT callbacks and connect change it.
     */
    public volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    //回调
    public GattListener gattListener = null;
    /**
     * Devices shown to the scan listener. The list is cleared when a scan starts and on disconnect
     * or release, filled by onScanResult, and sorted before each notify.
     */
    public ArrayList<BleDevice> devices = new ArrayList<>();

    public SendStatus status = SendStatus.NORMAL;

    /**
     * Receives every GATT event for connections opened here; each connectGatt call in this class
     * passes this same callback.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        //低功耗蓝牙服务回调
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            Log.d("jdoe", "蓝牙连接状态改变了:" + status + "," + newState);
            // newState是一个整形，代表的是连接的状态，分别有
            // 0-STATE_DISCONNECTED；
            // 1-STATE_CONNECTING；
            // 2-STATE_CONNECTED；
            // 3-STATE_DISCONNECTING 状态
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The state is set before discovery so that sendStream and the scan callback
                // already see the link as connected.
                connectionState = BluetoothProfile.STATE_CONNECTED;
                //停止扫描
                stopScan();
                // An existing gatt object is kept; the callback's object is adopted only when none
                // is held.
                if (BleSettings.this.gatt == null) {
                    BleSettings.this.gatt = gatt;
                }
                if (BleSettings.this.gatt != null) {
                    //开始扫描蓝牙的服务
                    boolean result = BleSettings.this.gatt.discoverServices();
                    Log.i("BLE_SERVICE_LOG", "Attempting to start service discovery:" + result);
                }
                //表示该设备断开了连接
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //表示该蓝牙的连接状态改变了  但是不是已连接的状态
                final BluetoothGatt heldGatt = BleSettings.this.gatt;
                // Only a link this class still counts as open is torn down here. disconnectGatt
                // resets connectionState, so a second disconnect event does not repeat the cleanup
                // or the events it posts.
                if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                    // disconnectGatt already reports a disconnect with status 3 and a null gatt,
                    // so the listener can be told twice. It also nulls gatt, so the status 133
                    // retry below uses the gatt held before this point.
                    disconnectGatt();
                    // A pending 0x01 message marks a running timer; sending 0x03 makes the handler
                    // remove it.
                    if ((handler != null) && (handler.hasMessages(0x01))) {
                        handler.sendEmptyMessage(0x03);
                    }
                }
                // This runs for every disconnect callback, whether or not cleanup ran above, so
                // gattListener must have been attached.
                gattListener.onConnectionChange(gatt, status, newState);

                // On status 133 with a gatt held when the disconnect arrived, BluetoothGatt's
                // non-public refresh method is called by reflection. Any failure is only printed,
                // and a new LE connection to the same device is opened either way.
                if ((status == 133) && (heldGatt != null)) {
                    try {
                        Method refresh = BluetoothGatt.class.getMethod("refresh");
                        refresh.setAccessible(true);
                        refresh.invoke(heldGatt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BleSettings.this.gatt = heldGatt.getDevice()
                            .connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            }
        }

        //低功耗蓝牙服务回调
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Three bytes of each ATT packet are overhead, so an MTU of 247 gives a payload
                // size of 244.
                mtuSize = mtu - 3;

                // A firmware transfer starts only when the OTA characteristic was found during
                // discovery. Notifications on it are enabled first, and if that fails the link is
                // dropped instead of starting the thread.
                if (otaCharacteristic != null) {
                    boolean ret = setNotifyEnabled(otaCharacteristic, true);
                    if (!ret) {
                        if (BleSettings.this.gatt != null) {
                            BleSettings.this.gatt.disconnect();
                        }
                    } else {
                        otaThread = new OtaThread();
                        otaThread.start();
                    }
                }
            }
        }

        // Time of the last handled successful discovery, used to ignore repeat callbacks.
        public long lastDiscoveryTime;

        //低功耗蓝牙服务回调
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A discovery result arriving less than 1000 ms after the last handled one is
                // ignored, so setup and the delayed notify registration below run once per burst.
                if ((System.currentTimeMillis() - lastDiscoveryTime) < 1000) {
                    return;
                }
                // Services are read from the held gatt, not from the callback's argument.
                List<BluetoothGattService> gattServices = BleSettings.this.gatt.getServices();
                for (BluetoothGattService gattService : gattServices) {
                    // The first service whose UUID text contains 0000ff00 becomes the data
                    // service. setupCharacteristics then picks its notify and write
                    // characteristics and may finish the connection.
                    if (gattService.getUuid().toString().contains("0000ff00")) {
                        BleSettings.this.service = gattService;
                        BleSettings.this.setupCharacteristics();
                        break;
                    }
                }
                // Separately, the characteristic equal to OTA_UUID in the service equal to
                // WRITE_SERVICE_UUID is kept for firmware transfer; a later match overwrites an
                // earlier one.
                for (BluetoothGattService gattService : gattServices) {
                    if (gattService.getUuid().toString().equalsIgnoreCase(WRITE_SERVICE_UUID)) {
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        if (gattCharacteristics != null) {
                            for (int j = 0; j < gattCharacteristics.size(); j++) {
                                final BluetoothGattCharacteristic gattCharacteristic = gattCharacteristics.get(j);
                                UUID uuid = gattCharacteristic.getUuid();
                                if (uuid.toString().equalsIgnoreCase(OTA_UUID)) {
                                    otaCharacteristic = gattCharacteristic;
                                    Log.d("jdoe", "获取到ota的服务:");
                                }
                            }
                        }
                    }
                }

                for (BluetoothGattService gattService : gattServices) {
                    if (gattService.getUuid().toString().contains("0000ff00")) {
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic peroid : gattCharacteristics) {
                            if (peroid.getUuid().toString().contains("0000ff01")) {
                                final BluetoothGattCharacteristic data = peroid;
                                // For each characteristic of the data service that contains ff01,
                                // notification is enabled again 2000 ms later on the handler
                                // thread. The gatt is read when the task runs, so a link closed in
                                // the meantime is skipped.
                                BleSettings.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BluetoothGatt held = BleSettings.this.gatt;
                                        if (held == null) {
                                            return;
                                        }
                                        boolean result = held.setCharacteristicNotification(data, true);
                                        if (result) {
                                            List<BluetoothGattDescriptor> descriptors = data.getDescriptors();
                                            if (descriptors != null) {
                                                for (BluetoothGattDescriptor descriptor : descriptors) {
                                                    // Each descriptor of that characteristic is written
                                                    // with the enable-notification value.
                                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                    held.writeDescriptor(descriptor);
                                                }
                                            }
                                        }
                                    }
                                }, 2000L);
                            }
                        }
                    }
                }
                // The timestamp is set only after a successful discovery, so a failed one does not
                // open the 1000 ms window.
                this.lastDiscoveryTime = System.currentTimeMillis();
            }
        }

        //低功耗蓝牙服务回调
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic charactermwstic = descriptor.getCharacteristic();
                if (charactermwstic != null) {
                    UUID uuid = charactermwstic.getUuid();
                    //表示写入类型由写请求变成了无回复
                    if ((uuid.toString().equalsIgnoreCase(OTA_UUID)) && (gatt.equals(BleSettings.this.gatt))) {
                        charactermwstic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        Log.i("BLE_SERVICE_LOG", "change OTA characteristic writetype to no response");
                    }
                }
            }
        }

        //低功耗蓝牙服务回调
        //写操作会回调这个方法
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            // Each successful OTA write releases the next waiting event in OtaThread through
            // resumeWrite. Write callbacks for other characteristics are ignored here.
            if ((uuid.toString().equalsIgnoreCase(OTA_UUID)) && (status == BluetoothGatt.GATT_SUCCESS)) {
                if (otaThread != null) {
                    otaThread.resumeWrite();
                } else {
                    Log.i("BLE_SERVICE_LOG", "++++++++++++++ onCommandSent error");
                }
            }
        }

        //低功耗蓝牙服务回调
        //读操作会回调这个方法
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i("BLE_SERVICE_LOG", "onCharacteristicRead recv data size = " + characteristic.getValue().length);
        }

        //低功耗蓝牙服务回调
        //通知操作会回调这个方法
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            //表示OTA
            if (characteristic.getUuid().toString().equalsIgnoreCase(OTA_UUID)) {
                // Notifications from the OTA characteristic are parsed as firmware acks; all
                // others go to gattListener.
                byte[] rxBytes = characteristic.getValue();
                handleOtaPacket(rxBytes);
            } else {
                gattListener.onNotification(gatt, characteristic);
            }
            Log.i("BLE_SERVICE_LOG", "onCharacteristicChanged recv data size = " + characteristic.getValue().length);
        }
    };

    /**
     * Guards sendQueue between callers of sendStream and the queue thread.
     */
    public final Lock queueLock = new ReentrantLock();
    /**
     * Millisecond part of the pause between queue passes; it also scales timeoutMs.
     */
    public int queueInterval = 7;
    /**
     * Age in ms after which a queued item that still cannot be sent makes processQueue clear the
     * whole queue.
     */
    public final int timeoutMs;
    public long lastSpeedTime;
    /**
     * Bytes sent since the last speed report; reportSendSpeed resets it.
     */
    public int bytesSent;
    /**
     * Handler on the LooperProvider looper. It carries the message codes handled in BleHandler and
     * the delayed notify registration from discovery.
     */
    public BleHandler handler;
    public List<StartStopListener> startStopListeners;
    /**
     * Transfer progress in percent. It starts at 100 and is recomputed by OtaThread.run from the
     * packet count.
     */
    public int progress;

    public BleSettings() {
        // With queueInterval 7 this gives 7 * 500 = 3500 ms.
        timeoutMs = queueInterval * 500;
        lastSpeedTime = 0;
        bytesSent = 0;
        handler = new BleHandler(LooperProvider.getLooper());
        startStopListeners = new ArrayList<>();
        progress = 100;
        initScanCallback();
    }

    public static BleSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before most other methods. It stores the context used for preferences and
     * connectGatt, looks up the manager only once but the adapter on every call, and only logs a
     * missing manager or adapter.
     */
    public static void init(Context ctx) {
        context = ctx;
        if (manager == null) {
            manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                LogWriter.getInstance().error("BLE_SERVICE_LOG",
                        "BLE ERROR::mothod : setContext -> mBluetoothManager == null", "BLELog");
                return;
            }
        }

        adapter = manager.getAdapter();
        if (adapter == null) {
            LogWriter.getInstance().error("BLE_SERVICE_LOG",
                    "BLE ERROR::mothod : setContext -> mBluetoothAdapter == null", "BLELog");
        }
    }

    /**
     * Writes one chunk through the data write characteristic chosen by setupCharacteristics. It
     * returns false when that characteristic is absent or any exception is thrown; otherwise it
     * returns the result of gatt.writeCharacteristic, which says whether the write was started.
     */
    public boolean writeBytes(byte[] data) {
        if (AppHolder.debuggable) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                buffer.append(String.format("%02x", data[i]));
            }
        }

        try {
            if (writeCharacteristic != null) {
                writeCharacteristic.setValue(data);
                return gatt.writeCharacteristic(writeCharacteristic);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Queues bytes for the remote's paced write loop; dropped while no link is up.
     */
    public void sendStream(byte[] data) {
        // Each item is stamped with its enqueue time, which processQueue compares against
        // timeoutMs. The queue exists only after startQueueThread has run.
        queueLock.lock();
        if (sendQueue != null && isGattConnected()) {
            QueueItem item = new QueueItem();
            item.bytes = data;
            item.timestamp = System.currentTimeMillis();
            sendQueue.add(item);
        }
        queueLock.unlock();
    }

    /**
     * Checks only that the adapter and gatt objects exist, not the link state; isGattConnected
     * checks the state instead.
     */
    public boolean isConnected() {
        if (adapter == null) {
            return false;
        }
        if (gatt == null) {
            return false;
        }
        return true;
    }

    /**
     * Stops scanning, then acts on the system's GATT state for the device. When disconnected it
     * opens a new LE connection; when already connecting it only records the address; otherwise it
     * closes the current gatt and reconnects 2000 ms later on the main looper. It returns false
     * only when the device lookup gives null in the disconnected case.
     */
    public boolean connect(final String address) {
        //停止扫描蓝牙
        stopScan();
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        //Profile是一个规范
        int connectionState = manager.getConnectionState(device, BluetoothProfile.GATT);
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            if (device == null) {
                return false;
            }
            // startConnecting is passed a null name, so it saves this address as the last one.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                logError("mothod : connect -> mBluetoothGatt == null");
            } else {
                startConnecting(null, address);
            }

            return true;
        } else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            startConnecting(null, address);
            logError("mothod : connect -> connectionState == BluetoothProfile.STATE_CONNECTING");
            return true;
        } else {
            if (gatt != null) {
                disconnect();
            }
            startConnecting(null, address);
            // disconnect above has already reported the drop; the delayed task replaces gatt with
            // the new connection.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            }, 2000L);
            logError("mothod : connect -> connectionState == BluetoothProfile.STATE_CONNECTED");
            return true;
        }
    }

    /**
     * Called on each queue pass, but reports at most once per 5000 ms. bytesSent / 5000 is bytes
     * per millisecond, i.e. thousands of bytes per second: 25000 bytes in one window logs 5.0.
     */
    public final void reportSendSpeed() {
        if ((System.currentTimeMillis() - lastSpeedTime) > 5000) {
            float kbps = (bytesSent / 5000f);
            logDebug("send speed:" + kbps + "kb/s");
            bytesSent = 0;
            lastSpeedTime = System.currentTimeMillis();
        }
    }

    /**
     * Stops scanning and closes gatt without any callback to gattListener, then drops every
     * pending handler message and task, including descriptor retries, timers and the delayed
     * notify registration.
     */
    public void release() {
        stopScan();
        devices.clear();
        cancelScan();
        paused = false;
        devices.clear();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only logs when the adapter or gatt is missing; otherwise disconnectGatt does the full
     * teardown and notifies listeners.
     */
    public void disconnect() {
        if ((adapter == null) || (gatt == null)) {
            Log.w("BLE_SERVICE_LOG", "BluetoothAdapter not initialized");
            return;
        }
        disconnectGatt();
    }

    /**
     * Returns true only when it asked a disabled adapter to turn on; the result of enable itself
     * is not returned.
     */
    public boolean enableAdapter() {
        if ((adapter != null) && (!adapter.isEnabled())) {
            adapter.enable();
            return true;
        }
        return false;
    }

    /**
     * Called from onServicesDiscovered with the data service. Characteristics containing ff01 and
     * ff02 become notifyCharacteristic and writeCharacteristic, and later matches win. A missing
     * service, write characteristic, notify characteristic or descriptorUuid descriptor ends in
     * disconnect. Otherwise notification is enabled, and the connection counts as ready once the
     * descriptor write has been started.
     */
    public final void setupCharacteristics() {
        if (service != null) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().toString().contains("0000ff01")) {
                    notifyCharacteristic = characteristic;
                }

                if (characteristic.getUuid().toString().contains("0000ff02")) {
                    writeCharacteristic = characteristic;
                }
            }

            if (writeCharacteristic != null) {
                // No-response writes mean data chunks from the queue do not wait for a reply from
                // the device.
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                disconnect();
                return;
            }

            if (notifyCharacteristic != null) {
                gatt.setCharacteristicNotification(notifyCharacteristic, true);
                BluetoothGattDescriptor descriptor = notifyCharacteristic
                        .getDescriptor(UUID.fromString(descriptorUuid));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (gatt.writeDescriptor(descriptor)) {
                        onGattConnected(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                    } else {
                        // When the descriptor write cannot be started, message 4 with arg1 1
                        // retries it every 200 ms and completes the connection once a write
                        // starts.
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
     * Runs on the queue thread and tries only the head item on each pass. On success the item is
     * removed and counted. On failure it stays for the next pass, unless it is older than
     * timeoutMs; then the whole queue is cleared and status becomes ERROR. Items therefore leave
     * in order, at most one per pass.
     */
    public final void processQueue() {
        queueLock.lock();
        if (sendQueue == null) {
            queueLock.unlock();
            return;
        }
        if (sendQueue.size() == 0) {
            queueLock.unlock();
            return;
        }
        QueueItem item = sendQueue.peekFirst();
        if ((lastSendResult = sendPacket(item)) == 0) {
            sendQueue.removeFirst();
            bytesSent += item.bytes.length;
            queueLock.unlock();
            logDebug("send succeed" + sendQueue.size());
            status = SendStatus.NORMAL;
        } else {
            if (System.currentTimeMillis() - item.timestamp > timeoutMs) {
                logError("remove form queue for timeout,cur queue size:" + sendQueue.size());
                sendQueue.clear();
                status = SendStatus.ERROR;
            }
            logDebug("send failed" + sendQueue.size());
            queueLock.unlock();
        }

        // More than 500 waiting items is only logged; nothing is dropped here.
        if (sendQueue.size() > 500) {
            logError("procQueue.size() too large(500)");
        }
    }

    /**
     * reconnect bonded devices
     *
     * @param listener ResultCallback
     */
    public void reconnectBonded(ResultCallback listener) {
        // On Android 12 and later, the method returns without calling listener when the connect
        // permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED)
                return;
        }
        boolean reconnected = false;
        try {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            for (BluetoothDevice device : bondedDevices) {
                Boolean connected = false;
                try {
                    // The device's isConnected is found and called by reflection; if lookup or
                    // call fails, connected stays false and the device is skipped.
                    Method method = device.getClass().getMethod("isConnected");
                    connected = (Boolean) method.invoke(device);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    e.printStackTrace();
                }
                // Every bonded device that is connected and whose name starts with bt-ctrl (case
                // ignored) gets a new gatt, so with several only the last is kept. listener gets
                // true for each match, and false once at the end only when nothing matched.
                if (connected && (device.getName() != null) && (device.getName().toLowerCase()
                        .startsWith("bt-ctrl"))) {
                    gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    startConnecting(device.getName(), device.getAddress());
                    reconnected = true;
                    if (listener != null) {
                        listener.onResult(true);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("jdoe", "exception:" + e.getMessage());
        }
        if ((listener != null) && (!reconnected)) {
            listener.onResult(false);
        }
    }

    /**
     * Builds a BleDevice snapshot. A device without a name is shown by its address, so
     * onScanResult can lowercase the name.
     */
    public final BleDevice createDeviceInfo(BluetoothDevice device, BleConnectionState state, int rssi) {
        BleDevice deviceInfo = new BleDevice();
        deviceInfo.address = device.getAddress();
        deviceInfo.name = device.getName();
        if (deviceInfo.name == null) {
            deviceInfo.name = device.getAddress();
        }
        deviceInfo.state = state;
        deviceInfo.rssi = rssi;
        deviceInfo.bonded = (device.getBondState() == BluetoothDevice.BOND_BONDED);
        return deviceInfo;
    }

    /**
     * Returns the address stored by saveLastAddress in preferences named after the package, or an
     * empty string when none was saved.
     */
    public String loadLastAddress() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("ble_last_address_control", "");
    }

    /**
     * Needs the adapter from init. It stores the GATT listener that the connection callbacks call
     * and fetches the LE scanner, and returns false without storing anything when there is no
     * adapter.
     */
    public boolean attachListener(GattListener listener) {
        if (adapter == null) {
            return false;
        }
        gattListener = listener;
        scanner = adapter.getBluetoothLeScanner();
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void initScanCallback() {
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                ScanRecord record = result.getScanRecord();
                BluetoothDevice device = result.getDevice();
                BleConnectionState state = BleConnectionState.BLE_DEVICE_DISCONNECTED;
                // Other devices stay DISCONNECTED whatever the link state is.
                if (connectionState == BluetoothProfile.STATE_CONNECTING)  //正在连接设备
                {
                    if (device.getAddress().equals(address)) {
                        state = BleConnectionState.BLE_DEVICE_CONNECTING;
                    }
                } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    if (device.getAddress().equals(address)) {
                        state = BleConnectionState.BLE_DEVICE_CONNECTED;
                    }
                }
                BleDevice deviceInfo = createDeviceInfo(device, state, result.getRssi());
                String deviceName = deviceInfo.name;
                deviceName = deviceName.toLowerCase();
                // Compared with BleDevice equals; a device already listed is ignored, so its entry
                // is not refreshed.
                if (devices.contains(deviceInfo)) {
                    return;
                }
                if (!(deviceName.startsWith("bt-ctrl") || deviceName.startsWith("br"))) {
                    return;
                }
                // Devices whose manufacturer-specific data for this id starts with byte 0 are
                // marked preferred. Among them the result with the highest RSSI is kept in
                // scanResult, while controlAddress follows the latest one.
                byte[] data = record.getManufacturerSpecificData(58816);
                if ((data != null) && (data[0] == 0)) {
                    if (scanResult == null) {
                        scanResult = result;
                    } else if (result.getRssi()>scanResult.getRssi()) {
                        scanResult = result;
                    }
                    deviceInfo.preferred = true;
                    controlAddress = device.getAddress();
                }
                deviceInfo.bonded = (device.getBondState() == BluetoothDevice.BOND_BONDED);
                devices.add(deviceInfo);
                if (isListenerAlive()) {
                    notifyDeviceList();
                }
            }
        };

        // scanFilters holds a single filter on SERVICE_UUID.
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SERVICE_UUID))
                .build();
        scanFilters = new ArrayList<>(1);
        scanFilters.add(scanFilter);
    }

    /**
     * Calls onStop on each StartStopListener while holding this object's monitor. It is called
     * when the link comes up and from the 0x05/0x06 checks.
     */
    public final void notifyStopListeners() {
        if ((startStopListeners == null) || (startStopListeners.size() == 0)) {
            return;
        }
        synchronized (this) {
            for (StartStopListener listener : startStopListeners) {
                listener.onStop();
            }
        }
    }

    /**
     * Calls onStart on each StartStopListener; it is called from the 0x05/0x06 checks when no link
     * is up.
     */
    public final void notifyStartListeners() {
        if ((startStopListeners == null) || (startStopListeners.size() == 0)) {
            return;
        }

        synchronized (this) {
            for (StartStopListener listener : startStopListeners) {
                listener.onStart();
            }
        }
    }

    /**
     * Parses OTA notifications and wakes the waiting OtaThread; packets of 3 bytes or fewer are
     * ignored. fc f1 is the start ack and carries the ack interval in byte 4. fc f2 acks a data
     * packet, with status in byte 2 and index in bytes 3 and 4. A first byte of f3 acks the newest
     * event.
     */
    public final void handleOtaPacket(byte[] data) {
        if (AppHolder.debuggable) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                buffer.append(String.format("%02x", data[i]));
                buffer.append(" ");
            }
            Log.d("jdoe", "ota接收数据:" + buffer.toString());
        }

        if ((data != null) && (data.length > 3)) {
            int cmdStatus = data[2];
            if ((data[0] == (byte) 0xfc) && (data[1] == (byte) 0xf1) && (data.length > 4)) {
                if (otaThread != null) {
                    // The start ack fixes the packet size from the current mtuSize and the ack
                    // interval from byte 4; OtaThread.run aborts when either is 0.
                    otaThread.configure(mtuSize, data[4]);

                    // Event 0 is the start command. It is released only if it was written (status
                    // 1) and has not been acked yet.
                    DataEvent dataEvent = otaThread.getEvent(0);
                    if ((dataEvent != null)) {
                        if (dataEvent.type == 1 && dataEvent.status == 1) {
                            dataEvent.status = 3;
                            otaThread.notifyCommand(0);
                            Log.i("BLE_SERVICE_LOG", "++++++++++ receive OTA start ack");
                        } else {
                            Log.i("BLE_SERVICE_LOG", "++++++++++ Start OTA command event error");
                        }
                    } else {
                        Log.i("BLE_SERVICE_LOG", "++++++++++ dataEvent is null");
                    }
                }
            } else if ((data[0] == (byte) 0xfc) && (data[1] == (byte) 0xf2) && (data.length > 4)) {
                OtaThread list = otaThread;
                // Bytes are made unsigned and read little-endian: byte 3 = 0x10 and byte 4 = 0x01
                // give index 0x0110 = 272.
                int hight = (data[4] < 0 ? data[4] + 256 : data[4]) << 8;
                int low = (data[3] < 0 ? data[3] + 256 : data[3]);
                int packetIndex = hight + low;
                if (packetIndex == 0x27AF) {
                    Log.i("BLE_SERVICE_LOG", "trace error");
                }
                // A non-zero status passes -1, which setCurrentIndex only logs because it never
                // lowers currentIndex.
                if (cmdStatus == 0) {
                    Log.i("BLE_SERVICE_LOG", "index=" + Integer.toString(packetIndex));
                    if (list != null) {
                        list.setCurrentIndex(packetIndex);
                    }
                } else {
                    Log.i("BLE_SERVICE_LOG", "OTA data transfer failed index=" + Integer.toString(packetIndex));
                    if (list != null) {
                        list.setCurrentIndex(-1);
                    }
                }
                Log.i("BLE_SERVICE_LOG", "++++++++++ get OTA ack from chip");

                if (list != null) {
                    // events holds the start command at position 0, so the ack for data packet n
                    // releases event n + 1.
                    packetIndex++;
                    DataEvent dataEvent = list.getEvent(packetIndex);
                    if ((dataEvent != null)) {
                        if (dataEvent.type == 2 && dataEvent.status == 1) {
                            dataEvent.status = 3;
                            Log.i("BLE_SERVICE_LOG", "++++++++++ receive OTA start ack, set " + packetIndex);

                            list.notifyCommand(packetIndex);
                        } else {
                            Log.i("BLE_SERVICE_LOG", "++++++++++ Start OTA command event error");
                        }
                    } else {
                        Log.i("BLE_SERVICE_LOG", "++++++++++ dataEvent is null");
                    }
                }
            } else if ((data[0] == (byte) 0xf3)) {
                Log.i("BLE_SERVICE_LOG", "++++++++++++++ F3");
                OtaThread list;
                int count = 0;
                if (otaThread != null) {
                    list = otaThread;
                    // getEventCount returns -1 for an empty list, so only a non-empty list is
                    // handled, and its last event is released, e.g. number 5 of 6.
                    int cnt = list.getEventCount();
                    if (cnt > 0) {
                        if (list != null) {
                            count = cnt - 1;
                            DataEvent dataEvent = list.getEvent(count);
                            if ((dataEvent != null)) {
                                if (dataEvent.type == 2 && dataEvent.status == 1) {
                                    dataEvent.status = 3;
                                    list.notifyCommand(count);
                                } else {
                                    Log.i("BLE_SERVICE_LOG", "++++++++++ Start OTA command event error");
                                }
                            } else {
                                Log.i("BLE_SERVICE_LOG", "++++++++++ dataEvent is null");
                            }
                        }
                    } else {
                        Log.i("BLE_SERVICE_LOG", "++++++++++ LoopListCount is null");
                    }
                }
            }
        }
    }

    /**
     * Marks the link as connecting for address and posts CONNECTING on the EventBus. The address
     * is saved only when deviceName is null, as in connect.
     */
    public final void startConnecting(String deviceName, String address) {
        this.address = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        EventBus.getDefault().post(BleConnectionState.BLE_DEVICE_CONNECTING);
        if (deviceName == null) {
            saveLastAddress(this.address);
        }
    }

    /**
     * Finishes setup once notification is enabled. It resets the send status, starts a fresh queue
     * thread, posts CONNECTED, calls onStop on each StartStopListener, and cancels pending
     * 0x05/0x06 checks. It also ends a running 0x01 timer through 0x02, then tells gattListener.
     */
    public final void onGattConnected(BluetoothGatt gatt, int status, int newState) {
        this.status = SendStatus.NORMAL;
        startQueueThread();

        EventBus.getDefault().post(BleConnectionState.BLE_DEVICE_CONNECTED);
        notifyStopListeners();
        if ((handler != null) && (handler.hasMessages(0x05))) {
            handler.removeMessages(0x05);
        }
        if ((handler != null) && (handler.hasMessages(0x06))) {
            handler.removeMessages(0x06);
        }
        if ((handler != null) && (handler.hasMessages(0x01))) {
            handler.sendEmptyMessage(0x02);
        }
        gattListener.onConnectionChange(gatt, status, newState);
    }

    /**
     * Full teardown shared by disconnect and the disconnect callback. It closes gatt and marks the
     * state disconnected, which ends the queue thread loop. It then cancels and interrupts any
     * OtaThread, stops scanning, clears the device list, and notifies gattListener and the
     * EventBus.
     */
    public final void disconnectGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }

        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (otaThread != null) {
            otaThread.cancelled = true;
            otaThread.interrupt();
        }

        cancelScan();
        devices.clear();
        if (gattListener != null) {
            // gatt is already null here, so the listener receives null with status 3.
            gattListener.onConnectionChange(gatt, 3, BluetoothProfile.STATE_DISCONNECTED);
        }
        EventBus.getDefault().post(BleConnectionState.BLE_DEVICE_DISCONNECTED);
    }

    /**
     * return 0 if send succeed<br> return -1 if send failed<br> return -2 if not connected
     *
     * @param item queue item
     * @return return 0 if send succeed<br> return -1 if send failed<br> return -2 if not connected
     */
    public int sendPacket(QueueItem item) {
        // isConnected only checks for the adapter and gatt objects, so -2 means no gatt rather
        // than a dropped link.
        if (!isConnected()) {
            return -2;
        }

        boolean ret = writeBytes(item.bytes);
        if (ret) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < item.bytes.length; i++) {
                buffer.append(String.format(" %x ", item.bytes[i]));
            }
            Log.i("BLE_SERVICE_LOG", "send size =" + item.bytes.length + " data = " + buffer.toString());
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Finds the DESCRIPTOR_UUID descriptor on the characteristic. If gatt exists and local
     * notification can be switched, it writes the enable or disable value, and returns true only
     * once that descriptor write has started. The write type is reset to default first and
     * switched to no-response in onDescriptorWrite.
     */
    public final boolean setNotifyEnabled(BluetoothGattCharacteristic characteristic, boolean bStart) {
        Log.i("BLE_SERVICE_LOG", "setCharacteristicNotify, bStart=" + bStart);
        UUID uuid = null;
        BluetoothGattDescriptor notifyDescriptor = null;
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        List<BluetoothGattDescriptor> notifyDesList = descriptors;
        if (descriptors.size() > 0) {
            for (int k = 0; k < notifyDesList.size(); k++) {
                BluetoothGattDescriptor descriptor = notifyDesList.get(k);
                uuid = descriptor.getUuid();
                if (uuid.toString().equalsIgnoreCase(DESCRIPTOR_UUID)) {
                    notifyDescriptor = descriptor;
                    break;
                }
            }
        }

        if (notifyDescriptor == null) {
            return false;
        }

        if (gatt == null) {
            return false;
        }

        if (gatt.setCharacteristicNotification(characteristic, bStart)) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            Log.i("BLE_SERVICE_LOG", "change OTA characteristic writetype WRITE_TYPE_DEFAULT");
            if (bStart) {
                notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                notifyDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            if (!gatt.writeDescriptor(notifyDescriptor)) {
                Log.i("BLE_SERVICE_LOG", "writeDescriptor failed");
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * commit writes the preference synchronously on the calling thread.
     */
    public void saveLastAddress(String address) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("ble_last_address_control", address).commit();
    }

    /**
     * Needs an enabled adapter and fetches the scanner lazily. Results arrive in scanCallback,
     * whose own name and duplicate checks decide what is listed.
     */
    public final void startScan() {
        if (!isBluetoothEnabled()) {
            return;
        }
        //首先将这个设备集合给清空
        devices.clear();

        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
        }
        scanner.startScan(scanCallback);
        scanning = true;
    }

    /**
     * Turns the adapter on when needed and gives up if enable refuses. Pending descriptor retries
     * (message 4) are removed, and a connection still in progress is dropped before scanning.
     */
    public void restartScan() {
        if (!adapter.isEnabled()) {
            if (!adapter.enable()) {
                return;
            }
        }
        if (handler.hasMessages(4)) {
            handler.removeMessages(4);
        }
        //如果是正在连接 就会把它给先断开
        if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            if (gatt != null) {
                disconnect();
            }
            // Posted even when no gatt was held, so observers leave the connecting state.
            EventBus.getDefault().post(BleConnectionState.BLE_DEVICE_DISCONNECTED);
        }
        //直接就进行扫描了  这个scan里面开始真正利用scanner来进行扫描
        startScan();
    }

    /**
     * Creates a new queue, dropping anything left in the old one, and starts a thread that runs
     * while connectionState stays connected. Each pass reports speed and sends at most one item.
     */
    public final void startQueueThread() {
        sendQueue = new LinkedList<>();
        new Thread() {
            @Override
            public void run() {
                Log.d("BLE_SERVICE_LOG", "queueThread started");
                while (isGattConnected()) {
                    reportSendSpeed();
                    processQueue();
                    try {
                        // Pauses 7 ms plus 500000 ns, i.e. 7.5 ms, between passes.
                        Thread.sleep(queueInterval, 500000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("BLE_SERVICE_LOG", "queueThread finished");
            }
        }.start();

    }

    /**
     * Stops only a scan started here, and only while the adapter is on.
     */
    public void stopScan() {
        if (!isBluetoothEnabled()) {
            return;
        }
        if (scanning && (scanner != null)) {
            scanning = false;
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Sorts devices in their natural order, which Collections.sort requires BleDevice to define,
     * and hands the same list object to the listener.
     */
    public final void notifyDeviceList() {
        if (isListenerAlive()) {
            if (!devices.isEmpty()) {
                Collections.sort(devices);
            }
            if (isListenerAlive()) {
                listenerRef.get().onDevicesUpdated(devices);
            }
        }
    }

    /**
     * Used by OtaThread for the OTA characteristic after its value has been set. It returns
     * whether the write was started, or false when there is no gatt.
     */
    public final boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.i("BLE_SERVICE_LOG", "writeCharacteristic");

        if (AppHolder.debuggable) {
            byte[] val = characteristic.getValue();
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < val.length; i++) {
                buffer.append(String.format("%02x", val[i]));
                buffer.append(" ");
            }
            Log.d("jdoe", "ota写数据:" + buffer.toString());
        }

        if (gatt == null) {
            Log.w("BLE_SERVICE_LOG", "BluetoothAdapter not initialized");
            return false;
        }
        Log.i("BLE_SERVICE_LOG", "start write characteristic...");
        return gatt.writeCharacteristic(characteristic);
    }

    public void cancelScan() {
        stopScan();
    }

    public String getAddress() {
        return address;
    }

    /**
     * True from the connected callback until disconnectGatt or release resets connectionState.
     */
    public boolean isGattConnected() {
        return (connectionState == BluetoothProfile.STATE_CONNECTED);
    }

    public boolean isConnecting() {
        return (connectionState == BluetoothProfile.STATE_CONNECTING);
    }

    /**
     * Scan methods return early when this is false.
     */
    public boolean isBluetoothEnabled() {
        return (adapter != null) && (adapter.isEnabled());
    }

    public final boolean isListenerAlive() {
        return (listenerRef != null) && (listenerRef.get() != null);
    }

    public final void logDebug(String info) {
        LogWriter.getInstance()
                .debug("BLE_SERVICE_LOG", "BLE DEBUG::" + info, "BLELog");
    }

    public final void logError(String info) {
        LogWriter.getInstance()
                .error("BLE_SERVICE_LOG", "BLE ERROR::" + info, "BLELog");
    }

    /**
     * Replaces the scan listener. Only a weak reference is kept, so the caller must hold the
     * listener itself.
     */
    public void setDeviceListener(ScanResultListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public interface Marker {
    }

    public enum DeviceState {
        BLE_FIND_DEVICE,
        BLE_DEVICE_CONNECTED,
        BLE_DEVICE_DISCONNECTED,
        BLE_DEVICE_CONNECTING
    }

    public interface ScanResultListener {
        public void onDevicesUpdated(ArrayList<BleDevice> devices);
    }

    public interface GattListener {
        public void onConnectionChange(BluetoothGatt gatt, int status, int newState);

        public void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public interface ResultCallback {
        public void onResult(boolean connected);
    }

    public interface Placeholder {
    }

    /**
     * Outcome of the latest queue pass: ERROR after a timed-out queue was cleared, NORMAL after a
     * successful send or a new connection.
     */
    public enum SendStatus {
        NORMAL,
        ERROR
    }

    /**
     * One queued write: its bytes and the enqueue time used for the timeout check.
     */
    public class QueueItem {
        public byte[] bytes;
        public long timestamp;
    }

    /**
     * Message codes: 0 starts a timer as message 1, 2 and 3 cancel that timer, 4 retries the
     * notify descriptor write, and 5 and 6 check connection progress and drive StartStopListener
     * callbacks.
     */
    public class BleHandler extends Handler {
        public BleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x00:
                    // 0x2710 is 10000 ms. While this message is pending, the connect paths end it
                    // by sending 0x02 or 0x03.
                    handler.sendEmptyMessageDelayed(0x01, 0x2710);
                    break;
                case 0x01:
                    break;
                case 0x02:
                    //连接成功的时候
                    handler.removeMessages(0x01);
                    break;
                case 0x03:
                    //没有连接成功的时候
                    handler.removeMessages(0x01);
                    break;
                // Repeats every 200 ms while gatt exists and writeDescriptor keeps refusing; the
                // first accepted write completes the connection through onGattConnected.
                case 0x04:
                    logDebug("retry to writeDescriptor");
                    if ((msg.arg1 == 1) && (gatt != null)) {
                        boolean ret = gatt.writeDescriptor((BluetoothGattDescriptor) msg.obj);
                        if (!ret) {
                            handler.sendMessageDelayed(handler.obtainMessage(4, 1, 0, msg.obj),
                                    200);
                        } else {
                            onGattConnected(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                        }
                    }
                    break;
                // First progress check: connected calls stop, still connecting schedules the
                // second check 30000 ms later, and anything else calls start.
                case 0x05:
                    if (isGattConnected()) {
                        notifyStopListeners();
                    } else {
                        if (isConnecting()) {
                            int delayMillis = 30 * 1000;
                            handler.sendMessageDelayed(handler.obtainMessage(0x06), delayMillis);
                        } else {
                            notifyStartListeners();
                        }
                    }
                    break;
                // Second check: a connection still pending after the wait is dropped, and the
                // listeners are told to start.
                case 0x06:
                    if (isGattConnected()) {
                        notifyStopListeners();
                    } else {
                        if (isConnecting()) {
                            disconnect();
                            notifyStartListeners();
                        } else {
                            notifyStartListeners();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One write in an OTA exchange, stored in OtaThread.events in send order. Its status moves
     * from 0 to 1 on the write callback, to 2 on a write timeout, and to 3 on the device's ack.
     */
    public class DataEvent {
        /**
         * type==1 : command. type==2:data
         */
        public int type;
        public byte[] data;
        /**
         * 0：not send 1: send on to write service 2: send failed 3: received cmd receive
         */
        public int status;
        /**
         * Monitor waited on in waitForWrite and notified by resumeWrite.
         */
        public Object writeLock;
        /**
         * Monitor waited on in waitForCommand and notified by notifyCommand from the notification
         * thread.
         */
        public Object commandLock;
    }

    public interface StartStopListener {
        public void onStart();

        public void onStop();
    }

    /**
     * Currently, only one thread is used to process OTA event.
     */
    public class OtaThread extends Thread {
        public boolean running;
        public boolean ready;
        public boolean cancelled;
        /**
         * Total bytes per data packet, header and checksum included, so each packet carries
         * packetSize - 4 image bytes.
         */
        public int packetSize;
        /**
         * The device expects an ack wait after every ackInterval-th data packet; 0 aborts the
         * transfer.
         */
        public int ackInterval;
        public int nextIndex;
        /**
         * Number of data packets, set after the start command succeeds.
         */
        public int packetCount;
        /**
         * Highest sent or acked packet index; setCurrentIndex only raises it.
         */
        public int currentIndex;
        public boolean startSent;
        /**
         * Holds the start command at position 0, then data packet n at n + 1. The notification
         * thread reads it through the synchronized getters.
         */
        public List<DataEvent> events;
        public boolean paused;

        public OtaThread() {
            this.running = false;
            this.ready = false;
            this.cancelled = false;
            this.packetSize = 0;
            this.ackInterval = 0;
            this.nextIndex = 0;
            this.startSent = false;
            this.packetCount = 0;
            this.currentIndex = 0;
            this.paused = false;
            events = new ArrayList<DataEvent>();
        }

        /**
         * Sums all bytes as unsigned values and keeps the low 8 bits; e.g. f1 01 e8 03 sums to
         * 0x1DD, giving 0xDD.
         */
        public byte checksum(byte[] data) {
            int check = 0;
            for (int i = 0; i < data.length; ++i) {
                check += data[i] & 0xff;
            }
            return (byte) (check & 0xff);
        }

        public final void notifyProgress(int value) {
        }

        public final void onAbort() {
        }

        /**
         * Returns null for a missing list or an index outside it.
         */
        public synchronized DataEvent getEvent(int index) {

            if ((events != null) && (index >= 0) && (index < events.size())) {
                return events.get(index);
            }

            return null;
        }

        /**
         * Returns -1 rather than 0 for an empty list.
         */
        public synchronized int getEventCount() {
            if ((events != null) && (events.size() > 0)) {
                return events.size();
            }
            return -1;
        }

        /**
         * Builds seven bytes: f1, 01, the image length in four little-endian bytes, then the
         * checksum of the first six (byte 6 is still 0 when summed). A 1000-byte image gives f1 01
         * e8 03 00 00 dd. Without an image, the zero-length frame is returned with checksum 0.
         */
        public byte[] buildStartCommand() {
            Log.i("BLE_SERVICE_LOG", "Enter getOTAStartCommandData");
            //packetType 0xf1, 01, image length 4 bytes, CRC byte
            byte[] data = new byte[]{(byte) 0xf1, 1, 0, 0, 0, 0, 0};
            byte[] intValue = new byte[4];
            if (otaData != null) {
                int dataLength = otaData.length;
                intValue[3] = (byte) ((dataLength & 0xff000000) >> 24);
                intValue[2] = (byte) ((dataLength & 0xff0000) >> 16);
                intValue[1] = (byte) ((dataLength & 0xff00) >> 8);
                intValue[0] = (byte) (dataLength & 0xff);
                for (int i = 0; i < 4; i++) {
                    data[i + 2] = intValue[i];
                }

                data[6] = checksum(data);
            } else {
                Log.i("BLE_SERVICE_LOG", "mOTAData is null");
            }

            Log.i("BLE_SERVICE_LOG", "Leave getOTAStartCommandData");
            return data;
        }

        /**
         * Returns null when packetSize is 0 or there is no image. Data for packet index starts at
         * index * (packetSize - 4) in the image and is copied to offset 3; the last packet is
         * shortened to the remainder plus 4 bytes.
         */
        public byte[] buildTransferPacket(int index) {
            //packetType 02, index byte0, index byte 1, payload, CRC byte.
            Log.i("BLE_SERVICE_LOG", "Enter getOTATransferData # packetCount=" + packetCount + " # index=" + index);

            byte[] payload = null;
            if ((packetSize != 0) && (otaData != null)) {
                // Example: with a 1000-byte image and packetSize 244, each packet holds 240 bytes,
                // so there are 5 packets. The last carries 1000 % 240 = 40 bytes in a 44-byte
                // frame; an exact multiple keeps the full size.
                if (index == packetCount - 1) {
                    if ((otaData.length % (packetSize - 4)) == 0) {
                        //刚好只剩下最后一包数据需要发送
                        payload = new byte[packetSize];
                        System.arraycopy(otaData, (packetSize - 4) * index, payload, 3, packetSize - 4);
                    } else {
                        payload = new byte[(otaData.length % (packetSize - 4)) + 4];
                        System.arraycopy(otaData, (packetSize - 4) * index, payload, 3, otaData.length % (packetSize - 4));
                    }
                } else {
                    payload = new byte[packetSize];
                    System.arraycopy(otaData, (packetSize - 4) * index, payload, 3, packetSize - 4);
                }
                // The header is f2 followed by the index's low byte and then its high byte. The
                // checksum fills the last byte and is summed while that byte is still 0.
                payload[0] = (byte) 0xf2;
                payload[2] = (byte) ((index & 0xff00) >> 8);
                payload[1] = (byte) (index & 0xff);
                payload[payload.length - 1] = checksum(payload);
                Log.i("BLE_SERVICE_LOG", "Leave getOTATransferData");
                return payload;
            }
            Log.i("BLE_SERVICE_LOG", "Leave getOTATransferData, null");
            return payload;
        }

        /**
         * Wakes the thread waiting on the event's command monitor. Without a monitor the ack is
         * only logged, but the caller has already set status 3, so the sender skips its wait.
         */
        public final void notifyCommand(int cmdIndex) {
            Log.i("BLE_SERVICE_LOG", "onCommandNotify " + cmdIndex);
            DataEvent dataEvent = events.get(cmdIndex);
            Object command_wait = dataEvent.commandLock;
            if (command_wait != null) {
                try {
                    synchronized (command_wait) {
                        command_wait.notify();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("BLE_SERVICE_LOG", "+++++ onCommandNotify command_wait is null");
            }
        }

        /**
         * Blocks without a time limit until notifyCommand, but only if the event is still at
         * status 1 once the monitor is held; flag is only logged.
         */
        public final void waitForCommand(int cmdIndex, boolean flag) {
            Log.i("BLE_SERVICE_LOG", "onCommandWait bEnableTimeout:" + flag + " index=" + cmdIndex);
            DataEvent dataEvent = events.get(cmdIndex);
            Object command_wait = dataEvent.commandLock;
            if (command_wait != null) {
                try {
                    synchronized (command_wait) {
                        if (dataEvent.status == 1) {
                            Log.i("BLE_SERVICE_LOG", "onCommandWait dataEvent command wait");
                            command_wait.wait();
                        } else {
                            Log.i("BLE_SERVICE_LOG", "+++OTA status already changed: " + dataEvent.status);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public final void notifyWriteWaiter(DataEvent dataEvent) {
            Log.i("BLE_SERVICE_LOG", "onWritNotify");

            Object write_wait = dataEvent.writeLock;
            if (write_wait != null) {
                try {
                    synchronized (write_wait) {
                        write_wait.notify();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Called on each successful OTA write callback. It marks the first still-unsent event
         * (status 0) as written and wakes its waiter.
         */
        public final void resumeWrite() {
            Log.i("BLE_SERVICE_LOG", "onWriteResume");
            if (events == null) {
                return;
            }
            for (int i = 0; i < events.size(); ++i) {
                DataEvent dataEvent = events.get(i);
                if ((dataEvent != null) && (dataEvent.status == 0)) {
                    dataEvent.status = 1;
                    notifyWriteWaiter(dataEvent);
                    break;
                }
            }
        }

        /**
         * Waits up to 3000 ms for the write callback. An event still at 0 afterwards is marked
         * failed (2), which makes the caller skip the ack wait.
         */
        public final void waitForWrite(int index) {
            Log.i("BLE_SERVICE_LOG", "onWriteWait" + index);
            DataEvent dataEvent = events.get(index);
            Object write_wait = dataEvent.writeLock;
            if (write_wait != null) {
                try {
                    synchronized (write_wait) {
                        if (dataEvent.status == 0) {
                            write_wait.wait(3000);
                        }
                        if (dataEvent.status == 0) {
                            dataEvent.status = 2;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Adds event 0, writes the start frame, and waits first for its write callback and then
         * for the device's start ack. It returns false only when the frame or characteristic is
         * missing or the write cannot be started; a write timeout still returns true.
         */
        public boolean sendStartCommand() {
            Log.i("BLE_SERVICE_LOG", "++++++++ Enter sendOTAStartCommond");
            DataEvent dataEvent = new DataEvent();
            dataEvent.type = 1;
            dataEvent.status = 0;
            dataEvent.data = buildStartCommand();
            boolean ret = true;
            if ((dataEvent.data != null) && (otaCharacteristic != null)) {
                dataEvent.writeLock = new Object();
                events.add(dataEvent);

                if (otaCharacteristic.setValue(dataEvent.data)) {
                    if (writeCharacteristic(otaCharacteristic)) {
                        if (dataEvent.status == 0) {
                            dataEvent.writeLock = new Object();
                            waitForWrite(0);
                        } else {
                            Log.i("BLE_SERVICE_LOG", "Already receive cmd write succeed msg");
                        }

                        if (dataEvent.status == 1) {
                            dataEvent.commandLock = new Object();
                            waitForCommand(0, false);
                        } else {
                            Log.i("BLE_SERVICE_LOG", "Already receive cmd event");
                        }
                    } else {
                        ret = false;
                        Log.i("BLE_SERVICE_LOG", "writeCharacteristic failed");
                    }
                } else {
                    ret = false;
                    Log.i("BLE_SERVICE_LOG", "mOTACharacteristic.setValue  failed");
                }
            } else {
                ret = false;
                Log.i("BLE_SERVICE_LOG", "data is null or mOTACharacteristic is null");
            }
            Log.i("BLE_SERVICE_LOG", "++++++++ Leave sendOTAStartCommond");
            return ret;
        }

        /**
         * Adds the data event as number index + 1, writes it, and waits for its write callback;
         * for ack packets it then also waits for the device ack. It returns false when no frame
         * was built or the write could not be started.
         */
        public boolean sendTransferPacket(int index) {
            DataEvent dataEvent = new DataEvent();
            dataEvent.type = 2; //data packet
            dataEvent.status = 0;

            if (index == packetCount - 1) {
                Log.i("BLE_SERVICE_LOG", "current is last packet");
            }

            dataEvent.data = buildTransferPacket(index);
            if ((dataEvent.data == null) || (otaCharacteristic == null)) {
                return false;
            }

            // With ackInterval 4, packets 3, 7, 11 and so on wait for an ack, and so does the last
            // packet whatever its index.
            boolean bCmd = ((ackInterval > 0) && (((index + 1) % ackInterval) == 0)) ? true : false;
            if (index == packetCount - 1) {
                bCmd = true;
            }

            events.add(dataEvent);

            if (otaCharacteristic == null) {
                return false;
            }

            if (otaCharacteristic.setValue(dataEvent.data)) {
                if (writeCharacteristic(otaCharacteristic)) {
                    if (dataEvent.status == 0) {
                        dataEvent.writeLock = new Object();
                        waitForWrite(index + 1);
                    } else {
                        Log.i("BLE_SERVICE_LOG", "Already receive cmd write succeed msg");
                    }
                    //ota写之后的返回
                    if (bCmd) {
                        if (dataEvent.status == 1) {
                            dataEvent.commandLock = new Object();
                            waitForCommand(index + 1, false);
                        } else {
                            Log.i("BLE_SERVICE_LOG", "Already receive cmd event");
                        }
                        return true;
                    } else {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Keeps currentIndex from going down; lower values are only logged.
         */
        public synchronized void setCurrentIndex(int idx) {
            Log.i("BLE_SERVICE_LOG", "setCurrentIndex cur:" + idx);
            if (idx >= currentIndex) {
                currentIndex = idx;
            } else {
                Log.i("BLE_SERVICE_LOG", "currentIndex error=" + Integer.toString(idx));
            }
        }

        /**
         * Called from the notification thread on each start ack.
         */
        public synchronized void configure(int mtuSize, int interval) {
            this.packetSize = mtuSize;
            this.ackInterval = interval;
        }

        @Override
        public void run() {
            // Loads the image from ble_control.bin in the app files directory; only a non-empty
            // file replaces otaData, and with no image loaded the thread aborts.
            String fileName = context.getFilesDir() + File.separator + "ble_control.bin";
            File file = new File(fileName);
            long len = file.length();
            if (len > 0) {
                try (RandomAccessFile raf = new RandomAccessFile(fileName, "r")) {
                    otaData = new byte[(int) len];
                    raf.read(otaData);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            if (otaData == null) {
                Log.i("BLE_SERVICE_LOG", "mOTAData is null");
                onAbort();
                return;
            }

            try {
                // Short pause before the first write.
                Thread.sleep(300);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Ends on cancel from disconnectGatt, on interrupt, on any failed send, or once
            // progress reaches 100.
            while (!cancelled && !isInterrupted()) {
                if (!startSent) {
                    //发送数据包结构  第一个字节是包类型 第二个字节是数据大小 后面四个字节是数据内容的大小 最后一个字节是校验位
                    if (sendStartCommand()) {
                        if (!cancelled) {
                            if ((ackInterval == 0) || (packetSize == 0)) {
                                onAbort();
                                break;
                            } else {
                                // packetCount is the image size divided by packetSize - 4, rounded
                                // up; buildTransferPacket shows a worked case.
                                if ((otaData.length % (packetSize - 4)) == 0) {
                                    packetCount = otaData.length / (packetSize - 4);
                                } else {
                                    //最后剩下不满一包的数据
                                    packetCount = (otaData.length / (packetSize - 4)) +
                                            1;
                                }

                                startSent = true;
                                notifyProgress(0);
                            }
                        } else {
                            break;
                        }
                    } else {
                        // 失败
                        onAbort();
                        break;
                    }
                } else {
                    if (nextIndex < packetCount) {
                        if (!sendTransferPacket(nextIndex)) {
                            // failed
                            Log.i("BLE_SERVICE_LOG", "sendOTATransferCommand error");
                            onAbort();
                            break;
                        }

                        if (cancelled) {
                            // abort mechanism
                            Log.i("BLE_SERVICE_LOG", "OTAThread is close");
                            break;
                        }

                        int sentIndex = nextIndex;
                        // currentIndex is set directly here, not through setCurrentIndex.
                        currentIndex = sentIndex;
                        nextIndex = sentIndex + 1;
                        if (nextIndex != packetCount) {
                            if (sentIndex == (nextIndex - 1)) {
                                Message message = new Message();
                                // Progress after each packet: with 5 packets, after the second one
                                // nextIndex is 2 and progress is 100 * 2 / 5 = 40.
                                progress = (100 * nextIndex) / packetCount;
                                notifyProgress(progress);
                            } else if (sentIndex < (nextIndex - 1)) {
                                nextIndex = sentIndex + 1;
                            } else if (sentIndex > (nextIndex - 1)) {
                                Log.i("BLE_SERVICE_LOG", "return index over send");
                            }
                        }

                        // After the last packet nextIndex equals packetCount, so progress becomes
                        // 100 and the loop ends below.
                        if (nextIndex >= packetCount) {
                            progress = (100 * nextIndex) / packetCount;
                        }
                    }

                    if (progress >= 100) {
                        notifyProgress(100);
                        break;
                    }
                }
            }

            Log.i("BLE_SERVICE_LOG", "OTAThread quit");
            // On leaving the loop, the events are cleared and the shared otaThread reference is
            // dropped.
            events.clear();
            otaThread = null;
        }
    }
}
