/*
 * Shows the receiver's side of a remote-play request and then hosts the play screen, driving
 * everything through a bound HuDongPlayService binder. onCreate finds the views, binds the
 * service, registers a broadcast receiver and sets click listeners; the binder stays null until
 * onServiceConnected, so every use of it is null-checked. Once connected, the screen fills in the
 * peer's name and blurred avatar, syncs the switch icon, and swaps in PlaySMSFragment2 immediately
 * or whenever the service reports a product change. Broadcasts either end the session on a
 * matching revoke id or forward socket data to the fragment, and onDestroy releases the listener,
 * the binding and the receiver.
 */
package com.melnotra.melnotra_zh;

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
import androidx.core.content.ContextCompat;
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
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.SocketProductModel;
import com.melnotra.melnotra_zh.service.HuDongPlayService;
import com.melnotra.melnotra_zh.utils.CheckUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.StatusBarUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Listens for clicks on four image buttons, and for BLE connection callbacks that toggle the
 * disconnected banner.
 */
public class ControlAcceptActivity2 extends BaseActivity implements View.OnClickListener, BleManager.OnConnectStateListener{
    private ConstraintLayout layout;
    private FrameLayout layout_frame;
    private FrameLayout layout_bg;
    private LinearLayout layout_control;
    private ImageView iplay_layout_bg;
    private ConstraintLayout layout_content;
    private TextView title_txt_status;
    private LinearLayout layout_refuse;
    private LinearLayout layout_accept;
    private ImageView img_refuse;
    private ImageView img_accept;
    private ImageView img_small;
    private ImageView img_setting;
    private ImageView img_head;
    private ImageView switch_hudong;
    private HudongSettingDialog hudongSettingDialog;
    private TextView title_txt_name;
    private TextView txt_remote;
    private TextView txt_refuse;
    private TextView txt_accept;
    private RetrofitRequest baseRequest;
    private CircleImageView img_logo;
    /**
     * Stays null until the first initFragment and is replaced on every product change; callers
     * check isAdded before forwarding values or socket data to it.
     */
    private SocketPlayFragment mFragment = null;
    /**
     * Request code sent with the overlay-permission settings intent.
     */
    private final int REQUEST_SMALL = 101;
    private Gson mGson;

