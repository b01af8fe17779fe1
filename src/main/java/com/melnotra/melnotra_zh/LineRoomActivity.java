/*
 * Runs a shared control room in which one member, the captain, drives a Bluetooth device's speed
 * by drawing on PlayView_Four boards, and for CC_SMV products its vibration as well; the other
 * members' devices follow values relayed through SocketManager. Input from the boards and the drag
 * handles is clamped, then written to BleManager and broadcast through SocketManager. Server JSON
 * arrives in OnNotify, which rebuilds room info, chat, user lists and remote speeds, while
 * OnAudioNotify feeds room voice into LineAudioManager. Device feedback returns as local
 * broadcasts handled by mReceiver, and a FloatBase overlay mirrors speed while the activity is
 * paused. Fields such as captainId, lastSpeed, the safe maxima and isModeing tie these paths
 * together, and onDestroy tears down sockets, audio and Bluetooth.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnotra.melnotra_zh.adapter.CircleImgAdapter;
import com.melnotra.melnotra_zh.adapter.LineRoomMessageAdapter;
import com.melnotra.melnotra_zh.adapter.LineUserAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.PagerDrawerPopup;
import com.melnotra.melnotra_zh.dialog.TopNotificationDialog;
import com.melnotra.melnotra_zh.dialog.UserDrawerPopupDialog;
import com.melnotra.melnotra_zh.dialog.UserInfoDrawerPopupDialog;
import com.melnotra.melnotra_zh.floating.FloatBase;
import com.melnotra.melnotra_zh.floating.FloatManager;
import com.melnotra.melnotra_zh.fragment.PreviewFragment2;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.manager.AudioSocketManager;
import com.melnotra.melnotra_zh.manager.LineAudioManager;
import com.melnotra.melnotra_zh.model.LineRoomInfoModel;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.model.RemotePlayModel;
import com.melnotra.melnotra_zh.model.socket.PlayLineSocketModel;
import com.melnotra.melnotra_zh.model.socket.SocketUserModel;
import com.melnotra.melnotra_zh.observer.AppBackgroundUtil;
import com.melnotra.melnotra_zh.receiver.NetBroadcastReceiver;
import com.melnotra.melnotra_zh.utils.CheckUtil;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.IntentUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.SoftKeyboardUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;
import com.melnotra.melnotra_zh.view.CustomSeekbar;
import com.melnotra.melnotra_zh.view.CustomWebView;
import com.melnotra.melnotra_zh.view.PlayView_Four;
import com.melnotra.melnotra_zh.view.VerticalProgressBar;
import com.lxj.xpopup.XPopup;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

/**
 * Acts as the listener for the control socket, the audio socket, view clicks, board line changes,
 * network changes and audio speed changes at once, so setListener must register it with each
 * source and onDestroy must clear the two socket singletons' references to it.
 */
