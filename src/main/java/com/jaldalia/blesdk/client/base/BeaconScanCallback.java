/*
 * Receives scan results: each found device with its RSSI and raw scan record, and the end of a
 * scan.
 */
package com.jaldalia.blesdk.client.base;

import android.bluetooth.BluetoothDevice;

public interface BeaconScanCallback {  
  
    /*find devices */  
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);  
      
    /*scan over */  
    public void onScanEnd();  
  
}
