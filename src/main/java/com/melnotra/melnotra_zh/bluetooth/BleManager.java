/*
 * Keeps one shared manager that scans for BLE advertisements, connects to up to five devices at
 * once and routes commands and notifications through one BleProduct per device address. Scan
 * results whose advertisement carries a fixed hex marker are filtered against the current
 * product's device code and sub-product list. Addresses saved from earlier connections are
 * reconnected automatically, one at a time, guarded by isConnecting until that device reports its
 * product model. Connection callbacks keep the application's current-device fields in step with
 * bleProducts, preferring a non-CC_FUN device over a CC_FUN one, and announce changes by broadcast
 * and toast. The write methods send each command to every tracked product.
 */
package com.melnotra.melnotra_zh.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.utils.HexUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: BLE连接管理类
 */
public class BleManager {
    /**
     * Adapter and manager are static and are set only when getInstance builds the instance on a
     * device with BLE; release sets both back to null.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothManager mBluetoothManger;
    private static BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Maps address to BleProduct for every device being connected or already connected; as a
     * LinkedHashMap it iterates in the order devices were added, which decides the choice in
     * initApplicationProduct and the order of every write.
     */
    private Map<String,BleProduct> bleProducts;
    private Map<String,BleProduct> bleMainProducts;
    private Map<String,BleProduct> bleFunProducts;

    public static final String BLE_STATE = "ble_state";
    private static BleManager instance;
    private Context mContext;
    /**
     * Addresses to reconnect automatically, saved under "bluetoothConnAddress"; because it is
     * static, the constructor resets it to empty and getInstance then reloads it from storage.
     */
    private static List<String> autoAddress;

    /**
     * Only 0 and 2 are assigned here: 2 once initApplicationProduct picks a current device, 0 when
     * the last device disconnects.
     */
    private int mStatus = 0;    // 蓝牙状态 0：未连接  2：已连接
    /**
     * Set when a scan result starts connectGatt and cleared by onProductCallback, or by
     * connectGatt when the device is not taken in, so scanning starts at most one auto-connection
     * at a time.
     */
    private boolean isConnecting = false;   // 是否正在连接
    /**
     * Gates writeModeLine1, writeModeLine2, writeSpeed and writeVibrate; while false those methods
     * send nothing.
     */
    private boolean isWriteSpeed = true;
    /**
     * isExceedMaxConnection compares against this, so a sixth device is refused while five entries
     * sit in bleProducts.
     */
    private int maxConnectCount = 5;

    /**
     * Written by startLeScan (1) and stopLeScan (2).
     */
    private int mScanStatus = 0;    //0:不确定状态 1：开始搜索 2：结束搜索


    /**
     * Built with the Looper of the thread that creates the manager, so toasts and scan restarts
     * requested from BLE callbacks run on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // what 0 and 1 show a disconnected or connected toast with the device name from
            // msg.obj; 5 is the scan timeout, which stops the scan and posts 6 one second later to
            // start it again, so scanning runs in cycles. Exceptions are caught so none leaves the
            // Looper, and returning false lets the Handler's own handleMessage run too.
            try {
                switch (msg.what) {
                    case 0:
                        if (mContext != null) {
                            String name = (String) msg.obj;
                            String disconnected = LanguageUtil.getLanguageByKey(mContext, "bluetoothDisconnected");
                            ToastUtil.showShortToastCenter(mContext, name + " "+disconnected);
                        }
                        break;
                    case 1:
                        if (mContext != null) {
                            String name = (String) msg.obj;
                            String connected = LanguageUtil.getLanguageByKey(mContext, "bluetoothConnected");
                            ToastUtil.showShortToastCenter(mContext, name + " "+connected);
                        }
                        break;
                    case 5:
                        stopLeScan();
                        mHandler.sendEmptyMessageDelayed(6, 1000);  // 间隔1s
                        break;
                    case 6:
                        startLeScan();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    });

    /**
     * Creating any BleManager replaces the static autoAddress with an empty list, so a second
     * instance would wipe the reconnect list.
     */
    public BleManager(Context context){
        mContext = context;
        bleProducts = new LinkedHashMap<>();
        bleMainProducts = new LinkedHashMap<>();
        bleFunProducts = new LinkedHashMap<>();
        autoAddress = new ArrayList<>();
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass. Without BLE support or without an adapter, the instance comes
     * back with no adapter and an empty autoAddress, so startLeScan never scans.
     */
    public static BleManager getInstance(Context context){
        synchronized (BleManager.class) {
            if (instance == null) {
                instance = new BleManager(context);
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    return instance;
                }
                // Initializes Bluetooth adapter.
                mBluetoothManger = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManger.getAdapter();
                if (mBluetoothAdapter == null) {
                    return instance;
                }
                // 保存已配对的蓝牙，并自动连接
                List<String> list = SharedPreferencesUtil.getStringList(context, "bluetoothConnAddress");
                // The HashSet drops duplicate stored addresses; their stored order is not kept.
                autoAddress = new ArrayList<>(new HashSet<String>(list));
                LogUtil.e("autoAddress:"+ Arrays.toString(autoAddress.toArray()));
            }
        }
        return instance;
    }

