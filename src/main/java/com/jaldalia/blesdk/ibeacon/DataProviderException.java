package com.jaldalia.blesdk.ibeacon;

/**
 * Tells why the metadata of a beacon could not be retrieved.
 */
public class DataProviderException extends Exception {

    public DataProviderException(String message) {
        super(message);
    }
}
