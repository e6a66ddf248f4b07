/*
 * Connects to one beacon over GATT, turns on notifications for a receive characteristic, writes
 * one encoded packet, and reports every notification through a GattReaderCallback. Control runs
 * along the callback chain. run() starts the connection, and a connected state triggers service
 * discovery. Discovery enables notification by writing the client characteristic configuration
 * descriptor, and that descriptor write's callback sends the packet. Replies then arrive in
 * onCharacteristicChanged. Both steps look up the same service UUID, using one characteristic to
 * receive and another to send.
 */
package com.jaldalia.blesdk.hwebeacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jaldalia.blesdk.client.base.GattReaderCallback;
import com.jaldalia.blesdk.element.Identifier;
import com.jaldalia.blesdk.ibeacon.Beacon;
import com.jaldalia.blesdk.pack.HwePackage;
import com.jaldalia.blesdk.utils.BeaconUtil;
import com.jaldalia.blesdk.utils.LogUtil;

import java.util.Arrays;
import java.util.UUID;

@SuppressLint("NewApi")
public class HweBeaconReadbyNotify implements Runnable{

	public HweBeaconReadbyNotify(Context context, Beacon beacon, GattReaderCallback readerCallback,HwePackage pack){
		// The application context outlives the caller, and it is what the main-thread toast uses.
		mContext = context.getApplicationContext();
		mBeacon =beacon;
		mReaderCallback = readerCallback;
		this.packet=pack;
	}
	
	private final Object object =new Object();
	/**
	 * Static, so one encoded packet buffer is shared by every instance; write() refreshes it just
	 * before each send.
	 */
	private static byte[] pack;
	protected static final String TAG = "HweBeaconReadbyNotify";
	protected Context mContext;
	protected  Beacon mBeacon;
	protected GattReaderCallback mReaderCallback;
	protected HwePackage packet;
	@SuppressLint("NewApi")
	private BluetoothGattCallback  callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,	int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			LogUtil.d(TAG, "status="+status+"  newState="+newState);
			// A non-success status reports error code 1 to the reader callback, shows a toast and
			// closes the connection. Only success is split further by new state.
			if (status == BluetoothGatt.GATT_SUCCESS){
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					gatt.discoverServices();
				}else if (newState== BluetoothProfile.STATE_DISCONNECTED){
					// On a disconnect with success status, the same gatt object asks to connect
					// again.
					gatt.connect();
				}else {
					LogUtil.d(TAG, "disconnect from Gatt server");
				}
			}else {
				mReaderCallback.onGattReadError(1, gatt);
				LogUtil.d(TAG, "gatt connect error "+gatt.getDevice().getAddress());
				// a toast needs a looper, and this callback runs on a Bluetooth thread without one
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "连接断开", Toast.LENGTH_SHORT).show();
					}
				});
				gatt.close();
				gatt=null;
			}
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			LogUtil.d(TAG, "descriptor  status ="+status);
			// Whatever the status, write() follows, so the packet send is tied to this descriptor
			// callback.
			if (status != BluetoothGatt.GATT_SUCCESS){
				gatt.connect();
				LogUtil.d(TAG, "connect again");
			}
			
			LogUtil.d(TAG, "descriptor value="+Arrays.toString(descriptor.getValue()));
			// Notification is enabled before the packet goes out, so the reply to this write
			// arrives as a notification.
			write(gatt);
		};

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			LogUtil.d(TAG, " service status="+status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogUtil.d(TAG, "services discovered");
				// getService only finds services after discovery has succeeded, which is why this
				// step waits for this callback.
				setCharacteristicNotification(gatt);
			}else {
				LogUtil.d(TAG, " no services");
			}
		}
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			LogUtil.d(TAG, "on write completed status "+status);
		
			if (mReaderCallback!=null) {
				LogUtil.d(TAG, "writer is ok");
				
			}
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			LogUtil.d(TAG, "characteristic is changed "+Identifier.byteArrayToString(characteristic.getValue()));
			// The raw bytes of each notification go to the reader callback with the gatt. Nothing
			// here closes the connection, so later notifications keep arriving.
			mReaderCallback.onGattReaderSuccess(characteristic.getValue(), gatt);
			LogUtil.d(TAG, "over");
		}
	};
	/**
	 * Returns false without writing anything if the service, the receive characteristic or its
	 * descriptor is missing. The caller ignores the result, and with no descriptor write,
	 * onDescriptorWrite never fires and no packet is sent.
	 */
	private boolean setCharacteristicNotification(BluetoothGatt gatt) {
	
	    BluetoothGattService service = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
		if(service== null){
			LogUtil.e(TAG, "service null ");
			return false;
		}
		LogUtil.d(TAG, "service ok");
		BluetoothGattCharacteristic rcharacteristic = service.
				getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
		
		if (rcharacteristic== null) {
				LogUtil.e(TAG, "rcharacteristic null ");
				return false;
			}
		LogUtil.d(TAG, "rcharacteristic ok");
		
		// Local enabling alone does not make the remote side notify; it starts only once the
		// descriptor holds ENABLE_NOTIFICATION_VALUE, so both steps are needed.
		gatt.setCharacteristicNotification(rcharacteristic, true);
		BluetoothGattDescriptor descriptor = rcharacteristic.getDescriptor(
				UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
       if (descriptor == null) {
		LogUtil.d(TAG, "descriptor is null");
		return false;
	}
		LogUtil.d(TAG, "descriptor uuid = "+descriptor.getUuid().toString());
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
		
		return true;
		
	}
	private void write(BluetoothGatt gatt){
	
		// The package is encoded here, right before the send, on the thread that delivered the
		// descriptor callback.
		pack = packet.Parse();
		BluetoothGattService service =gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
		if (service==null) {
			LogUtil.d(TAG, "service is null");
		}else {
				BluetoothGattCharacteristic wcharactristic = service.
						getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
				if (wcharactristic==null) {
					LogUtil.d(TAG, "wcharactristic is null");
				}else {
						// Neither the write result nor an onCharacteristicWrite answer is observed
						// by this class.
						wcharactristic.setValue(pack);
						gatt.writeCharacteristic(wcharactristic);
				}
		}
	}
	@Override
	public void run() {
	
		// Without a device there is nothing to connect to, so only an error is logged and the
		// callback never runs.
		if(mBeacon.getBleDevice()!=null){
			LogUtil.d(TAG, "connect start.......");
			// BeaconUtil.connectGattRft receives the false flag and this callback. From here on,
			// the callback drives every step.
			BeaconUtil.connectGattRft(mBeacon.getBleDevice(), mContext, false, callback);
		}else {
			LogUtil.e(TAG, "device is null");
		}
	}
}
