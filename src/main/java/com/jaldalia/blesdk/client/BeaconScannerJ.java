/*
 * Scans for BLE advertisements below API 21 with the adapter's startLeScan, in repeating windows.
 * startScanDelay restarts a scan, schedules stopScanDelay after the scan time and reposts itself
 * after the scan interval. stopScan removes both runnables and reports onScanEnd. Each result goes
 * straight to the BeaconScanCallback given to the constructor.
 */
package com.jaldalia.blesdk.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.jaldalia.blesdk.client.base.BeaconScanCallback;
import com.jaldalia.blesdk.client.base.BeaconScanner;
import com.jaldalia.blesdk.utils.LogUtil;

/**
 * Ble扫描器 J（SDK < 21）
 * 
 */
@SuppressLint("NewApi")
public class BeaconScannerJ extends BeaconScanner {
	/**
	 * new Handler() binds to the Looper of the constructing thread, so the scan cycle runs on that
	 * thread.
	 */
	private Handler mHandler = new Handler(); // 工作Hanlder

	/**
	 * 初始化beacon扫描器
	 * 
	 * @param context
	 * @param scaninterval
	 * @param scantime
	 * @param callback
	 */
	public BeaconScannerJ(Context context, long scaninterval, long scantime,
			BeaconScanCallback callback) {
		super(context, scaninterval, scantime, callback);
	}

	/**
	 * 扫描回调函数
	 */
	private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (mScanCallback != null) {
				mScanCallback.onLeScan(device, rssi, scanRecord);
			}
		}
	};

	/**
	 * 启动扫描任务
	 */
	@Override
	protected void startScan() {
		if (mBleAdapter == null) {
			LogUtil.d(TAG, "ble adpater null");
			return;
		}
		// 开始后台工作
		mHandler.post(startScanDelay);
	}

	/**
	 * 间隔interval启动一次扫描
	 */
	private Runnable startScanDelay = new Runnable() {
		// With the 20 s interval and 20 s scan time from BeaconScanHandler, the stop and the next
		// start fall due together; stopScanDelay was posted first and runs first, and the
		// restart's own stopLeScan covers either order.
		@Override
		public void run() {
			// 保险起见 Stop 一下
			mBleAdapter.stopLeScan(callback);
			// 开始新的扫描
			mBleAdapter.startLeScan(callback);
			// 设置停止运行Handler
			mHandler.postDelayed(stopScanDelay, getScanTime());
			// 设置扫描开始工作handler
			mHandler.postDelayed(startScanDelay, getScanInterval());
		}
	};

	/**
	 * 间隔scantime停止一次扫描,保证单次扫描设置时长
	 */
	private Runnable stopScanDelay = new Runnable() {
		@Override
		public void run() {
			// Stop 结束扫描
			mBleAdapter.stopLeScan(callback);
		}
	};

	/**
	 * 停止扫描任务
	 */
	@Override
	protected void stopScan() {
		if (mBleAdapter == null) {
			LogUtil.d(TAG, "ble adpater null");
			return;
		}
		mBleAdapter.stopLeScan(callback);
		// Removing both pending runnables ends the cycle; otherwise startScanDelay would keep
		// restarting the scan.
		mHandler.removeCallbacks(startScanDelay);
		mHandler.removeCallbacks(stopScanDelay);
		
		mScanCallback.onScanEnd();
	}

	@Override
	public void setScanMode(int scanMode) {
		LogUtil.e(TAG, "sdk < 5.0 set scanMode invalid");	
	}
}
