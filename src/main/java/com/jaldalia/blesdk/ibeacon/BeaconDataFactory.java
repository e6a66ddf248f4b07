package com.jaldalia.blesdk.ibeacon;

/**
 * Interface for a BeaconDataFactory class.  Implementers of this interface retrieve
 * BeaconData instances for a provided instance of a Beacon.
 */
public interface BeaconDataFactory {
    /**
     * The result arrives through the notifier, not as a return value.
     */
    void requestBeaconData(Beacon beacon, BeaconDataNotifier notifier);
}
