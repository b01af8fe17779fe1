/*
 * Hosts the remote-control screen: it shows a share page or shares a connection link, then waits
 * for a remote client over SocketManager and, once the client is connected, swaps in a control
 * fragment chosen by product type. RemoteDataManager callbacks report socket status and forward
 * each control update to that fragment, a connectivity receiver triggers reconnects, and a
 * Bluetooth listener toggles a disconnected banner. Socket status changes are queued through
 * mHandler before views change. Ending the session takes both close buttons held together, which
 * tears down the socket, Bluetooth output and RemoteDataManager before opening MainActivity.
 */
package com.melnotra.melnotra_zh;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.HudongSettingDialog;
import com.melnotra.melnotra_zh.fragment.remote.RemoteCC_SMSPlayFragment;
import com.melnotra.melnotra_zh.fragment.remote.RemoteCC_SMVPlayFragment;
import com.melnotra.melnotra_zh.fragment.remote.RemoteControlFragment;
import com.melnotra.melnotra_zh.fragment.remote.RemoteSMPlayFragment;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.manager.RemoteDataManager;
import com.melnotra.melnotra_zh.manager.WxShareUtils;
import com.melnotra.melnotra_zh.receiver.NetBroadcastReceiver;
import com.melnotra.melnotra_zh.utils.CheckUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import java.util.Map;

/**
 * 远程控制页面
 */
public class RemotePlayActivity extends BaseActivity implements RemoteDataManager.Callback, NetBroadcastReceiver.NetChangeListener, BleManager.OnConnectStateListener {

    private ImageView mImgNetworkError;
    private View mViewNetworkError;
    /**
     * Last network type reported by onChangeListener: -1 until the first report, then 0 for none,
     * 1 for mobile and 2 for Wi-Fi. Reconnects fire only when it changes between known values, and
     * the error view's tap-to-retry works only while it is above 0.
     */
    private int mLastNetStatus=-1;
    /**
     * Stays null until initFragment runs, so every update callback below checks it before
     * forwarding.
     */
    private RemoteControlFragment mFragment;//远程控制界面
    private TextView title_txt_status;
    private final int WHAT_SOCKET_OPEN = 1;//网络连接成功
    private final int WHAT_SOCKET_FAILURE = 2;//网络连接错误
    private final int WHAT_TOAST = 3;//显示提示
    private TextView mTxtNetworkError;
    private ImageView mImgCloseLeft, mImgCloseRight;
    private ImageView mImgBg,mImgFloat;
    private TextView mTitleTxtName;
    private ImageView mImgSetting;
    private FrameLayout mFrameLayout;
    private NetBroadcastReceiver mNetBroadcastReceiver;
    private View mFragmentShare;
    private HudongSettingDialog hudongSettingDialog;

    private ClipboardManager clipboard;
    /**
     * Pressed state of the left close button, 0 while held and 1 when released; exitIPlay reads it
     * together with rightAction.
     */
    private int leftAction = 1;
    private int rightAction = 1;

