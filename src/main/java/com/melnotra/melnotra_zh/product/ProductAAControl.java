/*
 * Implements the device commands for products on Factory's non-CC branch. Each command is one
 * AA-prefixed frame of type, value and checksum, built by ProductBaseControl.writeData. Queries
 * send their type code with value 0x00, and setters send a type code with the caller's value.
 * Overrides with empty bodies send nothing.
 */
package com.melnotra.melnotra_zh.product;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class ProductAAControl extends ProductBaseControl {

    private Context mContext;

    public ProductAAControl(Context context, BluetoothGatt bluetoothGatt) {
        super(context, bluetoothGatt);
        mContext = context;
    }

    @Override
    public void writeGetStatus() {
        writeData(0x01, 0x00);
    }

    @Override
    public void writeGetSpeed() {
        writeData(0x03, 0x00);
    }

    @Override
    public void writeGetMode() {
        writeData(0x05, 0x00);
    }

    @Override
    public void writeGetVibrate() {
        writeData(0x06, 0x00);
    }

    @Override
    public void writeGetVoice() {
        writeData(0x07, 0x00);
    }

    @Override
    public void writeGetBattery() {

    }

    @Override
    public void writeShutdown() {
        writeData(0x02, 0x00);
    }

    @Override
    public void writeSpeed(int speed) {
        // The speed fills one frame field, which stays two hex digits for values 0 to 0xFF; for
        // example, speed 50 (0x32) sends AA043236.
        writeData(0x04, speed);
    }

    @Override
    public void writeSpeedMode(int modeId) {
        writeData(0x05, modeId);
    }

    @Override
    public void writeSpeedMode(String paseSpeed) {
        // The string is sent as a complete hex frame, and no prefix or checksum is added here.
        writeData(paseSpeed);
    }

    @Override
    public void writeVibrate(int paseVibrate) {

    }

    @Override
    public void writeVibrateMode(int modeId) {
        writeData(0x06, modeId);
    }

    @Override
    public void writeVibrateMode(String paseVibrate) {
        writeData(paseVibrate);
    }

    @Override
    public void writeCloseVibrate() {
        // The string overload adds the codes as hex: 0x06 + 0xF0 = 0xF6, so the frame is AA06F0
        // followed by f6.
        writeData("06", "F0");
    }

    @Override
    public void writeRunAuto() {

    }

    @Override
    public void writeRunManual() {

    }

    @Override
    public void writeOpenClimax() {
        writeData(0x06, 0x00);
    }

    @Override
    public void writeOpenClimax01() {
        // Sends type 0x01 with value 0xA1, so the checksum byte is 0xA2.
        writeData(0x01, 0xA1);
    }

    @Override
    public void writeOpenVoice() {
        writeData("07", "01");
    }

    @Override
    public void writeCloseVoice() {
        writeData("07", "F0");
    }

    @Override
    public void writeStartPosition(int position) {

    }

    @Override
    public void writeStopPosition(int position) {

    }

    @Override
    public void writeSmooth(int smooth) {

    }

    @Override
    public void writePosition(int position) {

    }

    @Override
    public void writeOpenReversal() {

    }

    @Override
    public void writeCloseReversal() {

    }

    @Override
    public void writeOpenPiu() {

    }

    @Override
    public void writeClosePiu() {

    }
}