    /**
     * Returns null until the service connection has been made.
     */
    public HuDongPlayService.HuDongBinder getBinder(){
        return mBinder;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mBinder != null) {
            // The listener is cleared before unbinding so the service stops calling initFragment
            // on a destroyed activity.
            mBinder.setOnServiceNotifyListener(null);
        }
        // Unbinds unconditionally because onCreate always binds.
        unbindService(serviceConnection);
        unRegisterReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_accept);
        initView();
        init();
        setListener();
    }

    private void initView() {
        img_head = (ImageView) findViewById(R.id.img_head);
        title_txt_name = (TextView) findViewById(R.id.title_txt_name);
        txt_remote = (TextView) findViewById(R.id.txt_remote);
        img_logo = (CircleImageView) findViewById(R.id.img_logo);
        layout_refuse = (LinearLayout) findViewById(R.id.layout_refuse);
        layout_accept = (LinearLayout) findViewById(R.id.layout_accept);
        img_refuse = (ImageView) findViewById(R.id.img_refuse);
        img_accept = (ImageView) findViewById(R.id.img_accept);
        txt_refuse = (TextView) findViewById(R.id.txt_refuse);
        txt_accept = (TextView) findViewById(R.id.txt_accept);
        layout = (ConstraintLayout) findViewById(R.id.layout);
        layout_bg = (FrameLayout) findViewById(R.id.layout_bg);
        layout_control = (LinearLayout) findViewById(R.id.layout_control);
        layout_content = (ConstraintLayout) findViewById(R.id.layout_content);
        iplay_layout_bg = (ImageView) findViewById(R.id.iplay_layout_bg);
        title_txt_status = (TextView) findViewById(R.id.title_txt_status);
        layout_frame = (FrameLayout) findViewById(R.id.layout_frame);
        switch_hudong = (ImageView) findViewById(R.id.switch_hudong);
        img_small = (ImageView) findViewById(R.id.img_small);
        img_setting = (ImageView) findViewById(R.id.img_setting);

        // Texts are looked up by key, so the shown strings depend on the current language table.
        LanguageUtil.setText(this,txt_remote,"remotePlay");
        LanguageUtil.setText(this,txt_refuse,"cancel");
        LanguageUtil.setText(this,img_accept,"takeOver");
        // The banner starts with the disconnected text; only the BLE callbacks at the end of the
        // class hide or show it.
        LanguageUtil.setText(this,title_txt_status,"bluetoothDisconnected");

        Glide.with(this).load(R.mipmap.bg_iplay).into(iplay_layout_bg);
        StatusBarUtil.fitTitleBar(this, layout);
    }

    private void init() {
        baseRequest = new RetrofitRequest();
        mGson = new Gson();
        bindService(new Intent(this, HuDongPlayService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver();
    }

    private void setListener(){
        img_refuse.setOnClickListener(this);
        img_accept.setOnClickListener(this);
        img_small.setOnClickListener(this);
        img_setting.setOnClickListener(this);

        switch_hudong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and the binder's server flag are the toggle state; when the binder is
                // still null, taps do nothing.
                if(mBinder != null && !mBinder.isServerSwitch()) { // 开
                    // Only BLE status 2 lets the switch turn on; any other status shows a toast
                    // and leaves the flag off.
                    if(BleManager.getInstance(ControlAcceptActivity2.this).getStatus() == 2) {
                        // The game token is sent together with the connected device, and the icon
                        // and flag flip only after this call.
                        SocketManager.getInstance().hudongConnection(mBinder.getGameToken(),
                                BleManager.getInstance(ControlAcceptActivity2.this).getmConnBleDevice());
                        switch_hudong.setImageResource(R.mipmap.ic_setting_switch_on);
                        if (mBinder != null) {
                            mBinder.setServerSwitch(true);
                        }
                    }else{
                        ToastUtil.showShortToast(ControlAcceptActivity2.this,LanguageUtil.getLanguageByKey(
                                ControlAcceptActivity2.this,"noConnectedDevice"));
                    }
                }else if(mBinder != null){ // 关
                    // Turning off sends the token with a null device, then asks the BLE manager to
                    // write its shutdown command before the icon and flag are reset.
                    SocketManager.getInstance().hudongConnection(mBinder.getGameToken(), null);
                    BleManager.getInstance(ControlAcceptActivity2.this).writeShutdown();
                    switch_hudong.setImageResource(R.mipmap.ic_setting_switch_off);
                    if (mBinder != null) {
                        mBinder.setServerSwitch(false);
                    }
                }
            }
        });
    }

    private void initFragment(SocketProductModel pModel) {

        // Hides the request layout and background and shows the control container that holds
        // layout_frame.
        if(layout != null) {
            layout.setVisibility(View.GONE);
        }
        if(layout_bg != null) {
            layout_bg.setVisibility(View.GONE);
        }
        if(layout_control != null) {
            layout_control.setVisibility(View.VISIBLE);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragment = new PlaySMSFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ProductModel",pModel);
        mFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.layout_frame,mFragment);
        // Allows state loss so the commit does not throw when the service callback arrives after
        // the activity state was saved.
        fragmentTransaction.commitAllowingStateLoss();

    }

    private void checkFloatPermission() {
        // A result of 0 hands the session to the service's float window and closes this screen;
        // any other result opens the overlay-permission settings for this package.
        if(CheckUtil.checkOp(ControlAcceptActivity2.this,24) == 0){
            if(mBinder != null) {
                mBinder.showFloatWindow();
            }
            finish();
        }else{
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent,REQUEST_SMALL);
        }
    }

    public void exit(){
        if(mBinder != null) {
            mBinder.exit();
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_refuse) {
            // Both buttons are disabled first so a second tap cannot send another action.
            img_refuse.setEnabled(false);
            img_accept.setEnabled(false);
            if (mBinder != null) {
                // The message id is turned into a string for the database update, then action 4 is
                // sent for the same id before exiting.
                DBMessageUtil.updateDBReject(this, mBinder.getMsgId() + "", "1");
                mBinder.msgAction(mBinder.getMsgId(), 4);
            }
            exit();
        } else if (v.getId() == R.id.img_accept) {
            // Accepting only disables the buttons and tells the service; this branch does not
            // switch to the play screen itself.
            img_refuse.setEnabled(false);
            img_accept.setEnabled(false);
            layout_accept.setVisibility(View.GONE);
            if (mBinder != null) {
                mBinder.controlAccept();
            }
        }else if(v.getId() == R.id.img_small){
            checkFloatPermission();
        }else if(v.getId() == R.id.img_setting){
            // Any previous dialog is dismissed so only one settings dialog is on screen.
            if(hudongSettingDialog != null){
                hudongSettingDialog.dismiss();
            }
            // Falls back to 100 for both limits when the binder is not yet connected.
            hudongSettingDialog = new HudongSettingDialog(this, mBinder!= null?mBinder.getSafeMax():100,
                    true, mBinder!= null?mBinder.getVibrateSafeMax():100, new HudongSettingDialog.OnSafeMaxListener() {
                @Override
                public void onSafeMax(int safeMax) {
                    // Each new limit is stored in the binder and also pushed to the fragment if it
                    // is attached; with no binder the value is dropped.
                    if(mBinder != null){
                        mBinder.setSafeMax(safeMax);

                        if(mFragment != null && mFragment.isAdded()){
                            mFragment.onSetSafeMax(safeMax);
                        }
                    }
                }

                @Override
                public void onVibrateSafeMax(int vibrateSafeMax) {
                    if(mBinder != null){
                        mBinder.setVibrateSafeMax(vibrateSafeMax);

                        if(mFragment != null && mFragment.isAdded()){
                            mFragment.onSetVibrateSafeMax(vibrateSafeMax);
                        }
                    }
                }
            });
            hudongSettingDialog.show();
        }
    }

    /**
     * Assigned only in onServiceConnected.
     */
    private HuDongPlayService.HuDongBinder mBinder;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (HuDongPlayService.HuDongBinder) service;
            // 显示服务器上昵称
            LanguageUtil.setText(ControlAcceptActivity2.this,title_txt_name,mBinder.getName());
            LogUtil.e("接受者显示头像："+mBinder.getHeadIcon());
            // The avatar is loaded with blur radius 90, and the load is skipped when the service
            // has no icon URL.
            if(!TextUtils.isEmpty(mBinder.getHeadIcon())) {
                Glide.with(ControlAcceptActivity2.this).load(mBinder.getHeadIcon()).
                        apply(RequestOptions.bitmapTransform(new BlurTransformation(90)))
                        .into(img_head);
            }

            // The switch icon mirrors the state kept by the service, so it is correct when the
            // screen is reopened.
            if(mBinder.isServerSwitch()) {
                switch_hudong.setImageResource(R.mipmap.ic_setting_switch_on);
            }else{
                switch_hudong.setImageResource(R.mipmap.ic_setting_switch_off);
            }

            // Removes the service's float window, the counterpart of showFloatWindow used by the
            // minimize button.
            mBinder.destroyFloatWindow();

            // 如果开启了互动
            if(HuDongPlayService.getServerConnection() == 1){
                // When the service's static connection state is 1, the play fragment is shown
                // right away on binding instead of waiting for a product change.
                initFragment(mBinder.getSocketProductModel());
            }
            mBinder.setOnServiceNotifyListener(new HuDongPlayService.OnServiceNotifyListener() {
                @Override
                public void onProductChange(SocketProductModel pModel) {
                    // Rebuilds the fragment from the binder's current model rather than from the
                    // pModel argument.
                    initFragment(mBinder.getSocketProductModel());
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the listener; mBinder keeps its last value.
            mBinder.setOnServiceNotifyListener(null);
        }
    };

    private void registerReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnotra.melnotra_zh.action.message.new"); // 接受对方主动取消远程
        filter.addAction("com.melnotra.melnotra_zh.action.receiver_socket_notify");
        // Not exported, so only broadcasts sent from within this app reach mReceiver.
        this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unRegisterReceiver(){
        // unregisterReceiver throws if the receiver is not registered, so the failure is printed
        // and ignored.
        try{
            unregisterReceiver(mReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.melnotra.melnotra_zh.action.message.new")) {
                // revokeId is a comma-separated id list; for example, "12,34" with a current
                // message id of 34 matches the second entry and calls exit.
                String ids = intent.getStringExtra("revokeId");
                if(!TextUtils.isEmpty(ids)){
                    String[] temp = ids.split(",");
                    for(int i = 0; i < temp.length; i++){
                        if(mBinder != null && temp[i].equals(mBinder.getMsgId() + "")){
                            exit();
                        }
                    }
                }
            }else if(action.equals("com.melnotra.melnotra_zh.action.receiver_socket_notify")){ // 强制退出远程以及其他解释
                // A missing extra gives -1, so neither branch runs and the broadcast is ignored.
                int error = intent.getIntExtra("socket_error", -1); // 0：正常， 1：异常退出
                String data = intent.getStringExtra("socket_data");
                if(error == 0){
                    // With error 0 the raw data string is passed to the fragment, or dropped if no
                    // fragment is attached yet.
                    if(mFragment != null && mFragment.isAdded()){
                        mFragment.onNotify(data);
                    }
                }else if(error == 1){
                    // With error 1 the screen closes directly, without calling the service's exit.
                    finish();
                }
            }
        }
    };

    @Override
    public void onConnected(int deviceId) {
        // Only positive device ids hide the banner; the UI change is posted to the main thread
        // whatever thread delivers the callback.
        if(deviceId > 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title_txt_status.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDisconnected(int deviceId) {
        // The banner reappears only for device id 0, on the main thread.
        if(deviceId == 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title_txt_status.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
