/*
 * Turns a mode-data string of hex records separated by "G" into two value series, a main speed
 * series and a vibrate series, and draws a window of up to totalPoint of their points as line
 * charts with a dot at the current position. startSync runs a worker thread that every
 * mPlayRefreshTime milliseconds calls initPoint(). That call picks the window for mStartTime
 * through initPoint(int), reports value and time changes to the OnPlayListener, requests a redraw
 * and advances mStartTime by intervalTime. onDraw runs on the main thread and reads the mPoint,
 * mVibratePoint and speedIndex fields that the worker replaces. setData has to come before
 * setCurrentTime or startSync, and setEndTime sets the end used to place the window near the
 * finish.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播放界面曲线图（增加抽插模式）
 */

public class LineChartPlayView3 extends View {

    /**
     * 上下的偏移量，值越大，最小值越靠近中间
     */
    private int offsetY = 10;
    /**
     * 每一个点之间的时间长度
     */
    private int intervalTime = 5;
    /**
     * 一个屏幕中需要显示的点的最大数量
     */
    private int totalPoint = 60;

    /**
     * 点之间的y间距
     */
    private float intervalY;
    /**
     * 点之间的x间距
     */
    private float intervalX;
    /**
     * 当前界面高度
     */
    private float height;
    /**
     * 当前界面宽度
     */
    private float width;
    /**
     * 线条画笔
     */
    private Paint mPaint;
    /**
     * 播放时线条画笔
     */
    private Paint mPlayPaint;
    /**
     * 播放时圆点画笔
     */
    private Paint mCirclePaint;
    /**
     * 渐变
     */
    private Shader mShader;
    /**
     * 反转画笔
     */
    private Paint mReversalPaint;
    /**
     * 反转走过的路径
     */
    private Path mReversalPath;
    /**
     * 圆点半径
     */
    private float radius;


    /**
     * 线条画笔
     */
    private Paint mVibratePaint;
    /**
     * 播放时线条画笔
     */
    private Paint mVibratePlayPaint;
    /**
     * 播放时圆点画笔
     */
    private Paint mVibrateCirclePaint;
    /**
     * 渐变
     */
    private Shader mVibrateShader;
    /**
     * 播放时线条走过的路径
     */
    private Path mRunLinePath;
    /**
     * 播放时线条路径
     */
    private Path linePath;
    /**
     * 要播放的速度点
     */
    private List<Float> mPoint;


    /**
     * 播放时线条走过的路径
     */
    private Path mVibrateRunLinePath;
    /**
     * 播放时线条路径
     */
    private Path vibrateLinePath;
    /**
     * 要播放的珠子速度点
     */
    private List<Float> mVibratePoint;

    /**
     * 要播放的时长
     */
    private float time = 30;
    /**
     * 当前播放的时长
     */
    private int mStartTime = 0;

    /**
     * End of playback in the same time units as mStartTime, read only by initPoint() to choose the
     * window. It stays 0 until setEndTime is called; with 0, once mStartTime passes 150 the
     * near-end branch gives speedIndex = size + mStartTime/5, which lies past the list, so
     * playback completes.
     */
    private int mEndTime = 0;
    /**
     * 当前的速度点所在位置
     */
    private int speedIndex = 0;
    /**
     * 要播放的模式数据
     */
    private String mModeData;
    /**
     * 循环
     */
    private boolean isRun = true;
    /**
     * 播放刷新间隔（毫秒）
     */
    private long mPlayRefreshTime = 50;
    /**
     * 用字符串：如，FF的话表示255，换为十进制即为抽插数值
     */
    private String[] mModeDataArr;

    /**
     * Last value sent to onSpeedChange, compared against the full value including direction bits.
     * The start value -1 means nothing has been reported yet; parsed values are never negative, so
     * the first value always fires. Completion sets it to 0, so after a restart a first value of 0
     * is not reported.
     */
    private double mLastSpeed = -1;
    /**
     * Same role as mLastSpeed, for onVibrateChange and mVibratePoint.
     */
    private double mLastVibrate = -1;

    /**
     * Set by startSync; stopSync uses it only to tell whether play was ever started, and never
     * joins or interrupts it.
     */
    private Thread mPlayThread;
    private Thread mDanThread;

    /**
     * onTimeChange, onSpeedChange, onVibrateChange, onComplete and onPlaying(false) are called
     * from the play thread while playing. Only onPlaying(true) runs on the thread that calls
     * startSync. A setCurrentTime call while stopped runs the callbacks on its own caller.
     */
    public void setOnPlayListener(OnPlayListener onPlayListener) {
        this.onPlayListener = onPlayListener;
    }

    /**
     * 播放监听
     */
    public interface OnPlayListener {

        /**
         * 抽插播放速度频率改变回调
         */
        void onSpeedChange(float speed);

        /**
         * 振动播放速度频率改变回调
         */
        void onVibrateChange(float vibrate);

