/*
 * Static beacon helpers: a filter test over address, UUID, major and minor; a GATT connect that
 * asks for the LE transport where the platform offers it; and decoding of a possibly masked major
 * into a decimal string, which relies on toInt's big-endian conversion.
 */
package com.jaldalia.blesdk.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

import com.jaldalia.blesdk.client.BeaconFilter;
import com.jaldalia.blesdk.hwebeacon.HweBeacon;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class BeaconUtil {

	/**
	 * Returns true when the beacon fails the filter, that is when any non-null filter field
	 * differs; a filter with every field null returns false.
	 */
	public static boolean filterBeacon(HweBeacon beacon,BeaconFilter filter){
		boolean err = false;
		if(filter.getAddress() != null && (!filter.getAddress().equals(beacon.getBluetoothAddress()))){
			err = true;
		}
		if(filter.getUuid() != null && (!filter.getUuid().equals(beacon.getUuid()))){
			err = true;
		}
		if(filter.getMajor() != null && (!filter.getMajor().equals(
                beacon.getMajor()))){
			err = true;
		}
		if(filter.getMinor() != null && (!filter.getMinor().equals(
				beacon.getMinor()))){
			err = true;
		}
		return err;
	}

    public static void connectGattRft(BluetoothDevice device, Context context,
                                      boolean autoConnect, BluetoothGattCallback gattCallback) {
        // On API 21 and up, the four-argument connectGatt is found by reflection and called with
        // TRANSPORT_LE. The returned BluetoothGatt is not kept, so callers get it through
        // gattCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // use the overload taking a transport argument
            Method connectGatt = null;
            try {
                connectGatt = device.getClass().getMethod("connectGatt",
                        Context.class, boolean.class,
                        BluetoothGattCallback.class, int.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                connectGatt.invoke(device, context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            device.connectGatt(context, autoConnect, gattCallback);
        }
    }

    public static String decryptMajor(HweBeacon beacon){
        byte[] major = beacon.getMajor().toByteArray();
        byte[] minor = beacon.getMinor().toByteArray();
        int power = beacon.getTxPower();
        int state = beacon.getState();
        // Example: major 0x12 0x34, minor low byte 0x05 and power 3 give 0x17 0x37, returned as
        // "5943". Minor needs at least two bytes, major at most two, and power must fit a byte.
        if(state >= 2){
            // major is XOR-masked with the low minor byte and the tx power
            String powers = String.valueOf(power);
            byte[] bytes = new byte[2];
            byte[] new_byte = new byte[2];
            new_byte[0] = minor[1];
            new_byte[1] = Byte.valueOf(powers);
            int len = major.length;
            for(int i = 0;i < len;i++){
                bytes[i] = (byte)(major[i] ^ new_byte[i]);
            }
            return Integer.toString(toInt(bytes));
        }
        else{
            return Integer.toString(toInt(major));
        }
    }

    /**
     * Reads four bytes from offset as a big-endian int.
     */
    private static int bytestoint(byte[] src, int offset) {
		return (src[offset] & 0xFF) << 24 | (src[offset + 1] & 0xFF)
				<< 16 | (src[offset + 2] & 0xFF) << 8 | (src[offset + 3] & 0xFF);
	}

    /**
     * Each byte is masked to 0 to 255 and shifted by its distance from the end, so {0x01, 0x02}
     * gives 258 and an empty array gives 0.
     */
    public static int toInt(byte[] bytes) {
        if (bytes.length > 2) {
            throw new UnsupportedOperationException("Only supported for Identifiers with max byte length of 2");
        }

        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result |= (bytes[i] & 0xff) << ((bytes.length - i - 1) * 8);
        }

        return result;
    }
}
