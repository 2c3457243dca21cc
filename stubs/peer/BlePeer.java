package peer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the two BLE devices the app talks to, the gimbal and its remote control (no
 * hardware here). It runs over Robolectric's Bluetooth shadows: it advertises its name, offers the
 * services the link code looks for, takes the app's writes, answers and sends notifications.
 * Connection changes and notifications reach the app later on the main looper, as a real stack
 * delivers them after the call that caused them.
 *
 * <p>Gimbal: service ffe0 (ffe2 notify, ffe1 write), ff80 (ff81 notify, ff82 write: the firmware
 * revision query) and ff10 (ff11: the BLE-module update, acked as F1/F2 frames). Remote: service
 * ff00 (ff01 notify, ff02 write). Application frames are {@code AA AA cmd len data cs}, len being the
 * number of data bytes less one (PacketBuilder's layout): the gimbal sends its state report once its
 * notifications are turned on, answers the state query and each setting with its state report, and
 * each firmware-part frame (0xA8-0xAD) with a part report.
 */
public class BlePeer implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final String BASE = "-0000-1000-8000-00805f9b34fb";

    public final BluetoothDevice device;
    public final String name;
    public final boolean remote;
    public final Handler main = new Handler(Looper.getMainLooper());
    public final List<BluetoothGattService> services = new ArrayList<>();
    /** Application frames the app wrote, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** The firmware image received through ff11. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public String revisionReply = "BR8051A01B_FW_REVISION_230414_A";
    public int packetsPerAck = 2;
    public int connections;
    public int imageLength;
    /** Set by the update's COMPLETE frame (F3 01 00 F4). */
    public boolean updateCompleted;
    /**
     * State report data: kind, levels 1-4, part ids, flags, follow, channel, go, fpv, zoom speed,
     * zoom mode, offset, gain, smoothing.
     */
    public final byte[] state = {1, 13, 2, 3, 10, 'Q', 'U', 1, 0, 0, 0, 0, 1, 0, 0, 0, 0};
    public BluetoothGatt gatt;
    public BluetoothGattCallback app;

    public BlePeer(String address, String name, boolean remote) {
        this.name = name;
        this.remote = remote;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this);
        if (remote) {
            services.add(service("ff00", notifying("ff01"), writable("ff02")));
        } else {
            services.add(service("ffe0", notifying("ffe2"), writable("ffe1")));
            services.add(service("ff80", notifying("ff81"), writable("ff82")));
            BluetoothGattCharacteristic ota = notifying("ff11");
            ota.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            services.add(service("ff10", ota));
        }
    }

    public static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + BASE);
    }

    public static BluetoothGattService service(String id, BluetoothGattCharacteristic... chars) {
        BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chars) {
            s.addCharacteristic(c);
        }
        return s;
    }

    public static BluetoothGattCharacteristic notifying(String id) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    public static BluetoothGattCharacteristic writable(String id) {
        return new BluetoothGattCharacteristic(uuid(id),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    public BluetoothGattCharacteristic find(String id) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid(id));
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /** Leaves a characteristic out of what the peer offers. */
    public void remove(String id) {
        for (BluetoothGattService s : services) {
            s.getCharacteristics().remove(s.getCharacteristic(uuid(id)));
        }
    }

    /** Puts the peer's advertisement (its name) into the scanner's results. */
    public void advertise() {
        byte[] n = name.getBytes();
        byte[] adv = new byte[n.length + 2];
        adv[0] = (byte) (n.length + 1);
        adv[1] = 0x09;
        System.arraycopy(n, 0, adv, 2, n.length);
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0));
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        gatt = newGatt;
        connections++;
        final ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Proxy());
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    /** The link drops with the given GATT status (133 is the stack's generic error). */
    public void drop(final int status) {
        final BluetoothGatt g = gatt;
        main.post(new Runnable() {
            @Override
            public void run() {
                app.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    public void notify(String id, final byte[] value) {
        final BluetoothGattCharacteristic c = find(id);
        final BluetoothGatt g = gatt;
        main.post(new Runnable() {
            @Override
            public void run() {
                c.setValue(value);
                app.onCharacteristicChanged(g, c);
            }
        });
    }

    /** Sends an application frame on the notify characteristic (ffe2, or ff01 on the remote). */
    public void send(int cmd, byte... data) {
        notify(remote ? "ff01" : "ffe2", frame(cmd, data));
    }

    public static byte[] frame(int cmd, byte... data) {
        byte[] f = new byte[Math.max(data.length, 1) + 5];
        f[0] = (byte) 0xAA;
        f[1] = (byte) 0xAA;
        f[2] = (byte) cmd;
        f[3] = (byte) (f.length - 6);
        System.arraycopy(data, 0, f, 4, data.length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xff;
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    public void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        String id = c.getUuid().toString().substring(4, 8);
        if (id.equals("ff82")) {
            notify("ff81", revisionReply.getBytes());
        } else if (id.equals("ff11")) {
            onUpdateFrame(value);
        } else if (value.length >= 5) {
            received.add(value);
            onFrame(value);
        }
    }

    public void onFrame(byte[] f) {
        int cmd = f[2] & 0xff;
        if (cmd >= 0x81 && cmd <= 0x88) {
            if (cmd == 0x81) {
                state[14] = f[4];
                state[7] = (byte) (f[5] == 1 ? state[7] | 8 : state[7] & ~8);
            } else if (cmd == 0x82) {
                state[15] = f[4];
            } else if (cmd == 0x83) {
                state[8] = f[4];
            } else if (cmd == 0x84) {
                state[9] = f[4];
            } else if (cmd == 0x85) {
                state[10] = f[4];
                state[13] = f[4];
            } else if (cmd == 0x86) {
                state[16] = f[4];
            } else if (cmd == 0x87) {
                int bit = f[4] == 1 ? 2 : 4;
                state[7] = (byte) (f[5] == 1 ? state[7] | bit : state[7] & ~bit);
            } else {
                state[11] = (byte) (f[4] & 3);
            }
            send(0x91, state);
        } else if (cmd == 0x91) {
            send(0x91, state);
        } else if (cmd >= 0xA8 && cmd <= 0xAD && f[3] == 0) {
            send(cmd, (byte) 0, (byte) 0, f[4], (byte) 0, (byte) (f[4] == 0 ? '0' : '2'));
        }
    }

    /** BLE-module update: START F1 01 len cs, DATA F2 idx payload cs, COMPLETE F3; acks FC F1 / FC F2. */
    public void onUpdateFrame(byte[] f) {
        if (f[0] == (byte) 0xF1) {
            imageLength = (f[2] & 0xff) | (f[3] & 0xff) << 8 | (f[4] & 0xff) << 16 | (f[5] & 0xff) << 24;
            image.reset();
            notify("ff11", new byte[]{(byte) 0xFC, (byte) 0xF1, 0, 0, (byte) packetsPerAck});
        } else if (f[0] == (byte) 0xF2) {
            int index = (f[1] & 0xff) | (f[2] & 0xff) << 8;
            image.write(f, 3, f.length - 4);
            if ((index + 1) % packetsPerAck == 0 || image.size() >= imageLength) {
                notify("ff11", new byte[]{(byte) 0xFC, (byte) 0xF2, 0, f[1], f[2]});
            }
        } else if (f[0] == (byte) 0xF3) {
            updateCompleted = true;
        }
    }

    /**
     * Sits between the shadow GATT and the app's callback: it sees each write, and hands
     * connection changes and discoveries on later, from the main looper.
     */
    public class Proxy extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The app learns the write went out before the peer answers it, as over the air.
            byte[] value = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            onWrite(c, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            if (d.getCharacteristic().getUuid().equals(uuid("ffe2"))) {
                send(0x91, state);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
