/*
 * Manages one Bluetooth LE peripheral for a single product. It opens a GATT connection and tracks
 * a 0/1/2 status. It chooses a ProductBaseControl that turns the many write methods into device
 * commands. It keeps a BleDeviceModel current from the bytes the device sends. The GATT callback
 * chain runs in a fixed order: connect, raise priority and request MTU, discover services, enable
 * notifications, then write the descriptor. Only after the descriptor write does initWriteMessage
 * send its spaced status queries. The product description comes from cached JSON, a built-in table
 * or the server, and the server lookup can also download SVG files into app storage.
 */
package com.melnotra.melnotra_zh.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.melnotra.melnotra_zh.IPlayOffActivity;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.manager.ProductManager;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.model.ProductsModel;
import com.melnotra.melnotra_zh.product.Factory;
import com.melnotra.melnotra_zh.product.ProductAAControl;
import com.melnotra.melnotra_zh.product.ProductBaseControl;
import com.melnotra.melnotra_zh.utils.AppManager;
import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.HexUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import okhttp3.ResponseBody;

public class BleProduct {

    public static final String BLE_STATE = "ble_state";

    /**
     * Receives connection, product and decoded-frame events. It is invoked from the GATT callback
     * and, for server-fetched products, from the main thread.
     */
    private ConnectionStateCallback mConnectionStateCallback;
    /**
     * Used to open the GATT connection, send broadcasts, read and write SharedPreferences, and
     * create product controls.
     */
    private Context mContext;
    // 当前产品设备基础数据
    private BluetoothDevice mBluetoothDevice;
    // 连接设备
    private BluetoothGatt mBluetoothGatt;
    // 连接设备基础对象数据
    private BleDeviceModel mConnBleDevice = new BleDeviceModel();
    // 连接设备code
    private String mDeviceCode = "";

    /**
     * Shared by getProducts, getProduct and downloadSVGFile for every server call this object
     * makes.
     */
    private RetrofitRequest baseRequest;
    // 设备状态：0--未连接，1--连接中，2--已经连接
    private int mStatus = 0;
    // 控制设备
    private ProductBaseControl mProductBaseControl;
    // 产品信息
    private ProductModel mProductModel;

    public ProductModel getmProductModel() {
        return mProductModel;
    }

    public void setmProductModel(ProductModel mProductModel) {
        this.mProductModel = mProductModel;
    }

    /**
     * Callbacks raised while a connection is opened and while it runs. onNotifyChange_v2 fires
     * once per decoded 4-byte frame.
     */
    public interface ConnectionStateCallback {
        void onConnected(BluetoothDevice bluetoothDevice, String deviceCode);
        /**
         * For AA frames, type is "AA" and data0/data1 are the frame's second and third bytes as
         * hex. For CA/CC frames, type is the header, data0 is the second byte and data1 is the
         * third byte. The fourth byte is never passed on.
         */
        void onNotifyChange_v2(String type, String data0, String data1);
        void onDisConnected(BluetoothDevice bluetoothDevice);
        /**
         * Called with null on every disconnect or failed connection, and with a model once
         * initProductModel or getProducts finds one.
         */
        void onProductCallback(BluetoothDevice bluetoothDevice, ProductModel productModel);
    }

    /**
     * Stores the arguments only; nothing connects until connectGatt is called. The device passed
     * in must be non-null, because connectGatt and toString dereference it.
     */
    public BleProduct(Context context, BluetoothDevice bluetoothDevice, String deviceCode, ConnectionStateCallback connectionStateCallback) {
        mContext = context;
        mBluetoothDevice = bluetoothDevice;
        mDeviceCode = deviceCode;
        mConnectionStateCallback = connectionStateCallback;
        baseRequest = new RetrofitRequest();
        mConnBleDevice = new BleDeviceModel();
    }

