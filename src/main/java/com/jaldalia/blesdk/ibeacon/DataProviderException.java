package com.jaldalia.blesdk.ibeacon;

/**
 * Tells a BeaconDataNotifier why the metadata of a beacon could not be retrieved.
 */
public class DataProviderException extends Exception {
}
