/*
 * Runs a one-to-one chat with the user passed in the intent, keeping the shown conversation in
 * mList. The list is rebuilt from the local message table by loadMessages. An optional first
 * message from the intent sits on top, and messages not yet sent are kept at the bottom. A new
 * message is appended at once with status 1; text goes straight to send, while images and voice
 * are uploaded first and then sent with the returned file URL. Status 0 means sent, 2 means the
 * send failed and 3 means the upload failed. The broadcast receiver reloads the list when new,
 * revoked or rejected messages arrive, and it finishes the remote-play invite once the socket
 * returns a gameToken.
 */
package com.melnotra.melnotra_zh;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.luck.picture.lib.entity.LocalMedia;
import com.melnotra.melnotra_zh.adapter.ChatAdapter;
import com.melnotra.melnotra_zh.adapter.ChatFunAdapter;
import com.melnotra.melnotra_zh.adapter.EmojiAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.db.DBMessageUtil;
import com.melnotra.melnotra_zh.db.DBUserUtil;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.ChatFunModel;
import com.melnotra.melnotra_zh.model.MessageModel;
import com.melnotra.melnotra_zh.model.MsgSendModel;
import com.melnotra.melnotra_zh.model.SocketSpeedModel;
import com.melnotra.melnotra_zh.model.UploadModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.picker.PictureSelectorManager;
import com.melnotra.melnotra_zh.service.HuDongPlayService;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.PermissionUtil;
import com.melnotra.melnotra_zh.utils.RecorderUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.SoftKeyboardUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 一对一私信：会话取自本地消息表，新消息由 MainActivity 轮询入库后广播过来
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTitleTxtName, mTxtVoice, mTxtSend;
    private EditText mEditContent;
    private RecyclerView mRecyclerView, mRecyclerEmoji, mRecyclerFun;
    private ChatAdapter mAdapter;
    /**
     * Shared by reference with ChatAdapter, so every change here must be followed by a notify
     * call. Order is: first message, stored rows by msgId, then unsent messages.
     */
    private final List<MessageModel.Message> mList = new ArrayList<>();
    /**
     * Only serves as the outer instance needed to create MessageModel.Message inner objects.
     */
    private final MessageModel mMessageModel = new MessageModel();
    //搭讪列表带过来的对方消息（不在本地消息表）
    private MessageModel.Message mFirstMessage;
    private UserModel mUserModel;
    /**
     * Sent with every msgSend request until the first successful send resets it to 0.
     */
    private int mFirstChat;
    //点了远程互动、等 socket 回 gameToken 后发邀请
    private boolean mRemoteInvite;

    private RetrofitRequest baseRequest, fileRequest;
    private DatabaseHelper dbHepler;
    private SQLiteDatabase dbWrite;
    private PermissionUtil permissionUtil;
    private final RecorderUtil recorderUtil = new RecorderUtil();
    /**
     * Set to UTC in init; it stamps pending messages until the server date replaces it on success.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before the database closes, because its handler calls
        // loadMessages, which queries dbWrite.
        unregisterReceiver(mReceiver);
        // Stops a recording left running if the screen ends while the voice button is held.
        recorderUtil.cancelRecording();
        dbWrite.close();
        dbHepler.close();
    }

    private void initView() {
        mTitleTxtName = findViewById(R.id.title_txt_name);
        mRecyclerView = findViewById(R.id.chat_recycler_view);
        mEditContent = findViewById(R.id.chat_edit_content);
        mTxtVoice = findViewById(R.id.chat_txt_voice);
        mTxtSend = findViewById(R.id.chat_txt_send);
        mRecyclerEmoji = findViewById(R.id.chat_recycler_emoji);
        mRecyclerFun = findViewById(R.id.chat_recycler_fun);

        LanguageUtil.setText(this, mTxtSend, "send");
        LanguageUtil.setText(this, mTxtVoice, "voice");
        LanguageUtil.setHint(this, mEditContent, "enterContent");
    }

    private void init() {
        // The userModel extra must be present: its name is read just below, and its id is read in
        // every query and request.
        mUserModel = (UserModel) getIntent().getSerializableExtra("userModel");
        mFirstChat = getIntent().getIntExtra("firstChat", 0);
        mFirstMessage = (MessageModel.Message) getIntent().getSerializableExtra("messageModel");
        mTitleTxtName.setText(mUserModel.getName());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        baseRequest = new RetrofitRequest();
        // A separate request instance for file uploads, used by upload.
        fileRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_FILE);
        dbHepler = new DatabaseHelper(this);
        // One writable handle is kept for the whole screen and closed in onDestroy.
        dbWrite = dbHepler.getWritableDatabase();
        permissionUtil = new PermissionUtil(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new ChatAdapter(this, layoutManager, mList);
        mRecyclerView.setAdapter(mAdapter);

        EmojiAdapter emojiAdapter = new EmojiAdapter(this);
        // Inserts the chosen emoji at the cursor position rather than appending it.
        emojiAdapter.setOnItemCLickListener(str -> mEditContent.getText().insert(mEditContent.getSelectionStart(), str));
        mRecyclerEmoji.setLayoutManager(new GridLayoutManager(this, 8));
        mRecyclerEmoji.setAdapter(emojiAdapter);

        List<ChatFunModel> funList = new ArrayList<>();
        funList.add(new ChatFunModel(android.R.drawable.ic_menu_camera, LanguageUtil.getLanguageByKey(this, "shoot"), ChatFunAdapter.TYPE_CAMERA));
        funList.add(new ChatFunModel(android.R.drawable.ic_menu_gallery, LanguageUtil.getLanguageByKey(this, "photo"), ChatFunAdapter.TYPE_IMG));
        funList.add(new ChatFunModel(R.mipmap.ic_play_bluetooth_connect, LanguageUtil.getLanguageByKey(this, "remotePlay"), ChatFunAdapter.TYPE_REMOTE));
        ChatFunAdapter funAdapter = new ChatFunAdapter(this, funList);
        funAdapter.setOnItemClickListener(funType -> {
            if (ChatFunAdapter.TYPE_CAMERA.equals(funType)) {
                // The camera opens only after the permission is granted; captured media goes to
                // sendImages like gallery picks.
                permissionUtil.initCameraPermission(() -> PictureSelectorManager.getInstance(this).openCamera(this::sendImages));
            } else if (ChatFunAdapter.TYPE_REMOTE.equals(funType)) {
                //与首页远程一样须先连上设备；连上 socket 拿到 gameToken 后发 remoteplay 邀请
                if (BleManager.getInstance(this).getStatus() == 2 && !TextUtils.isEmpty(MyApplication.getApplication().getDeviceCode())) {
                    mRecyclerFun.setVisibility(View.GONE);
                    // Set before connecting so the receiver knows the next successful socket
                    // notice belongs to this invite.
                    mRemoteInvite = true;
                    SocketManager.getInstance().connSocket(SocketManager.TYPE_CONN_HUDONG_SPONSOR);
                } else {
                    ToastUtil.showShortToastCenter(this, LanguageUtil.getLanguageByKey(this, "noConnectedDevice"));
                }
            } else {
                // Any other function type opens the gallery after the image permission is granted.
                permissionUtil.initImagePermission(() -> PictureSelectorManager.getInstance(this).openGallert(this::sendImages));
            }
        });
        mRecyclerFun.setLayoutManager(new GridLayoutManager(this, 4));
        mRecyclerFun.setAdapter(funAdapter);

        // Runs after the adapter is set, since loadMessages notifies it and scrolls the list.
        loadMessages();
        // When refreshUser is true the profile is fetched again, and loadMessages runs a second
        // time with the new name and avatar.
        if (getIntent().getBooleanExtra("refreshUser", false)) {
            getUserInfo();
        }
        IntentFilter filter = new IntentFilter(Constans.RECEIVER_MESSAGE_NEW);
        filter.addAction(SocketManager.RECEIVER_SOCKET_NOTIFY);
        // From Android 13 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListener() {
        findViewById(R.id.title_img_back).setOnClickListener(this);
        findViewById(R.id.chat_img_voice).setOnClickListener(this);
        findViewById(R.id.chat_img_emoji).setOnClickListener(this);
        findViewById(R.id.chat_img_more).setOnClickListener(this);
        mTxtSend.setOnClickListener(this);

        //按住说话，松开发送
        mTxtVoice.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A timestamped name gives each recording its own file.
                recorderUtil.startRecording("chat_voice_" + System.currentTimeMillis() + ".mp4");
                LanguageUtil.setText(this, mTxtVoice, "voiceRecording");
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                recorderUtil.stopRecording();
                LanguageUtil.setText(this, mTxtVoice, "voice");
                // Cancelled gestures and recordings with an interval under 1 are dropped. The
                // interval is cast to int to become voiceLength.
                if (event.getAction() == MotionEvent.ACTION_UP && recorderUtil.getTimeInterval() >= 1) {
                    addMessage("voice", null, recorderUtil.getFilePath(), (int) recorderUtil.getTimeInterval());
                }
            }
            // Consuming the down event is what makes the view receive the later UP or CANCEL.
            return true;
        });

        mAdapter.setOnActionClickListener(new ChatAdapter.OnActionClickListener() {
            @Override
            public void onCopy(int position) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, mList.get(position).getContent()));
                ToastUtil.showShortToast(ChatActivity.this, LanguageUtil.getLanguageByKey(ChatActivity.this, "copied"));
            }

            @Override
            public void onDelete(int position) {
                // Removal comes before the identity check so the first-message reference can be
                // cleared, and a later reload will not bring it back.
                MessageModel.Message message = mList.remove(position);
                if (message == mFirstMessage) {
                    mFirstMessage = null;
                }
                mAdapter.notifyDataSetChanged();
                // A message with msgId 0 was never stored or sent, so it is only dropped from the
                // list.
                if (message.getMsgId() > 0) {
                    dbWrite.delete(DatabaseHelper.TABLE_MESSAGE, "msgId = ?", new String[]{message.getMsgId() + ""});
                    msgAction(message, "delete");
                }
            }

            @Override
            public void onRevoke(int position) {
                // Only messages with a server id can be revoked; the list shows the revoke after
                // the server confirms it in msgAction.
                if (mList.get(position).getMsgId() > 0) {
                    msgAction(mList.get(position), "revoke");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.chat_img_voice:
                // Tapping the voice icon while in voice mode returns to text; entering voice mode
                // first asks for record permission.
                if (mTxtVoice.getVisibility() == View.VISIBLE) {
                    setVoiceMode(false);
                } else {
                    permissionUtil.initRecordPermission(() -> setVoiceMode(true));
                }
                break;
            case R.id.chat_img_emoji:
                setVoiceMode(false);
                showPanel(mRecyclerEmoji);
                break;
            case R.id.chat_img_more:
                showPanel(mRecyclerFun);
                break;
            case R.id.chat_txt_send:
                // Trimmed, so input that is only whitespace sends nothing and the field keeps its
                // text.
                String content = mEditContent.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    mEditContent.setText("");
                    addMessage("text", content, null, 0);
                }
                break;
        }
    }

    /**
     * Voice mode swaps the text field and send button for the hold-to-talk button, and hides the
     * emoji panel and keyboard.
     */
    private void setVoiceMode(boolean voice) {
        mTxtVoice.setVisibility(voice ? View.VISIBLE : View.GONE);
        mEditContent.setVisibility(voice ? View.GONE : View.VISIBLE);
        mTxtSend.setVisibility(voice ? View.GONE : View.VISIBLE);
        if (voice) {
            mRecyclerEmoji.setVisibility(View.GONE);
            SoftKeyboardUtil.hideSoftKeyboard(this, mEditContent);
        }
    }

    //表情/更多面板，再点一次收起
    private void showPanel(View panel) {
        // Read before both panels are hidden; otherwise the target would always look hidden and
        // could never be closed by a second tap.
        boolean show = panel.getVisibility() != View.VISIBLE;
        mRecyclerEmoji.setVisibility(View.GONE);
        mRecyclerFun.setVisibility(View.GONE);
        if (show) {
            panel.setVisibility(View.VISIBLE);
            SoftKeyboardUtil.hideSoftKeyboard(this, mEditContent);
        }
    }

    private void sendImages(List<LocalMedia> medias) {
        mRecyclerFun.setVisibility(View.GONE);
        for (LocalMedia media : medias) {
            // The compressed file is preferred when the picker made one, and each image becomes
            // its own message and upload.
            addMessage("image", null, media.isCompressed() ? media.getCompressPath() : media.getRealPath(), 0);
        }
    }

    /**
     * 读出与对方的会话（还没发出去的消息留在末尾），并标为已读
     */
    private void loadMessages() {
        // Unsent messages have no row in the table and would be lost by the clear below. Example:
        // a message still uploading has msgId 0, so it is set aside and added back at the end. The
        // intent's first message also has msgId 0, but it is re-added at the top instead.
        List<MessageModel.Message> unsent = new ArrayList<>();
        for (MessageModel.Message message : mList) {
            if (message.getMsgId() == 0 && message != mFirstMessage) {
                unsent.add(message);
            }
        }
        mList.clear();
        if (mFirstMessage != null) {
            mList.add(mFirstMessage);
        }
        // The first argument is the chat partner's id and the second is the signed-in user's id.
        // The application's user model must be set here.
        String[] args = {mUserModel.getUserId() + "", MyApplication.getApplication().getmUserModel().getUserId() + ""};
        // Rows are ordered by msgId, so the server ids give the display order.
        Cursor cursor = dbWrite.query(DatabaseHelper.TABLE_MESSAGE, null, "userId = ? and sendUserId = ?", args, null, null, "msgId");
        while (cursor.moveToNext()) {
            MessageModel.Message message = mMessageModel.new Message();
            message.setMsgId(cursor.getInt(cursor.getColumnIndexOrThrow("msgId")));
            message.setUserId(mUserModel.getUserId());
            message.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
            message.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            message.setLocalPath(cursor.getString(cursor.getColumnIndexOrThrow("localPath")));
            message.setVoiceLength(cursor.getInt(cursor.getColumnIndexOrThrow("voiceLength")));
            message.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
            message.setRevoke(cursor.getInt(cursor.getColumnIndexOrThrow("revoke")));
            message.setReject(cursor.getInt(cursor.getColumnIndexOrThrow("reject")));
            message.setAndroidSend(cursor.getInt(cursor.getColumnIndexOrThrow("androidSend")));
            // Name, avatar, king and grade come from mUserModel rather than the row, so a
            // refreshed profile changes every message on reload.
            message.setName(mUserModel.getName());
            message.setHeadIcon(mUserModel.getHeadIcon());
            message.setKing(mUserModel.getKing());
            message.setGradeIcon(mUserModel.getGradeIcon());
            mList.add(message);
        }
        cursor.close();
        mList.addAll(unsent);
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(mList.size() - 1);

        // Every row matching this conversation is marked read each time the list loads, including
        // rows that arrive later through the receiver.
        ContentValues values = new ContentValues();
        values.put("androidRead", 1);
        dbWrite.update(DatabaseHelper.TABLE_MESSAGE, values, "userId = ? and sendUserId = ?", args);
    }

    /**
     * 新消息先显示为发送中；图片、语音先上传文件再发送
     */
    private void addMessage(String type, String content, String localPath, int voiceLength) {
        MessageModel.Message message = mMessageModel.new Message();
        message.setUserId(mUserModel.getUserId());
        message.setType(type);
        message.setContent(content);
        message.setLocalPath(localPath);
        message.setVoiceLength(voiceLength);
        message.setDate(sdf.format(new Date()));
        message.setAndroidSend(1);
        message.setStatus(1);
        mList.add(message);
        mAdapter.notifyItemInserted(mList.size() - 1);
        mRecyclerView.scrollToPosition(mList.size() - 1);
        // Text and remote-invite messages have no local file, so they skip the upload step.
        if (localPath == null) {
            send(message);
        } else {
            upload(message);
        }
    }

    /**
     * indexOf finds the message by equality; if it was deleted while a request was in flight, only
     * the object changes. The status is passed as a payload so the adapter can update just that
     * row.
     */
    private void setStatus(MessageModel.Message message, int status) {
        message.setStatus(status);
        int index = mList.indexOf(message);
        if (index >= 0) {
            mAdapter.notifyItemChanged(index, status);
        }
    }

    /**
     * ChatAdapter 重发：发送失败的消息
     */
    public void msgSend(String type, String content, int position) {
        // type and content are not used; the stored message at that position is sent again as it
        // is.
        send(mList.get(position));
    }

    /**
     * ChatAdapter 重发：文件上传失败的消息
     */
    public void uploadFile(String type, String localPath, int position) {
        // Re-uploads from the message's local path; a successful upload then calls send as in the
        // first attempt.
        upload(mList.get(position));
    }

    private void send(MessageModel.Message message) {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        // The current time in milliseconds goes as the second argument, and mFirstChat marks the
        // first message of a chat.
        baseRequest.getApi().msgSend(token, String.valueOf(System.currentTimeMillis()), mUserModel.getUserId(), message.getContent(),
                        message.getVoiceLength(), message.getType(), mFirstChat)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<MsgSendModel>(this, null, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Status 2 marks a failed send, which ChatAdapter can retry through
                        // msgSend.
                        setStatus(message, 2);
                    }

                    @Override
                    protected void onSuccess(MsgSendModel model) {
                        if (model.getSuccess() == 1) {
                            // Once msgId is set, loadMessages no longer keeps this message as
                            // unsent, so it is inserted into the table to survive a reload.
                            message.setMsgId(model.getMsgId());
                            message.setDate(model.getDate());
                            DBMessageUtil.insertDBMessage(ChatActivity.this, message);
                            // The first-chat flag is cleared only after a confirmed send, so a
                            // failed first message is retried with the flag still set.
                            mFirstChat = 0;
                            setStatus(message, 0);
                            // For a remote-play invite, the play service is started with the new
                            // message id, the partner's name and avatar, and the gameToken held in
                            // content.
                            if (Constans.MESSAGE_TYPE_REMOTE.equals(message.getType())) {
                                HuDongPlayService.startService(ChatActivity.this, 0, model.getMsgId(), mUserModel.getName(), mUserModel.getHeadIcon(), message.getContent());
                            }
                        } else {
                            setStatus(message, 2);
                        }
                    }
                });
    }

    private void upload(MessageModel.Message message) {
        File file = new File(message.getLocalPath());
        MediaType text = MediaType.parse("text/plain;charset=UTF-8");
        Map<String, RequestBody> params = new HashMap<>();
        params.put("token", RequestBody.create(text, (String) SharedPreferencesUtil.get(this, "token")));
        params.put("action", RequestBody.create(text, "upload"));
        // Images are uploaded as image; everything else, such as voice, is uploaded as media.
        params.put("fileType", RequestBody.create(text, "image".equals(message.getType()) ? "image" : "media"));
        // The map key closes the part name and adds a filename, so the file is sent as field file
        // with its own name in the multipart header.
        params.put("file\"; filename= \"" + file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        fileRequest.getApi().uploadFile(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<UploadModel>(this, null, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Status 3 marks a failed upload, which ChatAdapter retries through
                        // uploadFile rather than a bare send.
                        setStatus(message, 3);
                    }

                    @Override
                    protected void onSuccess(UploadModel model) {
                        if (model.getSuccess() == 1) {
                            // The remote URL becomes the content that send transmits; localPath
                            // stays on the message.
                            message.setContent(model.getFileUrl());
                            send(message);
                        } else {
                            setStatus(message, 3);
                        }
                    }
                });
    }

    /**
     * delete 删除（本地已删）；revoke 撤回成功后显示为已撤回
     */
    private void msgAction(MessageModel.Message message, String action) {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().msgAction(token, message.getMsgId(), action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel model) {
                        // Only a successful revoke changes local state. For delete the row and
                        // list entry are already gone, so the response is not used.
                        if (model.getSuccess() == 1 && "revoke".equals(action)) {
                            message.setRevoke(1);
                            ContentValues values = new ContentValues();
                            values.put("revoke", 1);
                            // The revoke flag is written to the table as well, so it still shows
                            // after the next loadMessages.
                            dbWrite.update(DatabaseHelper.TABLE_MESSAGE, values, "msgId = ?", new String[]{message.getMsgId() + ""});
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * 从消息列表/搭讪进来时对方资料不全，重新获取并存入本地用户表
     */
    private void getUserInfo() {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().getUserInfo(token, mUserModel.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<UserModel>(this, null, false) {
                    @Override
                    protected void onSuccess(UserModel userModel) {
                        if (userModel.getSuccess() == 1) {
                            // The profile is stored before the alias replaces the name, so the
                            // table keeps the name as the server sent it.
                            DBUserUtil.insertDBMessageUserByUserDetails(userModel);
                            if (!TextUtils.isEmpty(userModel.getAlias())) {
                                userModel.setName(userModel.getAlias());
                            }
                            mUserModel = userModel;
                            mTitleTxtName.setText(userModel.getName());
                            // The reload applies the new name and avatar to every message, since
                            // loadMessages copies them from mUserModel.
                            loadMessages();
                        }
                    }
                });
    }

    //MainActivity 拉到新消息、撤回或远程邀请状态变化后刷新会话；远程互动的 socket 回了 gameToken 时发出邀请
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SocketManager.RECEIVER_SOCKET_NOTIFY.equals(intent.getAction())) {
                // The error extra defaults to 1, so a notice without it is treated as a failure
                // and the invite stays pending.
                if (mRemoteInvite && intent.getIntExtra(SocketManager.EXTRA_SOCKET_ERROR, 1) == 0) {
                    String gameToken = new Gson().fromJson(intent.getStringExtra(SocketManager.EXTRA_SOCKET_DATA), SocketSpeedModel.class).getGameToken();
                    if (!TextUtils.isEmpty(gameToken)) {
                        // Cleared first so later socket notices do not send a second invite.
                        mRemoteInvite = false;
                        addMessage(Constans.MESSAGE_TYPE_REMOTE, gameToken, null, 0);
                    }
                }
            } else if (intent.getIntExtra("newMessage", 0) > 0 || !TextUtils.isEmpty(intent.getStringExtra("revokeId"))
                    || !TextUtils.isEmpty(intent.getStringExtra("rejectId")) || intent.hasExtra("msgId")) {
                // Any of these extras triggers a full reload from the table rather than a targeted
                // update.
                loadMessages();
            }
        }
    };
}
