/*
 * Command frame contract: Parse returns the frame bytes; Create receives a string.
 */
package com.jaldalia.blesdk.pack;

public interface HwePackage {
    public  void Create(String string);
    public byte[] Parse();
}