    public BluetoothAdapter getBluetoothAdapter(){
        return mBluetoothAdapter;
    }

    public boolean isWriteSpeed() {
        return isWriteSpeed;
    }

    public void setWriteSpeed(boolean writeSpeed) {
        isWriteSpeed = writeSpeed;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * Returns the BleDeviceModel of the device the application marks as current, or a new empty
     * BleDeviceModel when that address is not tracked, so callers never get null.
     */
    public BleDeviceModel getmConnBleDevice(){
        if(bleProducts.containsKey(MyApplication.getApplication().getDeviceAddress())){
            return bleProducts.get(MyApplication.getApplication().getDeviceAddress()).getConnBleDevice();
        }
        return new BleDeviceModel();
    }

    /**
     * Returns null for a null or empty address as well as for an address not in bleProducts.
     */
    public BleProduct getConnBleProduct(String address){
        if(TextUtils.isEmpty(address)) return null;
        return bleProducts.get(address);
    }

    public boolean isExceedMaxConnection(){
        // With maxConnectCount at 5, four entries give false and five give true; entries still
        // connecting count as well.
        return bleProducts.size() >= maxConnectCount;
    }

    /**
     * Returns the live map, so changes made by a caller alter connection tracking directly.
     */
    public Map<String, BleProduct> getBleProducts() {
        return bleProducts;
    }

    /**
     * 返回对应address蓝牙的连接状态，未找到时返回未连接
     * @param address
     */
    public int isConnectedBleProduct(String address){
        // Falls back to STATE_DISCONNECTED for an unknown address, so callers can compare with
        // BluetoothProfile constants without a null check.
        if(bleProducts != null && bleProducts.containsKey(address)){
            return bleProducts.get(address).getmStatus();
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    // 是否有带PIU功能的副程设备
    public boolean hasPiuFunBle(){
        // True as soon as any CC_FUN product lists a function whose command is "CC0B010C";
        // products without a model or without a function list are skipped.
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            if(map.getValue() == null || map.getValue().getmProductModel() == null)continue;
            if( "CC_FUN".equals(map.getValue().getmProductModel().getType()) && map.getValue().getmProductModel().getFun() != null){
                for (int i = 0; i < map.getValue().getmProductModel().getFun().length; i++) {
                    if ("CC0B010C".equals(map.getValue().getmProductModel().getFun()[i].getmCommand())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * 获取副程BLE，以指令为key，BleProduct为value
     */
    public Map<String, BleProduct> getFunBleProducts() {
        // Each function command of each CC_FUN product becomes a key; when two products share a
        // command, the later one in bleProducts wins. Example: A with commands X and Y, then B
        // with Y, gives {X→A, Y→B}.
        Map<String, BleProduct> messageBleProducts = new LinkedHashMap<>();
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            if(map.getValue() == null || map.getValue().getmProductModel() == null)continue;
            if("CC_FUN".equals(map.getValue().getmProductModel().getType()) && map.getValue().getmProductModel().getFun() != null){
                for(int i = 0; i < map.getValue().getmProductModel().getFun().length; i++){
                    String command = map.getValue().getmProductModel().getFun()[i].getmCommand();
                    messageBleProducts.put(command,map.getValue());
                }
            }
        }
        return messageBleProducts;
    }

    /**
     * 获取第一个副程的BleProduct
     */
    public BleProduct getFirstFunBleProduct(){
        // Returns the first CC_FUN product in the order devices were added, or null when no
        // tracked product has such a model yet.
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            if( map.getValue().getmProductModel() != null &&
                    "CC_FUN".equals(map.getValue().getmProductModel().getType()) ){
                return map.getValue();
            }

        }
        return null;
    }

    public void startLeScan(){
        boolean canScan;
        // From Android 12 (API S) scanning needs the BLUETOOTH_SCAN permission; on older versions
        // this check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(mContext.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_SCAN,mContext.getPackageName()) != PackageManager.PERMISSION_GRANTED){
                canScan = false;
            }else{
                canScan = true;
            }
        }else {
            canScan = true;
        }
        // Without an enabled adapter or the permission, only a log line is written and the scan
        // state is left unchanged.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && canScan){
            LogUtil.e("开始搜索");
            mScanStatus = 1;
            // The timeout is posted once per scan cycle: 1500 * 1000 ms is 1,500,000 ms, or 25
            // minutes, after which message 5 stops and restarts the scan; repeat calls keep the
            // first deadline.
            if(!mHandler.hasMessages(5)){
                mHandler.sendEmptyMessageDelayed(5, 1500 * 1000);
            }
            mBluetoothAdapter.startLeScan(leScanCallback);
        }else{
            LogUtil.e("没有权限");
        }
    }

    public void stopLeScan(){
        if(mBluetoothAdapter != null){
            LogUtil.e("结束搜索");
            mScanStatus = 2;
            // Dropping the pending timeout keeps a manual stop from being followed by an automatic
            // restart.
            if(mHandler.hasMessages(5)){
                mHandler.removeMessages(5);
            }
            mBluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Called for each advertisement the adapter reports; only records whose hex form contains the
     * marker are acted on.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String hexString = HexUtil.bytesToHex(scanRecord);
            int index = hexString.indexOf("4849534D495448");
            if(index != -1){
                // 标识前4位为设备号
                String productId = "";
                // The product id is the four hex characters, two bytes, just before the marker;
                // when the marker starts at index 4 or earlier the id stays empty.
                if(index > 4){
                    productId = hexString.substring(index-4,index);
                }
                String address = device.getAddress();
                // The listener hears about every marked device, whether or not the filter below
                // lets it connect.
                if(onScanDeviceListener != null){
                    onScanDeviceListener.onScanDevice(device, productId);
                }
                // With no current product model every marked device may connect; otherwise the id
                // must equal the current device code or appear in the comma-separated sub-product
                // list. Example: sub-products "A1B2,C3D4" lets id "C3D4" through but not "E5F6".
                boolean isCanConn = true;
                if(MyApplication.getApplication().getmProductModel() != null){
                    if(productId.equals(MyApplication.getApplication().getDeviceCode())){
                        isCanConn = true;
                    }else if(!TextUtils.isEmpty(MyApplication.getApplication().getmProductModel().getSubProducts())){
                        List<String> list = Arrays.asList(MyApplication.getApplication().getmProductModel().getSubProducts().split(","));
                        isCanConn = list.contains(productId) || productId.equals(MyApplication.getApplication().getDeviceCode());
                    }else {
                        isCanConn = false;
                    }
                }
                // Only addresses saved from earlier connections are auto-connected, and only while
                // no other auto-connect is pending; a new device has to reach connectGatt through
                // another caller.
                if(autoAddress.contains(address) && !isConnecting && isCanConn){
                    isConnecting = true;
                    connectGatt(device, productId);
                } else if (isConnecting) {
                    LogUtil.e("有设备正在连接，请稍后：" + device.getName());
                }

            }
        }
    };
    
    
    /**
     * Synchronized so the check and the put on bleProducts happen as one step. A BleProduct is
     * created only for an untracked address while fewer than five are tracked, and it is stored
     * right after its connection starts, so repeat scan hits for that address land in the else
     * branch.
     */
    public synchronized void connectGatt(BluetoothDevice device, String productId){
        LogUtil.e("tttttr bleProducts.contains:" + bleProducts.containsKey(device.getAddress()));
        if(device != null && !bleProducts.containsKey(device.getAddress()) && !isExceedMaxConnection()){
            LogUtil.e(device.getName() + " 发起蓝牙连接, 设备号：" + productId);

            BleProduct bleProduct = new BleProduct(mContext, device, productId, new BleProduct.ConnectionStateCallback() {
                @Override
                public void onConnected(BluetoothDevice device, String productId) {
                    LogUtil.e(device.getName() + " 连接成功");
                    // Each successfully connected address joins the reconnect list and is saved,
                    // so later scans reconnect it.
                    if(!autoAddress.contains(device.getAddress())){
                        // 更新已连接蓝牙的Address
                        autoAddress.add(device.getAddress());
                        SharedPreferencesUtil.putStringList(mContext, "bluetoothConnAddress", autoAddress);
                    }
                    if(onConnectStateListener != null){
                        // The count passed on includes every tracked product, connecting or
                        // connected.
                        onConnectStateListener.onConnected(bleProducts.size());
                    }
                    // May make this device the current one when none is set, or when the current
                    // one is CC_FUN and this one is not.
                    initApplicationProduct();
                    Message message = new Message();
                    message.what = 1;
                    message.obj = device.getName();
                    mHandler.sendMessage(message);
                }

                @Override
                public void onDisConnected(BluetoothDevice device) {
                    // closeGatt runs first, so bleProducts no longer holds this device when
                    // listeners get the remaining count and when the empty check below runs.
                    LogUtil.e(device.getName() + " 断开连接, isConnecting:" + isConnecting);
                    closeGatt(device);
                    if(onConnectStateListener != null){
                        onConnectStateListener.onDisconnected(bleProducts.size());
                    }
                    // With no devices left, the current-device fields and the saved name are
                    // cleared and state 0 is broadcast.
                    if(bleProducts.size() == 0){
                        mStatus = 0;
                        MyApplication.getApplication().setDeviceName("");
                        MyApplication.getApplication().setDeviceAddress("");
                        MyApplication.getApplication().setDeviceCode("");
                        MyApplication.getApplication().setmProductModel(null);
                        Intent intent = new Intent("com.melnotra.melnotra_zh.action.ble.conn.state");
                        intent.putExtra(BLE_STATE, 0);
                        mContext.sendBroadcast(intent);
                        SharedPreferencesUtil.put(mContext, "bluetoothConnName", "");
                    }
                    // When other devices remain, one of them may become current here.
                    initApplicationProduct();
                    Message message = new Message();
                    message.what = 0;
                    message.obj = device.getName();
                    mHandler.sendMessage(message);

                }

                @Override
                public void onProductCallback(BluetoothDevice device, ProductModel model) {
                    // A model for the current address replaces the application's model and is
                    // broadcast; a CC_FUN model for another address only triggers the broadcast.
                    // With no model, the broadcast still goes out when the stored product is
                    // CC_FUN.
                    LogUtil.e("onProductCallback " + device.getName() + ", " + model + ", isConnecting:" + isConnecting);
                    if(model != null){
                        if(MyApplication.getApplication().getDeviceAddress().equals(device.getAddress())){
                            MyApplication.getApplication().setmProductModel(model);
                            mContext.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.product_info"));
                        }else if("CC_FUN".equals(model.getType())){
                            mContext.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.product_info"));
                        }
                    }else if(bleProducts.get(device.getAddress()) != null && bleProducts.get(device.getAddress()).getmProductModel() != null &&
                            "CC_FUN".equals(bleProducts.get(device.getAddress()).getmProductModel().getType())){
                        mContext.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.product_info"));
                    }
                    // Clearing here ends the one-at-a-time guard, so the next saved address can
                    // auto-connect.
                    isConnecting = false;
                }

                @Override
                public void onNotifyChange_v2(String fun, String value, String address) {
                    // Passes notification data straight through; the third argument is the device
                    // address, although the interface names it codeNum.
                    if(onNotifyChangeListener_v2 != null){
                        onNotifyChangeListener_v2.onNotifyChange_v2(fun, value,address);
                    }
                }
            });
            bleProduct.connectGatt();
            LogUtil.e("new bleProduct：" + bleProduct.toString());
            bleProducts.put(device.getAddress(), bleProduct);
            LogUtil.e("tttttr bleProducts.size()" + bleProducts.size());
        }else{
            // For an already connected device the guard is cleared and listeners are told again.
            // Otherwise the guard is cleared only when the device is untracked, for example
            // refused at five connections, and kept while a tracked device is still connecting.
            if(isConnectedBleProduct(device.getAddress()) == BluetoothProfile.STATE_CONNECTED){
                LogUtil.e(device.getName() + "已经连接");
                isConnecting = false;
                if(onConnectStateListener != null){
                    onConnectStateListener.onConnected(bleProducts.size());
                }
            }else{
                LogUtil.e(device.getName() + " 正在连接中, isConnecting:" + isConnecting);
                if(!bleProducts.containsKey(device.getAddress())){
                    isConnecting = false;
                }
            }
        }
    }


    /**
     * The address leaves the reconnect list and storage first, so a later scan does not connect it
     * again.
     */
    public void disconnectGatt(BluetoothDevice device){
        autoAddress.remove(device.getAddress());
        LogUtil.e("disconnectGatt(" + device.getName() + ")"+", 剩余自动连接："+ Arrays.toString(autoAddress.toArray()));
        SharedPreferencesUtil.putStringList(mContext, "bluetoothConnAddress", autoAddress);
        if (device != null){
            BleProduct bleProduct = bleProducts.get(device.getAddress());
            if (bleProduct != null){
                // A connected device is only told to disconnect and stays in bleProducts until its
                // onDisConnected callback calls closeGatt; a device not yet connected is also
                // closed and removed at once.
                if(bleProduct.getmStatus() == BluetoothProfile.STATE_CONNECTED){
                    bleProduct.disconnectGatt();
                }else{
                    bleProduct.disconnectGatt();
                    closeGatt(device);
                }
            }
        }
    }

    /**
     * Only asks each product to disconnect; entries leave bleProducts through their onDisConnected
     * callbacks.
     */
    public void disconnectAllGatt(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().disconnectGatt();
        }
    }

    /**
     * Clears the application's current-device fields when this is the current device, then removes
     * and destroys its BleProduct; an untracked address leaves the map unchanged.
     */
    public void closeGatt(BluetoothDevice device){
        if(device.getAddress().equals(MyApplication.getApplication().getDeviceAddress())){
            MyApplication.getApplication().setDeviceCode("");
            MyApplication.getApplication().setDeviceName("");
            MyApplication.getApplication().setDeviceAddress("");
            MyApplication.getApplication().setmProductModel(null);
        }
        if (bleProducts.containsKey(device.getAddress())) {
            BleProduct bleProduct = bleProducts.remove(device.getAddress());
            if (bleProduct != null){
                bleProduct.destroy();
            }
        }
    }

    /**
     * Afterwards the static instance and adapter are null, so the next getInstance builds a new
     * manager and reloads the saved reconnect list.
     */
    public void release(){
        disconnectAllGatt();
        MyApplication.getApplication().setDeviceCode("");
        MyApplication.getApplication().setDeviceName("");
        MyApplication.getApplication().setDeviceAddress("");
        MyApplication.getApplication().setmProductModel(null);
        if (instance != null) {
            mBluetoothAdapter = null;
            mBluetoothManger = null;
            instance = null;
        }
    }

    private void initApplicationProduct(){
        // && binds tighter than ||, so an entry is chosen when the application has no model at
        // all, or when the current model is CC_FUN and the entry has a non-CC_FUN model. Example:
        // current model CC_FUN and entries [fun device, main device] makes the main device
        // current. With no current model, the first entry is taken even if its own model is still
        // null.
        boolean isInit = false;
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            if(MyApplication.getApplication().getmProductModel() == null || "CC_FUN".equals(MyApplication.getApplication().getmProductModel().getType()) && map.getValue().getmProductModel() != null && !"CC_FUN".equals(map.getValue().getmProductModel().getType())){
                isInit = true;
                MyApplication.getApplication().setDeviceName(map.getValue().getBluetoothDevice().getName());
                MyApplication.getApplication().setDeviceAddress(map.getValue().getBluetoothDevice().getAddress());
                MyApplication.getApplication().setDeviceCode(map.getValue().getDeviceCode());
                MyApplication.getApplication().setmProductModel(map.getValue().getmProductModel());
                SharedPreferencesUtil.put(mContext, "bluetoothConnName", map.getValue().getBluetoothDevice().getName());
                break;
            }
        }
        // Broadcasts go out only when a current device was set here; otherwise mStatus stays as it
        // was.
        if(isInit){
            mStatus = 2;
            // 发送广播
            Intent intent = new Intent("com.melnotra.melnotra_zh.action.ble.conn.state");
            intent.putExtra(BLE_STATE, 2);
            mContext.sendBroadcast(intent);
            LogUtil.e("RECEIVER_BLE_CODE_STATE");
            mContext.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.ble.code.state"));
            mContext.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.product_info"));
        }
    }

