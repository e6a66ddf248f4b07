/*
 * Sends a queue of packages to one connected beacon from a background thread, one characteristic
 * write at a time. write(gatt) overrides the GattWriter hook. Each package is encoded and written
 * to a fixed service characteristic. The thread then waits on the inherited lock object for up to
 * 15000 ms and pauses 1000 ms before the next package. An empty queue closes the connection and
 * ends the thread.
 */
package com.jaldalia.blesdk.hwebeacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.jaldalia.blesdk.client.base.GattWriter;
import com.jaldalia.blesdk.client.base.GattWriterCallback;
import com.jaldalia.blesdk.ibeacon.Beacon;
import com.jaldalia.blesdk.pack.HwePackage;
import com.jaldalia.blesdk.utils.LogUtil;

import java.util.Queue;
import java.util.UUID;

@SuppressLint("NewApi")
public class HweBeaconWriter extends GattWriter{

	private HwePackage 					packet;
	byte[] comd;
	private Queue<HwePackage>		mqueue;
	private 		BluetoothGatt           	mgatt;
	public HweBeaconWriter(Context context, Beacon beacon,GattWriterCallback writerCallback,Queue<HwePackage> hweQueue) {
		super(context, beacon, writerCallback);
		mqueue = hweQueue;
	}
	
	private int WRITE_TIMEOUT = 15000;
	private int WRITE_PAUSE = 1000;
	
		@Override
		protected void write(BluetoothGatt gatt) {
	    mgatt =gatt;
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d(TAG, "new write thread");
				int i=0;
				// The loop holds the lock throughout, and wait() releases it, so a notify on the
				// same object can end a wait early.
				synchronized (object) {
					do {
						packet=mqueue.poll();
						// Draining the queue is the normal exit, and it closes and clears the
						// connection.
						if(packet==null){
							mgatt.close();
							mgatt = null;
							return ;
						}
						comd= packet.Parse();
						BluetoothGattService service = mgatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
						if (service ==null) {
							LogUtil.e(TAG, "servcie null ");
							mgatt.close();
							return;
						}
						LogUtil.d(TAG, "service ok");
						BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
						characteristic.setValue(comd);
						// If writeCharacteristic returns false, there is neither wait nor pause
						// before the next package.
						if(mgatt.writeCharacteristic(characteristic)){
						    LogUtil.d(TAG, "write operations is ok");
						    try {
						    	LogUtil.d(TAG, "waiting ..");
								object.wait(WRITE_TIMEOUT);
								
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							try {
								Thread.sleep(WRITE_PAUSE);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						mqueue.remove(i);
						i++;
						
					} while (true);
				}
				
			}
		});
		th.start();
	}
}
