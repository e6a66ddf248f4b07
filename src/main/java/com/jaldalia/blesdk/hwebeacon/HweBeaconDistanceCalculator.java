/*
 * Turns a signal strength into a distance estimate from the ratio of |rssi| to |txPower|. Below 1
 * the ratio is raised to the tenth power. From 1 up, the curve A·ratio^B + C is used.
 */
package com.jaldalia.blesdk.hwebeacon;

import com.jaldalia.blesdk.ibeacon.DistanceCalculator;
import com.jaldalia.blesdk.utils.LogUtil;

/**
 * @Description:计算 Hwe的距离
 */
public class HweBeaconDistanceCalculator implements DistanceCalculator {
	private static final String TAG = "HweBeaconDistanceCalculator";
	
    private double A = 0.89976;
    private double B = 7.7095;
    private double C = 0.111;
    
    @Override
    public double calculateDistance(int txPower, double rssi) {
        // A zero rssi returns -1.0 before any ratio is formed.
        if (rssi == 0) {                     
            return -1.0;                     
        } 
        LogUtil.d(TAG, "calculating distance based on rssi:" + rssi + ",txPower:" + txPower);
        
        double distance;
        // Worked examples: rssi -59 with txPower -59 gives ratio 1.0, so the second branch yields
        // 0.89976 + 0.111 = 1.01076. Rssi -30 gives about 0.508^10, near 0.0012.
        double ratio = Math.abs(rssi) * 1.0 / Math.abs(txPower);

        if (ratio < 1.0) {
            distance = Math.pow(ratio, 10);
        } else {
            distance = A * Math.pow(ratio, B) + C;
        }
        LogUtil.d(TAG, "distance:" + distance);
        return distance;
    }

}
