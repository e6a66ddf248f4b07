/*
 * Waits for a single incoming RFCOMM connection under a service name and UUID, and is meant to run
 * on its own thread through run(). run switches Bluetooth on, opens the server socket and blocks
 * in accept until a client connects. It then hands the socket to the subclass's
 * manageConnectedSocket and closes the listener. cancel closes the same server socket from another
 * thread, which makes a blocked accept throw and ends the loop.
 */
package com.jaldalia.blesdk.bleapi;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.jaldalia.blesdk.utils.LogUtil;

import java.io.IOException;
import java.util.UUID;

/*********************************************************************
 * 类说明 ：蓝牙服务器会话接口 ,服务端接口
 * 
 **********************************************************************/
public abstract class BluetoothServer implements Runnable {
	private static final String TAG = "BluetoothServer";
	private String name;
	private UUID uuid;
	private Context context;
	BluetoothServerSocket serSocket = null;

	public BluetoothServer(Context context, String name, UUID uuid) {
		this.name = name;
		this.uuid = uuid;
		// The application context is kept so that a long-lived listening thread does not hold an
		// Activity.
		this.context = context.getApplicationContext();
	}

	public void run() {
		if (BleApi.initDeviceBle(context)) {

			try {
				serSocket = BleApi.getBleAdpter(context)
						.listenUsingRfcommWithServiceRecord(name, uuid);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (serSocket != null) {

				while (true) {
					try {
						// manageConnectedSocket runs on this same thread, so the listener closes
						// only after it returns, and no second client is accepted.
						BluetoothSocket socket = serSocket.accept();
						if (socket != null) {
							LogUtil.d(TAG, "accept socket start manage connected socket");
							manageConnectedSocket(socket);
							serSocket.close();
							break;
						}
					} catch (IOException e) {
						e.printStackTrace();
						// 服务端socket已关闭或失效，结束监听
						break;
					}
				}
			}
		}
	}

	/**
	 * 取消连接
	 */
	public void cancel() {
		if (serSocket != null) {
			try {
				serSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 管理新连接
	 * 
	 * @param socket
	 *            通信连接
	 */
	protected abstract void manageConnectedSocket(BluetoothSocket socket);

}