    // 设备搜索监听
    public interface OnScanDeviceListener{
        /**
         * Called for each advertisement carrying the marker; productId may be empty.
         */
        void onScanDevice(BluetoothDevice device, String productId);
    }

    // 设备连接监听
    public interface OnConnectStateListener{
        /**
         * deviceNum is the size of bleProducts at the moment of the call.
         */
        void onConnected(int deviceNum);
        void onDisconnected(int deviceNum);
    }

    // 设备数据回调监听事件(v2接口回调)
    public interface OnNotifyChangeListener_v2{
        /**
         * codeNum receives the device's address.
         */
        void onNotifyChange_v2(String fun, String value,String codeNum);
    }

    /**
     * Each listener is a single slot: setting one replaces the previous one, and null switches it
     * off, since every call site checks for null.
     */
    private OnScanDeviceListener onScanDeviceListener;
    private OnConnectStateListener onConnectStateListener;
    private OnNotifyChangeListener_v2 onNotifyChangeListener_v2;


    public void setOnScanDeviceListener(OnScanDeviceListener onScanDeviceListener) {
        this.onScanDeviceListener = onScanDeviceListener;
    }

    public OnScanDeviceListener getOnScanDeviceListener() {
        return onScanDeviceListener;
    }

    public void setOnConnectStateListener(OnConnectStateListener onConnectStateListener) {
        this.onConnectStateListener = onConnectStateListener;
    }

