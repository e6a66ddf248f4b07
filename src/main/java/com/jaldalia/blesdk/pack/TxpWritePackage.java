/*
 * The constructor accepts a decimal value from 0 to 255 and throws otherwise. Parse yields 0xEA
 * 0x04 0x01 0x01 and the value as one byte.
 */
package com.jaldalia.blesdk.pack;

public class TxpWritePackage implements HwePackage {
    public TxpWritePackage(String str) throws Exception {
        string = str;
        int realTxp = Integer.valueOf(string);
        if(realTxp >=0 && realTxp <= 0xff)return ;
        else throw new Exception("Txp range is between 0 and 255");
    }
    String string;
    byte[] pack = new byte[5];
    @Override
    public void Create(String string) {

    }

    @Override
    public byte[] Parse() {
        pack[0] = (byte) 0xea;
        pack[1] = (byte) 0x04;
        pack[2] = (byte) 0x01;
        pack[3] = (byte) 0x01;
        // The int cast keeps the low eight bits, so "200" is stored as 0xC8, which Byte.valueOf
        // would reject.
        pack[4] = (byte) Integer.valueOf(string).intValue();
        return pack;
    }
}
