/*
 * The constructor accepts a decimal interval from 1 to 102 and throws otherwise. Parse then yields
 * 0xEA 0x06 0x01 0x01 plus the value as one byte, so "50" ends in 0x32.
 */
package com.jaldalia.blesdk.pack;

public class IntervalWritePackage implements HwePackage {
    public IntervalWritePackage(String str) throws Exception {
        string = str;
        int interval = Integer.valueOf(string);
        if(interval >= 0x1 && interval <= 0x66) return ;
        else throw new Exception("interval range is between 1*100ms and 102*100ms");
    }

    String string;

    @Override
    public void Create(String string) {
    }
byte[] pack = new byte[5];
    @Override
    public byte[] Parse() {
        pack[0] = (byte)0xea;
        pack[1] = (byte) 0x06;
        pack[2] = (byte) 0x01;
        pack[3] = (byte)0x01;
        pack[4] = Byte.valueOf(string);
        return pack;
    }
}
