/*
 * Wraps android.util.Log so a message goes out only when its level constant is at least
 * Configure.LogLevel. For example, with LogLevel 2 the d calls are dropped while i and e still
 * log.
 */
package com.jaldalia.blesdk.utils;

import android.util.Log;

import com.jaldalia.blesdk.conf.Configure;

public class LogUtil {

	public static final int version = 0;
	public static final int debug = 1;
	public static final int info = 2;
	public static final int error = 3;

	public static void i(String TAG, String msg) {
		if (info >= Configure.LogLevel) {
			Log.i(TAG, msg);
		}
	}

	public static void d(String TAG, String msg) {
		if (debug >= Configure.LogLevel) {
			Log.d(TAG, msg);
		}
	}

	public static void e(String TAG, String msg) {
		if (error >= Configure.LogLevel) {
			Log.e(TAG, msg);
		}
	}

}
