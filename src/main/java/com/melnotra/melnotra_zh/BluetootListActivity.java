/*
 * Shows nearby Bluetooth LE devices and lets the user rename a connected one. A pull-to-refresh
 * checks permissions, location services (below API 31) and whether the adapter is on, then clears
 * the list, re-adds devices BleManager already holds, and runs a 10-second scan driven by messages
 * on mHandler. Scan hits arrive through onScanDevice, and connect or disconnect events arrive
 * through the BleManager listeners. Those listeners are set in onResume and cleared in onPause. A
 * broadcast receiver registered in onCreate restarts the refresh when Bluetooth turns on and ends
 * a running scan when it turns off.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melnotra.melnotra_zh.adapter.BluetoothListAdapter;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.bluetooth.BleProduct;
import com.melnotra.melnotra_zh.dialog.TopNotificationDialog;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.GPSUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.SlideRecyclerView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener and as both BleManager callbacks, so the manager calls back into
 * this instance while it is registered.
 */
public class BluetootListActivity extends BaseActivity implements View.OnClickListener, BleManager.OnScanDeviceListener, BleManager.OnConnectStateListener {

    private ImageView mImgBack;
    private TextView mTxtName;

    private LinearLayoutManager mLayoutManager;
    private SlideRecyclerView mRecyclerView;
    private BluetoothListAdapter mAdapter;

    /**
     * Rows shown by the adapter, kept in step with mBluetoothAddressList: every add to one is
     * matched by an add to the other, and both are cleared together on refresh.
     */
    private List<BleDeviceModel> mBluetoothList;
    /**
     * Addresses already listed; checked before each add so a device found by both initConnDev and
     * a scan appears once.
     */
    private List<String> mBluetoothAddressList;

    private SmartRefreshLayout mRefreshLayout;//刷新控件

    private boolean isScanner = false;
    /**
     * Scan window in milliseconds: 10 × 1000 = 10,000 ms, after which WHAT_STOP_SCAN ends the
     * scan.
     */
    private static final long SCAN_PERIOD = 10 * 1000;

    private static final int WHAT_CONN_DEV = 3;
    public static final int WHAT_STOP_SCAN = 1;
    public static final int WHAT_START_SCAN = 2;

