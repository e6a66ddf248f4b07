/*
 * Runs classic Bluetooth device discovery and collects each device found once, in a list that
 * getBleDevices hands out directly. startScan makes sure Bluetooth is on, registers a receiver for
 * found-device and adapter-state broadcasts, then starts discovery; stopScan unregisters that
 * receiver and cancels. The receiver and both scan methods share the adapter field, so startScan
 * has to run before broadcasts arrive and before stopScan.
 */
package com.jaldalia.blesdk.bleapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.jaldalia.blesdk.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/*************************************************************************
 * 类说明 ：发现蓝牙设备Handler
 * 
 * 
 *************************************************************************/
public class BleDeviceScanHandler extends Handler {
	private final static String TAG = "BleDeviceScanHandler";

	// 弱引用
	private WeakReference<Context> mContext;

	private BluetoothAdapter mBleAdpater;// 蓝牙适配器

	// 发现的设备
	private List<BluetoothDevice> devicelist = new ArrayList<BluetoothDevice>();

	/**
	 * 广播接收器
	 */
	private BroadcastReceiver mBleFondReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Bluetooth that startScan switched on is ready only now, so discovery starts here.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					mBleAdpater.startDiscovery();
				}
				return;
			}
			// Any other broadcast that reaches here is ACTION_FOUND, the only other action in the
			// filter.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (!devicelist.contains(device)) {
				LogUtil.d(TAG, "add device name : " + device.getName() + ", mac :" + device.getAddress());
				devicelist.add(device);
			}
		}
	};


	/**
	 * 构造方法，初始化上下文，绑定弱引用
	 * 
	 * @param context
	 */
	public BleDeviceScanHandler(Context context) {
		mContext = new WeakReference<Context>(context);
	}

	/**
	 * 获取设备列表
	 * @return
	 */
	public List<BluetoothDevice> getBleDevices(){
		return this.devicelist ;
	}
	
	/**
	 * 开始扫描
	 */
	public void startScan() {
		if (BleApi.initDeviceBle(mContext.get())) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			mContext.get().registerReceiver(mBleFondReceiver, filter);
			mBleAdpater = BleApi.getBleAdpter(mContext.get());
			mBleAdpater.startDiscovery();
		}
	}

	/**
	 * 停止扫描
	 */
	public void stopScan() {
		if (BleApi.initDeviceBle(mContext.get())) {
			// The receiver must have been registered by an earlier startScan, because Android
			// rejects unregistering a receiver it does not know.
			mContext.get().unregisterReceiver(mBleFondReceiver);
			mBleAdpater = BleApi.getBleAdpter(mContext.get());
			mBleAdpater.cancelDiscovery();
		}
	}
}
