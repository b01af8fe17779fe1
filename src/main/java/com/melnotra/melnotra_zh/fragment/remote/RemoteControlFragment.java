/*
 * Abstract base for remote-control screens that turns phone sensors and the microphone into
 * commands for the connected BLE device through BleManager. On lazy load it registers for
 * accelerometer readings, fills the subclass UI from the connected device's current state through
 * the abstract refresh methods, and creates the microphone level manager. Each accelerometer
 * reading goes to BleSpeedUtil and to face-down detection: turning the phone face down saves a
 * copy of the device state and shuts the device off. Turning it back up replays that copy as a
 * series of delayed handler messages. onDestroy unregisters the sensor listener and cancels
 * recording.
 */
package com.melnotra.melnotra_zh.fragment.remote;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.fragment.LazyLoadFragment;
import com.melnotra.melnotra_zh.manager.RecorderVolumeManager;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.utils.BleSpeedUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import java.util.List;
import java.util.Map;

public abstract class RemoteControlFragment extends LazyLoadFragment implements SensorEventListener {


    /**
     * Set in onCreate and passed to every BleManager.getInstance call, so BLE use is only valid
     * after onCreate.
     */
    public BaseActivity baseActivity;
    /**
     * 重力加速度感应
     */
    private SensorManager mSensorManager;//定义传感器管理器
    private Sensor mSensor;//定义传感器

    /**
     * Indexed from one by the saved mode numbers. A mode of 3 uses mModes.get(2) and, for
     * vibration, mVibrationModes.get(2).
     */
    public List<ProductModel.Mode> mModes;
    public List<ProductModel.Mode> mVibrationModes;

    private RecorderVolumeManager recorderVolumeManager;

    private BleSpeedUtil mBleSpeedUtil;

    /**
     * Copy of the connected device taken when the phone turns face down. The handler reads it when
     * each message is delivered, not when it is queued.
     */
    private BleDeviceModel recoverBleDevice;

    /**
     * Each message number restores one part of the saved state: 1 speed or mode, 2 vibration or
     * vibration mode, 3 voice, 4 manual run, 5 position. A saved mode takes priority over a saved
     * speed.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (recoverBleDevice.getMode() > 0) {
                        // A mode covered by the list sends that entry's command. A larger number
                        // is sent as a numbered mode instead: with 4 modes loaded, mode 6 becomes
                        // writeSpeedMode(6).
                        if (mModes.size() >= recoverBleDevice.getMode()) {
                            BleManager.getInstance(baseActivity).writeData(mModes.get(recoverBleDevice.getMode() - 1).getmCommand());
                        } else {
                            BleManager.getInstance(baseActivity).writeSpeedMode(recoverBleDevice.getMode());
                        }
                    } else if (recoverBleDevice.getSpeed() > 0) {
                        BleManager.getInstance(baseActivity).writeSpeed(recoverBleDevice.getSpeed());
                    }
                    break;
                case 2:
                    // Same choice as case 1, but using the vibration list and the vibration write
                    // methods.
                    if (recoverBleDevice.getVibrationMode() > 0) {
                        if (mVibrationModes.size() >= recoverBleDevice.getVibrationMode()) {
                            BleManager.getInstance(baseActivity).writeData(mVibrationModes.get(recoverBleDevice.getVibrationMode() - 1).getmCommand());
                        } else {
                            BleManager.getInstance(baseActivity).writeVibrateMode(recoverBleDevice.getVibrationMode());
                        }
                    } else if (recoverBleDevice.getVibration() > 0) {
                        BleManager.getInstance(baseActivity).writeVibrate(recoverBleDevice.getVibration());
                    }
                    break;
                case 3:
                    BleManager.getInstance(baseActivity).writeOpenVoice();
                    break;
                case 4:
                    BleManager.getInstance(baseActivity).writeRunManual();
                    break;
                case 5:
                    BleManager.getInstance(baseActivity).writePosition(recoverBleDevice.getWritePosition());
                    break;
            }
            return false;
        }
    });

    private Handler handler = new Handler();
    private int delayMillis = 0;
    /**
     * Gap added between successive restore messages so that each BLE write has its own delivery
     * time.
     */
    private int defDelayMillils = 100;

