/*
 * Tracks which beacons are in range for one tagged observer and reports enter, update and leave
 * events to a subclass. addBeacon stamps each sighting with the current time, fires onBeaconUpdate
 * every time and fires onBeaconRegionIn on first sight. run, called periodically, drops beacons
 * not seen for more than 15 seconds and fires onBeaconRegionOut for each. Every access to the map
 * synchronizes on the map itself, so sightings from worker threads and the periodic check never
 * interleave.
 */
package com.jaldalia.blesdk.client;

import com.jaldalia.blesdk.hwebeacon.HweBeacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*******************************************************************************
 * 类说明 : 基站数据观察者(蓝牙信标数据观察者)
 * 
 *
 *******************************************************************************/
public abstract class BeaconObserver implements Runnable {
	private static final String TAG = "BeaconObserver";
	private BeaconFilter mFilter; // beacon过滤器
	private int mTag; //标签

	/**
	 * Maps each beacon to the time, in milliseconds, it was last reported; HashMap merges repeat
	 * sightings through HweBeacon's equals and hashCode.
	 */
	private Map<HweBeacon, Long> mFilteredBeacons; //已经过滤的beacon列表
	private List<HweBeacon> rtBeacons;
	/**
	 * Example: a beacon last seen at 1000 ms stays through a check at 16000 ms (interval 15000,
	 * not greater) and is dropped by any later check.
	 */
	private final long deadtime = 15000; // 超时时间
	
	public BeaconObserver(int tag, BeaconFilter filter) {
		mTag = tag;
		mFilter = filter;
		mFilteredBeacons = new HashMap<HweBeacon, Long>();
	}

	public void setBeaconFilter(BeaconFilter filter) {
		this.mFilter = filter;
	}
	
	public BeaconFilter getFilter(){
		return this.mFilter ;
	}
	
	public void setTag(int tag) {
		mTag = tag;
	}
	
	public int getTag() {
		return mTag;
	}

	public void addBeacon(HweBeacon b) {

		synchronized (mFilteredBeacons) {

			// A new beacon gets onBeaconUpdate before onBeaconRegionIn, and both callbacks run
			// while the map lock is held.
			onBeaconUpdate(mTag, b);
			
			if (mFilteredBeacons.containsKey(b)) {
				// Removing before putting also stores the new HweBeacon object as the key, since
				// put on an existing key keeps the old key object.
				mFilteredBeacons.remove(b);
				mFilteredBeacons.put(b, System.currentTimeMillis());
			} else {
				onBeaconRegionIn(mTag, b);
				mFilteredBeacons.put(b, System.currentTimeMillis());
			}
		}
	}

	/**
	 * No onBeaconRegionOut is fired for a beacon removed here.
	 */
	public void removeBeacon(HweBeacon b) {
		synchronized (mFilteredBeacons) {

			if (mFilteredBeacons.containsKey(b)) {
				mFilteredBeacons.remove(b);
			}
		}
	}

	@Override
	public void run() {
		synchronized (mFilteredBeacons) {

			if (mFilteredBeacons != null && mFilteredBeacons.size() > 0) {
				Iterator<Map.Entry<HweBeacon, Long>> iter = mFilteredBeacons.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<HweBeacon, Long> entry = iter.next();
					long interval = System.currentTimeMillis()
							- entry.getValue();
					if (interval > deadtime) {
						onBeaconRegionOut(mTag, entry.getKey());
						// Removing through the iterator is what lets entries be deleted during
						// this loop without a ConcurrentModificationException.
						iter.remove();
					}
				}
			}
		}
	}
	
	/**
	 * 获得基站列表
	 * 
	 * @return
	 */
	public List<HweBeacon> getRealTimeRegionBeacons() {

		if (mFilteredBeacons != null) {

			// The same list object is reused and refilled on each call. After clearBeacons this
			// returns a new, empty list.
			if (rtBeacons == null) {
				rtBeacons = new ArrayList<HweBeacon>();
			} else {
				rtBeacons.clear();
			}

			synchronized (mFilteredBeacons) {
				Iterator<Map.Entry<HweBeacon, Long>> iter = mFilteredBeacons.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<HweBeacon, Long> entry = iter.next();
					rtBeacons.add(entry.getKey());
				}
			}
		}
		return rtBeacons;
	}
	
	/**
	 * 获得实时基站
	 * @return
	 */
	public Set<HweBeacon> getRealTimeBeaconSet(){		
		// Unlike getRealTimeRegionBeacons, this builds a new set on each call, so the caller may
		// keep it; an empty map gives an empty set.
		Set<HweBeacon> beaconSet = new HashSet<HweBeacon>();
		if(mFilteredBeacons != null){
			synchronized (mFilteredBeacons) {
				Iterator<Map.Entry<HweBeacon, Long>> iter = mFilteredBeacons.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<HweBeacon, Long> entry = iter.next();
					beaconSet.add(entry.getKey()) ;
				}
			}
			return beaconSet ;
		}else{
			return beaconSet ;
		}
	}
	
	/**
	 * Empties the beacon map, which stays in place as the lock of later reports and checks.
	 */
	public void clearBeacons(){
		if(mFilteredBeacons != null){
			synchronized (mFilteredBeacons) {
				mFilteredBeacons.clear();
			}
		}
		if(rtBeacons != null){
			rtBeacons.clear();
			rtBeacons = null ;
		}
	}
	
	/**
	 * 每当有基站进入回调函数
	 * 
	 * @param beacon
	 */
	public abstract void onBeaconRegionIn(int tag, HweBeacon beacon);

	/**
	 * 每当有基站离开回调函数
	 * 
	 * @param beacon
	 */
	public abstract void onBeaconRegionOut(int tag, HweBeacon beacon);

	/**
	 * 每当有基站更新回调函数
	 * 
	 * @param beacon
	 */
	public abstract void onBeaconUpdate(int tag, HweBeacon beacon);
}
