/*
 * Runs a two-stage GATT session against a beacon's device. run opens a first connection with the
 * outer callback. That callback discovers services, looks up a fixed service and notify
 * characteristic, enables notifications and writes the client configuration descriptor. When that
 * descriptor write completes, a second connection to the same device is opened with a fresh
 * callback, and its service discovery hands the client to the subclass's read. Notifications on
 * the first connection reach mReaderCallback as success, and a failed or dropped first connection
 * reports error code 1.
 */
package com.jaldalia.blesdk.client.base;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.jaldalia.blesdk.ibeacon.Beacon;
import com.jaldalia.blesdk.utils.BeaconUtil;
import com.jaldalia.blesdk.utils.LogUtil;

import java.util.Arrays;
import java.util.UUID;

/**
 * abstract class for data reader.
 * 
 */
@SuppressLint("NewApi")
public abstract class GattReader implements Runnable {
	protected static final String TAG = "GattReader";
	protected Beacon mBeacon;
	protected Context mContext;
	protected GattReaderCallback mReaderCallback;

	public GattReader(Context context, Beacon beacon,
			GattReaderCallback readerCallback) {

		// Keeps the application context rather than the caller's, and both connects in this class
		// pass this one.
		mContext = context.getApplicationContext();
		mBeacon = beacon;
		mReaderCallback = readerCallback;
	}

