/*
 * Runs the SDK's GATT jobs under Robolectric against StubBeacon devices and checks what reaches
 * the beacon and the callbacks. Each test first finds its beacon through the BeaconScanHandler
 * started in setUp, then runs a job and polls with await, because the stub answers on its own
 * thread after a delay. Both callback objects feed shared synchronized lists: payload copies and
 * connections on success, error codes on failure. noErrors runs after every test and requires the
 * error list to be empty, so a test that expects errors must clear the list itself.
 */
package com.jaldalia.blesdk.hwebeacon;

import static com.jaldalia.blesdk.client.BeaconScanHandlerTest.BEACON_UUID;
import static com.jaldalia.blesdk.client.BeaconScanHandlerTest.await;
import static com.jaldalia.blesdk.client.BeaconScanHandlerTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.jaldalia.blesdk.client.BeaconScanHandler;
import com.jaldalia.blesdk.client.BeaconScanHandlerTest.Recorder;
import com.jaldalia.blesdk.client.base.GattReader;
import com.jaldalia.blesdk.client.base.GattReaderCallback;
import com.jaldalia.blesdk.client.base.GattWriterCallback;
import com.jaldalia.blesdk.element.Identifier;
import com.jaldalia.blesdk.pack.BatteryPowerReadPackage;
import com.jaldalia.blesdk.pack.HwePackage;
import com.jaldalia.blesdk.pack.IntervalWritePackage;
import com.jaldalia.blesdk.pack.MajorReadPackage;
import com.jaldalia.blesdk.pack.MajorWritePackage;
import com.jaldalia.blesdk.pack.MinorWritePackage;
import com.jaldalia.blesdk.pack.SendPowerWritePackage;
import com.jaldalia.blesdk.pack.TxpWritePackage;
import com.jaldalia.blesdk.pack.UUIDReadPackage;
import com.jaldalia.blesdk.stubs.StubBeacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GattJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder scanned = new Recorder(null);
    /**
     * Both callback objects share this list, so an index counts every payload of the test in
     * arrival order across all jobs.
     */
    private final List<byte[]> data = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<Integer> counts = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<BluetoothGatt> gatts = Collections.synchronizedList(new ArrayList<BluetoothGatt>());
    private final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());

    private final GattWriterCallback writes = new GattWriterCallback() {
        @Override
        public void onGattWriteSuccess(byte[] bytes, int count) {
            data.add(bytes.clone());
            // For a three-package queue the test expects 1, 2 and 3 here, one per write.
            counts.add(count);
        }

        @Override
        public void onGattWriteError(int errorCode) {
            errors.add(errorCode);
        }
    };

    private final GattReaderCallback reads = new GattReaderCallback() {
        @Override
        public void onGattReaderSuccess(byte[] bytes, BluetoothGatt gatt) {
            data.add(bytes.clone());
            gatts.add(gatt);
        }

        @Override
        public void onGattReadError(int errorCode, BluetoothGatt gatt) {
            errors.add(errorCode);
        }
    };

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BeaconScanHandler handler = new BeaconScanHandler(context);
        handler.registerBeaconObserver(scanned);
        handler.startWorkLoop();
        idle();
    }

    @After
    public void noErrors() {
        assertEquals(Collections.emptyList(), errors);
    }

    /** The beacon as a scan finds it. */
    private HweBeacon scan(StubBeacon stub) throws Exception {
        // Reading the size first makes the result the first update after this advertisement: the
        // second scan in writerAllWritesQueueToBeacons finds seen = 1 and returns updates.get(1).
        int seen = scanned.updates.size();
        stub.advertise(-60);
        await(() -> scanned.updates.size() > seen);
        return scanned.updates.get(seen);
    }

    /**
     * Builds the expected notification for a register: 0xEA, id, 0x02, length, then the value, so
     * answer(2, {1, 2}) gives {0xEA, 2, 2, 2, 1, 2}. Arrays.copyOf pads the array with zeros until
     * the value is copied in.
     */
    private static byte[] answer(int id, byte[] value) {
        byte[] answer = Arrays.copyOf(new byte[]{(byte) 0xea, (byte) id, 0x02, (byte) value.length}, 4 + value.length);
        System.arraycopy(value, 0, answer, 4, value.length);
        return answer;
    }

    @Test
    public void writerConfiguresBeaconThenCloses() throws Exception {
        // State 0 leaves the major unmasked in the advertisement, so the rescan at the end shows
        // the written values as they are.
        StubBeacon stub = new StubBeacon("00:00:00:00:00:01", BEACON_UUID, 1, 10, -59, 0);
        HweBeacon beacon = scan(stub);
        // 4660 and 22136 are 0x1234 and 0x5678, which is why the registers are checked as {0x12,
        // 0x34} and {0x56, 0x78}.
        Queue<HwePackage> queue = new LinkedList<HwePackage>(Arrays.asList(new MajorWritePackage("4660"),
                new MinorWritePackage("22136"), new IntervalWritePackage("10")));

        new HweBeaconWriter(context, beacon, writes, queue).run();
        // The checks wait until the first connection to the device is closed, rather than relying
        // on run() having finished the job.
        BluetoothGatt gatt = shadowOf(stub.getDevice()).getBluetoothGatts().get(0);
        await(() -> shadowOf(gatt).isClosed());

        assertEquals(Arrays.asList(1, 2, 3), counts);
        assertArrayEquals(new byte[]{0x12, 0x34}, stub.getRegister(StubBeacon.MAJOR_ID));
        assertArrayEquals(new byte[]{0x56, 0x78}, stub.getRegister(StubBeacon.MINOR_ID));
        // The interval value 10 goes to register 6, which the stub's advertisement does not carry,
        // so only the register shows it.
        assertArrayEquals(new byte[]{10}, stub.getRegister(6));
        HweBeacon rescanned = scan(stub);
        assertEquals(Identifier.fromInt(0x1234), rescanned.getMajor());
        assertEquals(Identifier.fromInt(0x5678), rescanned.getMinor());
    }

    @Test
    public void readByNotifyGivesBeaconValue() throws Exception {
        StubBeacon stub = new StubBeacon("00:00:00:00:00:01", BEACON_UUID, 0x0102, 10, -59, 0);
        HweBeacon beacon = scan(stub);

        new HweBeaconReadbyNotify(context, beacon, reads, new MajorReadPackage()).run();
        await(() -> data.size() == 1);
        // Major 0x0102 comes back as the value bytes 1, 2, after 0xEA, id 2, read op 2 and length
        // 2.
        assertArrayEquals(new byte[]{(byte) 0xea, 0x02, 0x02, 0x02, 0x01, 0x02}, data.get(0));

        // The expected totals of 1, 3 and 6 mean each read also reaches the connections of earlier
        // reads, because the stub notifies every subscribed connection. All entries of a round
        // hold the same answer, so the newest index is checked.
        new HweBeaconReadbyNotify(context, beacon, reads, new UUIDReadPackage()).run();
        await(() -> data.size() == 3);
        assertArrayEquals(answer(1, BEACON_UUID), data.get(2));

        new HweBeaconReadbyNotify(context, beacon, reads, new BatteryPowerReadPackage()).run();
        await(() -> data.size() == 6);
        // The stub never sets register 5, so its answer has length 0 and no value bytes.
        assertArrayEquals(answer(5, new byte[0]), data.get(5));
    }

    @Test
    public void writerAllWritesQueueToBeacons() throws Exception {
        StubBeacon a = new StubBeacon("00:00:00:00:00:01", BEACON_UUID, 1, 10, -59, 0);
        StubBeacon b = new StubBeacon("00:00:00:00:00:02", BEACON_UUID, 2, 20, -59, 0);
        List<HweBeacon> beacons = Arrays.asList(scan(a), scan(b));
        Queue<HwePackage> queue = new LinkedList<HwePackage>(Arrays.asList(new TxpWritePackage("200"),
                new TxpWritePackage("100")));

        new HweBeaconWriterAll(context, writes, queue, beacons).run();
        // Two successes are awaited for two packages over two beacons, and either beacon may hold
        // the last value, so the test does not fix which beacon got which write.
        await(() -> counts.size() == 2);

        assertTrue(queue.isEmpty());
        // Index 4 is the value byte, after 0xEA, id, op and length; (byte) 200 is 0xC8, the signed
        // byte -56.
        byte last = data.get(1)[4];
        assertTrue(a.getRegister(StubBeacon.TXP_ID)[0] == last || b.getRegister(StubBeacon.TXP_ID)[0] == last);
        assertEquals(Arrays.asList((byte) 200, (byte) 100), Arrays.asList(data.get(0)[4], data.get(1)[4]));
        for (StubBeacon stub : Arrays.asList(a, b)) {
            BluetoothGatt gatt = shadowOf(stub.getDevice()).getBluetoothGatts().get(0);
            await(() -> shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void writerAllGoesOnAfterRefusedWrite() throws Exception {
        StubBeacon stub = new StubBeacon("00:00:00:00:00:01", BEACON_UUID, 1, 10, -59, 0);
        HwePackage unknown = new HwePackage() {
            @Override
            public void Create(String string) {
            }

            @Override
            public byte[] Parse() {
                // This single byte lacks the 0xEA start and the four header bytes, so the stub
                // refuses the write.
                return new byte[]{0x00};
            }
        };
        Queue<HwePackage> queue = new LinkedList<HwePackage>(Arrays.asList(unknown, new TxpWritePackage("200")));

        new HweBeaconWriterAll(context, writes, queue, Arrays.asList(scan(stub))).run();
        // Only one success is expected, for the TXP write, and noErrors then requires that no
        // error callback came for the refused write by the time the test ends.
        await(() -> counts.size() == 1);
        assertEquals((byte) 200, stub.getRegister(StubBeacon.TXP_ID)[0]);
    }

    @Test
    public void failedConnectionsReachCallbacksAndClose() throws Exception {
        StubBeacon stub = new StubBeacon("00:00:00:00:00:01", BEACON_UUID, 1, 10, -59, 0);
        HweBeacon beacon = scan(stub);
        // This is set after the scan, so the beacon is still found but every connect attempt
        // fails.
        stub.setConnectable(false);

        new HweBeaconWriter(context, beacon, writes, new LinkedList<HwePackage>()).run();
        new HweBeaconReadbyNotify(context, beacon, reads, new MajorReadPackage()).run();
        new GattReader(context, beacon, reads) {
            @Override
            protected void read(BluetoothGatt gatt) {
            }
        }.run();
        await(() -> errors.size() == 3);

        // The stub reports the failure as GATT_FAILURE, 257, so the 1 each job passes on is its
        // own error code, not the raw GATT status.
        assertEquals(Arrays.asList(1, 1, 1), errors);
        for (BluetoothGatt gatt : shadowOf(stub.getDevice()).getBluetoothGatts()) {
            await(() -> shadowOf(gatt).isClosed());
        }
        errors.clear();
    }

    @Test
    public void linkLossAlertOnAndOff() throws Exception {
        StubBeacon stub = new StubBeacon("00:00:00:00:00:01", BEACON_UUID, 1, 10, -59, 0);
        HweBeacon beacon = scan(stub);

        new HweLinkLossWriter(context, beacon, writes, true).run();
        // The stub starts at -1, so level 2 shows this write reached the alert level
        // characteristic.
        await(() -> stub.getLinkLossLevel() == 2);

        new HweLinkLossWriter(context, beacon, writes, false).run();
        await(() -> stub.getLinkLossLevel() == 0);
        BluetoothGatt off = shadowOf(stub.getDevice()).getBluetoothGatts().get(1);
        // The time is taken once the off value is seen, so the gap asserted below is a lower bound
        // on how long the job keeps the connection open after its write.
        long written = System.currentTimeMillis();
        assertFalse(shadowOf(off).isClosed());
        await(() -> shadowOf(off).isClosed());
        assertTrue(System.currentTimeMillis() - written > 4000);
    }

    @Test
    public void gattReaderGetsNotificationsOfSubscribedConnection() throws Exception {
        StubBeacon stub = new StubBeacon("00:00:00:00:00:01", BEACON_UUID, 0x0102, 10, -59, 0);
        GattReader reader = new GattReader(context, scan(stub), reads) {
            @Override
            protected void read(BluetoothGatt gatt) {
                BluetoothGattCharacteristic write = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
                        .getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
                write.setValue(new MajorReadPackage().Parse());
                gatt.writeCharacteristic(write);
            }
        };

        reader.run();
        // The answer arriving shows the reader subscribed before read() ran, because the stub
        // notifies only the connections that are subscribed when the write arrives.
        await(() -> data.size() == 1);

        assertArrayEquals(answer(2, new byte[]{1, 2}), data.get(0));
        assertSame(shadowOf(stub.getDevice()).getBluetoothGatts().get(0), gatts.get(0));
    }

    @Test
    public void writePackagesCheckTheirValues() throws Exception {
        String[][] refused = {{"interval", "0"}, {"interval", "103"}, {"sendpower", "8"}, {"txp", "256"}};
        for (String[] value : refused) {
            try {
                if (value[0].equals("interval")) {
                    new IntervalWritePackage(value[1]);
                } else if (value[0].equals("sendpower")) {
                    new SendPowerWritePackage(value[1]);
                } else {
                    new TxpWritePackage(value[1]);
                }
                // fail throws AssertionError, which is an Error and not an Exception, so the catch
                // below does not swallow it.
                fail(value[0] + " " + value[1] + " accepted");
            } catch (Exception expected) {
            }
        }
        // This shows the write layout: 0xEA, id 4, op 1 to keep the value, length 1, then 200 as
        // 0xC8.
        assertArrayEquals(new byte[]{(byte) 0xea, 0x04, 0x01, 0x01, (byte) 0xc8}, new TxpWritePackage("200").Parse());
    }
}
