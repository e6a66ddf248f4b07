/*
 * Stand-in for a beacon. A beacon is a device and is not rebuilt here: this class plays one under
 * Robolectric. It advertises its registers to every active scan, and is the GATT side of each
 * connection made to its device, answering the SDK's write and read packages like the beacon.
 */
package com.jaldalia.blesdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StubBeacon {
    public static final int UUID_ID = 1, MAJOR_ID = 2, MINOR_ID = 3, TXP_ID = 4;
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID LINK_LOSS = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    private static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    /**
     * The phone's Bluetooth stack thread: GATT callbacks arrive on it, one connection interval
     * after the call that caused them.
     */
    private static final ScheduledExecutorService STACK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stub-bluetooth-stack");
        thread.setDaemon(true);
        return thread;
    });

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final int state;
    /** Register id to value bytes, as the write packages name them. */
    private final Map<Integer, byte[]> registers = new ConcurrentHashMap<>();
    private final Set<Link> subscribers = ConcurrentHashMap.newKeySet();
    private volatile int linkLossLevel = -1;
    private volatile boolean connectable = true;

    public StubBeacon(String address, byte[] uuid, int major, int minor, int txPower, int state) {
        this.device = adapter.getRemoteDevice(address);
        this.state = state;
        registers.put(UUID_ID, uuid.clone());
        registers.put(MAJOR_ID, new byte[]{(byte) (major >> 8), (byte) major});
        registers.put(MINOR_ID, new byte[]{(byte) (minor >> 8), (byte) minor});
        registers.put(TXP_ID, new byte[]{(byte) txPower});
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public byte[] getRegister(int id) {
        return registers.get(id);
    }

    public int getLinkLossLevel() {
        return linkLossLevel;
    }

    /** A beacon that is not connectable (out of reach, or taken by another phone) fails each connect. */
    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    /** Flags, then the manufacturer-specific beacon structure; from state 2 on the major is masked. */
    private byte[] advertisingRecord() {
        byte[] major = registers.get(MAJOR_ID).clone();
        byte[] minor = registers.get(MINOR_ID);
        byte txPower = registers.get(TXP_ID)[0];
        if (state >= 2) {
            major[0] ^= minor[1];
            major[1] ^= txPower;
        }
        return ByteBuffer.allocate(31).put(new byte[]{2, 1, 6, 27, (byte) 0xff, 0x59, 0x00, 0x02, 0x15})
                .put(registers.get(UUID_ID)).put(major).put(minor).put(txPower).put((byte) state).array();
    }

    /** Hands one advertisement, received with this rssi, to every active scan. */
    public void advertise(int rssi) {
        byte[] record = advertisingRecord();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                    SystemClock.elapsedRealtimeNanos());
            // Every registered scan callback gets each advertisement as CALLBACK_TYPE_ALL_MATCHES,
            // whatever its ScanFilters and ScanSettings, while a real scanner delivers only the
            // results that match the scan's filters.
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        // Legacy LE scan callbacks also get every record, even one started with service UUIDs,
        // which real Android would filter on.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** A new connection gets the beacon's services and connects. */
    private void connect(BluetoothGatt gatt) {
        Link link = new Link(gatt, shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(link);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        BluetoothGattService linkLoss = new BluetoothGattService(LINK_LOSS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        linkLoss.addCharacteristic(new BluetoothGattCharacteristic(ALERT_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).addDiscoverableService(linkLoss);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        if (connectable) {
            gatt.connect();
        } else {
            link.later(() -> link.app.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                    BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /**
     * Packages [0xEA, id, op, len, value...]: op 1 keeps the value, op 2 notifies the register. The
     * write of anything else is refused.
     */
    private void received(UUID characteristic, byte[] value) {
        if (ALERT_LEVEL.equals(characteristic)) {
            linkLossLevel = value[0];
        } else if (WRITE.equals(characteristic) && value.length >= 4 && value[0] == (byte) 0xea) {
            int id = value[1];
            if (value[2] == 0x01) {
                registers.put(id, Arrays.copyOfRange(value, 4, 4 + (value[3] & 0xff)));
            } else if (value[2] == 0x02) {
                byte[] register = registers.getOrDefault(id, new byte[0]);
                byte[] answer = ByteBuffer.allocate(4 + register.length)
                        .put(new byte[]{(byte) 0xea, (byte) id, 0x02, (byte) register.length}).put(register).array();
                for (Link link : subscribers) {
                    link.later(() -> {
                        BluetoothGattCharacteristic notify = link.gatt.getService(SERVICE).getCharacteristic(NOTIFY);
                        notify.setValue(answer);
                        link.app.onCharacteristicChanged(link.gatt, notify);
                    });
                }
            }
        }
    }

    /** One connection: sees what the phone sends, and hands the app's callbacks on later. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void later(Runnable callback) {
            // Each callback of every beacon waits a fixed 20 ms on this single shared thread,
            // while real Android delivers GATT callbacks on binder threads with no fixed delay.
            STACK.schedule(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            }, 20, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribers.add(this);
            } else {
                subscribers.remove(this);
            }
            later(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            boolean refused = WRITE.equals(characteristic.getUuid()) && (value.length < 4 || value[0] != (byte) 0xea);
            later(() -> app.onCharacteristicWrite(g, characteristic, refused ? BluetoothGatt.GATT_FAILURE : status));
            received(characteristic.getUuid(), value);
        }
    }
}
