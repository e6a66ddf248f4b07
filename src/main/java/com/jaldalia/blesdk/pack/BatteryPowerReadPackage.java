/*
 * Parse fills a 5-byte frame as 0xEA 0x05 0x02 0x00 0x00 and returns it; Create ignores its
 * argument.
 */
package com.jaldalia.blesdk.pack;

public class BatteryPowerReadPackage implements HwePackage {
    byte[] pack = new byte[5];
    @Override
    public void Create(String string) {
    }

    @Override
    public byte[] Parse() {
        pack[0] = (byte) 0xea;
        pack[1] = (byte) 0x05;
        pack[2] = (byte) 0x02;
        pack[3] = (byte) 0x00;
        return pack;
    }
}
