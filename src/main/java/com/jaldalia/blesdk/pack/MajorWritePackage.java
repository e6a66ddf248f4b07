/*
 * Builds a 6-byte major frame: 0xEA 0x02 0x01 0x02, then the bytes of an Identifier made from the
 * decimal string, copied in from index 4. The string is kept as given and parsed again in Parse; a
 * non-numeric string throws NumberFormatException in both places.
 */
package com.jaldalia.blesdk.pack;

import com.jaldalia.blesdk.element.Identifier;
import com.jaldalia.blesdk.utils.LogUtil;

public class MajorWritePackage implements HwePackage {
    public MajorWritePackage(String str){
        string = str;
        int major = Integer.valueOf(string);
        LogUtil.d("czf", "major value " + major);
        // The exception is caught at once, so a value outside 0 to 65535 only prints a stack trace
        // and the object is still built.
        if(major<0 || major>65535) {
            try {
                throw new Exception("major range is between 0 and 65535");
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
        pack[1] = (byte) 0x02;
        pack[2] = (byte) 0x01;
        pack[3] = (byte) 0x02;
        System.arraycopy(cd,0,pack,4,cd.length);
        LogUtil.d("czf", "byte pack =" + pack.toString());
        return pack;
    }
}
