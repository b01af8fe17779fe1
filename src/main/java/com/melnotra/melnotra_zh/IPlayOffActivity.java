/*
 * Runs an offline play screen that keeps the display on, shows a playback fragment picked by the
 * product model type held in MyApplication, and reflects the Bluetooth link state in a status text
 * and an icon. onCreate binds the views, then init starts an LE scan if permissions are already
 * granted, registers the Bluetooth-enable result launcher, installs the fragment and registers a
 * broadcast receiver. The receiver swaps the fragment on product-info broadcasts and updates the
 * status on connection-state broadcasts. onDestroy unregisters the receiver and stops and releases
 * the shared BleManager.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.fragment.playui.CC_SMSPlayFragment;
import com.melnotra.melnotra_zh.fragment.playui.CC_SMVPlayFragment;
import com.melnotra.melnotra_zh.fragment.playui.SMPlayFragment;
import com.melnotra.melnotra_zh.listener.CustomClickListener;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.CustomWebView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

public class IPlayOffActivity extends BaseActivity {
    private TextView title_txt_status;
    private ImageView img_bluetooth;
    /**
     * Kept so initFragment can reuse the current instance when the product type has not changed.
     */
    private Fragment mFragment;
    private FrameLayout frame_layout;
    /**
     * Null until initActivityResult runs in init; bluetoothIsEnabled checks for null before
     * launching.
     */
    private ActivityResultLauncher mBluetoothLauncher;
    private CustomWebView mWebView;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Wrapped in try because unregisterReceiver throws when the receiver is not registered,
        // e.g. if onCreate failed before init reached registerReceiver.
        unRegisterReceiver();
        BleManager.getInstance(this).stopLeScan();
        BleManager.getInstance(this).release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_iplay_off);

        initView();
        init();
        setListener();
    }

    private void initView() {
        title_txt_status = findViewById(R.id.title_txt_status);
        img_bluetooth = findViewById(R.id.img_bluetooth);
        frame_layout = findViewById(R.id.frame_layout);

        LanguageUtil.setText(this, title_txt_status, "bluetoothDisconnected");
    }

    private void init() {
        // The icon starts in the connected image only when BleManager already reports
        // STATE_CONNECTED; later changes arrive through mReceiver.
        if (BleManager.getInstance(this).getStatus() == BluetoothProfile.STATE_CONNECTED) {
            img_bluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_connect));
        }
        // No permission request is made here; the scan starts only if the needed permissions were
        // granted earlier.
        if (checkBluetoothPermission()) {
            BleManager.getInstance(this).startLeScan();
        }
        // registerForActivityResult has to run before the activity is started, which is why it is
        // called from the onCreate path.
        initActivityResult();
        initFragment();
        registerReceiver();
    }

    private void setListener() {
        img_bluetooth.setOnClickListener(new CustomClickListener() {
            @Override
            protected void onSingleClick(View v) {
                if (bluetoothIsEnabled()) {
                    Intent intent = new Intent(IPlayOffActivity.this, BluetootListActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * On API 31 and above both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; below that
     * both coarse and fine location must be. A single missing permission gives false.
     */
    private boolean checkBluetoothPermission() {
        PackageManager pm = getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (pm.checkPermission("android.permission.BLUETOOTH_SCAN", getPackageName()) == PackageManager.PERMISSION_GRANTED &&
                    pm.checkPermission("android.permission.BLUETOOTH_CONNECT", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            if (pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", getPackageName()) == PackageManager.PERMISSION_GRANTED &&
                    pm.checkPermission("android.permission.ACCESS_FINE_LOCATION", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    @SuppressLint("CheckResult")
    private void initBluetoothPermission() {
        String[] array = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            array = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
        }
        RxPermissions rxPermissions = new RxPermissions(this);
        // requestEachCombined emits one combined result for the whole array, so the scan starts
        // only when every permission in it is granted.
        Disposable disposable = rxPermissions.requestEachCombined(array).subscribe(permission -> {
            if (permission.granted) {
                // `permission.name` is granted.
                Log.e("Permissions", "获得权限成功");
                BleManager.getInstance(this).startLeScan();
            } else if (permission.shouldShowRequestPermissionRationale) {
                // Denied permission without ask never again
                Log.e("Permissions", "获取权限失败，但是用户没有勾选“不再询问”");
            } else {
                // Denied permission with ask never again
                // Need to go to the settings
                Log.e("Permissions", "权限申请失败，用户勾选了“不再询问”");
            }
        });
        // The subscription is tracked for disposal only while the composite exists and is still
        // live.
        if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.add(disposable);
        }
    }

    //判断蓝牙是否打开
    private boolean bluetoothIsEnabled() {
        // On API 31 and above this returns true without checking the adapter, so a tap opens the
        // device list directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }
        if (BleManager.getInstance(this).getBluetoothAdapter() != null) {
            if (BleManager.getInstance(this).getBluetoothAdapter().isEnabled()) {
                return true;
            } else {
                // When the adapter is off, the system enable prompt is shown and false is
                // returned, so the click does not also open the list; the launcher callback opens
                // it after RESULT_OK. A null adapter also gives false with no prompt.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (null != mBluetoothLauncher) {
                    mBluetoothLauncher.launch(intent);
                }
            }
        }
        return false;
    }

    private void initFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Type "CC_SMS" selects CC_SMSPlayFragment, "CC_SMV" selects CC_SMVPlayFragment, and
        // anything else, including a null model or type, selects SMPlayFragment. The instanceof
        // checks mean a repeated broadcast with the same type keeps the existing instance.
        if (MyApplication.getApplication().getmProductModel() != null
                && MyApplication.getApplication().getmProductModel().getType() != null
                && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
            if (!(mFragment instanceof CC_SMSPlayFragment)) {
                mFragment = new CC_SMSPlayFragment();
            }
        } else if (MyApplication.getApplication().getmProductModel() != null
                && MyApplication.getApplication().getmProductModel().getType() != null
                && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMV")) {
            if (!(mFragment instanceof CC_SMVPlayFragment)) {
                mFragment = new CC_SMVPlayFragment();
            }
        } else {
            if (!(mFragment instanceof SMPlayFragment)) {
                mFragment = new SMPlayFragment();
            }
        }
        transaction.replace(R.id.frame_layout, mFragment);
        // commitAllowingStateLoss lets the receiver swap fragments even after state has been
        // saved, at the cost of that change being lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * The empty body drops the back press, so the back button does not leave this screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void unRegisterReceiver() {
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnotra.melnotra_zh.action.product_info");
        filter.addAction("com.melnotra.melnotra_zh.action.ble.conn.state");
        // Registered once from init and removed in onDestroy; both actions share this one
        // receiver.
        registerReceiver(mReceiver, filter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A product-info broadcast re-reads the product model and rebuilds the fragment if the
            // type changed.
            if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {
                initFragment();
            } else if (action.equals("com.melnotra.melnotra_zh.action.ble.conn.state")) {
                // A missing "ble_state" extra defaults to STATE_DISCONNECTED and takes the else
                // branch.
                int status = intent.getIntExtra("ble_state", BluetoothProfile.STATE_DISCONNECTED);
                // Only STATE_CONNECTED hides the status text; connecting or disconnecting states
                // show the disconnected icon and text.
                if (status == BluetoothProfile.STATE_CONNECTED) {
                    title_txt_status.setVisibility(View.GONE);
                    img_bluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_connect));
                } else {
                    title_txt_status.setVisibility(View.VISIBLE);
                    img_bluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_disconnect));
                }
            }
        }
    };

    private void initActivityResult() {
        mBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Result codes other than RESULT_OK and RESULT_CANCELED are ignored.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    LogUtil.e("蓝牙打开");
                    Intent intent = new Intent(IPlayOffActivity.this, BluetootListActivity.class);
                    startActivity(intent);
                } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    LogUtil.e("蓝牙打不开");
                }
            }
        });
    }
}
