/*
 * Parses one scan result off the scanning thread: run() turns the record, rssi and device into an
 * HweBeacon, with type-code matching switched off, and passes it to the shared tracker.
 */
package com.jaldalia.blesdk.hwebeacon;

import android.bluetooth.BluetoothDevice;

public class BeaconGetter implements Runnable{
	
    private BluetoothDevice device;
    private byte[] scanRecord;
    private int rssi;
    private HweBeaconTracker tracker;
    public BeaconGetter(BluetoothDevice device, int rssi, byte[] scanRecord, HweBeaconTracker tracker) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.tracker = tracker;
    }

    @Override
    public void run() {
        HweBeaconParser parser = new HweBeaconParser();
        parser.setMatchTypeCodeDisable();
        HweBeacon beacon = (HweBeacon) parser.fromScanData(scanRecord, rssi, device);
        // A null parse result is dropped, so the tracker only ever sees parsed beacons.
        if (beacon != null) {
            tracker.trackBeacon(beacon);
        }
	}

}
