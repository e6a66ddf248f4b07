/*
 * Connects to every beacon in a list at once and pushes packages from one shared queue to
 * whichever connections are ready. Each connection that discovers services starts its own writer
 * thread. Every thread polls the same queue under one lock, so each package goes to only one
 * beacon. A thread writes, then waits until onCharacteristicWrite puts its gatt in the answered
 * set, which keeps one outstanding write per connection.
 */
package com.jaldalia.blesdk.hwebeacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.jaldalia.blesdk.client.base.GattWriterCallback;
import com.jaldalia.blesdk.pack.HwePackage;
import com.jaldalia.blesdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

@SuppressLint("NewApi")
public class HweBeaconWriterAll implements Runnable {
	private static final String TAG = "HweBeaconWriterAll";

	public HweBeaconWriterAll(Context context,GattWriterCallback writerCallback,Queue<HwePackage> hweQueue,List<HweBeacon> list) {
		// The caller's queue and list are stored by reference, so the queue it fills is the one
		// all writer threads drain.
		packetQueue = 	hweQueue;
		mbeacons = list;
		this.context = context.getApplicationContext();
		mwriterCallback = writerCallback;
	}
	private List<HweBeacon>		 mbeacons = new ArrayList<HweBeacon>();
	/**
	 * Only the loop variable of connect(); afterwards it holds the last beacon in the list.
	 */
	private HweBeacon   				mbeacon;
	private Context context;
	private Queue<HwePackage>	packetQueue;
	public final Object object =new Object();
	/**
	 * Connections whose last write has been answered, so that each writer thread wakes for its own.
	 */
	private final Set<BluetoothGatt> answered = new HashSet<BluetoothGatt>();
	private HwePackage packet;
	private byte[] pack;
	/**
	 * Static, so the count passed to onGattWriteSuccess keeps rising across every writer instance
	 * and is never reset here.
	 */
	private static int writeCount =0;
	private GattWriterCallback mwriterCallback;
	
	
	private BluetoothGattCallback callback =new BluetoothGattCallback() {	
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			LogUtil.d(TAG, "status="+status+"  NewState="+newState);
			// Only success together with a connected state moves on to discovery. A failure status
			// or a disconnect closes the gatt.
			if (status== BluetoothGatt.GATT_SUCCESS &&newState == BluetoothProfile.STATE_CONNECTED ) {
				LogUtil.d(TAG, "gatt connected "+gatt.getDevice().getAddress());
				gatt.discoverServices();
			}else if (status!=BluetoothGatt.GATT_SUCCESS || newState==BluetoothProfile.STATE_DISCONNECTED) {
				LogUtil.d(TAG, "gatt connect error "+gatt.getDevice().getAddress());
				gatt.disconnect();
				gatt.close();
			}
		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			LogUtil.d(TAG, " service status="+status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogUtil.d(TAG, "services discovered");
				// One writer thread is started for each connection that reaches this point.
				write(gatt);
			}else {
				LogUtil.d(TAG, " no services");
			}
			
		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			LogUtil.d(TAG, "on write completed status "+status);
			// All writer threads wait on one lock, so every answer, success or failure, wakes them
			// all and only the thread of this gatt goes on.
			synchronized (object) {		
				if (status ==BluetoothGatt.GATT_SUCCESS){
					LogUtil.d(TAG, "characteristic="+Arrays.toString(characteristic.getValue()));
					writeCount++;
					mwriterCallback.onGattWriteSuccess(characteristic.getValue(), writeCount);
					LogUtil.d(TAG, "write success");
				}else {
					LogUtil.d(TAG, "write error");
				}
				// The gatt is marked before notifyAll, so its own thread sees the answer. The
				// other threads find nothing for their gatt and wait again.
				answered.add(gatt);
				object.notifyAll();
		}
	}
	};
		
	private void connect(){
		
		// All connections are started without waiting, so their callbacks can arrive in any order.
		for (Iterator<HweBeacon> iterator = mbeacons.iterator(); iterator.hasNext();) {
			mbeacon = iterator.next();
			// Beacons without a device are skipped with no log.
			if (mbeacon.getBleDevice()!=null) {
				LogUtil.d(TAG, mbeacon.getBluetoothName()+"  connect start...");
				mbeacon.getBleDevice().connectGatt(context, false, callback);
			}
		}
	}
	protected void write(final BluetoothGatt gatt){
	       
		Thread th = new Thread(new Runnable() {	
			@Override
			public  void run() {
		        // The lock is held across poll, encode and write, and released only inside wait(),
		        // so threads take turns on the queue.
		        synchronized (object) {
		        
				do {
					packet=packetQueue.poll();
							if(packet == null)
						{
							gatt.close();
							return ;
						}
					pack=packet.Parse();
					BluetoothGattService service =gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
					// With no service or characteristic, the polled package is dropped and the
					// loop polls the next.
					if (service==null) {
						LogUtil.d(TAG, "service is null");
					}else {
						    LogUtil.d(TAG, "service is ok");
							BluetoothGattCharacteristic wcharactristic = service.
									getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
								if (wcharactristic==null) {
									LogUtil.d(TAG, "wcharactristic is null");
								}else {
									LogUtil.d(TAG, "charactritic ok");
									wcharactristic.setValue(pack);
								
										// A false return means no answer will come, so the thread
										// skips the wait and moves on.
										if (gatt.writeCharacteristic(wcharactristic)) { 
										
												try {
													// Waits with no timeout until the write of this gatt is
													// answered, keeping one write outstanding at a time.
													while (!answered.remove(gatt)) {
														object.wait();
													}
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
										}
								}
					}
					
				} while (true);
			}
			}
		});
		th.start();
	}
	@Override
	public void run() {
		// An empty list starts no connection, so no callback and no writer thread ever run.
		if (mbeacons.isEmpty()) {
			LogUtil.d(TAG, "Beacon list is empty");
		}else {
			connect();
		}
	}
}
