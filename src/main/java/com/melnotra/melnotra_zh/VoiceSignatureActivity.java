/*
 * Records a voice clip while the record image is held down, plays it back, and then uploads it and
 * sets it as the user's voice on the server, or deletes the saved one. A press asks for the
 * microphone permission; once it is granted, a Handler loop ticks every 50 ms to advance the timer
 * text and progress ring. The recorder starts on the first tick and stops on release or at the
 * 30-second limit, which swaps the record image for the save/cancel layout. Saving chains three
 * requests: a multipart upload, setVoice with the returned URL and length, then a profile reload
 * that is stored in the application's user model and broadcast. That shared user model is also
 * read to restore the idle screen and to choose which clip the play button plays.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.TopNotificationDialog;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.UploadModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.AppUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.RecorderUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.GradientRoundProgress;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class VoiceSignatureActivity extends BaseActivity implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Longest recording in milliseconds: 30*1*1000 = 30000. It is also the progress ring's
     * maximum, so every progress value in this class is in milliseconds.
     */
    private static final int RECORDER_MAX_LENGTH = 30*1*1000;

    // 开始
    private static final int RECORDER_START = 0;

    // 结束
    private static final int RECORDER_STOP = 1;

    // 取消
    private static final int RECORDER_CANCEL = 2;

    // 消息延时
    private static final int RECORDER_DELAY_MILLIS = 50;

    // 播放
    private MediaPlayer mediaPlayer;
    /**
     * Owns the recording file. Its path is uploaded on save, and it is the clip played while the
     * save layout is visible.
     */
    private RecorderUtil recorderUtil = new RecorderUtil();

    private TextView mTxtSecondes;
    private GradientRoundProgress mProgressTime;

    private ImageView mImgRecord, // 录音图片
            mImgPlay, // 播放图片
            mImgRepeal, // 撤销图片
            mImgSave; // 保存图片

    // 图片背景
    private LinearLayout mLayoutDelete, mLayoutSave;

    // 记录录制时间
    private int recorderSeconds = -1;

    // 是否在录音状态
    private boolean isRecorder = false;

    // 是否在播放
    private boolean isPlay = false;

    /**
     * Shown while the microphone permission request is pending and dismissed in the permission
     * callback.
     */
    private TopNotificationDialog mTopNotificationDialog;

    // 接口请求
    private RetrofitRequest fileRequest;
    /**
     * Used for the JSON calls (getMyInfo, setVoice); fileRequest, built with REQUEST_FILE, is used
     * only for the upload.
     */
    private RetrofitRequest baseRequest;
    private Gson gson;

    // 返回头部
    private TextView mTitleTxtName;
    private ImageView mTitleImgBack;
    /**
     * Server URL of the last uploaded clip, set on upload success and read by setVoice.
     */
    private String fileUrl;
    /**
     * Clip length taken from recorderUtil.getTimeInterval() after the upload, sent with fileUrl in
     * setVoice.
     */
    private int voiceLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_signature);

        // initView must run first, because init and setListener use the views it binds.
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued tick so the loop cannot touch views after destruction, then stops any
        // recording in progress and frees the player.
        mHandler.removeCallbacksAndMessages(null);
        recorderUtil.cancelRecording();
        releasePlay();
    }

    @Override
    public void onBackPressed() {
        // While a new, unsaved recording is shown, back returns to the record image instead of
        // closing; the recording is not uploaded.
        if(mLayoutSave.getVisibility() == View.VISIBLE){
            mImgRecord.setVisibility(View.VISIBLE);
            mLayoutSave.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        mTitleImgBack = findViewById(R.id.title_img_back);
        mTitleTxtName = findViewById(R.id.title_txt_name);

        mProgressTime = findViewById(R.id.voice_progress_seconds);
        mTxtSecondes = findViewById(R.id.voice_txt_secondes);

        mImgPlay = findViewById(R.id.voice_img_play);
        mImgRecord = findViewById(R.id.img_record);
        mImgRepeal = findViewById(R.id.img_repeal);
        mImgSave = findViewById(R.id.img_save);

        mLayoutDelete = findViewById(R.id.layout_delete);
        mLayoutSave = findViewById(R.id.layout_save);

        LanguageUtil.setText(this, mTitleTxtName, "voiceRecording");
        // Lengths are shown as whole seconds followed by two apostrophes, e.g. "12''".
        mTxtSecondes.setText("0''");
    }

    private void init(){
        baseRequest = new RetrofitRequest();
        fileRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_FILE);
        gson = new Gson();

        // 初始化进度
        mProgressTime.setMax(RECORDER_MAX_LENGTH);

        // 获取当前语音
        UserModel userModel = MyApplication.getApplication().getmUserModel();
        // If the cached user already has a voice, show play and delete with its length. Progress
        // is length*1000 because the ring counts milliseconds: 12 s gives 12000 of 30000.
        if(userModel != null && !TextUtils.isEmpty(userModel.getVoice())) {
            mImgPlay.setVisibility(View.VISIBLE);
            mLayoutDelete.setVisibility(View.VISIBLE);
            mProgressTime.setProgress(userModel.getVoiceLength() * 1000);
            mTxtSecondes.setText(userModel.getVoiceLength() + "''");
        }
    }

    private void setListener() {

        mTitleImgBack.setOnClickListener(this);

        // Recording is press-and-hold, so it uses a touch listener rather than the click handler.
        mImgRecord.setOnTouchListener(OnVoiceStartTouchListener);
        mImgPlay.setOnClickListener(this);
        mImgRepeal.setOnClickListener(this);
        mImgSave.setOnClickListener(this);
        mLayoutDelete.setOnClickListener(this);
    }

    /**
     * 对话框
     */
    private void showTopNotificationDialog() {
        mTopNotificationDialog = new TopNotificationDialog(this ,
                "mic" , "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    /**
     * 启动录音
     */
    private void initRecordPermission() {
        // Every ACTION_DOWN lands here, so the dialog and the permission request run on each
        // press, even when the permission is already granted; the callback below decides whether
        // to start.
        showTopNotificationDialog();
        Disposable disposablePermissions = new RxPermissions(this)
                .requestEachCombined(Manifest.permission.RECORD_AUDIO)
                .subscribe(permission -> {
                    if (permission.granted) {
                        // Starts only if the finger is still down. If the user let go while the
                        // permission prompt was up, action is ACTION_UP and nothing is recorded.
                        if(action == MotionEvent.ACTION_DOWN) {
                            mHandler.sendEmptyMessage(RECORDER_START);
                        }
                    } else if (!permission.shouldShowRequestPermissionRationale) {
                        ToastUtil.showShortToast(this, LanguageUtil.getLanguageByKey(this, "microPermission"));
                    }

                    if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                        mTopNotificationDialog.dismiss();
                    }
                });
        // Adding the subscription to the base class's composite lets it be disposed with the
        // others; if the composite is null or already disposed, the subscription is not tracked.
        if(mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.add(disposablePermissions);
        }
    }

    /**
     * Last touch action on the record image. The permission callback reads it because the answer
     * can arrive after the finger has moved or lifted.
     */
    private int action = -1;

    /**
     * 录音
     */
    private View.OnTouchListener OnVoiceStartTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                        action = MotionEvent.ACTION_DOWN;
                        initRecordPermission();


                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    action = MotionEvent.ACTION_UP;
                    // Clears the queued tick first so the loop ends, then stops. Nothing is sent
                    // if recording never started.
                    if(isRecorder) {
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.sendEmptyMessage(RECORDER_STOP);
                    }
                    break;
            }

            return true;
        }
    };

    // 定时循环主线程
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case RECORDER_START:

                    // Despite its name, recorderSeconds counts milliseconds, plus 50 per tick from
                    // a start of -1. After 20 ticks it is 999 and the text shows 0''; after 21
                    // ticks it is 1049 and shows 1''.
                    recorderSeconds += RECORDER_DELAY_MILLIS; // 每50毫秒循环一次

                    // 设置录音进度
                    mProgressTime.setProgress(recorderSeconds);

                    // 设置录音时间
                    String txtSeconds = recorderSeconds / 1000 + "''";
                    // Integer division truncates, so the text counts whole seconds only.
                    mTxtSecondes.setText(txtSeconds);

                    // 开始录音
                    if(!isRecorder) {
                        // Delete is hidden while recording. INVISIBLE keeps its space so the
                        // layout does not shift.
                        if(mLayoutDelete.getVisibility() == View.VISIBLE) {
                            mLayoutDelete.setVisibility(View.INVISIBLE);
                        }

                        // Recording begins only on the first tick; isRecorder keeps later ticks
                        // from restarting it.
                        recorderUtil.startRecording();
                        isRecorder = true;
                    }

                    // 录制最长时间限制
                    if(recorderSeconds >= RECORDER_MAX_LENGTH) {
                        // Starting from -1, the limit is first reached on tick 601 (30049 ms); the
                        // queued tick is removed so the loop cannot continue past the stop.
                        mHandler.removeMessages(RECORDER_START);
                        mHandler.sendEmptyMessage(RECORDER_STOP);
                    } else {
                        // Re-posts itself, so the loop runs until release or the limit removes the
                        // pending message.
                        mHandler.sendEmptyMessageDelayed(RECORDER_START, RECORDER_DELAY_MILLIS);
                    }

                    break;
                case RECORDER_STOP:
                    recorderUtil.stopRecording();
                    isRecorder = false;

                    // Reset so the next recording counts again from the start value.
                    recorderSeconds = -1;

                    // The save layout becomes visible, so a tap on play now plays the new local
                    // file rather than the saved voice.
                    mImgPlay.setVisibility(View.VISIBLE);
                    mImgRecord.setVisibility(View.GONE);
                    mLayoutSave.setVisibility(View.VISIBLE);
                    // Delete reappears only if a saved voice exists on the cached user.
                    if(MyApplication.getApplication().getmUserModel() != null && !TextUtils.isEmpty(MyApplication.getApplication().getmUserModel().getVoice())) {
                        mLayoutDelete.setVisibility(View.VISIBLE);
                    }

                    break;
                case RECORDER_CANCEL:
                    isRecorder = false;
                    break;
            }

            // Returning false lets the Handler's own handleMessage run after this callback, as
            // Handler.Callback specifies.
            return false;
        }
    });

    /**
     * 播放录音
     * @param filePath
     */
    private void playVoice(String filePath){
        // An empty path is ignored.
        if(TextUtils.isEmpty(filePath)) return;

        // Frees any previous player so only one clip plays at a time.
        releasePlay();

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            // Preparation runs in the background; playback starts in onPrepared, and onCompletion
            // resets the play icon.
            mediaPlayer.prepareAsync();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 释放播放资源
     */
    private void releasePlay(){
        if(mediaPlayer != null) {
            // Nulling the field after release makes repeated calls (cancel, save, destroy) do
            // nothing.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 获取用户最新信息
     */
    private void getMyUserInfo(){
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().getMyInfo(token, MyApplication.FCM_TOKEN, AppUtil.getAppVersionName(this))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<UserModel>(this, progressDialog, false) {
            @Override
            protected void onSuccess(UserModel userModel) {
                // Only a success code of 1 updates the screen, the shared model and the broadcast.
                if(userModel.getSuccess() == 1){
                    if(!TextUtils.isEmpty(userModel.getVoice())) {
                        mImgPlay.setVisibility(View.VISIBLE);
                        mLayoutDelete.setVisibility(View.VISIBLE);
                        mProgressTime.setProgress(userModel.getVoiceLength() * 1000);
                        String txtSeconds = userModel.getVoiceLength() + "\'\'";
                        mTxtSecondes.setText(txtSeconds);
                        mLayoutDelete.setVisibility(View.VISIBLE);
                    } else {
                        mImgPlay.setVisibility(View.GONE);
                        mLayoutDelete.setVisibility(View.INVISIBLE);
                    }
                    // Replaces the application-wide user model so cancel, back and the play button
                    // see the new voice. The broadcast tells other listeners that user info
                    // changed.
                    MyApplication.getApplication().setmUserModel(userModel);
                    sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                }
            }
        });
    }

    /**
     * 删除语音
     */
    private void deleteVoice(){
        String token = (String) SharedPreferencesUtil.get(this, "token");
        // Deletion is a setVoice call with an empty URL and length 0.
        baseRequest.getApi().setVoice(token, "", 0)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<HttpModel>(this, progressDialog, true) {
            @Override
            protected void onSuccess(HttpModel httpModel) {
                if(httpModel.getSuccess() == 1){
                    String msg = LanguageUtil.getLanguageByKey(VoiceSignatureActivity.this, "deletedMsg");
                    ToastUtil.showShortToastCenter(VoiceSignatureActivity.this, msg);

                    mImgPlay.setVisibility(View.GONE);
                    mLayoutDelete.setVisibility(View.INVISIBLE);
                    mProgressTime.setProgress(0);
                    mTxtSecondes.setText("0''");

                    // 修改本地
                    MyApplication.getApplication().getmUserModel().setVoice("");
                    // Clears the local copy too, so cancel restores the empty state without
                    // another request.
                    MyApplication.getApplication().getmUserModel().setVoiceLength(0);
                    // 发送广播
                    sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                }
            }
        });
    }

    /**
     * 更新语音
     */
    private void setVoice(){
        // Nothing is saved until an upload has produced a URL.
        if(TextUtils.isEmpty(fileUrl)) return;

        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().setVoice(token, fileUrl, voiceLength)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<HttpModel>(this, progressDialog, false) {
            @Override
            protected void onSuccess(HttpModel httpModel) {
                if(httpModel.getSuccess() == 1){
                    // Returns to the record image, then reloads the profile, which refreshes play,
                    // delete and the shown length from the server's answer.
                    mImgRecord.setVisibility(View.VISIBLE);
                    mLayoutSave.setVisibility(View.GONE);
                    getMyUserInfo();
                }
            }
        });
    }

    /**
     * 上传文件
     */
    private void uploadFile(){
        // With no recording path, or a path that is missing or is a directory, save does nothing.
        if(TextUtils.isEmpty(recorderUtil.getFilePath())) return;

        try {
            File file = new File(recorderUtil.getFilePath());
            if(!file.exists() || file.isDirectory()) return;

            String token = (String) SharedPreferencesUtil.get(this, "token");
            // Each map key becomes a multipart part name; addMultiPart turns the values into
            // request bodies.
            HashMap<String, RequestBody> multipartMap = new HashMap<>();
            addMultiPart(multipartMap, "token", token);
            addMultiPart(multipartMap, "action", "upload");
            addMultiPart(multipartMap, "fileType", "media");
            addMultiPart(multipartMap, "file", file);
            fileRequest.getApi().uploadFile(multipartMap)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<UploadModel>(this, progressDialog) {
                @Override
                protected void onSuccess(UploadModel uploadModel) {
                    if (uploadModel.getSuccess() == 1) {
                        fileUrl = uploadModel.getFileUrl();
                        voiceLength = (int)recorderUtil.getTimeInterval();
                        LogUtil.e("上传文件：" + fileUrl + ", length:" + file.length());
                        setVoice();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 添加参数
     * @param map
     * @param key
     * @param obj
     */
    private void addMultiPart(Map<String, RequestBody> map, String key, Object obj) {

        // Strings become text/plain UTF-8 parts. Values that are neither String nor File,
        // including a null token, are skipped without notice.
        if (obj instanceof String) {
            RequestBody body = RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), (String) obj);
            map.put(key, body);
        } else if (obj instanceof File) {
            File file = (File) obj;

            try {
                // The file name is URL-encoded with UTF-8 before it is placed in the part key.
                String filename = URLEncoder.encode(file.getName(), "UTF-8");
                Log.i("UploadFile", "getRequestParams: " + filename);
                RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"),
                        (File) obj);

                // The key closes the quoted part name and adds a filename attribute. Where the key
                // is written as name="...", key "file" with file clip.aac gives name="file";
                // filename= "clip.aac", which marks the part as a file.
                map.put(key + "\"; filename= \"" + filename, body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_repeal: // 取消
                releasePlay(); // 释放播放的资源
                mImgRecord.setVisibility(View.VISIBLE);
                mLayoutSave.setVisibility(View.GONE);
                // 恢复到初始状态
                if(MyApplication.getApplication().getmUserModel() != null && !TextUtils.isEmpty(MyApplication.getApplication().getmUserModel().getVoice())) {
                    mProgressTime.setProgress(MyApplication.getApplication().getmUserModel().getVoiceLength() * 1000);
                    String txtSeconds = MyApplication.getApplication().getmUserModel().getVoiceLength() + "\'\'";
                    mTxtSecondes.setText(txtSeconds);
                    mLayoutDelete.setVisibility(View.VISIBLE);
                    mImgPlay.setVisibility(View.VISIBLE);
                } else {
                    mImgPlay.setVisibility(View.GONE);
                    mProgressTime.setProgress(0);
                    mTxtSecondes.setText("0''");
                    mLayoutDelete.setVisibility(View.GONE);
                }

                break;
            case R.id.img_save: // 保存
                releasePlay(); // 释放播放的资源
                uploadFile();
                break;
            case R.id.layout_delete: // 删除
                deleteVoice();
                break;
            case R.id.voice_img_play: // 播放
                try {
                    // isPlay toggles between play and stop. Stopping releases the player rather
                    // than pausing it, so the next play starts from the beginning.
                    if(!isPlay){
                        // A visible save layout means an unsaved recording exists, so the local
                        // file is played; otherwise the saved voice from the user model is played.
                        if(mLayoutSave.getVisibility() == View.VISIBLE) {
                            playVoice(recorderUtil.getFilePath());
                        } else {
                            playVoice(MyApplication.getApplication().getmUserModel().getVoice());
                        }
                        isPlay = true;
                        mImgPlay.setImageResource(R.mipmap.ic_voice_pause);
                    } else {
                        releasePlay();
                        isPlay = false;
                        mImgPlay.setImageResource(R.mipmap.ic_voice_play);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.title_img_back:
                finish();
                break;
        }
    }

    /**
     * 录音文件播放 - 准备完毕；开始播放
     * @param mediaPlayer
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            // Called once prepareAsync finishes, so start runs only on a prepared player.
            mediaPlayer.start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 录音文件播放 - 回调
     * @param mediaPlayer
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Resets the flag and icon so the next tap plays again instead of stopping.
        isPlay = false;
        mImgPlay.setImageResource(R.mipmap.ic_voice_play);

        LogUtil.e("播放完成");
    }
}
