/*
 * Plays back a stored motion mode, drawn as one or two curves, and streams its values to a
 * Bluetooth device through BleManager, while showing play, like and collect counts and offering
 * per-mode actions. The mode arrives as a parcelable extra, and init parses its points into
 * LineDrawView5 and fills the labels. For one product type, init also queues delayed device setup
 * writes on mHandler, after which the start message begins playback. The view reports progress
 * through the OnPlayTimeListener callbacks; speed and vibrate changes are forwarded to the device
 * only when they differ from the last value sent. Like, collect, rename, share, delete, report and
 * play counts go to the server through RetrofitRequest, and the model and UI are updated only
 * after a successful reply.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.melnotra.melnotra_zh.adapter.PlayModeColorAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.RenameDialog;
import com.melnotra.melnotra_zh.dialog.ReportSelectDialog;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.model.PlayModeActionModel;
import com.melnotra.melnotra_zh.model.PlayModeModel;
import com.melnotra.melnotra_zh.popup.ActionAttachPopup2;
import com.melnotra.melnotra_zh.surface_view.LineDataUtil;
import com.melnotra.melnotra_zh.surface_view.LineDrawView5;
import com.melnotra.melnotra_zh.surface_view.listener.OnPlayTimeListener;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.ModeTimeUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.StringUtils;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放模式
 */
public class PlayModePlayActivity2 extends BaseActivity implements OnClickListener, OnPlayTimeListener, SeekBar.OnSeekBarChangeListener {
    //返回视图
    private ImageView mTitleBack;
    //模式名称
    private TextView mTitleName;
    //画线视图
    private LineDrawView5 mLineDrawView;
    //播放次数
    private TextView mTxtPlayCount;
    //收藏数
    private TextView mTxtCollectCount;
    //喜欢数
    private TextView mTxtLikeCount;
    //播放次数图片
    private ImageView mImgPlayCount;
    //收藏图片
    private ImageView mImgCollectCount;
    //喜欢图片
    private ImageView mImgLikeCount;
    //更多图片
    private ImageView mImgMore;
    //播放图片
    private ImageView mImgPlay;
    //播放类型图片
    private ImageView mImgType;
    //开始时间
    private TextView mTxtStartTime;
    //结束时间
    private TextView mTxtEndTime;
    //进度
    private SeekBar mSeekBar;
    /**
     * Panel showing the mode's stroke min, stroke max and smooth values; it is visible only when
     * the mode carries a non-empty settings string.
     */
    private LinearLayout mLayoutSetting;
    private TextView txt_setting_position_min,txt_setting_position_max,txt_setting_smooth;
    //是否加载完成
    private boolean isPrepared = false;
    //是否在播放
    private boolean isPlay = false;
    //是否拖动进度
    private boolean isDownSeek = false;
    //是否已请求playCount接口
    private boolean isSendPlay = false;
    //播放类型 0-单次 1-循环
    private int mPlayType = 0;
    //当前模式
    private PlayModeModel mPlayModeModel;
    /**
     * Created in init and used by playModeAction and complaint for every server call.
     */
    private RetrofitRequest baseRequest;
    //上次发送的速度
    private int lastSpeed;
    /**
     * Last vibrate value written to the device, kept like lastSpeed so repeated equal values are
     * not re-sent; it is reset to 0 when playback ends or the line pauses.
     */
    private int lastVibrate;
    private PlayModeColorAdapter mAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Message codes handled by mHandler: start playback, switch the device to manual run mode, and
     * write the start position, stop position and smooth value.
     */
    private static final int WHAT_PLAY_MODE_START = 1;
    private static final int WHAT_PLAY_MODE_MANUAL = 2;
    private static final int WHAT_PLAY_MODE_START_PIS = 3;
    private static final int WHAT_PLAY_MODE_STOP_PIS = 4;
    private static final int WHAT_PLAY_MODE_SMOOTH = 5;

