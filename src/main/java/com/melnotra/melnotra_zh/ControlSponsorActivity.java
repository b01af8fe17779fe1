/*
 * Runs the sponsor side of a remote-play session. It opens the shared socket, and once the socket
 * hands back a game token it sends an invitation to the chosen user through the HTTP API. When the
 * other client connects, it swaps the waiting layout for a control fragment. Socket notifications
 * arrive in OnNotify, which forwards them to the current fragment and turns speed, mode,
 * vibration, climax and stroke commands into BleManager writes. A local SQLite database supplies
 * the invited user's profile and records the sent message and its reject state, and broadcasts
 * keep other screens in step. The session ends on a 60-second no-answer timeout, the refuse
 * button, a matching rejection broadcast, an offline notice, or a socket close or failure.
 */
package com.melnotra.melnotra_zh;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.google.gson.Gson;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.db.DBMessageUtil;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.fragment.PlaySMFragment;
import com.melnotra.melnotra_zh.fragment.PlaySMSFragment;
import com.melnotra.melnotra_zh.fragment.PlaySMSUIFragment;
import com.melnotra.melnotra_zh.fragment.PlaySMUIFragment;
import com.melnotra.melnotra_zh.fragment.SocketPlayFragment;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.MessageModel;
import com.melnotra.melnotra_zh.model.MsgSendModel;
import com.melnotra.melnotra_zh.model.SocketProductModel;
import com.melnotra.melnotra_zh.model.SocketSpeedModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.CheckUtil;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Response;

/**
 * 邀请时的控制页面
 */
