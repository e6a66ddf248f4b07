package com.jaldalia.blesdk.ibeacon;

/**
 * Callback interface used to deliver requested beacon metadata.
 */
public interface BeaconDataNotifier {

    /**
     * Delivers the BeaconData instance associated with the given Beacon, or a
     * DataProviderException describing why the data could not be retrieved.
     */
    void beaconDataUpdate(Beacon beacon, BeaconData data, DataProviderException exception);
}
