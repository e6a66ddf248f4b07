package com.jaldalia.blesdk.ibeacon;

/**
 * A collection of metadata about a given Beacon.
 */
public interface BeaconData {

    /**
     * Coordinates are boxed Doubles, so callers must handle null.
     */
    Double getLatitude();
    Double getLongitude();
    void setLatitude(Double latitude);
    void setLongitude(Double longitude);

    /**
     * Gets an arbitrary value for the given property key in this beacon metadata instance.
     */
    String get(String key);

    /**
     * Sets an arbitrary value for the given property key on this beacon metadata instance.
     */
    void set(String key, String value);
    
    /**
     * Synchronizes contents of this BeaconData instance with the source data of this BeaconData.
     * The notifier provided is called with the result.
     */
    void sync(BeaconDataNotifier notifier);
    /**
     * Sync reports its result through the notifier, not a return value.
     */
    boolean isDirty();
}
