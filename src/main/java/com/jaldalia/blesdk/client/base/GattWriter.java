package com.jaldalia.blesdk.client.base;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jaldalia.blesdk.element.Identifier;
import com.jaldalia.blesdk.ibeacon.Beacon;
import com.jaldalia.blesdk.utils.BeaconUtil;
import com.jaldalia.blesdk.utils.LogUtil;

/**
 * This is an abstract class, which defines a writer to write data to a BLE
 * device's characteristics by gatt client. The customized writer
 * should implement the <code>write</code> method to do some write job.
 * 
 * 
 */
@SuppressLint("NewApi")
public abstract class GattWriter implements Runnable {
	protected static final String TAG = "GattWriter";
	protected GattWriterCallback mWriterCallback;
	protected Context mContext;
	protected Beacon mBeacon;
	/**
	 * Counts successful writes over this writer's lifetime, including across reconnects.
	 */
	private int writeCount = 0;

	public static final int CONNECT_SUCCESS = 0;
	public static final int CONNECT_ERR = 1;
	public static final int WRITER_ERR = 2;
	public static final int WRITE_SUCCESS = 3;
	/**
	 * Monitor for pacing writes. Each successful onCharacteristicWrite calls notify on it, waking
	 * one thread that waits on it.
	 */
	public final Object object = new Object();

	private BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);

			// when GATT connected, start discovering services.
			LogUtil.d(TAG, "status=" + status + "  NewState=" + newState);
			// Only a disconnect with a success status leads to a reconnect. Any failed status
			// reports CONNECT_ERR and closes the client.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// reconnect when the connection drops
					gatt.connect();
				} else {
					LogUtil.d(TAG, "discondnect from Gatt server");
				}
			} else {
				LogUtil.d(TAG, "gatt connect error "
						+ gatt.getDevice().getAddress());
				// a toast needs a looper, and this callback runs on a Bluetooth thread without one
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "连接断开", Toast.LENGTH_SHORT).show();
					}
				});
				if (mWriterCallback != null) {
					mWriterCallback.onGattWriteError(CONNECT_ERR);
				}
				gatt.close();
				gatt = null;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);

			LogUtil.d(TAG, " service status=" + status);

			// write runs once per successful discovery. A reconnect discovers services again, so
			// write runs again.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogUtil.d(TAG, "services discovered");
				// write data to service
				write(gatt);
			} else {
				LogUtil.d(TAG, " no services");
				if (mWriterCallback != null) {
					mWriterCallback.onGattWriteError(CONNECT_ERR);
				}
				gatt.close();
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);

			LogUtil.d(TAG, "on write completed status " + status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);

			synchronized (object) {
				LogUtil.d(TAG, "on write completed status " + status);
				if (status == BluetoothGatt.GATT_SUCCESS) {
					LogUtil.d(TAG, 
							"characteristic=["+Identifier.byteArrayToString(characteristic.getValue())+"]");	
					// The count is incremented before the callback, so the first success reports
					// 1. mWriterCallback must not be null here.
					writeCount++;
					mWriterCallback.onGattWriteSuccess(characteristic.getValue(), writeCount);
					// wake up the thread waiting for this write to finish
					object.notify();
					LogUtil.d(TAG, "notify is open lock");
				} else {
					// A failed write does not call notify, so a thread waiting on object stays
					// blocked.
					mWriterCallback.onGattWriteError(WRITER_ERR);
					gatt.close();
				}
			}
		}
	};

	public GattWriter(Context context, Beacon beacon,
			GattWriterCallback writerCallback) {
		mContext = context.getApplicationContext();
		mBeacon = beacon;
		mWriterCallback = writerCallback;
	}

	@Override
	public void run() {

		if (mBeacon.getBleDevice() != null) {
			LogUtil.d(TAG,
					"gatt connect start " + mBeacon.getBleDevice().getAddress());

			BeaconUtil.connectGattRft(mBeacon.getBleDevice(), mContext, false,
					callback);
		} else {
			LogUtil.e(TAG, "write device null");
		}
	}

	/**
	 * used for device gatt characteristic writer. This method should be called
	 * after services discovered and set data into characteristics.
	 * 
	 * @param gatt
	 *            the gatt of bluetooth device
	 */
	protected abstract void write(BluetoothGatt gatt);
}
