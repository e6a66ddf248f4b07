/*
 * The constructor accepts a decimal level from 0 to 7 and throws otherwise. Parse then yields 0xEA
 * 0x07 0x01 0x01 plus the level as one byte, so "3" ends in 0x03.
 */
package com.jaldalia.blesdk.pack;

public class SendPowerWritePackage implements HwePackage {
    public SendPowerWritePackage(String str) throws Exception {
        string = str;
        int power = Integer.valueOf(string);
        if(power >=0 && power <= 0x07)return ;
        else throw new Exception("sendpower range is bentween 0dbm and -30dbm");
    }
    String string;
    byte[] pack = new byte[5];
    @Override
    public void Create(String string) {

    }

    @Override
    public byte[] Parse() {
        pack[0] = (byte) 0xea;
        pack[1] = (byte) 0x07;
        pack[2] = (byte) 0x01;
        pack[3] = (byte) 0x01;
        pack[4] = Byte.valueOf(string);
        return pack;
    }
}
