/*
 * Represents one beacon sighting as a Parcelable value. The Builder fills the fields, and equals
 * and hashCode key the beacon by identifiers and address only. The Parcel constructor reads back
 * exactly what writeToParcel writes, in the same order. The distance is computed lazily from tx
 * power and rssi by a DistanceCalculator set from outside, and it is never written to the parcel.
 */
package com.jaldalia.blesdk.ibeacon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.jaldalia.blesdk.element.Identifier;

import java.util.ArrayList;
import java.util.List;

/**
 * One sighting of a beacon: its identifiers, the device that sent it, the record's type code, tx
 * power and last byte, and the rssi it was received with. Two sightings of one beacon (same
 * identifiers and address) are equal, whatever their rssi.
 */
public class Beacon implements Parcelable {

    /**
     * When built by HweBeaconParser these are uuid, major and minor, in that order; getId1 to
     * getId3 read them by position.
     */
    protected List<Identifier> mIdentifiers = new ArrayList<Identifier>();
    protected List<Long> mDataFields = new ArrayList<Long>();
    protected String mBluetoothAddress;
    protected String mBluetoothName;
    protected BluetoothDevice mBleDevice;
    protected int mBeaconTypeCode;
    protected int mRssi;
    protected int mTxPower;
    protected int mlastbyte;
    /**
     * Null until getDistance computes it with the distance calculator.
     */
    protected Double mDistance;
    /**
     * Without a calculator getDistance returns null; once getDistance has stored a value, setting
     * another calculator does not change that value, since nothing here clears mDistance.
     */
    private DistanceCalculator mDistanceCalculator;

    protected Beacon() {
    }

    protected Beacon(Parcel in) {
        // Fields are read in the order writeToParcel writes them. Adding or moving a field needs
        // the same change on both sides, or every later field is read from the wrong place.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            byte[] bytes = in.createByteArray();
            // Each identifier travels as a length-prefixed byte array, so its length of 2 or 16
            // comes back with it.
            mIdentifiers.add(Identifier.fromBytes(bytes, 0, bytes.length));
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            mDataFields.add(in.readLong());
        }
        mBluetoothAddress = in.readString();
        mBluetoothName = in.readString();
        // The class loader of BluetoothDevice is needed to rebuild the parcelled device.
        mBleDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mBeaconTypeCode = in.readInt();
        mRssi = in.readInt();
        mTxPower = in.readInt();
        mlastbyte = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each list's count is written first so the reader knows how many entries to take.
        out.writeInt(mIdentifiers.size());
        for (Identifier identifier : mIdentifiers) {
            out.writeByteArray(identifier.toByteArray());
        }
        out.writeInt(mDataFields.size());
        for (Long field : mDataFields) {
            out.writeLong(field);
        }
        out.writeString(mBluetoothAddress);
        out.writeString(mBluetoothName);
        out.writeParcelable(mBleDevice, flags);
        out.writeInt(mBeaconTypeCode);
        out.writeInt(mRssi);
        out.writeInt(mTxPower);
        out.writeInt(mlastbyte);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setDistanceCalculator(DistanceCalculator calculator) {
        mDistanceCalculator = calculator;
    }

    /**
     * The calculator's distance for this beacon's tx power and rssi, or null while it has no
     * calculator.
     */
    public Double getDistance() {
        if (mDistance == null && mDistanceCalculator != null) {
            // Runs on the first call only; tx power -59 with rssi -65 comes to about 2.01 m in
            // BeaconDataPathTest.
            mDistance = mDistanceCalculator.calculateDistance(mTxPower, mRssi);
        }
        return mDistance;
    }

    public Identifier getId1() {
        // Throws IndexOutOfBoundsException when there are no identifiers; getId2 and getId3
        // likewise need two and three entries.
        return mIdentifiers.get(0);
    }

    public Identifier getId2() {
        return mIdentifiers.get(1);
    }

    public Identifier getId3() {
        return mIdentifiers.get(2);
    }

    public List<Identifier> getIdentifiers() {
        // Returns the internal list itself, so changes made through it change this beacon and its
        // hash code.
        return mIdentifiers;
    }

    public List<Long> getDataFields() {
        return mDataFields;
    }

    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }

    public String getBluetoothName() {
        return mBluetoothName;
    }

    public BluetoothDevice getBleDevice() {
        return mBleDevice;
    }

    public int getBeaconTypeCode() {
        return mBeaconTypeCode;
    }

    public int getRssi() {
        return mRssi;
    }

    public int getTxPower() {
        return mTxPower;
    }

    public int getLastbyte() {
        return mlastbyte;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        // Rssi, tx power, type code and distance play no part, so sightings of one beacon at -60
        // and -62 are equal and collapse to one entry in a set.
        return mIdentifiers.equals(other.mIdentifiers)
                && (mBluetoothAddress == null ? other.mBluetoothAddress == null
                : mBluetoothAddress.equals(other.mBluetoothAddress));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal beacons hash alike.
        return 31 * mIdentifiers.hashCode()
                + (mBluetoothAddress == null ? 0 : mBluetoothAddress.hashCode());
    }

    public static class Builder {

        /**
         * One instance per Builder: build hands it out without copying, so setters called after
         * build still change the beacon already returned.
         */
        private final Beacon mBeacon = new Beacon();

        public Beacon build() {
            return mBeacon;
        }

        public Builder setIdentifiers(List<Identifier> identifiers) {
            // Keeps the caller's list rather than a copy.
            mBeacon.mIdentifiers = identifiers;
            return this;
        }

        /**
         * Keeps the device, with its address and name.
         */
        public Builder setBleDevice(BluetoothDevice device) {
            mBeacon.mBleDevice = device;
            // The device must not be null, since its address and name are read here.
            mBeacon.mBluetoothAddress = device.getAddress();
            mBeacon.mBluetoothName = device.getName();
            return this;
        }

        public Builder setBeaconTypeCode(int beaconTypeCode) {
            mBeacon.mBeaconTypeCode = beaconTypeCode;
            return this;
        }

        public Builder setRssi(int rssi) {
            mBeacon.mRssi = rssi;
            return this;
        }

        public Builder setTxPower(int txPower) {
            mBeacon.mTxPower = txPower;
            return this;
        }

        public Builder setLastbyte(int lastbyte) {
            mBeacon.mlastbyte = lastbyte;
            return this;
        }
    }
}
