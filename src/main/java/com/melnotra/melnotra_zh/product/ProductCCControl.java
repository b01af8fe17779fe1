/*
 * Implements the device commands for CC-type products, each as one CC-prefixed frame built by
 * writeCCData, with type codes from 0x00 to 0x0B. Switch-style commands share type 0x01 or 0x0B
 * and differ only in their value byte, while setters send the caller's int as the value byte.
 * Overrides with empty bodies send nothing, and the two String overloads pass a complete hex frame
 * straight to writeData.
 */
package com.melnotra.melnotra_zh.product;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class ProductCCControl extends ProductBaseControl {

    private Context mContext;

    public ProductCCControl(Context context, BluetoothGatt bluetoothGatt) {
        super(context, bluetoothGatt);
        mContext = context;
    }

    @Override
    public void writeGetStatus() {
        writeCCData(0x01, 0x00);
    }

    @Override
    public void writeGetSpeed() {

    }

    @Override
    public void writeGetMode() {

    }

    @Override
    public void writeGetVibrate() {

    }

    @Override
    public void writeGetVoice() {

    }

    @Override
    public void writeGetBattery() {
        // Type 0x00 with value 0x00 gives a zero checksum, padded to two digits, so the frame is
        // CC000000.
        writeCCData(0x00, 0x00);
    }

    @Override
    public void writeShutdown() {
        writeCCData(0x02, 0x00);
    }

    @Override
    public void writeSpeed(int speed) {
        writeCCData(0x03, speed);
    }

    @Override
    public void writeSpeedMode(int modeId) {
        writeCCData(0x04, modeId);
    }

    @Override
    public void writeSpeedMode(String paseSpeed) {
        writeData(paseSpeed);
    }

    @Override
    public void writeVibrate(int paseVibrate) {
        writeCCData(0x05, paseVibrate);
    }

    @Override
    public void writeVibrateMode(int modeId) {
        writeCCData(0x06, modeId);
    }

    @Override
    public void writeVibrateMode(String paseVibrate) {
        writeData(paseVibrate);
    }

    @Override
    public void writeCloseVibrate() {
        // Sends the vibrate type 0x05 with value 0, which is the same frame that writeVibrate(0)
        // sends.
        writeCCData(0x05, 0x00);
    }

    @Override
    public void writeRunAuto() {
        // "01" and "A0" sum to 0xA1, so the frame is CC01A0 followed by a1; manual mode differs
        // only in its value, A1.
        writeCCData("01", "A0");
    }

    @Override
    public void writeRunManual() {
        writeCCData("01", "A1");
    }

    @Override
    public void writeOpenClimax() {

    }

    @Override
    public void writeOpenClimax01() {

    }

    @Override
    public void writeCloseVoice() {
        writeCCData("01", "B0");
    }

    @Override
    public void writeOpenVoice() {
        writeCCData("01", "B1");
    }

    @Override
    public void writeStartPosition(int position) {
        // Positions from 0 to 0xFF keep the value field at two hex digits; for example, position
        // 100 (0x64) sends CC07646b.
        writeCCData(0x07, position);
    }

    @Override
    public void writeStopPosition(int position) {
        writeCCData(0x08, position);
    }

    @Override
    public void writeSmooth(int smooth) {
        writeCCData(0x09, smooth);
    }

    @Override
    public void writePosition(int position) {
        writeCCData(0x0A, position);
    }

    @Override
    public void writeOpenReversal() {
        writeCCData("01", "C1");
    }

    @Override
    public void writeCloseReversal() {
        writeCCData("01", "C0");
    }

    @Override
    public void writeOpenPiu() {
        // Open sends type 0x0B with value 01 and close sends value 00, giving checksums 0c and 0b.
        writeCCData("0B", "01");
    }

    @Override
    public void writeClosePiu() {
        writeCCData("0B", "00");
    }
}