public class LineRoomActivity extends BaseActivity implements SocketManager.OnSocketNotifyListener, AudioSocketManager.OnAudioSocketNotifyListener,
        View.OnClickListener, PlayView_Four.OnLineChangeListener, NetBroadcastReceiver.NetChangeListener, LineAudioManager.OnAudioSpeedChangeListener, View.OnTouchListener {

    private View mViewNetworkError;
    private ImageView mImgNetworkError;
    private TextView mTxtNetworkError;
    private ImageView mLayoutBg;
    private ViewGroup mLayoutMaxSpeed, mLayoutMaxVibrate;
    private View mViewLine;
    private CircleImageView mImgOwnerHead;
    private TextView mTxtUserCount;
    private TextView mTxtRoomId;
    private TextView mTxtMaxSpeed;
    private TextView mTxtMinSpeed;
    private TextView mTxtSpeed;
    private ImageView mImgRoomPublic, mImgUserInvite;
    private ImageView mImgSound, mImgVoice, mImgChat, mImgExit;
    private ProgressBar mProgressSpeed;        // 进度条
    private RecyclerView mRecyclerUser, mRecyclerMessage;
    private TextView mTxtOwnerName;
    private LinearLayout mLayoutUserCount;
    private PlayView_Four mPlayView;                      // 画板
    private EditText mEditMessage;
    private ImageView mImgMode;
    private FrameLayout mViewPreview;
    private ImageView mImgStart, mImgCrown;              // 开始按钮，等级皇冠

    /** 速度安全值设置 */
    private ImageView img_run_mode;
    private TextView txt_speed_label;
    private TextView txt_speed;
    private ProgressBar progress_speed;
    private ViewGroup layout_speed_max;
    private TextView txt_speed_max;

    /** 位置设置 */
    private TextView txt_position_label, txt_position;
    private ProgressBar progress_position;
    private ViewGroup layout_position_max, layout_position_min;
    private TextView txt_position_max, txt_position_min;

    /** 顺滑度设置 */
    private TextView txt_smooth_label, txt_smooth;
    private CustomSeekbar seek_smooth;

    private LinearLayout mLayoutSMSInfo;
    private ConstraintLayout layout_sms_touch_position;


    /**
     * Tag used both to add the preview fragment and to find it again in closePreviewFragment; both
     * calls must use the same value or the old fragment is never removed.
     */
    private String FRAGMENT_PREVIEW_TAG = "fragment_preview_tag";
    private PreviewFragment2 mPreviewFragment;
    /**
     * Set while an automatic mode plays; it blocks re-enabling board touch in initRoomInfo and
     * lets roomSetMode skip a mode already running for the captain.
     */
    private boolean isModeing = false;            // 当前是否为自动模式
    private int mModeingId = -1;               // 当前模式编号

    private RelativeLayout mLayoutSpeedInfo, mLayoutVibrateInfo;
    private VerticalProgressBar mProgressVibrate;        // 进度条
    private PlayView_Four mPlayViewVibrate;                      // 画板
    private TextView mTxtMaxVibrate;
    private TextView mTxtMinVibrate;
    private TextView mTxtVibrate;

    private float endDownX, startDownX;
    private PagerDrawerPopup mModePagerDialog;
    private NetBroadcastReceiver mNetBroadcastReceiver;     // 网络状态监听广播
    /**
     * Starts at -1 so the first status report never triggers a reconnect; 0 (no network) blocks
     * the retry branch in socketFailure and socketAudioFailure.
     */
    private int mLastNetStatus = -1;        // 上次网络状态

    private AudioManager mAudioManager;

    private CustomWebView mWebView;
    private CustomWebView mWebViewRocket;
    private Button mBtnMessageSwitch;
    /**
     * Expanded chat list height in pixels (120dp), the target of showChatLayout's animation.
     */
    private int mRecyclerMessageHeight;
    private int isRoomOrWorld = 0;      // 0:房间聊天，1：世界聊天


    private List<PlayLineSocketModel> mMessages;        // 房间聊天消息
    private List<PlayLineSocketModel> mWorldMessage;      // 世界聊天消息
    private LinearLayoutManager mMessageLayoutManager, mUserLayoutManager;
    private LineRoomMessageAdapter mMessageAdapter, mWorldMessageAdapter;

    /**
     * User-set ceiling for speed writes in the range 0..100; every speed path caps its value with
     * it before writing to the device.
     */
    private int mSafeMax = 100;           // 安全速度最大值
    private int mSafeVibrateMax = 100;
    private float downX, downY, downVibrateY;
    private TopNotificationDialog mTopNotificationDialog;
    /**
     * Cleared while the preview fragment is shown, which makes the safe-max drag handles return
     * false and ignore touches.
     */
    private boolean isSafeTouch = true;
    private boolean isShowMessage = true;
    private int animationDuration = 600;        // 聊天消息动画时间
    /**
     * Last requested speed before the safe cap is applied; the safe-max handles compare against it
     * to restore a speed when the cap is raised again.
     */
    private int lastSpeed = 0;          // 上次操作速度
    private int lastVibrate = 0;        // 上次操作的震动

    private UserDrawerPopupDialog rightRoomUserDialog, rightHallUserDialog;
    private List<SocketUserModel> mRoomUserList;        // 开房成员
    private List<SocketUserModel> mHallUserList;        // 大厅成员
    private UserInfoDrawerPopupDialog roomUserInfoDrawerPopupDialog, hallUserInfoDrawerPopupDialog;
    private List<LineRoomInfoModel.RoomInfoUserModel> mUsers;
    private CircleImgAdapter mHeadAdapter;
    /**
     * Holds the captain's user id as a string; captain checks compare it with the current user's
     * id turned into a string, so an empty value matches nobody.
     */
    private String captainId = "";              // 队长ID（房主）
    private boolean isSync = false;


    private static final int WHAT_SOCKET_OPEN = 1;
    private static final int WHAT_SOCKET_FAILURE = 2;
    private static final int WHAT_SOCKET_SNYC_PLAY = 3;


    //火箭动画时间
    private final int mRocketDuration = 1000;

    private FloatBase mFloatBase;
    /**
     * Speaker starts open and the microphone closed; init closes both when the room has no voice.
     */
    private boolean isCloseSpeaker = false, isCloseMic = true;
    private static final int mDefaultReconnCount = 0;
    /**
     * Retry budgets for the control and audio sockets; they are reset to mDefaultReconnCount and
     * the retry branch in the failure handlers runs only while a budget is above zero.
     */
    private int mReconnCount = 0;
    private int mAudioReconnCount = 0;
    /**
     * Delay in milliseconds before WHAT_SOCKET_FAILURE shows the error view after a retry has been
     * started.
     */
    private int mSocketFailureDelay = 3000;
    private int mDisconnType = 0;           // 与服务器断开状态  0：默认未断开，1：控制断开，2：语音断开，3：控制和语音断开
    /**
     * Last value shown on the position bar, set only through refreshPositionUI.
     */
    private int mPosition;              // 进度条位置
    private String isRoomVoice;
    private final int REQUEST_SMALL = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flag keeps the screen on for as long as this activity is visible.
        super.onCreate(savedInstanceState);

        //不息屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_line_room);

        // Order matters: init and setListener use the views found by initView, and setListener
        // registers this activity on the sockets only after init has loaded any cached room info.
        initView();
        init();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The overlay only stands in for the activity while it is in the background, so it is
        // destroyed whenever the activity returns.
        destroyFloatWindow();
    }

    @Override
    protected void onPause() {
        super.onPause();

        LogUtil.e("onPause");

        try {
            // Focus is dropped so the keyboard does not stay attached while the overlay is shown.
            if (mEditMessage.hasFocus()) {
                mEditMessage.clearFocus();
            }

            // The overlay is shown only while appManager still reports an instance of this class;
            // the exit paths call appManager.finishActivity before finish().
            if (appManager.getActivity(LineRoomActivity.class) != null) {
                showFloatWindow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        LogUtil.e("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending handler messages are removed first so a delayed WHAT_SOCKET_FAILURE cannot touch
        // views after destruction.
        mHandler.removeCallbacksAndMessages(null);

        // Socket listeners are cleared before the sockets are closed, so close callbacks do not
        // reach socketFailure on this dead activity.
        SocketManager.getInstance().setOnSocketNotifyListener(null);
        AudioSocketManager.getInstance().setOnAudioSocketNotifyListener(null);

        // Recording and playback are stopped before release, then the room is left and the audio
        // socket is closed.
        LineAudioManager.getInstance().stopAudio();
        LineAudioManager.getInstance().stopAudioTrack();
        LineAudioManager.getInstance().release();
        SocketManager.getInstance().exitRoom();
        AudioSocketManager.getInstance().clearHandler();
        AudioSocketManager.getInstance().close();
        AudioSocketManager.getInstance().closeSocket();

        BleManager.getInstance(this).setOnConnectStateListener(null);
        // The device is told to shut down, and the write-speed flag that init cleared is set back
        // to true.
        BleManager.getInstance(this).writeShutdown();
        BleManager.getInstance(this).setWriteSpeed(true);

        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(null);
        }

        destroyFloatWindow();

        // Only the Bluetooth data receiver is unregistered here; the helper swallows the exception
        // if it was never registered.
        unregisterReceiver();
    }

    @Override
    public void onBackPressed() {
        // Back first closes whichever drawer is open, in the order room users, hall users, mode
        // pager, and asks to exit only when none is showing.
        if (rightRoomUserDialog != null && rightRoomUserDialog.isShow()) {
            rightRoomUserDialog.delayDismiss(500);
        }else if (rightHallUserDialog != null && rightHallUserDialog.isShow()) {
            rightHallUserDialog.delayDismiss(500);
        }else if (mModePagerDialog != null && mModePagerDialog.isShow()) {
            mModePagerDialog.delayDismiss(500);
        }else {
            showExitDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys always adjust STREAM_MUSIC with UI and sound, whatever stream the system
        // would pick, and are consumed so the default handling does not run.
        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                //增加音量
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                //减小音量
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        mViewNetworkError = findViewById(R.id.view_network_error);
        mImgNetworkError = (ImageView) mViewNetworkError.findViewById(R.id.img_network_error);
        mTxtNetworkError = (TextView) mViewNetworkError.findViewById(R.id.txt_network_error);
        mLayoutBg = (ImageView) findViewById(R.id.line_room_layout_bg);
        mPlayView = (PlayView_Four) findViewById(R.id.line_room_playView);
        mPlayViewVibrate = (PlayView_Four) findViewById(R.id.line_room_playView_vibrate);
        mViewLine = (View) findViewById(R.id.line_room_line);
        mImgOwnerHead = (CircleImageView) findViewById(R.id.line_room_img_owner_head);
        mTxtOwnerName = (TextView) findViewById(R.id.line_room_txt_owner_name);
        mLayoutUserCount = (LinearLayout) findViewById(R.id.line_room_layout_user_count);
        mTxtUserCount = (TextView) findViewById(R.id.line_room_txt_user_count);
        mTxtRoomId = (TextView) findViewById(R.id.line_room_txt_room_id);
        mLayoutMaxSpeed = (ViewGroup) findViewById(R.id.line_room_layout_max_speed);
        mTxtMaxSpeed = (TextView) findViewById(R.id.line_room_txt_max_speed);
        mTxtMinSpeed = (TextView) findViewById(R.id.line_room_txt_min_speed);
        mTxtSpeed = (TextView) findViewById(R.id.line_room_txt_speed);
        mImgRoomPublic = (ImageView) findViewById(R.id.line_room_img_room_public);
        mImgUserInvite = (ImageView) findViewById(R.id.line_room_img_user_invite);
        mImgSound = (ImageView) findViewById(R.id.line_room_img_sound);
        mImgVoice = (ImageView) findViewById(R.id.line_room_img_voice);
        mImgChat = (ImageView) findViewById(R.id.line_room_img_chat);
        mImgExit = (ImageView) findViewById(R.id.line_room_img_exit);
        mRecyclerUser = (RecyclerView) findViewById(R.id.line_room_recycler_user);
        mRecyclerMessage = (RecyclerView) findViewById(R.id.line_room_recycler_message);
        mProgressSpeed = (ProgressBar) findViewById(R.id.line_room_progress_speed);
        mEditMessage = (EditText) findViewById(R.id.line_room_edit_message);
        mImgMode = (ImageView) findViewById(R.id.line_room_img_mode);
        mViewPreview = (FrameLayout) findViewById(R.id.line_room_fragment_preview);
        mImgStart = (ImageView) findViewById(R.id.line_room_img_start);
        mImgCrown = (ImageView) findViewById(R.id.line_room_img_user_crown);
        mLayoutSpeedInfo = (RelativeLayout) findViewById(R.id.line_room_layout_speed_info);
        mLayoutVibrateInfo = (RelativeLayout) findViewById(R.id.line_room_layout_vibrate_info);

        mProgressVibrate = (VerticalProgressBar) findViewById(R.id.line_room_progress_vibrate);
        mLayoutMaxVibrate = (ViewGroup) findViewById(R.id.line_room_layout_max_vibrate);
        mTxtMaxVibrate = (TextView) findViewById(R.id.line_room_txt_max_vibrate);
        mTxtMinVibrate = (TextView) findViewById(R.id.line_room_txt_min_vibrate);
        mTxtVibrate = (TextView) findViewById(R.id.line_room_txt_vibrate);

        mLayoutSMSInfo = (LinearLayout) findViewById(R.id.line_room_layout_sms_info);
        img_run_mode = (ImageView) findViewById(R.id.img_run_mode);
        txt_speed_label = (TextView) findViewById(R.id.txt_speed_label);
        txt_speed = (TextView) findViewById(R.id.txt_speed);
        progress_speed = (ProgressBar) findViewById(R.id.progress_speed);
        layout_speed_max = (ViewGroup) findViewById(R.id.layout_speed_max);
        txt_speed_max = (TextView) findViewById(R.id.txt_speed_max);
        txt_position_label = (TextView) findViewById(R.id.txt_position_label);
        txt_position = (TextView) findViewById(R.id.txt_position);
        progress_position = (ProgressBar) findViewById(R.id.progress_position);
        layout_position_max = (ViewGroup) findViewById(R.id.layout_position_max);
        layout_position_min = (ViewGroup) findViewById(R.id.layout_position_min);
        txt_position_max = (TextView) findViewById(R.id.txt_position_max);
        txt_position_min = (TextView) findViewById(R.id.txt_position_min);
        txt_smooth_label = (TextView) findViewById(R.id.txt_smooth_label);
        txt_smooth = (TextView) findViewById(R.id.txt_smooth);
        seek_smooth = (CustomSeekbar) findViewById(R.id.seek_smooth);
        layout_sms_touch_position = (ConstraintLayout) findViewById(R.id.layout_sms_touch_position);

        // Labels come from LanguageUtil keys instead of string resources; position and smoothness
        // get a colon appended.
        LanguageUtil.setText(LineRoomActivity.this, txt_speed_label, "speedTitle");
        txt_position_label.setText(LanguageUtil.getLanguageByKey(LineRoomActivity.this, "position") + ":");
        txt_smooth_label.setText(LanguageUtil.getLanguageByKey(LineRoomActivity.this, "smoothness") + ":");


        mWebView = (CustomWebView) findViewById(R.id.web_view);
        mWebViewRocket = (CustomWebView) findViewById(R.id.web_view_rocket);
        mBtnMessageSwitch = (Button) findViewById(R.id.btn_message_switch);

        //设置背景图片
        if (mLayoutBg != null) {
            Glide.with(this).load(R.mipmap.bg_iplay).into(mLayoutBg);
        }

        // 默认隐藏模式按钮
        mImgMode.setVisibility(View.GONE);
    }

    private void init() {
        // roomVoice is read as a string preference; empty or "0" disables voice, and the voice
        // paths elsewhere act only on exactly "1".
        isRoomVoice = (String) SharedPreferencesUtil.get(this, "roomVoice");
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mRecyclerMessageHeight = MeasureUtil.dip2px(this, 120);

        mRoomUserList = new ArrayList<>();
        mHallUserList = new ArrayList<>();
        // The boards drive these progress bars themselves, so the bar a board uses must be set
        // before it receives input.
        mPlayView.setProgressBar(mProgressSpeed);
        mPlayViewVibrate.setProgressBar(mProgressVibrate);

        mUserLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mRecyclerUser.setLayoutManager(mUserLayoutManager);
        mUsers = new ArrayList<>();
        mHeadAdapter = new CircleImgAdapter(this, mUsers);
        mRecyclerUser.setAdapter(mHeadAdapter);

        mMessageLayoutManager = new LinearLayoutManager(this);
        mRecyclerMessage.setLayoutManager(mMessageLayoutManager);
        mMessages = new ArrayList<>();
        mWorldMessage = new ArrayList<>();
        // Room and world chat each keep their own list and adapter; the recycler shows one at a
        // time and btn_message_switch swaps them, keeping both histories.
        mMessageAdapter = new LineRoomMessageAdapter(this, mMessages);
        mWorldMessageAdapter = new LineRoomMessageAdapter(this, mWorldMessage);
        mRecyclerMessage.setAdapter(mMessageAdapter);
        isRoomOrWorld = 0;

        mModePagerDialog = new PagerDrawerPopup(this);

        // With no room voice, both audio controls are hidden and marked closed; otherwise the
        // audio socket connects and transient music focus is requested, which onDestroy abandons.
        if (TextUtils.isEmpty(isRoomVoice) || "0".equals(isRoomVoice)) {
            isCloseSpeaker = true;
            mImgSound.setVisibility(View.GONE);
            isCloseMic = true;
            mImgVoice.setVisibility(View.GONE);
        } else {
            AudioSocketManager.getInstance().connSocket(3, isCloseSpeaker);

            if (mAudioManager != null) {
                mAudioManager.requestAudioFocus(null,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

        }

        if (isCloseSpeaker) {
            mImgSound.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_line_sound_close));
        }else{
            mImgSound.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_line_sound));
        }

        if (isCloseMic) {
            mImgVoice.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_line_voice_close));
        }else{
            mImgVoice.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_line_voice));
        }

        if (isShowMessage) {
            mImgChat.setImageDrawable(getResources().getDrawable(R.mipmap.ic_barrage_open));
        }else{
            mImgChat.setImageDrawable(getResources().getDrawable(R.mipmap.ic_barrage_close));
        }


        // Device speed writes are switched off on entry; only initRoomInfo (for the captain), the
        // end of rocketAnimation and onDestroy set the flag back to true.
        BleManager.getInstance(LineRoomActivity.this).setWriteSpeed(false);

        // A room-info snapshot cached in SocketManager before this activity opened is applied at
        // once, rather than waiting for the next roomInfo message.
        if (SocketManager.getInstance().getRoomInfoModel() != null) {
            initRoomInfo(SocketManager.getInstance().getRoomInfoModel());
        }

        initWebView();

        initProductData();
    }

    private void initWebView() {
        ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
        // The smoke view is 70% of the screen width; both views have transparent backgrounds so
        // only the page animation shows over the room.
        lp.width = (int) (MeasureUtil.getScreenWidth(this) * 0.7f);
        mWebView.setLayoutParams(lp);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 页面缓存设置
        mWebViewRocket.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 页面缓存设置

        mWebView.setBackgroundColor(0);
        mWebView.setWebViewClient(new GameWebViewClient());
        mWebView.setInitialScale(100);
        mWebView.getSettings().setJavaScriptEnabled(true);


        mWebViewRocket.setBackgroundColor(0);
        mWebViewRocket.setWebViewClient(new GameWebViewClient());
        mWebViewRocket.setInitialScale(100);
        mWebViewRocket.getSettings().setJavaScriptEnabled(true);


        // Both effects are local asset pages, so they load without the network; the isEmpty checks
        // always pass for these literals.
        String urlYanwu = "file:///android_asset/yanwu.html";
        String urlHuojian = "file:///android_asset/huojian.html";

        if (!TextUtils.isEmpty(urlYanwu)) {
            LogUtil.e("webView uri:" + urlYanwu);
            mWebView.loadUrl(urlYanwu);
        }else{
            LogUtil.e("webView uri:NULL");
        }

        if (!TextUtils.isEmpty(urlHuojian)) {
            LogUtil.e("webView uri:" + urlHuojian);
            mWebViewRocket.loadUrl(urlHuojian);
        }else{
            LogUtil.e("webView uri:NULL");
        }

        // The Bluetooth data receiver is registered at the end of web setup, so it is active only
        // after initWebView has run.
        registerReceiver();
    }

    private void setListener() {
        SocketManager.getInstance().setOnSocketNotifyListener(this);
        AudioSocketManager.getInstance().setOnAudioSocketNotifyListener(this);
        mViewNetworkError.setOnClickListener(this);
        mImgOwnerHead.setOnClickListener(this);
        mImgSound.setOnClickListener(this);
        mImgVoice.setOnClickListener(this);
        mImgChat.setOnClickListener(this);
        mImgExit.setOnClickListener(this);
        mLayoutMaxSpeed.setOnTouchListener(this);
        mLayoutMaxVibrate.setOnTouchListener(vibrateSafeTouch);
        layout_speed_max.setOnTouchListener(safeOnTouch);
        layout_position_max.setOnTouchListener(endOnTouch);
        layout_position_min.setOnTouchListener(startOnTouch);
        mLayoutUserCount.setOnClickListener(this);
        mImgUserInvite.setOnClickListener(this);
        mImgMode.setOnClickListener(this);
        mImgStart.setOnClickListener(this);
        mBtnMessageSwitch.setOnClickListener(this);

        mPlayView.setOnLineChangeListener(this);
        // Vibration-board handler: the value is clamped to 0..100 and then to mSafeVibrateMax;
        // e.g. 130 with a cap of 80 writes 80. A value equal to the bar's progress is skipped
        // unless it is 0, so stops are always sent.
        mPlayViewVibrate.setOnLineChangeListener(new PlayView_Four.OnLineChangeListener() {
            @Override
            public void onLineChange(int lastSpeed, JsonObject object) {
                int lastVibrate = lastSpeed;
                if (lastVibrate > 100) {
                    lastVibrate = 100;
                }else if (lastVibrate < 0) {
                    lastVibrate = 0;
                }

                if (lastVibrate > mSafeVibrateMax) {
                    lastVibrate = mSafeVibrateMax;
                }

                if (lastVibrate != mProgressVibrate.getProgress() || lastVibrate == 0) {
                    LineRoomActivity.this.lastVibrate = lastVibrate;
                    BleManager.getInstance(LineRoomActivity.this).writeVibrate(lastVibrate);
                    SocketManager.getInstance().setVibrate(lastVibrate, object);
                }
                SoftKeyboardUtil.hideSoftKeyboard(LineRoomActivity.this, mPlayViewVibrate);
                if (mEditMessage.hasFocus())
                    mEditMessage.clearFocus();
            }
        });
        // Send action: text over 128 characters is kept in the field and nothing is sent;
        // otherwise the field is cleared and non-empty text goes to room or world chat according
        // to isRoomOrWorld.
        mEditMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String message = v.getText().toString();

                    if (message.length() > 128) {
                        return true;
                    }
                    v.setText("");

                    if (!TextUtils.isEmpty(message)) {
                        if (isRoomOrWorld == 0) {
                            SocketManager.getInstance().roomMessage(message);
                        }else if (isRoomOrWorld == 1) {
                            SocketManager.getInstance().worldMessage(message);
                        }
                    }

                    SoftKeyboardUtil.hideSoftKeyboard(LineRoomActivity.this, v);
                    return true;
                }
                return false;
            }
        });
        // Tapping any avatar opens the room-user drawer; the position is not used.
        mHeadAdapter.setOnItemClickListener(new CircleImgAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                initRightRoomUserDialog();
            }
        });

        // The seek bar works in hundreds: on release it snaps to the nearest multiple of 100 and
        // writes progress/100 as the smoothness level.
        seek_smooth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LogUtil.e("onProgressChanged:" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LogUtil.e("onStartTrackingTouch:" + seek_smooth.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogUtil.e("onStopTrackingTouch:" + seek_smooth.getProgress());
                final int curProgress = (int) seek_smooth.getProgress();
                final int newProgress;
                // E.g. 249 gives 249%100 = 49, which snaps down to 200 (level 2); 250 gives 50,
                // which snaps up to 300 (level 3).
                if (curProgress % 100 < 50) {
                    newProgress = curProgress - curProgress % 100;
                    LogUtil.e("newProgress:" + newProgress);
                } else {
                    newProgress = curProgress - curProgress % 100 + 100;
                    LogUtil.e("newProgress:" + newProgress);
                }
                txt_smooth.setText(""+(newProgress/100));

                BleManager.getInstance(LineRoomActivity.this).writeSmooth(newProgress/100);

                // The thumb is animated to the snapped value over 300 ms, so it slides instead of
                // jumping.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(curProgress, newProgress);
                valueAnimator.setInterpolator(new LinearInterpolator());
                valueAnimator.setDuration(300);
                valueAnimator.setRepeatCount(0);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int currentValue = (Integer) animation.getAnimatedValue();
                        seek_smooth.setProgress(currentValue);
                    }
                });
                valueAnimator.start();
            }
        });
    }

    /**
     * Listens for connectivity broadcasts and forwards status changes to onChangeListener through
     * NetBroadcastReceiver.
     */
    private void registerNetReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetBroadcastReceiver = new NetBroadcastReceiver();
        mNetBroadcastReceiver.setNetChangeListener(this);
        registerReceiver(mNetBroadcastReceiver, intentFilter);
    }

    /**
     * Shows the automatic-mode preview, passing the current safe maxima and a stop flag that is
     * true when modeStop is 0. Board touch is left to the callers, and isSafeTouch is cleared so
     * the safe-max handles are inert until closePreviewFragment.
     */
    private void initPreviewFragment(int modeId, String snakePoints, int playTime, int modeStop) {
        if (modeId < 0) {
            closePreviewFragment();
        }
        mViewPreview.setVisibility(View.VISIBLE);

        mPreviewFragment = new PreviewFragment2(modeId, snakePoints, playTime, mSafeMax, mSafeVibrateMax, (modeStop==0) ? true : false);

        // Only the captain may close the preview and seek within it; others just watch.
        if (MyApplication.getApplication().getmUserModel() != null && captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId())) {
            mPreviewFragment.setAllowClose(true);
            mPreviewFragment.setSeekBarClickable(true);
        }

        mPreviewFragment.setOnSpeedChangeListener(new PreviewFragment2.OnSpeedChangeListener() {
            @Override
            public void onSpeedChange(final int speed) {
                // Preview speed goes to the overlay's position display for typed products other
                // than CC_SMS, and to its speed display for CC_SMS or when no type is known.
                if(MyApplication.getApplication().getmProductModel()!=null &&MyApplication.getApplication().getmProductModel().getType()!=null && !MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
                    setFloatPosition(speed);
                }
                else{
                    setFloatSpeed(speed);
                }

            }

            @Override
            public void onVibrateChange(int vibrate) {
                setFloatVibrate(vibrate);
            }
        });
        // When the preview is closed, control returns to the manual values: lastSpeed and
        // lastVibrate are capped by the safe maxima and written again to overlay and device.
        mPreviewFragment.setOnCloseClickListener(new PreviewFragment2.OnCloseClickListener() {
            @Override
            public void onCloseClick() {
                LogUtil.e("onCloseClick()");
                closePreviewFragment();

                String productType="";
                if(MyApplication.getApplication().getmProductModel()!=null){
                    productType=MyApplication.getApplication().getmProductModel().getType();
                }

                final int speed = lastSpeed > mSafeMax ? mSafeMax : lastSpeed;

                setFloatSpeed(speed);
                // For CC_SMS a run-auto command goes first and the speed follows 25 ms later; the
                // CC_SMV vibration write waits 50 ms.
                if("CC_SMS".equals(productType)) {
                    BleManager.getInstance(LineRoomActivity.this).writeRunAuto();

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleManager.getInstance(LineRoomActivity.this).writeSpeed(speed);
                        }
                    }, 25);
                }
                else{
                    BleManager.getInstance(LineRoomActivity.this).writeSpeed(speed);
                }

                final int vibrate = lastVibrate > mSafeVibrateMax ? mSafeVibrateMax : lastVibrate;
                if("CC_SMV".equals(productType)) {
                    setFloatVibrate(vibrate);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleManager.getInstance(LineRoomActivity.this).writeVibrate(vibrate);
                        }
                    }, 50);
                }

                // Only the captain regains board touch and broadcasts the restored values to the
                // room.
                if (MyApplication.getApplication().getmUserModel() != null && captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId())) {
                    mPlayView.setTouch(true);
                    mPlayViewVibrate.setTouch(true);

                    SocketManager.getInstance().setSpeed(speed);
                    if("CC_SMV".equals(productType))
                        SocketManager.getInstance().setVibrate(vibrate);
                }
            }
        });

        // replace drops any previous preview under the same container; commitAllowingStateLoss
        // lets this run even after the state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.line_room_fragment_preview, mPreviewFragment, FRAGMENT_PREVIEW_TAG)
                .commitAllowingStateLoss();

        isSafeTouch = false;
    }

    /**
     * Flags change at once, but the view and fragment work is posted to the UI thread, so
     * mPreviewFragment stays set until that runnable runs.
     */
    private void closePreviewFragment() {
        try {
            isModeing = false;
            isSafeTouch = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mViewPreview.setVisibility(View.GONE);

                    mPreviewFragment = null;
                    Fragment fragemnt = getSupportFragmentManager()
                            .findFragmentByTag(FRAGMENT_PREVIEW_TAG);
                    if (fragemnt != null) {
                        getSupportFragmentManager().beginTransaction()
                                .remove(fragemnt)
                                .commitAllowingStateLoss();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the room header, member list and captain from a roomInfo snapshot, then chooses
     * between the captain's setup and the follower's setup.
     */
    private void initRoomInfo(LineRoomInfoModel roomInfoModel) {
        mTxtRoomId.setText("ID: " + SocketManager.getInstance().getRoomId());
        Glide.with(this).load(roomInfoModel.getUserHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                mImgOwnerHead.setImageDrawable(resource);
            }
        });
        mTxtOwnerName.setText(roomInfoModel.getUserName());
        mTxtUserCount.setText(""+roomInfoModel.getUserCount());
        if (SocketManager.getInstance().getRoomIsPublic() == 1) {
            mImgRoomPublic.setVisibility(View.GONE);
        }else{
            mImgRoomPublic.setVisibility(View.VISIBLE);
        }

        // A chat message cached in SocketManager is moved into the room list once and cleared
        // there, so it is not added twice.
        if (SocketManager.getInstance().getRoomMessageModel() != null) {
            mMessages.add(SocketManager.getInstance().getRoomMessageModel());
            SocketManager.getInstance().setRoomMessageModel(null);
            mMessageAdapter.notifyDataSetChanged();
            if (isRoomOrWorld == 0) {
                mRecyclerMessage.smoothScrollToPosition(mMessages.size()-1);
            }
        }

        mUsers.clear();
        // Boards are locked first and unlocked below only when the current user turns out to be
        // captain and no mode is running.
        mPlayView.setTouch(false);
        mPlayViewVibrate.setTouch(false);

        String tmpCaptainId = "";
        // The captain is the user flagged captain == 1, and the last such user wins; with none
        // flagged, the room owner's id is used.
        for (LineRoomInfoModel.RoomInfoUserModel user : roomInfoModel.getUser()) {
            if (user.getCaptain() == 1) {
                tmpCaptainId = user.getUserId();
            }
            mUsers.add(user);
        }

        if (TextUtils.isEmpty(tmpCaptainId)) {
            tmpCaptainId = roomInfoModel.getUserId();
        }
        // A captain change during a running mode gives the new captain the preview's close and
        // seek controls.
        if (!captainId.equals(tmpCaptainId)) {
            this.captainId = tmpCaptainId;
            if (isModeing && MyApplication.getApplication().getmUserModel() != null && captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId()) && mPreviewFragment != null) {
                mPreviewFragment.setAllowClose(true);
                mPreviewFragment.setSeekBarClickable(true);
            }
        }

        // Secondary progress shows remote values on followers, so it is reset on every snapshot.
        mProgressSpeed.setSecondaryProgress(0);
        mProgressVibrate.setSecondaryProgress(0);
        // Captain setup: effects and the start button are hidden, device speed writes are enabled
        // and the mode button appears; for CC_SMS the connected device's run mode is sent as the
        // stroke type.
        if (MyApplication.getApplication().getmUserModel() != null && captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId())) {
            isSync = true;
            mWebViewRocket.setVisibility(View.GONE);
            mWebView.setVisibility(View.GONE);
            mImgStart.setVisibility(View.GONE);
            BleManager.getInstance(LineRoomActivity.this).setWriteSpeed(true);
            mImgMode.setVisibility(View.VISIBLE);

            if (!isModeing) {
                mPlayView.setTouch(true);
                mPlayViewVibrate.setTouch(true);
            }

            if(MyApplication.getApplication().getmProductModel()!=null &&"CC_SMS".equals(MyApplication.getApplication().getmProductModel().getType())    ) {
                if(BleManager.getInstance(LineRoomActivity.this).getmConnBleDevice()!=null)
                SocketManager.getInstance().setStrokeType(BleManager.getInstance(LineRoomActivity.this).getmConnBleDevice().getRunMode());
            }
        }else{
            mImgMode.setVisibility(View.GONE);
            // Follower setup: the room's current play values are clamped to 0..100, shown,
            // mirrored on the overlay, and either start the running mode's preview or are written
            // to the device directly.
            if (roomInfoModel.getPlay() != null) {
                LineRoomInfoModel.Play play = roomInfoModel.getPlay();

                int lastSpeed = play.getSpeed();
                if (lastSpeed > 100) {
                    lastSpeed = 100;
                }else if (lastSpeed < 0) {
                    lastSpeed = 0;
                }
                this.lastSpeed = lastSpeed;
                mProgressSpeed.setProgress(lastSpeed);
                mTxtSpeed.setText(""+lastSpeed);
                setFloatSpeed(lastSpeed);

                int lastVibrate = play.getVspeed();
                if (lastVibrate > 100) {
                    lastVibrate = 100;
                }else if (lastVibrate < 0) {
                    lastVibrate = 0;
                }
                this.lastVibrate = lastVibrate;
                mProgressVibrate.setProgress(lastVibrate);
                mTxtVibrate.setText(""+lastVibrate);
                setFloatVibrate(lastVibrate);

                if (!TextUtils.isEmpty(play.getModePoints())) {
                    isModeing = true;
                    mModeingId = play.getMode();
                    // playTime arrives in seconds and the preview takes milliseconds, so 1.5
                    // becomes 1500.
                    int playTime = (int) (play.getPlayTime() * 1000);
                    initPreviewFragment(play.getMode(), play.getModePoints(), playTime, play.getModeStop());
                } else {
                    BleManager.getInstance(LineRoomActivity.this).writeSpeed(lastSpeed);
                    BleManager.getInstance(LineRoomActivity.this).writeVibrate(lastVibrate);
                }
            }
        }


        mHeadAdapter.notifyDataSetChanged();
    }

    private void initRightRoomUserDialog() {
        // A new drawer is built on each open and SocketManager.roomUser() is requested; the
        // roomUser reply in OnNotify fills the list this drawer shows.
        rightRoomUserDialog = new UserDrawerPopupDialog(this, "teammate", 0);
        rightRoomUserDialog.setOnItemClickListener(new LineUserAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Items are looked up by position in mRoomUserList, the list last received from a
                // roomUser message.
                roomUserInfoDrawerPopupDialog = new UserInfoDrawerPopupDialog(LineRoomActivity.this, mRoomUserList.get(position), 0, captainId);
                new XPopup.Builder(LineRoomActivity.this).asCustom(roomUserInfoDrawerPopupDialog).show();
            }
        });
        SocketManager.getInstance().roomUser();
        new XPopup.Builder(this).asCustom(rightRoomUserDialog).show();
    }

    private void initRightHallUserDialog() {
        // Same pattern as the room drawer, fed by the hallUser reply, with its items read from
        // mHallUserList.
        rightHallUserDialog = new UserDrawerPopupDialog(this, "inviteTeammates", 1);
        rightHallUserDialog.setOnItemClickListener(new LineUserAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                hallUserInfoDrawerPopupDialog = new UserInfoDrawerPopupDialog(LineRoomActivity.this, mHallUserList.get(position), 1, captainId);
                new XPopup.Builder(LineRoomActivity.this).asCustom(hallUserInfoDrawerPopupDialog).show();
            }
        });
        SocketManager.getInstance().hallUser();
        new XPopup.Builder(this).asCustom(rightHallUserDialog).show();
    }

    private void initModeDialog() {
        new XPopup.Builder(this).hasShadowBg(true).asCustom(mModePagerDialog).show();
    }

    /**
     * Moves the rocket view up by its own bottom edge over mRocketDuration while fading the smoke
     * view. E.g. y 800 and height 200 give distance -1000; at value -500 alpha = 1 - (-500/-1000)
     * = 0.5, and at -1000 it reaches 0.
     */
    private void rocketAnimation() {
        final int distance = (int) (-(mWebViewRocket.getY() + mWebViewRocket.getHeight()));
        final int top = mWebViewRocket.getTop();
        final int bottom = mWebViewRocket.getBottom();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, distance);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(mRocketDuration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                final float alpha = 1.0f - (value * 1.0f) / (distance * 1.0f);

                LogUtil.e("onAnimationUpdate:" + alpha);
                // layout() moves the view directly each frame without changing its layout params,
                // so the next layout pass puts it back; it is hidden at the end anyway.
                mWebViewRocket.layout(mWebViewRocket.getLeft(), top + value, mWebViewRocket.getRight(), bottom + value);
                mWebView.setAlpha(alpha);

            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation, boolean isReverse) {
                // The preview is paused while the animation plays and resumed in onAnimationEnd.
                if (mPreviewFragment != null)
                    mPreviewFragment.detachedToStopRun();
                mWebViewRocket.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.VISIBLE);
                mImgStart.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                // At the end device speed writes are enabled, and unless a mode is running the
                // bar's current speed is written so the device catches up with the room.
                if (mPreviewFragment != null)
                    mPreviewFragment.attachedToStartRun();
                isSync = true;
                BleManager.getInstance(LineRoomActivity.this).setWriteSpeed(true);
                if (!isModeing) {
                    BleManager.getInstance(LineRoomActivity.this).writeSpeed(mProgressSpeed.getProgress());
                }
                mWebViewRocket.clearAnimation();
                mWebViewRocket.setVisibility(View.GONE);
                mWebView.setVisibility(View.GONE);
                mImgStart.setVisibility(View.GONE);
            }
        });
        valueAnimator.start();

    }

    private void showExitDialog() {

        DialogUtil.showConfirmDialog(LineRoomActivity.this, "exitRoom", null, null, "exitButton",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // appManager is told before finish(), so onPause skips the overlay for
                        // this exit.
                        appManager.finishActivity(LineRoomActivity.class);
                        LineRoomActivity.this.finish();
                        DialogUtil.dismissDialog();
                    }
                });
    }

    /**
     * Built on the thread that creates the activity, so messages posted from socket callbacks are
     * handled there; only the open and failure codes are acted on.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SOCKET_OPEN:
                    // The open message hides the error banner and resets its text.
                    mViewNetworkError.setVisibility(View.GONE);
                    LanguageUtil.setText(LineRoomActivity.this, mTxtNetworkError, "notNetwork");
                    break;

                case WHAT_SOCKET_FAILURE:
                    mViewNetworkError.setVisibility(View.VISIBLE);
                    break;
            }
            return false;
        }
    });



    private void destroyFloatWindow() {
        LogUtil.e("准备清除悬浮窗");

        if (mFloatBase != null) {
            LogUtil.e("清除悬浮窗");
            mFloatBase.destroy();
            mFloatBase = null;
        }
    }

    private void showFloatWindow() {
        // 24: 悬浮窗权限操作码
        if (CheckUtil.checkOp(LineRoomActivity.this, 24) == 0) {

            if (mFloatBase == null)  {
                // The overlay is created once with the product type and reused; tapping it brings
                // the room back only if the app is not in the background.
                mFloatBase = FloatManager.getFloat(LineRoomActivity.this , MyApplication.getApplication().getmProductModel()!=null?MyApplication.getApplication().getmProductModel().getType():"","line_room_float_window", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.e("BleManager 点击悬浮窗");
                        if (!AppBackgroundUtil.isAppBackground()) {
                            launchActivity(LineRoomActivity.this);
                            destroyFloatWindow();
                        }
                    }
                });
            }

            if (mFloatBase != null) {
                mFloatBase.show();
            }
        }
    }


    private void setFloatSpeed(int speed) {
        if (null != mFloatBase) {
            mFloatBase.refreshFloatSpeedUI(speed);
        }
    }

    private void setFloatVibrate(int vibrate) {
        if (null != mFloatBase) {
            mFloatBase.refreshFloatVibrateUI(vibrate);
        }
    }

    private void setFloatPosition(int speed) {
        if (null != mFloatBase) {
            mFloatBase.refreshFloatPosition(speed);
        }
    }


    /**
     * 回到房间界面
     */
    private void launchActivity(Context context) {
        // A launcher-style intent aimed at this class by name brings the existing task forward;
        // NEW_TASK is needed because it is started from the application context.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setComponent(new ComponentName(getPackageName(), "com.melnotra.melnotra_zh.LineRoomActivity"));
        MyApplication.getApplication().startActivity(intent);
    }

    @Override
    public void OnNotify(String json) {
        try {
            JsonParser parser = new JsonParser();
            final JsonObject jsonObj = parser.parse(json).getAsJsonObject();
            int success = jsonObj.get("success") == null ? 0 : jsonObj.get("success").getAsInt();
            if (1 == success) {
                PlayLineSocketModel socketModel = gson.fromJson(json, PlayLineSocketModel.class);
                String action = jsonObj.get("action") == null ? "" : jsonObj.get("action").getAsString();
                if ("onlinePlay".equals(action)) {
                    // onlinePlay without a positive userRoomId means this user is no longer in a
                    // room, so the activity closes.
                    int userRoom = (jsonObj.get("userRoomId") == null ? 0 : jsonObj.get("userRoomId").getAsInt());
                    if (userRoom < 1) {
                        appManager.finishActivity(LineRoomActivity.class);
                        finish();
                    }
                } else if ("roomInfo".equals(action)) {
                    LineRoomInfoModel roomInfoModel = gson.fromJson(json, LineRoomInfoModel.class);
                    if (roomInfoModel != null) {
                        initRoomInfo(roomInfoModel);
                    }

                    // After a new snapshot an open user-info drawer refreshes its captain state
                    // and both user drawers close, as their lists may be outdated.
                    if (roomUserInfoDrawerPopupDialog != null && roomUserInfoDrawerPopupDialog.isShow()) {
                        roomUserInfoDrawerPopupDialog.changeCaptainStatus();
                    }

                    if (rightRoomUserDialog != null && rightRoomUserDialog.isShow()) {
                        rightRoomUserDialog.delayDismiss(500);
                    }

                    if (rightHallUserDialog != null && rightHallUserDialog.isShow()) {
                        rightHallUserDialog.delayDismiss(500);
                    }
                } else if ("roomMessage".equals(action)) {
                    socketModel = gson.fromJson(json, PlayLineSocketModel.class);
                    mMessages.add(socketModel);
                    mMessageAdapter.notifyDataSetChanged();
                    if (isRoomOrWorld == 0) {
                        mRecyclerMessage.smoothScrollToPosition(mMessages.size()-1);
                    }
                } else if ("worldMessage".equals(action)) {
                    socketModel = gson.fromJson(json, PlayLineSocketModel.class);
                    mWorldMessage.add(socketModel);
                    mWorldMessageAdapter.notifyDataSetChanged();
                    if (isRoomOrWorld == 1) {
                        mRecyclerMessage.smoothScrollToPosition(mWorldMessage.size()-1);
                    }
                } else if ("enterRoomApply".equals(action)) {
                    String languageByKey = LanguageUtil.getLanguageByKey(this, "applyEnter");
                    String content = (jsonObj.get("userName") != null ? jsonObj.get("userName").getAsString() : "") + " " + languageByKey;

                    DialogUtil.showConfirmDialog(LineRoomActivity.this, null, content, null, "agreeButton",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String userId = jsonObj.get("userId") == null ? "" : jsonObj.get("userId").getAsString();
                                    SocketManager.getInstance().agreeUserRoom(userId);
                                    DialogUtil.dismissDialog();
                                }
                            });
                } else if ("roomUser".equals(action)) {
                    // Lists are replaced, not merged, so each reply is the full membership; the
                    // drawer gets the new list object.
                    mRoomUserList = new ArrayList<>();
                    List<SocketUserModel> users = Arrays.asList(socketModel.getUsers());
                    mRoomUserList.addAll(users);

                    if (rightRoomUserDialog != null) {
                        rightRoomUserDialog.setUserList(mRoomUserList);
                    }
                } else if ("hallUser".equals(action)) {
                    mHallUserList = new ArrayList<>();
                    List<SocketUserModel> users = Arrays.asList(socketModel.getUsers());
                    mHallUserList.addAll(users);

                    if (rightHallUserDialog != null) {
                        rightHallUserDialog.setUserList(mHallUserList);
                    }
                } else if ("exitRoom".equals(action)) {
                    appManager.finishActivity(LineRoomActivity.class);
                    finish();
                } else if ("closeRoom".equals(action)) {
                    ToastUtil.showShortToastCenter(LineRoomActivity.this, LanguageUtil.getLanguageByKey(LineRoomActivity.this, "roomIsCloseedByHost"));
                    appManager.finishActivity(LineRoomActivity.class);
                    finish();
                } else if ("removeRoom".equals(action)) {
                    ToastUtil.showShortToastCenter(LineRoomActivity.this, LanguageUtil.getLanguageByKey(LineRoomActivity.this, "youOutRoomByHost"));
                    appManager.finishActivity(LineRoomActivity.class);
                    finish();
                } else if ("setSpeed".equals(action)) {

                    // Any remote speed change ends a running preview; the captain's own echoed
                    // speed stops here.
                    closePreviewFragment();

                    if (MyApplication.getApplication().getmUserModel() != null && captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId())) {
                        return;
                    }

                    String type = jsonObj.get("type") == null ? "" : jsonObj.get("type").getAsString();
                    RemotePlayModel playModel = gson.fromJson(json, RemotePlayModel.class);

                    // lines is used only when it is a JSON object whose entries each carry x and
                    // y; each becomes a Point under its key and the point map replaces the points
                    // of the matching board.
                    if (playModel.getLines() != null) {
                        JsonElement lines = playModel.getLines();
                        if(lines.isJsonObject()) {
                            JsonObject object = (JsonObject) lines;

                            Map<String, Point> pointMd = new HashMap<>();
                            Set<String> keys = object.keySet();
                            for (String key : keys) {
                                JsonObject jsonObject = object.getAsJsonObject(key);
                                pointMd.put(key, new Point(jsonObject.get("x").getAsInt(), jsonObject.get("y").getAsInt()));

                                LogUtil.e("WebSocket line key:" + key + ", value:" + jsonObject);
                            }
                            if ("V".equals(type)) {
                                mPlayViewVibrate.setPointArr(pointMd);
                            } else {
                                mPlayView.setPointArr(pointMd);
                            }
                        }

                    }

                    // Type "V" targets vibration, anything else speed. The raw value is clamped to
                    // 0..100 and stored, the device gets the lower of it and the safe cap, and the
                    // secondary bar shows the uncapped value; e.g. remote 90 with mSafeMax 60
                    // writes 60 while the bar shows 90.
                    if ("V".equals(type)) {
                        int lastVibrate = playModel.getSpeed();
                        if (lastVibrate > 100) {
                            lastVibrate = 100;
                        }else if (lastVibrate < 0) {
                            lastVibrate = 0;
                        }

                        this.lastVibrate = lastVibrate;
                        int tmpSpeed = lastVibrate > mSafeVibrateMax ? mSafeVibrateMax : lastVibrate;
                        BleManager.getInstance(LineRoomActivity.this).writeVibrate(tmpSpeed);
                        mProgressVibrate.setSecondaryProgress(this.lastVibrate);
                    } else {
                        int lastSpeed = playModel.getSpeed();
                        if (lastSpeed > 100) {
                            lastSpeed = 100;
                        }else if (lastSpeed < 0) {
                            lastSpeed = 0;
                        }

                        this.lastSpeed = lastSpeed;
                        int tmpSpeed = lastSpeed > mSafeMax ? mSafeMax : lastSpeed;
                        LogUtil.e("SocketManager 接收速度执行 mSafeMax：" + mSafeMax + ", speed:" + tmpSpeed);
                        BleManager.getInstance(LineRoomActivity.this).writeSpeed(tmpSpeed);
                        mProgressSpeed.setSecondaryProgress(this.lastSpeed);
                    }
                } else if ("roomSetMode".equals(action)) {
                    int modeId = jsonObj.get("modeId") == null ? 0 : jsonObj.get("modeId").getAsInt();

                    /** 忽略队长自己已在运行的同一模式 */
                    if (mModeingId != modeId || !isModeing || MyApplication.getApplication().getmUserModel() != null && !captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId())) {
                        // 其他端设置自动模式
                        isModeing = true;
                        mPlayView.setTouch(false);
                        mPlayViewVibrate.setTouch(false);

                        String modeData = jsonObj.get("modeData") == null ? "" : jsonObj.get("modeData").getAsString();
                        String modePoints = jsonObj.get("modePoints") == null ? "" : jsonObj.get("modePoints").getAsString();
                        float playTime = (jsonObj.get("playTime") == null ? 0 : jsonObj.get("playTime").getAsFloat()) * 1000;
                        // A new mode id starts a fresh preview; the same id reopens one only if it
                        // was closed, otherwise just the play time is updated.
                        if (mModeingId != modeId) {
                            mModeingId = modeId;
                            initPreviewFragment(mModeingId, modePoints, (int) playTime, 0);
                        } else {
                            if (mPreviewFragment == null) {
                                initPreviewFragment(mModeingId, modePoints, (int) playTime, 0);
                            } else {
                                mPreviewFragment.setmPlayTime((int) playTime);
                            }
                        }
                    }
                } else if ("roomStopMode".equals(action)) {

                    if (mPreviewFragment != null)
                        mPreviewFragment.setPlay(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnAudioNotify(String json) {
        try {
            JsonParser parser = new JsonParser();
            final JsonObject jsonObject = parser.parse(json).getAsJsonObject();
            int success = jsonObject.get("success") == null ? 0 : jsonObject.get("success").getAsInt();
            if (1 == success) {
                String action = jsonObject.get("action") == null ? "" : jsonObject.get("action").getAsString();
                if ("roomVoice".equals(action)) {
                    if (isCloseSpeaker) {
                        return;
                    }
                    String vioceData = jsonObject.get("voiceData") == null ? "" : jsonObject.get("voiceData").getAsString();
                    String userId = jsonObject.get("userId") == null ? "" : jsonObject.get("userId").getAsString();
                    if (!TextUtils.isEmpty(vioceData)) {
                        vioceData = vioceData.replaceAll("''", "");
                        LineAudioManager.getInstance().playAudio(userId, vioceData);
                    }
                } else if ("openVoice".equals(action)
                        || "openSound".equals(action)
                        || "closeVoice".equals(action)
                        || "closeSound".equals(action)) {
                    // All four voice and sound toggles pass only voiceStatus on, as an empty
                    // string when it is absent.
                    String voiceStatus = "";
                    if (jsonObject.get("voiceStatus") != null) {
                        voiceStatus = jsonObject.get("voiceStatus").getAsString();
                    }
                    if (jsonObject.get("soundStatus") != null) {
                        String soundStatus = jsonObject.get("soundStatus").getAsString();
                    }
                    LineAudioManager.getInstance().setIsSocketMic(voiceStatus);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen() {
        // A successful open resets the retry budget and cancels a pending failure banner before
        // posting the open message.
        mReconnCount = mDefaultReconnCount;

        if (mHandler.hasMessages(WHAT_SOCKET_FAILURE)) {
            mHandler.removeMessages(WHAT_SOCKET_FAILURE);
        }

        mHandler.sendEmptyMessage(WHAT_SOCKET_OPEN);
    }

    @Override
    public void onAudioOpen() {
        // Recording starts only when the microphone is marked open, so a reconnect resumes sending
        // voice only if it was on.
        if (!isCloseMic) {
            LineAudioManager.getInstance().startAudio();
        }

        mAudioReconnCount = mDefaultReconnCount;

        if (mHandler.hasMessages(WHAT_SOCKET_FAILURE)) {
            mHandler.removeMessages(WHAT_SOCKET_FAILURE);
        }
        mHandler.sendEmptyMessage(WHAT_SOCKET_OPEN);
    }

    @Override
    public void onClosed(int code, String reason) {
       socketFailure();
    }

    @Override
    public void onAudioClosed(int code, String reason) {
        socketAudioFailure();
    }

    @Override
    public void onFailure(Throwable t, Response response) {
        socketFailure();
    }

    @Override
    public void onAudioFailure(Throwable t, Response response) {
        socketAudioFailure();
    }

    private void socketFailure() {
        // Sets bit 1 of mDisconnType once; the check keeps repeated failures from adding 1 again
        // and overflowing into the audio bit.
        if ((mDisconnType & 0x01) != 0x01) {
            mDisconnType += 1;
        }

        // A retry happens only while the network is not reported lost and budget remains; the
        // banner is then delayed by mSocketFailureDelay, and onOpen cancels it if the connection
        // returns. Otherwise the banner shows at once on the UI thread.
        if (mLastNetStatus != 0 && mReconnCount > 0) {
            -- mReconnCount;

            com.melnotra.melnotra_zh.http.SocketManager.getInstance().connSocket(2);

            if(mHandler.hasMessages(WHAT_SOCKET_FAILURE)) {
                mHandler.removeMessages(WHAT_SOCKET_FAILURE);
            }
            mHandler.sendEmptyMessageDelayed(WHAT_SOCKET_FAILURE, mSocketFailureDelay);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mTxtNetworkError != null) {
                        mViewNetworkError.setVisibility(View.VISIBLE);
                        LanguageUtil.setText(LineRoomActivity.this, mTxtNetworkError, "notNetwork");
                    }
                }
            });
        }
    }

    private void socketAudioFailure() {
        // Recording stops as soon as the audio link drops; onAudioOpen restarts it if the
        // microphone is still open.
        LineAudioManager.getInstance().stopAudio();

        // Same pattern as socketFailure using bit 2, so a value of 3 means both links have failed.
        if ((mDisconnType & 0x02) != 0x02) {
            mDisconnType += 2;
        }

        if (mLastNetStatus != 0 && mAudioReconnCount > 0) {
            -- mAudioReconnCount;

            if (!TextUtils.isEmpty(isRoomVoice) && "1".equals(isRoomVoice)) {
                AudioSocketManager.getInstance().connSocket(3, isCloseSpeaker);
            }

            if(mHandler.hasMessages(WHAT_SOCKET_FAILURE)) {
                mHandler.removeMessages(WHAT_SOCKET_FAILURE);
            }
            mHandler.sendEmptyMessageDelayed(WHAT_SOCKET_FAILURE, mSocketFailureDelay);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mTxtNetworkError != null) {
                        mViewNetworkError.setVisibility(View.VISIBLE);
                        LanguageUtil.setText(LineRoomActivity.this, mTxtNetworkError, "notNetwork");
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_network_error:    // 网络错误的提示
                // Tapping the banner reconnects only the links whose bits are set, resets their
                // budgets and hides the banner right away.
                if ((mDisconnType & 0x01) == 0x01) {
                    mReconnCount = mDefaultReconnCount;

                    com.melnotra.melnotra_zh.http.SocketManager.getInstance().connSocket(2);
                }

                if ((mDisconnType & 0x02) == 0x02) {
                    mAudioReconnCount = mDefaultReconnCount;

                    if (!TextUtils.isEmpty(isRoomVoice) && "1".equals(isRoomVoice)) {
                        AudioSocketManager.getInstance().connSocket(3, isCloseSpeaker);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mTxtNetworkError != null) {
                            mViewNetworkError.setVisibility(View.GONE);
                            LanguageUtil.setText(LineRoomActivity.this, mTxtNetworkError, "notNetwork");
                        }
                    }
                });
                break;

            case R.id.line_room_img_chat:
                isShowMessage = !isShowMessage;
                if (isShowMessage) {
                    mImgChat.setImageDrawable(getResources().getDrawable(R.mipmap.ic_barrage_open));
                    showChatLayout();
                }else{
                    mImgChat.setImageDrawable(getResources().getDrawable(R.mipmap.ic_barrage_close));
                    hideChatLayout();
                }
                break;

            case R.id.line_room_img_exit:
                showExitDialog();
                break;

            case R.id.line_room_img_mode:
                initModeDialog();
                break;

            case R.id.line_room_img_owner_head:
                try {
                    IntentUtil.startUserInfoActivity(this, Integer.valueOf(SocketManager.getInstance().getRoomInfoModel().getUserId()));
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.line_room_img_sound:
                // Server sound calls are made only in voice rooms; elsewhere just the icon and the
                // local flag change, and the flag gates playback in OnAudioNotify.
                if (!isCloseSpeaker) {      // 当前为开启状态，点击则关闭
                    LogUtil.e("关闭喇叭");
                    isCloseSpeaker = true;
                    mImgSound.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_line_sound_close));
                    if (!TextUtils.isEmpty(isRoomVoice) && "1".equals(isRoomVoice)) {
                        AudioSocketManager.getInstance().closeSound();
                    }
                }else{
                    LogUtil.e("打开喇叭");
                    isCloseSpeaker = false;
                    mImgSound.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_line_sound));
                    if (!TextUtils.isEmpty(isRoomVoice) && "1".equals(isRoomVoice)) {
                        AudioSocketManager.getInstance().openSound();
                    }
                }
                break;

            case R.id.line_room_img_start:
                rocketAnimation();
                break;

            case R.id.line_room_img_user_invite:
                initRightHallUserDialog();
                break;

            case R.id.line_room_img_voice:
                // Closing the mic stops local capture first; opening it goes through the
                // permission check, and openMic then asks the server.
                if (!isCloseMic) {          // 当前为开启状态，点击则关闭
                    LogUtil.e("关闭麦克风");
                    isCloseMic = true;
                    mImgVoice.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_line_voice_close));
                    LineAudioManager.getInstance().stopAudio();
                    if (!TextUtils.isEmpty(isRoomVoice) && "1".equals(isRoomVoice)) {
                        AudioSocketManager.getInstance().closeVoice();
                    }
                }else{
                    if (checkRecordPermission()) {
                        LogUtil.e("已有权限");
                        openMic();
                    }else{
                        initRecordPermission();
                    }
                }
                break;

            case R.id.line_room_layout_user_count:
                initRightRoomUserDialog();
                break;

            case R.id.btn_message_switch:
                // Swapping adapters shows the other chat's full history; new messages scroll only
                // the list on screen.
                if (isRoomOrWorld == 0) {
                    isRoomOrWorld = 1;
                    mRecyclerMessage.setAdapter(mWorldMessageAdapter);
                    mBtnMessageSwitch.setText("当前：大厅");
                }else if (isRoomOrWorld == 1) {
                    isRoomOrWorld = 0;
                    mRecyclerMessage.setAdapter(mMessageAdapter);
                    mBtnMessageSwitch.setText("当前：房间");
                }

                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (!isSafeTouch) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                LogUtil.e("onTouch 按下Y:" + event.getY());
                LogUtil.e("onTouch top:" + v.getTop());

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                LogUtil.e("onTouch 松开Y:" + event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                float moveY = event.getY() - downY;
                int top = (int) (v.getTop() + moveY);

                if (top < 0) {
                    top = 0;
                } else if (top > mProgressSpeed.getHeight()) {
                    top = mProgressSpeed.getHeight();
                }

                int bottom = top + v.getHeight();

                int offset = bottom - top;
                LogUtil.e("onTouch  t:" + top + ", b:" + bottom + ", offset:" + offset);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayoutMaxSpeed.getLayoutParams();
                lp.setMargins(0, top, 0, 0);
                mLayoutMaxSpeed.setLayoutParams(lp);

                int moveProgress = 100 - (int)(top * 100) / mProgressSpeed.getHeight();
                mTxtMaxSpeed.setText("" + moveProgress);
                mSafeMax = moveProgress;

                // A cap below the requested speed is written at once, and the captain also lowers
                // lastSpeed and pushes it through mPlayView.onPointArrChange; raising the cap
                // again rewrites lastSpeed when the bar shows a different value.
                if (moveProgress >= 0 && moveProgress < lastSpeed) {
                    BleManager.getInstance(this).writeSpeed(moveProgress);
                    if (MyApplication.getApplication().getmUserModel() != null && captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId())) {
                        this.lastSpeed = moveProgress;
                        mPlayView.onPointArrChange(moveProgress, null);
                    }
                } else if (moveProgress >= lastSpeed && lastSpeed != mProgressSpeed.getProgress()) {
                    BleManager.getInstance(this).writeSpeed(lastSpeed);
                }
                break;
        }
        return true;
    }

    /**
     * Horizontal form of the speed safe-max handle: the right margin is measured from the bar's
     * right edge to the handle's center, clamped to the bar width, and gives the cap. E.g. width
     * 400 and margin 100 give 100 - 25 = 75; the write and restore rules match onTouch.
     */
    private View.OnTouchListener safeOnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (!isSafeTouch) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    LogUtil.e("onTouch 按下X:" + event.getX());
                    break;

                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getX() - downX;

                    int right = (int) (progress_speed.getRight() + layout_speed_max.getWidth()/2 - (layout_speed_max.getRight() + moveX));
                    LogUtil.e("getRight():" + layout_speed_max.getRight() + ", width:" + progress_speed.getRight() + ", " + layout_speed_max.getWidth());

                    if (right < 0) {
                        right = 0;
                    } else if (right > progress_speed.getWidth()) {
                        right = progress_speed.getWidth();
                    }

                    LogUtil.e("safe right:" + right);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout_speed_max.getLayoutParams();
                    lp.setMargins(0, 0, right, 0);
                    layout_speed_max.setLayoutParams(lp);

                    int moveProgress = (int)(100 - ((right*100.0) / progress_speed.getWidth()));
                    mSafeMax = moveProgress;
                    txt_speed_max.setText("" + moveProgress);

                    if (moveProgress >= 0 && moveProgress < lastSpeed) {
                        BleManager.getInstance(LineRoomActivity.this).writeSpeed(moveProgress);
                        if (MyApplication.getApplication().getmUserModel() != null && captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId())) {
                            lastSpeed = moveProgress;
                            mPlayView.onPointArrChange(moveProgress, null);
                        }
                    } else if (moveProgress >= lastSpeed && lastSpeed != mProgressSpeed.getProgress()) {
                        BleManager.getInstance(LineRoomActivity.this).writeSpeed(lastSpeed);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Vibration form of the vertical safe-max handle, using mProgressVibrate, mSafeVibrateMax and
     * lastVibrate in the same arithmetic and write rules as onTouch.
     */
    private View.OnTouchListener vibrateSafeTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (!isSafeTouch) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downVibrateY = event.getY();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    LogUtil.e("onTouch 松开Y:" + event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    float moveY = event.getY() - downVibrateY;

                    int top = (int) (v.getTop() + moveY);
                    if (top < 0) {
                        top = 0;
                    } else if (top > mProgressVibrate.getHeight()) {
                        top = mProgressVibrate.getHeight();
                    }

                    int bottom = top + v.getHeight();

                    int offset = bottom - top;
                    LogUtil.e("onTouch  t:" + top + ", b:" + bottom + ", offset:" + offset);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayoutMaxVibrate.getLayoutParams();
                    lp.setMargins(0, top, 0, 0);
                    mLayoutMaxVibrate.setLayoutParams(lp);

                    int moveProgress = 100 - (int)(top * 100) / mProgressVibrate.getHeight();
                    mTxtMaxVibrate.setText("" + moveProgress);
                    mSafeVibrateMax = moveProgress;

                    if (moveProgress >= 0 && moveProgress < lastVibrate) {
                        BleManager.getInstance(LineRoomActivity.this).writeVibrate(moveProgress);
                        if (MyApplication.getApplication().getmUserModel() != null && captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId())) {
                            lastVibrate = moveProgress;
                            mPlayViewVibrate.onPointArrChange(moveProgress, null);
                        }
                    } else if (moveProgress >= lastVibrate && lastVibrate != mProgressVibrate.getProgress()){
                        BleManager.getInstance(LineRoomActivity.this).writeVibrate(lastVibrate);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * End and start positions are percentages 0..100 of the position bar, kept at least
     * start_stop_position_diff apart by the two handles.
     */
    private int mPositionEnd = 100;
    private int start_stop_position_diff = Constans.start_stop_position_diff;
    /**
     * End-position handle: the right margin gives end = 100 - margin*100/width. If that comes
     * within the gap of the start, end is pushed to start plus the gap (at most 100) and the
     * margin is recomputed, so the handle stops rather than crossing.
     */
    private View.OnTouchListener endOnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // bringToFront keeps the dragged handle on top when the two overlap.
                    v.bringToFront();
                    endDownX = event.getX();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getX() - endDownX;
                    int right = progress_position.getRight() + layout_position_max.getWidth() / 2;
                    LogUtil.e("getRight:" + layout_position_max.getRight());
                    int tmpRight = (int) (right - (layout_position_max.getRight() + moveX));
                    LogUtil.e("onTouch moveX:" + moveX + ", right():" + tmpRight);

                    if (tmpRight < 0) {
                        tmpRight = 0;
                    } else if (tmpRight > progress_position.getWidth()) {
                        tmpRight = progress_position.getWidth();
                    }

                    int end = (int)(100 - (tmpRight*100.0 / progress_position.getWidth()));
                    if (end <= mPositionStart + start_stop_position_diff) {
                        end = mPositionStart + start_stop_position_diff;
                        if (end > 100) {
                            end = 100;
                        }
                        // E.g. width 400 and end 80 give a margin of 400 - 4*80 = 80 pixels.
                        tmpRight =(int) (progress_position.getWidth() - progress_position.getWidth()/100.0 * end);
                    }

                    if (end > 100)
                        end = 100;
                    else if (end < 0)
                        end = 0;

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout_position_max.getLayoutParams();
                    lp.setMargins(0, 0, tmpRight, 0);
                    layout_position_max.setLayoutParams(lp);

                    mPositionEnd = end;
                    LogUtil.e("结束位置："+mPositionEnd + ", right:" + tmpRight);
                    txt_position_max.setText("" + end);

                    // Each move writes the new end position to the device, so dragging sends a
                    // stream of writes.
                    BleManager.getInstance(LineRoomActivity.this).writeStopPosition(mPositionEnd);
                    break;
            }
            return true;
        }
    };

    private int mPositionStart = 0;
    /**
     * Start-position handle, the mirror of endOnTouch: the left margin gives start =
     * left*100/width, held at least the gap below the end position and not below 0, and each move
     * is written to the device.
     */
    private View.OnTouchListener startOnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.bringToFront();
                    startDownX = event.getX();
                    LogUtil.e("onTouch 按下X:" + event.getX());
                    LogUtil.e("onTouch left:" + v.getLeft());
                    break;

                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getX() - startDownX;
                    int left = progress_position.getWidth();
                    int tmpLeft = (int) (layout_position_min.getLeft() + moveX);

                    LogUtil.e("onTouch moveX:" + moveX + ", left():" + tmpLeft);

                    if (tmpLeft < 0) {
                        tmpLeft = 0;
                    } else if (tmpLeft > left) {
                        tmpLeft = left;
                    }

                    int start = (int) (tmpLeft * 100.0 / left);
                    if (start >= mPositionEnd - start_stop_position_diff) {
                        start = mPositionEnd - start_stop_position_diff;
                        if (start < 0) {
                            start = 0;
                        }

                        // E.g. width 400 and start 30 give a left margin of 120 pixels.
                        tmpLeft =(int) (left/100.0 * start);
                    }

                    if (start > 100)
                        start = 100;
                    else if (start < 0)
                        start = 0;

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout_position_min.getLayoutParams();
                    lp.setMargins(tmpLeft, 0, 0, 0);
                    layout_position_min.setLayoutParams(lp);

                    mPositionStart = start;
                    LogUtil.e("开始位置："+mPositionStart + ", left:" + tmpLeft);
                    txt_position_min.setText("" + start);

                    BleManager.getInstance(LineRoomActivity.this).writeStartPosition(mPositionStart);
                    break;
            }
            return true;
        }
    };


    /**
     * Moves the end handle from a value instead of a drag: width 400 and end 75 give a right
     * margin of 400 - 4*75 = 100. Set by value, it skips the gap check the drag applies.
     */
    private void refreshEndBitUI(int end) {
        mPositionEnd = end;
        txt_position_max.setText(""+mPositionEnd);
        double width = progress_position.getWidth();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout_position_max.getLayoutParams();
        lp.setMargins(0, 0, (int) (width - width/100 * mPositionEnd), 0);
        layout_position_max.setLayoutParams(lp);
    }

    /**
     * Start counterpart: width 400 and start 25 give a left margin of 100.
     */
    private void refreshStartBitUI(int start) {
        mPositionStart = start;
        txt_position_min.setText(""+mPositionStart);

        int left = (int) (progress_position.getWidth()/100.0 * start);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout_position_min.getLayoutParams();
        lp.setMargins(left, 0, 0, 0);
        layout_position_min.setLayoutParams(lp);
    }

    /**
     * Smoothness level to seek value is level*100, matching the snap rule in setListener; the
     * thumb animates there over 300 ms.
     */
    private void refreshSmoothUI(int progress) {
        txt_smooth.setText(""+progress);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(seek_smooth.getProgress(), progress*100);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(300);
        valueAnimator.setRepeatCount(0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                LogUtil.e("refreshSmoothUI:" + currentValue);
                seek_smooth.setProgress(currentValue);
            }
        });
        valueAnimator.start();
    }

    private void refreshPositionUI(int position) {
        mPosition = position;
        txt_position.setText(""+mPosition);
        progress_position.setProgress(mPosition);
     }

    /** 打开动画 */
    private void showChatLayout() {
        // Height animations run from the current height, so toggling mid-animation starts from
        // wherever the list has got to; requestLayout on each frame applies the new height.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(mRecyclerMessage.getHeight(), mRecyclerMessageHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                mRecyclerMessage.getLayoutParams().height = currentValue;
                mRecyclerMessage.requestLayout();
            }
        });
        valueAnimator.setDuration(animationDuration);
        valueAnimator.start();
    }

    /** 关闭动画 */
    private void hideChatLayout() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(mRecyclerMessage.getHeight(), 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                mRecyclerMessage.getLayoutParams().height = currentValue;
                mRecyclerMessage.requestLayout();
            }
        });
        valueAnimator.setDuration(animationDuration);
        valueAnimator.start();
    }

    @Override
    public void onLineChange(int lastSpeed, JsonObject object) {
        int tmpSpeed = lastSpeed;
        if (tmpSpeed > 100) {
            tmpSpeed = 100;
        }else if (tmpSpeed < 0) {
            tmpSpeed = 0;
        }

        if (tmpSpeed > mSafeMax) {
            tmpSpeed = mSafeMax;
        }

        if (tmpSpeed != mProgressSpeed.getProgress() || tmpSpeed == 0) {
            LineRoomActivity.this.lastSpeed = tmpSpeed;
            // Devices reporting run mode 1 get run-auto first, and 25 ms later the speed is read
            // from the field at that moment, so a newer value in between wins.
            if (BleManager.getInstance(LineRoomActivity.this).getmConnBleDevice()!=null && BleManager.getInstance(LineRoomActivity.this).getmConnBleDevice().getRunMode()==1) {
                BleManager.getInstance(LineRoomActivity.this).writeRunAuto();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleManager.getInstance(LineRoomActivity.this).writeSpeed(LineRoomActivity.this.lastSpeed);
                    }
                }, 25);

            } else {
                BleManager.getInstance(LineRoomActivity.this).writeSpeed(tmpSpeed);
            }

            SocketManager.getInstance().setSpeed(tmpSpeed, object);
        }
        SoftKeyboardUtil.hideSoftKeyboard(LineRoomActivity.this, mPlayView);
        if (mEditMessage.hasFocus())
            mEditMessage.clearFocus();
    }

    @Override
    public void onAudioSpeedChange(double speed, int allBuffer) {

    }

    @Override
    public void onCodeNull() {

    }

    private boolean checkRecordPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void showTopNotificationDialog() {
        mTopNotificationDialog = new TopNotificationDialog(this, "mic", "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    /**
     * An explanatory banner shows while the system prompt is open and is dismissed whatever the
     * answer; only a grant initialises recording and opens the mic.
     */
    private void initRecordPermission() {
        showTopNotificationDialog();

        Disposable disposable = new RxPermissions(this).requestEachCombined(Manifest.permission.RECORD_AUDIO).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) throws Exception {
                if (permission.granted) {
                    LogUtil.e("获得权限");
                    LineAudioManager.getInstance().initRecord();
                    openMic();
                } else if (permission.shouldShowRequestPermissionRationale) {// 用户拒绝了该权限，没有选中『不再询问』
                    LogUtil.e("获取权限失败，但是用户没有勾选”不再询问“，在这里应该弹出对话框向用户解释为何需要该权限");
                } else {// 用户拒绝了该权限，并且选中『不再询问』
                    ToastUtil.showShortToast(LineRoomActivity.this, LanguageUtil.getLanguageByKey(LineRoomActivity.this, "microPermission"));
                    LogUtil.e("权限申请失败，用户勾选了“不再询问”，在这里应该引导用户去设置页面打开权限");
                }
                if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                    mTopNotificationDialog.dismiss();
                }
            }
        });

        // The subscription is kept in the inherited composite so it is disposed with the activity,
        // but only while that composite exists and is not disposed.
        if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.add(disposable);
        }
    }

    private void openMic() {
        LogUtil.e("打开麦克风");
        // Outside voice rooms the mic cannot open; in a voice room the local state changes only if
        // the server accepted openVoice.
        if (TextUtils.isEmpty(isRoomVoice) || !"1".equals(isRoomVoice)) {
            return;
        }
        if (AudioSocketManager.getInstance().openVoice()) {
            isCloseMic = false;
            mImgVoice.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_line_voice));
            LineAudioManager.getInstance().startAudio();
        }
    }

    @Override
    public void onChangeListener(int status) {
        // 2：WIFI，1：移动网络，0：没网络
        if (status == 2) {
            LogUtil.e("SocketManager 网络状态：WIFI");
            // A reconnect runs only on a switch between Wi-Fi and mobile, or back from no network,
            // after an earlier report; the first report just records the state.
            if (mLastNetStatus != -1 && mLastNetStatus != 2) {
                SocketManager.getInstance().connSocket(2);
                if (!TextUtils.isEmpty(isRoomVoice) && "1".equals(isRoomVoice)) {
                    AudioSocketManager.getInstance().connSocket(3, isCloseSpeaker);
                }
            }
            mLastNetStatus = 2;
        } else if (status == 1) {
            LogUtil.e("SocketManager 网络状态：移动网络");
            if (mLastNetStatus != -1 && mLastNetStatus != 1) {
                SocketManager.getInstance().connSocket(2);
                if (!TextUtils.isEmpty(isRoomVoice) && "1".equals(isRoomVoice)) {
                    AudioSocketManager.getInstance().connSocket(3, isCloseSpeaker);
                }
            }
            mLastNetStatus = 1;
        } else if (status == 0) {
            LogUtil.e("SocketManager 网络状态：没网络");
            mLastNetStatus = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Keeps http and https links inside the web view and hands any other scheme to the system;
     * when no app can open it, the exception is caught and the link is consumed.
     */
    class GameWebViewClient extends WebViewClient {
        // http/https链接在当前WebView加载，其他scheme交给系统处理
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("shouldOverrideUrlLoading url:" + url);

            try {
                if(!url.startsWith("http:") && !url.startsWith("https:") ) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                else {
                    view.loadUrl(url);
                }
            } catch (Exception e) {//防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                return true;//没有安装该app时，返回true,表示拦截自定义链接，但不跳转
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            LogUtil.e("mWebView.getContentHeight()" + mWebView.getContentHeight());
            LogUtil.e(" * mWebView.getScale():"+ mWebView.getScale());
            LogUtil.e( "mWebView.getHeight():"+mWebView.getHeight());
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
        IntentFilter receiver = new IntentFilter();
        receiver.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        registerReceiver(mReceiver, receiver);
    }

    /**
     * 蓝牙消息接收接口
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Device data arrives as this broadcast with a type and two string extras: the first
            // selects the field, the second holds its hex value. AA goes to one parser and CA or
            // CC to the other.
            if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(intent.getAction())) {
                String bleType = intent.getStringExtra("bleType");
                final String data0 = intent.getStringExtra("bleData0");
                final String data1 = intent.getStringExtra("bleData1");
                LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:"+data0+ ", data1:" + data1);

                if ("AA".equals(bleType)) {
                    initBleAAData(data0, data1);
                }else if ("CA".equals(bleType) || "CC".equals(bleType)) {
                    initBleCCData(bleType, data0, data1);
                }
            }
        }
    };

    /** 接收暂时无震动蓝牙数据控制 */
    private void initBleAAData(String dataType, final String hexData) {
        // Parses a hex value per field; e.g. "3C" gives 60. Only the captain forwards speed to the
        // room, and the display update runs on the UI thread.
        switch (dataType) {
            case "03":      // 速度
                try{
                    int speed = Integer.valueOf(hexData, 16);
                    if (speed != mProgressSpeed.getProgress() || speed == 0) {
                        if (MyApplication.getApplication().getmUserModel() != null && captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId())) {
                            lastSpeed = speed;
                            SocketManager.getInstance().setSpeed(speed, null);
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // 继续刷新速度显示
            case "04":
                try{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int speed = Integer.valueOf(hexData, 16);
                            if (speed != mProgressSpeed.getProgress() || speed == 0) {
                                mProgressSpeed.setProgress(speed);
                                mTxtSpeed.setText(""+speed);
                                setFloatSpeed(speed);
                            }
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "05":      // 模式
                if (mFloatBase != null) {
                    int mode = Integer.valueOf(hexData, 16);
                    mFloatBase.refreshFloatModeUI(mode);
                }
                break;
            case "06":     // 震动模式
                // Vibration mode is shown on the overlay only when a product is known and its
                // climax value is not 1.
                if (MyApplication.getApplication().getmProductModel()!=null && MyApplication.getApplication().getmProductModel().getClimax() != 1 && mFloatBase != null) {
                    int vibrate = Integer.valueOf(hexData, 16);
                    mFloatBase.refreshFloatVibrateModeUI(vibrate);
                }
                break;
        }
    }

    /** 接收有震动蓝牙数据控制 */
    private void initBleCCData(String bleType, String dataType, final String hexData) {
        try{

            // Field codes map to 0..3; an unknown code stays -1 and matches no case, so it is
            // ignored.
            int msgType=-1;
            switch (dataType){
                case "03":
                    msgType=0;
                    break;
                case "04":
                    msgType=1;
                    break;
                case "05":
                    msgType=2;
                    break;
                case "06":
                    msgType=3;
                    break;

            }

            switch (msgType){
                case 0:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int speed = Integer.valueOf(hexData, 16);
                            if (speed != mProgressSpeed.getProgress() || speed == 0) {
                                mProgressSpeed.setProgress(speed);
                                mTxtSpeed.setText(""+speed);
                                setFloatSpeed(speed);

                                // Only "CA" data from the captain's device is sent on to the room;
                                // "CC" data only updates the display.
                                if (MyApplication.getApplication().getmUserModel() != null && captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId())) {
                                    if ("CA".equals(bleType)) {
                                        lastSpeed = speed;
                                        SocketManager.getInstance().setSpeed(speed, null);
                                    }
                                }
                            }
                        }
                    });
                    break;
                case 1:
                    if (mFloatBase != null) {
                        int mode = Integer.valueOf(hexData, 16);
                        mFloatBase.refreshFloatModeUI(mode);
                    }
                    break;
                case 2:
                    int vibrate = Integer.valueOf(hexData, 16);
                    if (vibrate != mProgressVibrate.getProgress() || vibrate == 0) {
                        mProgressVibrate.setProgress(vibrate);
                        mTxtVibrate.setText(""+vibrate);
                        setFloatVibrate(vibrate);

                        if (MyApplication.getApplication().getmUserModel() != null && captainId.equals(""+MyApplication.getApplication().getmUserModel().getUserId())) {
                            if ("CA".equals(bleType)) {
                                lastVibrate = vibrate;
                                SocketManager.getInstance().setVibrate(vibrate, null);
                            }
                        }
                    }
                    break;
                case 3:
                    if (mFloatBase != null ) {
                        int vibrateMode = Integer.valueOf(hexData, 16);
                        mFloatBase.refreshFloatVibrateModeUI(vibrateMode);
                    }
                    break;
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据产品类型改变UI
     */
    private void initProductData() {
        // Configures the boards and panels from the current product; with no product nothing
        // changes and the layout defaults stay.
        ProductModel model = MyApplication.getApplication().getmProductModel();
        if (model != null) {
            if (mPlayView != null) {
                mPlayView.setmScreenSpeed(model.getSlide());
            }
            if (mPlayViewVibrate != null) {
                mPlayViewVibrate.setmScreenSpeed(model.getSlide());
            }
            // CC_SMV shows the vibration panel, board and divider next to speed; every other type
            // shows speed only. Both branches rebind the speed bar and text and hide the panels
            // whose ids start with sms.
            if ("CC_SMV".equals(model.getType())) {
                this.mProgressSpeed = (ProgressBar) findViewById(R.id.line_room_progress_speed);
                this.mPlayView.setProgressBar(mProgressSpeed);
                this.mTxtSpeed = (TextView) findViewById(R.id.line_room_txt_speed);

                mLayoutSMSInfo.setVisibility(View.GONE);
                layout_sms_touch_position.setVisibility(View.GONE);

                mLayoutSpeedInfo.setVisibility(View.VISIBLE);
                mLayoutVibrateInfo.setVisibility(View.VISIBLE);
                mPlayViewVibrate.setVisibility(View.VISIBLE);
                mViewLine.setVisibility(View.VISIBLE);
            } else {
                mProgressSpeed = (ProgressBar) findViewById(R.id.line_room_progress_speed);
                mPlayView.setProgressBar(mProgressSpeed);
                mTxtSpeed = (TextView)findViewById(R.id.line_room_txt_speed);

                mLayoutSMSInfo.setVisibility(View.GONE);
                layout_sms_touch_position.setVisibility(View.GONE);

                mLayoutSpeedInfo.setVisibility(View.VISIBLE);
                mLayoutVibrateInfo.setVisibility(View.GONE);
                mPlayViewVibrate.setVisibility(View.GONE);
                mViewLine.setVisibility(View.GONE);
            }
        }
    }
}