        /**
         * 时间改变回调
         */
        void onTimeChange(int time);

        /**
         * 当前是否正在播放
         */
        void onPlaying(boolean run);

        /**
         * 完成
         */
        void onComplete();
    }

    /**
     * 播放监听器
     */
    private OnPlayListener onPlayListener;

    /**
     * The other two constructors chain into this one, so init() runs once whichever constructor
     * creates the view.
     */
    public LineChartPlayView3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LineChartPlayView3(Context context) {
        this(context, null);
    }

    public LineChartPlayView3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 初始化播放线程
     */
    public void startSync() {
        // Calls stopSync first and then sets isRun, so the flag is true when the new thread begins
        // its loop.
        stopSync();
        isRun = true;
        mPlayThread = new Thread() {
            @Override
            public void run() {
                // Each pass sleeps first, so the first step comes mPlayRefreshTime (50 ms by
                // default) after start. The loop ends when isRun is cleared, when initPoint()
                // reports the end, or when the thread is interrupted.
                while (isRun) {
                    try {
                        if (!Thread.currentThread().isInterrupted()) {
                            sleep(mPlayRefreshTime);
                            boolean isContinue = initPoint();
                            if (isContinue == false) {
                                break;
                            }
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep ends the loop the same way a stop does.
                        e.printStackTrace();
                        break;
                    }
                }
                // Runs on the worker after any exit from the loop, so onPlaying(false) follows
                // completion as well as a stop.
                if (onPlayListener != null) {
                    //播放停止
                    onPlayListener.onPlaying(false);
                }
            }
        };
        mPlayThread.start();
        // Reported on the calling thread right after start, before the worker's first step.
        if (onPlayListener != null) {
            onPlayListener.onPlaying(true);
        }
    }

    /**
     * 停止播放线程
     */
    public void stopSync() {
        // Before the first startSync there is no thread, and isRun keeps its initial true value.
        if (mPlayThread == null) {
            return;
        }
        // Only clears the flag. A worker already asleep still wakes and runs one more initPoint()
        // step before the loop test sees the change.
        isRun = false;
    }

    public boolean isRun() {
        return isRun;
    }

    /**
     * 设置当前播放时间，并重绘曲线，该方法必须在设置模式数据之后调用
     */
    public void setCurrentTime(int time) {
        // Because isRun starts as true, the window is recomputed here only after a play has been
        // stopped. The recompute normally also advances mStartTime by intervalTime, so
        // getCurrentTime then returns time + 5.
        mStartTime = time;
        if (!isRun) {
            initPoint();
        }
    }

    /**
     * Returns the next time to play, because each step advances mStartTime past the time it has
     * just shown.
     */
    public int getCurrentTime() {
        return mStartTime;
    }

    public void setEndTime(int endTime) {
        mEndTime = endTime;
    }

    /**
     * 初始化
     */
    private void init() {
        // The paints come in two parallel sets. mPaint and mVibratePaint draw the part still ahead
        // and get their gradient shaders in onMeasure. The play paints draw the part already
        // passed and fill the dots, each in one solid colour.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(3);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPlayPaint = new Paint();
        mPlayPaint.setAntiAlias(true);
        mPlayPaint.setStyle(Paint.Style.STROKE);
        mPlayPaint.setStrokeWidth(3);
        mPlayPaint.setColor(getResources().getColor(R.color.play_mode_line_circle));
        mPlayPaint.setStrokeJoin(Paint.Join.ROUND);
        mPlayPaint.setStrokeCap(Paint.Cap.ROUND);
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(getResources().getColor(R.color.play_mode_line_circle));

        mReversalPaint = new Paint();
        mReversalPaint.setAntiAlias(true);
        mReversalPaint.setStyle(Paint.Style.FILL);
        mReversalPaint.setColor(Color.parseColor("#FF0000"));

        mRunLinePath = new Path();
        linePath = new Path();
        mReversalPath = new Path();


        mVibratePaint = new Paint();
        mVibratePaint.setAntiAlias(true);
        mVibratePaint.setStrokeWidth(3);
        mVibratePaint.setStyle(Paint.Style.STROKE);
        mVibratePaint.setStrokeJoin(Paint.Join.ROUND);
        mVibratePaint.setStrokeCap(Paint.Cap.ROUND);

        mVibratePlayPaint = new Paint();
        mVibratePlayPaint.setAntiAlias(true);
        mVibratePlayPaint.setStyle(Paint.Style.STROKE);
        mVibratePlayPaint.setStrokeWidth(3);
        mVibratePlayPaint.setColor(getResources().getColor(R.color.play_mode_vibrate_line_circle));
        mVibratePlayPaint.setStrokeJoin(Paint.Join.ROUND);
        mVibratePlayPaint.setStrokeCap(Paint.Cap.ROUND);

        mVibrateCirclePaint = new Paint();
        mVibrateCirclePaint.setAntiAlias(true);
        mVibrateCirclePaint.setStyle(Paint.Style.FILL);
        mVibrateCirclePaint.setColor(getResources().getColor(R.color.play_mode_vibrate_line_circle));

        mVibrateRunLinePath = new Path();
        vibrateLinePath = new Path();
        // The lists start empty so onDraw draws nothing until initPoint() has built a window.
        mPoint = new ArrayList<>();
        mVibratePoint = new ArrayList<>();

    }

    /**
     * 根据当前时间计算绘制的坐标点，返回是否继续播放
     */
    private boolean initPoint() {
        boolean isContinue = true;

        if (mStartTime <= totalPoint / 2 * intervalTime) {//如果当前时间在中线之前，则取值从开始到totalPoint/2*intervalTime
            Map<String, List<Float>> mapDate = initPoint(0);
            mPoint = mapDate.get(KEY_SPEED_MAP);
            mVibratePoint = mapDate.get(KEY_VIBRATE_MAP);
            // The window begins at time 0, so with intervalTime 5 and totalPoint 60 the dot moves
            // from index 0 to index 30 as the time goes from 0 to 150.
            speedIndex = mStartTime / intervalTime;
        } else {//如果当前时间在中线之后，则从mStartTime再往前推totalPoint/2*intervalTime开始取值
            // With more than half a window left, the window starts half a window before
            // mStartTime. The dot is then held at the middle index 30 while the curve scrolls
            // under it.
            if (mEndTime - mStartTime > totalPoint / 2 * intervalTime) {
                Map<String, List<Float>> mapDate = initPoint(mStartTime - totalPoint / 2 * intervalTime);
                mPoint = mapDate.get(KEY_SPEED_MAP);
                mVibratePoint = mapDate.get(KEY_VIBRATE_MAP);
                speedIndex = totalPoint / 2;
            } else {
                //先判断是否能够取到totalPoint点，如果不能就从开始取值
                int cacheTime = mEndTime - totalPoint * intervalTime;
                // Near the end the window is pinned to finish at mEndTime; for example, mEndTime
                // 400 gives cacheTime 100 and a window of 60 points covering 100 to 395.
                if (cacheTime < 0) {//如果不能取到totalPoint个点，那就从0开始
                    cacheTime = 0;
                }
                Map<String, List<Float>> mapDate = initPoint(cacheTime);
                mPoint = mapDate.get(KEY_SPEED_MAP);
                mVibratePoint = mapDate.get(KEY_VIBRATE_MAP);
                // The index counts back from the end of the list. With 60 points, mEndTime 400 and
                // mStartTime 300, speedIndex = 60 - 100/5 = 40, the point for time 100 + 40*5 =
                // 300.
                speedIndex = mPoint.size() - (mEndTime - mStartTime) / intervalTime;
            }
        }
        LogUtil.e("mPoint:" + Arrays.toString(mPoint.toArray()) + ", time:" + mStartTime);
        // It also returns before mStartTime is advanced, so the next tick retries the same time.
        if (speedIndex < 0) {//索引无效时本次不刷新，继续循环
            return isContinue;
        }
        // onTimeChange gets the time being shown now, before mStartTime is advanced below.
        if (onPlayListener != null) {
            onPlayListener.onTimeChange(mStartTime);
        }
        if (mPoint.size() <= speedIndex) {//如果当前时间已经大于了速度列表长度了，则退出循环
            isContinue = false;
            // Completion resets the last values and the time to 0, so a later startSync plays from
            // the beginning.
            mLastSpeed = 0;
            mLastVibrate = 0;
            mStartTime = 0;
            stopSync();
            if (onPlayListener != null) {
                onPlayListener.onComplete();
            }
        } else {
            if (mPoint.size() > 0) {
                LogUtil.e("当前速度值:" + String.valueOf(mPoint.get(speedIndex)));
                // The comparison uses the full float including direction bits, so a direction
                // change alone still fires again. For example, 50 followed by 50|0x100 = 306
                // reports 50 a second time, since the listener only ever gets the low byte 0–255.
                if (mLastSpeed != mPoint.get(speedIndex)) {//如果播放到新的不同的速度了，就保存并回调出去
                    if (onPlayListener != null) {
                        onPlayListener.onSpeedChange(mPoint.get(speedIndex).intValue() & 0xFF);
                    }
                    mLastSpeed = mPoint.get(speedIndex);
                }
                // The vibrate series can be shorter than the speed series, or empty, so its index
                // is bounds-checked separately.
                if (mVibratePoint != null && mVibratePoint.size() > speedIndex && mLastVibrate != mVibratePoint.get(speedIndex)) {//如果播放到新的不同的速度了，就保存并回调出去
                    if (onPlayListener != null) {
                        onPlayListener.onVibrateChange(mVibratePoint.get(speedIndex).intValue() & 0xFF);
                    }
                    mLastVibrate = mVibratePoint.get(speedIndex);
                }
            }
        }
        if (isContinue) {
            // postInvalidate can be called from the worker thread; it schedules onDraw on the main
            // thread.
            postInvalidate();
            // Time moves by intervalTime on each tick and one point per tick, which with the
            // defaults is 5 units every 50 ms.
            mStartTime = mStartTime + intervalTime;
        }
        return isContinue;
    }

    /**
     * 设置播放时的模式
     */
    public void setData(String modeData) {
        if (TextUtils.isEmpty(modeData)) {
            return;
        }
        this.mModeData = modeData;
        mModeDataArr = mModeData.split("G");
    }

    /**
     * 获取播放时的模式数据
     */
    public String[] getData() {
        return mModeDataArr;
    }

    private static final String KEY_SPEED_MAP = "KEY_SPEED_MAP";
    private static final String KEY_VIBRATE_MAP = "KEY_VIBRATE_MAP";//珠子模式

    /**
     * 根据当前时间计算绘制的坐标点
     */
    private Map<String, List<Float>> initPoint(int time) {
        // Builds the speed and vibrate lists for a window starting at the given time. Each step
        // generated while time is still above 0 only subtracts intervalTime from time; later steps
        // are added until the speed list holds totalPoint values. For time 150, the first 30 steps
        // are skipped.
        Map<String, List<Float>> mapDate = new HashMap<>();
        List<Float> point = new ArrayList<>();
        List<Float> vibratePoint = new ArrayList<>();
        // Holds one entry per direction or ramp record in parse order, each holding that record's
        // values. Repeat records look entries up here by 1-based index, so skipped segments and
        // repeat records do not count towards those indices.
        List<List<Float>> beatSpeedlists = new ArrayList<>();
        // Filled only by records whose command is 0x02, both the direction and the ramp kind.
        List<List<Float>> vibrateSpeedlists = new ArrayList<>();//珠子的频率数值
        // Each generated value stands for one intervalTime step.
        int modeTime = intervalTime;
        // Each segment is parsed inside its own try, so a malformed or short segment drops only
        // what is left of that segment, and the loop moves on.
        for (int i = 0; i < mModeDataArr.length; i++) {
            try {
                // Segments of three characters or fewer, including the empty pieces from a leading
                // or doubled G, carry no payload and are skipped.
                if (TextUtils.isEmpty(mModeDataArr[i]) || mModeDataArr[i].length() <= 3) {
                    continue;
                }
                // The first hex digit is the command. The next two hex digits are 255 for
                // direction records; otherwise they already hold the first value of a ramp or the
                // start index of a repeat.
                int commandState = Integer.valueOf(mModeDataArr[i].substring(0, 1), 16);//主命令字
                int minorCommand = Integer.valueOf(mModeDataArr[i].substring(1, 3), 16);//保留命令字
                if (minorCommand == 255) {
                    // Direction record: digits 3–5 give 0 or 1, stored as the marker 256 (0x100)
                    // or 512 (0x200). In the value series these bits sit above the low byte that
                    // holds the 0–255 value.
                    if (commandState == 0x01) {// 方向数据
                        int orientation = Integer.valueOf(mModeDataArr[i].substring(3, 5), 16);//方向
                        List<Float> reversalPoss = new ArrayList<>();
                        int spLength = beatSpeedlists.size();
                        if (spLength > 0) {
                            // Walks back from the newest entry and stops at the first entry with
                            // one value or fewer. For each longer entry it adds a marker and, once
                            // output has started, overwrites the last output point with that
                            // entry's final value ORed with the direction bit.
                            for (int next = beatSpeedlists.size() - 1; next >= 0; next--) {
                                if (beatSpeedlists.get(next).size() <= 1) {
                                    break;
                                }
                                // For example, an entry ending in 40 with direction 0 gives 40 |
                                // 0x100 = 296, and onDraw and the listener mask with 0xFF and
                                // still see 40.
                                int speed = beatSpeedlists.get(next).get(beatSpeedlists.get(next).size() - 1).intValue();
                                if (orientation == 0x00) {//方向0 表示逆向
                                    speed = speed | 0x100;
                                    reversalPoss.add(256f);
                                } else if (orientation == 0x01) {
                                    speed = speed | 0x200;
                                    reversalPoss.add(512f);
                                }

                                if (time <= 0) {
                                    if (point.size() > 0) {
                                        point.set(point.size() - 1, speed * 1.0f);
                                    }
                                }
                            }
                        } else {
                            // With no earlier entry the bare marker becomes a point, and its low
                            // byte 0 is drawn and reported as value 0.
                            if (orientation == 0x00) {//方向0 表示逆向
                                reversalPoss.add(256f);
                                if (time <= 0) {
                                    point.add(256f);
                                }
                            } else if (orientation == 0x01) {
                                reversalPoss.add(512f);
                                if (time <= 0) {
                                    point.add(512f);
                                }
                            }
                        }
                        // The marker list is stored as an entry, so a repeat that covers this
                        // index re-applies the direction to the point before it.
                        beatSpeedlists.add(reversalPoss);
                    } else if (commandState == 0x02) {// 抽插方向+珠子方向数据
                        int orientation = Integer.valueOf(mModeDataArr[i].substring(3, 5), 16);//抽插方向
                        // Digits 7–9 hold the vibrate direction, handled the same way as the speed
                        // direction.
                        int orientationRaw = Integer.valueOf(mModeDataArr[i].substring(7, 9), 16);//珠子方向
                        List<Float> reversalPoss = new ArrayList<>();
                        List<Float> reversalVibratePoss = new ArrayList<>();
                        int spLength = beatSpeedlists.size();
                        if (spLength > 0) {
                            for (int next = beatSpeedlists.size() - 1; next >= 0; next--) {
                                if (beatSpeedlists.get(next).size() <= 1) {
                                    break;
                                }

                                int speed = beatSpeedlists.get(next).get(beatSpeedlists.get(next).size() - 1).intValue();
                                // Reads the vibrate entry at the same index as the speed entry.
                                int rawSpeed = vibrateSpeedlists.get(next).get(vibrateSpeedlists.get(next).size() - 1).intValue();
                                //抽插方向添加
                                if (orientation == 0x00) {//方向0 表示逆向
                                    speed = speed | 0x100;
                                    reversalPoss.add(256f);
                                } else if (orientation == 0x01) {
                                    speed = speed | 0x200;
                                    reversalPoss.add(512f);
                                }
                                //珠子方向添加
                                if (orientationRaw == 0x00) {//方向0 表示逆向
                                    rawSpeed = rawSpeed | 0x100;
                                    reversalVibratePoss.add(256f);
                                } else if (orientationRaw == 0x01) {
                                    rawSpeed = rawSpeed | 0x200;
                                    reversalVibratePoss.add(512f);
                                }
                                // Applies the same overwrite as the 0x01 record, to both series.
                                if (time <= 0) {
                                    if (point.size() > 0) {
                                        point.set(point.size() - 1, speed * 1.0f);
                                    }
                                    if (vibratePoint.size() > 0) {
                                        vibratePoint.set(vibratePoint.size() - 1, rawSpeed * 1.0f);
                                    }
                                }
                            }
                        } else {
                            if (orientation == 0x00) {//方向0 表示逆向
                                reversalPoss.add(256f);
                                if (time <= 0) {
                                    point.add(256f);
                                }
                            } else if (orientation == 0x01) {
                                reversalPoss.add(512f);
                                if (time <= 0) {
                                    point.add(512f);
                                }
                            }
                            if (orientationRaw == 0x00) {//方向0 表示逆向
                                reversalVibratePoss.add(256f);
                                if (time <= 0) {
                                    vibratePoint.add(256f);
                                }
                            } else if (orientationRaw == 0x01) {
                                reversalVibratePoss.add(512f);
                                if (time <= 0) {
                                    vibratePoint.add(512f);
                                }
                            }
                        }
                        // Both marker lists are stored, so each entry list grows by one for this
                        // record.
                        beatSpeedlists.add(reversalPoss);
                        vibrateSpeedlists.add(reversalVibratePoss);
                    }
                } else {
                    // Ramp record with one series: digits 1–3 hold the start value, 3–5 the end
                    // value, and 5–7 plus 7–8 a run time in steps of 100 and 10.
                    if (commandState == 0x01 || commandState == 0x03) {
                        float firstSpeed = Integer.valueOf(mModeDataArr[i].substring(1, 3), 16).intValue();
                        float endSpeed = Integer.valueOf(mModeDataArr[i].substring(3, 5), 16).intValue();
                        // For example, segment "11450023" gives start 0x14 = 20, end 0x50 = 80 and
                        // runTime 2*100 + 3*10 = 230.
                        float runTime = Integer.valueOf(mModeDataArr[i].substring(5, 7), 16).intValue() * 100 + Integer.valueOf(mModeDataArr[i].substring(7, 8), 16).intValue() * 10;
                        List<Float> runSpeed = new ArrayList<>();
                        // runTime is a multiple of 10, so this branch is taken only when it is 0.
                        // It adds one point if both values are equal, otherwise the start and end
                        // as two points.
                        if (runTime <= intervalTime) {
                            if (firstSpeed == endSpeed) {
                                runSpeed.add(firstSpeed);
                            } else {
                                runSpeed.add(firstSpeed);
                                runSpeed.add(endSpeed);
                            }
                        } else {//运行时间超过一个间隔，按间隔插值取点
                            // For 230 this gives ceil(230/5) = 46 points stepping by 60/46 ≈ 1.30
                            // from 20. Each value is rounded up and capped at 100, and the end
                            // value itself is not reached: the last is ceil(20 + 45*1.30) = 79.
                            int runPointCount = (int) Math.ceil(runTime * 1.00 / modeTime);
                            float sectionValue = (endSpeed - firstSpeed) / runPointCount;
                            for (int tag = 0; tag < runPointCount; tag++) {
                                float currentSpeed = (float) Math.ceil(firstSpeed + tag * sectionValue);
                                if (currentSpeed > 100) {
                                    currentSpeed = 100;
                                }
                                runSpeed.add(currentSpeed);
                            }
                        }
                        // The ramp is stored even when all of its values are consumed by the time
                        // offset, so a later repeat can replay it.
                        beatSpeedlists.add(runSpeed);
                        for (int m = 0; m < runSpeed.size(); m++) {
                            // Stops adding as soon as the window is full.
                            if (point.size() >= totalPoint) {
                                break;
                            }
                            if (time <= 0) {
                                point.add(runSpeed.get(m));
                            } else {
                                time -= modeTime;
                            }
                        }
                    } else if (commandState == 0x00) {//重复模式
                        // Repeat record: digits 1–3 and 3–5 give a 1-based inclusive range of
                        // stored entries, and digits 5–7 say how many times to replay it. For
                        // example, 1, 2, 3 replays entries 0 and 1 three times.
                        int start = Integer.valueOf(mModeDataArr[i].substring(1, 3), 16);
                        int end = Integer.valueOf(mModeDataArr[i].substring(3, 5), 16);
                        int restartCount = Integer.valueOf(mModeDataArr[i].substring(5, 7), 16);
                        for (int k = 0; k < restartCount; k++) {
                            if (point.size() >= totalPoint) {
                                break;
                            }
                            for (int j = start; j <= end; j++) {
                                if (point.size() >= totalPoint) {
                                    break;
                                }
                                for (int m = 0; m < beatSpeedlists.get(j - 1).size(); m++) {
                                    if (point.size() >= totalPoint) {
                                        break;
                                    }
                                    if (time <= 0) {
                                        // Values above 100 are direction markers, ORed into the
                                        // last point instead of adding a new one. When a vibrate
                                        // entry exists at the same index, it is replayed in step,
                                        // read at the same position m.
                                        if (beatSpeedlists.get(j - 1).get(m) > 100) {
                                            if (point.size() > 0) {
                                                float dd = point.get(point.size() - 1).intValue() | beatSpeedlists.get(j - 1).get(m).intValue();
                                                point.set(point.size() - 1, dd);
                                            }
                                        } else {
                                            point.add(beatSpeedlists.get(j - 1).get(m));
                                        }
                                        //管珠子
                                        if (notAnArray(vibrateSpeedlists, j - 1)) {
                                            if (vibrateSpeedlists.get(j - 1).get(m) > 100) {
                                                if (vibratePoint.size() > 0) {
                                                    float dd = vibratePoint.get(vibratePoint.size() - 1).intValue() | vibrateSpeedlists.get(j - 1).get(m).intValue();
                                                    vibratePoint.set(vibratePoint.size() - 1, dd);
                                                }
                                            } else {
                                                vibratePoint.add(vibrateSpeedlists.get(j - 1).get(m));
                                            }
                                        }
                                    } else {
                                        // Every replayed value, marker or not, consumes one
                                        // intervalTime of the offset.
                                        time -= modeTime;
                                    }
                                }
                            }
                        }
                    } else if (commandState == 0x02) {// 抽插起止值+珠子起止值+运行时间
                        // Two-series ramp: digits 1–3 and 3–5 are the speed start and end, 5–7 and
                        // 7–9 the vibrate start and end, and 9–11 plus 11–12 the run time as in
                        // the 0x01 ramp.
                        float firstSpeed = Integer.valueOf(mModeDataArr[i].substring(1, 3), 16).intValue();
                        float firstVibrateSpeed = Integer.valueOf(mModeDataArr[i].substring(5, 7), 16).intValue();
                        float endSpeed = Integer.valueOf(mModeDataArr[i].substring(3, 5), 16).intValue();
                        float lastVibrateSpeed = Integer.valueOf(mModeDataArr[i].substring(7, 9), 16).intValue();
                        float runTime = Integer.valueOf(mModeDataArr[i].substring(9, 11), 16).intValue() * 100 + Integer.valueOf(mModeDataArr[i].substring(11, 12), 16).intValue() * 10;
                        List<Float> runSpeed = new ArrayList<>();
                        List<Float> runVibrateSpeed = new ArrayList<>();
                        if (runTime <= intervalTime) {
                            if (firstSpeed == endSpeed) {
                                runSpeed.add(firstSpeed);
                            } else {
                                runSpeed.add(firstSpeed);
                                runSpeed.add(endSpeed);
                            }
                            if (firstVibrateSpeed == lastVibrateSpeed) {
                                runVibrateSpeed.add(firstVibrateSpeed);
                            } else {
                                runVibrateSpeed.add(firstVibrateSpeed);
                                runVibrateSpeed.add(lastVibrateSpeed);
                            }

                        } else {//运行时间超过一个间隔，按间隔插值取点
                            // Both series use the same point count, and each is capped at 100
                            // separately.
                            int runPointCount = (int) Math.ceil(runTime * 1.00 / modeTime);
                            float sectionValue = (endSpeed - firstSpeed) / runPointCount;
                            float sectionVibrateValue = (lastVibrateSpeed - firstVibrateSpeed) / runPointCount;
                            for (int tag = 0; tag < runPointCount; tag++) {
                                float currentSpeed = (float) Math.ceil(firstSpeed + tag * sectionValue);
                                if (currentSpeed > 100) {
                                    currentSpeed = 100;
                                }
                                runSpeed.add(currentSpeed);
                                float currentVibrateSpeed = (float) Math.ceil(firstVibrateSpeed + tag * sectionVibrateValue);
                                if (currentVibrateSpeed > 100) {
                                    currentVibrateSpeed = 100;
                                }
                                runVibrateSpeed.add(currentVibrateSpeed);
                            }
                        }
                        beatSpeedlists.add(runSpeed);
                        vibrateSpeedlists.add(runVibrateSpeed);
                        for (int m = 0; m < runSpeed.size(); m++) {
                            if (point.size() >= totalPoint) {
                                break;
                            }
                            // Adds to both lists together, so a vibrate value sits at the same
                            // index as its speed value.
                            if (time <= 0) {
                                point.add(runSpeed.get(m));
                                vibratePoint.add(runVibrateSpeed.get(m));
                            } else {
                                time -= modeTime;
                            }
                        }
                    }
                    // Leaves the record loop once the window is full; direction records never
                    // reach this check.
                    if (point.size() >= totalPoint) {
                        break;
                    }
                }
            } catch (Exception e) {
                //无法解析的数据跳过
            }
        }
        // Only the speed list is capped at totalPoint, so the vibrate list may end up a different
        // length.
        mapDate.put(KEY_SPEED_MAP, point);
        mapDate.put(KEY_VIBRATE_MAP, vibratePoint);
        return mapDate;
    }

    /**
     * 判断列表是否不为空且包含指定下标
     */
    private boolean notAnArray(List list, int index) {
        // Returns true only for a non-null list whose size is above index. Callers use it before
        // reading vibrate values, which can be fewer than speed values.
        if (list == null) {
            return false;
        } else if (list.size() > index) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 将速度值转为y坐标
     */
    private double speed2PointY(int speed) {
        // Maps 0–100 linearly to 0..height measured from the top, so height 200 and speed 25 give
        // 50. Unlike onDraw, it neither flips the axis nor leaves room for the dot and offsetY.
        double pointY = -1;
        try {
            pointY = height / 100 * speed;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pointY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取控件的宽高值
        width = getMeasuredWidth();
        LogUtil.e("centerX-radius width:" + width);
        height = getMeasuredHeight();
        // The dot radius is 3 dp converted to pixels, and the vertical scale depends on it.
        radius = MeasureUtil.dip2px(getContext(), 3f);
        // Scales so value 100 lands radius + offsetY below the top. With height 210 and radius 6,
        // intervalY = (210-6-10)/100 = 1.94, and value 100 is drawn at y = 16.
        intervalY = (height - radius - offsetY) / 100;
        // Index 59 of a full 60-point window sits at width*59/60, leaving one step of space at the
        // right.
        intervalX = width / totalPoint;
        //渐变
        if (mShader == null) {
            // The gradients are built once, from the first measured width, and are not rebuilt
            // when the size changes later.
            mShader = new LinearGradient(0, 0, width, 0, new int[]{
                    getResources().getColor(R.color.play_mode_line_left), getResources().getColor(R.color.play_mode_line_right)
            }, new float[]{0, 1}, Shader.TileMode.CLAMP);
            if (mPaint != null) {
                mPaint.setShader(mShader);
            }
        }
        if (mVibrateShader == null) {
            mVibrateShader = new LinearGradient(0, 0, width, 0, new int[]{
                    getResources().getColor(R.color.play_mode_vibrate_line_left), getResources().getColor(R.color.play_mode_vibrate_line_right)
            }, new float[]{0, 1}, Shader.TileMode.CLAMP);
            if (mVibratePaint != null) {
                mVibratePaint.setShader(mVibrateShader);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            // Any exception while drawing, such as a speedIndex outside the list, is caught below
            // and the frame stays partly drawn.
            if (mPoint.size() > 0) {
                //已经走过的point路线
                mReversalPath.reset();
                mRunLinePath.reset();
                mVibrateRunLinePath.reset();
                LogUtil.e("mPoint.size():" + mPoint.size() + ", speedIndex:" + speedIndex);
                LogUtil.e("speed:" + String.valueOf(mPoint.get(speedIndex)));
                // The passed part covers indices 0 through speedIndex, both included, so it meets
                // the remaining part at the dot. Each y is height minus the low byte times
                // intervalY; the 0xFF mask drops the direction bits, so 296 is drawn as 40.
                for (int i = 0; i <= speedIndex; i++) {
                    if (i == 0) {
                        mRunLinePath.moveTo(intervalX * i, (height - (mPoint.get(i).intValue() & 0xFF) * intervalY));
                        if (notAnArray(mVibratePoint, i)) {
                            mVibrateRunLinePath.moveTo(intervalX * i, (height - (mVibratePoint.get(i).intValue() & 0xFF) * intervalY));
                        }
                    }
                    mRunLinePath.lineTo(intervalX * i, (height - (mPoint.get(i).intValue() & 0xFF) * intervalY));
                    int orientation = mPoint.get(i).intValue() & 0xF00;//抽插方向
                    // The vibrate series may be shorter, so each index is checked before use.
                    if (notAnArray(mVibratePoint, i)) {
                        mVibrateRunLinePath.lineTo(intervalX * i, (height - (mVibratePoint.get(i).intValue() & 0xFF) * intervalY));
                    }
                }

                canvas.drawPath(mRunLinePath, mPlayPaint);
                canvas.drawPath(mVibrateRunLinePath, mVibratePlayPaint);

                //将要走的point路线
                linePath.reset();
                vibrateLinePath.reset();
                // The remaining part runs from speedIndex to the end of the window and is drawn
                // with the gradient paints.
                for (int i = speedIndex; i < mPoint.size(); i++) {
                    if (i == speedIndex) {
                        linePath.moveTo(intervalX * i, (height - (mPoint.get(i).intValue() & 0xFF) * intervalY));
                        if (notAnArray(mVibratePoint, i)) {
                            vibrateLinePath.moveTo(intervalX * i, (height - (mVibratePoint.get(i).intValue() & 0xFF) * intervalY));
                        }
                    }
                    linePath.lineTo(intervalX * i, (height - (mPoint.get(i).intValue() & 0xFF) * intervalY));
                    int orientation = mPoint.get(i).intValue() & 0xF00;//抽插方向
                    if (notAnArray(mVibratePoint, i)) {
                        vibrateLinePath.lineTo(intervalX * i, (height - (mVibratePoint.get(i).intValue() & 0xFF) * intervalY));
                    }

                }

                canvas.drawPath(linePath, mPaint);
                canvas.drawPath(mReversalPath, mReversalPaint);
                canvas.drawPath(vibrateLinePath, mVibratePaint);
                // The dot at the current index is clamped to stay inside the view: x into
                // radius..width-radius, and y no lower than height-radius.
                float centerX = intervalX * speedIndex;
                float centerY = (height - (mPoint.get(speedIndex).intValue() & 0xFF) * intervalY);
                float centerXRawFinal = centerX;
                float centerYRawFinal = centerY;
                //如果圆心要超出X边界则取值边界最大值
                if (centerX < radius) {
                    centerXRawFinal = radius;
                } else if (centerX > width - radius) {
                    centerXRawFinal = width - radius;
                }
                if (centerY > height - radius) {
                    centerYRawFinal = height - radius;
                }
                canvas.drawCircle(centerXRawFinal, centerYRawFinal, radius, mCirclePaint);
                if (notAnArray(mVibratePoint, speedIndex)) {
                    // The vibrate dot reuses the clamped x, but its y is not clamped.
                    canvas.drawCircle(centerXRawFinal, (height - (mVibratePoint.get(speedIndex).intValue() & 0xFF) * intervalY), radius, mVibrateCirclePaint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制反转原点
     */
    private void drawReversal(int orientation, float intervalX) {
        // Adds a circle only when a direction bit is set, placed at the height of the low byte.
        // The intervalX parameter is the x coordinate and hides the field of the same name.
        if ((orientation & 0xF00) > 0) {
            mReversalPath.addCircle(intervalX, height - (orientation & 0xFF) * intervalY, radius, Path.Direction.CW);
        }
    }

    /**
     * 计算文本长度
     */
    public static int getTextWidth(Paint paint, String str) {
        // Sums each character's width rounded up, so 3.2 and 4.1 give 4 + 5 = 9; null or empty
        // text gives 0.
        float iRet = 0;
        if (str != null && !str.equals("")) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                iRet += Math.ceil(widths[j]);
            }
        }
        return (int) iRet;
    }

    private Rect getTextBounds(String text, Paint paint) {
        // Returns tight bounds of the drawn glyphs relative to a baseline at 0, so top is normally
        // negative.
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    /**
     * 获取居中绘制文本基线
     */
    public float getBaseLineY(Paint paint) {
        // ascent is negative and descent positive, so this is half of their difference. Adding it
        // to a centre y gives the baseline that centres the text; for example, ascent -30 and
        // descent 8 give 11.
        return Math.abs(paint.ascent() + paint.descent()) / 2;
    }

    /**
     * 判空
     */
    private boolean isEmpty(List list) {
        if (list == null || list.size() == 0) {
            return true;
        }
        return false;
    }
}
