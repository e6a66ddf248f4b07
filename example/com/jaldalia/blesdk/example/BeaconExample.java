/*
 * Runs the library end to end under Robolectric: it scans for beacons of one uuid, writes a new
 * major to the first one reported, and reads it back over GATT, printing each step. Scan results
 * pass from the observer's callbacks to the test thread through a bounded queue. Each GATT step is
 * waited for with its own latch, so the steps run strictly in order: scan, write, read, stop.
 * Every wait is capped at five seconds, so a missing callback delays the run but never hangs it.
 */
package com.jaldalia.blesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.jaldalia.blesdk.client.BeaconFilter;
import com.jaldalia.blesdk.client.BeaconObserver;
import com.jaldalia.blesdk.client.BeaconScanHandler;
import com.jaldalia.blesdk.client.base.GattReaderCallback;
import com.jaldalia.blesdk.client.base.GattWriterCallback;
import com.jaldalia.blesdk.element.Identifier;
import com.jaldalia.blesdk.hwebeacon.HweBeacon;
import com.jaldalia.blesdk.hwebeacon.HweBeaconReadbyNotify;
import com.jaldalia.blesdk.hwebeacon.HweBeaconWriter;
import com.jaldalia.blesdk.pack.HwePackage;
import com.jaldalia.blesdk.pack.MajorReadPackage;
import com.jaldalia.blesdk.pack.MajorWritePackage;
import com.jaldalia.blesdk.stubs.StubBeacon;
import com.jaldalia.blesdk.utils.BeaconUtil;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, run under Robolectric with two stand-in beacons of stubs/:
 * scan them, write a new major to one and read it back. Run it with mvn -q -Pexample test.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconExample {
    /**
     * Both beacons advertise these sixteen bytes as their uuid, and the filter matches on them;
     * they are always taken whole with fromBytes(UUID, 0, 16).
     */
    private static final byte[] UUID = {(byte) 0xfd, (byte) 0xa5, 0x06, (byte) 0x93, (byte) 0xa4,
            (byte) 0xe2, 0x4f, (byte) 0xb1, (byte) 0xaf, (byte) 0xcf, (byte) 0xc6, (byte) 0xeb,
            0x07, 0x64, 0x78, 0x25};

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first, so the scan and the GATT steps below run with both permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StubBeacon plain = new StubBeacon("00:00:00:00:00:01", UUID, 100, 1, -59, 0);
        // Both advertise the same uuid, so both pass the filter below; they differ in address,
        // major, minor and last argument.
        StubBeacon masked = new StubBeacon("00:00:00:00:00:02", UUID, 200, 0x0234, -59, 2);

        // Capacity two, one slot per beacon; add throws IllegalStateException if a third region-in
        // arrives before the polls have taken the first two.
        final BlockingQueue<HweBeacon> arrived = new ArrayBlockingQueue<HweBeacon>(2);
        // Only the uuid is set, so a beacon with this uuid passes whatever its address, major or
        // minor.
        BeaconFilter filter = new BeaconFilter.Builder().setUuid(Identifier.fromBytes(UUID, 0, 16)).build();
        BeaconScanHandler handler = new BeaconScanHandler(app);
        handler.registerBeaconObserver(new BeaconObserver(1, filter) {
            @Override
            public void onBeaconRegionIn(int tag, HweBeacon beacon) {
                // decryptMajor gives the major as decimal text; for major bytes 0x1234 at state 0
                // that is "4660".
                System.out.printf("in:  %s uuid %s major %s minor %s real major %s distance %.2f m%n",
                        beacon.getBluetoothAddress(), beacon.getUuid(), beacon.getMajor(), beacon.getMinor(),
                        BeaconUtil.decryptMajor(beacon), beacon.getDistance());
                arrived.add(beacon);
            }

            @Override
            public void onBeaconRegionOut(int tag, HweBeacon beacon) {
                System.out.println("out: " + beacon.getBluetoothAddress());
            }

            // Updates come with every sighting, the first included; this run ignores them.
            @Override
            public void onBeaconUpdate(int tag, HweBeacon beacon) {
            }
        });
        handler.startWorkLoop();
        // Idling the main looper runs what startWorkLoop queued there, so the scan is live before
        // the beacons advertise.
        shadowOf(Looper.getMainLooper()).idle();
        plain.advertise(-65);
        masked.advertise(-70);
        // poll returns null after five seconds with no arrival; first is whichever beacon was
        // reported first, and the second poll only waits for the other one so that both get
        // printed.
        HweBeacon first = arrived.poll(5, TimeUnit.SECONDS);
        arrived.poll(5, TimeUnit.SECONDS);

        final CountDownLatch done = new CountDownLatch(1);
        Queue<HwePackage> queue = new LinkedList<HwePackage>();
        // The new major goes as decimal text: 4660 is 0x1234.
        queue.add(new MajorWritePackage("4660"));
        // run() is called directly, on this thread; success counts the latch down, while an error
        // leaves it uncounted so the await below simply times out.
        new HweBeaconWriter(app, first, new GattWriterCallback() {
            @Override
            public void onGattWriteSuccess(byte[] data, int count) {
                System.out.println("written to " + first.getBluetoothAddress() + ": " + Identifier.byteArrayToString(data));
                done.countDown();
            }

            @Override
            public void onGattWriteError(int errorCode) {
                System.out.println("write error " + errorCode);
            }
        }, queue).run();
        // The result of await is ignored, so the read follows either after success or after five
        // seconds.
        done.await(5, TimeUnit.SECONDS);

        final CountDownLatch read = new CountDownLatch(1);
        new HweBeaconReadbyNotify(app, first, new GattReaderCallback() {
            @Override
            public void onGattReaderSuccess(byte[] data, BluetoothGatt gatt) {
                // The raw bytes print as hex, so {0x12, 0x34} shows as "1234".
                System.out.println("read back: " + Identifier.byteArrayToString(data));
                read.countDown();
            }

            @Override
            public void onGattReadError(int errorCode, BluetoothGatt gatt) {
                System.out.println("read error " + errorCode);
            }
        }, new MajorReadPackage()).run();
        read.await(5, TimeUnit.SECONDS);

        handler.stopWorkLoop();
        // As with the start, the stop queued on the main looper only completes when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("scan stopped");
    }
}