    /**
     * Created during field initialisation without an explicit Looper, so it binds to the looper of
     * the thread building the activity, and its messages run there.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case WHAT_CONN_DEV:
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) message.obj;
                    break;

                // Stopping the scan also ends the pull-to-refresh spinner, so the spinner lasts as
                // long as the scan window.
                case WHAT_STOP_SCAN:
                    BleManager.getInstance(BluetootListActivity.this).stopLeScan();
                    isScanner = false;
                    if (mRefreshLayout != null) {
                        //刷新结束
                        mRefreshLayout.finishRefresh();
                    }
                    break;

                case WHAT_START_SCAN:
                    BleManager.getInstance(BluetootListActivity.this).startLeScan();
                    isScanner = true;
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoot_list);

        initView();
        init();
        setListener();
        initBluetooth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are only attached while the activity is in the foreground; onPause detaches
        // them, so scan results that arrive while paused are not added to the list.
        BleManager.getInstance(this).setOnScanDeviceListener(this);
        BleManager.getInstance(this).setOnConnectStateListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BleManager.getInstance(this).setOnScanDeviceListener(null);
        BleManager.getInstance(this).setOnConnectStateListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops a pending stop message so the timer cannot fire after the activity is gone.
        if(mHandler.hasMessages(WHAT_STOP_SCAN)) {
            mHandler.removeMessages(WHAT_STOP_SCAN);
        }
        BleManager.getInstance(this).startLeScan();
        mHandler.removeCallbacksAndMessages(null);

        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // the catch lets the rest of onDestroy still run.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        BleManager.getInstance(this).setOnScanDeviceListener(null);
    }

    private void initView() {
        mImgBack = findViewById(R.id.title_img_back);
        mTxtName = findViewById(R.id.title_txt_name);
        mRefreshLayout = findViewById(R.id.bluetooth_refreshLayout);
        mRecyclerView = findViewById(R.id.bluetooth_recycler);

        LanguageUtil.setText(this, mTxtName, "bluetoothSearch");

        // Only pull-to-refresh is used; load-more at the bottom is turned off.
        mRefreshLayout.setEnableLoadMore(false);
    }

    private void init() {
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mBluetoothList = new ArrayList<>();
        mBluetoothAddressList = new ArrayList<>();
        // The adapter is given the same list object, so later changes to mBluetoothList followed
        // by notifyDataSetChanged redraw the rows.
        mAdapter = new BluetoothListAdapter(this, mBluetoothList);
        mRecyclerView.setAdapter(mAdapter);

        // registerForActivityResult has to be called before the activity reaches STARTED, which
        // running it from onCreate satisfies.
        initActivityResult();
        makeFilter();//注册广播
    }

    @SuppressLint("CheckResult")
    private void setListener() {
        mImgBack.setOnClickListener(this);

        //编辑名称
        mAdapter.setOnEditNameListener(new BluetoothListAdapter.OnEditNameListener() {
            @Override
            public void onEditName(BluetoothDevice bluetoothDevice, final int position) {
                // A null device yields an empty name in the edit dialog instead of a crash.
                String deviceName = bluetoothDevice != null ? bluetoothDevice.getName() : "";
                DialogUtil.showEditDialog2(BluetootListActivity.this, "changeDeviceName", deviceName, null, null, new DialogUtil.OnEditContentCallback() {
                    @Override
                    public void onEditContent(final String content) {
                        if (BleManager.getInstance(BluetootListActivity.this).getStatus() == 2) {//蓝牙已连接状态
                            //蓝牙连接
                            final BleProduct connBleProduct = BleManager.getInstance(BluetootListActivity.this).getConnBleProduct(bluetoothDevice.getAddress());
                            if (connBleProduct != null && !TextUtils.isEmpty(content)) {

                                final byte[] data = content.getBytes(StandardCharsets.UTF_8);//修改蓝牙名称
                                LogUtil.e("蓝牙名称：" + content);
                                LogUtil.e("蓝牙名称数组：" + data.length + ", " + Arrays.toString(data));

                                // Names longer than 18 UTF-8 bytes are cut to their first 18
                                // bytes. Example: 7 Chinese characters at 3 bytes each make 21
                                // bytes, so 18 bytes, that is 6 characters, are written. A
                                // 10-letter ASCII name is 10 bytes and is written unchanged.
                                final byte[] data18 = new byte[18];

                                if (data.length > 18) {//大于18字节时截取
                                    System.arraycopy(data, 0, data18, 0, 18);
                                    LogUtil.e("蓝牙名称18：" + 18 + ", " + Arrays.toString(data18));

                                    connBleProduct.writeName(data18);
                                } else {
                                    connBleProduct.writeName(data);
                                }

                                //更新列表
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (data.length > 18) {//大于18字节时截取
                                            mBluetoothList.get(position).setDeviceName(new String(data18, StandardCharsets.UTF_8));
                                        }else {
                                            mBluetoothList.get(position).setDeviceName(content);
                                        }
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                                // Returning here skips the failure toast; the toast is reached
                                // when the device is not connected, has no product, or the new
                                // name is empty.
                                return;
                            }
                        }
                        String noChangeStr = LanguageUtil.getLanguageByKey(BluetootListActivity.this, "noChangeDeviceName");
                        ToastUtil.showShortToastCenter(BluetootListActivity.this, noChangeStr);
                    }
                });
            }
        });

        mAdapter.setOnItemClickListener(new BluetoothListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
            }
        });

        //刷新控件监听，下拉刷新
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // The checks run in order: permissions, location services, then the adapter. Each
                // failure ends the spinner after 1000 ms and skips the scan.
                if (!checkBluetoothPermission()) {
                    initBluetoothPermission();
                    mRefreshLayout.finishRefresh(1000);
                    return;
                } else if (Build.VERSION.SDK_INT < 31) {//Android 12
                    if (!GPSUtil.isOpen(BluetootListActivity.this)) {
                        LogUtil.e("没开启");
                        try {
                            // If opening the location settings throws, the catch falls through and
                            // the scan still proceeds.
                            GPSUtil.openGPS(BluetootListActivity.this);
                            mRefreshLayout.finishRefresh(1000);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                //蓝牙是否打开
                if (!bluetoothIsEnabled()) {
                    mRefreshLayout.finishRefresh(1000);
                    return;
                }
                LogUtil.e("搜索 " + BleManager.getInstance(BluetootListActivity.this).getOnScanDeviceListener());
                // Takes the scan listener back if it is unset or held by an object that is not
                // this activity, so results reach this list.
                if (BleManager.getInstance(BluetootListActivity.this).getOnScanDeviceListener() == null
                        || !(BleManager.getInstance(BluetootListActivity.this).getOnScanDeviceListener() instanceof BluetootListActivity)) {//没有设置监听器
                    //设置监听器
                    BleManager.getInstance(BluetootListActivity.this).setOnScanDeviceListener(BluetootListActivity.this);
                }

                //开启搜索
                if (mHandler.hasMessages(WHAT_STOP_SCAN)) {
                    mHandler.removeMessages(WHAT_STOP_SCAN);
                }
                // The stop message is queued with its delay before the start message, and the
                // start message has no delay, so the scan starts first and stops 10,000 ms later.
                mHandler.sendEmptyMessageDelayed(WHAT_STOP_SCAN, SCAN_PERIOD);
                mHandler.sendEmptyMessage(WHAT_START_SCAN);
                // Clearing both lists and then calling initConnDev puts devices already held by
                // BleManager at the top before any scan result.
                mBluetoothList.clear();
                mBluetoothAddressList.clear();
                initConnDev();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private boolean checkBluetoothPermission() {
        PackageManager pkgManager = getPackageManager();

        // From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; below it both
        // coarse and fine location must be granted. One missing permission makes the check false.
        if (Build.VERSION.SDK_INT >= 31) {
            // bluetooth scan permission
            boolean bluetooth_scan = (PackageManager.PERMISSION_GRANTED == pkgManager.checkPermission(Manifest.permission.BLUETOOTH_SCAN, getPackageName()));
            boolean bluetooth_connect = (PackageManager.PERMISSION_GRANTED == pkgManager.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, getPackageName()));
            return bluetooth_scan && bluetooth_connect;
        } else {
            // We need ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION for Bluetooth LE scans on
            // Android 5.0 and up.
            boolean gps_location_granted = (PackageManager.PERMISSION_GRANTED == pkgManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName()));
            boolean gps_fine_location_granted = (PackageManager.PERMISSION_GRANTED == pkgManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()));
            return gps_location_granted && gps_fine_location_granted;
        }
    }

    private TopNotificationDialog mTopNotificationDialog;

    private void showTopNotificationDialog() {
        mTopNotificationDialog = new TopNotificationDialog(this, "location", "locationPermissionExplanation");
        mTopNotificationDialog.show();
    }

    @SuppressLint("MissingPermission")
    private void initBluetoothPermission() {
        // requestEachCombined merges the results into one Permission: granted only if all are
        // granted, and showing the rationale if any denied one can still be asked again.
        RxPermissions rxPermissions = new RxPermissions(this);
        String[] permissions;

        if (Build.VERSION.SDK_INT >= 31) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            // Below API 31 an explanation banner is shown while the system location prompt is up;
            // the subscriber dismisses it after the result arrives.
            showTopNotificationDialog();
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        Disposable disposable = rxPermissions.requestEachCombined(permissions)
                .subscribe(permission -> { // will emit 1 Permission object
                    if (permission.granted) {
                        Log.e("Permissions", "获得权限成功");
                        // All permissions are granted !
                    } else {
                        if (permission.shouldShowRequestPermissionRationale) {
                            Log.e("Permissions", "获取权限失败，但是用户没有勾选“不再询问”");
                            // At least one denied permission without ask never again
                        } else {
                            Log.e("Permissions", "权限申请失败，用户勾选了“不再询问”");
                            // At least one denied permission with ask never again
                        }
                        // Need to go to the settings
                        DialogUtil.showConfirmDialog(this, "prompt",
                                Build.VERSION.SDK_INT >= 31 ? "nearbyDevicesPermission" : "locationPermissions", null, "open", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        gotoMiuiPermission();
                                        DialogUtil.dismissDialog();
                                    }
                                });
                    }

                    if (null != mTopNotificationDialog && mTopNotificationDialog.isShowing()){
                        mTopNotificationDialog.dismiss();
                    }
                });
        // The subscription is tracked only when the base activity's composite exists and is not
        // yet disposed.
        if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.add(disposable);
        }
    }

    /**
     * Tries vendor permission-editor screens in turn. Each one that throws when started falls back
     * to the next, ending at the system app details page.
     */
    private void gotoMiuiPermission() {
        Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
        i.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions" +
                ".AppPermissionsEditorActivity"));
        i.putExtra("extra_pkgname", getPackageName());
        try {
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            gotoMeizuPermission();
        }
    }

    private void gotoMeizuPermission() {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", BuildConfig.APPLICATION_ID);

        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            gotoHuaweiPermission();
        }
    }

    private void gotoHuaweiPermission() {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity");//华为权限管理
            intent.setComponent(comp);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Last fallback, the standard application details screen for this package, opened
            // through getAppDetailSettingIntent.
            startActivity(getAppDetailSettingIntent());
        }
    }

    /**
     * 获取应用详情页面intent
     */
    private Intent getAppDetailSettingIntent() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        return localIntent;
    }

    private ActivityResultLauncher mBluetoothLauncher;//蓝牙打开后的跳转结果

    /**
     * The result of the enable-Bluetooth request is only logged; the scan itself restarts through
     * the STATE_ON broadcast in mReceiver.
     */
    private void initActivityResult() {
        mBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    LogUtil.e("蓝牙打开");
                } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    LogUtil.e("蓝牙打不开");
                }
            }
        });
    }

    /**
     * 蓝牙是否打开
     */
    @SuppressLint("MissingPermission")
    private boolean bluetoothIsEnabled() {
        // Returns true only when an adapter exists and is enabled. With no adapter it returns
        // false without prompting, and with the adapter off it returns false after launching the
        // enable request.
        if (BleManager.getInstance(this).getBluetoothAdapter() != null) {
            if (BleManager.getInstance(this).getBluetoothAdapter().isEnabled()) {
                return true;
            } else {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (mBluetoothLauncher != null) {
                    mBluetoothLauncher.launch(intent);
                }
            }
        }
        return false;
    }

    /**
     * 获取已经连接的设备
     */
    @SuppressLint("MissingPermission")
    private void initConnDev() {
        // Adds each product BleManager holds whose device is non-null and whose address is not yet
        // listed, so calling it again after a connect adds only new devices.
        Map<String, BleProduct> listBleProduct = BleManager.getInstance(this).getBleProducts();
        for (Map.Entry<String, BleProduct> logEntry : listBleProduct.entrySet()) {
            BluetoothDevice device = logEntry.getValue().getBluetoothDevice();
            if (device != null && !mBluetoothAddressList.contains(device.getAddress())) {
                mBluetoothList.add(new BleDeviceModel(device.getName(), device.getAddress(), logEntry.getValue().getDeviceCode(), device));
                mBluetoothAddressList.add(device.getAddress());
            }
        }
    }

    /**
     * autoRefresh fires the same onRefresh listener as a manual pull, so the first scan starts as
     * soon as the screen opens.
     */
    private void initBluetooth() {
        if (BleManager.getInstance(this) == null) {
            finish();
        }
        mRefreshLayout.autoRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                // Back closes this screen through the shared activity manager from the base class.
                appManager.finishActivity();
                break;
        }
    }

    private void makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // App-defined action used to pass received device data; handled in mReceiver.
        filter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");

        registerReceiver(mReceiver, filter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // 打开或关闭状态监听
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Defaults to 0 when the extra is absent, which matches neither case below.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    // Turning Bluetooth on starts a fresh refresh and scan.
                    case BluetoothAdapter.STATE_ON://打开
                        mRefreshLayout.autoRefresh();
                        break;
                    case BluetoothAdapter.STATE_OFF://关闭
                        // Only acts while a scan is timed; the delayed stop is replaced by an
                        // immediate one, which stops the scan and ends the spinner.
                        if (mHandler.hasMessages(WHAT_STOP_SCAN)) {
                            mHandler.removeMessages(WHAT_STOP_SCAN);
                            mHandler.sendEmptyMessage(WHAT_STOP_SCAN);
                        }
                        break;
                    default:
                        break;
                }
            } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
                //蓝牙数据接收
                String bleType = intent.getStringExtra("bleType");
                String bleData0 = intent.getStringExtra("bleData0");
                String bleData1 = intent.getStringExtra("bleData1");

                // Only a message of type "CA" with first data "00" causes a redraw; other data is
                // ignored here.
                if ("CA".equals(bleType) && "00".equals(bleData0)) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @SuppressLint("MissingPermission")
    @Override
    public void onScanDevice(BluetoothDevice device, String deviceCode) {
        String deviceAddr = device.getAddress();
        if (!mBluetoothAddressList.contains(deviceAddr)) {//不存在
            mBluetoothAddressList.add(deviceAddr);
            mBluetoothList.add(new BleDeviceModel(device.getName(), device.getAddress(), deviceCode, device));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConnected(int connCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initConnDev();
                mAdapter.setClicked(false);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDisconnected(int connCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.setClicked(false);
                mAdapter.notifyDataSetChanged();
            }
        });
    }
}