    private String remoteUrl = "";// 远程控制分享链接
    private final int REQUEST_SMALL = 101;// 请求小窗
    private boolean isShowShare = false;// 是否显示分享页面
    // 分享的类型
    // 2：LINE
    // 3：whatsApp
    // 4: 微信
    // 5：复制到粘贴板
    private int shareId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this page is open, so the remote session is not interrupted by
        // the display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_remote_play);
        // initView must run first because init and setListener read and change these views.
        initView();
        init();
        setListener();
    }

    /**
     * Back is ignored unless the share page was requested, so on the control screen the only way
     * out is the two close buttons or the floating-window button.
     */
    @Override
    public void onBackPressed() {
        if (isShowShare) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued status and toast messages so the handler does not touch views after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        try {
            if (mNetBroadcastReceiver != null) {
                unregisterReceiver(mNetBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each receiver is unregistered inside its own try block, so a failure on one still lets
        // the other be removed.
        unregisterReceiver();
        ToastUtil.cancelToast();
    }

    private void initView() {
        mViewNetworkError = findViewById(R.id.view_network_error);
        mImgNetworkError = mViewNetworkError.findViewById(R.id.img_network_error);
        mTxtNetworkError = mViewNetworkError.findViewById(R.id.txt_network_error);
        title_txt_status = findViewById(R.id.title_txt_status);
        mImgBg = findViewById(R.id.remote_play_img_bg);
        mTitleTxtName = findViewById(R.id.title_txt_name);
        mTitleTxtName.setSelected(true);
        mImgSetting = findViewById(R.id.img_setting);
        mImgFloat = findViewById(R.id.remote_play_img_float);
        mImgCloseLeft = findViewById(R.id.remote_play_img_close_left);
        mImgCloseRight = findViewById(R.id.remote_play_img_close_right);
        mFrameLayout = findViewById(R.id.frame_layout);
        mFragmentShare = findViewById(R.id.remote_play_fragment_share);

        LanguageUtil.setText(this, mTxtNetworkError, "notNetwork");
        LanguageUtil.setText(this, title_txt_status, "bluetoothDisconnected");
        LanguageUtil.setText(this, mTitleTxtName, "waitingRemoteConnection");

        // Glide loads the background image asynchronously and ties the request to this activity's
        // lifecycle.
        Glide.with(this).load(R.mipmap.bg_iplay).into(mImgBg);

    }

    /**
     * 初始化数据
     */
    private void init() {
        // Extras come from the launching screen. With no remoteUrl extra, the field becomes null
        // and initGetRemoteUrl skips sharing.
        if (getIntent() != null) {
            isShowShare = getIntent().getBooleanExtra("isShowShare", false);
            shareId = getIntent().getIntExtra("shareId", 0);
            remoteUrl = getIntent().getStringExtra("remoteUrl");
        }

        if (isShowShare) {
            mFragmentShare.setVisibility(View.VISIBLE);
        } else {
            mFragmentShare.setVisibility(View.GONE);
        }
        // The clipboard has to be fetched before initGetRemoteUrl, because share type 5 writes to
        // it straight away.
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        initGetRemoteUrl();
        // If a client was already connected before this page opened, the control fragment is shown
        // immediately instead of waiting for onClientConnection.
        if ("1".equals(SocketManager.getInstance().getClientConnection())) {
            initFragment();
        }

        if (!SocketManager.getInstance().isRemoteConnect()) {
            //显示"网络连接失败"
            socketFailure();
        }
        // Any Bluetooth status other than 2 shows the disconnected banner. onConnected and
        // onDisconnected toggle it later.
        if (BleManager.getInstance(this).getStatus() != 2) {
            title_txt_status.setVisibility(View.VISIBLE);
        }
        registerReceiver();
        registerNetReceiver();
    }

    private void setListener() {
        // The listener is initialised before this activity registers as callback, so socket events
        // from here on are delivered to the methods below.
        RemoteDataManager.getInstance().initListener();//初始化
        RemoteDataManager.getInstance().setCallback(this);
        BleManager.getInstance(this).setOnConnectStateListener(this);
        mImgCloseLeft.setOnTouchListener(leftOnTouch);
        mImgCloseRight.setOnTouchListener(rightOnTouch);
        mImgSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses any open settings dialog before creating a new one, so repeated taps
                // do not stack dialogs.
                if (hudongSettingDialog != null) {
                    hudongSettingDialog.dismiss();
                }
                hudongSettingDialog = new HudongSettingDialog(RemotePlayActivity.this, 100, false, 100, null);
                hudongSettingDialog.show();
            }
        });

        mImgFloat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFloatPermission();
            }
        });

        mViewNetworkError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry only has effect once a network type above 0 has been reported. With no
                // network or no report yet, the tap does nothing.
                if (mLastNetStatus>0) {
                    SocketManager.getInstance().connSocket(3);
                    LanguageUtil.setText(RemotePlayActivity.this, mTxtNetworkError, "isReconnecting");
                }
            }
        });
    }

    /**
     * 检测app是否有悬浮框权限，若无则申请
     */
    private void checkFloatPermission() {
        // A checkOp result of 0 is treated as granted. The floating window is shown and this
        // activity finishes. Otherwise the system overlay settings page for this package opens,
        // and its result comes back under REQUEST_SMALL.
        if (CheckUtil.checkOp(this, 24) == 0) {//已授权
            RemoteDataManager.getInstance().showFloatWindow();
            finish();
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
            startActivityForResult(intent, REQUEST_SMALL);
        }
    }

    /**
     * ACTION_DOWN marks the left button as held and calls exitIPlay right away, so the check
     * happens while the finger is still down. Returning true consumes the gesture so ACTION_UP
     * reaches this listener and resets the flag.
     */
    private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    leftAction = 0;
                    exitIPlay();
                    break;
                case MotionEvent.ACTION_UP:
                    leftAction = 1;
                    break;
            }
            return true;
        }
    };

    /**
     * Mirror of leftOnTouch for the right close button. Holding one button and then pressing the
     * other is what closes the session.
     */
    private View.OnTouchListener rightOnTouch = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    rightAction = 0;
                    exitIPlay();
                    break;
                case MotionEvent.ACTION_UP:
                    rightAction = 1;
                    break;
            }
            return true;
        }
    };

    /**
     * 初始化获取远程连接码
     */
    private void initGetRemoteUrl() {
        // An empty or null link means there is nothing to show or send, so neither the share page
        // text nor any share action runs.
        if (TextUtils.isEmpty(remoteUrl))
            return;

        if (isShowShare) {  // 如果显示分享页面，则显示连接码
            // runOnUiThread runs the block at once when called on the UI thread, as it is from
            // onCreate.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView mTvContent = mFragmentShare.findViewById(R.id.friend_share_txt_content);
                    mTvContent.setText(remoteUrl);
                }
            });
        } else {    // 没有显示分享页面
            if (shareId == 5) {
                ClipData clip = ClipData.newPlainText(null, remoteUrl);
                clipboard.setPrimaryClip(clip);

                String copied = LanguageUtil.getLanguageByKey(this, "copied");
                // The toast goes through mHandler as WHAT_TOAST instead of being shown directly,
                // so it shows after onCreate returns.
                Message message = new Message();
                message.what = WHAT_TOAST;
                message.obj = copied;
                mHandler.sendMessage(message);
            } else if (shareId == 4) {
                WxShareUtils.shareText(this, remoteUrl);
            } else if (shareId == 2) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The link is appended to the messaging app's URI scheme, and the app registered
                // for that scheme opens with the text prefilled.
                intent.setData(Uri.parse("line://msg/text/" + remoteUrl));
                startActivity(intent);
            } else if (shareId == 3) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("whatsapp://send?text=" + remoteUrl));
                startActivity(intent);
            }
        }

    }

    /**
     * 显示控制界面
     */
    private void initFragment() {
        // Hides the "waiting for connection" title and shows the container the control fragment is
        // placed in.
        mTitleTxtName.setVisibility(View.INVISIBLE);//不显示名称
        mFrameLayout.setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        //根据产品类型选择控制界面
        if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
            mFragment = new RemoteCC_SMSPlayFragment();
        } else if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMV")) {
            mFragment = new RemoteCC_SMVPlayFragment();
        } else {
            mFragment = new RemoteSMPlayFragment();
        }

        // replace swaps out any fragment already there, so repeated calls from init,
        // onClientConnection and the product_info broadcast leave one control fragment, and
        // mFragment points at the newest.
        fragmentTransaction.replace(R.id.frame_layout, mFragment);
        // commitAllowingStateLoss lets the swap go through even when a socket or broadcast event
        // arrives after the activity state has been saved. Without it, commit would throw in that
        // case.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * 显示搜索中的界面
     */
    private void remoteFragment() {
        // The client went offline, so the hardware is told to stop before the control UI is
        // removed, leaving no device running without a controller.
        BleManager.getInstance(this).writeShutdown();//停止 蓝牙已停止运作
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (mFragment != null) {
            fragmentTransaction.remove(mFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        // Restores the waiting state that initView and initFragment hide: title visible, fragment
        // container gone.
        mTitleTxtName.setVisibility(View.VISIBLE);
        mFrameLayout.setVisibility(View.GONE);
    }

    public void shakeAnimation(View target) {
        target.clearAnimation();
        Animation translateAnimation = AnimationUtils.loadAnimation(this, R.anim.iplay_exit_anim);
        translateAnimation.reset();
        // setFillAfter keeps the button at the animation's last frame, and clearAnimation first
        // lets a new press restart the shake from the beginning.
        translateAnimation.setFillAfter(true);
        target.startAnimation(translateAnimation);
    }

    private void colseSocket() {
        if (SocketManager.getInstance().getWebSocket() != null) {
            LogUtil.e("WebSocket 发送：关闭");
            // The notify listener is cleared before closing, so teardown produces no further
            // socket callbacks into this screen.
            SocketManager.getInstance().setOnSocketNotifyListener(null);//不接收socket的数据
            SocketManager.getInstance().close();
            SocketManager.getInstance().closeSocket();
        }
    }

    /**
     * 点击关闭按钮
     */
    @SuppressLint("WrongConstant")
    private void exitIPlay() {
        // Both flags are 0 only while both buttons are held. The order of steps is: close the
        // socket, stop the device, release the data manager, then finish and open MainActivity.
        if (leftAction == 0 && rightAction == 0) {//直接关闭
            colseSocket();
            BleManager.getInstance(RemotePlayActivity.this).writeShutdown();//停止 蓝牙已停止运作
            RemoteDataManager.getInstance().release();
            appManager.finishActivity(this);
            startActivity(new Intent(RemotePlayActivity.this, MainActivity.class));
        }

        // With one button pressed, its own flag is already 0, so only the other button shakes and
        // a hint toast appears. Example: pressing left sets leftAction to 0, rightAction is still
        // 1, so the right button shakes.
        if (leftAction == 1) {
            shakeAnimation(mImgCloseLeft);
            ToastUtil.showShortToastCenter(this, LanguageUtil.getLanguageByKey(this, "exitGameNote"));
        }

        if (rightAction == 1) {
            shakeAnimation(mImgCloseRight);
            ToastUtil.showShortToastCenter(this, LanguageUtil.getLanguageByKey(this, "exitGameNote"));
        }
    }

    private void unregisterReceiver() {
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // All three actions are delivered to mReceiver. Only product_info changes the screen, and
        // the other two actions change nothing on screen.
        filter.addAction("com.melnotra.melnotra_zh.action.product_info");//获取产品信息 json
        filter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");//接收到硬件发送的数据
        filter.addAction("com.melnotra.melnotra_zh.action.receiver_socket_notify");//Socket接收的消息
        registerReceiver(mReceiver, filter);
    }

    /**
     * Built without an explicit Looper, so it handles messages on the thread that created the
     * activity, the main thread. Returning false does not stop the messages from being handled
     * here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SOCKET_OPEN://网络连接成功
                    mViewNetworkError.setVisibility(View.GONE);
                    break;
                case WHAT_SOCKET_FAILURE:   //网络连接错误
                    LanguageUtil.setText(RemotePlayActivity.this, mTxtNetworkError, "notNetwork");
                    // Shows the error overlay only if it is hidden, but always resets its text,
                    // replacing any "reconnecting" text set by a retry.
                    if (mViewNetworkError.getVisibility() == View.GONE) {
                        mViewNetworkError.setVisibility(View.VISIBLE);
                    }
                    break;
                case WHAT_TOAST:
                    String obj = (String) msg.obj;
                    ToastUtil.showShortToastCenter(RemotePlayActivity.this, obj);
                    break;
            }
            return false;
        }
    });

    /**
     * Socket连接成功
     */
    private void socketOpen() {
        LogUtil.e("隐藏界面：" + mViewNetworkError.getVisibility());
        // WHAT_SOCKET_OPEN is sent only while the error view is visible, so repeated open or
        // notify events do not queue redundant messages.
        if (mViewNetworkError.getVisibility() == View.VISIBLE) {
            mHandler.sendEmptyMessage(WHAT_SOCKET_OPEN);
        }
    }

    /**
     * Socket连接失败
     */
    private void socketFailure() {
        LogUtil.e("显示界面：" + mViewNetworkError.getVisibility());
        // Unlike socketOpen, this always posts, so the error text is reset on every failure even
        // when the overlay is already showing.
        mHandler.sendEmptyMessage(WHAT_SOCKET_FAILURE);
    }

    @Override
    public void onOpen() {
        socketOpen();
    }

    @Override
    public void onClose() {
        socketFailure();
    }

    @Override
    public void onCodeNull() {

    }

    @Override
    public void onNotify() {
        socketOpen();
    }

    @Override
    public void onClientConnection() {
        // A remote client joined, so its control fragment replaces the waiting screen.
        initFragment();
    }

    @Override
    public void onClientOffline() {
        remoteFragment();
    }

    /**
     * This and the following update callbacks share one pattern: they forward the value to the
     * current control fragment and drop it when no fragment has been created yet.
     */
    @Override
    public void onSpeedUI(int speed) {
        if (mFragment != null) {
            mFragment.refreshSpeedUI(speed);
        }
    }

    @Override
    public void onLinePoints(Map<String, Point> map) {
        if (mFragment != null) {
            mFragment.refreshLinePoints(map);
        }
    }

    @Override
    public void onSpeedModeUI(int mode) {
        if (mFragment != null) {
            mFragment.refreshSpeedModeUI(mode);
        }
    }

    @Override
    public void onVibrateUI(int level) {
        if (mFragment != null) {
            mFragment.refreshVibrateUI(level);
        }
    }

    @Override
    public void onVibrateLinePoints(Map<String, Point> map) {
        if (mFragment != null) {
            mFragment.refreshVibrateLinePoints(map);
        }
    }

    @Override
    public void onVibrateModeUI(int mode) {
        if (mFragment != null) {
            mFragment.refreshVibrateModeUI(mode);
        }
    }

    @Override
    public void onWebSpeedUI(int speed) {
        if (mFragment != null) {
            mFragment.refreshWebSpeedUI(speed);
        }
    }

    @Override
    public void onWebVibrateUI(int level) {
        if (mFragment != null) {
            mFragment.refreshWebVibrateUI(level);
        }
    }

    @Override
    public void onAutoUI(int state) {
        if (mFragment != null) {
            mFragment.refreshAutoUI(state);
        }
    }

    @Override
    public void onStartPositionUI(int start) {
        if (mFragment != null) {
            mFragment.refreshStartPositionUI(start);
        }
    }

    @Override
    public void onEndPositionUI(int end) {
        if (mFragment != null) {
            // An end-position update is passed to the fragment's stop-position refresh.
            mFragment.refreshStopPositionUi(end);
        }
    }

    @Override
    public void onSmoothUI(int smooth) {
        if (mFragment != null) {
            mFragment.refreshSmoothnessUI(smooth);
        }
    }

    @Override
    public void onPositionUI(int position) {
        if (mFragment != null) {
            mFragment.refreshPositionUI(position);
        }
    }

    @Override
    public void onOpenClimax() {
        if (mFragment != null) {
            mFragment.startHeart();
        }
    }

    @Override
    public void onReversalRotation(int reversal) {
        if (mFragment != null) {
            mFragment.refreshReversalRotation(reversal);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {//获取产品信息
                // Product info decides which fragment class initFragment picks, so the fragment is
                // rebuilt with the new type if a client is already connected.
                if ("1".equals(SocketManager.getInstance().getClientConnection())) {
                    initFragment();
                }
            } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {//接收到硬件发送的数据
                // Hardware data is only logged here and does not change this screen.
                String bleType = intent.getStringExtra("bleType");
                String bleData0 = intent.getStringExtra("bleData0");
                String bleData1 = intent.getStringExtra("bleData1");
                LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:" + bleData0 + ", data1:" + bleData1);
            } else if ("com.melnotra.melnotra_zh.action.receiver_socket_notify".equals(action)) {
                int socket_error = intent.getIntExtra("socket_error", 0);
                String socket_data = intent.getStringExtra("socket_data");
            }
        }
    };

    private void registerNetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetBroadcastReceiver = new NetBroadcastReceiver();
        // The receiver reports each connectivity change through onChangeListener below.
        mNetBroadcastReceiver.setNetChangeListener(this);
        registerReceiver(mNetBroadcastReceiver, filter);
    }

    /**
     * 网络状态，NetBroadcastReceiver广播
     */
    @Override
    public void onChangeListener(int status) {
        if (status == 2) {
            LogUtil.e("SocketManager 网络状态：WIFI");
            // Reconnects only on a real change of network type after the first report. Example:
            // last 1 (mobile), now 2 (Wi-Fi) reconnects, while the first report, or 2 after 2,
            // just records the state.
            if (mLastNetStatus!=-1&&mLastNetStatus!=2) {
                SocketManager.getInstance().connSocket(3);
                LanguageUtil.setText(this, mTxtNetworkError, "isReconnecting");
            }
            mLastNetStatus=2;
        } else if (status == 1) {
            LogUtil.e("SocketManager 网络状态：移动网络");
            if (mLastNetStatus!=-1&&mLastNetStatus!=1) {
                SocketManager.getInstance().connSocket(3);
                LanguageUtil.setText(this, mTxtNetworkError, "isReconnecting");
            }
            mLastNetStatus=1;
        } else if (status == 0) {
            LogUtil.e("SocketManager 网络状态：没网络");
            // No network is shown as a failure only when it is the first report. After that,
            // socket close events drive the error view.
            if (mLastNetStatus==-1) {
                socketFailure();
            }
            mLastNetStatus=0;
        }
    }

    @Override
    public void onConnected(int type) {
        // Any type above 0 hides the disconnected banner. The view change is posted to the UI
        // thread whichever thread calls in.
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
        // Only type 0 shows the banner again, and other disconnect types leave it as it is.
        if (type == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title_txt_status.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
