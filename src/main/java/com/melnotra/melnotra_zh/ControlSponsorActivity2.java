/*
 * Screen that binds to HuDongPlayService and reflects its state. Once the binder arrives, it shows
 * the sender's name and a blurred head image, and puts a PlaySMSFragment2 into layout_frame; it
 * does this again each time the service reports a product change. The binder, held in mBinder, is
 * the shared handle the buttons use to reject, minimize or change the two limits. A broadcast
 * receiver, live from onCreate to onDestroy, forwards socket data to the fragment, closes on a
 * socket error or a matching reject id, and only logs BLE data.
 */
package com.melnotra.melnotra_zh;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.db.DBMessageUtil;
import com.melnotra.melnotra_zh.dialog.HudongSettingDialog;
import com.melnotra.melnotra_zh.fragment.PlaySMSFragment2;
import com.melnotra.melnotra_zh.fragment.SocketPlayFragment;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.model.SocketProductModel;
import com.melnotra.melnotra_zh.service.HuDongPlayService;
import com.melnotra.melnotra_zh.utils.CheckUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.StatusBarUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class ControlSponsorActivity2 extends BaseActivity implements View.OnClickListener, BleManager.OnConnectStateListener {

    private ImageView img_head, img_refuse;
    private CircleImageView img_logo;
    private TextView title_txt_name, txt_remote, txt_refuse, title_txt_status;
    private LinearLayout layout_refuse, layout_control;
    private FrameLayout layout_bg, layout_frame;
    private ConstraintLayout layout;
    private ConstraintLayout layout_content;
    private ImageView iplay_layout_bg;
    private ImageView img_small, img_setting;

    /**
     * Request code passed with the overlay-permission settings intent started from
     * checkFloatPermission.
     */
    private final int REQUEST_SMALL = 101;

    private RetrofitRequest baseRequest;
    private Gson mGson;

    /**
     * Null until onServiceConnected runs, so clicks, broadcasts and dialog callbacks that arrive
     * earlier must check it before use.
     */
    private HuDongPlayService.HuDongBinder mBinder;
    /**
     * The fragment currently placed in layout_frame; callers check isAdded because the transaction
     * that adds it is committed asynchronously.
     */
    private SocketPlayFragment mFragment;

    /**
     * Kept so a second tap on the settings button dismisses the previous dialog before opening a
     * new one, leaving at most one open.
     */
    private HudongSettingDialog hudongSettingDialog;

    /**
     * Returns null until the service connection has delivered the binder.
     */
    public HuDongPlayService.HuDongBinder getBinder() {
        return mBinder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_sponsor);
        // Views are looked up before init binds the service and registers the receiver, so their
        // callbacks never see unset view fields.
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared before unbinding so the service stops calling initFragment on
        // this destroyed activity.
        if(mBinder != null) {
            mBinder.setOnServiceNotifyListener(null);
        }
        unbindService(serviceConnection);
        unRegisterReceiver();
    }

    private void initView() {
        img_head = findViewById(R.id.img_head);
        title_txt_name = findViewById(R.id.title_txt_name);
        txt_remote = findViewById(R.id.txt_remote);
        img_logo = findViewById(R.id.img_logo);
        layout_refuse = findViewById(R.id.layout_refuse);
        img_refuse = findViewById(R.id.img_refuse);
        txt_refuse = findViewById(R.id.txt_refuse);
        layout = findViewById(R.id.layout);
        layout_bg = findViewById(R.id.layout_bg);
        layout_control = findViewById(R.id.layout_control);
        layout_content = findViewById(R.id.layout_content);
        iplay_layout_bg = findViewById(R.id.iplay_layout_bg);
        title_txt_status = findViewById(R.id.title_txt_status);
        layout_frame = findViewById(R.id.layout_frame);
        img_small = findViewById(R.id.img_small);
        img_setting = findViewById(R.id.img_setting);
        LanguageUtil.setText(this, txt_remote, "remotePlay");
        LanguageUtil.setText(this, txt_refuse, "cancel");
        LanguageUtil.setText(this, title_txt_status, "bluetoothDisconnected");
        Glide.with(this).load(R.mipmap.bg_iplay).into(iplay_layout_bg);
        StatusBarUtil.fitTitleBar(this, layout);
    }

    private void init() {
        baseRequest = new RetrofitRequest();
        mGson = new Gson();
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
        // serviceConnection, not from this call.
        bindService(new Intent(this, HuDongPlayService.class), serviceConnection, BIND_AUTO_CREATE);
        registerReceiver();
    }

    private void setListener() {
        img_refuse.setOnClickListener(this);
        img_small.setOnClickListener(this);
        img_setting.setOnClickListener(this);
    }

    //初始化详情页
    private void initFragment(SocketProductModel productModel){
        // Hides the header and background and reveals the control area; each view is null-checked
        // before use.
        if(layout != null){
            layout.setVisibility(View.GONE);
        }
        if(layout_bg != null){
            layout_bg.setVisibility(View.GONE);
        }
        if(layout_control != null){
            layout_control.setVisibility(View.VISIBLE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A new fragment is built on every call and replace drops the old one, so each product
        // change rebuilds the detail view from the model stored under "ProductModel".
        mFragment = new PlaySMSFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ProductModel", productModel);
        mFragment.setArguments(bundle);
        transaction.replace(R.id.layout_frame, mFragment);
        // Allows the commit even after onSaveInstanceState, at the cost of losing this change if
        // the state is restored.
        transaction.commitAllowingStateLoss();
    }

    private void checkFloatPermission(){
        // 24: overlay (system alert window) app op
        if (CheckUtil.checkOp(this, 24) == AppOpsManager.MODE_ALLOWED) {
            if(mBinder != null) {
                mBinder.showFloatWindow();
            }
            finish();
        } else {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), REQUEST_SMALL);
        }
    }

    /**
     * Only asks the service to exit and does nothing when unbound; it does not finish this
     * activity itself.
     */
    public void exit(){
        if(mBinder != null) {
            mBinder.exit();
        }
    }

    /**
     * Empty on purpose in effect: the back key is swallowed, so the screen leaves only through its
     * buttons or a closing broadcast.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.img_refuse){
            // Disabled first so repeated taps cannot record the rejection twice; nothing here
            // enables it again.
            img_refuse.setEnabled(false);
            if(mBinder != null) {
                // The same status 2 goes to the database, keyed by the message id as a string, and
                // to the service through msgAction.
                DBMessageUtil.updateDBReject(this, mBinder.getMsgId()+"", "2");//拒绝
                mBinder.msgAction(mBinder.getMsgId(), 2);
            }
            exit();
        }else if(v.getId() == R.id.img_small){
            checkFloatPermission();
        }else if(v.getId() == R.id.img_setting){
            if(hudongSettingDialog != null) {
                hudongSettingDialog.dismiss();
            }
            // When unbound, both limits start at 100. Each callback stores the new value on the
            // binder first and forwards it to the fragment only if that fragment is attached.
            // Without a binder the chosen value is dropped.
            hudongSettingDialog = new HudongSettingDialog(this,
                    mBinder != null ? mBinder.getSafeMax() : 100,
                    true,
                    mBinder != null ? mBinder.getVibrateSafeMax() : 100, new HudongSettingDialog.OnSafeMaxListener() {
                @Override
                public void onSafeMax(int safeMax) {
                    if (mBinder != null) {
                        mBinder.setSafeMax(safeMax);
                        if(mFragment != null && mFragment.isAdded()){
                            mFragment.onSetSafeMax(safeMax);
                        }
                    }
                }

                @Override
                public void onVibrateSafeMax(int safeMax) {
                    if (mBinder != null) {
                        mBinder.setVibrateSafeMax(safeMax);
                        if(mFragment != null && mFragment.isAdded()){
                            mFragment.onSetVibrateSafeMax(safeMax);
                        }
                    }
                }
            });
            hudongSettingDialog.show();
        }
    }

    private void registerReceiver(){
        // Four actions are handled; registration lasts from init until onDestroy, so broadcasts
        // are processed even while the screen is in the background.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melnotra.melnotra_zh.action.product_info");
        intentFilter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        intentFilter.addAction("com.melnotra.melnotra_zh.action.message.new");
        intentFilter.addAction("com.melnotra.melnotra_zh.action.receiver_socket_notify");
        registerReceiver(mReceiver, intentFilter);
    }

    private void unRegisterReceiver(){
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so the exception is caught and logged instead of crashing onDestroy.
        try {
            unregisterReceiver(mReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.melnotra.melnotra_zh.action.product_info":
                    break;
                case "com.melnotra.melnotra_zh.action.ble.rece.data":
                    // BLE data is only logged here; no view or fragment is updated.
                    String bleType = intent.getStringExtra("bleType");
                    String data0 = intent.getStringExtra("bleData0");
                    String data1 = intent.getStringExtra("bleData1");
                    LogUtil.e("蓝牙广播数据接收："+bleType+", data0:"+data0+", data1:"+data1);
                    break;
                case "com.melnotra.melnotra_zh.action.message.new":
                    // rejectId is a comma-separated list. For example, "12,34" with message id 34
                    // splits into ["12","34"], the second entry matches and exit runs. The loop
                    // does not stop at a match, so a repeated id calls exit again.
                    String rejectId = intent.getStringExtra("rejectId");
                    if(!TextUtils.isEmpty(rejectId)){
                        String[] ids = rejectId.split(",");
                        for (int i = 0; i < ids.length; i++) {
                            String id = ids[i];
                            if(mBinder != null && id.equals(mBinder.getMsgId()+"")){
                                exit();
                            }
                        }
                    }
                    break;
                case "com.melnotra.melnotra_zh.action.receiver_socket_notify":
                    // A missing extra yields -1, which matches neither branch and is ignored. A
                    // value of 0 forwards socket_data to an attached fragment, and 1 closes the
                    // screen.
                    int error = intent.getIntExtra("socket_error", -1);
                    String data = intent.getStringExtra("socket_data");
                    if(error == 0){
                        if(mFragment != null && mFragment.isAdded()){
                            mFragment.onNotify(data);
                        }
                    }else if(error == 1){
                        finish();
                    }
                    break;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast holds because the service hands back its own HuDongBinder, which is only
            // possible when it runs in this process.
            mBinder = (HuDongPlayService.HuDongBinder) iBinder;
            //标题
            LanguageUtil.setText(ControlSponsorActivity2.this, title_txt_name, mBinder.getName());
            LogUtil.e("发起者显示头像："+mBinder.getHeadIcon());
            // The head image is loaded only when its address is non-empty, blurred with radius 90;
            // otherwise img_head keeps its layout content.
            if(!TextUtils.isEmpty(mBinder.getHeadIcon())) {
                Glide.with(ControlSponsorActivity2.this).load(mBinder.getHeadIcon()).apply(RequestOptions.bitmapTransform(new BlurTransformation(90))).into(img_head);
            }
            //隐藏悬浮框
            mBinder.destroyFloatWindow();
            //详情页
            if(HuDongPlayService.getClientConnection() == 1){
                initFragment(mBinder.getSocketProductModel());
            }
            // Replaced on each connection; it is cleared again in onDestroy and
            // onServiceDisconnected so the service stops driving this screen.
            mBinder.setOnServiceNotifyListener(new HuDongPlayService.OnServiceNotifyListener() {
                @Override
                public void onProductChange(SocketProductModel socketProductModel) {
                    initFragment(mBinder.getSocketProductModel());
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder.setOnServiceNotifyListener(null);
        }
    };

    @Override
    public void onConnected(int type) {
        // Any positive type hides the disconnected notice; zero or negative values leave it as is.
        // The view change goes through runOnUiThread because the callback may arrive off the main
        // thread.
        if (type > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title_txt_status.setVisibility(View.GONE);
                }
            });

        }
    }

    @Override
    public void onDisconnected(int type) {
        // Only type 0 shows the notice again; every other value is ignored.
        if (type == 0) {
            //设备未连接
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title_txt_status.setVisibility(View.VISIBLE);
                }
            });
        }
    }

}
