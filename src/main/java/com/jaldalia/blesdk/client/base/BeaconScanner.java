/*
 * Base for beacon scanners. It holds the context, the two timing values and the result callback,
 * and wraps the subclass's startScan and stopScan with a started flag, so a repeated start or stop
 * does nothing. Each wrapper first refreshes mBleAdapter when BleApi reports Bluetooth ready, then
 * flips the flag, then hands off to the subclass. When BleApi is not ready, mBleAdapter keeps its
 * previous value, which is null before the first success.
 */
package com.jaldalia.blesdk.client.base;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.jaldalia.blesdk.bleapi.BleApi;
import com.jaldalia.blesdk.utils.LogUtil;

public abstract class BeaconScanner {
	protected static final String TAG = "BeaconScanner";

	protected Context mContext;
	protected BluetoothAdapter mBleAdapter;
	protected long mScanInterval;
	protected long mScanTime;
	protected BeaconScanCallback mScanCallback;

	public abstract void setScanMode(int mode);

	public BeaconScanner(Context context, long scaninterval, long scantime,
			BeaconScanCallback callback) {
		this.mContext = context;
		mScanInterval = scaninterval;
		mScanTime = scantime;
		mScanCallback = callback;
		this.scannerStarted = false;
	}

	public long getScanInterval() {
		return mScanInterval;
	}

	public long getScanTime() {
		return mScanTime;
	}

	public void startBeaconScan() {
		// A second start while running returns here, so startScan never runs twice without a stop
		// in between.
		if (scannerStarted) {
			return;
		}
		if (BleApi.initDeviceBle(mContext)) {
			this.mBleAdapter = BleApi.getBleAdpter(mContext);
		}
		// The flag is set even when BLE init failed, so a later stopBeaconScan still reaches
		// stopScan.
		scannerStarted = true;
		LogUtil.d(TAG, "startBeaconScan");
		startScan();
	}

	public void stopBeaconScan() {
		if (!scannerStarted) {
			return;
		}
		if (BleApi.initDeviceBle(mContext)) {
			this.mBleAdapter = BleApi.getBleAdpter(mContext);
		}
		scannerStarted = false;
		LogUtil.d(TAG, "stopBeaconScan");
		stopScan();
	}

	protected abstract void startScan();

	protected abstract void stopScan();

	/**
	 * Starts false, and only startBeaconScan and stopBeaconScan change it.
	 */
	private boolean scannerStarted = false;
}
