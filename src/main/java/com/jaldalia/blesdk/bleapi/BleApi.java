/*
 * Static helpers that get the system Bluetooth manager from a Context, take the adapter from it,
 * and switch the adapter on when it is off. initDeviceBle builds on getBleAdpter, which builds on
 * getBleManager, so a null at any step reaches the caller as null or false.
 */
package com.jaldalia.blesdk.bleapi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.jaldalia.blesdk.conf.Configure;
import com.jaldalia.blesdk.utils.LogUtil;

/****************************************************************
 * 类说明 ：手机蓝牙公共接口类
 * 
 *****************************************************************/
@SuppressLint("NewApi")
public class BleApi {

	/**
	 * 获取蓝牙服务
	 * 
	 * @return
	 */
	public static BluetoothManager getBleManager(Context context) {
		return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	/**
	 * 获取蓝牙适配器
	 * 
	 * @param context
	 * @return
	 */
	public static BluetoothAdapter getBleAdpter(Context context) {
		BluetoothManager mBle = getBleManager(context);
		if (mBle == null) {
			LogUtil.e(Configure.TAG, "bluetooth service not create");
			return null;
		}
		if (mBle.getAdapter() == null) {
			LogUtil.e(Configure.TAG, "ble adapter get null");
		}
		// After the warning above, a missing adapter is still returned as null, so callers must
		// check the result.
		return mBle.getAdapter();
	}

	
	/**
	 * 初始化设备蓝牙，需要蓝牙权限
	 * 
	 * @param context
	 * @return
	 */
	public static boolean initDeviceBle(Context context) {
		boolean isEnable = false;
		BluetoothAdapter mAdpter = getBleAdpter(context);		
		if (mAdpter == null) {
			LogUtil.e(Configure.TAG, "bluetooth not support on device");
			return false;
		} else {
			if(!mAdpter.isEnabled()){
				// enable() only starts switching the radio on, so true here can come before
				// Bluetooth is ready; this is why the scan receiver waits for STATE_ON before it
				// discovers.
				isEnable = mAdpter.enable();
			}else{
				isEnable = true ;
			}
		}
		return isEnable ;
	}
}