    /**
     * True from the face-down shutdown until the recovery. It makes each flip trigger one shutdown
     * and one recovery no matter how many matching readings arrive.
     */
    private boolean isReversal = false;

    private long triggerTime = 0;

    private int shakeCount = 0;
    /**
     * Second (wall-clock milliseconds divided by 1000) of the last counter reset. Starting at 0,
     * the first reading always resets both counters.
     */
    private long reversalTime = 0;
    private int reversalCount = 0;
    private int recoverCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSensor != null) {
            // Unregistering only when a sensor was found mirrors the check in setListener.
            mSensorManager.unregisterListener(this);
        }
        if (recorderVolumeManager != null)
            recorderVolumeManager.cancelRecording();
        ToastUtil.cancelToast();
    }

    @Override
    protected void lazyLoad() {
        // setListener must follow init because it uses recorderVolumeManager, which init creates.
        init();
        setListener();
    }

    public void init() {
        initSensor();
        // Fills the UI from the connected device. With no connected device, the views keep
        // whatever state the subclass gave them.
        initBleData();
        recorderVolumeManager = new RecorderVolumeManager();
    }

    public void setListener() {
        //注册传感器，注册监听器
        if(mSensor!=null)
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);

        recorderVolumeManager.setOnMicStatusListener(new RecorderVolumeManager.OnMicStatusListener() {
            @Override
            public void onMicAmplitude(double dbFS) {
                LogUtil.i("分贝db:" + dbFS);
                // Map the level above 55 dB to a speed between 0 and 100
                dbFS -= 55;
                if (dbFS < 0) dbFS = 0;
                dbFS *= 2;
                int speed = (int) dbFS;
                if (speed > 100) speed = 100;
                BleDeviceModel bleDeviceModel = BleManager.getInstance(baseActivity).getmConnBleDevice();
                // Skips the write when the connected device already reports this speed. This
                // avoids sending repeated identical commands while the level holds steady.
                if (bleDeviceModel == null || speed != bleDeviceModel.getSpeed())
                    BleManager.getInstance(baseActivity).writeSpeed(speed);
            }
        });
    }

    private void initSensor() {
        //获得SensorManager对象
        mSensorManager = (SensorManager) baseActivity.getSystemService(Context.SENSOR_SERVICE);

        // getDefaultSensor returns null on hardware without an accelerometer, which is why later
        // calls check mSensor.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);

        mBleSpeedUtil = new BleSpeedUtil(baseActivity);
    }

    private void initBleData() {
        BleDeviceModel bleDeviceModel = BleManager.getInstance(baseActivity).getmConnBleDevice();
        if (bleDeviceModel != null) {
            refreshSpeedUI(bleDeviceModel.getSpeed());
            refreshSpeedModeUI(bleDeviceModel.getMode());
            refreshVibrateUI(bleDeviceModel.getVibration());
            refreshVibrateModeUI(bleDeviceModel.getVibrationMode());
            refreshMusicUI(bleDeviceModel.getMusic());
            refreshAutoUI(bleDeviceModel.getRunMode());
            refreshSmoothnessUI(bleDeviceModel.getSmoothness());
            refreshPositionUI(bleDeviceModel.getPosition());
            refreshReversalRotation(bleDeviceModel.getReversal());
        }
    }

    /**
     * Example: with music 1, run mode 0 and a write position of 5, messages 1, 2, 3 and 5 fire at
     * 0, 100, 200 and 300 ms. delayMillis is reset afterwards so that the next recovery starts at
     * 0 again.
     */
    private void recoverBle() {
        if (recoverBleDevice != null) {
            //连接后设置速度
            mHandler.sendEmptyMessageDelayed(1, delayMillis);
            //设置模式
            delayMillis += defDelayMillils;
            mHandler.sendEmptyMessageDelayed(2, delayMillis);

            delayMillis += defDelayMillils;
            if (recoverBleDevice.getMusic() == 1) {
                mHandler.sendEmptyMessageDelayed(3, delayMillis);
                delayMillis += defDelayMillils;
            }
            if (recoverBleDevice.getRunMode() == 1) {
                mHandler.sendEmptyMessageDelayed(4, delayMillis);
                delayMillis += defDelayMillils;
            }
            if (recoverBleDevice.getWritePosition() > 0) {
                mHandler.sendEmptyMessageDelayed(5, delayMillis);
            }
            delayMillis = 0;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            // Whole seconds, used only to decide when the flip counters reset.
            long currentTime = System.currentTimeMillis() / 1000;
            // Every reading goes to the shake logic, whatever the phone's orientation.
            // BleSpeedUtil's shake flag is switched by startShake and stopShake.
            mBleSpeedUtil.shakeSpeed(x, y, z);

            // Phone face down: shut the device off; face up again: restore its state
            if (z <= -9 && z > -10) {
                reversalCount++;
                // The counters reset at the first reading of each new second, after that reading
                // has been counted. So the four needed readings must come after the first reading
                // within a single second.
                if (reversalCount >= 4) {
                    recoverCount = 0;
                    if (!isReversal) {
                        LogUtil.e("Sensor value 翻转翻转翻转");
                        isReversal = true;
                        BleDeviceModel connBleDevice = BleManager.getInstance(baseActivity).getmConnBleDevice();
                        // The copy is taken before shutdown so that it holds the state to restore.
                        // With no connected device it is null, and the later recovery sends
                        // nothing.
                        recoverBleDevice = connBleDevice != null ? connBleDevice.clone() : null;
                        BleManager.getInstance(baseActivity).writeShutdown();
                    }
                }
            } else if (z > -1) {
                recoverCount++;
                if (recoverCount >= 4) {
                    reversalCount = 0;
                    if (isReversal) {
                        LogUtil.e("Sensor value 翻转恢复");
                        isReversal = false;
                        recoverBle();
                    }
                }
            }

            // This runs after the counting above, so a reading that starts a new second is counted
            // and then discarded.
            if (reversalTime != currentTime) {
                reversalTime = currentTime;
                reversalCount = 0;
                recoverCount = 0;
            }
        }
    }


    /**
     * Required by SensorEventListener. Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    public void startMicRecording() {
        if (recorderVolumeManager != null)
            recorderVolumeManager.startRecording();
    }

    public void stopMicRecording() {
        if (recorderVolumeManager != null)
            recorderVolumeManager.stopRecording();
        // The speed is set to 0 even if the recorder was never created, so stopping always leaves
        // the device at rest.
        BleManager.getInstance(baseActivity).writeSpeed(0);
    }

    public void startShake() {
        if (mBleSpeedUtil != null) {
            mBleSpeedUtil.setShake(true);
        }
    }

    public void stopShake() {
        if (mBleSpeedUtil != null) {
            mBleSpeedUtil.setShake(false);
        }
    }

    /**
     * Returns false before lazyLoad has created BleSpeedUtil.
     */
    public boolean isShake() {
        if (mBleSpeedUtil != null) {
            return mBleSpeedUtil.isShake();
        }
        return false;
    }

    /**
     * Subclasses supply the heartbeat-driven control and the views that show device state.
     */
    public abstract void startHeart();

    public abstract void stopHeart();


    /**
     * Besides the calls from initBleData, these are public so that other code can push new device
     * values into the subclass views.
     */
    public abstract void refreshSpeedUI(int speed);

    public abstract void refreshWebSpeedUI(int speed);

    public abstract void refreshSpeedModeUI(int mode);

    public abstract void refreshVibrateUI(int speed);

    public abstract void refreshWebVibrateUI(int speed);

    public abstract void refreshVibrateModeUI(int mode);

    public abstract void refreshMusicUI(int music);

    public abstract void refreshAutoUI(int auto);

    public abstract void refreshSmoothnessUI(int smoothness);

    public abstract void refreshLinePoints(Map<String, Point> pointMap);

    public abstract void refreshPositionUI(int position);

    public abstract void refreshVibrateLinePoints(Map<String, Point> pointMap);

    public abstract void refreshStartPositionUI(int position);

    public abstract void refreshStopPositionUi(int position);

    /**
     * Optional hook with an empty default, so only subclasses that show rotation direction need to
     * override it.
     */
    public void refreshReversalRotation(int rotate) {
    }
}
