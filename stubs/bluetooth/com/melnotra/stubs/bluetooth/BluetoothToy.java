// Stand-in for the Bluetooth toy (a HISMITH BLE device), on Robolectric's Bluetooth shadows: from when it is made, and
// whenever it is not connected, it advertises every 100 ms to the phone's LE scans (ShadowBluetoothAdapter
// .getLeScanCallbacks) with a scan record whose manufacturer data is its product code (2 bytes, e.g. 21 01) followed by
// "HISMITH". It accepts a GATT connection (ShadowBluetoothDevice.setGattConnectionInterceptor, then
// ShadowBluetoothGatt.notifyConnection once the app holds its BluetoothGatt) and offers services ffe0 (ffe4 notify),
// ffe5 (ffe9 write) and ff90 (ff91 name write, ff96 device code read). Frames written to ffe9 are kept (received()) and
// answered on ffe4 as the app's protocols expect: CC0000 battery -> CA00<level>, 01 00 status -> the current state,
// AA gets -> the value asked for, every setting -> echoed back. A name written to ff91 becomes its name. A disconnection
// reaches the app a moment later, as from a real Bluetooth stack.
package com.melnotra.stubs.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * 蓝牙玩具替身：广播、GATT 服务、按 AA/CC 协议应答，并记下 App 写入的每一帧
 */
public final class BluetoothToy {

    private static final UUID SERIAL = uuid("ffe0");
    private static final UUID SERIAL_NOTIFY = uuid("ffe4");
    private static final UUID DATA = uuid("ffe5");
    private static final UUID DATA_WRITE = uuid("ffe9");
    private static final UUID NAME = uuid("ff90");
    private static final UUID NAME_WRITE = uuid("ff91");
    private static final UUID CODE = uuid("ff96");
    private static final UUID CCC = uuid("2902");
    private static final int ADVERT_INTERVAL_MS = 100;
    // 电量格数 0-10
    private static final int BATTERY = 8;
    private static final int[] CC_STATUS = {0x03, 0x04, 0x05, 0x06};
    private static final int[] AA_STATUS = {0x03, 0x05, 0x06};

    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final byte[] mCode;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<byte[]> mReceived = new ArrayList<>();
    // 设备状态：回报类型 → 值
    private final Map<Integer, Integer> mState = new HashMap<>();
    private BluetoothGatt mGatt;

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            if (mGatt != null) return;
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
                // Every advertisement carries a fixed signal strength of -60, whereas a real
                // device's reported RSSI changes with distance and surroundings.
                scan.onLeScan(mDevice, -60, scanRecord());
            }
            mHandler.postDelayed(this, ADVERT_INTERVAL_MS);
        }
    };

    /** 开机：地址如 "C4:7F:51:00:21:01"，productCode 如 "2101"（产品号的 4 位十六进制） */
    public BluetoothToy(Context context, String address, String name, String productCode) {
        mAdapter = context.getSystemService(BluetoothManager.class).getAdapter();
        mDevice = mAdapter.getRemoteDevice(address);
        mCode = hex(productCode);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
        mHandler.post(mAdvertise);
    }

    public String getName() {
        return mDevice.getName();
    }

    public boolean isConnected() {
        return mGatt != null;
    }

    /** App 写到 ffe9 的每一次数据，按顺序 */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(mReceived);
    }

    private byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] maker = concat(mCode, "HISMITH".getBytes(StandardCharsets.US_ASCII));
        out.write(maker.length + 1);
        out.write(0xFF);
        out.write(maker, 0, maker.length);
        byte[] name = getName().getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return Arrays.copyOf(out.toByteArray(), 62);
    }

    /** App 调 connectGatt 时：摆好服务，等 App 拿到 BluetoothGatt 后再报告连上 */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService serial = service(SERIAL, SERIAL_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic notify = serial.getCharacteristic(SERIAL_NOTIFY);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService name = service(NAME, NAME_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattCharacteristic code = new BluetoothGattCharacteristic(CODE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        code.setValue(mCode);
        name.addCharacteristic(code);
        shadow.addDiscoverableService(serial);
        shadow.addDiscoverableService(service(DATA, DATA_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        shadow.addDiscoverableService(name);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(app, notify));
        mHandler.post(() -> {
            mGatt = gatt;
            shadow.notifyConnection(mDevice.getAddress());
        });
    }

    /** 玩具一端：看到 App 的写入与断开，其余原样交给 App 的回调 */
    private final class Link extends BluetoothGattCallback {

        private final BluetoothGattCallback mApp;
        private final BluetoothGattCharacteristic mNotify;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            mApp = app;
            mNotify = notify;
        }

        /** 断开如真机一样稍后才回报给 App；断开后玩具重新广播 */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                mApp.onConnectionStateChange(gatt, status, newState);
                return;
            }
            mHandler.post(() -> {
                if (gatt == mGatt) mGatt = null;
                mApp.onConnectionStateChange(gatt, status, newState);
                mAdvertise.run();
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mApp.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                int status) {
            mApp.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            if (DATA_WRITE.equals(characteristic.getUuid())) {
                byte[] reply = answer(value);
                if (reply.length > 0) {
                    mHandler.post(() -> {
                        mNotify.setValue(reply);
                        mApp.onCharacteristicChanged(gatt, mNotify, reply);
                    });
                }
            } else if (NAME_WRITE.equals(characteristic.getUuid())) {
                shadowOf(mDevice).setName(new String(value, StandardCharsets.UTF_8));
            }
            mApp.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /**
     * 记下写入并按协议作答；每帧 4 字节：头(AA/CC)、类型、值、校验(类型+值)。状态按 App 读回的类型记：
     * CC 03 速度、04 模式、05 震动、06 震动模式；AA 03 速度（由 04 设置）、05 模式、06 震动模式、07 声音
     */
    private synchronized byte[] answer(byte[] value) {
        mReceived.add(value);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 4 <= value.length; i += 4) {
            boolean cc = (value[i] & 0xFF) == 0xCC;
            int head = cc ? 0xCC : 0xAA;
            int type = value[i + 1] & 0xFF;
            int data = value[i + 2] & 0xFF;
            if (cc && type == 0x00) {
                frame(out, 0xCA, 0x00, BATTERY);
            } else if (type == 0x01 && data == 0x00) {
                for (int key : cc ? CC_STATUS : AA_STATUS) frame(out, head, key, mState.getOrDefault(key, 0));
            } else if (!cc && data == 0x00 && type != 0x02) {
                frame(out, head, type, mState.getOrDefault(type, 0));
            } else {
                int key = !cc && type == 0x04 ? 0x03 : type;
                if (type == 0x02) mState.clear();
                else mState.put(key, data);
                if (key == 0x03) mState.remove(cc ? 0x04 : 0x05);
                if (cc && key == 0x05) mState.remove(0x06);
                frame(out, head, type, data);
            }
        }
        return out.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, int head, int type, int data) {
        out.write(head);
        out.write(type);
        out.write(data);
        out.write(type + data);
    }

    private static BluetoothGattService service(UUID uuid, UUID characteristic, int properties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(characteristic, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
