/*
 * Coordinates beacon scanning from the main thread. The constructor picks the platform scanner by
 * SDK level (BeaconScannerJ below API 21, BeaconScannerL otherwise), a fixed pool of ten worker
 * threads and a HweBeaconTracker. Each scan result is parsed off the main thread by a BeaconGetter
 * task that feeds the tracker. Meanwhile checkDeadBeaconDelay reposts itself every
 * checkdeadinternal milliseconds so the tracker checks for lost beacons. startWorkLoop starts
 * both, and stopWorkLoop stops both; stopWorkLoop is also called when the last observer
 * unregisters.
 */
package com.jaldalia.blesdk.client;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.jaldalia.blesdk.client.base.BeaconScanCallback;
import com.jaldalia.blesdk.client.base.BeaconScanner;
import com.jaldalia.blesdk.hwebeacon.BeaconGetter;
import com.jaldalia.blesdk.hwebeacon.HweBeaconTracker;
import com.jaldalia.blesdk.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**********************************************************************************
 * 类说明 ：基站扫描Handler,HweBleSdk内核
 * 
 *
 **********************************************************************************/

public class BeaconScanHandler extends Handler implements BeaconScanCallback {
	private final static String TAG = "BeaconScanHandler";
	private WeakReference<Context> mContext;
	private BeaconScanner mScanner; // beacon扫描器
	/**
	 * Both 20 s values are passed by value when the scanner is built, so changing these fields
	 * afterwards does not affect it.
	 */
	private long scaninterval = 20000; // 设置扫描间隔时间,20s
	private long scantime = 20000; // 设置单次扫描时长,20s
	private long checkdeadinternal = 15000; // 设置检查beacon是否超时间隔时间
	private ExecutorService mThreadPool;// 线程池
	private final int MAXTHREADS = 10;
	public final static int SCAN_MODE_LOW_POWER = 0;
	public final static int SCAN_MODE_BALANCED = 1;
	public final static int SCAN_MODE_LOW_LATENCY = 2;

	private HweBeaconTracker mBeaconTracker; // Beacon跟踪器
	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public BeaconScanHandler(Context context) {
		// Bound to the main Looper, so posted scan actions and the dead-beacon check run on the UI
		// thread whichever thread creates the handler.
		super(Looper.getMainLooper());
		mContext = new WeakReference<Context>(context);
		// initScanner reads mContext, so the weak reference must be set before it.
		initScanner();
		this.mThreadPool = Executors.newFixedThreadPool(MAXTHREADS);
		mBeaconTracker = new HweBeaconTracker();
	}

	/**
	 * 注册监听
	 * 
	 * @param observer
	 */
	public void registerBeaconObserver(BeaconObserver observer) {
		
		if(mBeaconTracker == null){
			LogUtil.e(TAG, "tracker is null");
			return ;
		}
		mBeaconTracker.registerObserver(observer);
	}

	/**
	 * 解除监听
	 * 
	 * @param observer
	 */
	public void unRegisterBeaconObserver(BeaconObserver observer) {
		if(mBeaconTracker == null){
			LogUtil.e(TAG, "tracker is null");
			return ;
		}
		mBeaconTracker.unRegisterObserver(observer);
		
		if(mBeaconTracker.isBeaconObserverEmpty()){
			LogUtil.i(TAG, "no beacon observer");
			// Scanning is not restarted by a later registerBeaconObserver; a new startWorkLoop
			// call is needed.
			stopWorkLoop();
		}
	}

	/**
	 * 初始化扫描器
	 */
	private void initScanner() {

		if (mScanner == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				LogUtil.d(TAG, "create beacon scanner J");
				mScanner = new BeaconScannerJ(mContext.get(), scaninterval,
						scantime, this);
			} else {
				LogUtil.d(TAG, "create beacon scanner L");
				mScanner = new BeaconScannerL(mContext.get(), scaninterval,
						scantime, this);
			}
		}
	}

	/**
	 * 开始工作
	 */
	public void startWorkLoop() {
		/**
		 * 扫描
		 */
		post(new Runnable() {
			@Override
			public void run() {
				mScanner.startBeaconScan();
			}
		});

		// The check period is 15 s below Lollipop and 5 s otherwise, matching the low-latency mode
		// BeaconScannerL uses by default.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			checkdeadinternal = 15 * 1000;
			LogUtil.d(TAG, "init checkDeadInternalTime(4.x) : " + checkdeadinternal);
		} else {
			checkdeadinternal = 5 * 1000;
			LogUtil.d(TAG, "init checkDeadInternalTime(5.x) and scanMode is " +
					"SCAN_MODE_LOW_LATENCY : " + checkdeadinternal);
		}				
		
		// The first check runs as soon as the queue reaches it, then reschedules itself;
		// stopWorkLoop's removeCallbacks removes every pending copy.
		post(checkDeadBeaconDelay);
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void startWorkLoop(final int scanMode){
		/**
		 * 扫描
		 */
		post(new Runnable() {
			@Override
			public void run() {
				mScanner.setScanMode(scanMode);
				mScanner.startBeaconScan();
			}
		});		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			checkdeadinternal = 15 * 1000;
			LogUtil.d(TAG, "init checkDeadInternalTime(4.x) : " + checkdeadinternal);
		} else {
			// The constants equal ScanSettings modes (0 low power, 1 balanced, 2 low latency); for
			// example SCAN_MODE_BALANCED gives a 10 s check, and any other value keeps the
			// previous period.
			switch(scanMode){
			case SCAN_MODE_LOW_LATENCY:
				//5S超时时间
				checkdeadinternal = 5 * 1000;
				LogUtil.d(TAG, "init checkDeadInternalTime(5.x) and scanMode is " +
						"SCAN_MODE_LOW_LATENCY : " + checkdeadinternal);
				break ;
				case SCAN_MODE_BALANCED:
				//10S超时时间
				checkdeadinternal = 10 * 1000;
				LogUtil.d(TAG, "init checkDeadInternalTime(5.x) and scanMode is " +
						"SCAN_MODE_LOW_LATENCY : " + checkdeadinternal);
				break ;
				case SCAN_MODE_LOW_POWER:
				//15S超时时间
				checkdeadinternal = 15 * 1000;
				LogUtil.d(TAG, "init checkDeadInternalTime(5.x) and scanMode is " +
						"SCAN_MODE_LOW_LATENCY : " + checkdeadinternal);
				break ;
			}
		}				
		
		post(checkDeadBeaconDelay);
	}
	

	/**
	 * 结束工作
	 */
	public void stopWorkLoop() {
		post(new Runnable() {
			@Override
			public void run() {
				mScanner.stopBeaconScan();
			}
		});
		// The dead-beacon check is cancelled at once, while the scan stop waits its turn in the
		// main queue.
		removeCallbacks(checkDeadBeaconDelay);
	}

	/**
	 * 间隔checkDeadInternalTime检查一次是否存在beacon丢失
	 */
	private Runnable checkDeadBeaconDelay = new Runnable() {
		@Override
		public void run() {
			mBeaconTracker.checkDeadBeacon(BeaconScanHandler.this);
			// The delay is read on each round, so a later startWorkLoop with another mode changes
			// the period from the next check on.
			postDelayed(this, checkdeadinternal);
		}
	};


	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Parsing moves to the pool so the scan callback returns quickly; at most ten
		// BeaconGetters run at once and the rest queue.
		mThreadPool.execute(new BeaconGetter(device, rssi, scanRecord,
				this.mBeaconTracker));
	}

	@Override
	public void onScanEnd() {
		LogUtil.d(TAG, "ble scan end");
	}

}
