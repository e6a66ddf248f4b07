/*
 * Parse returns a 20-byte frame 0xEA 0x01 0x02 0x00 with the other sixteen bytes zero; Create
 * ignores its argument.
 */
package com.jaldalia.blesdk.pack;

public class UUIDReadPackage implements HwePackage {

    byte[] pack = new byte[20];

    @Override
    public void Create(String string) {

    }

    @Override
    public byte[] Parse() {
        pack[0] = (byte) 0xea;
        pack[1] = (byte) 0x01;
        pack[2] = (byte) 0x02;
        pack[3] = (byte) 0x00;
        return pack;
    }
}
