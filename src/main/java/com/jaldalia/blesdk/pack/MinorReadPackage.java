/*
 * Parse fills a 6-byte frame as 0xEA 0x03 0x02 0x00 0x00 0x00 and returns it; Create ignores its
 * argument.
 */
package com.jaldalia.blesdk.pack;

public class MinorReadPackage implements HwePackage {
    byte[] pack = new byte[6];

    @Override
    public void Create(String string) {

    }

    @Override
    public byte[] Parse() {
        pack[0] = (byte) 0xea;
        pack[1] = (byte) 0x03;
        pack[2] = (byte) 0x02;
        pack[3] = (byte) 0x00;
        return pack;
    }
}
