/*
 * Keeps one process-wide instance that wraps an Android SensorManager, one Sensor and a listener,
 * and exposes a reversal flag through a getter. getInstance builds the instance on first call
 * while holding the class lock. register attaches the listener at UI delay, and release detaches
 * it; both act only when a sensor is set. The caller pairs the two calls around the period of
 * interest.
 */
package com.melnotra.melnotra_zh.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class DeviceSensorManager {

    private Context mContext;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private DeviceSensorEventListener mListener;
    private boolean isReversal = false;

    public DeviceSensorManager(Context context) {
        this.mContext = context;
    }

    private static DeviceSensorManager instance;

    /**
     * Only the context passed on the first call is kept; later calls return the existing instance
     * whatever context they pass.
     */
    public static DeviceSensorManager getInstance(Context context) {
        synchronized (DeviceSensorManager.class) {
            if (instance == null) {
                instance = new DeviceSensorManager(context);
            }
        }
        return instance;
    }

    public void register() {
        if (mSensor != null)
            mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Unregisters the listener from every sensor it was registered for.
     */
    public void release() {
        if (mSensor != null)
            mSensorManager.unregisterListener(mListener);
    }

    public boolean isReversal() {
        return isReversal;
    }

    class DeviceSensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    }

    private long triggerTime = 0;   //触发的时间
    private int shakeCount = 0;
    private long reversalTime = 0;
    private int reversalCount = 0;
    private int recoverCount = 0;

}
