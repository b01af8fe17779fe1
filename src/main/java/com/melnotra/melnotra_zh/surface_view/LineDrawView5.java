/*
 * Records, plays back and edits two time series, a speed line and an optional vibrate line, and
 * draws them as curves on a transparent SurfaceView. Each series is a StringBuffer of
 * three-character entries: two hex digits and the separator, one entry per intervalTime
 * milliseconds, after a leading "00" entry. Every edit recomputes mTime from the buffer length. A
 * background thread started on attach calls draw() about once per intervalTime. While recording,
 * draw() appends the current values; while playing, it steps mPlayTime and reports speed, vibrate
 * and function data; in every state it works out where the visible window starts before painting.
 * Listeners are reached through a Handler on the thread that built the view, and touch input
 * scrolls the cursor, pinch-zooms the time scale or drags the selection thumbs that copy, paste
 * and delete use.
 */
package com.melnotra.melnotra_zh.surface_view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.LinearInterpolator;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.surface_view.listener.OnPlayTimeListener;
import com.melnotra.melnotra_zh.surface_view.listener.OnRecodeTimeListener;
import com.melnotra.melnotra_zh.surface_view.listener.OnSelectTimeListener;
import com.melnotra.melnotra_zh.surface_view.listener.OnStatusChangeListener;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 曲线
 */
