/*
 * Turns accelerometer readings into a speed between 0 and max while shaking mode is on. Each
 * reading raises a running peak of how far the acceleration's magnitude departs from gravity. At
 * most once per INTERVAL, that peak is scaled and reset, and the value goes to the listener or,
 * when there is none, to BleManager.writeSpeed. A value equal to the previous output is dropped.
 */
package com.melnotra.melnotra_zh.utils;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.melnotra.melnotra_zh.bluetooth.BleManager;

/**
 * 摇一摇控制：把加速度传感器的晃动强度换算为速度 0~max（默认100）
 */
public class BleSpeedUtil {

    // 去掉重力后达到该加速度(m/s²)即为最大值
    private static final float FULL_SHAKE = 20f;
    // 输出间隔（毫秒），取间隔内的最大晃动
    private static final long INTERVAL = 200;

    private final Context mContext;
    private boolean isShake;
    /**
     * Starting at -INTERVAL lets the first reading output at once, since elapsedRealtime is never
     * negative.
     */
    private long mLastTime = -INTERVAL;
    private double mPeak;
    private int mLastValue = -1;

    public BleSpeedUtil(Context context) {
        mContext = context;
    }

    public boolean isShake() {
        return isShake;
    }

    public void setShake(boolean shake) {
        isShake = shake;
        mPeak = 0;
        // Resetting the peak and last value means the first output after a toggle is always sent.
        // mLastTime is not reset here.
        mLastValue = -1;
    }

    /**
     * 直接按晃动写入设备速度
     */
    public void shakeSpeed(float x, float y, float z) {
        shakeSpeed(x, y, z, 100, null);
    }

    public void shakeSpeed(float x, float y, float z, OnShakeListener listener) {
        shakeSpeed(x, y, z, 100, listener);
    }

    /**
     * 开启摇一摇时，每隔 INTERVAL 输出一次：有 listener 回调数值，否则写入设备速度；数值不变不输出
     */
    public void shakeSpeed(float x, float y, float z, int max, OnShakeListener listener) {
        if (!isShake) {
            return;
        }
        // Magnitude minus gravity: a device at rest reads about 0, and both harder pushes and free
        // fall give positive values.
        double shake = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        mPeak = Math.max(mPeak, shake);
        long now = SystemClock.elapsedRealtime();
        // Readings inside the interval only raise the peak, so short jolts between outputs are not
        // lost.
        if (now - mLastTime < INTERVAL) {
            return;
        }
        mLastTime = now;
        // Example with max 100: a peak of 5 m/s² gives round(5/20·100) = 25, and a peak of 30
        // gives 150, capped to 100.
        int value = (int) Math.min(max, Math.round(mPeak / FULL_SHAKE * max));
        mPeak = 0;
        // Skipping repeats avoids writing the same speed again, including a stream of zeros while
        // the device is still.
        if (value == mLastValue) {
            return;
        }
        mLastValue = value;
        if (listener != null) {
            listener.onShake(value);
        } else {
            BleManager.getInstance(mContext).writeSpeed(value);
        }
    }

    public interface OnShakeListener {
        void onShake(int value);
    }
}
