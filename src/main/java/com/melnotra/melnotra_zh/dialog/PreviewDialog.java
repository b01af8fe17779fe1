/*
 * Plays a mode string back on a chart view inside a dialog, keeps two time labels and a seek bar
 * in step with playback, and turns chart callbacks into Bluetooth writes. onCreate parses the
 * string into funDataMap, a map from accumulated time to function data, hands the raw string to
 * the chart and sizes the seek bar to the total time. Playback starts in onAttachedToWindow only
 * when the chart accepted the data. onDetachedFromWindow stops it and writes a shutdown. While
 * playing, onTimeChange fires the stored reversal commands, and dragging the seek bar pauses
 * progress updates and then resumes from a snapped time.
 */
package com.melnotra.melnotra_zh.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ModeTimeUtil;
import com.melnotra.melnotra_zh.view.LineChartPlayView3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreviewDialog extends Dialog implements View.OnClickListener, LineChartPlayView3.OnPlayListener,
        SeekBar.OnSeekBarChangeListener {

    private Activity mActivity;
    private LineChartPlayView3 mLineChartPlay;
    private TextView mTxtStartTime, mTxtEndTime;
    private SeekBar mSeekBar;
    private ImageView mImgClose;

    private String mModeData;
    /**
     * Set only when the chart returned data after setData; gates starting playback on attach and
     * seeking on seek-bar release.
     */
    private boolean isPrepared = false;

    /**
     * True between touch start and stop on the seek bar, so onTimeChange does not move the thumb
     * under the user's finger.
     */
    private boolean isDownSeek = false;

    public PreviewDialog(Activity context, String modeData) {
        super(context);
        mActivity = context;
        mModeData = modeData;

        // Created here so the parsing in onCreate has a map to fill before the chart starts.
        funDataMap = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_preview);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(null);
            WindowManager.LayoutParams params = window.getAttributes();
            // Window width is 90% of the display width in pixels.
            params.width = (int) (mActivity.getWindowManager().getDefaultDisplay().getWidth() * 0.9);
            window.setAttributes(params);
        }
        mLineChartPlay = findViewById(R.id.dialog_preview_lineChartPlay);
        mTxtStartTime = findViewById(R.id.dialog_preview_txt_start_time);
        mTxtEndTime = findViewById(R.id.dialog_preview_txt_end_time);
        mSeekBar = findViewById(R.id.dialog_preview_seek_bar);
        mImgClose = findViewById(R.id.dialog_preview_img_close);

        // Reset before parsing because initSingleData adds segment durations onto it and uses it
        // as the map key.
        timeSecond = 0;

        // The hex text of 255 is "FF"; only strings containing it are parsed into segments split
        // on "G", otherwise funDataMap stays empty and onTimeChange never writes reversal
        // commands.
        if (mModeData.contains(Integer.toHexString(255).toUpperCase())) {
            initModeData(mModeData.split("G"));
        }
        //处理模式数据
        mLineChartPlay.setData(mModeData);

        if (mLineChartPlay.getData() != null) {
            isPrepared = true;
            // The same total is used as the seek-bar max and the chart end time, so progress
            // values and onTimeChange times share one scale.
            int endTime = ModeTimeUtil.getTotalTime(mModeData);
            mTxtEndTime.setText(ModeTimeUtil.formatTime(endTime));
            mSeekBar.setMax(endTime);
            mLineChartPlay.setEndTime(endTime);
        }
        mLineChartPlay.setOnPlayListener(this);
        mImgClose.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);


        this.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isPrepared) {
            initProductData();
            mLineChartPlay.startSync();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //停止预览
        mLineChartPlay.stopSync();
        mLineChartPlay.setOnPlayListener(null);
        // Shutdown is written on every detach, whatever the product type, unlike onComplete.
        BleManager.getInstance(mActivity).writeShutdown();
    }

    /**
     * Running sum of segment durations during parsing; function segments are stored under its
     * current value.
     */
    int timeSecond = 0;
    private Map<Integer, String> funDataMap;

    /**
     * Replays segments start..end (1-based, inclusive) loop times through initSingleData so
     * timeSecond advances as if they repeated. For example start=2, end=3, loop=2 visits list
     * indexes 1,2,1,2. Start or end of 0 or less, or past the list size, is rejected, and start
     * greater than end runs nothing.
     */
    private void initLoopData(List<String> dataList, int start, int end, int loop) {
        if (dataList.size() < start || start <= 0 || dataList.size() < end || end <= 0) {//非法数据
            return;
        }
        for (int i = 0; i < loop; i++) {
            for (int j = start; j <= end; j++) {
                int index = j - 1;
                initSingleData(dataList.get(index));
            }
        }
    }

    /**
     * Segments of 5 characters or fewer are ignored; Integer.valueOf throws NumberFormatException
     * on non-hex text, and nothing here catches it.
     */
    private void initSingleData(String data) {
        if (data.length() > 5) {
            if (Integer.valueOf(data.substring(1, 3), 16) == 255) {//功能数据
                // Characters 1-4 are stored; a second function segment at the same time replaces
                // the first.
                funDataMap.put(timeSecond, data.substring(1, 5));
            } else {//不循环：时间,循环：开始,结束,循环次数 //01 00 02 06
                int type = Integer.valueOf(data.substring(0, 1), 16);
                if (type == 1 && data.length() >= 8) {
                    // For example "100000A3" gives 0x0A*100 + 0x3*10 = 1030 added to timeSecond.
                    timeSecond += Integer.valueOf(data.substring(5, 7), 16) * 100 + Integer.valueOf(data.substring(7, 8), 16) * 10;//增加倍率
                } else if (type == 2 && data.length() >= 12) {
                    timeSecond += Integer.valueOf(data.substring(9, 11), 16) * 100 + Integer.valueOf(data.substring(11, 12), 16) * 10;//增加倍率
                }
            }
        }
    }

    /**
     * Segments longer than 5 characters with a non-zero leading hex digit are kept in dataList and
     * timed. A leading 0 marks a loop: hex characters 1-2 give the start, 3-4 the end and 5-6 the
     * count. The loop applies only to segments already collected, and the marker itself is not
     * added.
     */
    private void initModeData(String[] modeData) {

        List<String> dataList = new ArrayList<>();
        for (int j = 0; j < modeData.length; j++) {
            if (modeData[j].length() > 5) {
                int type = Integer.valueOf(modeData[j].substring(0, 1), 16);
                if (type != 0) {
                    dataList.add(modeData[j]);
                    initSingleData(modeData[j]);
                } else {//循环：开始，结束，循环次数
                    initLoopData(dataList,
                            Integer.valueOf(modeData[j].substring(1, 3), 16),
                            Integer.valueOf(modeData[j].substring(3, 5), 16),
                            Integer.valueOf(modeData[j].substring(5, 7), 16));
                }
            }
        }

    }

    /**
     * Writes the run-manual command only when the current product model and its type are non-null
     * and the type equals "CC_SMS".
     */
    private void initProductData() {
        if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null) {
            if (MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
                BleManager.getInstance(mActivity).writeRunManual();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
        // Every click dismisses; the close image is the only view registered with this listener.
        dismiss();
    }

    private void initPoints(String[] points, int index) {}

    @Override
    public void onPlaying(boolean playing) {

    }

    /**
     * The exact complement of initProductData's condition: shutdown is written when the model or
     * type is null or the type is not "CC_SMS".
     */
    @Override
    public void onComplete() {
        if (MyApplication.getApplication().getmProductModel() == null || MyApplication.getApplication().getmProductModel().getType() == null
                || !MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
            BleManager.getInstance(mActivity).writeShutdown();
        }
    }

    @Override
    public void onTimeChange(final int time) {

        // A command fires only when the callback time exactly equals a stored key and is below the
        // seek-bar max, so a time the chart skips never fires its entry.
        if (funDataMap != null && funDataMap.containsKey(time) && time < mSeekBar.getMax()) {
            LogUtil.e("onTimeChange :" + time + ", has:" + funDataMap.get(time) + ", size:" + funDataMap.size());
            String funData = funDataMap.get(time);
            if (funData != null) {
                try {
                    // The value must be 4 hex characters with FF first; a second byte of 0 closes
                    // reversal and 1 opens it, and other values are ignored. Parse errors are
                    // caught and printed.
                    if (funData.length() == 4) {
                        int fun = Integer.valueOf(funData.substring(0, 2), 16);
                        int onOff = Integer.valueOf(funData.substring(2, 4), 16);
                        if (fun == 255) {
                            if (onOff == 0) {
                                BleManager.getInstance(mActivity).writeCloseReversal();
                            } else if (onOff == 1) {
                                BleManager.getInstance(mActivity).writeOpenReversal();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // Posted with runOnUiThread so the label and seek bar are touched on the UI thread
        // whichever thread calls back.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTxtStartTime.setText(ModeTimeUtil.formatTime(time));
                if (!isDownSeek) {
                    mSeekBar.setProgress(time);
                }
            }
        });

    }

    @Override
    public void onSpeedChange(float speed) {
        LogUtil.e("currentTimeMillis:" + System.currentTimeMillis());
        // The float is cast to int, which truncates, so 3.9 is sent as 3.
        BleManager.getInstance(mActivity).writeModeLine1((int) speed);
    }

    @Override
    public void onVibrateChange(float vibrate) {
        // Truncated the same way as speed before writing.
        BleManager.getInstance(mActivity).writeModeLine2((int) vibrate);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        LogUtil.e("mStartTime progress:" + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isDownSeek = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only when prepared, the released progress is rounded down to a multiple of 5, for
        // example 123 becomes 120. The chart jumps there and restarts if it was stopped.
        isDownSeek = false;
        if (isPrepared) {
            int progress = seekBar.getProgress();
            int cur = progress % 5;
            if (cur != 0) {
                progress = progress - progress % 5;
            }
            mLineChartPlay.setCurrentTime(progress);
            if (!mLineChartPlay.isRun()) {
                mLineChartPlay.startSync();
            }
        }
    }

}
