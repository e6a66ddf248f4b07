/*
 * Keeps a list of observers and a list of tracked beacons, and fans each parsed beacon out to
 * every observer whose filter accepts it. trackBeacon is synchronized, so concurrent parser tasks
 * update the tracked list one at a time. Observer registration is not synchronized.
 * checkDeadBeacon posts each observer, which is a Runnable, to the given handler.
 */
package com.jaldalia.blesdk.hwebeacon;

import android.os.Handler;

import com.jaldalia.blesdk.client.BeaconFilter;
import com.jaldalia.blesdk.client.BeaconObserver;
import com.jaldalia.blesdk.utils.BeaconUtil;
import com.jaldalia.blesdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class  HweBeaconTracker {
	private static final String TAG = "HweBeaconTracker";
	
	private int MAXTHREADS = 5;
	private int INTERVER_DEAD_CHECK=15;
	private List<BeaconObserver> mObservers;
	private List<HweBeacon> mTrackBeacons;
	
	/**
	 * 注册监听者
	 * @param observer
	 */
	public void registerObserver(BeaconObserver observer){
		if (mObservers==null) {
			mObservers = new ArrayList<BeaconObserver>();
		}
		
		// Duplicates are ignored, so each observer receives a given beacon only once per
		// trackBeacon call.
		if (mObservers.contains(observer)) {
			LogUtil.i(TAG, "observer has registed");
			return;
		}
			
		mObservers.add(observer);
	}
	
	/**
	 * 取消监听
	 * @param observer
	 */
	public  void unRegisterObserver(BeaconObserver observer){
		if (mObservers==null) {
			LogUtil.e(TAG, "empty observers");
			return;
		}
		
		if (mObservers.contains(observer)) {
			LogUtil.d(TAG, "Remove Beacon observer");
			mObservers.remove(observer);
		}
	}
	
	private synchronized boolean isTracked(HweBeacon beacon){
		return mTrackBeacons.contains(beacon);
	}
	
	public synchronized void trackBeacon(HweBeacon beacon){
		if (mTrackBeacons==null) {
			mTrackBeacons = new ArrayList<HweBeacon>();
		}
		
		// Removing first means an equal beacon is replaced by this newer instance if any observer
		// accepts it, and is left out of the list if none does.
		if (mTrackBeacons.contains(beacon)){
			mTrackBeacons.remove(beacon); // 更新
		}
		
		for (BeaconObserver observer:mObservers){
			BeaconFilter filter = observer.getFilter();
			if (filter!=null) {
				// filterBeacon returning true means the beacon is filtered out for this observer.
				if (!BeaconUtil.filterBeacon(beacon, filter)) {// 是否过滤
				
					// The beacon is added once, whichever observers accept it.
					if (!mTrackBeacons.contains(beacon)) {
						mTrackBeacons.add(beacon);
					}
					observer.addBeacon(beacon);	
				}
			}else {
				
				if (!mTrackBeacons.contains(beacon)) {
					mTrackBeacons.add(beacon);
				}
				observer.addBeacon(beacon);
			}
			
		}
	}
	
	public boolean isBeaconObserverEmpty(){
		
		// A null list and an empty list both count as empty.
		if (mObservers!=null && mObservers.size()>0) {
			return false;
		}
		
		return true;
	}

	/**
	 * 检测丢失事件
	 * @param handler
	 */
	public void checkDeadBeacon(Handler handler){
		for (BeaconObserver observer:mObservers) {
			handler.post(observer);
		}
	}
	
}
