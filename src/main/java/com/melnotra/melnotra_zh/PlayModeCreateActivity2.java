/*
 * Records, edits and saves a play mode. A LineDrawView5 holds a speed curve, plus a vibrate curve
 * for CC_SMV products, and the toolbar buttons drive its record, pause, play, select, copy, paste,
 * delete and snippet-list states. While the curve records or plays, its listener callbacks send
 * speed, vibrate and reversal values to the device through BleManager and keep the seek bar and
 * time labels in step. A paged list of saved snippets is fetched from the server, and a tapped
 * snippet is appended to the curve. On save the curve is serialized with LineDataUtil and posted,
 * either under the edited mode's id or under a newly entered name. onCreate must run initView,
 * then init, then setListener, because init builds the adapter that setListener attaches to.
 */
package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.adapter.PlayModeListAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.PlayModeSettingDialog;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.ModeBlockModel;
import com.melnotra.melnotra_zh.model.ModeSettingModel;
import com.melnotra.melnotra_zh.model.PlayModeCreateModel;
import com.melnotra.melnotra_zh.model.PlayModeModel;
import com.melnotra.melnotra_zh.surface_view.LineDataUtil;
import com.melnotra.melnotra_zh.surface_view.LineDrawView5;
import com.melnotra.melnotra_zh.surface_view.listener.OnPlayTimeListener;
import com.melnotra.melnotra_zh.surface_view.listener.OnRecodeTimeListener;
import com.melnotra.melnotra_zh.surface_view.listener.OnSelectTimeListener;
import com.melnotra.melnotra_zh.surface_view.listener.OnStatusChangeListener;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.ModeTimeUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.BothWayArrowView;
import com.melnotra.melnotra_zh.view.TouchLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every toolbar and title button routes to onClick, which dispatches on the view id.
 */
public class PlayModeCreateActivity2 extends BaseActivity implements View.OnClickListener {

    private TextView mTitleName;
    private ImageView mTitleBack;
    private ImageView mTitleBluetooth;

    private TextView mTxtStartTime;
    private TextView mTxtEndTime;
    private SeekBar mSeekTime;
    private LineDrawView5 mLineDrawView;

    private ImageView mImgModeStart;
    private ImageView mImgModeStop;
    private ImageView mImgModePlay;
    private ImageView mImgModeSelect;
    private ImageView mImgModeCopy;
    private ImageView mImgModePaste;
    private ImageView mImgModeDel;
    private ImageView mImgModeList;
    private ImageView mImgModeSetting;
    private TextView mBtnSave;

    private LinearLayout mLayoutModeList;
    private TextView mTxtModeList;
    private SmartRefreshLayout mRefreshLayoutMode;
    private RecyclerView mRecyclerMode;

    private PlayModeListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * Snippets shown in the list. The adapter holds this same instance, so it is cleared and
     * appended in place and never replaced.
     */
    private List<ModeBlockModel.ModeBlock> mList;
    /**
     * Paging cursor taken from the last snippet response. Null or empty means the next successful
     * response starts the list over.
     */
    private String mRequestId;

    private FrameLayout mLayoutTouch;
    private FrameLayout mTouchBgLayout;
    private FrameLayout mTouchBgLayout1;
    private TouchLayout mTouchLayout;
    private TouchLayout mTouchLayout1;
    private ImageView mImgTouch;

    private LinearLayout mLayoutPlug;
    private LinearLayout mLayoutArrow;
    private BothWayArrowView mArrowBoth;
    private ImageView mImgGesture;
    private ImageView img_reversal;

    /**
     * Mode passed in under the "editMode" extra. When present, its points preload the curve, and
     * with action "edit" saving overwrites it.
     */
    private PlayModeModel mEditMode = null;

    /**
     * True while the user drags the seek bar, so recording and playback callbacks stop moving the
     * thumb under the finger.
     */
    private boolean isTouchSeek = false;

    /**
     * The "action" extra. Only the value "edit" makes save reuse mEditMode's id and name.
     */
    private String action;

    private RetrofitRequest baseRequest;

    /**
     * Last values sent to or read from the device. Speed and vibrate act as caches so each new
     * value is written once, and lastReversal is the state the reversal button toggles from.
     */
    private int lastSpeed = 0;
    private int lastVibrate = 0;
    private int lastReversal = 0;

    private ActivityResultLauncher mBluetoothLauncher;
    private PlayModeSettingDialog playModeSettingDialog;

    /**
     * Delay for the next queued settings write in initData. Each queued write adds 200 ms, so when
     * all three settings differ they go out at 0, 200 and 400 ms.
     */
    private int delayMillis = 0;

    private static final int WHAT_PLAY_MODE_MANUAL = 2;
    private static final int WHAT_PLAY_MODE_START_PIS = 3;
    private static final int WHAT_PLAY_MODE_STOP_PIS = 4;
    private static final int WHAT_PLAY_MODE_SMOOTH = 5;


