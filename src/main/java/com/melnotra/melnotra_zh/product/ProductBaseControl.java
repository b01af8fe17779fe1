/*
 * Abstract base for device controllers that turns commands into hex frames and writes them to a
 * Bluetooth LE characteristic. Subclasses implement the command methods and build frames with the
 * writeData and writeCCData helpers, which put a header byte (AA or CC), the type byte, the value
 * byte and a sum checksum into a hex string. writeData(String) finds the data service and its
 * write characteristic on every call and sends frames of up to 20 bytes at once. Longer frames are
 * queued as 20-byte packets and sent one at a time, with onPacketWritten advancing the queue; both
 * methods synchronize on the instance because they share that queue.
 */
package com.melnotra.melnotra_zh.product;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.HexUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;

import java.util.LinkedList;

public abstract class ProductBaseControl {

    private Context mContext;

    protected BleDeviceModel mConnBleDevice;
    protected BluetoothGatt mBluetoothGatt;

    public abstract void writeGetStatus();
    public abstract void writeGetSpeed();
    public abstract void writeGetMode();
    public abstract void writeGetVibrate();
    public abstract void writeGetVoice();
    public abstract void writeGetBattery();
    public abstract void writeShutdown();
    public abstract void writeSpeed(int speed);
    public abstract void writeSpeedMode(int modeId);
    public abstract void writeSpeedMode(String paseSpeed);
    public abstract void writeVibrate(int paseVibrate);
    public abstract void writeVibrateMode(int modeId);
    public abstract void writeVibrateMode(String paseVibrate);
    public abstract void writeCloseVibrate();
    public abstract void writeRunAuto();
    public abstract void writeRunManual();
    public abstract void writeOpenClimax();
    public abstract void writeOpenClimax01();
    public abstract void writeOpenVoice();
    public abstract void writeCloseVoice();

    public abstract void writeStartPosition(int position);
    public abstract void writeStopPosition(int position);
    public abstract void writeSmooth(int smooth);
    public abstract void writePosition(int position);
    public abstract void writeOpenReversal();
    public abstract void writeCloseReversal();
    public abstract void writeOpenPiu();
    public abstract void writeClosePiu();


    // 待发送的分包，队首为正在写入的一包
    private final LinkedList<byte[]> mPackets = new LinkedList<>();

    /**
     * A null gatt is accepted; every later write then returns without sending anything.
     */
    public ProductBaseControl(Context context, BluetoothGatt bluetoothGatt) {
        mContext = context;
        mConnBleDevice = new BleDeviceModel();
        mBluetoothGatt = bluetoothGatt;
    }

    /**
     * type and value are parsed as base-16 strings, e.g. type "0A" and value "05" give sum 15, hex
     * "f", padded "0f", frame "AA0A050f".
     */
    protected void writeData(String type, String value) {
        int a = Integer.valueOf(type, 16);
        int b = Integer.valueOf(value, 16);
        // A sum above 0xFF, e.g. 0xF0 + 0x20 = 0x110, yields three hex digits that are appended
        // unchanged.
        String checksum = Integer.toHexString(a + b);
        writeData("AA" + type + value + (checksum.length() < 2 ? "0" + checksum : checksum));
    }

    /**
     * 当前方法使用AA作为开头
     */
    protected void writeData(int type, int value) {
        // Each byte is left-padded to two hex digits, e.g. type 1 and value 0x32 give "01", "32"
        // and sum "33", so the frame is "AA013233".
        String temp01 = Integer.toHexString(type);
        String temp02 = temp01.length() < 2 ? "0" + temp01 : temp01;

        String temp03 = Integer.toHexString(value);
        String temp04 = temp03.length() < 2 ? "0" + temp03 : temp03;

        int tmep05 = type + value;
        String temp06 = Integer.toHexString(tmep05);
        String temp07 = temp06.length() < 2 ? "0" + temp06 : temp06;

        writeData("AA" + temp02 + temp04 + temp07);
    }

    /**
     * Same frame layout as writeData(String, String), but with a CC header.
     */
    protected void writeCCData(String type, String value) {
        int a = Integer.valueOf(type, 16);
        int b = Integer.valueOf(value, 16);
        String checksum = Integer.toHexString(a + b);
        writeData("CC" + type + value + (checksum.length() < 2 ? "0" + checksum : checksum));
    }

    protected void writeCCData(int type, int value) {
        String temp01 = Integer.toHexString(type);
        String temp02 = temp01.length() < 2 ? "0" + temp01 : temp01;

        String temp03 = Integer.toHexString(value);
        String temp04 = temp03.length() < 2 ? "0" + temp03 : temp03;

        int tmep05 = type + value;
        String temp06 = Integer.toHexString(tmep05);
        String temp07 = temp06.length() < 2 ? "0" + temp06 : temp06;

        writeData("CC" + temp02 + temp04 + temp07);
    }

    /**
     * If the gatt, the service or the characteristic is missing, the method returns and the frame
     * is dropped without notice.
     */
    public synchronized void writeData(String str) {
        if (null == mBluetoothGatt) {
            return;
        }

        BluetoothGattService gattService = mBluetoothGatt.getService(Constans.UUID_BLUETOOTH_DATA);
        if (null == gattService) {
            return;
        }

        BluetoothGattCharacteristic mWriteCharacteristic = gattService.getCharacteristic(Constans.UUID_BLUETOOTH_DATA_WRITH);
        if (null == mWriteCharacteristic) {
            return;
        }

        byte[] bytes = HexUtil.hexStringToBytes(str);
        if(bytes.length>20){
            byte[] buffer;
            // Idle state is read before the new packets are added; if a chain is already running,
            // the callbacks will reach these packets in turn.
            boolean idle = mPackets.isEmpty();
            LogUtil.e("writeData: length="+bytes.length);
            // split into 20-byte packets
            int count =bytes.length%20 != 0?(bytes.length/20+1):bytes.length/20;
            for (int i=0;i<count;i++){
                if (i==count-1){
                    buffer = new byte[(bytes.length-i*20)];
                    System.arraycopy(bytes, i*20, buffer, 0, bytes.length-i*20);
                }else{
                    buffer = new byte[20];
                    System.arraycopy(bytes, i*20, buffer, 0, 20);
                }

                mPackets.add(buffer);
            }
            // 上一包写入回调前不能再写，后续分包在 onPacketWritten 里逐包发送
            if (idle) {
                // peek keeps the packet at the head until its write callback, where
                // onPacketWritten removes it.
                mWriteCharacteristic.setValue(mPackets.peek());
                mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }else{
            // Frames of 20 bytes or less skip the queue and are written at once; the log shows
            // whether the write was accepted.
            mWriteCharacteristic.setValue(bytes);
            LogUtil.e("发送蓝牙指令：" + str + ", 是否成功：" + mBluetoothGatt.writeCharacteristic(mWriteCharacteristic));
        }
    }

    /**
     * 写入回调：队首分包已写完，发送下一包
     */
    public synchronized void onPacketWritten(BluetoothGattCharacteristic characteristic) {
        // Removes the packet that was just written and sends the next one only if one remains, so
        // an empty queue marks the writer idle again.
        if (mPackets.poll() != null && !mPackets.isEmpty()) {
            characteristic.setValue(mPackets.peek());
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }
}
