package com.jaldalia.blesdk.client.base;

/**
 * The call back for gatt writer
 * 
 * 
 */
public interface GattWriterCallback {
	/**
	 * count is the running total of successful writes, starting at 1.
	 */
	public void onGattWriteSuccess(byte[] data, int count );
	public void onGattWriteError(int errorCode);
}