    /**
     * Running delay in milliseconds for queued setup messages: initProductData adds
     * defDelayMillils after each message it queues, init then schedules the start message at the
     * final total and resets it to 0.
     */
    private int delayMillis = 0;
    /**
     * Runs on the thread that created the activity, so each queued setup write and the start of
     * playback happen in the order of their delays.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_PLAY_MODE_START:
                    //检查画线工具是否加载完毕，如果加载完毕直接开始
                    if (isPrepared) {
                        mLineDrawView.play();
                        isPlay = true;
                    }
                    // The icon follows isPlay even when the data was not prepared, so an empty
                    // mode keeps the play icon.
                    if (isPlay) {
                        mImgPlay.setImageDrawable(getResources().getDrawable(R.mipmap.ic_mode_pause));
                    }else{
                        mImgPlay.setImageDrawable(getResources().getDrawable(R.mipmap.ic_mode_play));
                    }
                    break;
                // Setup writes read the settings at send time, so they use the mode's values as
                // they are when the delayed message fires.
                case WHAT_PLAY_MODE_MANUAL:
                    BleManager.getInstance(PlayModePlayActivity2.this).writeRunManual();
                    break;
                // The null checks matter because these messages are queued only when a settings
                // model exists, yet the model is read again when the message fires.
                case WHAT_PLAY_MODE_START_PIS:
                    if(mPlayModeModel!=null && mPlayModeModel.getModeSettingsModel()!=null){
                        BleManager.getInstance(PlayModePlayActivity2.this).writeStartPosition(mPlayModeModel.getModeSettingsModel().getStrokeMin());
                    }
                    break;
                case WHAT_PLAY_MODE_STOP_PIS:
                    if(mPlayModeModel!=null && mPlayModeModel.getModeSettingsModel()!=null){
                        BleManager.getInstance(PlayModePlayActivity2.this).writeStopPosition(mPlayModeModel.getModeSettingsModel().getStrokeMax());
                    }
                    break;
                // Sends the mode's smooth value; queued only when it differs from the device's
                // current smoothness.
                case WHAT_PLAY_MODE_SMOOTH:
                    if(mPlayModeModel!=null && mPlayModeModel.getModeSettingsModel()!=null){
                        BleManager.getInstance(PlayModePlayActivity2.this).writeSmooth(mPlayModeModel.getModeSettingsModel().getSmooth());
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the activity is showing, since playback drives the device
        // continuously.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_play_mode_play2);
        // The order matters: init reads views found by initView, and setListener attaches the
        // play-time listener only after the data is set.
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses playback and detaches the listener before telling the device to shut down, so no
        // late speed or vibrate callback writes after the shutdown command.
        mLineDrawView.pause();
        mLineDrawView.setOnPlayTimeListener(null);
        BleManager.getInstance(PlayModePlayActivity2.this).writeShutdown();
        BleManager.getInstance(this).setOnConnectStateListener(null);
    }

    /**
     * Binds the layout views; the line view is set to play in a circle and not to draw a Y scale.
     */
    private void initView() {
        mTitleBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleName = (TextView) findViewById(R.id.title_txt_name);
        mLineDrawView = (LineDrawView5) findViewById(R.id.mode_play_lineDrawView);
        mImgPlayCount = (ImageView) findViewById(R.id.mode_play_img_playCount);
        mImgCollectCount = (ImageView) findViewById(R.id.mode_play_img_collectCount);
        mImgLikeCount = (ImageView) findViewById(R.id.mode_play_img_likeCount);
        mImgMore = (ImageView) findViewById(R.id.mode_play_img_more);
        mImgPlay = (ImageView) findViewById(R.id.mode_play_img_play);
        mImgType = (ImageView) findViewById(R.id.mode_play_img_type);
        mTxtPlayCount = (TextView) findViewById(R.id.mode_play_txt_playCount);
        mTxtCollectCount = (TextView) findViewById(R.id.mode_play_txt_collectCount);
        mTxtLikeCount = (TextView) findViewById(R.id.mode_play_txt_likeCount);
        mTxtStartTime = (TextView) findViewById(R.id.mode_play_txt_start_time);
        mTxtEndTime = (TextView) findViewById(R.id.mode_play_txt_end_time);
        mSeekBar = (SeekBar) findViewById(R.id.mode_play_seek_bar);
        mLayoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
        txt_setting_position_min = (TextView) findViewById(R.id.txt_setting_position_min);
        txt_setting_position_max = (TextView) findViewById(R.id.txt_setting_position_max);
        txt_setting_smooth = (TextView) findViewById(R.id.txt_setting_smooth);
        mLineDrawView.setPlayCircle(true);
        mLineDrawView.setDrawYScale(false);
    }

