/*
 * Shows a mode's speed and vibrate curves in a LineDrawView6 and plays them back with elapsed and
 * total time labels, a seek bar and play/pause and close buttons. The constructor stores the mode
 * data, and onCreateView parses mModePoints into curve data. It marks the fragment prepared only
 * when the curve has data, and playback then starts in onActivityCreated if isPlay is set. While
 * the curve plays, the view calls back with time, speed, vibrate and function values. Speed and
 * vibrate are capped by mSafe and mVibrateSafe and written through BleManager, while pause, resume
 * and seek also send room commands through SocketManager. The public setters can run before or
 * after the views exist: they store a flag and touch a view only when it is non-null, and
 * onCreateView applies the stored flags.
 */
package com.melnotra.melnotra_zh.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.surface_view.LineDataUtil;
import com.melnotra.melnotra_zh.surface_view.LineDrawView6;
import com.melnotra.melnotra_zh.surface_view.listener.OnPlayTimeListener;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ModeTimeUtil;

public class PreviewFragment2 extends Fragment implements View.OnClickListener,
        OnPlayTimeListener, SeekBar.OnSeekBarChangeListener {
    private Activity mActivity;
    private LineDrawView6 mLineDrawView;
    private TextView mTxtStartTime, mTxtEndTime;
    private SeekBar mSeekBar;
    private ImageView mImgClose;
    /**
     * Last speed written through BleManager; onSpeedChange writes only when a new value differs,
     * so reports of 40, 40, 45 give two writes, and onLinePause resets it to 0.
     */
    private int lastSpeed = 0;  //维持上一次设置的speed
    /**
     * Same de-duplication for vibrate values written with writeModeLine2.
     */
    private int lastVibrate = 0;

    private OnCloseClickListener onCloseClickListener;
    private OnSpeedChangeListener onSpeedChangeListener;

    private ImageView mImgPause;

    /**
     * isPrepared is set only in onCreateView when the view holds curve data; it guards setPlayTime
     * and play calls so an empty curve is never started.
     */
    private boolean isPrepared = false, //曲线数据是否已准备好
            isDownSeek = false; //当前进度条是否在拖动，拖动的时候需要设置isDownSeek=true

    /**
     * Both flags are kept so that values set before onCreateView are still applied when the views
     * are built.
     */
    private boolean isAllowClose = false;//是否允许关闭,默认不允许
    private boolean isAllowTouchSeekBar = false;//是否允许拖动SeekBar,默认不允许

    private int mModeId; //模式ID
    private String mModePoints; //模式曲线
    private int mPlayTime; //进度播放时间点
    private boolean isPlay; //是否播放
    /**
     * Upper limit for speed, skipped when the product type is CC_SMS; mVibrateSafe caps vibrate
     * for every product type.
     */
    private int mSafe;
    private int mVibrateSafe;

    public PreviewFragment2() {
    }

    /**
     * Mode data reaches the fragment only through this constructor; the no-argument constructor
     * leaves the id and times at 0, the flags false and mModePoints null.
     */
    public PreviewFragment2(int modeId, String modePoints, int playTime, int safe, int vibrateSafe,
                            boolean isPlay) {
        this.mModeId = modeId;
        this.mModePoints = modePoints;
        this.mPlayTime = playTime;
        this.mSafe = safe;
        this.mVibrateSafe = vibrateSafe;
        this.isPlay = isPlay;
    }

    /**
     * Before the view is prepared, the time is only stored in mPlayTime, and onCreateView applies
     * it later; after that it jumps the curve at once. A paused fragment is switched to playing
     * first.
     */
    public void setmPlayTime(int playTime) {
        this.mPlayTime = playTime;
        if (!isPlay) {
            //播放状态为 暂停播放 自动变更为播放状态
            setPlay(true);
        }
        if (isPrepared) {
            mLineDrawView.setPlayTime(playTime);
        }
    }

    /**
     * 设置是否允许关闭
     */
    public void setAllowClose(Boolean bool) {
        isAllowClose = bool;
        if (isAllowClose) {
            if (mImgClose != null) {
                mImgClose.setVisibility(View.VISIBLE);
            }
        } else {
            if (mImgClose != null) {
                mImgClose.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置当前Fragment是否在播放
     */
    public void setPlay(boolean isPlay) {
        this.isPlay = isPlay;
        // Starting needs the view to be idle and prepared, but pausing needs neither flag, so a
        // pause is honoured even before data is ready. The button icon shows the action the next
        // click will take.
        if (this.isPlay) {
            //显示暂停样式
            if (mLineDrawView != null && !mLineDrawView.isPlay() && isPrepared) {
                mLineDrawView.play();
            }
            if (mImgPause != null) {
                mImgPause.setImageResource(R.mipmap.ic_mode_pause);
            }
        } else {
            //显示播放样式
            if (mLineDrawView != null && mLineDrawView.isPlay()) {
                mLineDrawView.pause();
            }
            if (mImgPause != null) {
                mImgPause.setImageResource(R.mipmap.ic_mode_play);
            }
        }
    }

    /**
     * 设置当前Fragment的SeekBar是否可以点击拖动(默认不允许) true:允许拖动
     */
    public void setSeekBarClickable(boolean bool) {
        // The pause button shares this switch: its click listener exists only while seeking is
        // allowed, so play/pause clicks are otherwise ignored.
        isAllowTouchSeekBar = bool;
        if (isAllowTouchSeekBar) {
            //允许拖动
            if (mSeekBar != null) {
                mSeekBar.setEnabled(true);
            }
            if (mImgPause != null) {
                mImgPause.setOnClickListener(this);
            }
        } else {
            if (mSeekBar != null) {
                mSeekBar.setEnabled(false);
            }
            if (mImgPause != null) {
                mImgPause.setOnClickListener(null);
            }
        }
    }

    /**
     * 让当前LineDrawView重新开始运行
     */
    public void attachedToStartRun() {
        if (mLineDrawView != null) {
            mLineDrawView.attachedToStartRun();
        }
    }

    /**
     * 让当前LineDrawView停止运行
     */
    public void detachedToStopRun() {
        if (mLineDrawView != null) {
            mLineDrawView.detachedToStopRun();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the returned view is attached by the fragment manager.
        View dialogView = inflater.inflate(R.layout.dialog_preview2, null);
        mLineDrawView = (LineDrawView6) dialogView.findViewById(R.id.dialog_preview_lineDrawView);
        mTxtStartTime = (TextView) dialogView.findViewById(R.id.dialog_preview_txt_start_time);
        mTxtEndTime = (TextView) dialogView.findViewById(R.id.dialog_preview_txt_end_time);
        mSeekBar = (SeekBar) dialogView.findViewById(R.id.dialog_preview_seek_bar);
        mImgClose = (ImageView) dialogView.findViewById(R.id.dialog_preview_img_close);
        mImgPause = (ImageView) dialogView.findViewById(R.id.dialog_preview_img_pause);
        mLineDrawView.setPlayCircle(true); //默认为循环播放
        mLineDrawView.setDrawYScale(false); //隐藏Y轴刻度尺
        if (isAllowClose) {
            mImgClose.setVisibility(View.VISIBLE);
        } else {
            mImgClose.setVisibility(View.GONE);
        }
        if (isPlay) {
            if (mImgPause != null) {
                mImgPause.setImageResource(R.mipmap.ic_mode_pause);
            }
        } else {
            if (mImgPause != null) {
                mImgPause.setImageResource(R.mipmap.ic_mode_play);
            }
        }
        if (isAllowTouchSeekBar) {
            //允许拖动
            mSeekBar.setEnabled(true);
            mImgPause.setOnClickListener(this);
        } else {
            mSeekBar.setEnabled(false);
            mImgPause.setOnClickListener(null);
        }

        // The parsed array holds the total length at index 0 and the speed and vibrate point
        // strings at 1 and 2. Both strings are rebuilt on the view's interval time before being
        // handed to setData.
        String[] pointsArr = LineDataUtil.buildServerToClientData(mModePoints);
        if (!TextUtils.isEmpty(pointsArr[0])) {
            int lenthCount = Integer.parseInt(pointsArr[0]);
            //转换为界面使用的曲线数据
            String speedPoints = LineDataUtil.buildToUIData(pointsArr[1], mLineDrawView.getIntervalTime(), lenthCount);
            String vibratePoints = LineDataUtil.buildToUIData(pointsArr[2], mLineDrawView.getIntervalTime(), lenthCount);
            mLineDrawView.setData(speedPoints, vibratePoints);
        } else {
            mLineDrawView.setData("", "");
        }
        //判断是否显示振动曲线
        if (MyApplication.getApplication().getmProductModel() != null &&
                MyApplication.getApplication().getmProductModel().getType() != null &&
                MyApplication.getApplication().getmProductModel().getType().equals("CC_SMV")) {
            mLineDrawView.setVibrateLine(true);
        } else {
            mLineDrawView.setVibrateLine(false);
        }
        // For CC_SMS a manual-run command is written once, when the view is created.
        if (MyApplication.getApplication().getmProductModel() != null &&
                MyApplication.getApplication().getmProductModel().getType() != null &&
                MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
            BleManager.getInstance(mActivity).writeRunManual();
        }
        // The seek bar's maximum is the curve duration in milliseconds, the same unit as the play
        // times reported in onPlayTime, so progress can be set from them directly.
        if (!mLineDrawView.isDataEmpty()) {
            //数据不为空,标记已准备
            isPrepared = true;
            mTxtEndTime.setText(ModeTimeUtil.formatMilliTime(mLineDrawView.getmTime()));
            mSeekBar.setMax(mLineDrawView.getmTime());

            //设置当前播放时间点
            mLineDrawView.setPlayTime(mPlayTime);
        }
        mLineDrawView.setOnPlayTimeListener(this);
        mImgClose.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        return dialogView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Playback starts here, after the views exist, rather than in onCreateView.
        if (isPrepared) {
            if (isPlay) {
                if (mLineDrawView != null) {
                    mLineDrawView.play();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pausing and dropping the listener stops time and value callbacks from reaching views
        // that are being destroyed.
        if (mLineDrawView != null) {
            mLineDrawView.pause();
            mLineDrawView.setOnPlayTimeListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_preview_img_close:
                //关闭Fragment
                if (onCloseClickListener != null) {
                    onCloseClickListener.onCloseClick();
                }
                break;
            // Resuming sends the current position in whole seconds: a play time of 12500 ms sends
            // 12.
            case R.id.dialog_preview_img_pause:
                //点击暂停播放，修改播放状态
                if (isPlay) {
                    //如果当前为播放状态
                    setPlay(false);
                    //发送停止命令
                    SocketManager.getInstance().roomStopMode();
                } else {
                    //如果当前为暂停播放状态
                    setPlay(true);
                    //发送开始命令
                    int playTime = mLineDrawView.getmPlayTime() / 1000;
                    SocketManager.getInstance().roomSetMode(mModeId, playTime);
                }
                break;
        }
    }

    @Override
    public void onComplete() {
        //播放结束
        if (onCloseClickListener != null) {
            onCloseClickListener.onCloseClick();
        }
    }

    @Override
    public void onPlayTime(int time) {
        // The time is in milliseconds. While the user drags, only the label follows playback so
        // the thumb stays where the finger is.
        mTxtStartTime.setText(ModeTimeUtil.formatMilliTime(time));
        if (!isDownSeek) {
            //拖动进度条的时候不自动更新UI
            mSeekBar.setProgress(time);
        }
    }

    @Override
    public void onSpeedChange(int speed) {
        //限制速度不超过安全值
        if (MyApplication.getApplication().getmProductModel() == null ||
                MyApplication.getApplication().getmProductModel().getType() == null ||
                !MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
            if (speed > mSafe) {
                speed = mSafe;
            }
        }
        LogUtil.e("mSafe:" + mSafe + ", speed:" + speed);
        if (onSpeedChangeListener != null) {
            onSpeedChangeListener.onSpeedChange(speed);
        }
        if (speed != lastSpeed) {
            lastSpeed = speed;
            BleManager.getInstance(mActivity).writeModeLine1(speed);
        }
    }

    @Override
    public void onVibrateChange(int vibrate) {
        // Vibrate is capped for every product type, e.g. 90 with mVibrateSafe 50 becomes 50.
        if (vibrate > mVibrateSafe) {
            vibrate = mVibrateSafe;
        }
        LogUtil.e("mVibrateSafe:" + mVibrateSafe + ", vibrate:" + vibrate);
        if (onSpeedChangeListener != null) {
            onSpeedChangeListener.onVibrateChange(vibrate);
        }
        if (vibrate != lastVibrate) {
            BleManager.getInstance(mActivity).writeModeLine2(vibrate);
            lastVibrate = vibrate;
        }
    }

    @Override
    public void onLinePause() {
        //播放暂停，清零
        if (MyApplication.getApplication().getmProductModel() == null ||
                MyApplication.getApplication().getmProductModel().getType() == null ||
                !MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
            BleManager.getInstance(mActivity).writeModeLine1(0);
            lastSpeed = 0;
            //延迟100毫秒再清零振动
            Handler vibrateHandler = new Handler();
            vibrateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BleManager.getInstance(mActivity).writeModeLine2(0);
                    lastVibrate = 0;
                }
            }, 100);
        }
    }

    @Override
    public void onFunData(String mark, String data) {
        // Both strings are parsed as hexadecimal, and non-hex text throws NumberFormatException.
        // Only mark FF (255) is handled: data 0 closes reversal and 1 opens it, and any other
        // value is ignored.
        int mmark = Integer.valueOf(mark, 16);
        if (mmark == 0xFF) {
            //功能
            int fun = Integer.valueOf(data, 16);
            if (fun == 0) {
                //正常模式
                BleManager.getInstance(mActivity).writeCloseReversal();
            } else if (fun == 1) {
                //反转模式
                BleManager.getInstance(mActivity).writeOpenReversal();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Set while dragging so onPlayTime stops moving the thumb under the user's finger.
        isDownSeek = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isDownSeek = false; //停止拖动进度条
        if (isPrepared) {
            // Releasing the thumb always resumes playback; the play check below still restarts the
            // view if setPlay did not.
            setPlay(true);
            int progress = seekBar.getProgress();
            // The position is rounded down to a multiple of 5 ms: 12347 becomes 12345, and the
            // server then gets 12345 / 1000 = 12 seconds.
            int yu = progress % 5;
            if (yu != 0) {
                progress = progress - yu;
            }
            mLineDrawView.setPlayTime(progress);
            int sprogress = progress / 1000;
            // The room command is sent only when seeking is allowed; the local curve moves either
            // way.
            if (isAllowTouchSeekBar) {
                //下发时间点修改模式
                SocketManager.getInstance().roomSetMode(mModeId, sprogress);
            }
            if (!mLineDrawView.isPlay()) {
                mLineDrawView.play();
            }
        }
    }

    /**
     * 关闭dialog接口
     */
    public interface OnCloseClickListener {
        /**
         * Called both on a close-button click and when playback completes.
         */
        void onCloseClick();
    }

    /**
     * 设置关闭监听事件
     */
    public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener) {
        this.onCloseClickListener = onCloseClickListener;
    }

    /**
     * 设置速度变化监听事件
     */
    public void setOnSpeedChangeListener(OnSpeedChangeListener onSpeedChangeListener) {
        this.onSpeedChangeListener = onSpeedChangeListener;
    }

    /**
     * Receives speed and vibrate values after capping, before they are written to the device.
     */
    public interface OnSpeedChangeListener {
        void onSpeedChange(int speed);

        void onVibrateChange(int vibrate);
    }
}