    public OnConnectStateListener getOnConnectStateListener() {
        return onConnectStateListener;
    }



    public void setOnNotifyChangeListener_v2(OnNotifyChangeListener_v2 onNotifyChangeListener_v2) {
        this.onNotifyChangeListener_v2 = onNotifyChangeListener_v2;
    }

    public OnNotifyChangeListener_v2 getOnNotifyChangeListener_v2() {
        return onNotifyChangeListener_v2;
    }










    /*************************************************************************************
     ***************** 蓝牙通讯----发送端 *****************
     *************************************************************************************/
    public void initWriteMessage() {
        // This and the write methods below send to every product in bleProducts in the order
        // devices were added, including ones still connecting.
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().initWriteMessage();
        }
    }

    /**
     * 写入第一条主程信息
     *
     * @param status
     */
    public void writeModeLine1(int status) {
        // Skipped entirely while isWriteSpeed is false.
        LogUtil.e("writeModeLine1:" + status);
        if(isWriteSpeed){
            for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
                map.getValue().writeModeLine1(status);
            }
        }
    }

    /**
     * Sends the status through each product's writeVibrate, and only while isWriteSpeed is true.
     */
    public void writeModeLine2(int status) {
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            if(isWriteSpeed){
                map.getValue().writeVibrate(status);
            }
        }
    }

    private void writeGetStatus(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeGetStatus();
        }
    }

    public void writeGetBattery(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeGetBattery();
        }
    }

    /**
     * 写入关闭主程
     */
    public void writeShutdown(){
        // Each product's data is cleared right after its shutdown command is written.
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeShutdown();
            map.getValue().clearData();
        }
    }

    private void writeGetSpeed(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeGetSpeed();
        }
    }

    public void writeSpeed(int status){
        if (isWriteSpeed) {
            LogUtil.e("发送速度："+status);
            for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
                map.getValue().writeSpeed(status);
            }
        }
    }

    private void writeGetMode(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeGetMode();
        }
    }

    public void writeSpeedMode(int status){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeSpeedMode(status);
        }
    }

    public void writeGetVibrate(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeGetVibrate();
        }
    }

    public void writeVibrate(int status){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            if (isWriteSpeed) {
                map.getValue().writeVibrate(status);
            }
        }
    }

    public void writeVibrateMode(int status){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeVibrateMode(status);
        }
    }

    public void writeCloseVibrate(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeCloseVibrate();
        }
    }

    public void writeOpenClimax() {
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeOpenClimax();
        }
    }

    public void writeOpenClimax01() {
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeOpenClimax01();
        }
    }

    private void writeGetVoice(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeGetVoice();
        }
    }

    public void writeOpenVoice(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeOpenVoice();
        }
    }

    public void writeCloseVoice(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeCloseVoice();
        }
    }

    public void writeRunAuto(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeRunAuto();
        }
    }

    public void writeRunManual(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeRunManual();
        }
    }

    public void writeStartPosition(int status){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeStartPosition(status);
        }
    }

    public void writeStopPosition(int status){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeStopPosition(status);
        }
    }

    public void writeSmooth(int status){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeSmooth(status);
        }
    }

    public void writePosition(int status){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writePosition(status);
        }
    }

    public void writeOpenReversal(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeOpenReversal();
        }
    }

    public void writeCloseReversal(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeCloseReversal();
        }
    }

    public void writeOpenPiu(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeOpenPiu();
        }
    }

    public void writeClosePiu(){
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeClosePiu();
        }
    }


    /**
     * Sends the same raw string to every product; its format is left to BleProduct.
     */
    public void writeData(String data) {
        for(Map.Entry<String,BleProduct> map : bleProducts.entrySet()){
            map.getValue().writeData(data);
        }
    }
}