    /**
     * Loads the mode from the intent, fills the line view and counters, then queues device setup
     * and playback. With no mode extra nothing is drawn and playback never starts.
     */
    private void init() {
        // Runs before the data is set so the preferred display mode is chosen before drawing
        // begins.
        change60RefreshRate();
        baseRequest = new RetrofitRequest();
        if (getIntent() != null) {
            // The mode must be sent under the "playModeModel" key; a missing extra leaves
            // mPlayModeModel null and the rest of init is skipped.
            mPlayModeModel = getIntent().getParcelableExtra("playModeModel");
        }
        if (mPlayModeModel != null) {
            mTitleName.setText(mPlayModeModel.getModeName());
            // The parsed array holds the maximum time at index 0 and the two point strings at 1
            // and 2; both lines are resampled to the view's interval time over that maximum.
            String[] strings = LineDataUtil.buildServerToClientData(mPlayModeModel.getModePoints());
            if (!TextUtils.isEmpty(strings[0])) {
                // Integer.parseInt throws NumberFormatException if index 0 is not a plain integer;
                // the empty case is skipped by the check above.
                int maxTime = Integer.parseInt(strings[0]);
                String firstArrayLine = LineDataUtil.buildToUIData(strings[1], mLineDrawView.getIntervalTime(), maxTime);
                String lastArrayLine = LineDataUtil.buildToUIData(strings[2], mLineDrawView.getIntervalTime(), maxTime);
                // The second curve is drawn and reported through onVibrateChange only when its
                // resampled string is non-empty.
                if (!TextUtils.isEmpty(lastArrayLine)) {
                    mLineDrawView.setVibrateLine(true);
                } else {
                    mLineDrawView.setVibrateLine(false);
                }
                //设置数据
                mLineDrawView.setData(firstArrayLine, lastArrayLine);
            }
            // isPrepared gates every play action: the start message, the play button and the
            // half-way play report all do nothing while it is false.
            if (!mLineDrawView.isDataEmpty()) {
                //准备绘图
                isPrepared = true;
            }
            //数量
            mTxtPlayCount.setText(StringUtils.getFormatNum(mPlayModeModel.getPlayCount()));
            mTxtCollectCount.setText(StringUtils.getFormatNum(mPlayModeModel.getCollectCount()));
            mTxtLikeCount.setText(StringUtils.getFormatNum(mPlayModeModel.getLikeCount()));
            // A liked or collected value of 1 selects the pressed icon; any other value shows the
            // plain icon.
            if (mPlayModeModel.getLiked() == 1) {
                mImgLikeCount.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_mode_item_like_pressed));
            } else {
                mImgLikeCount.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_mode_item_like));
            }
            if (mPlayModeModel.getCollected() == 1) {
                mImgCollectCount.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_mode_item_collect_pressed));
            } else {
                mImgCollectCount.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_mode_item_collect));
            }
            //格式化时间
            String endTime = ModeTimeUtil.formatMilliTime(mLineDrawView.getmTime());
            // The seek bar maximum is set to the view's total time, so seek progress and play time
            // share one unit and onPlayTime can set progress directly.
            mTxtEndTime.setText(endTime);
            //设置进度
            mSeekBar.setMax(mLineDrawView.getmTime());
            // initModeSettingsModel must run before getModeSettingsModel is read; without a
            // settings string the model is never built and the handler's null checks skip every
            // setup write.
            if(!TextUtils.isEmpty(mPlayModeModel.getModeSetting())){
                mLayoutSetting.setVisibility(View.VISIBLE);
                mPlayModeModel.initModeSettingsModel();
                int strokeMin = mPlayModeModel.getModeSettingsModel().getStrokeMin();
                txt_setting_position_min.setText(""+strokeMin);
                int strokeMax = mPlayModeModel.getModeSettingsModel().getStrokeMax();
                txt_setting_position_max.setText(""+strokeMax);
                txt_setting_smooth.setText(""+mPlayModeModel.getModeSettingsModel().getSmooth());
            }else{
                mLayoutSetting.setVisibility(View.GONE);
            }
            // Must run before the start message is sent, because it raises delayMillis by 200 for
            // each setup write it queues, which pushes playback behind them.
            initProductData();
            //开始播放
            mHandler.sendEmptyMessageDelayed(WHAT_PLAY_MODE_START, delayMillis);
            // Reset so later runs do not inherit the accumulated delay; for example, three queued
            // writes at 0, 200 and 400 ms leave it at 600, where playback starts.
            delayMillis=0;
        }
    }

    //选择不低于60帧且低于默认模式的刷新率
    private void change60RefreshRate() {
        // Any exception, such as a display query failing, is printed and the default refresh rate
        // is kept.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The first supported mode is the reference; for modes reporting 120, 90 and 60
                // Hz, 90 is the first that is at least 60 and below 120, so it is chosen.
                Display.Mode defaultMode = getWindowManager().getDefaultDisplay().getSupportedModes()[0];
                Display.Mode[] modes = getWindowManager().getDefaultDisplay().getSupportedModes();
                for (Display.Mode mode : modes) {
                    LogUtil.e("帧率：" + mode.getRefreshRate());
                    // The loop returns on the first match, so supported-mode order decides which
                    // rate wins when several qualify.
                    if (mode.getRefreshRate() >= 60 && mode.getRefreshRate() < defaultMode.getRefreshRate()) {
                        LogUtil.e("换成帧率：" + mode.getRefreshRate());
                        // Only the preferred mode id field of the window attributes is changed
                        // here; no other window attribute is touched.
                        getWindow().getAttributes().preferredDisplayModeId = mode.getModeId();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every click goes to this activity's onClick, which dispatches on the view id.
     */
    private void setListener() {
        mTitleBack.setOnClickListener(this);
        mLineDrawView.setOnPlayTimeListener(this);
        mImgCollectCount.setOnClickListener(this);
        mImgLikeCount.setOnClickListener(this);
        mImgMore.setOnClickListener(this);
        mImgPlay.setOnClickListener(this);
        mImgType.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    //获取can操作的列表
    private List<ActionAttachPopup2.ActionItem2> getActionList() {
        // Builds the popup entries from share state, ownership and userKing. A shared mode owned
        // by someone else with userKing 0 yields collect or uncollect plus report, while an
        // unshared mode of the current user yields rename, edit, modeShare, copy and delete.
        List<ActionAttachPopup2.ActionItem2> actionList = new ArrayList<>();
        if (mPlayModeModel != null) {
            //公开的模式且自己不是创建者时显示收藏/取消收藏
            if (mPlayModeModel.getShared() == 1) {
                // A null user model means no collect entry, and also no owner-only entries below,
                // since every ownership test requires a user.
                if (MyApplication.getApplication().getmUserModel() != null
                        && mPlayModeModel.getUserId() != MyApplication.getApplication().getmUserModel().getUserId()) {
                    if (mPlayModeModel.getCollected() == 1) {
                        actionList.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_delete, "uncollect"));
                    } else {
                        actionList.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_add, "addCollect"));
                    }
                }
            }
            if (mPlayModeModel.getShared() == 0) {
                //是自己的
                if (MyApplication.getApplication().getmUserModel() != null
                        && mPlayModeModel.getUserId() == MyApplication.getApplication().getmUserModel().getUserId()) {
                    actionList.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_rename, "rename"));
                    actionList.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_edit, "edit"));
                    actionList.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_share, "modeShare"));
                }
            }
            //userKing为1或是自己的
            if (mPlayModeModel.getUserKing() == 1
                    || MyApplication.getApplication().getmUserModel() != null
                    && mPlayModeModel.getUserId() == MyApplication.getApplication().getmUserModel().getUserId()) {
                // Since && binds tighter than ||, copy is added when userKing is 1 or when a
                // logged-in user owns the mode, whatever the share state.
                actionList.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_copy, "copy"));
            }
            //是自己的
            if (MyApplication.getApplication().getmUserModel() != null
                    && mPlayModeModel.getUserId() == MyApplication.getApplication().getmUserModel().getUserId()) {
                // Delete is offered to the owner in both share states, after the copy entry.
                actionList.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_delete, "delete"));
            }

            //是公开的
            if (mPlayModeModel.getShared() == 1) {
                // Report is added for any shared mode, including the user's own.
                actionList.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_report, "report"));
            }
        }
        return actionList;
    }

    private void showMorePopup(View view) {
        // Each listener below reads mPlayModeModel when clicked, so the popup acts on the model's
        // state at click time, not at popup creation.
        final ActionAttachPopup2 popup = new ActionAttachPopup2(PlayModePlayActivity2.this, getActionList());
        popup.setCollectClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the current collected flag, the same way the collect icon in
                // onClick does.
                if (mPlayModeModel.getCollected() == 1) {
                    playModeAction("uncollect", true);
                } else {
                    playModeAction("collect", true);
                }
            }
        });
        popup.setOnReportClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new ReportSelectDialog(PlayModePlayActivity2.this) {
                    @Override
                    public void btnSubmit(String selectedStr, String content) {
                        // The report dialog's reason and text go to complaint together with this
                        // mode's id.
                        complaint(mPlayModeModel.getModeId(), selectedStr, content);
                    }
                }.showDialog();
            }
        });
        popup.setOnShareClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing runs only after the confirm button; the server call shows a loading
                // dialog and the confirm dialog is dismissed right after the request starts.
                DialogUtil.showConfirmDialog(PlayModePlayActivity2.this, "prompt", "shareMode", null, "confirm", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playModeAction("share", true);
                        DialogUtil.dismissDialog();
                    }
                });
            }
        });
        popup.setOnRenameClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String modeName = mPlayModeModel.getModeName();
                new RenameDialog(PlayModePlayActivity2.this, modeName) {
                    @Override
                    public void btnSubmit(String newName) {
                        // Rename is the only action that sends a name; on success playModeAction
                        // stores it and updates the title.
                        playModeAction("rename", newName, true);
                    }
                }.show();
            }
        });
        popup.setOnDelClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showConfirmDialog(PlayModePlayActivity2.this, "prompt", "deleteMode", null, "confirm", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playModeAction("del", true);
                        DialogUtil.dismissDialog();
                    }
                });
            }
        });
        popup.setOnEditClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing needs BleManager status 2; any other status shows the
                // no-connected-device toast and no screen opens.
                if (BleManager.getInstance(PlayModePlayActivity2.this).getStatus() == 2) {
                    // A mode with non-empty mode data opens PlayModeCreateActivity, otherwise
                    // PlayModeCreateActivity2; both get the action name and the model under
                    // "editMode" with request code 18.
                    if(!TextUtils.isEmpty(mPlayModeModel.getModeData())){
                        Intent intent = new Intent(PlayModePlayActivity2.this, PlayModeCreateActivity.class);
                        intent.putExtra("action", "edit");
                        intent.putExtra("editMode", mPlayModeModel);
                        startActivityForResult(intent, 18);
                    }else{
                        Intent intent = new Intent(PlayModePlayActivity2.this, PlayModeCreateActivity2.class);
                        intent.putExtra("action", "edit");
                        intent.putExtra("editMode", mPlayModeModel);
                        startActivityForResult(intent, 18);
                    }
                } else {
                    String message = LanguageUtil.getLanguageByKey(PlayModePlayActivity2.this, "noConnectedDevice");
                    ToastUtil.showShortToastCenter(PlayModePlayActivity2.this, message);
                }

            }
        });
        popup.setOnCopyClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BleManager.getInstance(PlayModePlayActivity2.this).getStatus() == 2) {
                    if(!TextUtils.isEmpty(mPlayModeModel.getModeData())){
                        Intent intent = new Intent(PlayModePlayActivity2.this, PlayModeCreateActivity.class);
                        intent.putExtra("action", "copy");
                        intent.putExtra("editMode", mPlayModeModel);
                        startActivityForResult(intent, 18);
                    }else{
                        Intent intent = new Intent(PlayModePlayActivity2.this, PlayModeCreateActivity2.class);
                        intent.putExtra("action", "copy");
                        intent.putExtra("editMode", mPlayModeModel);
                        startActivityForResult(intent, 18);
                    }
                } else {
                    String message = LanguageUtil.getLanguageByKey(PlayModePlayActivity2.this, "noConnectedDevice");
                    ToastUtil.showShortToastCenter(PlayModePlayActivity2.this, message);
                }
            }
        });
        // The popup is anchored to the tapped view with an 8 dp offset converted to pixels.
        popup.showPop(view, MeasureUtil.dip2px(PlayModePlayActivity2.this, 8.0F));
    }

    /**
     * Convenience overload for actions that send no new name.
     */
    private void playModeAction(String actionParam, boolean isLoading) {
        playModeAction(actionParam, null, isLoading);
    }

    /**
     * Posts one action for this mode to the server with the stored token, running the request on
     * the io scheduler and handling the reply on the main thread. isLoad controls the progress
     * dialog, so the half-way "play" report runs without it.
     */
    private void playModeAction(final String action, final String newName, boolean isLoad) {
        if (mPlayModeModel == null) {
            return;
        }
        // The token is read from shared preferences on each call and cast to String.
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().playModeAction(token, mPlayModeModel.getModeId(), action, newName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayModeActionModel>(MyApplication.getApplication(), progressDialog, isLoad) {
                    @Override
                    protected void onSuccess(PlayModeActionModel jsonObject) {
                        // Replies whose success value is not 1 change nothing here; on success the
                        // counts shown come from the reply, not from a local increment.
                        if (jsonObject.getSuccess() == 1) {
                            if ("like".equals(action)) {
                                mPlayModeModel.setLiked(1);
                                mPlayModeModel.setLikeCount(jsonObject.getLikeCount());
                                mTxtLikeCount.setText(StringUtils.getFormatNum(jsonObject.getLikeCount()));
                                mImgLikeCount.setImageResource(R.mipmap.ic_play_mode_item_like_pressed);
                            } else if ("unlike".equals(action)) {
                                mPlayModeModel.setLiked(0);
                                mPlayModeModel.setLikeCount(jsonObject.getLikeCount());
                                mTxtLikeCount.setText(StringUtils.getFormatNum(jsonObject.getLikeCount()));
                                mImgLikeCount.setImageResource(R.mipmap.ic_play_mode_item_like);
                            } else if ("collect".equals(action)) {
                                mPlayModeModel.setCollected(1);
                                mPlayModeModel.setCollectCount(jsonObject.getCollectCount());
                                mTxtCollectCount.setText(StringUtils.getFormatNum(jsonObject.getCollectCount()));
                                mImgCollectCount.setImageResource(R.mipmap.ic_play_mode_item_collect_pressed);
                            } else if ("uncollect".equals(action)) {
                                mPlayModeModel.setCollected(0);
                                mPlayModeModel.setCollectCount(jsonObject.getCollectCount());
                                mTxtCollectCount.setText(StringUtils.getFormatNum(jsonObject.getCollectCount()));
                                mImgCollectCount.setImageResource(R.mipmap.ic_play_mode_item_collect);
                            } else if ("report".equals(action)) {
                                String string = LanguageUtil.getLanguageByKey(PlayModePlayActivity2.this, "reportedSuccess");
                                ToastUtil.showShortToastCenter(PlayModePlayActivity2.this, string);
                            } else if ("rename".equals(action)) {
                                mPlayModeModel.setModeName(newName);
                                mTitleName.setText(mPlayModeModel.getModeName());
                            } else if ("share".equals(action)) {
                                String complete = LanguageUtil.getLanguageByKey(PlayModePlayActivity2.this, "complete");
                                ToastUtil.showShortToastCenter(PlayModePlayActivity2.this, complete);
                            } else if ("del".equals(action)) {
                                String complete = LanguageUtil.getLanguageByKey(PlayModePlayActivity2.this, "complete");
                                ToastUtil.showShortToastCenter(PlayModePlayActivity2.this, complete);
                                // Deleting closes the player, because the mode it shows no longer
                                // exists on the server.
                                PlayModePlayActivity2.this.finish();
                            }
                        }
                    }
                });
    }

    /**
     * Sends a report for the given object id with the fixed object type "playMode", the chosen
     * reason and free text; a success toast is shown only when success is 1.
     */
    private void complaint(int objectID, String complaintReason, String content) {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().complaint(token, objectID, "playMode", complaintReason, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(PlayModePlayActivity2.this, progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel jsonObject) {
                        if (jsonObject.getSuccess() == 1) {
                            String msgValue = LanguageUtil.getLanguageByKey(PlayModePlayActivity2.this, "reportedSuccess");
                            ToastUtil.showShortToastCenter(PlayModePlayActivity2.this, msgValue);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.mode_play_img_collectCount:
                // Like and collect toggle from the model's current flag, and the flag flips only
                // when the server reply succeeds, so a failed request leaves the icon unchanged.
                if (mPlayModeModel != null) {
                    if (mPlayModeModel.getCollected() == 1) {
                        playModeAction("uncollect", true);
                    } else {
                        playModeAction("collect", true);
                    }
                }
                break;
            case R.id.mode_play_img_likeCount:
                if (mPlayModeModel != null) {
                    if (mPlayModeModel.getLiked() == 1) {
                        playModeAction("unlike", true);
                    } else {
                        playModeAction("like", true);
                    }
                }
                break;
            case R.id.mode_play_img_more:
                if (mPlayModeModel != null) {
                    showMorePopup(v);
                }
                break;
            case R.id.mode_play_img_play:
                // The play button has no effect until data is prepared; icon, view state and
                // isPlay change together so they stay in step.
                if (isPrepared) {
                    //已加载完毕时切换播放/暂停
                    if (isPlay) {
                        mImgPlay.setImageDrawable(getResources().getDrawable(R.mipmap.ic_mode_play));
                        mLineDrawView.pause();
                    } else {
                        mImgPlay.setImageDrawable(getResources().getDrawable(R.mipmap.ic_mode_pause));
                        mLineDrawView.play();
                    }
                    // Flipped after the branch, so the branch above tests the state before the
                    // click.
                    isPlay = !isPlay;
                }
                break;
            case R.id.mode_play_img_type:
                // Switches between single play (0) and loop play (1); onComplete reads this value
                // when playback reaches the end.
                if (mPlayType == 1) {
                    mPlayType = 0;
                    mImgType.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_type_single));
                    ToastUtil.showShortToastCenter(this, LanguageUtil.getLanguageByKey(this, "singlePlay"));
                } else {
                    mPlayType = 1;
                    mImgType.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_type_cycle));
                    ToastUtil.showShortToastCenter(this, LanguageUtil.getLanguageByKey(this, "loopPlay"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onComplete() {
        // Posted to the UI thread because it changes views and isPlay.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In loop mode the line restarts at once; in single mode playback stops and the
                // play icon is restored.
                if (mPlayType == 1) {
                    if (mLineDrawView != null) {
                        mLineDrawView.play();
                    }
                } else {
                    isPlay = false;
                    // Clearing the last sent values makes the next play send its first speed and
                    // vibrate values even when they equal what was last sent.
                    lastSpeed = 0;
                    lastVibrate = 0;
                    if (mLineDrawView != null) {
                        mLineDrawView.pause();
                    }
                    mImgPlay.setImageDrawable(getResources().getDrawable(R.mipmap.ic_mode_play));
                }
                // When the connected device's reversal flag is 1, reversal is closed at the end of
                // each pass, in loop mode as well.
                if(BleManager.getInstance(PlayModePlayActivity2.this).getmConnBleDevice().getReversal() == 1){
                    BleManager.getInstance(PlayModePlayActivity2.this).writeCloseReversal();
                }
            }
        });
    }

    @Override
    public void onPlayTime(int playTime) {
        LogUtil.e("onPlayTime:" + playTime);
        //播放超过一半时告诉服务器
        if (isPrepared && !isSendPlay && playTime > mSeekBar.getMax() / 2) {
            // Set before the request so the play count is reported at most once per activity; for
            // example, with a maximum of 20000 the report fires at the first play time above
            // 10000.
            isSendPlay = true;
            playModeAction("play", false);
        }
        mTxtStartTime.setText(ModeTimeUtil.formatMilliTime(playTime));
        // While the user drags the seek bar, playback keeps the time label updated but does not
        // move the thumb under the finger.
        if (!isDownSeek) {
            mSeekBar.setProgress(playTime);
        }
    }

    @Override
    public void onSpeedChange(int changeSpeed) {
        LogUtil.e("onSpeedChange " + changeSpeed + ", " + lastSpeed);
        // Writes only on change, so a steady stretch of the curve costs one Bluetooth write.
        if (changeSpeed != lastSpeed) {
            LogUtil.e("发送：" + changeSpeed);
            BleManager.getInstance(PlayModePlayActivity2.this).writeModeLine1(changeSpeed);
            lastSpeed = changeSpeed;
        }
    }

    @Override
    public void onVibrateChange(int changeVibrate) {
        // Same change-only rule as onSpeedChange, for the second line.
        if (changeVibrate != lastVibrate) {
            BleManager.getInstance(this).writeModeLine2(changeVibrate);
            lastVibrate = changeVibrate;
        }
    }

    @Override
    public void onLinePause() {
        LogUtil.e("onLinePause()");
        // For the "CC_SMS" product type nothing is written on pause and the last sent values are
        // kept.
        if (MyApplication.getApplication().getmProductModel() != null
                && MyApplication.getApplication().getmProductModel().getType() != null
                && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
            return;
        }
        // Speed is set to 0 at once and lastSpeed reset, so resuming at the same speed sends it
        // again.
        BleManager.getInstance(PlayModePlayActivity2.this).writeModeLine1(0);
        lastSpeed = 0;
        if (mLineDrawView.isVibrateLine()) {
            // The vibrate stop goes out 100 ms after the speed stop, and only when a vibrate line
            // exists, so the two writes are spaced apart.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BleManager.getInstance(PlayModePlayActivity2.this).writeModeLine2(0);
                    lastVibrate = 0;
                }
            }, 100);
        }
    }

    @Override
    public void onFunData(String cmd,String value) {
        // Both strings are parsed as hexadecimal; text that is not valid hex throws
        // NumberFormatException.
        int cmdValue = Integer.valueOf(cmd,16);
        // For command value 0xFF, value 0 closes reversal and value 1 opens it; other values and
        // other commands are ignored. For example, cmd "FF" with value "01" opens reversal.
        if(cmdValue == 0xFF){
            int valueInt = Integer.valueOf(value,16);
            if(valueInt == 0){
                BleManager.getInstance(PlayModePlayActivity2.this).writeCloseReversal();
            }else if(valueInt == 1){
                BleManager.getInstance(PlayModePlayActivity2.this).writeOpenReversal();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops onPlayTime from moving the thumb while the user holds it.
        isDownSeek = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the thumb lets onPlayTime drive the seek bar again.
        isDownSeek = false;
        int progress = seekBar.getProgress();
        // Rounds the target down to a multiple of 5 before seeking; for example, 1237 has
        // remainder 2 and becomes 1235.
        int remain = progress % 5;
        if (remain != 0) {
            progress = progress - remain;
        }
        mLineDrawView.setPlayTime(progress);
    }

    /**
     * Spacing in milliseconds between the queued setup messages in initProductData.
     */
    int defDelayMillils=200;
    private void initProductData(){
        // Setup writes are queued only for the "CC_SMS" product type with a connected product at
        // the stored device address; otherwise delayMillis stays 0 and playback starts without
        // delay.
        if (MyApplication.getApplication().getmProductModel() == null) {
            return;
        }
        if (MyApplication.getApplication().getmProductModel().getType() == null) {
            return;
        }
        if ( ! MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
            return;
        }
        if(BleManager.getInstance(PlayModePlayActivity2.this).getConnBleProduct(MyApplication.getApplication().getDeviceAddress())==null){
            return;
        }
        BleDeviceModel bleDeviceModel = BleManager.getInstance(PlayModePlayActivity2.this).getConnBleProduct(MyApplication.getApplication().getDeviceAddress()).getConnBleDevice();
        if (bleDeviceModel.getRunMode() != 1) {//运行模式不为1时切换为手动模式
            // The handler sends the manual run-mode write when this message fires, ahead of the
            // position and smooth writes.
            mHandler.sendEmptyMessageDelayed(WHAT_PLAY_MODE_MANUAL,delayMillis);
            delayMillis += defDelayMillils;
        }
        // Each value is written only if it differs from the device's current value, and each write
        // is 200 ms after the last. For example, if run mode differs and only the stop position
        // differs, manual goes at 0 ms, stop position at 200 ms, and playback starts at 400 ms.
        if (mPlayModeModel != null&& mPlayModeModel.getModeSettingsModel()!=null) {
            if(bleDeviceModel.getStartPosition()!=mPlayModeModel.getModeSettingsModel().getStrokeMin()){
                mHandler.sendEmptyMessageDelayed(WHAT_PLAY_MODE_START_PIS,delayMillis);
                delayMillis += defDelayMillils;
            }
            if(bleDeviceModel.getStopPosition()!=mPlayModeModel.getModeSettingsModel().getStrokeMax()){
                mHandler.sendEmptyMessageDelayed(WHAT_PLAY_MODE_STOP_PIS,delayMillis);
                delayMillis += defDelayMillils;
            }
            if(bleDeviceModel.getSmoothness()!=mPlayModeModel.getModeSettingsModel().getSmooth()){
                mHandler.sendEmptyMessageDelayed(WHAT_PLAY_MODE_SMOOTH,delayMillis);
                delayMillis += defDelayMillils;
            }

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edit and copy screens are started with request code 18, and their result is only
        // logged here; the displayed mode is not reloaded.
        LogUtil.e("创建模式界面返回requestCode："+requestCode+", resultCode:"+resultCode);
    }
}
