/*
 * Walks an advertising record structure by structure and builds a beacon from the first
 * manufacturer-specific structure that is long enough and, unless matching is turned off, carries
 * the beacon type code. All offsets are taken from data, the first byte after a structure's length
 * and type bytes.
 */
package com.jaldalia.blesdk.hwebeacon;

import android.bluetooth.BluetoothDevice;

import com.jaldalia.blesdk.element.Identifier;
import com.jaldalia.blesdk.ibeacon.Beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the beacon in an advertising record. The record is a run of structures (length, type,
 * data), ended by a zero length. The beacon is a manufacturer-specific structure (type 0xFF):
 * company id (2), type code (2, 0x02 0x15), uuid (16), major (2), minor (2), tx power (1, signed)
 * and, where the structure has it, the state byte.
 */
public class HweBeaconParser {

    private static final int TYPE_MANUFACTURER = 0xff;
    private static final int BEACON_TYPE_CODE = 0x0215;
    /**
     * Company id, type code, uuid, major, minor and tx power take 2 + 2 + 16 + 2 + 2 + 1 = 25 data
     * bytes; a structure with more data also supplies the state byte.
     */
    private static final int BEACON_LENGTH = 25;

    /**
     * Set once per parser and never reset, so a parser that has been made lax stays lax.
     */
    private boolean mMatchTypeCode = true;

    /**
     * Takes a manufacturer-specific structure as a beacon whatever its type code.
     */
    public void setMatchTypeCodeDisable() {
        mMatchTypeCode = false;
    }

    /**
     * Returns a HweBeacon, or null when the record holds no beacon.
     */
    public Beacon fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device) {
        int pos = 0;
        while (pos < scanRecord.length && scanRecord[pos] != 0) {
            int length = scanRecord[pos] & 0xff;
            int end = pos + 1 + length;
            // A structure whose length runs past the end of the array stops the parse with null
            // rather than reading out of bounds.
            if (end > scanRecord.length) {
                return null;
            }
            // end - data is the structure's length minus its type byte; for a length of 27 that is
            // 26, at least 25 and above it, so the state byte is read too.
            int data = pos + 2;
            if ((scanRecord[pos + 1] & 0xff) == TYPE_MANUFACTURER && end - data >= BEACON_LENGTH) {
                // Bytes data and data + 1 are the company id, which is never checked.
                int typeCode = (scanRecord[data + 2] & 0xff) << 8 | (scanRecord[data + 3] & 0xff);
                if (!mMatchTypeCode || typeCode == BEACON_TYPE_CODE) {
                    List<Identifier> identifiers = new ArrayList<Identifier>();
                    identifiers.add(Identifier.fromBytes(scanRecord, data + 4, data + 20));
                    identifiers.add(Identifier.fromBytes(scanRecord, data + 20, data + 22));
                    identifiers.add(Identifier.fromBytes(scanRecord, data + 22, data + 24));
                    // With exactly 25 data bytes there is no state byte and the state is 0.
                    int state = end - data > BEACON_LENGTH ? scanRecord[data + 25] & 0xff : 0;
                    return new HweBeacon.Builder()
                            .setIdentifiers(identifiers)
                            .setBeaconTypeCode(typeCode)
                            .setTxPower(scanRecord[data + 24])
                            .setLastbyte(state)
                            .setRssi(rssi)
                            .setBleDevice(device)
                            .build();
                }
            }
            // For flags {2, 1, 6} at 0, pos moves to 3; a zero length byte there, or the end of
            // the array, ends the loop with null.
            pos = end;
        }
        return null;
    }
}
