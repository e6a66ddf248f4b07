/*
 * Writes an alert level to the standard Link Loss service (0x1803, characteristic 0x2A06) of the
 * beacon once the GattWriter base passes a connected BluetoothGatt to write. The constructor flag
 * picks the value: 2 when true, 0 when false. When the flag is false and the write is accepted, a
 * one-shot Timer disconnects and closes the connection after five seconds, reaching it through
 * mGatt.
 */
package com.jaldalia.blesdk.hwebeacon;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.jaldalia.blesdk.client.base.GattWriter;
import com.jaldalia.blesdk.client.base.GattWriterCallback;
import com.jaldalia.blesdk.ibeacon.Beacon;
import com.jaldalia.blesdk.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressLint("NewApi")
public class HweLinkLossWriter extends GattWriter {

    /**
     * Keeps the connection given to write so the delayed task can disconnect and close it; the
     * task then sets it to null.
     */
    private BluetoothGatt mGatt;

    private Boolean mFlag;

    public HweLinkLossWriter(Context context, Beacon beacon, GattWriterCallback writerCallback,Boolean flag) {
        super(context, beacon, writerCallback);
        mFlag = flag;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("NewApi")
    @Override
    protected void write(BluetoothGatt gatt) {
        mGatt = gatt;
        byte[] comon = {2};
        byte[] comoff = {0};
        LogUtil.d("czf", "link loss write");
        String uuid = "00001803-0000-1000-8000-00805f9b34fb";
        LogUtil.d("czf", "link loss uuid " + uuid);
        BluetoothGattService service = gatt.getService(UUID
                .fromString(uuid));
        LogUtil.d("czf", " link loss service");
        // With no such service nothing is written and no timer is scheduled.
        if (service == null) {
            LogUtil.d("czf", "link loss service null");
        } else {
            String chuuid = "00002a06-0000-1000-8000-00805f9b34fb";
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(chuuid));
            if(mFlag) characteristic.setValue(comon);
            else
            characteristic.setValue(comoff);
            // A true result only means the write was started, so the timer starts from here and
            // not from a write callback.
            if (gatt.writeCharacteristic(characteristic)) {
                // turning link loss off: drop the connection after 5 seconds
                if(!mFlag){
                    Timer timer = new Timer();//创建Timer实例化
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            mGatt.disconnect();
                            mGatt.close();
                            mGatt = null;
                            timer.cancel();
                        }
                    };
                    // 5000 ms delay; the task cancels its own Timer, so the timer thread ends
                    // after one run.
                    timer.schedule(task,5000);
                }
                LogUtil.d("czf", "write link loss sucess");
            }
        }
    }
}
