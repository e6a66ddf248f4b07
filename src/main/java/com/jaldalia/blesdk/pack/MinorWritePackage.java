/*
 * Builds a 6-byte minor frame: 0xEA 0x03 0x01 0x02, then the bytes of an Identifier made from the
 * decimal string, copied in from index 4. The string is kept as given and parsed again in Parse.
 */
package com.jaldalia.blesdk.pack;

import com.jaldalia.blesdk.element.Identifier;
import com.jaldalia.blesdk.utils.LogUtil;

public class MinorWritePackage implements HwePackage {
    public MinorWritePackage(String str){
        string = str;
        int minor = Integer.valueOf(string);
        LogUtil.d("czf", "minor value " + minor);
        // The exception is caught at once, so a value outside 0 to 65535 only prints a stack trace
        // and construction still succeeds.
        if(minor<0 || minor>65535) {
            try {
                throw new Exception("minor range is  between 0 and 65535");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    String string;
    byte[] pack = new byte[6];
    @Override
    public void Create(String string) {

    }

    @Override
    public byte[] Parse() {
    Identifier identifier = Identifier.fromInt(Integer.valueOf(string));
    byte[] cd = identifier.toByteArray();
        pack[0] = (byte) 0xea;
        pack[1] = (byte) 0x03;
        pack[2] = (byte) 0x01;
        pack[3] = (byte) 0x02;
        System.arraycopy(cd,0,pack,4,cd.length);
        return pack;
    }
}
