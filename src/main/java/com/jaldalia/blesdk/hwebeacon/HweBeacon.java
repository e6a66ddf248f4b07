package com.jaldalia.blesdk.hwebeacon;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaldalia.blesdk.element.Identifier;
import com.jaldalia.blesdk.ibeacon.Beacon;

/**
 * Beacon whose identifiers read as uuid (id1), major (id2) and minor (id3), with the record's last
 * byte exposed as state.
 */
public class HweBeacon extends Beacon {
	public static final String TAG = "HweBeacon";
	protected HweBeacon(Parcel in) {
		super(in);
		// Both the parcel and default constructors install this calculator, so new and unparceled
		// beacons compute distance the same way.
		setDistanceCalculator(new HweBeaconDistanceCalculator());
	}

	public HweBeacon() {
		setDistanceCalculator(new HweBeaconDistanceCalculator());
	}
	
	/**
	 * uuid of HweBeacon 
	 * @return
	 */
	public Identifier getUuid(){
		return getId1();
	}

	/**
	 * major of HweBeacon
	 * @return
	 */
	public Identifier getMajor(){
		return getId2();
	}
	
	/**
	 * HweBeacon's last byte
	 */
	public int getState(){
		return getLastbyte();
	}
	
	/**
	 * HweBeacon's minor
	 * @return
	 */
	public Identifier getMinor(){
		return getId3();
	}

	public static class Builder extends Beacon.Builder {
		@Override 
		public Beacon build() {
			// Wraps the generic build result so callers of this builder always get a HweBeacon.
			return new HweBeacon(super.build());
		}
	}

	/**
	 * Copies the built beacon's fields, including its device and last byte; lists are shared, not
	 * duplicated. The distance is computed with HweBeaconDistanceCalculator.
	 */
	protected HweBeacon(Beacon beacon) {
		this.mBluetoothAddress = beacon.getBluetoothAddress();
		this.mIdentifiers = beacon.getIdentifiers();
		this.mBeaconTypeCode = beacon.getBeaconTypeCode();
		this.mDataFields = beacon.getDataFields();
		this.mDistance = beacon.getDistance();
		this.mRssi = beacon.getRssi();
		this.mTxPower = beacon.getTxPower();
		this.mlastbyte	= beacon.getLastbyte();
		this.mBleDevice = beacon.getBleDevice();
		this.mBluetoothName = beacon.getBluetoothName();
		setDistanceCalculator(new HweBeaconDistanceCalculator());
	}

	/**
	 * Required for all implementations of parcelable
	 */
	public static final Parcelable.Creator<HweBeacon> CREATOR = new Parcelable.Creator<HweBeacon>()  {
		@Override
		public HweBeacon createFromParcel(Parcel parcel) {
			return new HweBeacon(parcel);
		}

		@Override
		public HweBeacon[] newArray(int size) {
			return new HweBeacon[size];
		}
	};
	
}
