/*
 * Drives BeaconScanHandler against beacons advertised into Robolectric's Bluetooth shadows and
 * checks what observers are told: region-in once per beacon, an update on every sighting,
 * region-out after 15 s unseen, the scan-mode table, the pre-API-21 path and per-observer
 * filtering. Callbacks come from a thread other than the test's, so results go into synchronized
 * lists that are checked with await. Tasks the handler posts to the main looper, such as start,
 * restart and the dead check, run only when the test idles that looper. The helpers are public and
 * static so other tests reuse them.
 */
package com.jaldalia.blesdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.jaldalia.blesdk.element.Identifier;
import com.jaldalia.blesdk.hwebeacon.HweBeacon;
import com.jaldalia.blesdk.stubs.StubBeacon;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeaconScanHandlerTest {
    public static final byte[] BEACON_UUID = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
            0x00, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};
    private Context context;

    /** Records what an observer is told. */
    public static class Recorder extends BeaconObserver {
        /**
         * Synchronized because callbacks add from another thread while the test thread reads the
         * sizes in await.
         */
        public final List<HweBeacon> in = Collections.synchronizedList(new ArrayList<HweBeacon>());
        public final List<HweBeacon> out = Collections.synchronizedList(new ArrayList<HweBeacon>());
        public final List<HweBeacon> updates = Collections.synchronizedList(new ArrayList<HweBeacon>());

        public Recorder(BeaconFilter filter) {
            // Every Recorder uses tag 1; a null filter lets every beacon through.
            super(1, filter);
        }

        @Override
        public void onBeaconRegionIn(int tag, HweBeacon beacon) {
            in.add(beacon);
        }

        @Override
        public void onBeaconRegionOut(int tag, HweBeacon beacon) {
            out.add(beacon);
        }

        @Override
        public void onBeaconUpdate(int tag, HweBeacon beacon) {
            updates.add(beacon);
        }
    }

    /** Waits up to ten seconds for a condition that another thread makes true. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is in wall-clock time, so idling the looper does not shorten it; the check
        // at the top of each loop turns a timeout into a failed assertion.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // 20 ms between checks, giving the other thread time to move on.
            Thread.sleep(20);
        }
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    private BeaconScanHandler start(BeaconObserver... observers) {
        BeaconScanHandler handler = new BeaconScanHandler(context);
        for (BeaconObserver observer : observers) {
            handler.registerBeaconObserver(observer);
        }
        // Observers are registered before the loop starts; idle then runs the start it queued, so
        // the scan is active on return.
        handler.startWorkLoop();
        idle();
        return handler;
    }

    @Test
    public void scansBeaconsToObservers() throws Exception {
        Recorder observer = new Recorder(null);
        start(observer);
        StubBeacon a = new StubBeacon("00:00:00:00:00:01", BEACON_UUID, 1, 10, -59, 0);
        StubBeacon b = new StubBeacon("00:00:00:00:00:02", BEACON_UUID, 2, 20, -59, 0);

        a.advertise(-60);
        b.advertise(-70);
        // A second sighting of a counts as an update but not as a new region-in, so three
        // advertisements give three updates and two ins.
        a.advertise(-62);
        await(() -> observer.updates.size() == 3);

        assertEquals(2, observer.in.size());
        // Both views of the beacons currently seen hold exactly the two that entered.
        assertEquals(new HashSet<>(observer.in), new HashSet<>(observer.getRealTimeRegionBeacons()));
        assertEquals(new HashSet<>(observer.in), observer.getRealTimeBeaconSet());
        HashSet<String> addresses = new HashSet<>();
        for (HweBeacon beacon : observer.getRealTimeRegionBeacons()) {
            addresses.add(beacon.getBluetoothAddress());
        }
        // The addresses show the two are distinct beacons, not one beacon reported twice.
        assertEquals(new HashSet<>(Arrays.asList("00:00:00:00:00:01", "00:00:00:00:00:02")), addresses);
    }

    @Test
    public void scansWithLeScanCallbackBelowApi21() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to 19 sends the handler down the LeScanCallback path instead of
        // BluetoothLeScanner; the field is static, so finally puts the real value back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            Recorder observer = new Recorder(null);
            start(observer);
            StubBeacon a = new StubBeacon("00:00:00:00:00:01", BEACON_UUID, 1, 10, -59, 0);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

            a.advertise(-60);
            await(() -> observer.in.size() == 1);
            // scan time and interval are both 20 s: the scan is stopped and started again
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            a.advertise(-61);
            // The restart neither registers a second callback nor forgets the beacon, so the next
            // sighting is an update and not another region-in.
            await(() -> observer.updates.size() == 2);
            assertEquals(1, observer.in.size());
            assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void scanModeSetsScanSettingsAndDeadCheckPeriod() {
        // Each row holds the handler mode, the ScanSettings mode it must request, and the seconds
        // until the next scheduled main-looper task: 15 for low power, 10 for balanced, 5 for low
        // latency.
        int[][] modes = {{BeaconScanHandler.SCAN_MODE_LOW_POWER, ScanSettings.SCAN_MODE_LOW_POWER, 15},
                {BeaconScanHandler.SCAN_MODE_BALANCED, ScanSettings.SCAN_MODE_BALANCED, 10},
                {BeaconScanHandler.SCAN_MODE_LOW_LATENCY, ScanSettings.SCAN_MODE_LOW_LATENCY, 5}};
        for (int[] mode : modes) {
            BeaconScanHandler handler = new BeaconScanHandler(context);
            handler.registerBeaconObserver(new Recorder(null));
            handler.startWorkLoop(mode[0]);
            idle();

            List<org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams> scans =
                    shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
            // The newest active scan belongs to this pass's handler, because each earlier handler
            // is stopped at the end of its pass.
            assertEquals(mode[1], scans.get(scans.size() - 1).scanSettings().getScanMode());
            // For balanced, the next task falls due 10 000 ms after the current uptime.
            assertEquals(SystemClock.uptimeMillis() + mode[2] * 1000,
                    shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
            // Stopped before the next row so scans and scheduled tasks from different passes don't
            // mix.
            handler.stopWorkLoop();
            idle();
        }
    }

    @Test
    public void beaconUnseenFor15sGoesOut() throws Exception {
        Recorder observer = new Recorder(null);
        start(observer);
        StubBeacon lost = new StubBeacon("00:00:00:00:00:01", BEACON_UUID, 1, 10, -59, 0);
        StubBeacon kept = new StubBeacon("00:00:00:00:00:02", BEACON_UUID, 2, 20, -59, 0);
        lost.advertise(-60);
        await(() -> observer.in.size() == 1);

        // Sleeps 15.1 s of real time so the first beacon's last sighting is just over 15 s old
        // when the next check runs.
        Thread.sleep(15100);
        kept.advertise(-60);
        await(() -> observer.in.size() == 2);
        // Lets tasks due within the next 5 s of looper time run, which includes the check that
        // sends lost out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(Arrays.asList(observer.in.get(0)), observer.out);
        // kept stays in, having been seen within the last 15 s.
        assertEquals(Collections.singleton(observer.in.get(1)), observer.getRealTimeBeaconSet());
        // clearBeacons empties the current set, so kept's next sighting counts as a fresh
        // region-in and in grows to three.
        observer.clearBeacons();
        assertTrue(observer.getRealTimeBeaconSet().isEmpty());
        kept.advertise(-60);
        await(() -> observer.in.size() == 3);
    }

    @Test
    public void stopEndsScan() {
        BeaconScanHandler handler = start(new Recorder(null));
        // stopWorkLoop ends the active scan and logs "ble scan end" once.
        handler.stopWorkLoop();
        idle();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // ShadowLog keeps logs for the whole test, so the count goes from 1 to 2 after the second
        // stop below.
        assertEquals(1, ShadowLog.getLogsForTag("BeaconScanHandler").stream()
                .filter(log -> log.msg.equals("ble scan end")).count());

        Recorder last = new Recorder(null);
        handler = start(last);
        // Removing the only observer also ends the scan, with no call to stopWorkLoop.
        handler.unRegisterBeaconObserver(last);
        idle();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertEquals(2, ShadowLog.getLogsForTag("BeaconScanHandler").stream()
                .filter(log -> log.msg.equals("ble scan end")).count());
    }

    @Test
    public void eachObserverSeesOnlyWhatItsFilterPasses() throws Exception {
        // Each observer filters on a different field: only the beacon with major 2 passes byMajor,
        // and only the first address passes byAddress.
        Recorder byMajor = new Recorder(new BeaconFilter.Builder().setMajor(Identifier.fromInt(2)).build());
        Recorder byAddress = new Recorder(new BeaconFilter.Builder().setAddress("00:00:00:00:00:01").build());
        start(byMajor, byAddress);
        new StubBeacon("00:00:00:00:00:01", BEACON_UUID, 1, 10, -59, 0).advertise(-60);
        new StubBeacon("00:00:00:00:00:02", BEACON_UUID, 2, 20, -59, 0).advertise(-60);
        await(() -> byMajor.in.size() + byAddress.in.size() == 2);
        // The extra 100 ms gives any wrongly delivered beacon time to show up before the counts
        // are checked.
        Thread.sleep(100);

        assertEquals(1, byMajor.in.size());
        assertEquals("00:00:00:00:00:02", byMajor.in.get(0).getBluetoothAddress());
        assertEquals(1, byAddress.in.size());
        // byAddress received the beacon with major 1, the first one advertised.
        assertEquals(Identifier.fromInt(1), byAddress.in.get(0).getMajor());
    }
}