public class ControlSponsorActivity extends BaseActivity implements View.OnClickListener
        , SocketManager.OnSocketNotifyListener, BleManager.OnConnectStateListener {

    /**
     * Tears down what init set up: the database handles are closed, the BLE device gets a shutdown
     * write, and this activity stops being the socket listener so later notifications do not reach
     * a destroyed screen. Removing all handler callbacks and messages cancels both the pending
     * no-answer timeout and any delayed finish posted by the refuse button or a failed send.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        closeDB();

        BleManager.getInstance(this).writeShutdown();
        SocketManager.getInstance().setOnSocketNotifyListener(null);

        unRegisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Intent key for the invited user's id. init reads it back with a default of 0, and the id
     * must match a row in the message-user table or the activity finishes at once.
     */
    private static String EXTRA_USER_ID = "extra_user_id";

    private TextView txt_log;

    /**
     * Launch helper for callers. The userId is the only extra passed, and it decides which locally
     * stored profile is used for the invitation.
     */
    public static void startActivity(Context mContext, int userId) {
        Intent intent = new Intent(mContext, ControlSponsorActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        mContext.startActivity(intent);
    }

    private RetrofitRequest baseRequest;

    private ConstraintLayout layout;

    private LinearLayout layout_control;
    private ImageView iplay_layout_bg;
    private TextView title_txt_status;

    private FrameLayout layout_frame;
    private ImageView img_small;

    /**
     * Control fragment shown after the other side connects. It stays null while waiting, which is
     * why OnNotify checks it before forwarding data.
     */
    private SocketPlayFragment mFragment = null;

    private Gson mGson;

    /**
     * Both handles come from the same helper in init and are closed together with it in closeDB.
     */
    private SQLiteDatabase dbWrite;
    private SQLiteDatabase dbRead;
    private DatabaseHelper dbHepler;

    /**
     * Invitation message built in msgRemoteSend after a successful send. It stays null until then,
     * so the refuse button, the connect branch of OnNotify and the rejection broadcast all skip
     * their message work before that point.
     */
    private MessageModel.Message mMessage;
    private int mUserId;
    private UserModel mUserModel;

    private TextView title_txt_name;
    private CircleImageView img_logo;
    private LinearLayout layout_refuse;
    private ImageView img_refuse;
    private TextView txt_refuse;

    /**
     * Last speed applied to the device. It is seeded from the connected BLE device in init,
     * updated by setSpeed commands, and rewritten when a rhythm mode of 0 or less is chosen.
     */
    private int mSpeed = 0;

    /**
     * Upper limit for remote speed values. setSpeed clamps to it, so a requested 150 is written as
     * 100, and the local-UI fragments receive it as their maximum.
     */
    private int mSafeMax = 100;

    /**
     * Product sent by the connected client. It is saved in onSaveInstanceState so a recreated
     * activity can rebuild the control fragment without opening a new socket connection.
     */
    private SocketProductModel mSocketProductModel;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSocketProductModel != null) {
            outState.putSerializable("socketProductModel", mSocketProductModel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_sponsor);
        // Views are bound before init because init writes to txt_log and may build the fragment;
        // listeners are attached last.
        initView();
        init(savedInstanceState);
        setListener();
    }

    private void initView() {
        title_txt_name = (TextView) findViewById(R.id.title_txt_name);
        img_logo = (CircleImageView) findViewById(R.id.img_logo);
        layout_refuse = (LinearLayout) findViewById(R.id.layout_refuse);
        img_refuse = (ImageView) findViewById(R.id.img_refuse);
        txt_refuse = (TextView) findViewById(R.id.txt_refuse);
        layout = (ConstraintLayout) findViewById(R.id.layout);

        layout_control = (LinearLayout) findViewById(R.id.layout_control);
        iplay_layout_bg = (ImageView) findViewById(R.id.iplay_layout_bg);
        title_txt_status = (TextView) findViewById(R.id.title_txt_status);

        layout_frame = (FrameLayout) findViewById(R.id.layout_frame);
        img_small = (ImageView) findViewById(R.id.img_small);
        // The status label starts with the disconnected text and is hidden only by onConnected.
        LanguageUtil.setText(this, title_txt_status, "bluetoothDisconnected");

        Glide.with(this).load(R.mipmap.bg_iplay).into(iplay_layout_bg);

        txt_log = (TextView) findViewById(R.id.txt_log);
    }

    /**
     * Chooses between resuming and starting a session. With a saved product model, the socket
     * listener is reattached and the control fragment is rebuilt directly. With no saved state or
     * no saved product, a new socket connection is opened and the flow waits for OnNotify to
     * report a game token. Both early finish paths return before registerReceiver, which is why
     * unRegisterReceiver tolerates a receiver that was never registered.
     */
    private void init(Bundle bundle) {

        baseRequest = new RetrofitRequest();

        mGson = new Gson();

        dbHepler = new DatabaseHelper(this);
        dbWrite = dbHepler.getWritableDatabase();
        dbRead = dbHepler.getReadableDatabase();

        if (getIntent() == null) {
            LogUtil.e("getIntent():null");
            finish();
            return;
        }
        mUserId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        LogUtil.e("getIntent() mUserId:" + mUserId);
        mUserModel = selectDBUserForId(mUserId);
        if (mUserModel == null) {
            LogUtil.e("getIntent() mUserModel:null");
            finish();
            return;
        }

        // Read only when a BLE device is connected; otherwise mSpeed keeps its default of 0.
        if (BleManager.getInstance(this).getmConnBleDevice() != null) {
            mSpeed = BleManager.getInstance(this).getmConnBleDevice().getSpeed();
        }

        if (bundle != null) {
            SocketProductModel socketProductModel = (SocketProductModel) bundle.getSerializable("socketProductModel");
            mSocketProductModel = socketProductModel;
            if (socketProductModel != null) {
                // The listener is set again because onDestroy of the previous instance cleared it.
                SocketManager.getInstance().setOnSocketNotifyListener(this);
                initFragment(mSocketProductModel);

                txt_log.setText("已有连接。。。");

            } else {

                SocketManager.getInstance().setOnSocketNotifyListener(this);
                SocketManager.getInstance().connSocket(1);

                txt_log.setText("开始连接。。。");
            }

        } else {
            SocketManager.getInstance().setOnSocketNotifyListener(this);
            SocketManager.getInstance().connSocket(1);

            txt_log.setText("开始连接。。。");
        }

        registerReceiver();
    }

    private void setListener() {
        img_refuse.setOnClickListener(this);
        img_small.setOnClickListener(this);
    }

    /**
     * Hides the waiting layout, shows the control area and replaces whatever fragment is in
     * layout_frame. When the product model has a non-empty type, the fragment receives it as an
     * argument and its class is picked by comparing that type with new_device_type. When the model
     * is null or untyped, the local product from MyApplication picks between the two UI fragments,
     * which get mSafeMax instead. For example, a remote type of CC_SMS yields PlaySMSFragment, and
     * any other non-empty type yields PlaySMFragment.
     */
    private void initFragment(SocketProductModel socketProductModel) {

        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
        if (layout_control != null) {
            layout_control.setVisibility(View.VISIBLE);
        }
        // Stored here as well so onSaveInstanceState can persist the product that built the
        // current fragment.
        mSocketProductModel = socketProductModel;

        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        {

            if (socketProductModel != null && !TextUtils.isEmpty(socketProductModel.getType())) {
                if (socketProductModel.getType().equals(new_device_type)) {
                    mFragment = new PlaySMSFragment();
                } else {
                    mFragment = new PlaySMFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("ProductModel", socketProductModel);
                mFragment.setArguments(bundle);
            } else {
                if (MyApplication.getApplication().getmProductModel() != null && new_device_type
                        .equals(MyApplication.getApplication().getmProductModel().getType())) {
                    mFragment = new PlaySMSUIFragment(mSafeMax);
                } else {
                    mFragment = new PlaySMUIFragment(mSafeMax);
                }
            }
        }
        fragmentManager.replace(R.id.layout_frame, mFragment);
        fragmentManager.commit();
    }

    private void closeDB() {
        if (dbRead != null) {
            dbRead.close();
        }
        if (dbWrite != null) {
            dbWrite.close();
        }
        if (dbHepler != null) {
            dbHepler.close();
        }
    }

    /**
     * Acts only while SocketManager still holds a web socket, so repeated calls from the refuse
     * button, timeout, offline notice or rejection broadcast do nothing after the first. Both
     * close and closeSocket are called on that manager.
     */
    private void closeSocket() {
        if (SocketManager.getInstance().getWebSocket() != null) {
            LogUtil.e("WebSocket 发送：关闭");
            SocketManager.getInstance().close();
            SocketManager.getInstance().closeSocket();
        }
    }

    /**
     * When CheckUtil.checkOp reports 0 for op 24, the whole task is moved to the back and the
     * session keeps running. Otherwise the system overlay-permission screen for this package is
     * opened with REQUEST_SMALL, and any dialog shown through DialogUtil is dismissed.
     */
    private void checkFloatPermission() {
        if (CheckUtil.checkOp(this, 24) == 0) {
            moveTaskToBack(true);
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            this.startActivityForResult(intent, REQUEST_SMALL);

            DialogUtil.dismissDialog();
        }
    }

    /**
     * Request code for the overlay-permission screen started in checkFloatPermission.
     */
    private final int REQUEST_SMALL = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_refuse:
                // Disabled first so a second tap during the 1.5-second delay cannot repeat the
                // reject and revoke calls.
                img_refuse.setEnabled(false);

                // With an invitation already sent, the local row is marked with reject value 2 and
                // the server is asked to revoke it, since msgAction maps type 2 to revoke.
                if (mMessage != null) {
                    insertDBReject("" + mMessage.getMsgId(), "2");
                    msgAction(mMessage.getMsgId(), 2);
                }

                closeSocket();

                // The finish is delayed by 1500 ms; if the activity is destroyed first, onDestroy
                // removes this runnable.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1500);
                break;
            case R.id.img_small:

                checkFloatPermission();
                break;
            default:
                break;
        }
    }

    private static final int WHAT_NO_ANSWER = 1;

    /**
     * Main-thread handler for the no-answer timeout scheduled in msgRemoteSend. When the timeout
     * fires, the user is told the other side did not respond, the socket is closed and the
     * activity finishes. The message is removed in OnNotify once the client connects, and all
     * messages are cleared in onDestroy.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case WHAT_NO_ANSWER:
                    ToastUtil.showShortToast(ControlSponsorActivity.this, LanguageUtil.getLanguageByKey(ControlSponsorActivity.this, "otherNotReceive"));
                    closeSocket();
                    finish();
                    break;
            }
            return false;
        }
    });

    /**
     * 邀请及我的邀请
     */
    public void msgRemoteSend(String destSocketToken) {

        // The token and a millisecond timestamp are sent with the invited user id, the destination
        // socket token from the socket notify, and the remoteplay type. The request runs on the io
        // scheduler and results are delivered on the main thread, so the callbacks may touch
        // views.
        String token = (String) SharedPreferencesUtil.get(this, "token");

        String timestamp = String.valueOf(System.currentTimeMillis());
        baseRequest.getApi().msgSend(token, timestamp, mUserId, destSocketToken, 0, "remoteplay")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<MsgSendModel>(this, null, false) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // The 60-second no-answer timeout scheduled right after this is cancelled
                        // only when OnNotify sees the client connect.
                        txt_log.setText("通知已发送，正在对待对方响应");

                        // 1分钟内对方未连接则放弃
                        mHandler.sendEmptyMessageDelayed(WHAT_NO_ANSWER, 60 * 1000);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        txt_log.setText("网络异常，通知发送失败。请挂断重新发出");
                    }

                    @Override
                    protected void onSuccess(MsgSendModel messageModel) {
                        // A success flag of 1 builds the local copy of the invitation. Profile
                        // fields come from the stored user model, the rest from the server
                        // response, and the message is marked as sent, not revoked, with status 0.
                        // Any other flag disables the refuse button and finishes after 1.5
                        // seconds.
                        if (messageModel.getSuccess() == 1) {
                            final MessageModel model = new MessageModel();
                            mMessage = model.new Message();
                            mMessage.setGender(mUserModel.getGender());
                            mMessage.setHeadIcon(mUserModel.getHeadIcon());
                            mMessage.setKing(mUserModel.getKing());
                            mMessage.setGradeIcon(mUserModel.getGradeIcon());
                            mMessage.setName(mUserModel.getName());
                            mMessage.setConstellation(mUserModel.getConstellation());

                            mMessage.setAndroidSend(1);//默认1发送 0接收
                            mMessage.setContent(messageModel.getContent());
                            mMessage.setDate(messageModel.getDate());
                            mMessage.setMsgId(messageModel.getMsgId());
                            mMessage.setRevoke(0);
                            mMessage.setType(messageModel.getType());
                            mMessage.setUserId(messageModel.getUserId());
                            mMessage.setVoiceLength(messageModel.getVoiceLength());
                            mMessage.setStatus(0);

                            // Only a positive server id is written to the message table, but the
                            // last-message table is updated either way, so a zero id can still be
                            // recorded there.
                            if (messageModel.getMsgId() > 0) {
                                insertDBMessage(mMessage);
                            }
                            insertDBMessageLast(mMessage);

                            // This activity's own receiver also gets this broadcast but acts only
                            // on a rejectId extra, so nothing here is closed by it.
                            Intent intent = new Intent("com.melnotra.melnotra_zh.action.message.new");
                            intent.putExtra("newMessage", 1);
                            sendBroadcast(intent);
                        } else {
                            img_refuse.setEnabled(false);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 1500);
                        }
                    }
                });
    }

    /**
     * Maps type codes 1 to 5 to the server action names delete, revoke, revoked, rejectRP and
     * rejected; any other code returns without sending a request. In this activity only type 2 is
     * used, by the refuse button.
     */
    private void msgAction(int msgId, int type) {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        String action = "";
        if (type == 1) {
            // 删除
            action = "delete";
        } else if (type == 2) {
            // 撤销
            action = "revoke";
        } else if (type == 3) {
            // 被撤销
            action = "revoked";
        } else if (type == 4) {
            // 拒绝
            action = "rejectRP";
        } else if (type == 5) {
            // 被拒绝
            action = "rejected";
        } else {
            return;
        }
        baseRequest.getApi().msgAction(token, msgId, action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, null, false) {
                    @Override
                    protected void onSuccess(HttpModel model) {
                        model.getSuccess();
                    }
                });
    }

    /**
     * Reads the first row for the user id from the message-user table, or returns null when there
     * is none, which makes init finish the activity. gradeIcon is read only when that column
     * exists. Every other column is fetched with getColumnIndexOrThrow, so a missing one throws
     * instead of returning a partial user.
     */
    private UserModel selectDBUserForId(int userId) {
        UserModel user = null;
        Cursor cursor = dbRead.query(DatabaseHelper.TABLE_MESSAGE_USER,
                null,
                "userId = ?",
                new String[]{userId + ""},
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user = new UserModel();
                user.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                user.setKing(cursor.getInt(cursor.getColumnIndexOrThrow("king")));
                if (cursor.getColumnIndex("gradeIcon") != -1) {
                    user.setGradeIcon(cursor.getString(cursor.getColumnIndexOrThrow("gradeIcon")));
                }
                user.setHeadIcon(cursor.getString(cursor.getColumnIndexOrThrow("headIcon")));
                user.setGender(cursor.getInt(cursor.getColumnIndexOrThrow("gender")));
                user.setConstellation(cursor.getString(cursor.getColumnIndexOrThrow("constellation")));
            }
            cursor.close();
        }
        return user;
    }

    /**
     * Sets the reject column of the message row with the given id, then broadcasts the id under
     * msgId. The values used here are 2 when the sponsor hangs up and 3 when the client connects.
     * An id with no row updates nothing, but the broadcast is still sent.
     */
    private void insertDBReject(String msgId, String reject) {
        ContentValues values = new ContentValues();
        values.put("reject", reject);
        dbWrite.update(DatabaseHelper.TABLE_MESSAGE, values, "msgId = ?", new String[]{msgId});

        Intent intent = new Intent("com.melnotra.melnotra_zh.action.message.new");
        intent.putExtra("msgId", msgId);
        sendBroadcast(intent);
    }

    /**
     * Uses SQLite replace, so a row that conflicts with the new one is removed before insertion.
     * The row pairs the signed-in user's id from MyApplication with the newest message id.
     */
    private void insertDBMessageLast(MessageModel.Message message) {
        ContentValues values = new ContentValues();
        values.put("sendUserId", MyApplication.getApplication().getmUserModel().getUserId());
        values.put("msgLastId", message.getMsgId());
        dbWrite.replace(DatabaseHelper.TABLE_MESSAGE_LAST, null, values);
    }

    private void insertDBMessage(MessageModel.Message mMessage) {
        try {
            // deleteSession holds comma-wrapped user ids. If this message's user appears as
            // ",id,", that substring is removed, so a user id of 7 and a value of ",7," leaves an
            // empty string. Any exception while reading or rewriting the preference is only
            // printed, so the insert below still runs.
            String deleteSession = SharedPreferencesUtil.get(ControlSponsorActivity.this, "deleteSession").toString();
            if (!TextUtils.isEmpty(deleteSession) && deleteSession.contains("," + mMessage.getUserId() + ",")) {
                SharedPreferencesUtil.put(this, "deleteSession", deleteSession.replace("," + mMessage.getUserId() + ",", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        values.put("msgId", mMessage.getMsgId());
        values.put("userId", mMessage.getUserId());
        values.put("sendUserId", MyApplication.getApplication().getmUserModel().getUserId());
        values.put("type", mMessage.getType());
        values.put("voiceLength", mMessage.getVoiceLength());
        values.put("content", mMessage.getContent());
        values.put("localPath", mMessage.getLocalPath());
        values.put("date", mMessage.getDate());
        values.put("revoke", mMessage.getRevoke());
        values.put("androidSend", mMessage.getAndroidSend());
        // The row is stored as already read and, through replace, overwrites any earlier row that
        // conflicts with it.
        values.put("androidRead", 1);

        dbWrite.replace(DatabaseHelper.TABLE_MESSAGE, null, values);
    }

    /**
     * Product type compared in initFragment to choose PlaySMSFragment or PlaySMSUIFragment over
     * the other two fragment classes.
     */
    private String new_device_type = "CC_SMS";

    /**
     * Entry point for every socket message. The JSON is parsed as SocketSpeedModel and ignored
     * unless success is 1; a non-empty action is first passed to the control fragment when one is
     * attached. The branches below are exclusive and checked in order: a game token starts the
     * invitation, clientConnection 1 opens the control fragment, offline 1 ends the session, and
     * only otherwise is the action turned into a BLE write. Parse errors and write failures are
     * caught and printed.
     */
    @Override
    public void OnNotify(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            final SocketSpeedModel speedModel = mGson.fromJson(data, SocketSpeedModel.class);
            if (speedModel.getSuccess() == 1) {
                final String action = speedModel.getAction();
                if (!TextUtils.isEmpty(action)
                        && mFragment != null && mFragment.isAdded()) {
                    mFragment.onNotify(data);
                }

                // A game token is the destination token sent with the invitation, so the request
                // goes out as soon as the socket reports it.
                if (!TextUtils.isEmpty(speedModel.getGameToken())) {
                    txt_log.setText("连接成功，正在通知对方。。。");
                    msgRemoteSend(speedModel.getGameToken());
                } else if (speedModel.getClientConnection() == 1) {

                    // Reject value 3 records that the client joined. This is skipped when no
                    // invitation was built, for example after a failed send.
                    if (mMessage != null) {
                        insertDBReject("" + mMessage.getMsgId(), "3");

                        //连接成功后时刻更新remoteTime以及msgId
                        SocketManager.getInstance().setMsgId(mMessage.getMsgId());
                        SocketManager.getInstance().setRemote_time(System.currentTimeMillis());
                    }

                    SocketProductModel socketProductModel = speedModel.getProduct();
                    // Whether the client sent a typed product decides both which fragment
                    // initFragment builds and whether the youCanControl or otherCanControl toast
                    // is shown.
                    boolean b = socketProductModel != null && !TextUtils.isEmpty(socketProductModel.getType());
                    initFragment(speedModel.getProduct());

                    if (b) {
                        ToastUtil.showShortToast(ControlSponsorActivity.this, LanguageUtil.getLanguageByKey(ControlSponsorActivity.this, "youCanControl"));
                    } else {
                        ToastUtil.showShortToast(ControlSponsorActivity.this, LanguageUtil.getLanguageByKey(ControlSponsorActivity.this, "otherCanControl"));
                    }

                    // The client has connected, so the pending no-answer timeout is cancelled.
                    mHandler.removeMessages(WHAT_NO_ANSWER);

                } else if (speedModel.getOffline() == 1) {
                    closeSocket();
                    finish();
                    return;
                } else {

                    // setSpeed clamps only the upper end to mSafeMax before writing. The value is
                    // also kept in mSpeed for the rhythm-mode reset below.
                    if ("setSpeed".equals(action)) {
                        mSpeed = speedModel.getSpeed();
                        if (mSpeed > mSafeMax) {
                            mSpeed = mSafeMax;
                        }
                        BleManager.getInstance(this).writeSpeed(mSpeed);
                    } else if ("setMode".equals(action)) {

                        if ("modes".equals(speedModel.getType())) { // 节律模式
                            // Mode values are 1-based. A mode of 0 or less rewrites the stored
                            // speed. A mode within the local product's modes array sends that
                            // entry's command, so mode 2 uses index 1. A larger mode, or no
                            // product list, falls back to writeSpeedMode with the raw number; with
                            // three modes, mode 4 takes the fallback.
                            if (speedModel.getMode() <= 0) {
                                BleManager.getInstance(this).writeSpeed(mSpeed);
                            } else if (MyApplication.getApplication().getmProductModel() != null
                                    && MyApplication.getApplication().getmProductModel().getModes() != null
                                    && MyApplication.getApplication().getmProductModel().getModes().length >= speedModel.getMode()) { // 适配通用型号
                                BleManager.getInstance(this).writeData(MyApplication.getApplication().getmProductModel().getModes()[speedModel.getMode() - 1].getmCommand());
                            } else {
                                BleManager.getInstance(this).writeSpeedMode(speedModel.getMode());
                            }
                        } else if ("vibrations".equals(speedModel.getType())) { // 震动
                            // Vibration uses the same 1-based lookup into the product's vibrations
                            // array. Exactly 0 turns vibration off, and a mode beyond the array
                            // goes through writeVibrateMode.
                            if (speedModel.getMode() == 0) {
                                BleManager.getInstance(this).writeCloseVibrate();
                            } else if (MyApplication.getApplication().getmProductModel() != null
                                    && MyApplication.getApplication().getmProductModel().getVibrations() != null
                                    && MyApplication.getApplication().getmProductModel().getVibrations().length >= speedModel.getMode()) { // 适配通用型号
                                BleManager.getInstance(this).writeData(MyApplication.getApplication().getmProductModel().getVibrations()[speedModel.getMode() - 1].getmCommand());
                            } else {
                                BleManager.getInstance(this).writeVibrateMode(speedModel.getMode());
                            }
                        }
                    } else if ("setClimax".equals(action)) { // 高潮
                        // 1003 新码表
                        if ("1003".equals(MyApplication.getApplication().getDeviceCode())) {
                            // Every device code other than 1003, including none, gets
                            // writeOpenClimax01 instead.
                            BleManager.getInstance(this).writeOpenClimax();
                        } else {
                            BleManager.getInstance(this).writeOpenClimax01();
                        }
                    } else if ("setStroke".equals(action)) {

                        // The start and stop positions are written from a new thread with a 100 ms
                        // pause between them, so the sleep does not run on the caller's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    BleManager.getInstance(ControlSponsorActivity.this).writeStartPosition(speedModel.getStrokeMin());
                                    Thread.sleep(100);
                                    BleManager.getInstance(ControlSponsorActivity.this).writeStopPosition(speedModel.getStrokeMax());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                    } else if ("setSmooth".equals(action)) { // 平滑度
                        BleManager.getInstance(this).writeSmooth(speedModel.getSmooth());
                    } else if ("setStrokeType".equals(action)) {
                        // A strokeType of 1 selects manual running; any other value selects
                        // automatic.
                        if (speedModel.getStrokeType() == 1) { // 手动
                            BleManager.getInstance(this).writeRunManual();
                        } else {
                            BleManager.getInstance(this).writeRunAuto();
                        }
                    } else if ("setStrokeNow".equals(action)) { // 行程进度
                        BleManager.getInstance(this).writePosition(speedModel.getStrokeNow());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onCodeNull() {

    }

    /**
     * Any socket close or failure ends the activity; onOpen and onCodeNull take no action.
     */
    @Override
    public void onClosed(int code, String reason) {
        finish();
    }

    @Override
    public void onFailure(Throwable ex, Response response) {
        finish();
    }

    /**
     * Listens for message updates and socket notify broadcasts; RECEIVER_NOT_EXPORTED limits
     * delivery to broadcasts from this app.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melnotra.melnotra_zh.action.message.new");
        intentFilter.addAction("com.melnotra.melnotra_zh.action.receiver_socket_notify");
        this.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * unregisterReceiver throws when the receiver was never registered, as happens when init
     * finished early; the exception is printed and ignored.
     */
    private void unRegisterReceiver() {
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles two broadcasts. A rejectId extra is a comma-separated id list: with "12,45" and an
     * invitation id of 45, the second entry matches, so the socket is closed and the activity
     * finishes. A socket notify with error 0 and a positive time stores that time as the current
     * invitation's remote time, converted from milliseconds to whole seconds, so 90500 becomes 90.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.melnotra.melnotra_zh.action.message.new")) {
                String rejectIds = intent.getStringExtra("rejectId");
                if (!TextUtils.isEmpty(rejectIds)) {
                    String[] rejectIdStr = rejectIds.split(",");
                    for (int i = 0; i < rejectIdStr.length; i++) {
                        if (mMessage != null && rejectIdStr[i].equals(mMessage.getMsgId() + "")) {
                            closeSocket();
                            finish();
                        }
                    }
                }
            }
            else if (action.equals("com.melnotra.melnotra_zh.action.receiver_socket_notify")) {
                int error = intent.getIntExtra("socket_error", -1);
                String data = intent.getStringExtra("socket_data");
                long remote_time = intent.getLongExtra("socket_time", 0);
                LogUtil.e("RECEIVER_SOCKET_NOTIFY error:" + error + ", data:" + data + ", remoteTime:" + remote_time);
                if (error == 0 && remote_time > 0) {
                    if (mMessage != null) {
                        // 数据库中的时间以秒为单位
                        DBMessageUtil.updateDBRemoteTime(ControlSponsorActivity.this, "" + mMessage.getMsgId(), (int) (remote_time / 1000));
                    }
                }
            }
        }
    };

    /**
     * A positive device id hides the disconnected label. The change is posted with runOnUiThread
     * because views must be changed on the main thread.
     */
    @Override
    public void onConnected(int id) {
        if (id > 0) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title_txt_status.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Only an id of 0 shows the disconnected label again, so a disconnect reported with any other
     * id leaves the label hidden.
     */
    @Override
    public void onDisconnected(int id) {
        if (id == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title_txt_status.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
