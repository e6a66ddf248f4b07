/*
 * Holds an immutable beacon identifier. Bytes are copied in on creation and cloned on the way out,
 * so no caller can change a value once made, which keeps equals and hashCode stable in sets and
 * maps; toString picks its format by length.
 */
package com.jaldalia.blesdk.element;

import java.util.Arrays;

/**
 * One beacon identifier, held as its big-endian bytes: sixteen for a uuid, two for a major or a
 * minor. Two identifiers with the same bytes are equal.
 */
public class Identifier {

    private final byte[] mValue;

    private Identifier(byte[] value) {
        mValue = value;
    }

    /**
     * Takes bytes start (inclusive) to end (exclusive) of the array as the identifier.
     */
    public static Identifier fromBytes(byte[] bytes, int start, int end) {
        // copyOfRange pads with zeros when end passes the array length and throws when start is
        // above end.
        return new Identifier(Arrays.copyOfRange(bytes, start, end));
    }

    /**
     * Two bytes, big-endian; only the low 16 bits of the value are kept.
     */
    public static Identifier fromInt(int intValue) {
        // For 0x1234 the bytes are {0x12, 0x34}; 70000 (0x11170) keeps only 0x1170.
        return new Identifier(new byte[]{(byte) (intValue >> 8), (byte) intValue});
    }

    public byte[] toByteArray() {
        return mValue.clone();
    }

    /**
     * Lower-case hex, two digits a byte, for example {0xea, 0x02} gives "ea02".
     */
    public static String byteArrayToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * A two-byte identifier reads as its unsigned number, a sixteen-byte one as uuid text, any
     * other as hex.
     */
    @Override
    public String toString() {
        if (mValue.length == 2) {
            // Masking each byte with 0xff keeps it unsigned, so {0x12, 0x34} reads 4660 and {0xff,
            // 0xff} 65535 rather than a negative number.
            return Integer.toString((mValue[0] & 0xff) << 8 | (mValue[1] & 0xff));
        }
        String hex = byteArrayToString(mValue);
        if (mValue.length == 16) {
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                    + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
        }
        // One byte 0x0a gives "0x0a"; an empty array gives "0x".
        return "0x" + hex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && Arrays.equals(mValue, ((Identifier) o).mValue);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mValue);
    }
}
