/*
 * Holds the SDK-wide log tag, version name and log level.
 */
package com.jaldalia.blesdk.conf;

public class Configure {

    public static final String TAG = "HweBleSdk";
    
    public static String VERSION_NAME = "jaldalia";

    public static int LogLevel = 0;
}
