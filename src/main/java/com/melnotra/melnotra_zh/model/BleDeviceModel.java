/*
 * Mirrors one Bluetooth device's identity and its last known control state. The four-argument
 * constructor fixes the name, address, code and platform BluetoothDevice. The int fields (motor
 * positions, speed, vibration settings, modes, battery) and three version strings are filled
 * through setters. clearData resets the control state while keeping the identity, and clone gives
 * a shallow copy for snapshots.
 */
package com.melnotra.melnotra_zh.model;

import android.bluetooth.BluetoothDevice;

public class BleDeviceModel implements Cloneable {

    /**
     * deviceCode, deviceName and deviceAddress are plain strings kept beside bluetoothDevice, and
     * the class does not derive one from another.
     */
    private String deviceCode;
    private String deviceName;
    private String deviceAddress;
    private BluetoothDevice bluetoothDevice;
    private int bleType;
    private int runMode;        //运行模式
    private int position;       //电机当前位置
    private int writePosition;  //电机写入位置
    private int startPosition;  //开始位置
    private int stopPosition;   //停止位置
    private int speed;
    private int vibration;      //震动强度
    private int piu;            //机械停止
    private int reversal;       //下半身反转
    private int mode;           //震动模式
    private int music;          //音乐模式
    private int vibrationMode;  //震动开关
    private int smoothness;     //平滑
    /**
     * Starts at -1 instead of 0, so an unset or cleared battery can be told apart from a reported
     * level of 0. clearData restores -1.
     */
    private int battery = -1;         //电量
    private String bootVersion;
    private String stackVersion;
    private String appVersion;

    /**
     * This form leaves every String and the BluetoothDevice null, the control ints at 0 and
     * battery at -1.
     */
    public BleDeviceModel() {

    }

    /**
     * Sets only the four identity fields. Every control value starts at 0 and battery at -1.
     */
    public BleDeviceModel(String deviceName, String deviceAddress, String deviceCode, BluetoothDevice bluetoothDevice) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.deviceCode = deviceCode;
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * super.clone copies each field, so the ints and immutable Strings are independent, but the
     * copy shares the same BluetoothDevice object. Object.clone does not throw
     * CloneNotSupportedException here because the class implements Cloneable.
     */
    @Override
    public BleDeviceModel clone() {
        BleDeviceModel o = null;
        try {
            o = (BleDeviceModel) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Resets speed, mode, vibration, vibrationMode, music, reversal, piu, runMode, position and
     * writePosition to 0 and battery to -1. The identity fields, startPosition, stopPosition,
     * smoothness and the three version strings are left as they are, so a range or version read
     * earlier survives the reset.
     */
    public void clearData() {
        speed = 0;
        mode = 0;
        vibration = 0;
        vibrationMode = 0;
        music = 0;
        reversal = 0;
        piu = 0;
        runMode = 0;
        position = 0;
        writePosition = 0;
        battery = -1;
    }

    public int getPiu() {
        return piu;
    }

    public void setPiu(int piu) {
        this.piu = piu;
    }

    /**
     * writePosition is stored apart from position, so the value last written and the reported
     * current place can differ.
     */
    public int getWritePosition() {
        return writePosition;
    }

    public void setWritePosition(int writePosition) {
        this.writePosition = writePosition;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getBootVersion() {
        return bootVersion;
    }

    public void setBootVersion(String bootVersion) {
        this.bootVersion = bootVersion;
    }

    public String getStackVersion() {
        return stackVersion;
    }

    public void setStackVersion(String stackVersion) {
        this.stackVersion = stackVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getVibration() {
        return vibration;
    }

    public void setVibration(int vibration) {
        this.vibration = vibration;
    }

    public int getVibrationMode() {
        return vibrationMode;
    }

    public void setVibrationMode(int vibrationMode) {
        this.vibrationMode = vibrationMode;
    }

    public int getMusic() {
        return music;
    }

    public void setMusic(int music) {
        this.music = music;
    }

    public int getReversal() {
        return reversal;
    }

    public void setReversal(int reversal) {
        this.reversal = reversal;
    }

    public int getRunMode() {
        return runMode;
    }

    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStopPosition() {
        return stopPosition;
    }

    public void setStopPosition(int stopPosition) {
        this.stopPosition = stopPosition;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public int getSmoothness() {
        return smoothness;
    }

    public void setSmoothness(int smoothness) {
        this.smoothness = smoothness;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

}