	/**
	 * Callback for the first connection, opened by run. Its steps happen in order: connect,
	 * discoverServices, then the descriptor write whose completion starts the second connection.
	 */
	private BluetoothGattCallback callback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);

			// when GATT connected, start discovering services.
			LogUtil.d(TAG, "status=" + status);
			LogUtil.d(TAG, "newState=" + newState);
			// Only a successful status together with a connected state leads to discovery. A
			// successful status with any state other than connected or disconnected matches
			// neither branch and does nothing.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				LogUtil.d(TAG, "status=" + status);
				LogUtil.d(TAG, "newState=" + newState);
				LogUtil.d(TAG, "gatt connected "
						+ gatt.getDevice().getAddress());

				gatt.discoverServices();
			} else if (status != BluetoothGatt.GATT_SUCCESS
					|| newState == BluetoothProfile.STATE_DISCONNECTED) {
				LogUtil.d(TAG, "gatt connect error "
						+ gatt.getDevice().getAddress());
				// On any failed status or disconnect the client is closed and error 1 reaches
				// mReaderCallback through onGattReadError.
				gatt.close();
				// mReaderCallback may be null, and this check keeps a failed connect from calling
				// through it.
				if (mReaderCallback != null) {
					LogUtil.d(TAG, "error");
					mReaderCallback.onGattReadError(1, gatt);
				}
			}

		}

		// Only logs the result, so direct reads on this connection never reach mReaderCallback.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);

			LogUtil.d(TAG, "read status= " + status);
			if (characteristic != null) {
				LogUtil.d(TAG, "read charateristic "+Arrays.toString(characteristic.getValue()));
			} else {
				LogUtil.d(TAG, "read charateristic is null");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);

			LogUtil.d(TAG, " service status=" + status);

			// A failed discovery closes the client without telling mReaderCallback, unlike a
			// failed connect.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogUtil.d(TAG, "services discovered");

				// enable notifications on the read characteristic
				BluetoothGattService s = gatt.getService(UUID
						.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
				// A missing service or characteristic ends setup here and closes the client. With
				// no descriptor write, neither notifications nor the second connection follow.
				if (s == null) {
					LogUtil.e(TAG, "service null ");
					gatt.close();
					return;
				} else {
					LogUtil.d(TAG, "service ok");
				}

				BluetoothGattCharacteristic rcharacteristic = s
						.getCharacteristic(UUID
								.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
				if (rcharacteristic == null) {
					LogUtil.e(TAG, "rcharacteristic null ");
					gatt.close();
					return;
				} else {
					LogUtil.d(TAG, "rcharacteristic ok");
				}
				// Enabling notification locally only routes changes to onCharacteristicChanged, so
				// the peer also needs its 0x2902 configuration descriptor written below. The
				// result c is only logged, and setup goes on even when it is false.
				boolean c = gatt.setCharacteristicNotification(rcharacteristic,
						true);
				LogUtil.d(TAG, "c =" + c);
				BluetoothGattDescriptor descriptor = rcharacteristic
						.getDescriptor(UUID
								.fromString("00002902-0000-1000-8000-00805f9b34fb"));
				// With no descriptor nothing is written, so onDescriptorWrite never fires, the
				// second connection never starts, and the client stays open.
				if (descriptor == null) {
					LogUtil.d(TAG, "descriptor is null");
				} else {
					LogUtil.d(TAG,
							"descriptor uuid = "
									+ descriptor.getUuid().toString());
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// The return value is not checked, and the next step waits on
					// onDescriptorWrite.
					gatt.writeDescriptor(descriptor);
				}
			} else {
				LogUtil.d(TAG, " no services");
				gatt.close();
			}
		}

		// Logs only, because this class starts no reliable write.
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);

			LogUtil.d(TAG, "on write completed status " + status);

			if (mReaderCallback != null) {
				LogUtil.d(TAG, "writer is ok");
			}
		}

		// Each notification from the read characteristic lands here, and its value goes straight
		// to mReaderCallback together with the first-connection client.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);

			LogUtil.d(TAG, "characteristic is changed "
					+ Arrays.toString(characteristic.getValue()));

			mReaderCallback.onGattReaderSuccess(characteristic.getValue(), gatt);
		}

		// Logs the outcome only, because this callback issues no writes itself.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);

			LogUtil.d(TAG, "on write completed status " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogUtil.d(TAG, "characteristic="
						+ Arrays.toString(characteristic.getValue()));
				LogUtil.d(TAG, "write success");
			} else {
				LogUtil.d(TAG, "write error");
			}

		}

		// Runs after the notification descriptor write whatever its status. The status is logged
		// but not checked, and a second connection to the same device is then opened with callback
		// c.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			LogUtil.d(TAG, "descriptor  status =" + status);
			LogUtil.d(TAG, "descriptor value=" + Arrays.toString(descriptor.getValue()));
			LogUtil.d(TAG, "descriptor uuid=" + descriptor.getUuid().toString());
			// Callback for the second connection, which hands the client to the subclass once
			// discovery reports back.
			BluetoothGattCallback c=new BluetoothGattCallback() {
				
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status,
						int newState) {
					super.onConnectionStateChange(gatt, status, newState);
					LogUtil.d(TAG, "status="+status+"NewState="+newState);
					if (status == BluetoothGatt.GATT_SUCCESS
							&& newState == BluetoothProfile.STATE_CONNECTED) {
						LogUtil.d(TAG, "connect success");
						gatt.discoverServices();
					}else{
						// A failed connect is disconnected and closed.
						gatt.disconnect();
						gatt.close();
						LogUtil.e(TAG, "connect failed");
					}
				}
				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					// read is called whatever the discovery status, so a subclass may receive a
					// client whose services were not found.
					super.onServicesDiscovered(gatt, status);
					read(gatt);
				}
				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic, int status) {
					super.onCharacteristicWrite(gatt, characteristic, status);
					LogUtil.d(TAG, "on write completed status " + status);
					if (status == BluetoothGatt.GATT_SUCCESS) {
						LogUtil.d(TAG, "characteristic="
								+ Arrays.toString(characteristic.getValue()));
						LogUtil.d(TAG, "write success");
					} else {
						LogUtil.d(TAG, "write error");
					}
				}
			};
			// Same helper and arguments as run, with only the callback swapped for c.
			BeaconUtil.connectGattRft(mBeacon.getBleDevice(), mContext, false, c);
		}
	};

	/**
	 * As a Runnable this only starts the first connect and returns, and every later step runs in
	 * the callbacks above.
	 */
	@Override
	public void run() {

		if (mBeacon.getBleDevice() != null) {
			BeaconUtil.connectGattRft(mBeacon.getBleDevice(), mContext, false,
					callback);
		} else {
			// A missing device is only logged, and mReaderCallback is not told.
			LogUtil.e(TAG, "read device null");
		}
	}

	/**
	 * used for device gatt characteristic reader. This method should be called
	 * after services discovered.
	 * 
	 * @param gatt
	 *            the gatt of bluetooth device return after
	 *            <code>onServicesDiscovered</code> called
	 */
	protected abstract void read(BluetoothGatt gatt);
}