public class LineDrawView5 extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Keeps the render loop in run() alive; onAttachedToWindow sets it and starts the thread only
     * when it is false, and onDetachedFromWindow clears it so the loop ends after its current
     * pass.
     */
    private boolean isPrepare = false;
    private boolean isSetData = false;
    private final int moveCursorMultiple = 10;
    private SurfaceHolder mHolder;
    private Canvas mCanvas;
    private Thread mThread;
    private ValueAnimator mPlayAnimator;
    private int mWidth;  // 控件宽
    private int mHeight; // 控件高
    /**
     * Scroll distance in pixels that moveX carries into the next touch event because it did not
     * add up to a whole sample.
     */
    private float mOffX = 0;
    /**
     * Pixel x of the play cursor, worked out in draw() from mPlayTime and the window start, with
     * mScaleLeftX already added.
     */
    private float mPlayX;   // 画线X坐标
    /**
     * Pixels per data entry, set in surfaceChanged and on pinch zoom; with 25 ms entries and a
     * 57.47 px small tick it is 57.47 * 2 / 40 = 2.87 px.
     */
    private float mDistance;    // 相邻数据点间距
    private float mMinScaleItemWidth;   // mScaleWidth / mScaleShortNum / 60
    private float mMaxScaleItemWidth;   // mScaleWidth / mScaleShortNum / 2
    /**
     * Width of one small tick; mScaleShortNum small ticks always span one second, so with a 1000
     * px plot the clamp range of 8.33 to 250 px shows 60 down to 2 seconds per screen.
     */
    private float mScaleItemWidth;  // 小刻度间距
    private int mTextHeight;
    private float mYItemHeight;
    /**
     * Height of the band where values 0 to 100 are plotted; it is the plot height minus two long x
     * ticks and one text height, centred vertically in the view.
     */
    private float mYHeight;
    private float mTextSize = MeasureUtil.sp2px(getContext(), 12.0f);
    private int mScaleHeight; // 图形区域高度
    private int mScaleTop = MeasureUtil.dip2px(getContext(), 1.0f);
    private int mYScaleLongLine = MeasureUtil.dip2px(getContext(), 12.0f);
    private int mYScaleShortLine = MeasureUtil.dip2px(getContext(), 6.0f);
    private int mXScaleLongLine = MeasureUtil.dip2px(getContext(), 10.0f);
    private int mXScaleShortLine = MeasureUtil.dip2px(getContext(), 5.0f);
    /**
     * Ten steps of mYItemHeight; drawYScale labels only the even ones, which is why YData holds
     * exactly six labels.
     */
    private int mYItemNum = 10;
    private int mScaleWidth; // 图形区域宽度
    private int mScaleLeft = MeasureUtil.dip2px(getContext(), 1.0f);
    private int mScaleBottom = MeasureUtil.dip2px(getContext(), 1.0f);
    private int mScaleRight = MeasureUtil.dip2px(getContext(), 1.0f);
    private float mStrokeWidth = MeasureUtil.dip2px(getContext(), 2.0f);
    private int mScaleNum = 0;   // 刻度数量
    private int mScaleShortNum = 2; // 小刻度数量
    private float mLineTextIntersticeWidth = MeasureUtil.dip2px(getContext(), 5.0f);
    /**
     * Labels from top to bottom, used in order for steps 0, 2, ... 10, so index 0 sits on the line
     * for the value 100.
     */
    private String[] YData = {"100", "80", "60", "40", "20", "0"};
    private boolean isRecord;
    /**
     * Last speed and vibrate values sent out; sendPause runs only while one of them is nonzero and
     * then zeroes both, so an idle cursor reports the pause once.
     */
    private int lastSpeed;
    private int lastVibrate;

    /**
     * Times are in milliseconds and are multiples of intervalTime except while scrubbing or
     * animating; entry k of a buffer belongs to time k * intervalTime.
     */
    private int mTime;      // 当前段落总时长
    private int mPlayTime;  // 播放时长[0, mTime]
    private int mScreenTime;    // 屏幕上显示的时长[0, mTime]
    private int mShowTime;      // 当前显示开始播放的起始时长[0, mTime]
    private int mThumbTime;     // 左、右滑块的指示器所代表的时长
    private boolean isPlay = false;
    /**
     * 1 is set when recording pauses and keeps the view pinned to the end; 2 is set after playback
     * or scrubbing and places the view by mPlayTime; 0 is set by setData, recode and play.
     */
    private int isPause = 0; // 1、停止功能，2、暂停功能，0、复位
    private boolean isSelect = false;
    private boolean isSelectList = false;   // 当前是否是编辑状态，可以选择点击列表回放
    private boolean isPlayCircle = false;

    private Paint mScalePaint;
    private Paint mSelectPaint;
    private Paint mCursorPaint;
    private Paint mEffectPaint;
    private Paint mDullPaint;
    private Paint[] mCirclePaints;
    private Paint mTextPaint;
    private Paint[] mPlayPaints;
    private Paint[] mPaints;
    private Path[] mPlayPaths;
    private Path[] mPaths;

    private int textColor;
    private int effectColor;
    private int dullColor;
    private int selectColor;
    private int cursorColor;

    /**
     * Separator after every entry; the data methods below find entries by a fixed stride of 3
     * characters, so each entry must stay two hex digits plus this one character, and the leading
     * "00" entry stands for time 0.
     */
    private String mSeparator = "G";
    // 当前时间线对应的数据
    private StringBuffer strDataBuffer = new StringBuffer("00" + mSeparator);
    /**
     * Vibrate values in the same layout as strDataBuffer; setData and addData pad it with "00"
     * entries so it is at least as long, because the same index reads both buffers.
     */
    private StringBuffer strVibrateDataBuffer = new StringBuffer("00" + mSeparator);
    /**
     * Slices taken by copy(); a non-empty mCopyData is what makes isCopy() true and lets paste()
     * run.
     */
    private String mCopyData = "";
    private String mCopyVibrateData = "";

    /**
     * Used both as milliseconds per entry and as the render loop period, so each loop pass while
     * recording adds exactly one entry.
     */
    private int intervalTime = 25; // 时间间隔（也代表点频率）
    private int mCurrentScale = 0; // 当前速度
    private int mCurrentVibrateScale = 0; // 当前振动
    /**
     * Function entries kept out of the curve data and keyed by time in ms; the LinkedHashMap keeps
     * insertion order, which getStrData walks while it adds up the lengths it has already
     * inserted.
     */
    private Map<Integer, String> funDataMap; // 当前功能按钮时间线对应的功能
    private Map<Integer, String> funVibrateDataMap; // 当前功能按钮振动线对应的功能

    /**
     * Cleared with PorterDuff CLEAR each frame, so this colour value has no effect and the surface
     * becomes fully transparent.
     */
    private int bgColor = 0;
    /**
     * Hit-test areas of the two selection thumbs, rebuilt by drawCursor on every frame that shows
     * the selection; they stay null until that first happens, so touch tests fail before then.
     */
    private RectF mLeftRectF;
    private RectF mRightRectF;

    private boolean isVibrateLine = false;
    private OnRecodeTimeListener onRecodeTimeListener;
    private OnPlayTimeListener onPlayTimeListener;
    private OnStatusChangeListener onStatusChangeListener;
    private boolean isDrawYScale = true;

    public boolean isVibrateLine() {
        return isVibrateLine;
    }

    /**
     * 是否绘制振动曲线
     * @param vibrateLine
     */
    public void setVibrateLine(boolean vibrateLine) {
        isVibrateLine = vibrateLine;
    }

    /**
     * 设置当前手动模式的速度
     * @param mCurrentScale
     */
    public void setmCurrentScale(int mCurrentScale) {
        this.mCurrentScale = mCurrentScale;
    }

    /**
     * 设置当前手动模式的振动
     * @param mCurrentScale
     */
    public void setmCurrentVibrateScale(int mCurrentScale) {
        this.mCurrentVibrateScale = mCurrentScale;
    }

    /**
     * 点频率
     * @return
     */
    public int getIntervalTime() {
        return intervalTime;
    }

    /**
     * 设置点频率
     * @param intervalTime
     */
    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    /**
     * 判断是否是录制状态
     *
     * @return
     */
    public boolean isRecord() {
        return isRecord;
    }

    /**
     * 设置当前处于录制模式
     *
     * @param record
     */
    public void setRecord(boolean record) {
        isRecord = record;
    }

    /**
     * 判断是否是播放状态
     *
     * @return
     */
    public boolean isPlay() {
        return isPlay;
    }

    /**
     * 设置是否处于播放状态
     *
     * @param play
     */
    public void setPlay(boolean play) {
        isPlay = play;
    }

    /**
     * 获取当前是函暂停状态，0代表复位，1代表停止，2代表暂停功能
     *
     * @return
     */
    public int getIsPause() {
        return isPause;
    }

    /**
     * 是否正在显示选择框
     *
     * @return
     */
    public boolean isSelect() {
        return isSelect;
    }

    /**
     * 设置是否显示选择框
     *
     * @param select
     */
    public void setSelect(boolean select) {
        isSelect = select;
    }

    /**
     * 数据是否为空
     *
     * @return
     */
    public boolean isDataEmpty() {
        // An empty buffer holds only the leading "00" entry, three characters long.
        return strDataBuffer == null || strDataBuffer.length() <= 3;
    }

    /**
     * 数据是否为空
     *
     * @return
     */
    public boolean isDataEmpty(StringBuffer dataBuffer) {
        return dataBuffer == null || dataBuffer.length() <= 3;
    }

    /**
     * 是否复制了数据
     *
     * @return
     */
    public boolean isCopy() {
        // True only after a copy() that got a non-empty slice.
        return !TextUtils.isEmpty(mCopyData);
    }

    /**
     * 是否是选择列表模式
     *
     * @return
     */
    public boolean isSelectList() {
        return isSelectList;
    }

    /**
     * 是否是圈圈动画效果
     *
     * @return
     */
    public boolean isPlayCircle() {
        return isPlayCircle;
    }

    /**
     * 圈圈动画效果
     *
     * @param playCircle
     */
    public void setPlayCircle(boolean playCircle) {
        isPlayCircle = playCircle;
    }

    /**
     * 是否绘制Y轴刻度
     *
     * @param drawYScale
     */
    public void setDrawYScale(boolean drawYScale) {
        // mScaleLeft only moves the plot after the next surfaceChanged copies it into mScaleLeftX.
        isDrawYScale = drawYScale;
        if (drawYScale) {
            // Leaves room for the widest label "100", the gap before the plot and half the cursor
            // bar. mSelectLineWidth is already set because field initialisers run before init()
            // calls this.
            mScaleLeft = (int) (MeasureUtil.dip2px(getContext(), 1)
                    + (MeasureUtil.calcTextWidth(mTextPaint, "100") + mLineTextIntersticeWidth + mSelectLineWidth / 2));
        } else {
            mScaleLeft = MeasureUtil.dip2px(getContext(), 1);
        }
    }

    /**
     * 获取当前录制时长
     *
     * @return
     */
    public int getmTime() {
        return mTime;
    }

    /**
     * 设置播放的时间点
     *
     * @param playTime
     */
    public void setPlayTime(int playTime) {
        // Puts the view in the paused-playback state 2 so draw() places the window around this
        // time; values past mTime are cut back to mTime.
        mPlayTime = playTime;
        if (playTime > mTime) {
            mPlayTime = mTime;
        }
        isPause = 2;
    }

    /**
     * 获取当前播放点的时间（单位：ms）
     *
     * @return
     */
    public int getmPlayTime() {
        return mPlayTime;
    }

    /**
     * 初始化功能数据数据结构
     */
    private void initFunData() {
        // Pulls every entry that begins with "FF" out of both buffers into the function maps, so
        // curve drawing only ever sees two-digit entries.
        try {
            // 以FF开头的数据项为功能数据，从曲线数据中分离出来
            String funData = Integer.toHexString(255).toUpperCase();
            // Quick test on the whole string before splitting, so data with no function entry is
            // left as it is.
            if (strDataBuffer.toString().contains(funData)) {
                // Element 0 of the split is the leading "00"; the trailing separator yields no
                // empty element, because String.split drops trailing empty strings.
                String[] dataList = strDataBuffer.toString().split(mSeparator);
                strDataBuffer = new StringBuffer();
                for (int i = 0; i < dataList.length; i++) {
                    if (!dataList[i].toUpperCase().startsWith(funData)) {
                        strDataBuffer.append(dataList[i]).append(mSeparator);
                    } else {
                        // The key is (index - 1) * intervalTime. For "00G10G20GFF0102G30G" the
                        // function entry is element 3, so it is keyed at 50 ms; getStrData later
                        // puts it back after the 50 ms entry.
                        if (i != 0) {
                            funDataMap.put((i - 1) * intervalTime, dataList[i]);
                        }
                    }
                }
            }
            if (strVibrateDataBuffer.toString().contains(funData)) {
                String[] dataList = strVibrateDataBuffer.toString().split(mSeparator);
                strVibrateDataBuffer = new StringBuffer();
                for (int i = 0; i < dataList.length; i++) {
                    if (!dataList[i].toUpperCase().startsWith(funData)) {
                        strVibrateDataBuffer.append(dataList[i]).append(mSeparator);
                    } else {
                        if (i != 0) {
                            funVibrateDataMap.put((i - 1) * intervalTime, dataList[i]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 录制时记录当前时间点的功能数据
     * @param scale
     * @param vibrateScale
     */
    public void addFunData(int scale, int vibrateScale) {
        // Only acts while recording; the pair is keyed at the current mTime and also sent to the
        // listener at once.
        if (isRecord) {
            // Each value is padded to two upper-case hex digits, so speed 5 and vibrate 12 become
            // "050C", which the WHAT_FUN_DATA handler splits back into "05" and "0C".
            String speedData = Integer.toHexString(scale).toUpperCase();
            if (speedData.length() < 2) {
                speedData = "0" + speedData;
            }
            String vibrateData = Integer.toHexString(vibrateScale).toUpperCase();
            if (vibrateData.length() < 2) {
                vibrateData = "0" + vibrateData;
            }
            funDataMap.put(mTime, speedData + vibrateData);
            sendFunData(speedData + vibrateData);
        }
    }

    /**
     * 设置数据
     * @param data
     * @param vibrateData
     */
    public void setData(String data, String vibrateData) {
        // Replaces both series with new data and clears the function maps before initFunData fills
        // them again from the new strings.
        isPause = 0;
        // Data is expected without the leading entry and with a separator after each value, e.g.
        // "10G20G".
        strDataBuffer = new StringBuffer("00" + mSeparator + data);
        strVibrateDataBuffer = new StringBuffer("00" + mSeparator + vibrateData);
        funDataMap.clear();
        funVibrateDataMap.clear();
        initFunData();
        // Pads vibrate with zero entries to the speed length; data "10G20G" with empty vibrate
        // data gives "00G" plus 6 / 3 = 2 extra "00G" entries.
        if (TextUtils.isEmpty(strVibrateDataBuffer) || strVibrateDataBuffer.length() < strDataBuffer.length()) {
            int len = strDataBuffer.length() - strVibrateDataBuffer.length();
            for (int i = 0; i < len / 3; i++) {
                strVibrateDataBuffer.append("00").append(mSeparator);
            }
        }
        // Entries minus the leading one, times the interval: "00G10G20G" is 9 characters, so mTime
        // = (3 - 1) * 25 = 50 ms.
        mTime = ((strDataBuffer.length() / 3) - 1) * intervalTime;
        mHandler.sendEmptyMessage(WHAT_RECODE_TIME);
        sendStatus();
    }

    /**
     * 在当前播放位置之后插入数据
     * @param data
     * @param vibrateData
     */
    public void addData(final String data, final String vibrateData) {
        // Ending a running insert animation jumps mPlayTime to that insert's end first, so the new
        // block goes after it rather than in the middle.
        if (mPlayAnimator != null && mPlayAnimator.isRunning()) {
            mPlayAnimator.end();
        }
        if (mPlayTime > mTime) {
            mPlayTime = mTime;
        }
        // Index of the entry just after the cursor: at mPlayTime 50 with 25 ms entries this is
        // entry 3, i.e. character offset 9.
        final int startTime = (mPlayTime / intervalTime + 1);
        // Length of the inserted block in ms; "30G40G" adds 2 entries, i.e. 50 ms.
        final int addTime = data.length() / 3 * intervalTime;
        // Both buffers are spliced at the same offset so speed and vibrate stay aligned in time.
        strDataBuffer.insert(startTime * 3, data);
        strVibrateDataBuffer.insert(startTime * 3, vibrateData);
        if (isDataEmpty(strVibrateDataBuffer) || strVibrateDataBuffer.length() < strDataBuffer.length()) {
            int len = strDataBuffer.length() - strVibrateDataBuffer.length();
            for (int i = 0; i < len / 3; i++) {
                strVibrateDataBuffer.append("00").append(mSeparator);
            }
        }
        mTime = ((strDataBuffer.length() / 3) - 1) * intervalTime;
        // After 100 ms the cursor glides over the inserted block in 500 ms; it starts from
        // mPlayTime as it is at that moment, not when addData was called.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int mTempTime = mPlayTime;
                mPlayAnimator = ValueAnimator.ofInt(mTempTime, addTime + mTempTime);
                mPlayAnimator.setInterpolator(new LinearInterpolator());
                mPlayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mPlayTime = (int) animation.getAnimatedValue();
                    }
                });
                mPlayAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The end value is set outright so the cursor lands exactly on the block
                        // end.
                        mPlayTime = mTempTime + addTime;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                mPlayAnimator.setDuration(500);
                mPlayAnimator.start();
            }
        }, 100);
        mHandler.sendEmptyMessage(WHAT_RECODE_TIME);
        sendStatus();
    }

    public LineDrawView5(Context context) {
        this(context, null);
    }

    public LineDrawView5(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initAttr must run before init(), because init() copies the colour fields into paints when it
     * creates them; without attributes those fields stay 0, which is transparent.
     */
    public LineDrawView5(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttr(attrs);
        init();
    }

    private void initAttr(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedAr = getContext().obtainStyledAttributes(attrs, R.styleable.LineDrawView5);
            typedAr.getColor(8, Color.WHITE);
            typedAr.getColor(3, Color.WHITE);
            typedAr.getColor(5, Color.WHITE);
            typedAr.getColor(9, Color.WHITE);
            typedAr.getColor(4, Color.WHITE);
            typedAr.getColor(6, Color.WHITE);

            // Indices are positions in the styleable array; a missing attribute falls back to the
            // colour given here.
            int textColor = typedAr.getColor(10, Color.parseColor("#7FFFFFFF")); // 刻度文字颜色
            int effectColor = typedAr.getColor(2, Color.parseColor("#18FFFFFF")); // 虚线颜色
            int dullColor = typedAr.getColor(1, Color.parseColor("#99000000")); // 暗淡颜色
            int selectBorderColor = typedAr.getColor(7, Color.parseColor("#FFFFFF")); // 选择框边框颜色
            int selectBgColor = typedAr.getColor(0, Color.parseColor("#33FFFFFF")); // 选择框背景颜色
            this.textColor = textColor;
            this.effectColor = effectColor;
            this.dullColor = dullColor;
            this.selectColor = selectBorderColor;
            // The selection background colour fills the cursor bar and the thumbs through
            // mCursorPaint.
            this.cursorColor = selectBgColor;
            typedAr.recycle();
        }
    }

    /**
     * Creates every paint and path once; gradients that need the plot width are added later in
     * surfaceChanged.
     */
    private void init() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
        // Together with the transparent pixel format this puts the surface above the window, so
        // whatever lies behind the view shows through the cleared areas.
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSPARENT);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(textColor);

        mScalePaint = new Paint();
        mScalePaint.setAntiAlias(true);
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setStrokeWidth(mStrokeWidth);
        mScalePaint.setColor(Color.GRAY);

        mCursorPaint = new Paint();
        mCursorPaint.setAntiAlias(true);
        mCursorPaint.setStyle(Paint.Style.FILL);
        mCursorPaint.setColor(cursorColor);

        mSelectPaint = new Paint();
        mSelectPaint.setAntiAlias(true);
        mSelectPaint.setStyle(Paint.Style.STROKE);
        mSelectPaint.setColor(selectColor);
        mSelectPaint.setStrokeWidth(mStrokeWidth);
        mSelectPaint.setStrokeJoin(Paint.Join.ROUND);
        mSelectPaint.setStrokeCap(Paint.Cap.ROUND);

        mDullPaint = new Paint();
        mDullPaint.setAntiAlias(true);
        mDullPaint.setStyle(Paint.Style.FILL);
        mDullPaint.setColor(dullColor);

        mEffectPaint = new Paint();
        mEffectPaint.setAntiAlias(true);
        mEffectPaint.setStyle(Paint.Style.STROKE);
        mEffectPaint.setStrokeWidth(mStrokeWidth);
        mEffectPaint.setColor(effectColor);
        float strokeWidth = MeasureUtil.dip2px(getContext(), 6);
        float strokeWeight = MeasureUtil.dip2px(getContext(), 4);
        // 6 dp dashes with 4 dp gaps for the horizontal value guide lines.
        DashPathEffect effect = new DashPathEffect(new float[]{strokeWidth, strokeWeight}, 0);
        mEffectPaint.setPathEffect(effect);

        // Index 0 is the speed line and index 1 the vibrate line; the same index pairs with
        // mPaths, mPlayPaints, mPlayPaths and mCirclePaints.
        mPaints = new Paint[2];
        mPaints[0] = new Paint();
        mPaints[0].setAntiAlias(true);
        mPaints[0].setStyle(Paint.Style.STROKE);
        mPaints[0].setStrokeWidth(mStrokeWidth);
        mPaints[0].setStrokeJoin(Paint.Join.ROUND);
        mPaints[0].setStrokeCap(Paint.Cap.ROUND);

        mPaints[1] = new Paint();
        mPaints[1].setAntiAlias(true);
        mPaints[1].setStyle(Paint.Style.STROKE);
        mPaints[1].setStrokeWidth(mStrokeWidth);
        mPaints[1].setStrokeJoin(Paint.Join.ROUND);
        mPaints[1].setStrokeCap(Paint.Cap.ROUND);

        mPaths = new Path[2];
        mPaths[0] = new Path();
        mPaths[1] = new Path();

        // Solid colour paints for the part of each line already passed by the cursor.
        mPlayPaints = new Paint[2];
        mPlayPaints[0] = new Paint();
        mPlayPaints[0].setAntiAlias(true);
        mPlayPaints[0].setStyle(Paint.Style.STROKE);
        mPlayPaints[0].setStrokeWidth(mStrokeWidth);
        mPlayPaints[0].setColor(getResources().getColor(R.color.play_mode_line_circle));
        mPlayPaints[0].setStrokeJoin(Paint.Join.ROUND);
        mPlayPaints[0].setStrokeCap(Paint.Cap.ROUND);

        mPlayPaints[1] = new Paint();
        mPlayPaints[1].setAntiAlias(true);
        mPlayPaints[1].setStyle(Paint.Style.STROKE);
        mPlayPaints[1].setStrokeWidth(mStrokeWidth);
        mPlayPaints[1].setColor(getResources().getColor(R.color.play_mode_vibrate_line_circle));
        mPlayPaints[1].setStrokeJoin(Paint.Join.ROUND);
        mPlayPaints[1].setStrokeCap(Paint.Cap.ROUND);

        // Fill paints for the dot drawn at the cursor on each line.
        mCirclePaints = new Paint[2];
        mCirclePaints[0] = new Paint();
        mCirclePaints[0].setAntiAlias(true);
        mCirclePaints[0].setStyle(Paint.Style.FILL);
        mCirclePaints[0].setColor(getResources().getColor(R.color.play_mode_line_circle));

        mCirclePaints[1] = new Paint();
        mCirclePaints[1].setAntiAlias(true);
        mCirclePaints[1].setStyle(Paint.Style.FILL);
        mCirclePaints[1].setColor(getResources().getColor(R.color.play_mode_vibrate_line_circle));

        mPlayPaths = new Path[2];
        mPlayPaths[0] = new Path();
        mPlayPaths[1] = new Path();

        // Height of one digit, used to centre labels on their guide lines and in the value band
        // height.
        mTextHeight = MeasureUtil.calcTextHeight(mTextPaint, "0");
        // Must come after mTextPaint exists, since it measures label width with it.
        setDrawYScale(true);
        funDataMap = new LinkedHashMap<>();
        funVibrateDataMap = new LinkedHashMap<>();
    }

    /**
     * 开始录制命令
     */
    public void recode() {
        // Starts appending entries from the next loop pass; any running playback and list mode are
        // dropped.
        if (!isRecord) {
            isRecord = true;
            isPause = 0;
            isPlay = false;
            isSelectList = false;
            sendStatus();
        }
    }

    /**
     * 暂停命令
     */
    public void pause() {
        // Pausing a recording sets state 1 (view stays at the end) and pausing playback sets state
        // 2 (view stays at the cursor).
        if (isRecord) {
            isRecord = false;
            isPause = 1;
            sendStatus();
        }
        if (isPlay) {
            isPlay = false;
            isPause = 2;
            sendStatus();
        }
    }

    /**
     * 播放命令
     */
    public void play() {
        // Only takes effect when not already playing, and stops any recording.
        if (!isPlay) {
            isRecord = false;
            isPlay = true;
            isPause = 0;
            isSelectList = false;
            // A cursor at or past the end starts playback again from the beginning.
            if (mPlayTime >= mTime) {
                mPlayTime = 0;
            }
            sendStatus();
        }
    }

    /**
     * 是否显示选择框
     */
    public void select(boolean select) {
        // Opening the selection makes it cover the visible window, ending at mTime when the data
        // is shorter than the screen; the listener hears of it only here, not on thumb drags.
        isSelect = select;
        if (select) {
            mSelectStartTime = mShowTime;
            if (mTime < mShowTime + mScreenTime) {
                mSelectEndTime = mTime;
            } else {
                mSelectEndTime = mShowTime + mScreenTime;
            }
            if (onSelectTimeListener != null) {
                onSelectTimeListener.onSelectTime(mSelectStartTime, mSelectEndTime);
            }
        }
        sendStatus();
    }

    /**
     * 列表功能
     */
    public void selectList(boolean selectList) {
        // Entering list mode stops recording, playback and the selection and leaves state 2; after
        // a recording the cursor is moved to its end.
        isSelectList = selectList;
        if (selectList) {
            if (isRecord || isPause == 1) {
                isRecord = false;
                mPlayTime = mTime;
            }
            if (isPlay) {
                isPlay = false;
            }
            if (isSelect) {
                isSelect = false;
            }
            isPause = 2;
        }
        sendStatus();
    }

    /**
     * 复制
     */
    public void copy() {
        // Copies both series over the selected time range and closes the selection; without an
        // open selection nothing happens.
        if (!isSelect) {
            return;
        }
        mCopyData = getSelectData(strDataBuffer, mSelectStartTime, mSelectEndTime);
        mCopyVibrateData = getSelectData(strVibrateDataBuffer, mSelectStartTime, mSelectEndTime);
        select(false);
        sendStatus();
    }

    /**
     * Same slicing as the three-argument form, applied to the speed buffer only.
     */
    public String getSelectData(int mSelectStartTime, int mSelectEndTime) {
        String copyData = "";
        try {
            int startIndex = mSelectStartTime / intervalTime * 3;
            int endIndex = (mSelectEndTime / intervalTime + 1) * 3;
            if (endIndex > strDataBuffer.length()) {
                endIndex = strDataBuffer.length();
                LogUtil.e("超长");
            }
            LogUtil.e("mTime：" + mTime + ", mPlayTime：" + mPlayTime);
            LogUtil.e("startTime：" + mSelectStartTime + ", endTime：" + mSelectEndTime);
            LogUtil.e("startIndex：" + startIndex + ", endIndex：" + endIndex);
            LogUtil.e("strData.length()：" + strDataBuffer.length());
            copyData = strDataBuffer.substring(startIndex, endIndex);
            LogUtil.e("strDataBuffer：" + strDataBuffer.substring(strDataBuffer.length() - 1500));
            LogUtil.e("copyData：" + copyData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copyData;
    }

    /**
     * Returns entries from start to end time inclusive, each with its separator; on any exception
     * before the slice is taken it returns "".
     */
    public String getSelectData(StringBuffer dataBuffer, int mSelectStartTime, int mSelectEndTime) {
        String copyData = "";
        try {
            int lineIndex = mSelectStartTime / intervalTime;
            int start = lineIndex * 3;
            // Selection 50 to 100 ms with 25 ms entries gives characters 6 to 15, i.e. entries 2,
            // 3 and 4; an end past the buffer is cut to its length.
            int endIndex = (mSelectEndTime / intervalTime + 1) * 3;
            if (endIndex > dataBuffer.length()) {
                endIndex = dataBuffer.length();
                LogUtil.e("超长");
            }
            LogUtil.e("mTime：" + mTime + ", mPlayTime：" + mPlayTime);
            LogUtil.e("startTime：" + mSelectStartTime + ", endTime：" + mSelectEndTime);
            LogUtil.e("startIndex：" + start + ", endIndex：" + endIndex);
            LogUtil.e("strData.length()：" + dataBuffer.length());
            copyData = dataBuffer.substring(start, endIndex);
            LogUtil.e("data：" + dataBuffer.substring(dataBuffer.length() - 1500));
            LogUtil.e("copyData：" + copyData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copyData;
    }

    /**
     * 粘贴
     */
    public void paste() {
        try {
            if (!isCopy()) {
                return;
            }
            if (isSelect) {
                // Index 1 is the lowest start, so the leading entry for time 0 is never replaced.
                int start = Math.max(mSelectStartTime / intervalTime, 1) * 3;
                int end = (mSelectEndTime / intervalTime + 1) * 3;
                if (end > strDataBuffer.length()) {
                    end = strDataBuffer.length();
                }
                // Replaces the selected entries with the copied slice in both buffers; copied
                // speed and vibrate slices were cut from the same range, so they have equal entry
                // counts when both buffers were aligned.
                strDataBuffer.replace(start, end, mCopyData);
                strVibrateDataBuffer.replace(start, end, mCopyVibrateData);

                // The selection end moves to cover the pasted data: 3 copied entries give (3 - 1)
                // * 25 = 50 ms after the start.
                int diffTime = ((mCopyData.length() / 3) - 1) * intervalTime;
                mSelectEndTime = mSelectStartTime + diffTime;

                mTime = ((strDataBuffer.length() / 3) - 1) * intervalTime;
                if (mPlayTime > mTime) {
                    mPlayTime = mTime;
                }
                mHandler.sendEmptyMessage(WHAT_RECODE_TIME);
            } else {
                // With no selection, the copy is inserted after the cursor, but only while
                // playback is paused (state 2).
                if (isPause == 2) {
                    addData(mCopyData, mCopyVibrateData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除
     */
    public void delete() {
        // Removes the selected entries from both buffers; index 1 is the lowest start, so the
        // leading entry survives.
        try {
            if (!isSelect) {
                return;
            }
            // Selection 50 to 100 ms removes characters 6 to 15, entries 2 to 4, so mTime shrinks
            // by 75 ms.
            int start = Math.max(mSelectStartTime / intervalTime, 1) * 3;
            int end = (mSelectEndTime / intervalTime + 1) * 3;
            if (end > strDataBuffer.length()) {
                end = strDataBuffer.length();
            }
            strDataBuffer.delete(start, end);
            strVibrateDataBuffer.delete(start, end);
            LogUtil.e("strData = " + strDataBuffer);
            LogUtil.e("stringBuilder  = " + strDataBuffer.toString());

            mTime = ((strDataBuffer.length() / 3) - 1) * intervalTime;
            // Pulls the cursor back inside the shortened data.
            if (mPlayTime > mTime) {
                mPlayTime = mTime;
            }
            mHandler.sendEmptyMessage(WHAT_RECODE_TIME);
            setSelect(false);
            sendStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private OnSelectTimeListener onSelectTimeListener;
    /**
     * Selection bounds in ms; the thumbs and the auto-scroll keep them with start at least 0, end
     * at most mTime and start not after end.
     */
    private int mSelectStartTime = 0;
    private int mSelectEndTime = 0;
    /**
     * Width of the cursor bar; also reserved on the left of the plot by setDrawYScale.
     */
    private int mSelectLineWidth = MeasureUtil.dip2px(getContext(), 15.0f);

    /**
     * Message codes handled by mHandler; each one forwards to a listener callback on the handler's
     * thread, and a missing listener drops the message.
     */
    private final int WHAT_RECODE_TIME = 1; // 录制时长回调
    private final int WHAT_PLAY_TIME = 2; // 播放时长回调
    private final int WHAT_STATUS = 3; // 状态回调
    private final int WHAT_COMPLETE = 4; // 播放完成回调
    private final int WHAT_SPEED = 5; // 速度
    private final int WHAT_VIBRATE = 6; //  振动按钮
    private final int WHAT_PAUSE = 7; // 空闲
    private final int WHAT_FUN_DATA = 8; // 功能标识

    /**
     * Handler(Callback) binds to the looper of the thread that builds the view, so listener calls
     * made from the render thread are moved onto that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_RECODE_TIME:
                    if (onRecodeTimeListener != null) {
                        onRecodeTimeListener.onRecodeTime(mTime);
                    }
                    break;
                case WHAT_PLAY_TIME:
                    // Play time is boxed into msg.obj by sendPlayTime and unboxed here.
                    int time = (int) msg.obj;
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.onPlayTime(time);
                    }
                    break;
                case WHAT_STATUS:
                    if (onStatusChangeListener != null) {
                        onStatusChangeListener.OnStatusChange();
                    }
                    break;
                case WHAT_COMPLETE:
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.onComplete();
                    }
                    break;
                case WHAT_SPEED:
                    int i = (int) msg.obj;
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.onSpeedChange(i);
                    }
                    break;
                case WHAT_VIBRATE:
                    int vibrate = (int) msg.obj;
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.onVibrateChange(vibrate);
                    }
                    break;
                case WHAT_PAUSE:
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.onLinePause();
                    }
                    break;
                case WHAT_FUN_DATA:
                    String oldData = (String) msg.obj;
                    // Strings of two characters or fewer are dropped; longer ones go out as the
                    // first two characters and the rest.
                    if (TextUtils.isEmpty(oldData) || oldData.length() <= 2) {
                        break;
                    }
                    if (onPlayTimeListener != null) {
                        onPlayTimeListener.onFunData(oldData.substring(0, 2), oldData.substring(2));
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Called once per render pass during playback or paused playback, so the listener gets the
     * cursor time about every intervalTime ms.
     */
    private void sendPlayTime() {
        Message msg = new Message();
        msg.what = WHAT_PLAY_TIME;
        msg.obj = mPlayTime;
        mHandler.sendMessage(msg);
    }

    private void sendPlayFunData() {
        if (funDataMap == null) {
            return;
        }
        // Only an exact key match fires, so a function entry is reported only when the cursor
        // lands on its very millisecond; delivery is held back 50 ms.
        if (funDataMap.containsKey(mPlayTime)) {
            String oldData = funDataMap.get(mPlayTime);
            Message msg = new Message();
            msg.what = WHAT_FUN_DATA;
            msg.obj = oldData;
            mHandler.sendMessageDelayed(msg, 50);
        }
    }

    private void sendFunData(String oldData) {
        Message msg = new Message();
        msg.what = WHAT_FUN_DATA;
        msg.obj = oldData;
        mHandler.sendMessage(msg);
    }

    /**
     * Any status message still queued is dropped first, so a burst of changes yields one callback.
     */
    private void sendStatus() {
        if (mHandler.hasMessages(WHAT_STATUS)) {
            mHandler.removeMessages(WHAT_STATUS);
        }
        mHandler.sendEmptyMessage(WHAT_STATUS);
    }

    private void sendComplete() {
        if (mHandler.hasMessages(WHAT_COMPLETE)) {
            mHandler.removeMessages(WHAT_COMPLETE);
        }
        mHandler.sendEmptyMessage(WHAT_COMPLETE);
    }

    /**
     * Remembers the value so a later idle pass knows a pause must be reported.
     */
    private void sendSpeed(int speed) {
        LogUtil.e("sendSpeed:" + speed);
        Message msg = new Message();
        msg.what = WHAT_SPEED;
        msg.obj = speed;
        mHandler.sendMessage(msg);
        this.lastSpeed = speed;
    }

    /**
     * Vibrate values are reported only when the vibrate line is enabled, 20 ms after being queued.
     */
    private void sendVibrate(int vibrate) {
        if (isVibrateLine) {
            LogUtil.e("sendVibrate:" + vibrate);
            Message msg = new Message();
            msg.what = WHAT_VIBRATE;
            msg.obj = vibrate;
            mHandler.sendMessageDelayed(msg, 20);
            this.lastVibrate = vibrate;
        }
    }

    /**
     * Clearing both remembered values makes the next idle passes skip this call until a nonzero
     * value is sent again.
     */
    private void sendPause() {
        LogUtil.e("sendPause");
        Message msg = new Message();
        msg.what = WHAT_PAUSE;
        mHandler.sendMessage(msg);
        this.lastSpeed = 0;
        this.lastVibrate = 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Drawing and recording in draw() wait for this flag, which stays set until the surface is
        // destroyed.
        isRunning = true;
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                LogUtil.e("doFrame（）" + frameTimeNanos);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mWidth = getWidth();
        mHeight = getHeight();
        // Plot size is the view size minus the margins; mScaleLeft already includes the label
        // column when the Y scale is on.
        mScaleWidth = (mWidth - mScaleLeft - mScaleRight);
        mScaleHeight = (mHeight - mScaleTop - mScaleBottom);

        if (mPaints[0] != null) {
            // The gradient spans the plot width, so the line colour shades from left to right
            // across the screen, not across the data.
            LinearGradient gradient = new LinearGradient(0, 0, mScaleWidth, 0,
                    new int[]{getResources().getColor(R.color.play_mode_line_left), getResources()
                            .getColor(R.color.play_mode_line_right)}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
            mPaints[0].setShader(gradient);
        }
        if (mPaints[1] != null) {
            LinearGradient gradient = new LinearGradient(0, 0, mScaleWidth, 0,
                    new int[]{getResources().getColor(R.color.play_mode_vibrate_line_left), getResources()
                            .getColor(R.color.play_mode_vibrate_line_right)}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
            mPaints[1].setShader(gradient);
        }

        mScaleTopY = mScaleTop;
        mScaleBottomY = mHeight - mScaleBottom;
        mScaleLeftX = mScaleLeft;
        mScaleRightX = mWidth - mScaleRight;

        mYHeight = mScaleHeight - mXScaleLongLine * 2 - mTextHeight;
        mYItemHeight = mYHeight / mYItemNum;

        // With a 1000 px plot and 2 small ticks per second: at most 250 px per tick (2 s on
        // screen), at least 8.33 px (60 s on screen).
        mMaxScaleItemWidth = mScaleWidth * 1f / mScaleShortNum / 2f;
        mMinScaleItemWidth = (mScaleWidth * 1f / mScaleShortNum) / 60;
        LogUtil.e("mMaxScaleItemWidth：" + mMaxScaleItemWidth + ", mMinScaleItemWidth：" + mMinScaleItemWidth);

        // Only the first layout picks the default zoom, 8.7 seconds across the plot; a new surface
        // keeps the zoom the user set.
        if (mScaleItemWidth == 0) {
            mScaleItemWidth = (mScaleWidth * 1f / mScaleShortNum / 8.7f);
        }
        // 凑齐从初始位置开始，左右小刻度的数量
        mScaleNum = (int) ((mScaleWidth / mScaleItemWidth) + mScaleShortNum * 2);
        // A long tick covers 1000 ms, i.e. 1000 / intervalTime entries, so this is pixels per
        // entry.
        mDistance = (mScaleItemWidth * mScaleShortNum) / ((1000f / (float) intervalTime));
        // Visible duration: 1000 px / 2.87 px * 25 ms ≈ 8700 ms at the default zoom.
        mScreenTime = (int) (mScaleWidth / mDistance * intervalTime);

        // Thumb width converted to ms, used to tell when a dragged thumb reaches the screen edge.
        mThumbTime = (int) (mThumbWidth / mDistance * intervalTime);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isRunning = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtil.e("窗口onAttachedToWindow()");
        // The thread runs while the view is attached; it only touches the canvas while isRunning
        // says the surface exists.
        if (!isPrepare) {
            LogUtil.e("窗口线程()");
            isPrepare = true;
            mThread = new Thread(this);
            mThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtil.e("窗口onDetachedFromWindow()");
        isPrepare = false;
    }

    /**
     * Longest draw() time seen, in ms; setHigh overwrites it.
     */
    private long high = 0;
    private long lastEnd = 0;
    private boolean isRunning;

    public void setHigh(int high) {
        this.high = high;
    }

    /**
     * Returns the speed data with every function entry put back after the entry at its key time,
     * dropping the leading "00" entry.
     */
    public String getStrData() {
        StringBuilder sb = new StringBuilder(strDataBuffer.toString());
        LogUtil.e("getStrData 默认数据：" + sb.toString());
        int index = 0;
        Set<Integer> set = funDataMap.keySet();
        Iterator<Integer> iterator = set.iterator();
        while (iterator.hasNext()) {
            Integer funKey = iterator.next();
            // 插入位置需加上之前已插入的功能数据长度
            int insertIndex = (funKey / intervalTime + 1) * 3 + index;
            // Keys that fall beyond the current data are skipped rather than appended.
            if (insertIndex > sb.length()) {
                continue;
            }
            LogUtil.e("getStrData funKey：" + funKey + ", 插入坐标：" + insertIndex
                    + ", 插入数据：" + funDataMap.get(funKey) + mSeparator);
            String oldData = funDataMap.get(funKey) + mSeparator;
            sb.insert(insertIndex, oldData);
            index += oldData.length();
        }
        LogUtil.e("getStrData 最终数据：" + sb.toString());
        return sb.substring(3);
    }

    /**
     * Same rebuild for the vibrate series; entries with a null value are skipped.
     */
    public String getStrVibrateData() {
        StringBuilder sb = new StringBuilder(strVibrateDataBuffer.toString());
        int index = 0;
        Set<Integer> set = funVibrateDataMap.keySet();
        Iterator<Integer> iterator = set.iterator();
        while (iterator.hasNext()) {
            Integer funKey = iterator.next();
            if (funVibrateDataMap.get(funKey) != null) {
                int insertIndex = (funKey / intervalTime + 1) * 3 + index;
                if (insertIndex > sb.length()) {
                    continue;
                }
                String oldData = funVibrateDataMap.get(funKey) + mSeparator;
                sb.insert(insertIndex, oldData);
                index += oldData.length();
            }
        }
        return sb.substring(3);
    }

    @Override
    public void run() {
        // Each pass draws one frame, then sleeps for the rest of intervalTime; a draw slower than
        // that starts the next pass at once.
        while (isPrepare) {
            long startTime = System.currentTimeMillis();

            draw();

            long endTime = System.currentTimeMillis();
            long time = endTime - startTime;
            if (high < time) {
                high = time;
            }
            lastEnd = endTime;
            try {
                if (time < intervalTime) {
                    Thread.sleep(intervalTime - time);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Advances the state by one step, then paints axes, curves, cursor and selection for the
     * computed window start.
     */
    private void draw() {
        int showTime = 0;
        int speed = 0;
        int vibrate = 0;
        // Recording time moves only while the surface exists; a paused recording takes this branch
        // too, so its view stays pinned to the end.
        if ((isRecord || isPause == 1) && isRunning) {
            if (isRecord) {
                // Checked before the increment; with 25 ms entries it fires on every fourth entry,
                // reporting values every 100 ms.
                int t = mTime % 100;
                if (t == 0) {
                    sendSpeed(mCurrentScale);
                    sendVibrate(mCurrentVibrateScale);
                }
                mTime += intervalTime;
                setModeData(mCurrentScale);
                setVibrateModeData(mCurrentVibrateScale);
                mHandler.sendEmptyMessage(WHAT_RECODE_TIME);
            } else {
                if (lastSpeed != 0 || lastVibrate != 0) {
                    sendPause();
                }
            }
            // Keeps the newest entry at the right edge once the recording is longer than the
            // screen.
            if (mTime > mScreenTime) {
                showTime = mTime - mScreenTime;
            } else {
                showTime = 0;
            }
        } else {
            if (isPlay || isPause == 2) {
                // Entry at the cursor; past the end the substring fails and the value stays 0.
                int lineIndex = mPlayTime / intervalTime;
                try {
                    int strIndex = lineIndex * 3;
                    String speedStr = strDataBuffer.substring(strIndex, strIndex + 2);
                    speed = Integer.valueOf(speedStr, 16);
                } catch (Exception e) {

                }
                try {
                    int strIndex = lineIndex * 3;
                    String vibrateStr = strVibrateDataBuffer.substring(strIndex, strIndex + 2);
                    vibrate = Integer.valueOf(vibrateStr, 16);
                } catch (Exception e) {

                }
                // Cursor moves right until half a screen, then stays centred while the data
                // scrolls. With mScreenTime 8700 and mTime 20000, a 3000 ms cursor sits 120
                // entries in at window start 0.
                if (mPlayTime < mScreenTime / 2) { // 时间未超过屏幕宽度一半
                    showTime = 0;
                    mPlayX = (mPlayTime * 1.0f / intervalTime) * mDistance;
                    mPlayPointTime = mPlayTime * 1.0f / intervalTime;
                } else if (mTime - mPlayTime > mScreenTime / 2) { // 时间超出屏幕宽度一半
                    // At 10000 ms the window starts at 10000 - 4350 = 5650 and the cursor stays at
                    // 174 entries from the left.
                    showTime = mPlayTime - mScreenTime / 2;
                    mPlayX = (mScreenTime / 2f / intervalTime) * mDistance;
                    mPlayPointTime = mScreenTime / 2f / intervalTime;
                } else { // 剩余时间不足屏幕宽度一半
                    // Near the end the window is pinned to the last screen: at 18000 ms the cursor
                    // sits (8700 - 2000) / 25 = 268 entries in and the window starts at 11300.
                    if (mTime > mScreenTime) {
                        mPlayX = ((mScreenTime - (mTime - mPlayTime)) * 1.0f / intervalTime) * mDistance;
                        mPlayPointTime = (mScreenTime - (mTime - mPlayTime)) * 1.0f / intervalTime;
                        showTime = mTime - mScreenTime;
                    } else {
                        showTime = 0;
                        mPlayX = (mPlayTime * 1.0f / intervalTime) * mDistance;
                        mPlayPointTime = mPlayTime * 1.0f / intervalTime;
                    }
                }
                // Until here mPlayX was measured from the plot's left edge.
                mPlayX = mPlayX + mScaleLeftX;
                sendPlayTime();
                if (isPlay) {
                    sendPlayFunData();
                }
                if (isPlay) {
                    // Playback that has reached the end stops here, one pass after the last step,
                    // and reports status and completion.
                    if (mPlayTime >= mTime) {
                        isPlay = false;
                        isPause = 2;
                        sendStatus();
                        sendComplete();
                    } else {
                        // Reports values once per 100 ms window even when mPlayTime is not a
                        // multiple of 100 after scrubbing.
                        if (mPlayTime % 100 < intervalTime) {
                            sendSpeed(speed);
                            sendVibrate(vibrate);
                        }
                        // Clamping makes the final step land exactly on mTime, which ends playback
                        // on the next pass.
                        mPlayTime += intervalTime;
                        if (mPlayTime > mTime) {
                            mPlayTime = mTime;
                        }
                    }
                } else {
                    if (lastSpeed != 0 || lastVibrate != 0) {
                        sendPause();
                    }
                }
            } else {
                showTime = 0;
            }
        }
        mShowTime = showTime;
        // A thumb dragged past the screen edge keeps scrolling one step per frame until the finger
        // moves it back or it hits a limit.
        if (isStartSelectAnim) {
            moveStartSelect();
        } else if (isEndSelectAnim) {
            moveEndSelect();
        }
        // The cursor and the played-part highlight show only when playback or paused playback has
        // no selection open.
        final boolean isPlayMode = (isPlay || isPause == 2) && !isSelect;
        // 第一步：锁住Canvas，开始画图
        if (isRunning) {
            try {
                // lockCanvas can return null, for example before the surface is ready; the frame
                // is then skipped.
                mCanvas = mHolder.lockCanvas();
                if (mCanvas != null) {
                    mCanvas.drawColor(bgColor, PorterDuff.Mode.CLEAR);
                    drawYScale(mCanvas);

                    // The vibrate line is drawn first so the speed line lies on top of it.
                    if (isVibrateLine) {
                        drawLine(mCanvas, strVibrateDataBuffer, mPaths[1], mPlayPaths[1], mPaints[1], mPlayPaints[1], showTime, mPlayX, isPlayMode);
                    }
                    drawLine(mCanvas, strDataBuffer, mPaths[0], mPlayPaths[0], mPaints[0], mPlayPaints[0], showTime, mPlayX, isPlayMode);

                    if (isPlayMode) {
                        // A moving or circle-style cursor shows as dots on the lines; a paused
                        // cursor shows as the bar from drawSelect.
                        if (isPlay || isPlayCircle) {
                            if (isVibrateLine) {
                                // Same value-to-y mapping as drawLine, so the dot sits on the
                                // curve.
                                mCanvas.drawCircle(mPlayX, mYHeight - (mYHeight / 100f) * vibrate + (mHeight - mYHeight) / 2f, mStrokeWidth * 1.5f, mCirclePaints[1]);
                            }
                            mCanvas.drawCircle(mPlayX, mYHeight - (mYHeight / 100f) * speed + (mHeight - mYHeight) / 2f, mStrokeWidth * 1.5f, mCirclePaints[0]);
                        } else if (isPause == 2) {
                            drawSelect(mCanvas, mPlayX);
                        }
                    }
                    mCanvas.clipRect(0, 0, mWidth, mHeight);
                    // Cuts out the label column up to one entry width left of the plot, which
                    // clips only the selection box drawn after this.
                    mCanvas.clipRect(0, 0, mScaleLeftX - mDistance, mHeight, Region.Op.DIFFERENCE);

                    if (isSelect) {
                        drawCursor(mCanvas, showTime);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mCanvas != null) {
                        // The canvas is posted in finally so an exception while painting still
                        // releases the surface.
                        mHolder.unlockCanvasAndPost(mCanvas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Last x of the first and second finger, updated on every move so each event is compared with
     * the previous one.
     */
    private float downOneX;
    private float downTwoX;
    private float distance; // 两指间距离
    private float moveCenterX;
    /**
     * While true, single-finger moves drag a selection thumb instead of scrolling; it is also set
     * briefly after a pinch ends.
     */
    private boolean needDelay;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action mask strips the pointer index so multi-touch actions match the cases below.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downOneX = event.getX(0);
                // A touch that starts on a thumb marks it with bit 1 for the left thumb or bit 2
                // for the right thumb.
                if (isSelect && inInTarget(mLeftRectF, x, y)) {
                    needDelay = true;
                    inRectTarget++;
                } else if (isSelect && inInTarget(mRightRectF, x, y)) {
                    needDelay = true;
                    inRectTarget += 2;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // 多指触碰
                if (event.getPointerCount() > 1) {
                    downTwoX = event.getX(1);
                    moveCenterX = (downOneX + downTwoX) / 2.0f;
                    LogUtil.e("moveCenterX：" + moveCenterX);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                move(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the last finger ends any thumb drag and its auto-scroll.
                needDelay = false;
                inRectTarget = 0;
                isStartSelectAnim = false;
                isStartSelectAnimMoveTime = 0;
                isEndSelectAnim = false;
                isEndSelectAnimMoveTime = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 多指抬起后短时间内不响应单指滑动
                needDelay = true;
                // After one finger of a pinch lifts, the one left behind cannot scroll for 200 ms,
                // so the view does not jump.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        needDelay = false;
                    }
                }, 200);
                break;
        }
        // Consuming every event keeps the move and up events coming to this view.
        return true;
    }

    private int inRectTarget = 0;

    /**
     * Two fingers zoom the time scale; one finger either scrolls the paused cursor or drags a
     * selection thumb.
     */
    private synchronized void move(MotionEvent event) {
        if (event.getPointerCount() > 1) {  //多指触碰
            float twoDistance = Math.abs(event.getX(1) - event.getX(0)); //两点之间的距离
            float disSpace = Math.abs(downTwoX - downOneX);
            distance = disSpace; //移动之前的距离
            // The ratio of finger distances scales the tick width: fingers going from 200 to 220
            // px apart turn a 57.47 px tick into 63.2 px.
            float multiple = twoDistance - disSpace;    // 当前两手指的间距 - 移动前两手指的间距，若为正数则代表放大，负数则代表缩小
            multiple /= (disSpace);                     // 比例
            float width = mScaleItemWidth * (multiple + 1); // 间距放大效果
            // Clamping to the width bounds keeps the screen between 2 and 60 seconds.
            if (width > mMaxScaleItemWidth) {
                width = mMaxScaleItemWidth;
            } else if (width < mMinScaleItemWidth) {
                width = mMinScaleItemWidth;
            }
            // Every value that depends on tick width is recomputed together, so drawing and time
            // conversion stay consistent.
            if (width != mScaleItemWidth) {
                LogUtil.e("width：" + width);
                mScaleItemWidth = width;
                mScaleNum = (int) ((mScaleWidth / mScaleItemWidth) + mScaleShortNum * 2); //获取总的刻度绘制数量
                mDistance = (mScaleItemWidth * mScaleShortNum) / ((1000f / (float) intervalTime));
                mScreenTime = (int) (mScaleWidth / mDistance * intervalTime);
                mThumbTime = (int) (mThumbWidth / mDistance * intervalTime);
            }
            // 重置本次X坐标
            downOneX = event.getX(0);
            downTwoX = event.getX(1);
            distance = twoDistance;
        } else {
            if (!needDelay) {
                if (!isRecord && !isPlay) {
                    // With a selection open on data shorter than the screen there is nothing to
                    // scroll.
                    if (!(isSelect && (mTime < mScreenTime))) {
                        // A finger moving left gives a positive difference, which moves the cursor
                        // to later times.
                        downOneX = downOneX - event.getX(0); // 当前结点与上一结点的差值
                        moveX(downOneX); // 移动的距离，开始时间
                        downOneX = event.getX(0); // 重置本次X坐标
                    }
                }
            } else {
                if (inRectTarget > 0) {
                    float moveX = downOneX - event.getX(0);
                    float disX = mThumbOffX + moveX;
                    // Whole entries dragged; a finger moving right gives a negative count, which
                    // raises the thumb's time.
                    int move = (int) (disX / mDistance);
                    mThumbOffX = (disX + moveX) % mDistance;
                    if ((inRectTarget & 1) == 1) {
                        mSelectStartTime -= move * intervalTime;
                        if (mSelectStartTime < 0) {
                            mSelectStartTime = 0;
                        }
                        if (mSelectStartTime > mSelectEndTime) {
                            mSelectStartTime = mSelectEndTime;
                        }
                        // A start thumb leaving the window sets an auto-scroll direction: 1 moves
                        // toward earlier times, -1 toward later.
                        if (mSelectStartTime < mShowTime) {
                            moveX = 1;
                            isStartSelectAnimMoveTime = 1;
                            isStartSelectAnim = true;
                        } else if (mSelectStartTime + mThumbTime > mShowTime + mScreenTime) {
                            moveX = -1;
                            isStartSelectAnimMoveTime = -1;
                            isStartSelectAnim = true;
                        } else {
                            moveX = 0;
                            isStartSelectAnimMoveTime = 0;
                            isStartSelectAnim = false;
                        }
                        LogUtil.e("moveDis：" + moveX + ", moveTime:" + move + ", isStartSelectAnimMoveTime:" + isStartSelectAnimMoveTime + ", isStartSelectAnim:" + isStartSelectAnim);
                    } else if ((inRectTarget & 2) == 2) {
                        mSelectEndTime -= move * intervalTime;
                        if (mSelectEndTime < mSelectStartTime) {
                            mSelectEndTime = mSelectStartTime;
                        }
                        if (mSelectEndTime > mTime) {
                            mSelectEndTime = mTime;
                        }
                        // The end thumb counts as outside once its time, less one thumb width, is
                        // left of the window start.
                        if (mSelectEndTime - mThumbTime < mShowTime) {
                            moveX = 1;
                            isEndSelectAnimMoveTime = 1;
                            isEndSelectAnim = true;
                        } else if (mSelectEndTime > mShowTime + mScreenTime) {
                            moveX = -1;
                            isEndSelectAnimMoveTime = -1;
                            isEndSelectAnim = true;
                        } else {
                            moveX = 0;
                            isEndSelectAnimMoveTime = 0;
                            isEndSelectAnim = false;
                        }
                    }
                    downOneX = event.getX(0);
                }
            }
        }
    }

    /**
     * Direction of the auto-scroll, 1, -1 or 0, multiplied into each frame's step.
     */
    private float isStartSelectAnimMoveTime;
    private float isEndSelectAnimMoveTime;
    private boolean isStartSelectAnim;
    private boolean isEndSelectAnim;

    private void moveStartSelect() {
        // Each frame moves the thumb and the cursor by ten entries, 250 ms with 25 ms entries, and
        // the window follows the cursor.
        mSelectStartTime -= intervalTime * 10 * isStartSelectAnimMoveTime;
        mPlayTime -= intervalTime * 10 * isStartSelectAnimMoveTime;
        // The cursor is kept at least half a screen in, where the window start would reach 0.
        if (mPlayTime < mScreenTime / 2) {
            mPlayTime = mScreenTime / 2;
        }
        if (mSelectStartTime < 0) {
            mSelectStartTime = 0;
            isStartSelectAnim = false;
        }
        if (mSelectStartTime > mSelectEndTime) {
            mSelectStartTime = mSelectEndTime;
            isStartSelectAnim = false;
        }
    }

    private void moveEndSelect() {
        mSelectEndTime -= intervalTime * 10 * isEndSelectAnimMoveTime;
        mPlayTime -= intervalTime * 10 * isEndSelectAnimMoveTime;
        // The cursor is kept at most half a screen from the end, where the window is pinned to the
        // last screen.
        if (mPlayTime > mTime - mScreenTime / 2) {
            mPlayTime = mTime - mScreenTime / 2;
        }
        if (mSelectEndTime > mTime) {
            mSelectEndTime = mTime;
            isEndSelectAnim = false;
        }
        if (mSelectEndTime < mSelectStartTime) {
            mSelectEndTime = mSelectStartTime;
            isEndSelectAnim = false;
        }
    }

    private float mThumbOffX = 0; //抬起时距滑块最小一格左右之间移动的距离

    /**
     * Turns a finger distance in pixels into whole entries of cursor movement, keeping the part
     * left over for the next event.
     */
    private void moveX(float offX) {
        float xx = mOffX + offX;
        int move = (int) (xx / mDistance);
        mOffX = (xx + offX) % mDistance;

        // From the idle state, scrolling starts at the visible window start and switches to paused
        // playback.
        if (isPause == 0) {
            mPlayTime = mShowTime;
            isPause = 2;
            sendStatus();
        }
        // After a paused recording, scrolling starts from the end.
        if (isPause == 1) {
            mPlayTime = mTime;
            isPause = 2;
            sendStatus();
        }
        mPlayTime = mPlayTime + move * intervalTime;
        // With a selection open, the cursor stays where the window can centre on it.
        if (isSelect) {
            if (mPlayTime < mScreenTime / 2) {
                mPlayTime = mScreenTime / 2;
            } else if (mPlayTime > mTime - mScreenTime / 2) {
                mPlayTime = mTime - mScreenTime / 2;
            }
        }
        if (mPlayTime < 0) {
            mPlayTime = 0;
        }
        if (mPlayTime > mTime) {
            mPlayTime = mTime;
        }
    }

    /**
     * 根据类型绘制线条
     *
     * @param canvas
     * @param strData
     * @param paint
     * @param showTime
     */
    private void drawLine(Canvas canvas, StringBuffer strData, Path path, Path playPath, Paint paint, Paint playPaint, int showTime, float playTime, boolean isPlayMode) {
        // Builds the full curve path for the visible window and a second path over the points at
        // or left of the cursor, then strokes both.
        if (canvas != null) {
            path.reset();
            playPath.reset();
            int position = showTime / intervalTime;
            int mode = showTime % intervalTime;
            // Pixel shift for a window start between two entries: at 60 ms with 25 ms entries it
            // starts at entry 2 and shifts left by 10 / 25 of mDistance.
            float off = mode * 1f / intervalTime * mDistance;   // 起始时间不足一格部分的偏移

            StringBuffer modeData = null;
            int start = position * 3;
            if (strData.length() > start) { // 截取位置在长度内
                // Enough entries to span the screen plus the shift and one more, so the curve
                // reaches the right edge.
                int end = start + ((int) (Math.ceil((mScreenTime + mode) * 1f / intervalTime) + 1) * 3);// 屏幕展示部分的结束坐标
                if (end <= strData.length()) { // 结束点在长度内
                    modeData = new StringBuffer(strData.substring(start, end));
                } else {
                    modeData = new StringBuffer(strData.substring(start));
                }
            }
            int index;
            for (int i = 0; modeData != null && i < modeData.length() / 3; i++) {
                float x = (mDistance * i) - off + mScaleLeftX;
                int mooc1, mooc2;
                int hex = 0;
                try {
                    mooc1 = i * 3;
                    mooc2 = mooc1 + 2;
                    // An entry that is not valid hex is drawn as 0.
                    hex = Integer.valueOf(modeData.substring(mooc1, mooc2), 16);
                } catch (Exception e) {

                }
                boolean isOutside; // 点超出刻度区域时贴边，并按比例修正数值
                // Points outside the plot are pinned to its edge, and their value is moved toward
                // the neighbouring point so the line keeps its slope at the border.
                if (x < mScaleLeftX) {
                    x = mScaleLeftX;
                    isOutside = true;
                } else if (x > mScaleRightX) {
                    x = mScaleRightX;
                    isOutside = true;
                } else {
                    isOutside = false;
                }

                index = i;
                if (isOutside) {
                    if (index < modeData.length() / 3 - 1) { // 非最后一个
                        int posMark = (index + 1) * 3;
                        int nextHex = Integer.valueOf(modeData.substring(posMark, posMark + 2), 16); //  hex的下一个点
                        int diff = Math.abs(nextHex - hex);
                        // At the left edge: value 20, next value 40, 10 ms shift gives 20 * 10 /
                        // 25 = 8, so the point is drawn at 28.
                        int offHex = diff * (showTime % intervalTime) / intervalTime;
                        if (nextHex > hex) {
                            hex += offHex;
                        } else {
                            hex -= offHex;
                        }
                    } else if (index == modeData.length() / 3 - 1) { // 最后一个
                        int posMark = (index - 1) * 3;
                        int nextHex = Integer.valueOf(modeData.substring(posMark, posMark + 2), 16); //  hex的前一个点
                        int diff = Math.abs(nextHex - hex);
                        // At the right edge the value is taken from the previous point, moved by
                        // the same share of the time that goes past the edge.
                        int offHex = diff * ((mScreenTime + mode) % intervalTime) / intervalTime;
                        if (nextHex > hex) {    // 前一个大于当前
                            hex = nextHex - offHex;
                        } else {
                            hex = nextHex + offHex;
                        }
                    }
                }
                // Value 0 lies at the bottom of the centred band and 100 at its top; with mHeight
                // 400 and mYHeight 300, value 50 maps to y = 300 - 150 + 50 = 200.
                float y = mYHeight - (mYHeight / 100f) * hex + (mHeight - mYHeight) / 2f;
                if (path.isEmpty()) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                // A small tolerance keeps the point under the cursor in the played path despite
                // float rounding.
                if (playTime - x >= -0.0001 && isPlayMode) {
                    if (playPath.isEmpty()) {
                        playPath.moveTo(x, y);
                    } else {
                        playPath.lineTo(x, y);
                    }
                }
            }
            canvas.drawPath(path, paint);
            canvas.drawPath(playPath, playPaint);
        }
    }

    /**
     * 绘制刻度
     *
     * @param canvas
     */
    private void drawScale(Canvas canvas, int playTime) {
        // Draws the time axis along the bottom, with a long tick each second and short ticks in
        // between, shifted by the given time so the ticks scroll with the data.
        if (canvas != null) {
            canvas.drawLine(mScaleLeftX - mStrokeWidth / 2f, mScaleBottomY, mScaleRightX, mScaleBottomY, mScalePaint);
            float off = (playTime % intervalTime) * 1.0f / intervalTime * mDistance;
            // Shift within one second-wide tick group, plus the part of an entry left over, so
            // tick positions repeat each second.
            float offX = (playTime / intervalTime * mDistance) % (mScaleItemWidth * mScaleShortNum); // 刻度绘制偏移量
            for (int i = 0; i <= mScaleNum; i++) {
                float x = (i * mScaleItemWidth) - offX - off + mScaleLeftX;
                if (x < mScaleLeftX || x > mScaleRightX) {
                    continue;
                }
                float y1 = mScaleBottomY;
                if (i % mScaleShortNum == 0) { // 每大刻度
                    float y2 = mScaleBottomY - mXScaleLongLine;
                    canvas.drawLine(x, y1, x, y2, mScalePaint);
                } else { // 每小刻度
                    float y2 = mScaleBottomY - mXScaleShortLine;
                    canvas.drawLine(x, y1, x, y2, mScalePaint);
                }
            }
        }
    }

    /**
     * 绘制Y轴刻度
     *
     * @param canvas
     */
    private void drawYScale2(Canvas canvas) {
        // Draws a vertical axis with alternating long and short ticks and labels at the even
        // steps, right of the ticks.
        if (canvas != null) {
            canvas.drawLine(mScaleLeftX, (mHeight - mYHeight) / 2f, mScaleLeftX, ((mHeight - mYHeight) / 2f) + mYHeight, mScalePaint);
            int n = 0;
            for (int i = 0; i <= mYItemNum; i++) {
                {
                    float y1 = (i * mYItemHeight) + (mHeight - mYHeight) / 2f;
                    if (i % 2 == 0) {
                        float x2 = mScaleLeftX - mStrokeWidth / 2f + mYScaleLongLine;
                        canvas.drawLine(mScaleLeftX - mStrokeWidth / 2f, y1, x2, y1, mScalePaint);
                        String sc = YData[n];
                        canvas.drawText(sc, mScaleLeftX + mYScaleLongLine + mLineTextIntersticeWidth, y1 + mTextHeight / 2f, mTextPaint);
                        n++;
                    } else {
                        float x2 = mScaleLeftX - mStrokeWidth / 2f + mYScaleShortLine;
                        canvas.drawLine(mScaleLeftX - mStrokeWidth / 2f, y1, x2, y1, mScalePaint);
                    }
                }
            }
        }
    }

    /**
     * 绘制Y轴刻度
     *
     * @param canvas
     */
    private void drawYScale(Canvas canvas) {
        // Draws a dashed guide line and label for every even step from 100 at the top to 0 at the
        // bottom; the labels sit in the left margin that setDrawYScale reserves.
        if (canvas != null && isDrawYScale) {
            int n = 0;
            for (int i = 0; i <= mYItemNum; i++) {
                float y1 = (i * mYItemHeight) + (mHeight - mYHeight) / 2f;
                if (i % 2 == 0) {
                    canvas.drawLine(mScaleLeftX, y1, mScaleRightX, y1, mEffectPaint);
                    String sc = YData[n];
                    canvas.drawText(sc, mLineTextIntersticeWidth, y1 + mTextHeight / 2f, mTextPaint);
                    n++;
                }
            }
        }
    }

    /**
     * 绘制选择两边的线条
     *
     * @param canvas
     */
    private void drawSelect(Canvas canvas, float playTime) {
        // Draws the paused cursor: a filled bar mSelectLineWidth wide with caps at top and bottom
        // and a centre line at the cursor x.
        if (canvas != null) {
            float x1 = playTime - mSelectLineWidth / 2f;
            float x2 = playTime + mSelectLineWidth / 2f;
            float y1 = mScaleTopY;
            float y2 = mScaleBottomY;
            canvas.drawRect(x1, y1, x2, y2, mCursorPaint);
            canvas.drawLine(playTime - mSelectLineWidth / 2f, mScaleTopY, playTime + mSelectLineWidth / 2f, mScaleTopY, mSelectPaint);
            canvas.drawLine(playTime - mSelectLineWidth / 2f, mScaleBottomY, playTime + mSelectLineWidth / 2f, mScaleBottomY, mSelectPaint);
            canvas.drawLine(playTime, mScaleTopY, playTime, mScaleBottomY, mSelectPaint);
        }
    }

    /**
     * Size of the grip marks drawn inside each thumb.
     */
    int whiteWidth = MeasureUtil.dip2px(getContext(), 1.0f);
    int whiteHeight = MeasureUtil.dip2px(getContext(), 20.0f);

    // 录制模式，选择框时间
    private void drawCursor(Canvas canvas, int showTime) { // 绘制选择框
        // Maps both selection times to x through the window start, draws the box and its thumbs,
        // and dims everything outside it.
        if (canvas != null) {
            float startX = mScaleLeftX + mDistance * ((mSelectStartTime - showTime) * 1f / intervalTime);
            float endX = mScaleLeftX + mDistance * ((mSelectEndTime - showTime) * 1f / intervalTime);
            RectF rectF = new RectF(startX, mScaleTopY, endX, mScaleBottomY);
            canvas.drawRoundRect(rectF, mCursorBorderRadius, mCursorBorderRadius, mSelectPaint);

            float leftStartX = startX + mThumbWidth / 2f - whiteWidth / 2f;
            float rightStartX = endX - mThumbWidth / 2f - whiteWidth / 2f;
            float top = (mScaleBottomY - whiteHeight) / 2;
            // The thumb areas are saved for onTouchEvent, so hit testing uses where they were last
            // drawn.
            if (mLeftRectF != null) {
                mLeftRectF.set(startX, mScaleTopY, startX + mThumbWidth, mScaleBottomY + mStrokeWidth / 2f);
            } else {
                mLeftRectF = new RectF(startX, mScaleTopY, startX + mThumbWidth, mScaleBottomY + mStrokeWidth / 2f);
            }
            if (mRightRectF != null) {
                mRightRectF.set(endX - mThumbWidth, mScaleTopY, endX, mScaleBottomY + mStrokeWidth / 2f);
            } else {
                mRightRectF = new RectF(endX - mThumbWidth, mScaleTopY, endX, mScaleBottomY + mStrokeWidth / 2f);
            }
            canvas.drawRect(mLeftRectF, mCursorPaint);
            canvas.drawRect(mRightRectF, mCursorPaint);
            canvas.drawRect(leftStartX, top, leftStartX + whiteWidth, top + whiteHeight, mSelectPaint);
            canvas.drawRect(rightStartX, top, rightStartX + whiteWidth, top + whiteHeight, mSelectPaint);
            // The dimming reaches the view edges; the clip set in draw() keeps it out of the label
            // column.
            canvas.drawRect(0, mScaleTopY, startX, mScaleBottomY, mDullPaint);
            canvas.drawRect(endX, mScaleTopY, mWidth, mScaleBottomY, mDullPaint);
        }
    }

    private boolean inInTarget(RectF rectF, float x, float y) {
        if (rectF != null) {
            return rectF.contains(x, y);
        }
        return false;
    }

    /**
     * 计算需要的速度数据，并存储
     *
     * @return
     */
    private void setModeData(int value) {
        // Appends one entry; values 0 to 255 keep it at three characters, which the fixed stride
        // relies on. Lower-case hex is fine because parsing uses radix 16.
        String spend = Integer.toHexString(value) + mSeparator;
        if (spend.length() < 3) {
            spend = "0" + spend;
        }
        strDataBuffer.append(spend);
    }

    /**
     * 计算需要的振动数据，并存储
     *
     * @return
     */
    private void setVibrateModeData(int value) {
        String spend = Integer.toHexString(value) + mSeparator;
        if (spend.length() < 3) {
            spend = "0" + spend;
        }
        strVibrateDataBuffer.append(spend);
    }

    private float mCursorBorderRadius = MeasureUtil.dip2px(getContext(), 2.0f);
    private int mThumbWidth = MeasureUtil.dip2px(getContext(), 15.0f);
    private int mScaleTopY;
    private int mScaleBottomY;
    private int mScaleLeftX;
    private int mScaleRightX;
    /**
     * Entries from the plot's left edge to the cursor, set in draw() alongside mPlayX.
     */
    private float mPlayPointTime;// 播放线点对应刻度数量，结合屏幕显示总时长内刻的刻度数量，就是具体时长

    /**
     * Listeners are called on the handler's thread through the message codes above; they may be
     * replaced at any time and null turns the callbacks off.
     */
    public void setOnRecodeTimeListener(OnRecodeTimeListener onRecodeTimeListener) {
        this.onRecodeTimeListener = onRecodeTimeListener;
    }

    public void setOnPlayTimeListener(OnPlayTimeListener onPlayTimeListener) {
        this.onPlayTimeListener = onPlayTimeListener;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    public void setOnSelectTimeListener(OnSelectTimeListener onSelectTimeListener) {
        this.onSelectTimeListener = onSelectTimeListener;
    }
}
