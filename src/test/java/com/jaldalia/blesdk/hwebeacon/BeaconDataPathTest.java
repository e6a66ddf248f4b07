/*
 * Checks the path from raw advertising bytes to a usable beacon. HweBeaconParser runs on records
 * built by record(), and the parsed HweBeacon then goes through distance, major decryption,
 * parcelling and filtering. Each parse uses a fresh parser, so type-code matching is on unless a
 * test turns it off on its own parser.
 */
package com.jaldalia.blesdk.hwebeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import com.jaldalia.blesdk.client.BeaconFilter;
import com.jaldalia.blesdk.element.Identifier;
import com.jaldalia.blesdk.utils.BeaconUtil;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconDataPathTest {
    private static final byte[] UUID = {(byte) 0xfd, (byte) 0xa5, 0x06, (byte) 0x93, (byte) 0xa4,
            (byte) 0xe2, 0x4f, (byte) 0xb1, (byte) 0xaf, (byte) 0xcf, (byte) 0xc6, (byte) 0xeb,
            0x07, 0x64, 0x78, 0x25};
    /**
     * Obtained with BLUETOOTH_CONNECT granted; every parsed beacon carries this device and its
     * address.
     */
    private BluetoothDevice device;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    /** Flags, then a manufacturer-specific structure with the state byte after the tx power. */
    private static byte[] record(int typeCode, int major, int minor, int txPower, int state) {
        // ByteBuffer is big-endian by default, so putShort writes the type code, major and minor
        // high byte first, as the parser reads them. 31 bytes go into 32: flags {2, 1, 6}, a
        // length of 27, type 0xFF, two company-id bytes, type code, uuid, major, minor, tx power
        // and state. The last byte stays 0 and ends the record.
        return ByteBuffer.allocate(32).put(new byte[]{2, 1, 6, 27, (byte) 0xff, 0x59, 0x00})
                .putShort((short) typeCode).put(UUID).putShort((short) major)
                .putShort((short) minor).put((byte) txPower).put((byte) state).array();
    }

    private HweBeacon parse(byte[] record, int rssi) {
        return (HweBeacon) new HweBeaconParser().fromScanData(record, rssi, device);
    }

    @Test
    public void parsesBeaconOutOfRecord() {
        HweBeacon beacon = parse(record(0x0215, 0x1234, 0x5678, -59, 3), -65);

        assertEquals(Identifier.fromBytes(UUID, 0, 16), beacon.getUuid());
        assertEquals("fda50693-a4e2-4fb1-afcf-c6eb07647825", beacon.getUuid().toString());
        assertEquals(Identifier.fromInt(0x1234), beacon.getMajor());
        assertEquals(Identifier.fromInt(0x5678), beacon.getMinor());
        assertEquals(-59, beacon.getTxPower());
        // The state byte is read because the structure has 26 data bytes, one more than the beacon
        // fields need.
        assertEquals(3, beacon.getState());
        assertEquals(-65, beacon.getRssi());
        assertSame(device, beacon.getBleDevice());
        assertEquals("00:11:22:33:44:55", beacon.getBluetoothAddress());
    }

    @Test
    public void recordsWithoutBeaconGiveNull() {
        byte[] otherCode = record(0x0216, 1, 2, -59, 0);
        // Type code 0x0216 is rejected while matching is on, giving null.
        assertNull(parse(otherCode, -60));
        HweBeaconParser parser = new HweBeaconParser();
        parser.setMatchTypeCodeDisable();
        // With matching off the same record parses, and its major reads 1.
        assertEquals(Identifier.fromInt(1), ((HweBeacon) parser.fromScanData(otherCode, -60, device)).getMajor());

        // Only the flags structure and then a zero length byte, so the loop ends without a beacon.
        assertNull(parse(new byte[]{2, 1, 6, 0, 0}, -60));
    }

    @Test
    public void distanceFollowsTxPowerAndRssi() {
        // ratio 65/59 = 1.1017 lies on the fitted curve: 0.89976*1.1017^7.7095+0.111
        assertEquals(2.01, parse(record(0x0215, 1, 2, -59, 0), -65).getDistance(), 0.01);
        // An rssi of 0 gives exactly -1.0, hence the zero delta.
        assertEquals(-1.0, parse(record(0x0215, 1, 2, -59, 0), 0).getDistance(), 0);
    }

    @Test
    public void decryptMajorUnmasksFromStateTwo() {
        // Major 0x1234 and minor 0x0034 in both records, and only the state differs; at state 2
        // decryptMajor returns "9969" rather than the plain major.
        assertEquals("9969", BeaconUtil.decryptMajor(parse(record(0x0215, 0x1234, 0x0034, -59, 2), -60)));
        // At state 0 the major comes back unchanged as decimal text: 0x1234 is 4660.
        assertEquals("4660", BeaconUtil.decryptMajor(parse(record(0x0215, 0x1234, 0x0034, -59, 0), -60)));
    }

    @Test
    public void beaconSurvivesParcel() {
        HweBeacon beacon = parse(record(0x0215, 0x1234, 0x5678, -59, 3), -65);
        Parcel parcel = Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0);
        HweBeacon copy = HweBeacon.CREATOR.createFromParcel(parcel);

        // equals compares only identifiers and address, so the remaining fields are checked one by
        // one below.
        assertEquals(beacon, copy);
        assertEquals(beacon.getIdentifiers(), copy.getIdentifiers());
        assertEquals(beacon.getTxPower(), copy.getTxPower());
        assertEquals(beacon.getRssi(), copy.getRssi());
        assertEquals(beacon.getState(), copy.getState());
        assertEquals(beacon.getBeaconTypeCode(), copy.getBeaconTypeCode());
        assertEquals(beacon.getBleDevice(), copy.getBleDevice());
        assertEquals(beacon.getDistance(), copy.getDistance());
    }

    @Test
    public void filterPassesOnlyMatchingBeacons() {
        HweBeacon beacon = parse(record(0x0215, 0x1234, 0x5678, -59, 0), -65);

        // filterBeacon returns true for a beacon the filter rejects; an empty filter, or one whose
        // every field matches, rejects nothing.
        assertFalse(BeaconUtil.filterBeacon(beacon, new BeaconFilter.Builder().build()));
        assertFalse(BeaconUtil.filterBeacon(beacon, new BeaconFilter.Builder()
                .setAddress("00:11:22:33:44:55").setUuid(Identifier.fromBytes(UUID, 0, 16))
                .setMajor(Identifier.fromInt(0x1234)).setMinor(Identifier.fromInt(0x5678)).build()));
        // One mismatching field is enough to reject, whether address, uuid, major or minor.
        assertTrue(BeaconUtil.filterBeacon(beacon, new BeaconFilter.Builder().setAddress("00:11:22:33:44:66").build()));
        assertTrue(BeaconUtil.filterBeacon(beacon, new BeaconFilter.Builder().setUuid(Identifier.fromBytes(new byte[16], 0, 16)).build()));
        assertTrue(BeaconUtil.filterBeacon(beacon, new BeaconFilter.Builder().setMajor(Identifier.fromInt(1)).build()));
        assertTrue(BeaconUtil.filterBeacon(beacon, new BeaconFilter.Builder().setMinor(Identifier.fromInt(1)).build()));
    }
}