    @Override
    public String toString() {
        return "BleProduct{" +
                "mBluetoothDeviceName=" + mBluetoothDevice.getName() +
                ", deviceAddress=" + mBluetoothDevice.getAddress() +
                ", mDeviceCode='" + mDeviceCode + '\'' +
                '}';
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public String getDeviceCode() {
        return mDeviceCode;
    }

    /**
     * Returns the live model that the GATT callbacks mutate, so readers see values change after
     * each notification.
     */
    public BleDeviceModel getConnBleDevice() {
        return mConnBleDevice;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    /**
     * 连接设备
     */
    public void connectGatt() {
        // From API 23, TRANSPORT_LE forces an LE link on dual-mode devices. autoConnect is false
        // on both paths, so a single direct connection attempt is made.
        if (Build.VERSION.SDK_INT >= 23) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
        }

        // Marks "connecting" as soon as the request is issued. The callback later moves it to 2 on
        // success or 0 on failure.
        mStatus = 1;
    }

    /**
     * 中断连接设备
     */
    public synchronized void disconnectGatt() {
        // Only asks the stack to drop the link, and the GATT object stays open. The
        // STATE_DISCONNECTED callback follows, and destroy must still be called to release the
        // client.
        if(this.mBluetoothGatt!=null){
            this.mBluetoothGatt.disconnect();
        }
    }

    /**
     * 清除连接设备
     */
    public synchronized void destroy() {
        // The cache refresh must run before close, because refresh is invoked on the same
        // BluetoothGatt object and a closed client cannot be used.
        refreshDeviceCache();
        closeBluetoothGatt();
    }

    /**
     * 清除设备缓存
     */
    private synchronized void refreshDeviceCache(){
        // Calls the hidden BluetoothGatt.refresh by reflection so that Android drops its cached
        // service table and the next connection rediscovers services. Any reflective failure is
        // only logged.
        try{
            BluetoothGatt gatt = this.mBluetoothGatt;
            // getMethod throws NoSuchMethodException instead of returning null when the method is
            // absent; the catch below absorbs it.
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            if(refresh != null && gatt != null){
                // invoke returns a boxed Boolean, which is unboxed here to log whether the stack
                // accepted the refresh.
                boolean success = (Boolean) refresh.invoke(gatt);
                LogUtil.e("refreshDeviceCache, is success:  " + success);
            }
        }catch (Exception e){
            LogUtil.e("exception occur while refreshing device: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 关闭连接设备
     */
    private synchronized void closeBluetoothGatt() {
        // Releases the client. The field keeps pointing at the closed object until the next
        // connectGatt replaces it.
        if(this.mBluetoothGatt != null){
            mBluetoothGatt.close();
        }
    }

    /**
     * Broadcasts one decoded frame. The type is stored under both "Type" and "bleType", so
     * receivers using either key get the same value.
     */
    public void sendDataBroadcast(String type, String data0, String data1) {
        Intent intent = new Intent("com.melnotra.melnotra_zh.action.ble.rece.data");
        intent.putExtra("Type", type);
        intent.putExtra("bleType", type);
        intent.putExtra("bleData0", data0);
        intent.putExtra("bleData1", data1);
        mContext.sendBroadcast(intent);
    }

    /**
     * Starts an asynchronous read of the code characteristic. It does nothing when the service or
     * characteristic is missing or the characteristic lacks the READ property.
     */
    public void writeGetDeviceCode(){
        if(mBluetoothGatt != null && mBluetoothGatt != null){
            BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(Constans.UUID_BLUETOOTH_NAME);
            if (bluetoothGattService == null) {
                return;
            }

            BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(Constans.UUID_BLUETOOTH_CODE_NOTIFY);
            if(bluetoothGattCharacteristic != null){
                // Property bit test: a non-zero AND means the peripheral advertises the
                // characteristic as readable.
                if ((bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0)
                {
                    //Read the current characteristic's value
                    LogUtil.e("发送获取产品识别码：" + mBluetoothGatt.readCharacteristic(bluetoothGattCharacteristic));
                }
            }
        }
    }

    /**
     * 发送档位设置（按产品类型设置）
     * @param lines
     */
    public void writeModeLine1(int lines) {
        // The first setting line is interpreted per product type.
        LogUtil.e("writeModeLine1:" +lines);
        // For type "CC_SMS" the value is sent as a position, and for any other type, or no product
        // model, as a speed. For example, lines=5 on CC_SMS calls writePosition(5); on "sm" it
        // calls writeSpeed(5).
        if(mProductModel!=null && mProductModel.getType()!=null && mProductModel.getType().equals("CC_SMS")){
            if(mProductBaseControl != null){
                mProductBaseControl.writePosition(lines);
            }
        }else{
            if(mProductBaseControl != null){
                mProductBaseControl.writeSpeed(lines);
            }
        }
    }

    /**
     * 发送频率设置（按产品类型设置）
     * @param lines
     */
    public void writeModeLine2(int lines) {
        // The second line maps to vibration, except on CC_SMS products, where nothing is sent.
        if(mProductModel!=null && mProductModel.getType()!=null && mProductModel.getType().equals("CC_SMS")){
        }else{
            if(mProductBaseControl != null){
                mProductBaseControl.writeVibrate(lines);
            }
        }
    }

    /**
     * 发送获取设备状态
     */
    public void writeGetStatus() {
        // Like every delegate below, this does nothing until a control exists, which first happens
        // inside onConnectionStateChange on a successful connect.
        if(mProductBaseControl != null){
            mProductBaseControl.writeGetStatus();
        }
    }

    /**
     * 发送获取产品电量
     */
    public void writeGetBattery() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeGetBattery();
        }
    }

    /**
     * 发送关机
     */
    public void writeShutdown() {
        if(mProductBaseControl != null){
            // The local model is cleared right after the shutdown command is handed to the
            // control, without waiting for the device to answer.
            mProductBaseControl.writeShutdown();
            if(mConnBleDevice!=null){
                mConnBleDevice.clearData();
            }
        }
    }

    /**
     * 发送获取速度
     */
    public void writeGetSpeed() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeGetSpeed();
        }
    }

    /**
     * 发送速度设置
     */
    public void writeSpeed(int speed) {
        LogUtil.e("发送速度：" + speed);
        if(mProductBaseControl != null){
            mProductBaseControl.writeSpeed(speed);
        }
    }

    /**
     * 发送获取模式
     */
    public void writeGetMode() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeGetMode();
        }
    }

    /**
     * 发送设置模式
     */
    public void writeSpeedMode(int mode) {
        if(mProductBaseControl != null){
            mProductBaseControl.writeSpeedMode(mode);
        }
    }

    /**
     * 发送获取震动
     */
    public void writeGetVibrate() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeGetVibrate();
        }
    }

    /**
     * 发送设置震动
     */
    public void writeVibrate(int vibrate) {
        if(mProductBaseControl != null){
            mProductBaseControl.writeVibrate(vibrate);
        }
    }

    /**
     * 发送设置震动模式
     */
    public void writeVibrateMode(int mode) {
        if(mProductBaseControl != null){
            mProductBaseControl.writeVibrateMode(mode);
        }
    }

    /**
     * 发送关闭震动
     */
    public void writeCloseVibrate() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeCloseVibrate();
        }
    }

    /**
     * 发送开启高潮
     */
    public void writeOpenClimax() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeOpenClimax();
        }
    }

    /**
     * 发送开启高潮（01）
     */
    public void writeOpenClimax01() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeOpenClimax01();
        }
    }

    /**
     * 发送获取语音
     */
    public void writeGetVoice() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeGetVoice();
        }
    }

    /**
     * 发送开启语音
     */
    public void writeOpenVoice() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeOpenVoice();
        }
    }

    /**
     * 发送关闭语音
     */
    public void writeCloseVoice() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeCloseVoice();
        }
    }

    /**
     * 发送设置为自动运动模式
     */
    public void writeRunAuto() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeRunAuto();
        }
    }

    /**
     * 发送设置为手动运动模式
     */
    public void writeRunManual() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeRunManual();
        }
    }

    /**
     * 发送起始位置设置
     */
    public void writeStartPosition(int position) {
        if(mProductBaseControl != null){
            mProductBaseControl.writeStartPosition(position);
        }
    }

    /**
     * 发送截止位置设置
     */
    public void writeStopPosition(int position) {
        if(mProductBaseControl != null){
            mProductBaseControl.writeStopPosition(position);
        }
    }

    /**
     * 发送流畅程度设置
     */
    public void writeSmooth(int smoothness) {
        if(mProductBaseControl != null){
            mProductBaseControl.writeSmooth(smoothness);
        }
    }

    /**
     * 发送长度位置设置
     */
    public void writePosition(int position) {
        if(mProductBaseControl != null){
            mProductBaseControl.writePosition(position);
        }
    }

    /**
     * 发送开启顺逆往复
     */
    public void writeOpenReversal() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeOpenReversal();
        }
    }

    /**
     * 发送关闭顺逆往复
     */
    public void writeCloseReversal() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeCloseReversal();
        }
    }

    /**
     * 发送开启按摩运动
     */
    public void writeOpenPiu() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeOpenPiu();
        }
    }

    /**
     * 发送关闭按摩运动
     */
    public void writeClosePiu() {
        if(mProductBaseControl != null){
            mProductBaseControl.writeClosePiu();
        }
    }

    /**
     * Passes a raw command string through; its format is decided entirely by the control
     * implementation.
     */
    public void writeData(String data){
        if(mProductBaseControl != null){
            mProductBaseControl.writeData(data);
        }
    }

    /**
     * 发送修改蓝牙名称
     */
    public void writeName(String deviceName) {
        // Writes the new name as UTF-8 into the name-write characteristic of the name service. It
        // silently returns when either is missing.
        if(mBluetoothGatt != null && mBluetoothGatt != null){
            BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(Constans.UUID_BLUETOOTH_NAME);
            if (bluetoothGattService == null) {
                return;
            }

            BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(Constans.UUID_BLUETOOTH_NAME_WRITE);
            if(bluetoothGattCharacteristic == null){
                return;
            }
            // UTF-8 length, not character count, decides the limit. For example, six 3-byte
            // characters give 18 bytes and are sent, while seven give 21 bytes and are rejected.
            byte[] deviceByte = deviceName.getBytes(StandardCharsets.UTF_8);
            LogUtil.e("蓝牙名称：" + deviceName + ", " + deviceByte.length +", " + Arrays.toString(deviceByte));
            // Accepts at most 19 bytes. Within the log expression, setValue is evaluated before
            // writeCharacteristic, so the value is in place when the write is issued.
            if(deviceByte.length < 20){
                LogUtil.e("发送修改蓝牙名称:" + bluetoothGattCharacteristic.setValue(deviceByte) + ", " + mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic));
            }else{
                LogUtil.e("修改蓝牙名称超长");
            }
        }
    }

    /**
     * 发送修改蓝牙名称
     */
    public void writeName(byte[] deviceName) {
        // Same path as the String overload, but the caller supplies the bytes already encoded. The
        // same 19-byte ceiling applies.
        if(mBluetoothGatt != null && mBluetoothGatt != null){
            BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(Constans.UUID_BLUETOOTH_NAME);
            if (bluetoothGattService == null) {
                return;
            }

            BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(Constans.UUID_BLUETOOTH_NAME_WRITE);
            if(bluetoothGattCharacteristic == null){
                return;
            }
            if(deviceName.length < 20){
                LogUtil.e("发送修改蓝牙名称:" + bluetoothGattCharacteristic.setValue(deviceName) + ", " + mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic));
            }else{
                LogUtil.e("修改蓝牙名称超长");
            }
        }
    }

    /**
     * Resets the shared model without touching the connection.
     */
    public void clearData(){
        mConnBleDevice.clearData();
    }

    /**
     * 连接回调
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Drives the connection lifecycle and, on success, starts the setup chain that ends in
        // onDescriptorWrite.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtil.e("蓝牙onConnectionStateChange status：" + status + ", newState:" + newState);
            // A non-success status is handled as a disconnect whatever newState reports, so a
            // failed connect also reports onProductCallback(null) and onDisConnected.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Marked connected here, and set to 2 again once notifications are set up in
                    // onDescriptorWrite.
                    mStatus = 2;
                    // Runs before the fallback below, so a product found in the cache gets its
                    // factory-built control. ProductAAControl is used only when nothing assigned a
                    // control first.
                    initProductModel();
                    if (mProductBaseControl == null) {
                        mProductBaseControl = new ProductAAControl(mContext, mBluetoothGatt);
                    }
                    if (mConnBleDevice == null) {
                        mConnBleDevice = new BleDeviceModel();
                    }
                    // Values are taken from the connected device so that the model matches the
                    // link that actually came up.
                    mConnBleDevice.setDeviceName(gatt.getDevice().getName());
                    mConnBleDevice.setDeviceAddress(gatt.getDevice().getAddress());
                    mConnBleDevice.setBluetoothDevice(gatt.getDevice());

                    // Each new connection starts with speed, mode, vibration, music, run mode,
                    // position and smoothness at 0. Device replies fill in real values later.
                    mConnBleDevice.setSpeed(0);
                    mConnBleDevice.setMode(0);

                    mConnBleDevice.setVibration(0);
                    mConnBleDevice.setVibrationMode(0);

                    mConnBleDevice.setMusic(0);

                    mConnBleDevice.setRunMode(0);
                    mConnBleDevice.setPosition(0);
                    mConnBleDevice.setSmoothness(0);

                    mConnBleDevice.setDeviceCode(mDeviceCode);

                    // Asks for a short connection interval so that command writes and
                    // notifications are delivered with less delay.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    // Requests a 251-byte MTU, leaving at most 248 bytes of payload per packet.
                    // Service discovery is started only from onMtuChanged, so this request is the
                    // next step of the chain.
                    gatt.requestMtu(251);
                    if (mConnectionStateCallback != null) {
                        mConnectionStateCallback.onConnected(gatt.getDevice(), mDeviceCode);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Order matters to listeners: the product is cleared with a null model before
                    // the disconnect is reported.
                    mStatus = 0;
                    if (mConnectionStateCallback != null) {
                        mConnectionStateCallback.onProductCallback(gatt.getDevice(), null);
                    }
                    if (mConnectionStateCallback != null) {
                        mConnectionStateCallback.onDisConnected(gatt.getDevice());
                    }
                }
            } else {
                mStatus = 0;
                if (mConnectionStateCallback != null) {
                    mConnectionStateCallback.onProductCallback(gatt.getDevice(), null);
                }
                if (mConnectionStateCallback != null) {
                    mConnectionStateCallback.onDisConnected(gatt.getDevice());
                }
            }
        }

        // Continues the setup chain. Services are discovered whether or not the MTU change
        // succeeded, so a rejected MTU only leaves the default packet size.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (BluetoothGatt.GATT_SUCCESS == status) {
                LogUtil.e("onMtuChanged " + "success MTU = " + mtu);
            } else {
                LogUtil.e("onMtuChanged " + "fail " + mtu);
            }
            gatt.discoverServices();
        }

        /**
         * 监听处理
         */
        private void setBleNotification() {

            // Enabling notifications takes two steps: setCharacteristicNotification routes
            // incoming values to this callback locally, and the descriptor write tells the
            // peripheral to start sending them.
            if (mBluetoothGatt == null || mBluetoothGatt.getService(Constans.UUID_SERIAL_DATA) == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(Constans.UUID_SERIAL_DATA).getCharacteristic(Constans.UUID_SERIAL_DATA_NOTIFY);
            if (characteristic == null) {
                return;
            }
            boolean b = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            LogUtil.e("蓝牙广播通知：" + b);
            if (b) {
                // This is the standard Bluetooth Client Characteristic Configuration Descriptor.
                // If it is missing, no descriptor write happens, onDescriptorWrite never fires,
                // and initWriteMessage is not triggered.
                BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (bluetoothGattDescriptor != null) {
                    bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    b = mBluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
                    LogUtil.e("蓝牙广播通知描述写入：" + b);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtil.e("获取蓝牙服务");
            // Notifications are set up only when discovery succeeded; on failure the chain stops
            // here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setBleNotification();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (mProductBaseControl != null && Constans.UUID_BLUETOOTH_DATA_WRITH.equals(characteristic.getUuid())) {
                mProductBaseControl.onPacketWritten(characteristic);
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (Constans.UUID_BLUETOOTH_DATA_WRITH.equals(characteristic.getUuid())) {
                    // The value echoed back is the command just written, so decoding it updates
                    // the model from what was sent rather than from a device reply.
                    String data = HexUtil.bytesToHex(characteristic.getValue());
                    // Product code "1002" uses 4-byte AA frames; every other product takes the CC
                    // branch below.
                    if(mConnBleDevice!=null && "1002".equals(mConnBleDevice.getDeviceCode())){
                        LogUtil.e("写入回调通知:" + data);
                        if (!TextUtils.isEmpty(data) && data.contains("AA")) {
                            // Each piece of exactly 8 hex characters is treated as one 4-byte
                            // frame, and pieces of any other length are skipped on this path.
                            String[] array = StringUtils.cut(data, 8);
                            for (int i = 0; i < array.length; i++) {
                                if (array[i].length() == 8) {
                                    LogUtil.e("onCharacteristicWrite（） ," + "array[" + i + "]=" + array[i]);
                                    // Frame layout: chars 0-1 header, 2-3 type, 4-5 data0, 6-7
                                    // data1. For example, "AA040A00" yields type "04" and data0
                                    // "0A", so the speed is set to 10 and the mode to 0.
                                    String type = array[i].substring(2, 4);
                                    String data0 = array[i].substring(4, 6);
                                    String data1 = array[i].substring(6, 8);

                                    try {
                                        // Parses data0 as hex. A non-hex byte throws, is caught,
                                        // and skips the model update, but the callback and
                                        // broadcast below still fire.
                                        int value = Integer.valueOf(data0, 16);
                                        switch (type) {
                                            case "02":
                                                if(mConnBleDevice != null){
                                                    mConnBleDevice.clearData();
                                                }
                                                break;
                                            case "04":
                                                if(mConnBleDevice != null){
                                                    mConnBleDevice.setSpeed(value);
                                                    mConnBleDevice.setMode(0);
                                                }
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Every complete frame is forwarded, including types the
                                    // switch ignores.
                                    if (mConnectionStateCallback != null) {
                                        mConnectionStateCallback.onNotifyChange_v2("AA", type, data0);
                                    }
                                    sendDataBroadcast("AA", type, data0);
                                }
                            }
                        }
                    }else{
                        if (!TextUtils.isEmpty(data) && data.contains("CC")) {
                            LogUtil.e("写入回调通知:" + data);
                            String[] array = StringUtils.cut(data, 8);
                            for (int i = 0; i < array.length; i++) {
                                LogUtil.e("onCharacteristicWrite（） ," + "array[" + i + "]=" + array[i]);
                                // Unlike the AA branch, there is no length check before slicing
                                // here, and data1 is not extracted.
                                String type = array[i].substring(2, 4);
                                String data0 = array[i].substring(4, 6);
                                try {
                                    int value = Integer.valueOf(data0, 16);
                                    switch (type) {
                                        case "01":
                                            // An "01" frame carrying "A1" resets the written
                                            // position and, 100 ms later, message 9 resends the
                                            // stored smoothness through mHandler.
                                            if("A1".equals(data0)){
                                                mConnBleDevice.setWritePosition(0);
                                                mHandler.sendEmptyMessageDelayed(9,100);
                                            }
                                            break;
                                        case "0A":
                                            // For "0A" frames the echoed byte is stored as the
                                            // last written position. For example, "CC0A3200"
                                            // stores 0x32 = 50.
                                            mConnBleDevice.setWritePosition(value);
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Constans.UUID_BLUETOOTH_CODE_NOTIFY.equals(characteristic.getUuid());
        }

        // 上一次接收中不足一帧的剩余字符
        private String tempReceiver;

        // Decodes notifications from the serial-data characteristic. Bytes become uppercase hex,
        // are split into 8-character frames, update the model, and are forwarded to the callback
        // and as a broadcast.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data01 = characteristic.getValue();
            // Uppercasing makes the header and type comparisons below ("AA", "0A", "A1")
            // independent of how the hex helper formats letters.
            String data = HexUtil.bytesToHex(data01).toUpperCase();
            LogUtil.e("接收:" + data + ", byte.length:" + data01.length + ", str.length:" + data.length());

            //1.判断上一次是否有剩余字符，若有，则拼接当前收到的
            if (!TextUtils.isEmpty(tempReceiver)) {
                //当前接收以标准头开始时不拼接
                if (data.startsWith("AA") || data.startsWith("CC") || data.startsWith("CA")) {
                    // A packet that starts with a header is taken as a new frame, so the saved
                    // remainder is dropped rather than joined.
                    LogUtil.e("接收到标准头，清空上一次剩余字符：" + tempReceiver + "。不进行拼接" + data);
                } else {
                    // Rejoins a frame split across notifications. For example, a saved "AA04" plus
                    // a new "0A00" gives "AA040A00".
                    data = tempReceiver + data;
                    LogUtil.e("拼接上一次剩余字符：" + tempReceiver + ", 最终指令返回：" + data);
                }

                //清除上一次剩余字符
                tempReceiver = "";
            }

            // Stays false when no complete frame was found, which only triggers the error log at
            // the end.
            boolean isRight = false;
            //2.判断数据是否为AA头
            if (!TextUtils.isEmpty(data) && data.contains("AA")) {
                // Bytes before the first "AA" are discarded, so framing starts at that header.
                data = data.substring(data.indexOf("AA"));
                String[] array = StringUtils.cut(data, 8);
                for (int i = 0; i < array.length; i++) {
                    // A complete frame updates the model; a shorter piece (the tail) is saved in
                    // tempReceiver for the next notification.
                    if (array[i].length() == 8) {
                        isRight = true;
                        String type = array[i].substring(2, 4);
                        String data0 = array[i].substring(4, 6);
                        String data1 = array[i].substring(6, 8);
                        try {
                            // Types "03" and "04" both set the speed and reset the mode to 0; "05"
                            // sets the mode; "06" sets the vibration mode; "07" sets music; "02"
                            // clears the model.
                            int value = Integer.valueOf(data0, 16);
                            switch (type) {
                                case "02":
                                    if(mConnBleDevice != null){
                                        mConnBleDevice.clearData();
                                    }
                                    break;
                                case "04":
                                    if(mConnBleDevice != null){
                                        mConnBleDevice.setSpeed(value);
                                        mConnBleDevice.setMode(0);
                                    }
                                    break;
                                case "03":
                                    if(mConnBleDevice != null){
                                        mConnBleDevice.setSpeed(value);
                                        mConnBleDevice.setMode(0);
                                    }
                                    break;
                                case "06":
                                    if(mConnBleDevice != null){
                                        mConnBleDevice.setVibrationMode(value);
                                    }
                                    break;
                                case "05":
                                    if(mConnBleDevice != null){
                                        mConnBleDevice.setMode(value);
                                    }
                                    break;
                                case "07":
                                    if(mConnBleDevice != null){
                                        mConnBleDevice.setMusic(value);
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Every complete AA frame is reported, even one whose type the switch
                        // ignores or whose value failed to parse.
                        if (mConnectionStateCallback != null) {
                            mConnectionStateCallback.onNotifyChange_v2("AA", type, data0);
                        }
                        sendDataBroadcast("AA", type, data0);
                    }else{
                        tempReceiver = array[i];
                        LogUtil.e("多余留到下一次：" + tempReceiver);
                    }
                }
            }else if (!TextUtils.isEmpty(data) && (data.contains("CA") || data.contains("CC"))) {
                //判断CA、CC开始位置
                int caIndex = data.indexOf("CA"), ccIndex = data.indexOf("CC"), startIndex=0;
                // Framing starts at whichever of "CA" or "CC" occurs first. For example,
                // "00CC0103" starts at index 2, giving "CC0103".
                if(caIndex > -1 && ccIndex > -1){
                    startIndex = Math.min(caIndex, ccIndex);
                }else if(caIndex > -1){
                    startIndex = caIndex;
                }else if(ccIndex > -1){
                    startIndex = ccIndex;
                }
                data = data.substring(startIndex);
                String[] array = StringUtils.cut(data, 8);
                for (int i = 0; i < array.length; i++) {
                    if (array[i].length() == 8) {
                        isRight = true;
                        // Layout: chars 0-1 header (CA or CC), 2-3 command, 4-5 data byte. Both
                        // hex fields are parsed outside any try block.
                        String type = array[i].substring(0, 2).toUpperCase();
                        String type2 = array[i].substring(2, 4);
                        String data0 = array[i].substring(4, 6);
                        int type2Value = Integer.valueOf(type2, 16);
                        int data0Value = Integer.valueOf(data0, 16);
                        switch (type2) {
                            case "00":
                                // The battery level is taken only from CA-headed frames; a CC
                                // frame with command "00" changes nothing.
                                if ("CA".equals(type) && mConnBleDevice!=null) {
                                    mConnBleDevice.setBattery(data0Value);
                                }
                                break;
                            case "01":
                                // Command "01" carries a flag in data0: A0/A1 set run mode 0/1,
                                // B0/B1 set music 0/1, and C0/C1 set reversal 0/1. Other values
                                // are ignored.
                                if ("A0".equals(data0)) {
                                    mConnBleDevice.setRunMode(0);
                                } else if ("A1".equals(data0)) {
                                    mConnBleDevice.setRunMode(1);
                                } else if ("B0".equals(data0)) {
                                    mConnBleDevice.setMusic(0);
                                } else if ("B1".equals(data0)) {
                                    mConnBleDevice.setMusic(1);
                                } else if ("C0".equals(data0)) {
                                    mConnBleDevice.setReversal(0);
                                } else if ("C1".equals(data0)) {
                                    mConnBleDevice.setReversal(1);
                                }
                                break;
                            case "02":
                                if (mConnBleDevice != null) {
                                    mConnBleDevice.clearData();
                                }
                                break;
                            // Commands "03" to "0B" each copy the data byte into one model field.
                            // For example, "CC051400" sets vibration 20 and resets the vibration
                            // mode to 0.
                            case "03":
                                mConnBleDevice.setSpeed(data0Value);
                                mConnBleDevice.setMode(0);
                                break;
                            case "04":
                                mConnBleDevice.setMode(data0Value);
                                break;
                            case "05":
                                mConnBleDevice.setVibration(data0Value);
                                mConnBleDevice.setVibrationMode(0);
                                break;
                            case "06":
                                mConnBleDevice.setVibrationMode(data0Value);
                                break;
                            case "07":
                                mConnBleDevice.setStartPosition(data0Value);
                                break;
                            case "08":
                                mConnBleDevice.setStopPosition(data0Value);
                                break;
                            case "09":
                                mConnBleDevice.setSmoothness(data0Value);
                                break;
                            case "0A":
                                mConnBleDevice.setPosition(data0Value);
                                break;
                            case "0B":
                                mConnBleDevice.setPiu(data0Value);
                                break;
                        }
                        // The header is passed as the type, so listeners can tell CA frames from
                        // CC frames.
                        if (mConnectionStateCallback != null) {
                            mConnectionStateCallback.onNotifyChange_v2(type, type2, data0);
                        }
                        sendDataBroadcast(type, type2, data0);
                    }else{
                        // Only a trailing short piece stays in tempReceiver and waits for the next
                        // packet.
                        tempReceiver = array[i];
                        LogUtil.e("多余留到下一次：" + tempReceiver);
                    }
                }
            }
            if (!isRight) {
                LogUtil.e("接收错误 ,data=" + data);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

        }

        // Last step of the setup chain. The status is only logged, and the connection is marked
        // ready and initial queries start even if enabling notifications failed.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.e("onDescriptorWrite().GATT_SUCCESS 蓝牙开始监听成功");
            } else {
                LogUtil.e("onDescriptorWrite() ELSE");
            }

            mStatus = 2;

            // Initial queries start here rather than on connect, because replies can only arrive
            // once notifications are enabled.
            initWriteMessage();
        }
    };

    /**
     * 连接产品之后的指令发送
     */
    public void initWriteMessage() {

        // Queries the device's state on a new thread so that the sleeps do not block the GATT
        // callback thread. The query set is chosen by the product type when a model is known, and
        // by the device code otherwise.
        try {
            if(mProductModel!=null){//云端设备，通用类型
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try {
                            LogUtil.e("蓝牙设备网络类型：" +mProductModel.getType());
                            // A null type makes the string switch throw NullPointerException; the
                            // inner catch absorbs it, and no queries are sent.
                            switch(mProductModel.getType()){
                                case "speed":
                                    writeGetStatus();
                                    sleep(100);
                                    writeGetSpeed();
                                    sleep(100);
                                    break;
                                case "mode":
                                    writeGetStatus();
                                    sleep(100);
                                    writeGetMode();
                                    sleep(100);
                                    break;
                                case "sm":
                                    writeGetStatus();
                                    sleep(100);
                                    writeGetSpeed();
                                    sleep(100);
                                    writeGetMode();
                                    sleep(100);
                                    break;
                                case "sm2":
                                    writeGetStatus();
                                    sleep(100);
                                    writeGetSpeed();
                                    sleep(100);
                                    writeGetMode();
                                    sleep(100);
                                    writeGetVibrate();
                                    sleep(100);
                                    // The voice query is added for "sm2" products only when the
                                    // model's music flag is 1.
                                    if(mProductModel.getMusic()==1){
                                        writeGetVoice();
                                    }
                                    break;
                                case "CC_SM":
                                case "CC_SMS":
                                case "CC_SMV":
                                case "CC_SM2":
                                    // The CC_ product family waits a full second between the
                                    // status and battery queries, instead of the 100 ms spacing
                                    // used elsewhere.
                                    writeGetStatus();
                                    sleep(1000);
                                    writeGetBattery();
                                    break;
                                case "CC_FUN":
                                    sleep(100);
                                    writeGetBattery();
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }else{
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try {
                            LogUtil.e("蓝牙设备本地设备号类型：" +mDeviceCode);
                            // Without a product model, these five codes get status, speed and mode
                            // queries; "2001" also gets vibrate and voice queries. Every other
                            // code gets status and battery queries.
                            if("1001".equals(mDeviceCode) || "1002".equals(mDeviceCode) || "1003".equals(mDeviceCode) || "3001".equals(mDeviceCode) || "2001".equals(mDeviceCode)){
                                writeGetStatus();
                                sleep(100);
                                writeGetSpeed();
                                sleep(100);
                                writeGetMode();
                                sleep(100);
                                if("2001".equals(mDeviceCode)){
                                    writeGetVibrate();
                                    sleep(100);
                                    writeGetVoice();
                                }
                            }else{
                                writeGetStatus();
                                sleep(100);
                                writeGetBattery();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据code获取固有数据
     */
    private void initProductModel(){
        // Resolves the product in this order: cached server JSON, then the built-in ProductManager
        // table, then an asynchronous server fetch. A cache hit also creates the control through
        // Factory.
        try{
            String productData = (String) SharedPreferencesUtil.get(mContext, "product_all_data", "");
            //获取设备数据本地
            if (!TextUtils.isEmpty(productData)) {
                ProductsModel productsModel = new Gson().fromJson(productData, ProductsModel.class);
                if(productsModel!=null && productsModel.getProducts()!=null && productsModel.getProducts().length>0){
                    for (int i = 0; i < productsModel.getProducts().length; i++) {
                        // The first product whose code matches wins. A product with a null code
                        // throws here, and the outer catch then also skips the getProduct call
                        // below.
                        if(productsModel.getProducts()[i].getCode().equals(mDeviceCode)){
                            mProductBaseControl = Factory.createProduct(mContext, mBluetoothGatt, productsModel.getProducts()[i]);
                            mProductModel = productsModel.getProducts()[i];
                            if(mConnectionStateCallback != null){
                                mConnectionStateCallback.onProductCallback(mBluetoothDevice, mProductModel);
                            }
                            break;
                        }
                    }
                }
                //本地缓存中没有，使用本地硬编码
                if(mProductModel==null){
                    // This built-in fallback sets only the model. The control then stays whatever
                    // exists already, or becomes ProductAAControl in onConnectionStateChange.
                    ProductModel productModel = ProductManager.getProduct(mDeviceCode);
                    mProductModel = productModel;
                    if(mConnectionStateCallback != null && productModel!=null){
                        mConnectionStateCallback.onProductCallback(mBluetoothDevice, productModel);
                    }
                }
            }else{
                //播放页面，不请求接口
                if(AppManager.getInstance().getActivity(IPlayOffActivity.class)!=null){
                    ProductModel productModel = ProductManager.getProduct(mDeviceCode);
                    if(productModel!=null){
                        mProductBaseControl = Factory.createProduct(mContext, mBluetoothGatt, productModel);
                        mProductModel = productModel;
                        if(mConnectionStateCallback != null && productModel!=null){
                            mConnectionStateCallback.onProductCallback(mBluetoothDevice, productModel);
                        }
                    }
                }else{
                    // The result arrives later on the main thread and may replace the
                    // ProductAAControl set in the meantime.
                    getProducts();
                }
            }
            // Runs on every path without an exception, and only to check and download the
            // product's SVG files.
            getProduct(mDeviceCode);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获取产品设备信息
     */
    private void getProducts() {
        // Sends the stored token with the request. Success is recognised only when the bean
        // reports success == 1.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().getProducts(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ProductsModel>(mContext, null, false) {
                    @Override
                    protected void onSuccess(ProductsModel bean) {
                        if (bean.getSuccess() == 1) {
                            String productData = new Gson().toJson(bean);
                            // Caches the whole response so that the next connection resolves the
                            // product locally through initProductModel.
                            SharedPreferencesUtil.put(mContext, "product_all_data", productData);
                            try {
                                //获取设备数据
                                if(bean.getProducts()!=null && bean.getProducts().length>0){
                                    for (int i = 0; i < bean.getProducts().length; i++) {
                                        // Replaces whatever control the connection already set
                                        // with the one the factory builds for the matching
                                        // product.
                                        if(bean.getProducts()[i].getCode().equals(mDeviceCode)){
                                            mProductBaseControl = Factory.createProduct(mContext, mBluetoothGatt, bean.getProducts()[i]);
                                            mProductModel = bean.getProducts()[i];
                                            if(mConnectionStateCallback != null && mProductModel!=null){
                                                mConnectionStateCallback.onProductCallback(mBluetoothDevice, mProductModel);
                                            }
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 获取产品设备信息
     */
    private void getProduct(String thisCode) {
        // The request is skipped unless both the product code and the stored token are non-empty.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        if(!TextUtils.isEmpty(thisCode) && !TextUtils.isEmpty(token)){

            baseRequest.getApi().getProduct(token,thisCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxSubscribe<ProductModel>(mContext, null, false) {
                        @Override
                        protected void onSuccess(ProductModel bean) {
                            if (bean.getSuccess() == 1) {
                                try {
                                    //下载对应产品的SVG信息到本地
                                    presenterSVGFile(bean);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * 判断SVG是否需要下载
     */
    private void presenterSVGFile(ProductModel productModel){

        LogUtil.e("SVG逻辑判断函数");
        // Downloads only when the name and URL are both present.
        if(productModel != null && !TextUtils.isEmpty(productModel.getSvgName()) && !TextUtils.isEmpty(productModel.getSvgUrl())){
            //1.检测双头设备信息，若有 则 直接变更名称，缓存两份SVG
            if(productModel.getSvgLeftRight() == 1){
                // For products with left and right parts, the name is suffixed with "_left" on the
                // passed bean. The existence and time checks below look only at the left file.
                productModel.setSvgName(productModel.getSvgName() + "_left");
            }
            //2.最后修改时间
            long modifyTime = CacheUtil.getPlaySVGModifyTime(MyApplication.getApplication(), productModel.getSvgName());
            //3.检测是否存在
            boolean flag = CacheUtil.playSVGExists(MyApplication.getApplication(), productModel.getSvgName());
            //4.若无 则 开始下载，返回
            //5.若有 则 判断服务器版本是否比本地修改时间新，若是 则 重新下载
            if(!flag || (productModel.getSvgVersion() > 0 && productModel.getSvgVersion() * 1000 > modifyTime)){
                if(!flag){
                    LogUtil.e("SVG文件不存在，需要下载");
                }else{
                    LogUtil.e("SVG本地文件:" + modifyTime + ", server最后修改时间：" + (productModel.getSvgVersion() * 1000));
                    LogUtil.e("SVG文件时间判断不是最新版，需要重新下载");
                }
                downloadSVGFile(productModel.getSvgName() + ".svg", productModel.getSvgUrl());
                if(productModel.getSvgLeftRight() == 1){
                    // The right-hand file's name and URL are derived by replacing "_left" with
                    // "_right" in each, so the server URL must contain "_left" for a different
                    // file to be fetched.
                    downloadSVGFile(productModel.getSvgName().replace("_left", "_right") + ".svg", productModel.getSvgUrl().replace("_left","_right"));
                }
            }else{
                LogUtil.e("SVG文件已存在，并且已经是最新版。无需下载");
            }
        }else{
            LogUtil.e("SVG信息数据中有空。无法下载");
        }
    }

    /**
     * 下载SVG文件
     */
    private void downloadSVGFile(String svgSaveName, String url){
        // The response is consumed on a new thread and written to the playSVG directory under the
        // app's files dir, replacing any file with the same name.
        LogUtil.e("SVG文件下载函数" + svgSaveName + ", url:" + url);
        baseRequest.getApi().download(url)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody responseBody) {
                        LogUtil.e("SVG下载响应成功" + url);
                        File file = null;
                        try {
                            InputStream is = responseBody.byteStream();
                            File dir = new File(MyApplication.getApplication().getFilesDir() + "/playSVG");
                            if (!dir.exists()) {
                                // Creates only the last directory level; the app files dir is its
                                // parent.
                                dir.mkdir();
                            }
                            file = new File(dir, svgSaveName);
                            // Rejects any name whose canonical path resolves outside playSVG (for
                            // example, "../x.svg"), so only files inside that directory are
                            // written.
                            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                                LogUtil.e("SVG文件名无效：" + svgSaveName);
                                return;
                            }
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            // The stream opens with truncation, so an older file is overwritten.
                            // The body is copied in 2048-byte chunks.
                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] buffer = new byte[2048];
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            fos.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed copy deletes the partial file so that the next existence
                            // check triggers a fresh download.
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("SVG下载响应错误");
                    }
                    @Override
                    public void onComplete() {
                        LogUtil.e("SVG下载完成");
                    }
                });
    }

    /**
     * Built without an explicit Looper, so it binds to the looper of the thread that constructs
     * this object, and that thread must have one. Message 9 is its only case: it resends the
     * stored smoothness, and it is scheduled after a CC "01"/"A1" write echo.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what){
                    case 9:
                        writeSmooth(mConnBleDevice.getSmoothness());
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning false lets the Handler's own handleMessage also run, which does nothing
            // for a plain Handler.
            return false;
        }
    });

}
