package com.jaldalia.blesdk.client.base;

import android.bluetooth.BluetoothGatt;

/**
 * The call back for gatt reader
 *
 */
public interface GattReaderCallback {
	
	/**
	 * data is the notified characteristic value; gatt is the connection it came on.
	 */
	public void onGattReaderSuccess(byte[] data, BluetoothGatt gatt);
	
	public void onGattReadError(int errorCode, BluetoothGatt gatt);
}
