package com.jaldalia.blesdk.ibeacon;

/**
 * Interface for distance calculator to approximate the distance between a
 * Bluetooth LE device and the calling device.
 *
 */
public interface DistanceCalculator {
    /**
     * Takes an integer txPower and a double rssi, and returns the approximate distance.
     */
    double calculateDistance(int txPower, double rssi);
}
