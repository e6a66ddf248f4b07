/*
 * Scans for BLE advertisements on API 21 and later with BluetoothLeScanner, as one continuous scan
 * with no filters and the current ScanSettings. Each result's device, RSSI and raw record bytes go
 * to the BeaconScanCallback. setScanMode takes effect only at the next startScan, where the
 * settings are read.
 */
package com.jaldalia.blesdk.client;

import android.annotation.SuppressLint;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.jaldalia.blesdk.client.base.BeaconScanCallback;
import com.jaldalia.blesdk.client.base.BeaconScanner;
import com.jaldalia.blesdk.conf.Configure;
import com.jaldalia.blesdk.utils.LogUtil;

/**
 * Ble扫描器 L
 * 
 */
@SuppressLint("NewApi")
public class BeaconScannerL extends BeaconScanner {
	private BluetoothLeScanner scanner;
	private ScanSettings scanSettings ;

	public BeaconScannerL(Context context, long scaninterval, long scantime,
			BeaconScanCallback callback) {
		super(context, scaninterval, scantime, callback);
		// The low-latency default matches the 5 s dead-beacon check BeaconScanHandler uses when no
		// mode is given.
		scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
	}
	
	@Override
	public void setScanMode(int scanMode){
		this.scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
	}

	private ScanCallback callback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
             if(result != null && mScanCallback != null){
            	 mScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
             }
			
		}
	};

	@Override
	protected void startScan() {
		if (mBleAdapter == null) {
			LogUtil.d(TAG, "ble adapter null");
			return;
		}
		
		// The scanner is fetched fresh on each start and kept for stopScan, which must pass the
		// same callback object to stop this scan.
		scanner = mBleAdapter.getBluetoothLeScanner() ;
		
		if(scanner == null){
			LogUtil.e(Configure.TAG, "startScan scanner null");
			return ;
		}
		scanner.startScan(null, scanSettings, callback);
		
	}

	@Override
	protected void stopScan() {
		if (mBleAdapter == null) {
			LogUtil.d(TAG, "ble adpter null");
			return;
		}
		
		if(scanner == null){
			LogUtil.e(TAG, "startScan scanner null");
			return ;
		}			
	
		scanner.stopScan(callback);
		mScanCallback.onScanEnd();
	}

}
