/*
 * Checks the classic Bluetooth side of the library under Robolectric: device discovery driven by
 * ACTION_FOUND broadcasts, an RFCOMM server that either serves a single client or is cancelled
 * while waiting, switching the adapter on, and the log-level gate. Broadcasts reach their
 * receivers only when the main looper is idled. Two tests change process-wide static settings and
 * restore them in finally blocks, so later tests see the defaults.
 */
package com.jaldalia.blesdk.bleapi;

import static com.jaldalia.blesdk.client.BeaconScanHandlerTest.await;
import static com.jaldalia.blesdk.client.BeaconScanHandlerTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.jaldalia.blesdk.conf.Configure;
import com.jaldalia.blesdk.stubs.StubServerSocket;
import com.jaldalia.blesdk.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BleApiTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Granted before each test, so the adapter calls below run with both permissions.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void found(BluetoothDevice device) {
        // Sends the intent the system sends when discovery finds a device; a receiver sees it only
        // after the main looper is idled.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void discoveryListsEachFoundDeviceOnce() {
        BleDeviceScanHandler handler = new BleDeviceScanHandler(context);
        handler.startScan();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice one = adapter.getRemoteDevice("00:00:00:00:00:01");
        BluetoothDevice two = adapter.getRemoteDevice("00:00:00:00:00:02");
        found(one);
        found(two);
        // Reporting one a second time checks that a listed device is not added again; the list
        // keeps the order in which devices were first seen.
        found(one);
        idle();
        assertEquals(Arrays.asList(one, two), handler.getBleDevices());

        handler.stopScan();
        assertFalse(adapter.isDiscovering());
        // Found after stopScan, so this device must be ignored and the list stays at two.
        found(adapter.getRemoteDevice("00:00:00:00:00:03"));
        idle();
        assertEquals(2, handler.getBleDevices().size());
    }

    /** Keeps the first bytes that its one client sends. */
    static class Server extends BluetoothServer {
        final List<String> received = new ArrayList<>();

        Server() {
            super(RuntimeEnvironment.getApplication(), "server", UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        }

        @Override
        protected void manageConnectedSocket(BluetoothSocket socket) {
            // Five bytes, the length of "hello"; a single read may return fewer, and any unread
            // bytes of the array stay zero.
            byte[] bytes = new byte[5];
            try {
                socket.getInputStream().read(bytes);
            } catch (IOException e) {
                // Wrapped unchecked, because this override declares no checked exception.
                throw new RuntimeException(e);
            }
            received.add(new String(bytes));
        }
    }

    @Test
    @Config(shadows = StubServerSocket.class)
    public void rfcommServerServesOneClientAndCancels() throws Exception {
        Server server = new Server();
        Thread thread = new Thread(server);
        thread.start();
        // serSocket is set on the server thread, so the test polls until it exists before
        // connecting to it.
        await(() -> server.serSocket != null);
        ShadowBluetoothServerSocket socket = Shadow.extract(server.serSocket);
        // deviceConnected plays a client connecting and returns the client's socket; bytes fed
        // into its input stream are what the server reads.
        BluetoothSocket client = socket.deviceConnected(adapter.getRemoteDevice("00:00:00:00:00:01"));
        shadowOf(client).getInputStreamFeeder().write("hello".getBytes());
        // The thread ending after one client shows the server returns once it has handled a
        // connection.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(Arrays.asList("hello"), server.received);

        Server cancelled = new Server();
        thread = new Thread(cancelled);
        thread.start();
        Thread waiting = thread;
        // Waits until the server thread is blocked, so cancel acts on a server that is already
        // waiting for a client rather than one not yet started.
        await(() -> waiting.getState() == Thread.State.WAITING);
        cancelled.cancel();
        thread.join(5000);
        assertFalse(thread.isAlive());
        // Nothing was received, since no client connected before cancel.
        assertTrue(cancelled.received.isEmpty());
    }

    @Test
    public void initDeviceBleSwitchesBluetoothOn() {
        // Starts with Bluetooth off, so the switch made by initDeviceBle can be seen.
        shadowOf(adapter).setEnabled(false);
        assertTrue(BleApi.initDeviceBle(context));
        assertTrue(adapter.isEnabled());

        // The flag is static in the shadow, hence the finally block that restores it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            assertNull(BleApi.getBleAdpter(context));
            assertFalse(BleApi.initDeviceBle(context));
            new BleDeviceScanHandler(context).startScan();
            // With no adapter, startScan registers no receiver at all.
            assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    @Test
    public void logLevelDropsLowerMessages() {
        // A static setting shared by all tests: level 2 drops debug and keeps info and error, and
        // it is put back to 0 in finally.
        Configure.LogLevel = 2;
        try {
            LogUtil.d("level", "debug");
            LogUtil.i("level", "info");
            LogUtil.e("level", "error");
        } finally {
            Configure.LogLevel = 0;
        }
        List<String> kept = new ArrayList<>();
        // ShadowLog records every message logged under the tag, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("level")) {
            kept.add(item.msg);
        }
        assertEquals(Arrays.asList("info", "error"), kept);
    }
}