    /**
     * Main-thread handler that runs queued device writes. The START, STOP and SMOOTH cases read
     * the edited mode's settings at delivery time and do nothing if the mode or its settings are
     * missing. Returning false lets Handler.handleMessage run after this callback.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_PLAY_MODE_MANUAL:
                    BleManager.getInstance(PlayModeCreateActivity2.this).writeRunManual();
                    break;
                case WHAT_PLAY_MODE_START_PIS:
                    if(mEditMode !=null && mEditMode.getModeSettingsModel()!=null){
                        BleManager.getInstance(PlayModeCreateActivity2.this).writeStartPosition(mEditMode.getModeSettingsModel().getStrokeMin());
                    }
                    break;
                case WHAT_PLAY_MODE_STOP_PIS:
                    if(mEditMode !=null && mEditMode.getModeSettingsModel()!=null) {
                        BleManager.getInstance(PlayModeCreateActivity2.this).writeStopPosition(mEditMode.getModeSettingsModel().getStrokeMax());
                    }
                    break;
                case WHAT_PLAY_MODE_SMOOTH:
                    if(mEditMode !=null && mEditMode.getModeSettingsModel()!=null) {
                        BleManager.getInstance(PlayModeCreateActivity2.this).writeSmooth(mEditMode.getModeSettingsModel().getSmooth());
                    }
                    break;
            }
            return false;
        }
    });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of calls matters: init loads the edit data and creates mAdapter, and
        // setListener then dereferences that adapter and attaches listeners to views that init has
        // configured.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_mode_create2);
        initView();
        init();
        setListener();
    }

    @Override
    public void onBackPressed() {
        // Any curve data counts as unsaved, so leaving asks for confirmation first. Confirming
        // dismisses the dialog and calls the base back handling directly, so this check does not
        // run a second time.
        if(mLineDrawView!=null && !mLineDrawView.isDataEmpty()){
            DialogUtil.showConfirmDialog(PlayModeCreateActivity2.this, "prompt", "unsavedData",
                    null, "confirm", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.dismissDialog();
                    PlayModeCreateActivity2.super.onBackPressed();
                }
            });
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shutdown write is posted 100 ms later on a new Handler bound to the main looper, so
        // it runs after destruction. The receiver registered in makeFilter is removed right after
        // the post.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance(PlayModeCreateActivity2.this).writeShutdown();
            }
        },100);
        unRegisterReceiver();
    }

    private void initView() {
        this.mTitleBack = (ImageView) this.findViewById(R.id.title_img_back);
        this.mTitleName = (TextView) this.findViewById(R.id.title_txt_name);
        this.mTitleBluetooth = (ImageView) this.findViewById(R.id.title_img_bluetooth);

        this.mLineDrawView = (LineDrawView5) this.findViewById(R.id.lineDrawView5);

        this.mTxtStartTime = (TextView) this.findViewById(R.id.txt_start_time);
        this.mTxtEndTime = (TextView) this.findViewById(R.id.txt_end_time);

        this.mSeekTime = (SeekBar) this.findViewById(R.id.seek_time);

        this.mImgModeStart = (ImageView) this.findViewById(R.id.img_mode_start);
        this.mImgModeStop = (ImageView) this.findViewById(R.id.img_mode_stop);
        this.mImgModePlay = (ImageView) this.findViewById(R.id.img_mode_play);
        this.mImgModeSelect = (ImageView) this.findViewById(R.id.img_mode_select);
        this.mImgModeCopy = (ImageView) this.findViewById(R.id.img_mode_copy);
        this.mImgModePaste = (ImageView) this.findViewById(R.id.img_mode_paste);
        this.mImgModeDel = (ImageView) this.findViewById(R.id.img_mode_del);
        this.mImgModeList = (ImageView) this.findViewById(R.id.img_mode_list);
        this.mImgModeSetting = (ImageView) this.findViewById(R.id.img_mode_setting);

        this.mBtnSave = (TextView) this.findViewById(R.id.btn_save);

        this.mLayoutModeList = (LinearLayout) this.findViewById(R.id.layout_mode_list);
        this.mTxtModeList = (TextView) this.findViewById(R.id.txt_mode_list);
        this.mRefreshLayoutMode = (SmartRefreshLayout) this.findViewById(R.id.refreshLayout_mode);
        this.mRecyclerMode = (RecyclerView) this.findViewById(R.id.recycler_mode);

        this.mLayoutTouch = (FrameLayout) this.findViewById(R.id.layout_touch);
        this.mTouchBgLayout = (FrameLayout) this.findViewById(R.id.layout_bg);
        this.mTouchBgLayout1 = (FrameLayout) this.findViewById(R.id.layout_bg1);
        this.mTouchLayout = (TouchLayout) this.findViewById(R.id.touch_layout);
        this.mTouchLayout1 = (TouchLayout) this.findViewById(R.id.touch_layout1);
        this.mImgTouch = (ImageView) this.findViewById(R.id.img_touch);

        this.mLayoutPlug = (LinearLayout) this.findViewById(R.id.layout_plug);
        this.mLayoutArrow = (LinearLayout) this.findViewById(R.id.layout_arrow);
        this.mArrowBoth = (BothWayArrowView) this.findViewById(R.id.arrow_both);
        this.mImgGesture = (ImageView) this.findViewById(R.id.img_gesture);
        this.img_reversal = (ImageView) this.findViewById(R.id.img_reversal);

        LanguageUtil.setText(this, mTitleName, "addMode");
        LanguageUtil.setText(this, mTxtModeList, "selectSnippet");
        LanguageUtil.setText(this, mBtnSave, "complete");

        // Both time labels start at zero, and the seek bar has no range until the line view
        // reports a recording length through onRecodeTime.
        this.mTxtStartTime.setText("00:00");
        this.mTxtEndTime.setText("00:00");
        this.mSeekTime.setMax(0);
    }


    private void init() {
        baseRequest = new RetrofitRequest();

        // initData runs first, so any edited curve is already loaded when refreshBtn below picks
        // the button states.
        initData();

        // Status 2 from BleManager shows the connected icon and any other value shows the
        // disconnected one. The connection-state broadcast in mReceiver uses the same rule.
        if (BleManager.getInstance(PlayModeCreateActivity2.this).getStatus() == 2) {
            mTitleBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_connect));
        } else {
            mTitleBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_disconnect));
        }

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerMode.setLayoutManager(mLayoutManager);
        mList = new ArrayList<>();
        mAdapter = new PlayModeListAdapter(this, mList);
        mRecyclerMode.setAdapter(mAdapter);

        initActivityResult();
        refreshBtn();

        // The receiver stays registered until onDestroy calls unRegisterReceiver.
        makeFilter();

        // Triggers the refresh listener set in setListener, which requests the first snippet page
        // with a null cursor.
        mRefreshLayoutMode.autoRefresh();
    }

    /**
     * 初始化待编辑模式的数据显示
     */
    private void initData() {
        // The product layout is applied before the curve is loaded, because it switches the
        // vibrate line on or off.
        initProductData();
        try {
            if (getIntent() != null) {
                action = getIntent().getStringExtra("action");
                mEditMode = getIntent().getParcelableExtra("editMode");

                if (mEditMode != null) {
                    try {
                        // buildServerToClientData splits the stored points. Index 0 holds the
                        // stored sample interval, index 1 the speed series and index 2 the vibrate
                        // series, and both series are resampled from that interval to the view's
                        // interval. An empty interval leaves the curve empty.
                        String[] strMode = LineDataUtil.buildServerToClientData(mEditMode.getModePoints());

                        if(!TextUtils.isEmpty(strMode[0])) {
                            int interval = Integer.parseInt(strMode[0]);
                            String xData = LineDataUtil.buildToUIData(strMode[1], mLineDrawView.getIntervalTime(), interval);
                            String yVibrateData = LineDataUtil.buildToUIData(strMode[2], mLineDrawView.getIntervalTime(), interval);
                            mLineDrawView.setData(xData, yVibrateData);
                        }

                        // For CC_SMS products with stored settings, only the settings that differ
                        // from the connected device are queued, each 200 ms after the one before.
                        // For example, if only the stop position differs, a single STOP write is
                        // queued at the current delay.
                        if (!TextUtils.isEmpty(mEditMode.getModeSetting())) {
                            mEditMode.initModeSettingsModel();
                            if (mEditMode.getModeSettingsModel() != null && MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null
                                    && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
                                if(BleManager.getInstance(PlayModeCreateActivity2.this).getmConnBleDevice().getStartPosition()!=mEditMode.getModeSettingsModel().getStrokeMin()) {
                                    mHandler.sendEmptyMessageDelayed(WHAT_PLAY_MODE_START_PIS, delayMillis);
                                    delayMillis += 200;
                                }
                                if(BleManager.getInstance(PlayModeCreateActivity2.this).getmConnBleDevice().getStopPosition()!=mEditMode.getModeSettingsModel().getStrokeMax()){
                                    mHandler.sendEmptyMessageDelayed(WHAT_PLAY_MODE_STOP_PIS, delayMillis);
                                    delayMillis += 200;
                                }
                                if(BleManager.getInstance(PlayModeCreateActivity2.this).getmConnBleDevice().getSmoothness()!=mEditMode.getModeSettingsModel().getSmooth()) {
                                    mHandler.sendEmptyMessageDelayed(WHAT_PLAY_MODE_SMOOTH, delayMillis);
                                    delayMillis += 200;
                                }
                            }

                        }
                    } catch (Exception e) {
                        // A failure while parsing or queuing is logged. Whatever was already
                        // loaded stays in place, and the screen still opens.
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCanNotEdit(View v) {
        v.setFocusable(false);
        v.setFocusableInTouchMode(false);
    }

    public void setCanEdit(View v) {
        v.setFocusable(false);
        v.setFocusableInTouchMode(false);
    }

    private void setListener() {
        this.mTitleBack.setOnClickListener(this);
        this.mTitleBluetooth.setOnClickListener(this);

        this.mImgModeStart.setOnClickListener(this);
        this.mImgModeStop.setOnClickListener(this);
        this.mImgModePlay.setOnClickListener(this);
        this.mImgModeSelect.setOnClickListener(this);
        this.mImgModeCopy.setOnClickListener(this);
        this.mImgModePaste.setOnClickListener(this);
        this.mImgModeDel.setOnClickListener(this);
        this.mImgModeList.setOnClickListener(this);
        this.mImgModeSetting.setOnClickListener(this);

        this.mBtnSave.setOnClickListener(this);
        // Caps the snippet panel at 200 dp whenever the layout changes.
        mLayoutModeList.getViewTreeObserver().addOnGlobalLayoutListener(new OnViewGlobalLayoutListener(mLayoutModeList, MeasureUtil.dip2px(PlayModeCreateActivity2.this, 200)));
        // Refresh clears the cursor before requesting, so the success handler clears the list.
        // Load more passes the current cursor to fetch the next page.
        mRefreshLayoutMode.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                playModeBlock(mRequestId);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                mRequestId = null;
                playModeBlock(null);
            }
        });

        // A tapped snippet is resampled the same way as the edited mode in initData, but it is
        // appended with addData instead of replacing the curve.
        mAdapter.setOnItemClickListener(new PlayModeListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    if(mLineDrawView!=null) {
                        String[] strMode = LineDataUtil.buildServerToClientData(mList.get(position).getBlockData());
                        if (!TextUtils.isEmpty(strMode[0])) {
                            int interval = Integer.parseInt(strMode[0]);
                            String xData = LineDataUtil.buildToUIData(strMode[1], mLineDrawView.getIntervalTime(), interval);
                            String yVibrateData = LineDataUtil.buildToUIData(strMode[2], mLineDrawView.getIntervalTime(), interval);
                            mLineDrawView.addData(xData, yVibrateData);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.e("onItemClick(" + position + "):" + mList.get(position).getBlockData());
            }
        });

        // Scale values from the speed touch area set the curve's speed scale. A change also hides
        // the arrow hint and removes its listener, so the gesture image stops rotating.
        mTouchLayout.setOnScaleChangeListener(new TouchLayout.OnScaleChangeListener() {

            @Override
            public void onScaleChange(int scale) {
                mLineDrawView.setmCurrentScale(scale);

                if (mLayoutArrow.getVisibility() != View.GONE) {
                    mLayoutArrow.setVisibility(View.GONE);
                    mArrowBoth.setOnValueListener(null);
                }
            }
        });

        // Vibrate counterpart of the speed touch area: its scale goes to the vibrate curve, and it
        // hides the arrow hint in the same way.
        mTouchLayout1.setOnScaleChangeListener(new TouchLayout.OnScaleChangeListener() {

            @Override
            public void onScaleChange(int scale) {

                mLineDrawView.setmCurrentVibrateScale(scale);

                if (mLayoutArrow.getVisibility() != View.GONE) {
                    mLayoutArrow.setVisibility(View.GONE);
                    mArrowBoth.setOnValueListener(null);
                }
            }
        });

        // The recorded length becomes the seek bar's range and the end label. While recording, the
        // current position equals that length, so the thumb and the start label follow the end
        // unless the user is dragging.
        mLineDrawView.setOnRecodeTimeListener(new OnRecodeTimeListener() {
            @Override
            public void onRecodeTime(int time) {
                LogUtil.e("onRecodeTime time:" + time);
                mSeekTime.setMax(time);
                mTxtEndTime.setText(ModeTimeUtil.formatMilliTime(time));

                if (mLineDrawView.isRecord()) {
                    if (!isTouchSeek) {
                        mSeekTime.setProgress(time);
                    }
                    mTxtStartTime.setText(ModeTimeUtil.formatMilliTime(time));
                }
            }
        });

        // During playback the thumb and the start label follow the play position, again only while
        // the user is not dragging.
        mLineDrawView.setOnPlayTimeListener(new OnPlayTimeListener() {
            @Override
            public void onPlayTime(int time) {
                LogUtil.e("onPlayTime:" + time);
                if (!isTouchSeek) {
                    mSeekTime.setProgress(time);
                }
                mTxtStartTime.setText(ModeTimeUtil.formatMilliTime(time));
            }

            @Override
            public void onSpeedChange(int speed) {
                LogUtil.e("onSpeedChange:" + speed);
                // Speed is written only when it changes and a device object exists. For example,
                // reports of 30, 30 and 40 produce writes of 30 and 40.
                if (speed != lastSpeed && BleManager.getInstance(PlayModeCreateActivity2.this).getmConnBleDevice() != null) {
                    BleManager.getInstance(PlayModeCreateActivity2.this).writeModeLine1(speed);
                    lastSpeed = speed;
                }
            }

            @Override
            public void onVibrateChange(int vibrate) {

                // Vibrate follows the same rule as speed: a write is sent only for a new value
                // while a device object exists.
                if (vibrate != lastVibrate && BleManager.getInstance(PlayModeCreateActivity2.this).getmConnBleDevice() != null) {
                    BleManager.getInstance(PlayModeCreateActivity2.this).writeModeLine2(vibrate);
                    lastVibrate = vibrate;
                }
            }

            @Override
            public void onComplete() {
                LogUtil.e("onComplete");
            }

            @Override
            public void onLinePause() {

                // On pause, every product except CC_SMS is brought to rest. Speed goes to 0 at
                // once and vibrate goes to 0 100 ms later, each only if its last sent value was
                // non-zero. CC_SMS products keep their last values.
                if (MyApplication.getApplication().getmProductModel() == null || MyApplication.getApplication().getmProductModel().getType() == null || !MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
                    if (lastSpeed != 0) {
                        BleManager.getInstance(PlayModeCreateActivity2.this).writeModeLine1(0);
                        lastSpeed = 0;
                    }
                    if (lastVibrate != 0) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance(PlayModeCreateActivity2.this).writeModeLine2(0);
                                lastVibrate = 0;
                            }
                        }, 100);
                    }
                }
            }

            @Override
            public void onFunData(String data0, String data1) {
                LogUtil.e("onFunData data0:" + data0 + ", data1:" + data1);
                // Function entries from the curve arrive as hex strings. Code 0xFF carries the
                // reversal state: value 0 turns it off and value 1 turns it on, and the icon flips
                // to match. Other codes and values are ignored. Reversal is written to the device
                // only from here.
                if (Integer.valueOf(data0, 16) == 0xFF) {
                    int value = Integer.valueOf(data1, 16);
                    if (value == 0) {
                        AnimUtil.rotate(img_reversal, 0);
                        img_reversal.setRotationY(0);
                        BleManager.getInstance(PlayModeCreateActivity2.this).writeCloseReversal();
                    } else if (value == 1) {
                        AnimUtil.rotate(img_reversal, 1);
                        img_reversal.setRotationY(180);
                        BleManager.getInstance(PlayModeCreateActivity2.this).writeOpenReversal();
                    }

                }
            }
        });

        mLineDrawView.setOnSelectTimeListener(new OnSelectTimeListener() {
            @Override
            public void onSelectTime(int startTime, int endTime) {
                LogUtil.e("onSelectTime() startTime：" + startTime + ", endTime：" + endTime);
            }
        });

        mLineDrawView.setOnStatusChangeListener(new OnStatusChangeListener() {
            @Override
            public void OnStatusChange() {
                // Button states are recomputed after every status change of the line view.
                refreshBtn();
            }
        });

        mSeekTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb moves playback to the chosen time and lets the callbacks
                // move the thumb again.
                isTouchSeek = false;
                mLineDrawView.setPlayTime(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTouchSeek = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        mArrowBoth.setOnValueListener(new BothWayArrowView.OnValueListener() {

            @Override
            public void onValueChange(float value) {
                // Rotation is value × -45 degrees. For example, 1 gives -45 degrees and -0.5 gives
                // 22.5 degrees.
                mImgGesture.setRotation(value * -45);
            }
        });

        img_reversal.setOnClickListener(this);
    }

    /**
     * Derives the toolbar images and enabled flags from the line view's record, play, select, copy
     * and list states. The blocks run in order and later blocks override earlier ones, so
     * reordering them changes the result. Empty data always disables play and select, and an
     * active selection always disables start and play.
     */
    private void refreshBtn() {

        if (mLineDrawView.isRecord()) {
            mImgModeStart.setImageResource(R.mipmap.btn_mode_edit_start_purple);
            mImgModeStart.setEnabled(false);
            mImgModeStop.setImageResource(R.mipmap.btn_mode_edit_stop_white);
            mImgModeStop.setEnabled(true);
            mImgModePlay.setImageResource(R.mipmap.btn_mode_edit_play_gray);
            mImgModePlay.setEnabled(false);
            mImgModeSelect.setImageResource(R.mipmap.btn_mode_edit_select_gray);
            mImgModeSelect.setEnabled(false);
        } else {
            mImgModeStart.setImageResource(R.mipmap.btn_mode_edit_start_white);
            mImgModeStart.setEnabled(true);
            mImgModeStop.setImageResource(R.mipmap.btn_mode_edit_stop_gray);
            mImgModeStop.setEnabled(false);
            // With data and no playback, play and select are offered. If playback is running, the
            // next block turns play purple and turns select off.
            if (!mLineDrawView.isDataEmpty()) {
                mImgModePlay.setImageResource(R.mipmap.btn_mode_edit_play_white);
                mImgModePlay.setEnabled(true);
                if (!mLineDrawView.isPlay()) {
                    mImgModeSelect.setImageResource(R.mipmap.btn_mode_edit_select_white);
                    mImgModeSelect.setEnabled(true);
                }
            }

            if (mLineDrawView.isPlay()) {
                mImgModeStart.setImageResource(R.mipmap.btn_mode_edit_start_gray);
                mImgModeStart.setEnabled(false);
                mImgModePlay.setImageResource(R.mipmap.btn_mode_edit_play_purple);
                mImgModePlay.setEnabled(true);
                mImgModeStop.setImageResource(R.mipmap.btn_mode_edit_stop_white);
                mImgModeStop.setEnabled(true);
                mImgModeSelect.setImageResource(R.mipmap.btn_mode_edit_select_gray);
                mImgModeSelect.setEnabled(false);
            } else {
                mImgModeStop.setImageResource(R.mipmap.btn_mode_edit_stop_gray);
                mImgModeStop.setEnabled(false);
            }
        }

        // Empty data overrides every branch above.
        if (mLineDrawView.isDataEmpty()) {
            mImgModePlay.setImageResource(R.mipmap.btn_mode_edit_play_gray);
            mImgModePlay.setEnabled(false);
            mImgModeSelect.setImageResource(R.mipmap.btn_mode_edit_select_gray);
            mImgModeSelect.setEnabled(false);
        }

        if (mLineDrawView.isSelect()) {
            mImgModeStart.setImageResource(R.mipmap.btn_mode_edit_start_gray);
            mImgModeStart.setEnabled(false);
            mImgModePlay.setImageResource(R.mipmap.btn_mode_edit_play_gray);
            mImgModePlay.setEnabled(false);
            mImgModeSelect.setImageResource(R.mipmap.btn_mode_edit_select_purple);
            mImgModeSelect.setEnabled(true);
            mImgModeCopy.setImageResource(R.mipmap.btn_mode_edit_copy_white);
            mImgModeCopy.setEnabled(true);
            mImgModeDel.setImageResource(R.mipmap.btn_mode_edit_del_white);
            mImgModeDel.setEnabled(true);
        } else {
            // Outside selection, the select icon is white only when selecting would be possible.
            // Its enabled flag keeps whatever the blocks above set.
            if (!mLineDrawView.isDataEmpty() && !mLineDrawView.isRecord() && !mLineDrawView.isPlay()) {
                mImgModeSelect.setImageResource(R.mipmap.btn_mode_edit_select_white);
            } else {
                mImgModeSelect.setImageResource(R.mipmap.btn_mode_edit_select_gray);
            }

            mImgModeCopy.setImageResource(R.mipmap.btn_mode_edit_copy_gray);
            mImgModeCopy.setEnabled(false);
            mImgModeDel.setImageResource(R.mipmap.btn_mode_edit_del_gray);
            mImgModeDel.setEnabled(false);
        }

        if (mLineDrawView.isCopy()) {
            // Paste is offered only when data has been copied, getIsPause() returns 2 and no
            // selection is active.
            if (mLineDrawView.getIsPause() == 2 && !mLineDrawView.isSelect()) {
                mImgModePaste.setImageResource(R.mipmap.btn_mode_edit_paste_white);
                mImgModePaste.setEnabled(true);
            } else {
                mImgModePaste.setImageResource(R.mipmap.btn_mode_edit_paste_gray);
                mImgModePaste.setEnabled(false);
            }
        } else {
            mImgModePaste.setImageResource(R.mipmap.btn_mode_edit_paste_gray);
            mImgModePaste.setEnabled(false);
        }

        if (mLineDrawView.isSelectList()) {
            mImgModeList.setImageResource(R.mipmap.btn_mode_edit_list_purple);
            // The panel animates in or out only when its visibility actually changes, so repeated
            // refreshes do not replay the animation.
            if (mLayoutModeList.getVisibility() != View.VISIBLE) {
                mLayoutModeList.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
                mLayoutModeList.startAnimation(animation);
            }
        } else {
            mImgModeList.setImageResource(R.mipmap.btn_mode_edit_list_white);
            if (mLayoutModeList.getVisibility() != View.GONE) {
                mLayoutModeList.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
                mLayoutModeList.startAnimation(animation);
            }
        }
    }

    private void initActivityResult() {
        // The launcher is registered during onCreate through init. If the user enables Bluetooth
        // from the system prompt, the device list opens next.
        mBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            LogUtil.e("蓝牙打开");
                            Intent intent = new Intent(PlayModeCreateActivity2.this, BluetootListActivity.class);
                            startActivity(intent);
                        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                            LogUtil.e("蓝牙打不开");
                        }
                    }
                });
    }

    private boolean bluetoothIsEnabled() {
        // On Android 12 (API S) and later this returns true without checking the adapter. On
        // earlier versions a disabled adapter launches the system enable prompt and returns false,
        // leaving the launcher callback to open the device list. A missing adapter returns false
        // with no prompt.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return true;
        }
        if (BleManager.getInstance(this).getBluetoothAdapter() != null) {
            if (BleManager.getInstance(this).getBluetoothAdapter().isEnabled()) {
                return true;
            } else {
                //未开启用户授权界面请求打开蓝牙
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (this.mBluetoothLauncher != null) {
                    mBluetoothLauncher.launch(enableIntent);
                }
            }
        }
        return false;
    }

    private void unRegisterReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // exception is caught and logged so onDestroy can continue.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melnotra.melnotra_zh.action.ble.conn.state");
        intentFilter.addAction("com.melnotra.melnotra_zh.action.product_info");
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Connection-state broadcasts update the title icon with the same status-2 rule as init, and a
     * missing ble_state extra reads as 0, which shows disconnected. Product-info broadcasts
     * reapply the product layout.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.melnotra.melnotra_zh.action.ble.conn.state")) {
                int status = intent.getIntExtra("ble_state", 0);
                if (status == 2) {
                    mTitleBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_connect));
                } else {
                    mTitleBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_disconnect));
                }
            } else if (action.equals("com.melnotra.melnotra_zh.action.product_info")) {
                initProductData();
            }
        }
    };

    /**
     * Sets up the touch controls for the current product type. CC_SMV gets the vibrate line and
     * two touch areas, with the speed area narrowed to 70 dp. CC_SMS and any other or missing type
     * get a single full-width speed area. Only CC_SMS shows the settings button and sends
     * writeRunManual. This runs from initData and again on each product-info broadcast.
     */
    private void initProductData() {
        if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMV")) {
            mLineDrawView.setVibrateLine(true);
            mTouchLayout1.setVisibility(View.VISIBLE);
            mTouchBgLayout.setVisibility(View.VISIBLE);
            mTouchBgLayout1.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTouchLayout.getLayoutParams();
            layoutParams.width = MeasureUtil.dip2px(this, 70);
            mTouchLayout.setLayoutParams(layoutParams);
            mImgTouch.setImageResource(R.mipmap.ic_speed_button);
            mImgModeSetting.setVisibility(View.INVISIBLE);

        } else  if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
            mLineDrawView.setVibrateLine(false);
            mTouchLayout1.setVisibility(View.GONE);
            mTouchBgLayout.setVisibility(View.GONE);
            mTouchBgLayout1.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTouchLayout.getLayoutParams();
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            mTouchLayout.setLayoutParams(layoutParams);
            mImgTouch.setImageResource(R.mipmap.ic_speed_button_single);
            mImgModeSetting.setVisibility(View.VISIBLE);
            BleManager.getInstance(PlayModeCreateActivity2.this).writeRunManual();
        } else {
            mLineDrawView.setVibrateLine(false);
            mTouchLayout1.setVisibility(View.GONE);
            mTouchBgLayout.setVisibility(View.GONE);
            mTouchBgLayout1.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTouchLayout.getLayoutParams();
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            mTouchLayout.setLayoutParams(layoutParams);
            mImgTouch.setImageResource(R.mipmap.ic_speed_button_single);
            mImgModeSetting.setVisibility(View.INVISIBLE);
        }

        // With reversal support the button is shown, and lastReversal is read from the connected
        // device so the first tap toggles from the device's real state. A value of 1 shows the
        // flipped icon.
        if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getReversal() == 1) {
            img_reversal.clearAnimation();
            img_reversal.setVisibility(View.VISIBLE);
            lastReversal = BleManager.getInstance(PlayModeCreateActivity2.this).getmConnBleDevice().getReversal();
            if (lastReversal == 1) {
                AnimUtil.rotate(img_reversal, 1);
                img_reversal.setRotationY(180);
            } else {
                AnimUtil.rotate(img_reversal, 0);
                img_reversal.setRotationY(0);
            }
        } else {
            img_reversal.clearAnimation();
            img_reversal.setVisibility(View.GONE);
        }
    }

    private void playModeSave(final String modeId, final String modeName, String structure) {

        String token = (String) SharedPreferencesUtil.get(this, "token");
        String deviceCode = MyApplication.getApplication().getDeviceCode();

        // Nothing is sent without a device code. A toast asks the user to connect a device
        // instead.
        if(TextUtils.isEmpty(deviceCode)){
            ToastUtil.showShortToast(this, LanguageUtil.getLanguageByKey(this,"deviceNotConnect"));
            return;
        }

        String setting = null;
        // For CC_SMS with a device object, the device's current start, stop and smoothness are
        // saved with the mode as JSON, using the gson field from BaseActivity. Otherwise setting
        // stays null. If building it fails, the error is logged and the mode is saved without
        // settings.
        if(MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")&&BleManager.getInstance(this).getmConnBleDevice()!=null){
            try {
                ModeSettingModel modeSettingModel = new ModeSettingModel(
                        BleManager.getInstance(PlayModeCreateActivity2.this).getmConnBleDevice().getStartPosition(),
                        BleManager.getInstance(PlayModeCreateActivity2.this).getmConnBleDevice().getStopPosition(),
                        BleManager.getInstance(PlayModeCreateActivity2.this).getmConnBleDevice().getSmoothness()
                );
                setting = gson.toJson(modeSettingModel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogUtil.e("setting:" + setting);

        // The request runs on the io scheduler and delivers on the main thread. Only success 1
        // confirms the save, returns result code 17 and closes the screen; any other value leaves
        // the user in the editor.
        baseRequest.getApi().playModeSave(token, modeId, modeName, deviceCode, setting,structure)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayModeCreateModel>(PlayModeCreateActivity2.this, progressDialog, true) {
                    @Override
                    protected void onSuccess(PlayModeCreateModel playModeCreateModel) {
                        if (playModeCreateModel.getSuccess() == 1) {
                            String msg = LanguageUtil.getLanguageByKey(PlayModeCreateActivity2.this, "saveed");
                            ToastUtil.showShortToastCenter(PlayModeCreateActivity2.this, msg);
                            setResult(17);
                            finish();
                        }
                    }
                });
    }

    private void playModeBlock(String requestId) {

        String token = (String) SharedPreferencesUtil.get(this, "token");

        baseRequest.getApi().playModeBlock(token, requestId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ModeBlockModel>(PlayModeCreateActivity2.this, null, false) {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The refresh and load-more indicators are both stopped, on error and on
                        // completion, because either one may be running.
                        if (mRefreshLayoutMode != null) {
                            mRefreshLayoutMode.finishRefresh();
                            mRefreshLayoutMode.finishLoadMore();
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mRefreshLayoutMode.finishRefresh();
                        mRefreshLayoutMode.finishLoadMore();
                    }

                    @Override
                    protected void onSuccess(ModeBlockModel modeBlockModel) {
                        // A response is used only when success is 1. The list is cleared when no
                        // cursor is held, which is the case after onRefresh. The cursor moves only
                        // on a non-empty requestId, so a page without one leaves the next
                        // load-more sending the old cursor again.
                        if (modeBlockModel != null && modeBlockModel.getSuccess() == 1) {
                            if (TextUtils.isEmpty(mRequestId)) {
                                mList.clear();
                            }

                            if (!TextUtils.isEmpty(modeBlockModel.getRequestId())) {
                                mRequestId = modeBlockModel.getRequestId();
                            }

                            if (modeBlockModel.getModeBlocks() != null && modeBlockModel.getModeBlocks().length > 0) {
                                // Arrays.asList wraps the response array, and addAll copies its
                                // entries into mList.
                                List<ModeBlockModel.ModeBlock> list = Arrays.asList(modeBlockModel.getModeBlocks());
                                mList.addAll(list);
                            }

                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                onBackPressed();
                break;
            case R.id.title_img_bluetooth:
                if (bluetoothIsEnabled()) {
                    Intent intent = new Intent(this, BluetootListActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.img_mode_start:
                mLineDrawView.recode();
                break;
            case R.id.img_mode_stop:
                mLineDrawView.pause();
                break;
            case R.id.img_mode_play:
                mLineDrawView.play();
                break;
            case R.id.img_mode_select:
                // Select toggles. Turning selection on while the snippet list is open also closes
                // the list, so entering selection hides the panel.
                mLineDrawView.select(!mLineDrawView.isSelect());
                if (mLineDrawView.isSelect() && mLineDrawView.isSelectList()) {
                    mLineDrawView.selectList(false);
                }
                break;
            case R.id.img_mode_copy:
                mLineDrawView.copy();
                break;
            case R.id.img_mode_paste:
                mLineDrawView.paste();
                break;
            case R.id.img_mode_del:
                mLineDrawView.delete();
                break;
            case R.id.img_mode_list:
                // Only the list flag is flipped here. refreshBtn shows or hides the panel from
                // isSelectList.
                if (mLineDrawView.isSelectList()) {
                    mLineDrawView.selectList(false);

                } else {
                    mLineDrawView.selectList(true);
                }
                break;
            case R.id.img_mode_setting:

                // The settings dialog is built once and then reused. Its callbacks keep the
                // settings icon purple while the dialog is open.
                if (playModeSettingDialog == null) {
                    playModeSettingDialog = new PlayModeSettingDialog(this, new PlayModeSettingDialog.onStatusListener() {
                        @Override
                        public void onShow() {
                            mImgModeSetting.setImageResource(R.mipmap.btn_mode_edit_setting_purple);
                        }

                        @Override
                        public void onDismiss() {
                            mImgModeSetting.setImageResource(R.mipmap.btn_mode_edit_setting_white);
                        }
                    });
                }
                playModeSettingDialog.show();
                break;
            case R.id.btn_save:
                // Saving is refused with a toast while recording, and with no curve data the
                // button does nothing.
                if (!mLineDrawView.isRecord()) {
                    if (!mLineDrawView.isDataEmpty()) {
                        // An edited mode opened with action "edit" keeps its id and name. In every
                        // other case the user enters a new name and the mode is saved with a null
                        // id. The vibrate series is serialized only when the vibrate line is on;
                        // otherwise an empty string is sent.
                        if (mEditMode != null && "edit".equals(action)) {
                            String strStruct = LineDataUtil.buildToServerStructure(
                                    LineDataUtil.buildToServerData(mLineDrawView.getStrData(), mLineDrawView.getIntervalTime()),
                                    mLineDrawView.isVibrateLine()?LineDataUtil.buildToServerData(mLineDrawView.getStrVibrateData(), mLineDrawView.getIntervalTime()):"");
                            playModeSave(mEditMode.getModeId() + "", mEditMode.getModeName(), strStruct);
                        } else {
                            DialogUtil.showEditDialog2(PlayModeCreateActivity2.this, LanguageUtil.getLanguageByKey(this,"modeName"), "", null, null, new DialogUtil.OnEditContentCallback() {
                                @Override
                                public void onEditContent(String content) {
                                    if (!TextUtils.isEmpty(content)) {
                                        String strStruct = LineDataUtil.buildToServerStructure(
                                                LineDataUtil.buildToServerData(mLineDrawView.getStrData(), mLineDrawView.getIntervalTime()),
                                                mLineDrawView.isVibrateLine()?LineDataUtil.buildToServerData(mLineDrawView.getStrVibrateData(), mLineDrawView.getIntervalTime()):"");
                                        playModeSave(null, content, strStruct);
                                    } else {
                                        ToastUtil.showShortToastCenter(PlayModeCreateActivity2.this, LanguageUtil.getLanguageByKey(PlayModeCreateActivity2.this, "pleaseEnterModeName"));
                                    }
                                }

                            });
                        }
                    }
                } else {
                    ToastUtil.showShortToastCenter(PlayModeCreateActivity2.this, LanguageUtil.getLanguageByKey(PlayModeCreateActivity2.this,"pleaseStopRecord"));
                }
                break;
            case R.id.img_reversal:
                // Flips between 0 and 1 and records the value into the curve under code 0xFF.
                // Nothing is written to the device here; that write comes from onFunData.
                if (lastReversal == 1) {
                    lastReversal = 0;
                } else {
                    lastReversal = 1;
                }
                mLineDrawView.addFunData(0xFF, lastReversal);
                break;
        }

    }

    /**
     * Caps a view's height. On every global layout, a view taller than maxHeight has its layout
     * height set to maxHeight, and shorter views keep their own. For example, with maxHeight 400 a
     * 500 px view is set to 400, while a 300 px view stays 300.
     */
    public class OnViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private View view;
        private int maxHeight;


        public OnViewGlobalLayoutListener(View view, int maxHeight) {
            this.view = view;
            this.maxHeight = maxHeight;
        }

        @Override
        public void onGlobalLayout() {

            if (view.getHeight() > maxHeight) {
                view.getLayoutParams().height = maxHeight;
            }
        }
    }
}
